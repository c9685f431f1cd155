/*
 * Drives MainActivity under Robolectric through its seek bar, frequency field, play button and
 * back key. Each test checks what that input changes in the views and in MainActivity's static
 * currentFrequency and stopRequested. open() builds a fresh activity before each test. Ad activity
 * is read back from the "Ads" log tag through logged(). PlaybackTest reuses background() to read
 * the button colour.
 */
package com.quaranex.impulseultrasonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private SeekBar bar;
    private EditText field;
    private Button button;

    /**
     * Runs before each test, so each test gets an activity that has been created, started and
     * resumed, with its three views looked up once here.
     */
    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bar = activity.findViewById(R.id.seekbar);
        field = activity.findViewById(R.id.editFreq);
        button = activity.findViewById(R.id.playButton);
    }

    /**
     * True when any message logged under the "Ads" tag begins with start. AdView.loadAd and
     * InterstitialAd.show log there, so this is how the tests see that ads happened.
     */
    static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    /**
     * Casts without a check, so it throws ClassCastException if the background is not a
     * ColorDrawable. The result is an ARGB int that can be compared with Resources.getColor.
     */
    static int background(Button button) {
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void opensAt440WithItsBarPositionAndPlayOnGreen() {
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
        assertEquals("440", field.getText().toString());
        // progressFromFreq is indexed by frequency minus one, so entry 439 is the bar position for
        // 440 Hz. The next line pins that position at 609.
        assertEquals(activity.getResources().getIntArray(R.array.progressFromFreq)[439], bar.getProgress());
        assertEquals(609, bar.getProgress());
        assertEquals("PLAY", button.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green), background(button));
        assertTrue(logged("banner loaded"));
    }

    @Test
    public void movingTheBarSetsTheFrequencyOfItsPosition() {
        // Progress 1000 and 0 are the bar's two ends. They map to 22000 and 1 Hz, the same limits
        // that a typed value is clamped to below.
        bar.setProgress(1000);
        assertEquals(22000, MainActivity.currentFrequency);
        assertEquals("22000", field.getText().toString());
        bar.setProgress(0);
        assertEquals(1, MainActivity.currentFrequency);
        assertEquals("1", field.getText().toString());
    }

    /**
     * Sends IME_ACTION_DONE after setting the text, because that action is what makes the activity
     * read the field in these tests.
     */
    private void type(String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aTypedFrequencyMovesTheBarWithinOneTo22000() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Robolectric's activity reports as focused only the view that a test names.
        shadowOf(activity).setCurrentFocus(field);
        // The keyboard is shown first so that the later isSoftInputVisible check proves the Done
        // press hid it.
        keyboard.showSoftInput(field, 0);
        type("1000");
        assertEquals(1000, MainActivity.currentFrequency);
        assertEquals(activity.getResources().getIntArray(R.array.progressFromFreq)[999], bar.getProgress());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Out-of-range entries are clamped: 0 becomes 1 and 30000 becomes 22000. The field is
        // rewritten with the clamped value and the bar goes to its ends, 0 and 1000.
        type("0");
        assertEquals(1, MainActivity.currentFrequency);
        assertEquals("1", field.getText().toString());
        assertEquals(0, bar.getProgress());
        type("30000");
        assertEquals(22000, MainActivity.currentFrequency);
        assertEquals("22000", field.getText().toString());
        assertEquals(1000, bar.getProgress());

        // An empty field, or a number too long for an int, shows the current frequency again.
        type("");
        assertEquals("22000", field.getText().toString());
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it cannot be parsed as an
        // int. Like the empty text, it leaves the frequency and the bar unchanged.
        type("99999999999");
        assertEquals("22000", field.getText().toString());
        assertEquals(22000, MainActivity.currentFrequency);
        assertEquals(1000, bar.getProgress());

        // 441 keeps the bar where 440 put it; the next move of the bar still sets the frequency.
        type("440");
        type("441");
        assertEquals(441, MainActivity.currentFrequency);
        assertEquals(609, bar.getProgress());
        bar.setProgress(800);
        // freqFromProgress is the reverse table, indexed by bar position. Moving the bar to 800
        // must take that entry, even though typing 441 left the bar out of step.
        int expected = activity.getResources().getIntArray(R.array.freqFromProgress)[800];
        assertEquals(expected, MainActivity.currentFrequency);
        assertEquals(String.valueOf(expected), field.getText().toString());
    }

    /**
     * Fails unless back opens a dialog titled Quit App. Returns the dialog so the test can press
     * one of its buttons.
     */
    private AlertDialog pressBack() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Quit App", title.getText().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeQuitting() {
        pressBack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are handled through messages on the main looper, so the looper is
        // idled before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressingPlayShowsAnInterstitialWhenTheCounterLandsOn60To99() {
        // Presses alternate PLAY and STOP; each PLAY shows one with a chance of 40 in 60: missing
        // all 15 is negligible.
        for (int i = 0; i < 30; i++) {
            // The button toggles, so these 30 clicks are 15 PLAY presses and 15 STOP presses.
            button.performClick();
        }
        MainActivity.stopRequested = false; // no service ran here to clear the STOP presses' flag
        // Idling runs the onAdLoaded callbacks that InterstitialAd.loadAd posted for each PLAY
        // press. Only then can show() write its log line.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("interstitial shown"));
    }
}
