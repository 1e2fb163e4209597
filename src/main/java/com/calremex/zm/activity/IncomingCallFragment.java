/*
 * Builds the ringing screen shown inside CallActivity. It inflates the incoming-call layout and
 * fills the caller's number from the activity's otherNumber field. It then hands both buttons to
 * the activity: Answer calls answerCall and Decline calls endCall(true). The fragment keeps no
 * state of its own, so everything it shows or does goes through the host activity it finds when
 * its view is made.
 */
package com.calremex.zm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calremex.zm.R;

/**
 * Ringing view whose result from getActivity() is cast to CallActivity: shows the caller's
 * number, Answer answers the call and Decline ends it.
 */
public class IncomingCallFragment extends Fragment {

    public IncomingCallFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("NSIP_FRAG", "IncomingCallFragment onCreateView");
        View incomingView = inflater.inflate(R.layout.fragment_incoming_call, container, false);
        // The cast fails with ClassCastException unless the host is a CallActivity. The reference
        // is made final so that both click listeners below can capture it.
        final CallActivity callActivity = (CallActivity) getActivity();
        ((TextView) incomingView.findViewById(R.id.incoming_number)).setText(callActivity.otherNumber);
        // The listeners are set before the view is returned, so the buttons respond as soon as
        // they are shown.
        incomingView.findViewById(R.id.answerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callActivity.answerCall();
            }
        });
        incomingView.findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline goes through the same endCall path the activity uses for any other
                // hang-up. In CallActivityTest the calling peer then receives BYE and the screen
                // finishes.
                callActivity.endCall(true);
            }
        });
        return incomingView;
    }

    /**
     * OnFragmentInteractionListener declares no methods.
     */
    public interface OnFragmentInteractionListener {

    }

}
