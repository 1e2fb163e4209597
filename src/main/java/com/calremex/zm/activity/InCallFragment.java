/*
 * Shows the in-call screen for a host that must be a CallActivity. onCreateView inflates the
 * layout, makes it visible and posts a 5 ms task that passes the view and its container to
 * scaleCallScreen. onCreate copies two optional string arguments into fields, and onDetach clears
 * the callbacks reference.
 */
package com.calremex.zm.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.calremex.zm.R;

/**
 * In-call view whose result from getActivity() is cast to CallActivity.
 */
public class InCallFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String firstParam;
    private String secondParam;
    private Callbacks listener;
    public InCallFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("NSIP_FRAG", "InCallFragment onCreateView");
        final View incallView = inflater.inflate(R.layout.fragment_in_call, container, false);
        incallView.setVisibility(View.VISIBLE);
        // Copied into a final local so that the posted Runnable can read it after onCreateView
        // returns.
        final ViewGroup parent = container;

        Handler handler1 = new Handler();
        // After 5 ms the inflated view and its container go to scaleCallScreen.
        handler1.postDelayed(new Runnable() {
            public void run() {
                Log.d("NSIP_FRAG", "InCallFragment Handler");
                ((CallActivity)getActivity()).scaleCallScreen(incallView, parent);
            }
        }, 5);

        return incallView;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the callbacks reference so that no pointer to the old host is kept after the
        // fragment detaches.
        listener = null;
    }

    /**
     * Declares no methods, so it carries no calls between the fragment and its host.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface Callbacks {

    }

}
