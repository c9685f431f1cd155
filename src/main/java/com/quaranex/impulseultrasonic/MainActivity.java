package com.quaranex.impulseultrasonic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Set when playback was running as the activity stopped without finishing, so onStart restarts
     * the tone once and then clears it.
     */
    private static boolean resumeOnStart;

    /**
     * Read by PlaySoundService on every buffer, so a change here retunes a running tone within one
     * buffer.
     */
    public static int currentFrequency;
    private int[] freqFromProgress;
    private int[] progressFromFreq;
    /**
     * Polled by the service loop; the service resets it to false after releasing the track, which
     * lets the next start play.
     */
    public static volatile boolean stopRequested;

    private CardView cardview;
    private SeekBar frequencySeekBar;
    private EditText frequencyEditText;
    private Button playButton;

    /**
     * Swallows exactly one onProgressChanged call, the one caused by a programmatic setProgress
     * that moves the bar (one to the bar's own position fires none, so the flag is not raised for
     * it), so the text box keeps the exact typed value instead of the bar's coarser mapping.
     */
    private boolean ignoreNextProgress;

    private InterstitialAd mInterstitialAdGoogle;

    private Toolbar mToolbar;
    private int adCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setLogo(getResources().getDrawable(R.mipmap.ic_launcher));
        setSupportActionBar(mToolbar);

        cardview = findViewById(R.id.card_view);
        YoYo.with(Techniques.Shake)
                .duration(800)
                .repeat(2)
                .playOn(cardview);

        Resources mRes = getResources();

        freqFromProgress = mRes.getIntArray(R.array.freqFromProgress);
        progressFromFreq = mRes.getIntArray(R.array.progressFromFreq);

        frequencySeekBar = findViewById(R.id.seekbar);
        frequencyEditText = findViewById(R.id.editFreq);
        playButton = findViewById(R.id.playButton);
        frequencySeekBar.setOnSeekBarChangeListener(new FreqSeekBarListener(this));
        frequencyEditText.setOnEditorActionListener(new FreqEditActionListener(this));

        // A new activity starts at 440; one recreated in the same process (a rotation) keeps the
        // frequency chosen before.
        if (savedInstanceState == null || currentFrequency == 0) {
            currentFrequency = 440;
        }
        // Raised before setProgress, and only when it moves the bar, so the frequency is not
        // overwritten by freqFromProgress of the resulting bar position.
        // progressFromFreq is indexed by frequency minus one, so frequency 440 uses index 439.
        int progress = progressFromFreq[currentFrequency-1];
        ignoreNextProgress = progress != frequencySeekBar.getProgress();
        frequencySeekBar.setProgress(progress);
        frequencyEditText.setText(String.valueOf(currentFrequency));

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAdGoogle = new InterstitialAd(this);
        mInterstitialAdGoogle.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdView mAdView = findViewById(R.id.adView_bannerad);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    @Override
    protected void onStart() {
        super.onStart();

        if (resumeOnStart) {
            resumeOnStart = false;

            Random r = new Random();
            // nextInt(60) gives 0 to 59, so the counter ranges 40 to 99 and the ad branch runs
            // when it lands on 60 to 99, 40 of 60 values.
            adCounter = r.nextInt(100 - 40) + 40;
            if (adCounter >= 60) {
                showAdmobInterstitial();
                adCounter = 0;
            }

            playButton.setText("STOP");
            playButton.setBackgroundColor(getResources().getColor(R.color.red));
            startService(new Intent(this, PlaySoundService.class));
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Only a tone that is actually playing is stopped, and marked for resumption unless the
        // activity is finishing (quit); a stopped activity with no sound leaves resumeOnStart
        // unchanged.
        if (PlaySoundService.audioTrack != null && PlaySoundService.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            stopRequested = true;

            Random r = new Random();
            adCounter = r.nextInt(100 - 40) + 40;
            if (adCounter >= 60) {
                showAdmobInterstitial();
                adCounter = 0;
            }

            playButton.setText("PLAY");
            playButton.setBackgroundColor(getResources().getColor(R.color.green));
            resumeOnStart = !isFinishing();
        }
    }

    class FreqSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final MainActivity activity;
        FreqSeekBarListener(MainActivity a) {
            activity = a;
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (activity.ignoreNextProgress == true) {
                activity.ignoreNextProgress = false;
            } else {
                // The bar position indexes freqFromProgress directly, so that array needs one
                // entry per bar position.
                currentFrequency = activity.freqFromProgress[progress];
                activity.frequencyEditText.setText(String.valueOf(currentFrequency));
            }
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    }

    class FreqEditActionListener implements TextView.OnEditorActionListener {
        final MainActivity activity;
        FreqEditActionListener(MainActivity a) {
            activity = a;
        }
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // An empty field restores the current frequency rather than parsing.
                if (activity.frequencyEditText.getText().toString().equals("")) {
                    activity.frequencyEditText.setText(String.valueOf(currentFrequency));
                } else {
                    // Text that is no whole number in int range is the field's own mistake and, like
                    // the empty field, shows the current frequency again.
                    int newFrequency = currentFrequency;
                    try {
                        newFrequency = Integer.parseInt(activity.frequencyEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        activity.frequencyEditText.setText(String.valueOf(currentFrequency));
                    }
                    // An unchanged value skips the bar update and the clamping below.
                    if (newFrequency != currentFrequency) {
                        currentFrequency = newFrequency;
                        // Clamped to 1 to 22000 so currentFrequency-1 stays a valid
                        // progressFromFreq index, which therefore needs 22000 entries; 22000 is
                        // just under half of the 44100 Hz sample rate.
                        if (currentFrequency < 1) {
                            currentFrequency = 1;
                            activity.frequencyEditText.setText(String.valueOf(currentFrequency));
                        } else if (currentFrequency > 22000) {
                            currentFrequency = 22000;
                            activity.frequencyEditText.setText(String.valueOf(currentFrequency));
                        }
                        // The setProgress below fires onProgressChanged only when it moves the bar;
                        // only then is this flag raised, to keep that callback from replacing the
                        // frequency just entered.
                        int progress = activity.progressFromFreq[currentFrequency-1];
                        activity.ignoreNextProgress = progress != activity.frequencySeekBar.getProgress();
                        activity.frequencySeekBar.setProgress(progress);
                    }
                }

                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                handled = true;
            }
            return handled;
        }

    }

    public void togglePlaySound(View v) {
        // Stopping only raises the flag; the service loop ends after its current buffer and
        // releases the track itself. A start whose track is not playing yet (STOP shown) is
        // stopped too, so a second tap queues no second tone.
        if (PlaySoundService.audioTrack != null && PlaySoundService.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                || playButton.getText().toString().equals("STOP")) {
            playButton.setText("PLAY");
            playButton.setBackgroundColor(getResources().getColor(R.color.green));
            stopRequested = true;
        } else {
            Random r = new Random();
            adCounter = r.nextInt(100 - 40) + 40;
            if (adCounter >= 60) {
                showAdmobInterstitial();
                adCounter = 0;
            }

            playButton.setText("STOP");
            playButton.setBackgroundColor(getResources().getColor(R.color.red));
            startService(new Intent(this, PlaySoundService.class));
        }
    }
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Quit App");
        alertDialog.setMessage("Do you want to exit? ");
        alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Random r = new Random();
                adCounter = r.nextInt(100 - 40) + 40;
                if (adCounter >= 60) {
                    showAdmobInterstitial();
                    adCounter = 0;
                }
                finish();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }


    private void showAdmobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdGoogle.loadAd(adRequest);
        // The listener is attached after loadAd and shows the ad as soon as it loads; show()
        // failures are ignored so a late load cannot crash the activity.
        mInterstitialAdGoogle.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
                try {
                    mInterstitialAdGoogle.show();
                } catch(Exception e) {
                }
            }
        });
    }
}
