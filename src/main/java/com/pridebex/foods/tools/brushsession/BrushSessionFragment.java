/*
 * Runs a three-part timed hair-brushing session screen. The user picks a total length, which is
 * split into per-part lengths in seconds and kept in App's static fields. Each tap of the
 * start/resume button advances App.currentStep, saves that part's start time to shared
 * preferences, schedules a reminder alarm and starts a BrushSessionTimer for the part. The timer
 * calls back through onTimerTick and onTimerComplete, which move the progress bar, update the
 * elapsed-time label and switch the view to a paused or finished state. Session state lives in App
 * and the timer singleton rather than in the fragment, so onCreateView rebuilds the view from
 * those fields whenever the screen is reopened.
 */
package com.pridebex.foods.tools.brushsession;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.pridebex.foods.AccountType;
import com.pridebex.foods.BaseFragment;
import com.pridebex.foods.R;
import com.pridebex.foods.main.App;
import com.pridebex.foods.main.MainActivity;
import com.pridebex.foods.model.Event;
import com.pridebex.foods.util.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Implements the timer listener so the fragment can pass itself to BrushSessionTimer.initInstance
 * and setBrushSessionListener; onTimerTick and onTimerComplete then drive every UI change while a
 * part runs.
 */
public class BrushSessionFragment extends BaseFragment implements BrushSessionTimer.BrushSessionListener {

    TextView tvMessage, tvActiveStep, tvDuration;
    Button btnStartSession;
    ImageView brush;
    Context context;
    Animation brushingAnimation;
    RelativeLayout thisLayout;
    ProgressBar progressBar;
    BrushSessionTimer brushSessionTimer;
    BrushSessionTimer.BrushSessionListener brushSessionListener;
    /**
     * Set from the length dialog to 5, 15, 30 or 60 and copied to App.sessionLengthMinutes, which
     * later becomes the saved event's description, such as "30 Minutes".
     */
    int sessionLengthMinutes;
    /**
     * Stays null until the load callback in onCreateView succeeds, and is set back to null if
     * loading fails; showInterstitial checks for null before showing the ad.
     */
    private InterstitialAd mInterstitialAd;
    long UpdateTime = 0L; // show time
    /**
     * Created in onCreateView; once runnable is posted on it, runnable reposts itself here every
     * second.
     */
    Handler handler; // run my update time thread
    int Seconds, Minutes, MilliSeconds; // values for my time.
    Animation myFadeInAnimation;
    Boolean fromInterstitial = false;
    /**
     * Counted in seconds. setProgressiveTime sets it to the summed lengths of the finished parts,
     * and setActiveLabel formats it through convertSecondsToTime for the duration label.
     */
    int progressiveTime = 0; // correct time to display

    /**
     * Both are configured in onCreate with a 1200 ms duration and fill-after, so each keeps its
     * final alpha once it ends.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
    protected AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );


    /**
     * generateMessageText chooses among these by App.currentStep + 1, so step1Hints shows while
     * currentStep is still 0, before the first part starts.
     */
    String[] step1Hints = {
            "Let's start off with a hard brush. Press start when you're ready!",
            "First things first, hard brush. Tap start when you're ready!",
            "Let's start this brush session off with a hard brush or comb. Start when you got it.",
            "Time to put in work! Go get your hard brush and let me know when you're ready.",
            "Time to get that hard brush moving! Tap start when you got it.",
            "Comb or hard brush. The choice is yours. Tap start when you've made it."
    };
    String[] step2Hints = {
            "Nice work. Let's pick up a medium brush for this next part.",
            "Trust the process. Next step requires a medium brush. Press resume when you got it.",
            "Looking good. Now let's get that pattern defined. Grab a medium brush and resume brushing when you're ready to resume",
            "Let's keep it going. Get your medium brush and resume when you're ready!",
            "Not too bad. Time to put some work in with a medium brush."
    };
    String[] step3Hints = {
            "Almost done, let's finish off with a soft brush or plastic bag!",
            "You're about to be spinnin! Get your soft brush and let's finish this off right!",
            "We about to be dippin on em. Soft brush or baggie for this final stretch",
            "You're on your way to becoming an elite waver. Now let's lay those curls down with a soft brush",
            "Let's drown these fools. Soft brush or plastic bag to finish this brush session!"
    };

