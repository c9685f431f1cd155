/*
 * Plays a continuous sine tone on the service's worker thread until MainActivity.stopRequested is
 * set. Each pass of the loop builds 10 ms of 16-bit mono samples at MainActivity.currentFrequency
 * and streams them to a shared static AudioTrack, which MainActivity polls for its play state.
 */
package com.quaranex.impulseultrasonic;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlaySoundService extends IntentService {

    public static AudioTrack audioTrack;

    public PlaySoundService() {
        super("PlaySoundIS");
    }

    // Scales the amplitude down for mid-range frequencies
    private double volumeForFrequency(int frequency) {

        double volume = 1;
        if (frequency > 400 && frequency <= 2000) {
            // Falls linearly from 1 at 400 Hz to 0.1 at 2000 Hz; 1200 Hz gives 1 - 0.9*800/1600 =
            // 0.55.
            volume = 1 - (1-0.1) * (frequency-400)/(2000-400);
        } else if (frequency > 2000 && frequency < 15000){
            // Climbs back from 0.1 at 2000 Hz toward 1 at 15000 Hz; 8500 Hz gives 0.55.
            volume = 0.1 + ((1-0.1) * (frequency-2000)/(15000-2000));
        } else {
            volume = 1;
        }

        return volume;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int sampleRate = 44100;
        // 441 samples, 10 ms per buffer.
        int numSamples = sampleRate / 100;
        double sample[];
        short generatedSnd[];

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());


        audioTrack.play();
        double phase = 0;
        while (MainActivity.stopRequested == false) {
            sample = new double[numSamples];
            generatedSnd = new short[numSamples];

            // Equals 2π·f/44100 and is recomputed each buffer, so a new frequency is heard within
            // one buffer.
            double phaseIncrement = (2 * Math.PI) / ((double) sampleRate / MainActivity.currentFrequency);
            for (int i=0; i<generatedSnd.length; ++i) {
                sample[i] = Math.sin(phase);
                generatedSnd[i] = (short)(sample[i] * Short.MAX_VALUE * volumeForFrequency(MainActivity.currentFrequency));
                phase += phaseIncrement;
                // Phase carries across buffers so they join without a jump.
                phase = phase % (2 * Math.PI);
            }

            audioTrack.write(generatedSnd, 0, generatedSnd.length);
        }

        audioTrack.stop();
        audioTrack.release();
        // Cleared after release so the next start can play.
        MainActivity.stopRequested = false;
    }

}
