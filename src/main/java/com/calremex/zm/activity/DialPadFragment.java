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
 * Dial pad view whose result from getActivity() is cast to CallActivity.
 */
public class DialPadFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String firstParam;
    private String secondParam;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_dp, container,
                false);
        view.setVisibility(View.VISIBLE);
        // container is copied to a final local so the posted Runnable can capture it.
        final ViewGroup parent = container;
        Handler handler1 = new Handler();
        // After 5 ms the inflated view and its container go to scaleDialpad.
        handler1.postDelayed(new Runnable() {
            public void run() {
                Log.d("NSIP_FRAG", "DPFragment Handler");
                ((CallActivity) getActivity()).scaleDialpad(view, parent);
            }
        }, 5);

        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

    }
}
