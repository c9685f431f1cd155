/*
 * Runs the tone path end to end under Robolectric. A play click asks for PlaySoundService,
 * serveStart() starts that service by hand, and RecordingAudioTrack catches each buffer the
 * service writes to its AudioTrack. The queue is synchronous, so the service thread blocks on each
 * write until the test takes the buffer, and the test sets the pace. Stopping goes only through
 * MainActivity.stopRequested. The service loop clears the flag as it ends, and awaitServiceEnd()
 * waits for that; the @After hook does the same for a tone a test left playing.
 */
package com.quaranex.impulseultrasonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Installs the recording shadow for each AudioTrack in these tests, in place of Robolectric's
 * default ShadowAudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RecordingAudioTrack.class)
public class PlaybackTest {
    /** Hands each buffer that PlaySoundService writes to the test, blocking as a real track does. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * A SynchronousQueue has no capacity. put returns only when a poll takes the buffer, so at
         * most one buffer is in flight and none is dropped.
         */
        static final SynchronousQueue<short[]> buffers = new SynchronousQueue<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
                throws InterruptedException {
            // Hands over the written array itself. Returning size reports the whole buffer as
            // written.
            buffers.put(data);
            return size;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Button button;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        button = activity.findViewById(R.id.playButton);
    }

    @After
    public void stopAToneLeftPlaying() throws InterruptedException {
        // Only a track still in PLAYSTATE_PLAYING needs stopping. A test that stopped its tone, or
        // never started one, is left alone.
        if (PlaySoundService.audioTrack != null
                && PlaySoundService.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            MainActivity.stopRequested = true;
            awaitServiceEnd();
        }
    }

    private static short[] nextBuffer() throws InterruptedException {
        // The ten-second limit bounds a hung service: a null from poll fails the test instead of
        // blocking forever.
        short[] buffer = RecordingAudioTrack.buffers.poll(10, TimeUnit.SECONDS);
        assertNotNull(buffer);
        return buffer;
    }

    /** Hands the service start that the activity asked for to PlaySoundService, as Android would. */
    private static void serveStart() throws InterruptedException {
        // Robolectric records startService calls without running them, so the intent is taken from
        // the application shadow and checked to target PlaySoundService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaySoundService.class.getName(), intent.getComponent().getClassName());
        // create() and then startCommand(0, 1) run the service's start path. The nextBuffer call
        // after it confirms that the service thread has begun writing.
        Robolectric.buildService(PlaySoundService.class, intent).create().startCommand(0, 1);
        nextBuffer();
    }

    /** Lets the service loop see stopRequested and end. */
    private static void awaitServiceEnd() throws InterruptedException {
        // Each poll releases one blocked write so the loop can reach its stopRequested check. Up
        // to 1000 polls of 10 ms give the service about ten seconds to clear the flag.
        for (int i = 0; i < 1000 && MainActivity.stopRequested; i++) {
            RecordingAudioTrack.buffers.poll(10, TimeUnit.MILLISECONDS);
        }
        assertFalse(MainActivity.stopRequested);
    }

    private void assertButton(String text, int color) {
        assertEquals(text, button.getText().toString());
        // Uses MainActivityTest.background, so the same ColorDrawable cast applies here.
        assertEquals(activity.getResources().getColor(color), MainActivityTest.background(button));
    }

    @Test
    public void playStartsTheToneAndStopEndsIt() throws InterruptedException {
        button.performClick();
        assertButton("STOP", R.color.red);
        serveStart();
        button.performClick();
        assertButton("PLAY", R.color.green);
        assertTrue(MainActivity.stopRequested);
        awaitServiceEnd();
    }

    private static void assertTone(short[] buffer, int frequency, double volume) {
        assertEquals(441, buffer.length);
        int crossings = 0;
        int peak = 0;
        for (int i = 0; i < buffer.length; i++) {
            // A crossing is counted wherever the sign flips between two neighbouring samples. The
            // tolerance of 1 covers a crossing that falls just before or just after the buffer's
            // edge.
            if (i > 0 && (buffer[i - 1] < 0) != (buffer[i] < 0)) crossings++;
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        // A sine of f Hz crosses zero 2f times a second: f / 50 times in 441 samples at 44100 Hz.
        assertEquals(frequency / 50.0, crossings, 1);
        // The peak must be within 1% of full scale times the expected volume.
        assertEquals(Short.MAX_VALUE * volume, peak, Short.MAX_VALUE * volume * 0.01);
    }

    @Test
    public void theServiceWritesTheSineOfTheCurrentFrequencyUntilStopped() throws InterruptedException {
        button.performClick();
        serveStart();
        short[] first = nextBuffer();
        short[] second = nextBuffer();
        // volumeForFrequency(440) = 1 - 0.9 * 40 / 1600.
        assertTone(first, 440, 0.9775);
        // The phase goes on across buffers: the second continues the sine that the first ends on.
        double step = 2 * Math.PI * 440 / 44100;
        // Uses sin(x+s) = 2cos(s)sin(x) - sin(x-s). The first buffer's last two samples predict
        // the second buffer's first sample, with a tolerance of 4 for rounding to short.
        assertEquals(2 * Math.cos(step) * first[440] - first[439], second[0], 4);

        EditText field = activity.findViewById(R.id.editFreq);
        field.setText("1000");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        nextBuffer(); // may have been under way when the frequency changed
        // volumeForFrequency(1000) = 1 - 0.9 * 600 / 1600.
        assertTone(nextBuffer(), 1000, 0.6625);

        button.performClick();
        awaitServiceEnd();
        // Once the loop ends, the track has been stopped and released, and a released track
        // reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, PlaySoundService.audioTrack.getPlayState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, PlaySoundService.audioTrack.getState());
        button.performClick();
        serveStart(); // the cleared flag lets the next start play
    }

    @Test
    public void leavingStopsAPlayingToneAndComingBackRestartsItOnceButNotAfterQuitting() throws InterruptedException {
        button.performClick();
        serveStart();
        // Leaving while playing must set stopRequested and reset the button to PLAY. Coming back
        // then restarts the tone, which serveStart confirms.
        controller.pause().stop();
        assertButton("PLAY", R.color.green);
        assertTrue(MainActivity.stopRequested);
        awaitServiceEnd();
        controller.restart().start().resume();
        assertButton("STOP", R.color.red);
        serveStart();
        button.performClick();
        awaitServiceEnd();

        // Leaving with no tone changes nothing, and coming back starts none.
        controller.pause().stop().restart().start().resume();
        assertButton("PLAY", R.color.green);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Quitting while a tone plays stops it, and the app opened again plays none.
        button.performClick();
        serveStart();
        activity.finish(); // as the quit dialog's Exit does
        controller.pause().stop().destroy();
        awaitServiceEnd();
        // A fresh activity set up after the quit must queue no service start, as the null check
        // below confirms.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
