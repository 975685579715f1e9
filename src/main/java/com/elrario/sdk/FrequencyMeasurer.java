package com.elrario.sdk;

/**
 * Gets the audio the SDK records during a session, e.g. to show the sound level.
 */
public interface FrequencyMeasurer {
    /**
     * @param audioData 16-bit PCM buffer.
     * @param bufferReadResult Number of bytes read into the buffer.
     * @param samplingRate Sampling rate in Hz.
     * @param bufferSize Size of the buffer.
     */
    void dataAudio(byte[] audioData, int bufferReadResult, int samplingRate, int bufferSize);
}
