package com.jaltatia.clientservices.call;

/**
 * Why a call was preempted. The engine reports it; the Java side names none of its values.
 */
public enum CallPreemptionReason {
}
