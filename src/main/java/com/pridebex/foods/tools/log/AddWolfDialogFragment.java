/*
 * Logs a food entry. The user picks a meal kind from six options and a day on a calendar, may type
 * a free-text description, then taps the log button. The meal pick sets wolfTypeString, which
 * becomes the event type, and the typed text becomes the description. validateEntries gates
 * saveWolfEvent, which writes an Event to the Firestore "events" collection; otherwise a dialog
 * names the missing entry. Success finishes the hosting activity, and failure is only logged.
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

public class AddWolfDialogFragment extends BaseFragment {

    private String wolfTypeLabel = "";
    /**
     * Lower-case type code saved to Firestore; it stays empty until a pick, and that blocks
     * saving.
     */
    private String wolfTypeString = "";

    Button btnSelectWolf;
    Button btnLogSession;
    CalendarView cvSessionDate;
    EditText etWolfDescription;
    /**
     * Epoch milliseconds of the chosen day, first set to now in onCreateView.
     */
    private Long selectedDate;

    public AddWolfDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_add_wolf, container, false );
        btnLogSession = view.findViewById( R.id.btnLogBrushSession );
        cvSessionDate = view.findViewById( R.id.cvWolfStart );
        etWolfDescription=view.findViewById( R.id.etWolfDescription );
        btnSelectWolf=view.findViewById( R.id.btnWolfType );

        btnSelectWolf.setOnClickListener( v -> showWolfingOptions() );

        selectedDate = Calendar.getInstance().getTimeInMillis(); //Initialize to today in case we don't hear from the CalendarView

        cvSessionDate = view.findViewById( R.id.cvWolfStart );
        cvSessionDate.setOnDateChangeListener( (calendarView, year, month, dayOfMonth) -> {
            // Replacing only year, month and day keeps the current clock time; both APIs count
            // months from 0, so month passes straight through.
            Calendar c = Calendar.getInstance();
            c.set( year, month, dayOfMonth );
            this.selectedDate = c.getTimeInMillis();
            validateEntries();
        } );

        // This is the only path to saving; with no meal picked the error dialog appears instead.
        btnLogSession.setOnClickListener( v -> {
            if ( validateEntries() ) {
                //Save session!
                saveWolfEvent();
            } else {
                showErrorMessage();
            }
        } );

        return view;
    }

    private void showWolfingOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setTitle( "Select Food Type" );
        String[] options = new String[]{"Breakfast", "Lunch", "Dinner", "Snack", "Dessert", "Drink"};
        // Each index maps to a lower-case code for storage and a button caption, so index 3 stores
        // "snack" and shows "Snack"; wolfTypeLabel keeps the list wording.
        builder.setItems( options, (dialog, which) -> {
            switch (which) {
                case 0:
                    wolfTypeString = "breakfast";
                    btnSelectWolf.setText( "Breakfast" );
                    break;
                case 1:
                    wolfTypeString = "lunch";
                    btnSelectWolf.setText( "Lunch" );
                    break;
                case 2:
                    wolfTypeString = "dinner";
                    btnSelectWolf.setText( "Dinner" );
                    break;
                case 3:
                    wolfTypeString = "snack";
                    btnSelectWolf.setText( "Snack" );
                    break;
                case 4:
                    wolfTypeString = "dessert";
                    btnSelectWolf.setText( "Dessert" );
                    break;
                case 5:
                    wolfTypeString = "drink";
                    btnSelectWolf.setText( "Drink" );
                    break;
            }
            wolfTypeLabel = options[ which ];
            validateEntries();
        } );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void saveWolfEvent() {
        // Requires a signed-in user, since getCurrentUser() returns null otherwise. The
        // description is not checked, so an empty text field saves an empty description.
        Event e = new Event( FirebaseAuth.getInstance().getCurrentUser().getUid(),
                wolfTypeString,
                etWolfDescription.getText().toString(),
                selectedDate,
                "",
                "" );


        // Five fields are copied into the document; the Event's last constructor argument is not
        // written.
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put( "userid", e.getUserId() );
        eventValues.put( "type", e.getType() );
        eventValues.put( "description", e.getDescription() );
        eventValues.put( "date", e.getDate() );
        eventValues.put( "timeofday", e.getTimeofday() );

        // add() gives the document a generated id; both listeners run asynchronously once the
        // write resolves.
        FirebaseFirestore.getInstance().collection( "events" )
                .add(eventValues)
                .addOnSuccessListener((DocumentReference documentReference) -> {
                    //We saved!!
                    try{
                        // Closes the host on success; a null host or an IllegalStateException from
                        // finish ends in a silent return.
                        parentActivity.finish();
                    } catch (NullPointerException | IllegalStateException npe) {
                        return;
                    }
                })
                .addOnFailureListener((Exception exception) -> {
                    // Failure leaves the screen open and tells the user nothing; only the log
                    // records it.
                    Log.w("BUTTER", "Error adding document", exception );
                });
    }

    private boolean validateEntries() {
        // Passes once a meal kind is picked, since onCreateView sets selectedDate and
        // wolfTypeString only ever holds string literals.
        return !(selectedDate == null) && !(wolfTypeString.isEmpty()) && (wolfTypeString != null);
    }

    private void showErrorMessage() {
        // Both buttons only dismiss, leaving the entries in place for another try.
        AlertDialog.Builder dialog = new AlertDialog.Builder( getContext() )
                .setTitle( "You're missing something" )
                .setMessage( "Please make sure to select a food type and date" )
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
