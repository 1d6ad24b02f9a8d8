package com.jaltatia.deskphoneservices;

/**
 * The application's feature switches for the desk-phone services; the default instance is used
 * when the application passes none.
 */
public class FeatureControl {
}
