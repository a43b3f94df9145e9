/*
 * Wraps one streaming AudioTrack: route creates it, routeKey writes PCM bytes, and the other
 * methods map onto play, flush and pause. route must run first, because every other method uses
 * track, which is null until then; a second route replaces the track.
 */
package com.talrivio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The engine's sound output: a streaming PCM AudioTrack that the engine opens, fills and drives.
 */
public class NativeBridge {
    AudioTrack track;

    /**
     * Opens the track and returns its state, AudioTrack.STATE_INITIALIZED once it can play.
     */
    public int route(int sampleRate, int channelCount, int bitsPerSample, int bufferBytes) {
        // Any channel count but 1 gives stereo and any bit depth but 8 gives 16-bit, so 2 channels
        // at 16 bits is stereo 16-bit.
        int channels = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, encoding, bufferBytes, AudioTrack.MODE_STREAM);
        return track.getState();
    }

    public int routeKey(int length, byte[] buffer) {
        // Writes from the start of buffer and returns AudioTrack's count of bytes written, or a
        // negative error code.
        return track.write(buffer, 0, length);
    }

    public void start() {
        track.play();
    }

    public void clear() {
        track.flush();
    }

    public void pause() {
        track.pause();
    }

    public void resume() {
        track.play();
    }
}
