package com.pridebex.foods.tools.brushsession;

import android.os.CountDownTimer;
import android.util.Log;

import com.pridebex.foods.main.App;

/**
 * Countdowntimer which counts down the individual parts of the brush session
 */

public class BrushSessionTimer extends CountDownTimer {

    private static BrushSessionTimer instance = null;
    private static BrushSessionListener mBrushSessionListener;
    public static int entireLength;
    public static int part1length;
    public static int part2length;
    public static int part3length;
    public static int currentPart = 0;
    public static long elapsedMillis = 0L;
    public static long elapsedMillisForPart = 0L;
    private final long timeToRun;

    private BrushSessionTimer(long timeToRun, long timePerInterval, int currentPart, BrushSessionListener mBrushSessionListener) {
        super(timeToRun, timePerInterval);
        this.timeToRun = timeToRun;
    }

    /**
     * Set the current part and create the timer if none exists yet for this part's length.
     * @return the timer instance
     */
    public static BrushSessionTimer initInstance(long timeToRun, long timePerInterval, int currentPart, BrushSessionListener mBrushSessionListener) {
        // currentPart is updated on every call, but the listener is stored only when an instance
        // is created, so later calls for a part of the same length keep the earlier listener. A
        // timer's length is fixed, so a part of another length gets a new one and the old one stops.
        BrushSessionTimer.currentPart = currentPart;
        if (instance == null || instance.timeToRun != BrushSessionTimer.getTimeForPart(currentPart)) {
            if (instance != null) instance.cancel();
            instance = new BrushSessionTimer(BrushSessionTimer.getTimeForPart(currentPart), timePerInterval, currentPart, mBrushSessionListener);
            BrushSessionTimer.mBrushSessionListener = mBrushSessionListener;

        }
        Log.d("BUTTER INITINSTANCE", "TIMER FOR STEP " + String.valueOf(currentPart) + " WILL RUN FOR "+ BrushSessionTimer.getTimeForPart(currentPart));
        return instance;
    }

    public static BrushSessionTimer getInstance() throws Exception {
        if (instance == null) {
            // With no instance yet, this falls back to one-second ticks and the listener already
            // stored.
            instance = new BrushSessionTimer(BrushSessionTimer.getTimeForPart(currentPart), 1000, currentPart, BrushSessionTimer.getBrushSessionListener());
        }
        Log.d("BUTTER GETINSTANCE", "TIMER FOR STEP " + String.valueOf(currentPart) + " WILL RUN FOR "+ BrushSessionTimer.getTimeForPart(currentPart));
        return instance;
    }

    /**
     * Reset the timer and the elapsed milliseconds
     */
    public static void resetTimer(){
        // Needs an existing instance. Clears only the total count; elapsedMillisForPart keeps its
        // value.
        instance.cancel();
        BrushSessionTimer.elapsedMillis = 0L;
    }

    public static void setBrushSessionListener(BrushSessionListener mBrushSessionListener) {
        BrushSessionTimer.mBrushSessionListener = mBrushSessionListener;
    }

    public static BrushSessionListener getBrushSessionListener(){
        return mBrushSessionListener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Each tick adds 1000 whatever the interval, so after 30 ticks both counters read 30000.
        elapsedMillis+=1000;
        elapsedMillisForPart+=1000;
        mBrushSessionListener.onTimerTick();
    }

    @Override
    public void onFinish() {
        mBrushSessionListener.onTimerComplete();
        // Zeroing the per-part count lets the next part start from nothing.
        elapsedMillisForPart = 0;

        // The shared step only advances when a part finishes at step 3.
        if(App.currentStep == 3)
        App.currentStep++;
    }

    /**
     * @param part 0 or 1 = first part, 2 or 3 = corresponding parts, anything else = entire session
     * @return time in milliseconds for the parts, the raw entire length otherwise
     */
    public static long getTimeForPart(int part){
        // Reads the lengths on App, not this class's static fields. Part lengths are seconds
        // turned into milliseconds, e.g. 40 gives 40000. Part 0 uses part 1's length.
        switch(part){
            case 1:
                return App.part1length * 1000;
            case 2:
                return App.part2length * 1000;
            case 3:
                return App.part3length * 1000;
            case 0:
                return App.part1length * 1000;
            default:
                //return entire
                return App.entireLength;
        }

    }

    public void startTimer(){
        // The session is marked active before starting, even if starting throws.
        App.brushSessionActive = true;
        try{
            // Starts the shared instance, which may not be this object; failures are only logged.
            BrushSessionTimer.getInstance().start();

        }
        catch(Exception e){
            Log.d("BRUSHSESSION", e.toString());
        }
    }

    public void stopTimer(){
        this.cancel();
    }

    public static void setPart1length(int part1length) {
        BrushSessionTimer.part1length = part1length;
    }

    public static void setPart2length(int part2length) {
        BrushSessionTimer.part2length = part2length;
    }

    public static void setPart3length(int part3length) {
        BrushSessionTimer.part3length = part3length;
    }

    public static void setEntireLength(int entireLength) {
        BrushSessionTimer.entireLength = entireLength;
    }

    public static long getElapsedMillis() {
        return elapsedMillis;
    }

    public static void setElapsedMillis(long elapsedMillis) {
        BrushSessionTimer.elapsedMillis = elapsedMillis;
    }

    public interface BrushSessionListener{
        void onTimerComplete();
        void onTimerTick();
    }
}
