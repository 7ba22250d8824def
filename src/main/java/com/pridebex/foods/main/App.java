/*
 * Holds process-wide state in static fields, so every screen reads and writes the same lists and
 * brush-session values without passing them around. All of it lives only in memory and starts over
 * with each new process. The PREF_ constants give the shared-preferences file name and its keys.
 * Each play method picks a platform tone and a length and hands them to playTone.
 */
package com.pridebex.foods.main;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The application: names of the stored preferences, the lists of the member's likes, ratings and
 * blocked content, the state of a running brush session, and the short sounds the app plays.
 */
public class App extends Application {

    public static final String PREF_LOCATION = "pridebex_foods_prefs";
    public static final String PREF_KEY_FIRSTNAME = "first_name";
    public static final String PREF_KEY_LASTNAME = "last_name";
    public static final String PREF_KEY_USERNAME = "user_name";
    public static final String PREF_KEY_PROFILE_PHOTO_URL = "profile_photo_url";
    public static final String PREF_KEY_PATTERN = "pattern";
    public static final String PREF_KEY_INSTAGRAM_USERNAME = "instagram_username";
    public static final String PREF_KEY_USER_ID = "user_id";
    public static final String PREF_KEY_USER_TOKEN = "user_token";
    public static final String PREF_KEY_ACCOUNT_TYPE = "account_type";
    public static final String PREF_KEY_ACCOUNT_VALUE = "account_value";
    public static final String PREF_KEY_NO_FOLLOWING = "no_following";
    public static final String PREF_KEY_BRUSH_MESSAGE = "brush_message";
    public static final String PREF_KEY_BRUSH_START = "brush_start";
    public static final String PREF_KEY_BRUSH = "brush";

    /**
     * All three lists start empty in each new process and are shared by every caller that reads
     * them.
     */
    public static ArrayList<String> likes = new ArrayList<>();
    public static ArrayList<String> ratings = new ArrayList<>();
    public static ArrayList<String> blocked = new ArrayList<>();

    // Brush session state; lengths are in seconds.
    public static int currentStep = 0;
    public static int part1length = 0;
    public static int part2length = 0;
    public static int part3length = 0;
    public static int entireLength = 0;
    public static int sessionLengthMinutes = 0;
    /**
     * The session state is split over three flags, so a reset must clear each one, as
     * clearBrushSessionData does.
     */
    public static boolean brushSessionActive = false;
    public static boolean brushSessionPaused = false;
    public static boolean brushSessionComplete = false;
    public static boolean isInBackground = false;
    /**
     * Monospace until something assigns another typeface. clearBrushSessionData leaves this field
     * and isInBackground untouched.
     */
    public static Typeface digitalFont = Typeface.MONOSPACE;

    /**
     * Resets the step, the lengths, the minutes and the three session flags to their starting
     * values. The like, rating and block lists are not touched.
     */
    public static void clearBrushSessionData() {
        currentStep = 0;
        part1length = 0;
        part2length = 0;
        part3length = 0;
        entireLength = 0;
        sessionLengthMinutes = 0;
        brushSessionActive = false;
        brushSessionPaused = false;
        brushSessionComplete = false;
    }

    public static void playLikeSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public static void playRateSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_ACK, 200);
    }

    public static void playStepCompleteSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP2, 300);
    }

    public static void playSessionCompleteSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_PROMPT, 600);
    }

    // A platform tone on the notification stream; the generator is released once the tone ends.
    private static void playTone(int tone, int durationMs) {
        // Each call builds its own generator at volume 80 on the 0 to 100 scale.
        ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        generator.startTone(tone, durationMs);
        // The release is posted on the main looper 50 ms after the tone's length; for example, the
        // 150 ms like tone is released after 200 ms. Releasing earlier would cut the tone short.
        new Handler(Looper.getMainLooper()).postDelayed(generator::release, durationMs + 50);
    }
}
