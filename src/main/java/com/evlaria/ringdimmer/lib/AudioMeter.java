package com.evlaria.ringdimmer.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * One shared microphone meter. The settings screen's timer and the update receiver read it from
 * their own threads, so every method is synchronized.
 */
public class AudioMeter {
    private static final int SAMPLE_RATE = 8000;

    /**
     * Only read or set inside the synchronized getInstance, which guards it with the class lock.
     */
    private static AudioMeter sInstance;

    private AudioRecord mAudioRecord;
    private short[] mBuffer;

    private AudioMeter() {
    }

    public static synchronized AudioMeter getInstance() {
        if (sInstance == null) {
            sInstance = new AudioMeter();
        }
        return sInstance;
    }

    public synchronized void startRecording() {
        // A second start while recording does nothing, so at most one AudioRecord is open.
        if (mAudioRecord != null) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The minimum size is in bytes and a 16-bit sample takes two, so this holds bufferSize / 2
        // samples.
        mBuffer = new short[bufferSize / 2];
        mAudioRecord.startRecording();
    }

    public synchronized void stopRecording() {
        if (mAudioRecord == null) {
            return;
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        // A null recorder marks the meter stopped: getAmplitude returns 0 and the next start opens
        // a new recorder.
        mAudioRecord = null;
    }

    /**
     * Reads the samples available and returns their level in dB: 20 * log10 of the loudest
     * 16-bit sample, about 30 in a quiet room and 90 at full scale. 0 when not recording.
     */
    public synchronized float getAmplitude() {
        if (mAudioRecord == null) {
            return 0;
        }
        // read may return fewer samples than asked for, or a negative error code; with a negative
        // code the loop runs zero times.
        int read = mAudioRecord.read(mBuffer, 0, mBuffer.length);
        int amplitude = 0;
        for (int i = 0; i < read; i++) {
            // The sample is widened to int before abs, so -32768 gives 32768 without overflow. A
            // peak of 563 gives 20 * log10(563) ≈ 55 dB.
            amplitude = Math.max(amplitude, Math.abs(mBuffer[i]));
        }
        // A silent or failed read returns 0 instead of log10(0), which is negative infinity.
        return amplitude > 0 ? (float) (20 * Math.log10(amplitude)) : 0;
    }
}
