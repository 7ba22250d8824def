/*
 * Vibrates for two seconds on each broadcast and, for the "openBrushSession" action, opens
 * BrushSessionFragment through HolderActivity.
 */
package com.pridebex.foods.tools.brushsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.pridebex.foods.main.HolderActivity;
import com.pridebex.foods.main.MainActivity;

/**
 * Broadcast Receiver that vibrates and opens the brush session
 */

public class BrushSessionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(2000);
        String action = intent.getAction();
        // Only "openBrushSession" leads anywhere; any other action ends after the vibration.
        switch (action){
            case "openBrushSession":
                openBrushSession();
        }
    }

    public void openBrushSession(){
        // Starts from the static MainActivity.context, not the context passed to onReceive, and
        // passes null as the third argument.
        HolderActivity.startActivity(MainActivity.context, BrushSessionFragment.class, null);
    }
}
