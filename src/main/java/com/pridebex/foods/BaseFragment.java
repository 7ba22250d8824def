package com.pridebex.foods;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Fragment that keeps its host activity in parentActivity from the moment it attaches.
 */
public class BaseFragment extends Fragment {

    public Activity parentActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        parentActivity = getActivity();
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
