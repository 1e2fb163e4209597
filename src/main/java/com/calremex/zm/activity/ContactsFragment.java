/*
 * Shows a searchable contacts list plus a button that opens the dial pad, with every view looked
 * up in the hosting activity, which must be a MainActivity. onCreateView inflates the layout and
 * posts the real setup to run later. That setup wires the dial pad button, attaches a watcher that
 * filters the adapter on each text change, and then calls setupAdapter. setupAdapter builds the
 * adapter from the activity's contacts only when the activity's permission check passes, so
 * contactsAdapter may stay null. The filter path and markUnread both test for that null and do
 * nothing while no adapter exists.
 */
package com.calremex.zm.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import com.calremex.zm.R;
import com.calremex.zm.adapter.ContactAdapter;

public class ContactsFragment extends Fragment implements View.OnClickListener {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ImageButton dialPadButton;
    private String firstParam;
    private String secondParam;
    private ListView contactsList;
    /**
     * Null until setupAdapter passes the permission check; every reader here checks for null
     * first.
     */
    private ContactAdapter contactsAdapter;
    EditText searchInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contacts, container,
                false);

        // Setup is posted to run 5 ms later on this thread's queue. Views are looked up by id
        // through getActivity(), not in the view returned here, so those ids must be reachable there by
        // then.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            public void run() {

                Log.d("NSIP_FRAG", "DPFragment Handler");
                // contactsList must be assigned before setupAdapter runs, which is why
                // setupAdapter is the last step of this posted task.
                contactsList = (ListView) getActivity().findViewById(R.id.contactsView);
                searchInput = (EditText) getActivity().findViewById(R.id.inputSearch);
                dialPadButton = (ImageButton) getActivity().findViewById(R.id.dialPadMain);
                dialPadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).showDialpad();
                    }
                });


                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }


                    @Override
                    public void onTextChanged(CharSequence cs, int arg1,
                                              int arg2, int arg3) {
                        // When user changed the Text

                        if (contactsAdapter != null) {
                            // The whole current text goes to the filter on each change, so typing
                            // "ab" filters on "a" and then on "ab"; while permissions block the
                            // adapter, typing changes nothing.
                            contactsAdapter.getFilter().filter(cs);
                        }
                    }
                });


                setupAdapter();
            }
        }, 5);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only logs the id of the clicked view.
        Log.d("NSIP_FRAG", "onClick " + v.getId());

    }

    /**
     * Each call that passes the check replaces the adapter with a new one built from the
     * activity's current contacts list. It relies on contactsList having been found by the posted
     * setup.
     */
    public void setupAdapter() {

        if (((MainActivity) getActivity()).checkPermissions()) {
            contactsAdapter = new ContactAdapter((MainActivity) getActivity(),
                    ((MainActivity) getActivity()).contacts);
            contactsList.setAdapter(contactsAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getArguments() returns null, both params stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * When no adapter exists yet, the mark is dropped rather than kept for later.
     */
    void markUnread(String name) {
        if (contactsAdapter != null) {
            contactsAdapter.markUnread(name);
        }
    }

}
