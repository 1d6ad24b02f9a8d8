/*
 * Immutable holder of the single message-waiting flag that a status change reports, set once by
 * the constructor.
 */
package com.jaltatia.clientservices.voicemessaging;

/**
 * The voicemail status the engine reports.
 */
public class VoiceMessagingStatusParameters {

    private final boolean messageWaiting;

    public VoiceMessagingStatusParameters(boolean messageWaiting) {
        this.messageWaiting = messageWaiting;
    }

    public boolean getMessageWaiting() {
        return messageWaiting;
    }
}