    /**
     * A random entry replaces the message each time a part starts or a running session is shown
     * again, through generateTipText.
     */
    String[] brushingTips = {
            "Remember to use a mirror while brushing if possible.",
            "Make sure you're hitting the right angles",
            "Waving is a lifestyle",
            "Don't forget to rag up after this or else you might lose progress",
            "Compress your hair at least once a day to reach full wave potential",
            "Adding too much product to your hair is a no-no. Keep it light.",
            "Always remember to brush in the direction of your pattern.",
            "A fork occurs when you don't consistently hit your angles. Be precise.",
            "The average brush session is about 30 minutes in length.",
            "Silky rag or Poly rag, the choice is yours. Just rag up.",
            "If youre in the middle of a heavy wolf you might want to double compress after this",
            "Waves are simply laid down curls.",
            "Follow @brushguide on Facebook and Instagram for more tips",
            "Combing your waves can be very beneficial if you're deep into a wolf",
            "Make sure to pull down the tail of your durag for a tight fit",
            "You ever wonder what your waves would look like if you wore a durag for a month straight?",
            "Goat Drip Butter is said to be the best product for building elite waves...",
            "NEVER go to sleep without a durag on. You'll lose major progress",
            "Building flawless waves is all about consistency. Keep that brush moving",
            "Be patient. It could take anywhere from 6 to 12 months to become an elite waver!",
            "Ihe curlier your hair is naturally, the faster you can get waves. What's your hair texture?",
            "The key to getting waves is brushing and compressing. Nothing else.",
            "Keep a brush in your car at all times. Quick sessions at stoplights is added progress!",
            "Use pomades on low cuts / starting a wolf but switch over to oils after about 2 months wolfing",
            "Swapping out your brush for a plastic bab at the end of a brush session can really lay your hair down. Try it out",
            "Use a hard brush as often as possible if it doesn't irritate your scalp",
            "The more you brush, the better your waves will get. Keep pushing.",
            "If you wear your durag in public, always be prepared to get wave checked",
            "The most popular wave patters are 360, 540 and 740. What's yours?",
            "Applying a wash and style to your waves once or twice a week can really push your progress forward",
            "The lowest you should cut your hair is a 1.5 guard. Any lower and you can potentially cut out your waves",
            "Wolfing is simply the process of growing out your hair for an extended period of time to improve your wave connections",
            "When getting a cut, ALWAYS let your barber know that you're waving and to not cut too low",
            "Try using a biotin supplement to keep your hair healthy. Healthy hair = Healthy waves",
            "The most popular wavers on the internet are 360Jeezy, Poppy Blasted and Sir Cruse. Will you be next?",
            "If you hate tying up a durag, maybe try using a tsurag",
            "If you exit the app now, your brush session still continues. Keep it moving",
            "Have you tried the Flawless Connections method? Google it if you not",
            "Getting waves is a PROCESS. Many quit before it's over. But not you.",
            "Brushing your hair should be a habit. Not a task.",
            "Check out the Stories section of the app to see the latest news from brushguide.example",
            "Do you have what it takes to make the top rated section? Post your best wave photo to find out!",
            "Get the most out of BrushGuide by upgrading to Pro. The best value plan out of all of our subscription options!",
            "Do you love BrushGuide? If so, share our app with your friends, facebook groups, or leave a review!",
            "Did you know that the Studio section of the app let's you add cool waver stickers to your photos? Try it out!",
            "Want some merch? Check out the shop section of the app and get you a wave pattern tee!",
            "Are you wolfing right now? If so, you should be using the Wolf Tracker feature!",
            "You can change the look of the brush on this screen by tapping on it",
    };

