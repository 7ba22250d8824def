/*
 * Logs a haircut. The user picks a day on a calendar and one of five cut types from a popup list,
 * then taps the log button. The picks live in selectedDate and cutType. The button calls
 * validateEntries and then either writes an Event to the Firestore "events" collection or shows a
 * dialog naming the missing entry. A successful write finishes the hosting activity, and a failed
 * one is only logged.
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddHaircutDialogFragment extends BaseFragment {

    /**
     * Empty until a cut is chosen, so validateEntries stays false.
     */
    private String cutType = "";
    Button btnCutType;
    Button btnLogSession;
    CalendarView cvSessionDate;
    /**
     * Epoch milliseconds of the chosen day, set in onCreateView before any listener can run.
     */
    private Long selectedDate;

    public AddHaircutDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_add_haircut, container, false );
        // In this layout the cut-type button uses the btnTimeOfDay id and the log button uses the
        // btnLogBrushSession id.
        btnCutType = view.findViewById( R.id.btnTimeOfDay );
        btnLogSession = view.findViewById( R.id.btnLogBrushSession );
        cvSessionDate = view.findViewById( R.id.cvBrushDate );

        selectedDate = Calendar.getInstance().getTimeInMillis(); //Initialize to today in case we don't hear from the CalendarView

        cvSessionDate.setOnDateChangeListener( (calendarView, year, month, dayOfMonth) -> {
            // Only year, month and day are overwritten, so the stored value keeps the current
            // clock time on the picked day; both APIs count months from 0.
            Calendar c = Calendar.getInstance();
            c.set( year, month, dayOfMonth );
            this.selectedDate = c.getTimeInMillis();
            validateEntries();
        } );

        btnCutType.setOnClickListener( v -> showCutTypeOptions() );

        // Saving happens only from this button, and only when both a day and a cut are set.
        btnLogSession.setOnClickListener( v -> {
            if ( validateEntries() ) {
                //Save session!
                saveHaircutEvent();
            } else {
                showErrorMessage();
            }
        } );

        return view;
    }

    private void showCutTypeOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setTitle( "What type of cut did you get?" );
        String[] options = new String[]{"Scalp", "Taper", "Fade", "Trim", "Shape Up"};
        // The tapped label itself is saved, so choosing index 2 stores "Fade" as the description.
        builder.setItems( options, (dialog, which) -> {
            cutType = options[ which ];
            btnCutType.setText( options[ which ] );
            validateEntries();
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void saveHaircutEvent() {
        // Requires a signed-in user, as getCurrentUser() returns null otherwise. Time of day is
        // empty for haircuts.
        Event e = new Event( FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "haircut",
                cutType,
                selectedDate,
                "",
                "" );


        // Five fields go into the document; the Event's last constructor argument is not written.
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put( "userid", e.getUserId() );
        eventValues.put( "type", e.getType() );
        eventValues.put( "description", e.getDescription() );
        eventValues.put( "date", e.getDate() );
        eventValues.put( "timeofday", e.getTimeofday() );

        // add() assigns a generated document id; both listeners fire asynchronously once the write
        // resolves.
        FirebaseFirestore.getInstance().collection( "events" )
                .add(eventValues)
                .addOnSuccessListener((DocumentReference documentReference) -> {
                    //We saved!!
                    try{
                        // Finishing the host closes this screen; a null host or an
                        // IllegalStateException ends in a silent return.
                        parentActivity.finish();
                    } catch (NullPointerException | IllegalStateException npe) {
                        return;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the screen stays open and nothing is shown to the user.
                        Log.w("BUTTER", "Error adding document", e );
                    }
                });
    }

    private boolean validateEntries() {
        // Both conditions must hold; since onCreateView sets selectedDate, in practice this
        // depends on whether a cut was picked.
        return !(selectedDate == null) && !(cutType.isEmpty());
    }

    private void showErrorMessage() {
        // Both buttons only dismiss, leaving the picks in place for another try.
        AlertDialog.Builder dialog = new AlertDialog.Builder( getContext() )
                .setTitle( "You're missing something" )
                .setMessage( "Please make sure to select a cut type and date" )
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
