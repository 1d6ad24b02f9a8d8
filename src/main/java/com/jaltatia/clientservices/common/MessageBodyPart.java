package com.jaltatia.clientservices.common;

/**
 * One part of a message body received from a server: its bytes and the name of their character
 * encoding (may be empty).
 */
public class MessageBodyPart {

    private final String encoding;
    private final byte[] data;

    public MessageBodyPart(String encoding, byte[] data) {
        this.encoding = encoding;
        this.data = data;
    }

    public String getEncoding() {
        return encoding;
    }

    public byte[] getData() {
        return data;
    }
}
