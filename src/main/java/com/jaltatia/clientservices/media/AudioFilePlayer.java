package com.jaltatia.clientservices.media;

/**
 * Plays a tone or an audio file through the media engine.
 */
public interface AudioFilePlayer
{
    boolean setDuration(int value);

    int getDuration();

    boolean setUseSpeaker(boolean value);

    boolean isUsingSpeaker();

    boolean setGain(int value);

    int getGain();

    boolean setLoop(boolean value);

    boolean isLoop();

    boolean setFile(String value);

    String getFile();

    boolean setTone(AudioTone value);

    AudioTone getTone();

    boolean isPlaying();

    boolean startPlaying();

    boolean stopPlaying();
}