    /**
     * Splits Seconds into whole minutes and leftover seconds, and takes the millisecond remainder
     * of UpdateTime. It then reposts itself after 1000 ms, so once posted it repeats until it is
     * removed from handler.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The order matters: Minutes comes from the full count before Seconds is reduced
            // modulo 60. For example, 125 gives Minutes 2 and then Seconds 5; swapping the two
            // lines would make Minutes always 0.
            Minutes = Seconds / 60;
            Seconds = Seconds % 60;
            MilliSeconds = (int) (UpdateTime % 1000);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept from attach time because onAttach runs before onCreate. onCreate
        // needs it to load the tween animation, and later it is used for Glide, the preferences in
        // setProgressiveTime and the end-session dialog.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the menu_brush_session items would not be inflated, and
        // onOptionsItemSelected would never receive them.
        setHasOptionsMenu(true);
        getLifecycleActivity().setTitle("Brush Session");

        // Holds the fragment itself as the listener.
        brushSessionListener = this;

        fadeIn.setDuration(1200);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(1200);
        fadeOut.setFillAfter(true);
        // fadeIn's start offset is never changed, so fadeOut waits 4200 ms after it starts and
        // then fades over 1200 ms.
        fadeOut.setStartOffset(4200+fadeIn.getStartOffset());

        // Used only by setActiveLabel(false), which runs it on both label views when the session
        // is not brushing.
        myFadeInAnimation = AnimationUtils.loadAnimation(context,
                R.anim.tween);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the customize_brush and menu_stop items, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_brush_session, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the root of fragment_brush_session to be a RelativeLayout.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_brush_session, container, false);
        thisLayout = layout;
        setHasOptionsMenu(true);

        // An ad load starts each time the view is created. The result arrives asynchronously, so a
        // tap before it finishes shows no ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = getString(R.string.brush_session_interstitial_id);

        InterstitialAd.load(requireContext(),adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                mInterstitialAd = null;
            }
        });


        // The no-argument Handler binds to the Looper of the calling thread, which here is the
        // main thread, since onCreateView runs there.
        handler = new Handler() ;

        brushingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.sweep);
        // Infinite repeat keeps the sweep running for the whole part; the paused and finished
        // paths stop it with brush.clearAnimation.
        brushingAnimation.setRepeatCount(Animation.INFINITE);

        brush = layout.findViewById(R.id.ivBrush);
        tvMessage = layout.findViewById(R.id.tvMessage);
        btnStartSession = layout.findViewById(R.id.button);
        progressBar = layout.findViewById(R.id.pbProgress);
        tvDuration = layout.findViewById(R.id.tvDuration);
        tvDuration.setTypeface(App.digitalFont);
        tvActiveStep = layout.findViewById(R.id.tvStepDescription);

        // Set on click listener
        brush.setOnClickListener(new View.OnClickListener() {
            // Tapping the brush image does the same as the customize menu item, which also
            // finishes this activity.
            public void onClick(View v) {
                 customizeBrush();
            }
        });

        // One button serves as start, resume and save. Which role it plays depends on
        // App.currentStep and App.brushSessionComplete at the time of the tap.
        btnStartSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Called on every tap before the step logic, but it only shows an ad for free
                // accounts once one has loaded.
                showInterstitial();
                tvActiveStep.setVisibility(View.VISIBLE);
                // A currentStep of 4 or more, or the complete flag set by onTimerComplete, means
                // all three parts have run, so the tap saves the event, clears the session and
                // closes the screen.
                if(App.brushSessionComplete || App.currentStep >= 4){
                    saveBrushSessionEvent();
                    App.clearBrushSessionData();
                    getLifecycleActivity().finish();
                } else {
                    // UI elements
                    App.currentStep = App.currentStep + 1;
                    // currentStep has just been advanced, so the first tap after choosing a length
                    // moves it from 0 to 1. The part's wall-clock start is stored so that
                    // checkTime and setProgressiveTime can measure time since this tap, even after
                    // the fragment is recreated.
                    SharedPreferences.Editor editor = getContext().getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit();
                    editor.putLong(App.PREF_KEY_BRUSH_START, DateTime.now().getMillis());
                    editor.apply();

                    // The reminder fires when this part should end. The part time is used as
                    // milliseconds, because scheduleNotification adds it to elapsedRealtime.
                    scheduleNotification(getNotification("Open BrushGuide to continue"), (int) BrushSessionTimer.getTimeForPart(App.currentStep));
                    btnStartSession.setText(R.string.brushing);
                    btnStartSession.setEnabled(false);
                    brush.startAnimation(brushingAnimation); // start our brushing animation

                    // A timer is built for this part's duration and step number. The listener is
                    // also set statically before startTimer, so ticks reach this fragment.
                    brushSessionTimer = BrushSessionTimer.initInstance(BrushSessionTimer.getTimeForPart(App.currentStep), 1000, App.currentStep, BrushSessionFragment.this);

                    BrushSessionTimer.setBrushSessionListener(BrushSessionFragment.this);
                    brushSessionTimer.startTimer();

                    tvMessage.startAnimation(fadeOut);

                    // fadeOut is started and then fadeIn right after on the same view, with the
                    // new tip text set in between.
                    tvMessage.setText(generateTipText());
                    tvMessage.startAnimation(fadeIn);
                    // The paused flag is cleared before setActiveLabel(true) so the label shows
                    // the running part's brush and minutes.
                    App.brushSessionPaused = false;
                    setActiveLabel(true);
                }

            }
        });

        // Try to get brush
        SharedPreferences prefs = parentActivity.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE);
        // Only a saved, non-empty URI replaces the layout's default brush image; thumbnail(0.1f)
        // shows a one-tenth size preview while the full image loads.
        String brushImageUri = prefs.getString(App.PREF_KEY_BRUSH, "");
        if (!brushImageUri.isEmpty()) {
            Glide.with(context)
                    .load(brushImageUri)
                    .thumbnail(0.1f)
                    .into(brush);
        }


        // The order of these checks decides the view. A running session shows the brushing state
        // even before entireLength is checked. A zero entireLength asks for a length. Inactive and
        // paused means finished, which setViewInPausedState records at the end. Active and paused
        // reuses the running path, which branches on the paused flag itself. Any other case asks
        // for a length again.
        if(App.brushSessionActive && !App.brushSessionPaused ){ // brush session running and in foreground, button is not available
            setViewFromActiveBrushSession();
        } else if(App.entireLength == 0){ // brand new brush session, need to select duration
            displaySessionSelection();
        } else if (!App.brushSessionActive && App.brushSessionPaused){
            setSessionCompleteView();
        } else if (App.brushSessionActive && App.brushSessionPaused){
            setViewFromActiveBrushSession();
       } else {
           displaySessionSelection();
        }

        // The dialog keeps appearing on each view creation until its button has been pressed once,
        // which stores this flag.
        Boolean message_shown = prefs.getBoolean(App.PREF_KEY_BRUSH_MESSAGE, false);
        if(!message_shown){
            showWhatsNewDialog();
        }

        return layout;
    }

    /**
     * Runs on every timer tick. Once the wall-clock time since the stored start reaches the
     * current part's duration, and the timer's cumulative elapsed count has reached the end of
     * that part, the timer is cancelled and the view paused. For example, in a 15-minute session
     * the step 2 threshold is (420 + 300) * 1000 = 720000 ms.
     */
    public void checkTime(){

        // Any NullPointerException inside, such as from requireNonNull when the fragment is
        // detached or from a null brushSessionTimer, is swallowed, so that tick changes nothing.
        try{
            SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE);
            long start_time = prefs.getLong(App.PREF_KEY_BRUSH_START, 0);


            long now = DateTime.now().getMillis();

            // if brush session should be done, and time is running
            if(now - start_time >= BrushSessionTimer.getTimeForPart(App.currentStep)){

                if(App.currentStep == 1 && BrushSessionTimer.elapsedMillis >= App.part1length * 1000){
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }

                if(App.currentStep == 2 && BrushSessionTimer.elapsedMillis >= (App.part1length + App.part2length) * 1000){
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }

                if(App.currentStep == 3 && BrushSessionTimer.elapsedMillis >= (App.part1length+ App.part2length + App.part3length) * 1000){
                    brushSessionTimer.cancel();
                    setViewInPausedState();

                }

                // From step 4 on, the elapsed count is not checked; an expired wall-clock time
                // alone cancels and pauses.
                if(App.currentStep >= 4){
                    brushSessionTimer.cancel();
                    setViewInPausedState();
                }
            }
        } catch (NullPointerException ignored){ }
    }

    /**
     * Decides from wall-clock time whether the current part has run out. If it has,
     * progressiveTime becomes the summed seconds of the parts up to the current step, the timer's
     * elapsed count is set to that value in milliseconds, and the session is marked paused;
     * otherwise it is marked running.
     */
    public void setProgressiveTime(){
        SharedPreferences prefs = context.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE);

        long start_time = prefs.getLong(App.PREF_KEY_BRUSH_START, 0);
        long now = DateTime.now().getMillis();

        // if brush session should be done, and time is running
        if(now - start_time >= BrushSessionTimer.getTimeForPart(App.currentStep)){

            if(App.currentStep == 1 && BrushSessionTimer.elapsedMillis >= (App.part1length)){
                progressiveTime = App.part1length;
            }
            if(App.currentStep == 2 && BrushSessionTimer.elapsedMillis >= (App.part1length + App.part2length)){
                progressiveTime = App.part1length + App.part2length;

            }

            if(App.currentStep == 3 && BrushSessionTimer.elapsedMillis >= (App.part1length+ App.part2length + App.part3length)){
                progressiveTime = App.part1length + App.part2length + App.part3length;

            }

            // Example: a 30-minute session at step 4 gives 900 + 480 + 420 = 1800 seconds.
            if(App.currentStep >= 4){
                progressiveTime = App.part1length + App.part2length + App.part3length;
            }
            // If no step condition matched, progressiveTime keeps its earlier value, which is 0 on
            // a new fragment instance, and that value is still written to the timer.
            BrushSessionTimer.setElapsedMillis(progressiveTime * 1000);
            App.brushSessionPaused = true;
            setActiveLabel(false);
        } else {
            App.brushSessionPaused = false;
            setActiveLabel(true);
        }
    }

    /**
     * Used when the screen is reopened after the session ended. It turns the button into the save
     * action and marks the session inactive. setViewInPausedState runs last and sets the step-4
     * view again, including the button text and the label.
     */
    public void setSessionCompleteView(){
        tvDuration.setVisibility(View.VISIBLE);
        btnStartSession.setText("SAVE PROGRESS");
        setProgressiveTime();
        btnStartSession.setEnabled(true);
        App.brushSessionActive = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        tvMessage.setText("Brush Session complete");
        brush.clearAnimation();
        setViewInPausedState();
    }

    /**
     * Opens CustomizeBrushActivity with request code 9000 and then finishes the host activity, so
     * this screen closes. The session itself is kept in App's static fields, not in the fragment.
     */
    public void customizeBrush(){
        Intent intent = new Intent(getLifecycleActivity(), CustomizeBrushActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        getLifecycleActivity().startActivityForResult(intent, 9000);
        getLifecycleActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setStepCompleteView and playSessionCompleteSound read this flag to decide whether this
        // fragment's context can play the step sound.
        App.isInBackground = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setMessageText(){
        tvMessage.setText(generateMessageText());
    }

    /**
     * Picks a random hint for the upcoming part using currentStep + 1. For example, after part 1
     * ends currentStep is 1, so a medium-brush hint is chosen; from step 3 on no case matches and
     * the text is empty.
     */
    private String generateMessageText(){
        String text = "";
        Random generator = new Random();
        int index = 0;
        switch(App.currentStep+1){
            case(1) :
                index = generator.nextInt(step1Hints.length);
                text = step1Hints[index];
                break;
            case (2) :
                index = generator.nextInt(step2Hints.length);
                text = step2Hints[index];
                break;
            case (3) :
                index = generator.nextInt(step3Hints.length);
                text = step3Hints[index];
                break;
        }
        return text;
    }

    /**
     * When active, the label names the current part's brush and its length in whole minutes, since
     * the part lengths are in seconds. When inactive, it shows a resume prompt or the total time,
     * and it pulses both labels with the tween animation.
     */
    private void setActiveLabel(Boolean active){
        tvActiveStep.setVisibility(View.VISIBLE);
        String text = "Brush session will be saved to progress log";
        if(active) {
            // we are brushing
            if(getContext() != null){
                Drawable drawable = getContext().getResources().getDrawable( R.drawable.brush_active );
                tvActiveStep.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null);
            }
            switch (App.currentStep) {
                case 1 :
                    text = "Hard brush for " + String.valueOf(App.part1length / 60) + " minutes";
                    break;
                case 2 :
                    String mins = " minutes";
                    // Singular only at exactly 60 seconds; for example, the 5-minute plan gives
                    // "Medium brush for 1 minute".
                    if(App.part2length == 60)
                        mins = " minute";
                    text = "Medium brush for " + String.valueOf(App.part2length / 60) + mins;
                    break;
                case 3 :
                    String min  = " minutes";
                    if(App.part3length == 60)
                        min = " minute";
                    text = "Soft brush for " + String.valueOf(App.part3length / 60) + min;
                    break;
                // Step 4 leaves the default "saved to progress log" text and shows the final total
                // from progressiveTime.
                case 4 :
                    // done brushing, show the final time
                    if(getContext() != null){
                        tvDuration.setText(convertSecondsToTime(progressiveTime));
                        Drawable drawable = getContext().getResources().getDrawable( R.drawable.brush_done_check );
                        tvActiveStep.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null);
                    }
                    break;
                default:
                    text = "";
                    break;
            }
            // Clearing here stops the pulse that the inactive branch started, so the labels hold
            // still while brushing.
            tvActiveStep.clearAnimation();
            tvDuration.clearAnimation();

        } else {

            Log.d("SETACTIVE", "SESSION NOT ACTIVE FOR STEP" + App.currentStep + ", SESSION PAUSED = " + App.brushSessionPaused );

            // we are not brushing
            if(getContext() != null){
                Objects.requireNonNull(getLifecycleActivity());
                Drawable drawable = getLifecycleActivity().getResources().getDrawable( R.drawable.brush_paused );
                tvActiveStep.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null);
            }
            tvActiveStep.startAnimation(myFadeInAnimation);
            tvDuration.startAnimation(myFadeInAnimation);


            // Example: paused after part 2 (currentStep 2) gives 3 < 4 and shows the resume
            // prompt; after part 3 it gives 4, and the total time is shown instead.
            if(App.brushSessionPaused && App.currentStep+1 < 4){   // if the step is complete, update the forward message
                text = "Tap resume to continue brushing";
            } else {
                tvDuration.setText(convertSecondsToTime(progressiveTime));
            }
        }

        tvActiveStep.setText(text);

    }

    /**
     * setCancelable(false) means only the button closes the dialog, and that button also stores
     * the shown flag.
     */
    private void showWhatsNewDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Welcome to the new and improved Brush Session! You can now customize the look of your brush by tapping the brush icon, try it out!")
                .setCancelable(false)
                .setTitle("Brush Sessions just got better")
                .setPositiveButton("Let's go!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // UPDATE LOCAL USER DATA
                        SharedPreferences.Editor editor = getContext().getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).edit();
                        editor.putBoolean(App.PREF_KEY_BRUSH_MESSAGE, true);
                        editor.apply();

                    }
                });
        builder.create().show();
    }

    /**
     * Formats seconds as m:ss, or h:mm:ss at an hour or more; minutes are zero-padded only when
     * hours are shown. Examples: 5 gives "0:05", 75 gives "1:15", and 3725 gives 1 hour, 2 minutes
     * and 5 seconds, shown as "1:02:05".
     */
    private static String convertSecondsToTime(int seconds) {
        String finalTimerString = "";
        String secondsString;

        int sec = seconds % 60;
        int min = seconds / 60;
        int hour = 0;

        if(min >=60){
            hour = min / 60;
            min = (min % 60);
        }

        // Prepending 0 to seconds if it is one digit
        if (sec < 10) {
            secondsString = "0" + sec;
        } else {
            secondsString = "" + sec;
        }
        if(hour == 0){
            finalTimerString = min + ":" + secondsString;
        } else {
            String minutesString = "";
            // Prepending 0 to minutes if it is one digit
            if (min < 10) {
                minutesString = "0" + min;
            } else {
                minutesString = "" + min;
            }
            finalTimerString = hour + ":" + minutesString + ":" + secondsString;
        }
        // return timer string
        return finalTimerString;
    }


    /**
     * Each pick is uniform and independent, so the same tip can repeat between parts.
     */
    private String generateTipText(){
        String text = "";
        Random generator = new Random();
        int index = generator.nextInt(brushingTips.length);
        text = brushingTips[index];
        return text;
    }

    /**
     * Lists four total lengths. The chosen one sets the three part lengths, first in minutes and
     * then converted to seconds, resets the timer and reveals the start button. Cancel closes the
     * activity.
     */
    private void displaySessionSelection(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("How long do you want to brush?");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_selectable_list_item);
        arrayAdapter.add("5 Minutes");
        arrayAdapter.add("15 Minutes");
        arrayAdapter.add("30 Minutes");
        arrayAdapter.add("60 Minutes");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getLifecycleActivity().finish();
            }
        });

        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                sessionLengthMinutes = 5;
                                // The 5-minute plan splits into 3, 1 and 1 minutes, which become
                                // 180, 60 and 60 seconds, for a total of 300.
                                App.part1length = 3;

                                App.part2length = 1;
                                App.part3length = 1;
                                break;
                            case 1:
                                sessionLengthMinutes = 15;
                                App.part1length = 7;
                                App.part2length = 5;
                                App.part3length = 3;
                                break;
                            case 2:
                                sessionLengthMinutes = 30;
                                App.part1length = 15;
                                App.part2length = 8;
                                App.part3length = 7;
                                break;
                            case 3:
                                sessionLengthMinutes = 60;
                                App.part1length = 30;
                                App.part2length = 20;
                                App.part3length = 10;
                                break;
                        }
                        // This conversion must follow the switch; from here on, every part length
                        // in App is in seconds, while the timer and progress bar use milliseconds.
                        App.part1length *= 60;
                        App.part2length *= 60;
                        App.part3length *= 60;

                        App.entireLength = App.part1length + App.part2length + App.part3length;
                        App.sessionLengthMinutes = sessionLengthMinutes;
                        // The shared elapsed count outlives the last session; a new one starts at 0.
                        BrushSessionTimer.setElapsedMillis(0);

                        // The timer is prepared for part 1 but not started; the first button tap
                        // builds and starts the running one.
                        brushSessionTimer = BrushSessionTimer.initInstance(App.part1length * 1000, 1000, 1, BrushSessionFragment.this);
                        // The bar's maximum is the whole session in milliseconds, so progress
                        // stays cumulative across all three parts.
                        progressBar.setMax(App.entireLength * 1000);
                        App.sessionLengthMinutes = sessionLengthMinutes;
                        // If App.currentStep is 0 here, a step 1 hint is shown.
                        setMessageText();
                        slideUpView(btnStartSession);
                    }
        });
        builder.show();


    }



    @Override
    public void onPause() {
        super.onPause();
        App.isInBackground = true;
    }

    /**
     * Marks the part finished and shows the resume button. The sound, the resume text and the
     * paused label come from this fragment's context when it is in the foreground, and otherwise
     * from MainActivity.context if that activity is not paused. If neither applies, only
     * setViewInPausedState updates the view.
     */
    private void setStepCompleteView(){
        App.brushSessionPaused = true;
        slideUpView(btnStartSession);
        btnStartSession.setEnabled(true);

        if(getContext() != null && !App.isInBackground){
            App.playStepCompleteSound(getContext());
            brush.clearAnimation();
            btnStartSession.setText("RESUME BRUSHING");
            setActiveLabel(false);
        } else if(MainActivity.context != null && !MainActivity.isPaused){
            App.playStepCompleteSound(MainActivity.context);
            brush.clearAnimation();
            btnStartSession.setText("RESUME BRUSHING");
            setActiveLabel(false);
        }

        setViewInPausedState();

    }



    private void scheduleNotification(Notification notification, int delay) {
        Intent notificationIntent = new Intent(getLifecycleActivity(), MyNotificationPublisher.class);
        // MyNotificationPublisher receives this broadcast with id 1 and the built notification as
        // extras.
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call.
        // Scheduling again therefore replaces the earlier alarm and its extras, so at most one
        // reminder is pending. From Android 12 on, a PendingIntent made without FLAG_IMMUTABLE or
        // FLAG_MUTABLE throws.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device. set()
        // lets the system delay delivery somewhat, so the reminder time is not exact.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * The second setContentText replaces the first, so the caller's text is what shows. The
     * channel id "everywaver" is given both to the builder and through setChannelId, and
     * auto-cancel removes the notification when it is tapped.
     */
    private Notification getNotification(String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "everywaver");
        builder.setContentTitle("Brush Session");
        builder.setContentText("Open BrushGuide to continue");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setAutoCancel(true);
        builder.setChannelId("everywaver");
        return builder.build();
    }

    /**
     * Plays the session sound with this fragment's context when it is in the foreground, otherwise
     * with MainActivity.context if that activity is not paused, and plays nothing when neither
     * holds.
     */
    public void playSessionCompleteSound(){
        if(this.getContext() != null && !App.isInBackground){
            App.playSessionCompleteSound(this.getContext());
        } else if(MainActivity.context != null && !MainActivity.isPaused){
            App.playSessionCompleteSound(MainActivity.context);
        }
    }

    /**
     * HOUR_OF_DAY is always 0 to 23, so one of the first three buckets applies. For example, 14
     * gives "Afternoon" and 16 gives "Night".
     */
    private void saveBrushSessionEvent(){
        String timeOfDay;
        Calendar now  = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY); // Get hour in 24 hour format
        if(hour >= 0 && hour < 12){
            timeOfDay = "Morning";
        }else if(hour >= 12 && hour < 16){
            timeOfDay = "Afternoon";
        }else if(hour >= 16 && hour < 24){
            timeOfDay = "Night";
        } else {
            timeOfDay = "";
        }


        // The description is the chosen length, such as "15 Minutes", and the date is the current
        // epoch time in milliseconds.
        Event currentEvent = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(), "brush_session", String.valueOf(App.sessionLengthMinutes) + " Minutes", System.currentTimeMillis(), timeOfDay, "");

        // Only these five fields go into the stored document; the event's last constructor value
        // is not copied.
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("userid", currentEvent.getUserId());

        eventValues.put("type", currentEvent.getType());
        eventValues.put("description", currentEvent.getDescription());
        eventValues.put("date", currentEvent.getDate());
        eventValues.put("timeofday", currentEvent.getTimeofday());


        // add() writes asynchronously under a generated id, and both outcomes are only logged. The
        // caller finishes the activity without waiting for the write.
        FirebaseFirestore.getInstance().collection("events").add(eventValues)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d("BUTTER", "DocumentSnapshot written with ID: " + documentReference.getId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("BUTTER", "Error adding document", e);
                    }
                });

    }

    /**
     * The view slides from one view-height below its place back into place over 1000 ms, and
     * fill-after keeps it there. Before layout the height is 0, so the view appears without
     * moving.
     */
    public void slideUpView(View view){
        view.setVisibility(View.VISIBLE);

        Animation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                view.getHeight(),  // fromYDelta
                0);                // toYDelta
        animate.setDuration(1000);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Stops the brushing animation and marks the session paused. While parts remain it shows the
     * resume button with the next hint; at step 3 or later it switches to the save view and marks
     * the session inactive. Each path redraws the progress bar from the timer's cumulative elapsed
     * count.
     */
    private void setViewInPausedState(){
        btnStartSession.setEnabled(true);

        brush.clearAnimation();
        App.brushSessionPaused = true;

        if(App.currentStep == 0){
            btnStartSession.setText("START");
            setMessageText();
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedMillis);
            setActiveLabel(false);
        }

        // Example: after part 2 (currentStep 2) 3 <= 3 shows resume; after part 3, 4 > 3 leads to
        // the completed view.
        if(App.currentStep+1 <= 3 ){
            btnStartSession.setText("RESUME BRUSHING");
            slideUpView(btnStartSession);
            setMessageText();
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedMillis);
            setActiveLabel(false);
        } else {
            btnStartSession.setText("SAVE PROGRESS");
            setProgressiveTime();
            tvDuration.setVisibility(View.VISIBLE);
            slideUpView(btnStartSession);
            btnStartSession.setEnabled(true);

            // onCreateView reads inactive together with paused to show the completed view when the
            // screen is reopened.
            App.brushSessionActive = false;

            tvMessage.setText("Brush Session Complete");
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedMillis);
            setActiveLabel(false);

        }

    }

    /**
     * Rebuilds the view for a session already under way. setProgressiveTime first uses wall-clock
     * time to decide whether the current part has run out. If it has, the paused view is shown; if
     * not, the fragment reattaches to the timer, restarts the animations and redraws progress.
     */
    public void setViewFromActiveBrushSession(){

        setProgressiveTime();

        if(App.brushSessionPaused){ // brush session running and in background, button is available
            setProgressiveTime();
            setViewInPausedState();
            // The int cast applies before the division, so elapsed milliseconds become whole
            // seconds for the label.
            tvDuration.setText(convertSecondsToTime((int) BrushSessionTimer.getElapsedMillis() / 1000));
            setActiveLabel(false);

        } else {
            App.brushSessionPaused = false;
            btnStartSession.setText(R.string.brushing);
            btnStartSession.setEnabled(false);
            brush.startAnimation(brushingAnimation); // start our brushing animation

            try{
                // Any exception from getInstance or setBrushSessionListener is ignored; the
                // initInstance call below sets both again.
                brushSessionTimer =BrushSessionTimer.getInstance();
                BrushSessionTimer.setBrushSessionListener(this);
            } catch (Exception ignored){
            }

            tvMessage.startAnimation(fadeOut);

            tvMessage.setText(generateTipText());
            tvMessage.startAnimation(fadeIn);
            btnStartSession.setEnabled(false);

            // The timer singleton made for the current part is kept (one of another length is
            // replaced by one with this part's full duration). The part lengths are then pushed
            // into it in milliseconds, so it matches App's second-based values.
            brushSessionTimer = BrushSessionTimer.initInstance(BrushSessionTimer.getTimeForPart(App.currentStep), 1000, App.currentStep, this);
            BrushSessionTimer.setPart1length(1000 * App.part1length);
            BrushSessionTimer.setPart2length(1000 * App.part2length);
            BrushSessionTimer.setPart3length(1000 * App.part3length);
            BrushSessionTimer.setEntireLength(1000 * App.entireLength);
            BrushSessionTimer.setBrushSessionListener(this);
            brush.startAnimation(brushingAnimation); // start our brushing animation
            btnStartSession.setText(R.string.brushing);

            slideUpView(btnStartSession);
            progressBar.setMax(App.entireLength * 1000);
            progressBar.setProgress((int) BrushSessionTimer.elapsedMillis);
            setActiveLabel(true);
            tvDuration.setText(convertSecondsToTime((int) BrushSessionTimer.getElapsedMillis() / 1000));
        }
    }

    public void showInterstitial(){
        // The account value is read from preferences with a default of 0 and compared with
        // AccountType.FREE. Other accounts, or a missing parent activity, never see an ad.
        if(parentActivity != null && parentActivity.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE).getInt(App.PREF_KEY_ACCOUNT_VALUE, 0) == AccountType.FREE.getValue()){
            if (mInterstitialAd != null) {
                mInterstitialAd.show(requireActivity());
            }
        }
    }

    /**
     * Called when a part's timer finishes. currentStep + 1 >= 4 means part 3 has just ended, so
     * the whole session is flagged complete and the completion sound plays; otherwise the step
     * view offers resume.
     */
    @Override
    public void onTimerComplete() {
        btnStartSession.setEnabled(true);
        App.brushSessionPaused = true;

        if(App.currentStep + 1 >= 4){ // full brush session complete
            App.brushSessionComplete = true;
            playSessionCompleteSound();
            setViewInPausedState();
        } else { // step complete, go to next step
            setStepCompleteView();
        }
    }

    @Override
    public void onTimerTick() {
        // checkTime may cancel the timer and pause the view on this tick. The progress update
        // below still runs, using the cumulative elapsed milliseconds against the bar's
        // session-length maximum.
        checkTime(); // check every second to see if we should pause the brush session or not
        progressBar.setProgress((int) BrushSessionTimer.getElapsedMillis());
        tvDuration.setText(convertSecondsToTime((int) BrushSessionTimer.getElapsedMillis() / 1000));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.customize_brush) {
            customizeBrush();
            return true;
        } else if (itemId == R.id.menu_stop) {
            showEndBrushSessionDialog();
            return true;
        }
        return false;
    }


    private void showEndBrushSessionDialog(){
        // Positive button ends the session, negative button keeps it running
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // BUTTON_POSITIVE is the END SESSION button. KEEP BRUSHING only dismisses the dialog.
            if(which == DialogInterface.BUTTON_POSITIVE){
                // The ended session's pending reminder is cancelled: same intent and request code
                // as scheduleNotification, whose extras play no part in the match.
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, MyNotificationPublisher.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // The running part's timer stops with the session, so it does not tick or finish later.
                if (brushSessionTimer != null) brushSessionTimer.cancel();
                App.clearBrushSessionData();
                getLifecycleActivity().finish();
            }
        };
        // Built with the context field kept since onAttach. Both buttons share one listener that
        // acts only on the positive button.
        new AlertDialog.Builder(context)
                .setTitle("Stop brushing?")
                .setMessage("This will end your current brush session and you will lose all progress")
                .setPositiveButton("END SESSION", dialogClickListener)
                .setNegativeButton("KEEP BRUSHING", dialogClickListener)
                .show();
    }



}
