package com.calremex.zm.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.a.h;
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

public class ContactsFragment extends h implements View.OnClickListener {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ImageButton dialPadButton;
    private String firstParam;
    private String secondParam;
    private ListView contactsList;
    private ContactAdapter contactsAdapter;
    EditText searchInput;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contacts, container,
                false);

        // Setup is posted to run 5 ms later on this thread's queue. Views are looked up by id
        // through j(), not in the view returned here, so those ids must be reachable there by
        // then.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            public void run() {

                Log.d("NSIP_FRAG", "DPFragment Handler");
                contactsList = (ListView) j().findViewById(R.id.contactsView);
                searchInput = (EditText) j().findViewById(R.id.inputSearch);
                dialPadButton = (ImageButton) j().findViewById(R.id.dialPadMain);
                dialPadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((MainActivity) j()).showDialpad();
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

                        contactsAdapter.getFilter().filter(cs);
                    }
                });


                // Runs after both listeners are attached.
                setupAdapter();
            }
        }, 5);

        c(true);
        return view;
    }

    @Override
    public void onClick(View v) {
        Log.d("NSIP_FRAG", "onClick " + v.getId());

    }

    /**
     * The adapter is created only when checkPermissions() returns true; otherwise the list keeps
     * whatever adapter it had.
     */
    public void setupAdapter() {

        if (((MainActivity) j()).checkPermissions()) {
            contactsAdapter = new ContactAdapter((MainActivity) j(),
                    ((MainActivity) j()).contacts);
            contactsList.setAdapter(contactsAdapter);
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // When h() returns null, both params stay null.
        if (h() != null) {
            firstParam = h().getString(ARG_PARAM1);
            secondParam = h().getString(ARG_PARAM2);
        }

    }

    void filterContacts(String nameFilter) {
        // Passes the text to markUnread, not to the adapter's filter.
        contactsAdapter.markUnread(nameFilter);
    }

}
