/*
 * Logs a hair wash. The user picks a day on a calendar and one of four wash kinds from a popup
 * list, then taps the log button. selectedDate and washType carry those picks to saveWashEvent.
 * That method writes an Event to the Firestore "events" collection once validateEntries passes;
 * otherwise a dialog names the missing entry. Success finishes the hosting activity, and failure
 * is only logged.
 */
package com.pridebex.foods.tools.log;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;

import androidx.appcompat.app.AlertDialog;

import com.pridebex.foods.BaseFragment;
import com.pridebex.foods.R;
import com.pridebex.foods.model.Event;
import com.pridebex.foods.util.Log;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddWashDialogFragment extends BaseFragment {

    private String washType = "";
    Button btnWashType;
    Button btnLogSession;
    CalendarView cvSessionDate;
    /**
     * Epoch milliseconds of the chosen day, first set to the current instant in onCreateView.
     */
    private Long selectedDate;

    public AddWashDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_add_wash, container, false );
        // This layout reuses the btnTimeOfDay and btnLogBrushSession ids for the wash-kind and log
        // buttons.
        btnWashType = view.findViewById( R.id.btnTimeOfDay );
        btnLogSession = view.findViewById( R.id.btnLogBrushSession );
        cvSessionDate = view.findViewById( R.id.cvBrushDate );

        selectedDate = Calendar.getInstance().getTimeInMillis(); //Initialize to today in case we don't hear from the CalendarView

        cvSessionDate.setOnDateChangeListener( (calendarView, year, month, dayOfMonth) -> {
            // Starting from now and replacing only year, month and day keeps the current clock
            // time, so the value lands on the picked day at the moment of picking.
            Calendar c = Calendar.getInstance();
            c.set( year, month, dayOfMonth );
            this.selectedDate = c.getTimeInMillis();
            validateEntries();
        } );

        btnWashType.setOnClickListener( v -> showWashTypeOptions() );

        // Saving can be reached only here, and only when validateEntries passes.
        btnLogSession.setOnClickListener( v -> {
            if ( validateEntries() ) {
                //Save session!
                saveWashEvent();
            } else {
                showErrorMessage();
            }
        } );

        return view;
    }

    /**
     * Lists wash kinds. The pick is kept in washType and shown on the button.
     */
    private void showWashTypeOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setTitle( "What kind of wash did you do?" );
        String[] options = new String[]{"Plain", "Wet Brush", "Wash and Style", "Scramble Wash"};
        // which indexes options, so the fourth entry stores "Scramble Wash".
        builder.setItems( options, (dialog, which) -> {
            washType = options[ which ];
            btnWashType.setText( options[which] );
            validateEntries();
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void saveWashEvent() {
        // Requires a signed-in user, since getCurrentUser() returns null otherwise. The picked
        // label becomes the description, and time of day is empty.
        Event e = new Event( FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "wash",
                washType,
                selectedDate,
                "",
                "" );


        // The document holds five fields copied from the Event; its last constructor argument is
        // dropped.
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put( "userid", e.getUserId() );
        eventValues.put( "type", e.getType() );
        eventValues.put( "description", e.getDescription() );
        eventValues.put( "date", e.getDate() );
        eventValues.put( "timeofday", e.getTimeofday() );

        // add() assigns a generated id; the listeners run asynchronously when the write resolves.
        FirebaseFirestore.getInstance().collection( "events" )
                .add(eventValues)
                .addOnSuccessListener((DocumentReference documentReference) -> {
                    //We saved!!
                    try{
                        // Closes the host on success; a null host or an IllegalStateException from
                        // finish returns silently.
                        parentActivity.finish();
                    } catch (NullPointerException | IllegalStateException npe) {
                        return;
                    }
                })
                .addOnFailureListener(exception -> {
                    // A failed write leaves the screen open with no message; only the log sees it.
                    Log.w("BUTTER", "Error adding document", exception );
                });
    }

    private boolean validateEntries() {
        // False until a wash kind is picked, because washType starts as "".
        return !(selectedDate == null) && !(washType.isEmpty());
    }

    private void showErrorMessage() {
        // Both buttons only close the dialog; the entries stay as they were.
        AlertDialog.Builder dialog = new AlertDialog.Builder( getContext() )
                .setTitle( "You're missing something" )
                .setMessage( "Please make sure to select a wash type and date" )
                .setNegativeButton( android.R.string.cancel, null )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Just dismiss
                    }
                } );

        dialog.create().show();
    }
}
