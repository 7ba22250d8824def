/*
 * A bottom-sheet dialog fragment that only inflates layout_rating_sheet; newInstance takes no
 * arguments, so each sheet starts with no state.
 */
package com.pridebex.foods.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridebex.foods.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RatingBottomSheet extends BottomSheetDialogFragment {

    public static RatingBottomSheet newInstance() {
        return new RatingBottomSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the view to the container
        // itself.
        return inflater.inflate(R.layout.layout_rating_sheet, container, false);
    }
}
