/*
 * Logs a tooth-brushing session. The user types minutes into a text field, picks a day on a
 * calendar and a time of day from a popup list, then taps the log button. The picks are held in
 * selectedDate and timeOfDay. The button runs validateEntries, then either writes an Event to the
 * Firestore "events" collection or shows a dialog about missing entries. A successful write
 * finishes the hosting activity, and a failed one leaves the screen open with a toast;
 * onCreateView must run first because it wires the views every other method reads.
 */
package com.pridebex.foods.tools.log;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pridebex.foods.BaseFragment;
import com.pridebex.foods.R;
import com.pridebex.foods.model.Event;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddBrushSessionDialogFragment extends BaseFragment {

    EditText etSessionLength;
    Button btnTimeOfDay;
    Button btnLogSession;
    CalendarView cvSessionDate;

    /**
     * Epoch milliseconds of the chosen day, boxed so validateEntries can test it for null;
     * onCreateView assigns it before any listener can fire.
     */
    private Long selectedDate;
    /**
     * Empty until a time of day is picked, which keeps validateEntries false.
     */
    private String timeOfDay = "";

    public AddBrushSessionDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_add_brush_session, container, false );
        etSessionLength = view.findViewById( R.id.etSessionLength );
        btnTimeOfDay = view.findViewById( R.id.btnTimeOfDay );
        btnLogSession = view.findViewById( R.id.btnLogBrushSession );
        cvSessionDate = view.findViewById( R.id.cvBrushDate );

        selectedDate = Calendar.getInstance().getTimeInMillis(); //Initialize to today in case we don't hear from the CalendarView

        // validateEntries only reads fields, so calling it on focus changes nothing on screen.
        etSessionLength.setOnFocusChangeListener( (v, hasFocused) -> validateEntries() );

        cvSessionDate.setOnDateChangeListener( (calendarView, year, month, dayOfMonth) -> {
            // Starting from the current instant and overwriting only year, month and day keeps the
            // current clock time, so picking the 5th stores the 5th at the moment of the pick.
            // CalendarView and Calendar both count months from 0, so month passes through
            // unchanged.
            Calendar c = Calendar.getInstance();
            c.set( year, month, dayOfMonth );
            this.selectedDate = c.getTimeInMillis();
            validateEntries();
        } );

        btnTimeOfDay.setOnClickListener( v -> showTimeOfDayOptions() );

        // This button is the only path to saving; any missing entry routes to the error dialog
        // instead.
        btnLogSession.setOnClickListener( v -> {
            if ( validateEntries() ) {
                //Save session!
                saveBrushSession();
            } else {
                showErrorMessage();
            }
        } );

        return view;

    }

    private void showTimeOfDayOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setTitle( "When did you brush?" );
        // which indexes options, so tapping the third entry puts "Night" both in timeOfDay and on
        // the button.
        String[] options = new String[]{"Morning", "Afternoon", "Night"};
        builder.setItems( options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timeOfDay = options[ which ];
                btnTimeOfDay.setText( options[ which ] );
                validateEntries();
            }
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void saveBrushSession() {
        // Requires a signed-in user, since getCurrentUser() returns null otherwise and getUid()
        // would throw. The raw text gets " Minutes" appended, so an entry of 2 is saved as "2
        // Minutes".
        Event e = new Event( FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "brush_session",
                etSessionLength.getText().toString() + " Minutes",
                selectedDate,
                this.timeOfDay,
                "" );


        // Five fields are copied into the document; the Event's last constructor argument is not
        // written.
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put( "userid", e.getUserId() );
        eventValues.put( "type", e.getType() );
        eventValues.put( "description", e.getDescription() );
        eventValues.put( "date", e.getDate() );
        eventValues.put( "timeofday", e.getTimeofday() );

        // add() creates a document with a generated id; both listeners run asynchronously,
        // possibly after the user has left this screen.
        FirebaseFirestore.getInstance().collection( "events" )
                .add(eventValues)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                       //We saved!!
                        try{
                            // Closing the host ends this screen; a null host or an
                            // IllegalStateException from finish ends in a silent return.
                            parentActivity.finish();
                        } catch (NullPointerException | IllegalStateException npe) {
                            return;
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The screen stays open, so the user is told to try again.
                        if (getContext() != null) {
                            // Reached only while the fragment is attached, since getContext()
                            // returns null after detachment.
                            Toast.makeText(getContext(), "An error occurred, please try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private boolean validateEntries() {
        // True only when a date exists, a time of day was picked and the minutes text is
        // non-empty; the text itself is not parsed.
        return ! (selectedDate == null
        || timeOfDay.isEmpty()
        || etSessionLength.getText().toString().isEmpty());
    }

    private void showErrorMessage() {
        // Both buttons only close the dialog; the positive one has an empty listener.
        AlertDialog.Builder dialog = new AlertDialog.Builder( getContext() )
                .setTitle( "You're missing something" )
                .setMessage( "Please make sure to enter brush session minutes and date" )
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
