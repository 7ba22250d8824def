/*
 * Logs a durag event. The user picks "Ragged Up" or "Unragged" from a popup list and a clock time
 * on a TimePicker, then taps the log button. The pick sets ragTypeString, which becomes the event
 * type, and getTime turns the picker's 24-hour values into the 12-hour text used as the
 * description. With a type picked the button writes to the Firestore "events" collection,
 * otherwise it shows a missing-entry dialog. Success finishes the hosting activity; failure is
 * only logged.
 */
package com.pridebex.foods.tools.log;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.pridebex.foods.BaseFragment;
import com.pridebex.foods.R;
import com.pridebex.foods.model.Event;
import com.pridebex.foods.util.Log;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class AddDuragDialogFragment extends BaseFragment {

    private String ragTypeLabel = "";
    /**
     * Stored type code, "rag_up" or "unrag"; it stays empty until a pick, and that blocks saving.
     */
    private String ragTypeString = "";

    Button btnLogSession;
    Button btnRagType;
    TimePicker tpRagTime;

    public AddDuragDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_add_durag, container, false );
        btnLogSession = view.findViewById( R.id.btnLogBrushSession );
        tpRagTime = view.findViewById( R.id.tpRagTime );
        btnRagType = view.findViewById( R.id.btnRagType);


        //Setup Listeners
        btnRagType.setOnClickListener( v -> showDuragOptions() );

        btnLogSession.setOnClickListener( v -> {
            // Tests emptiness here directly, since validateEntries only tests for null and passes
            // the initial "".
            if ( ragTypeString != null && !ragTypeString.isEmpty() ) {
                //Save session!
                saveRagEvent();
            } else {
                showErrorMessage();
            }
        } );

        return view;
    }

    private void showDuragOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setTitle( "Select Rag Type" );
        String[] options = new String[]{"Ragged Up", "Unragged"};
        // which is 0 or 1; each case sets the code sent to Firestore and the upper-case button
        // text, while ragTypeLabel keeps the list wording.
        builder.setItems( options, (dialog, which) -> {
            switch (which) {
                case 0:
                    ragTypeString = "rag_up";
                    btnRagType.setText( "RAGGED UP" );
                    break;
                case 1:
                    ragTypeString = "unrag";
                    btnRagType.setText( "UNRAGGED" );
                    break;
            }
            ragTypeLabel = options[ which ];
            validateEntries();
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Converts 24-hour values to 12-hour text: hour 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 drop
     * by 12 as PM, and 1 to 11 are AM. Example: 0 and 5 gives "12:05 AM"; 13 and 30 gives "1:30
     * PM".
     */
    public String getTime( int hr, int min ) {
        String amPm = "PM";
        if (hr == 0) {
            hr += 12;
            amPm = "AM";
        } else if (hr == 12) {
            amPm = "PM";
        } else if (hr > 12) {
            hr -= 12;
        } else {
            amPm = "AM";
        }
        // Pads single-digit minutes so 7 becomes "07"; the hour is not padded.
        String minString = min < 10 ? "0" + min : String.valueOf( min );
        return hr + ":" + minString + " " + amPm;
    }

    private void saveRagEvent() {
        // getHour and getMinute return the picker's 24-hour values, which getTime expects.
        String timeString = getTime( tpRagTime.getHour(), tpRagTime.getMinute() );
        // Requires a signed-in user, since getCurrentUser() returns null otherwise. The event date
        // is the moment of saving rather than a picked day, and the time of day is empty.
        Event e = new Event( FirebaseAuth.getInstance().getCurrentUser().getUid(),
                ragTypeString,
                timeString,
                System.currentTimeMillis(),
                "",
                "" );

        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put( "userid", e.getUserId() );
        eventValues.put( "type", e.getType() );
        eventValues.put( "description", e.getDescription() );
        // Reads the clock a second time, so the stored date can differ from the Event's by a few
        // milliseconds.
        eventValues.put( "date", System.currentTimeMillis() );
        eventValues.put( "timeofday", e.getTimeofday() );

        // add() creates a document with a generated id; the listeners run asynchronously once the
        // write resolves.
        FirebaseFirestore.getInstance().collection( "events" )
                .add(eventValues)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        //We saved!!
                        try{
                            // Closes the host on success; a null host or an IllegalStateException
                            // from finish ends in a silent return.
                            parentActivity.finish();
                        } catch (NullPointerException | IllegalStateException npe) {
                            return;
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                         // Failure leaves the screen open with no message to the user; only the
                         // log records it.
                         Log.w("BUTTER", "Error adding document", e );
                    }
                });
    }

    private boolean validateEntries() {
        // Passes for any non-null value, including the initial "".
        return !(ragTypeString == null);
    }

    private void showErrorMessage() {
        // Both buttons only close the dialog, leaving the picks as they were.
        AlertDialog.Builder dialog = new AlertDialog.Builder( getContext() )
                .setTitle( "You're missing something" )
                .setMessage( "Please make sure to select a rag type and date" )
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
