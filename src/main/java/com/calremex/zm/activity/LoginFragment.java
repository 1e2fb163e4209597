/*
 * Shows one of two login dialogs, chosen by the mode string passed as param1. The SIP credentials
 * form has username, password and server fields and calls MainActivity.sendCredentials; the
 * phone-number form calls MainActivity.login. onCreate copies the arguments into fields before
 * onCreateView reads them, and any other mode gives the dialog no content view. Each confirm
 * button passes the field text to the hosting activity and then dismisses the dialog, while cancel
 * only dismisses. Both confirm handlers cast getActivity() to MainActivity, so the dialog must be
 * hosted by that activity.
 */
package com.calremex.zm.activity;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calremex.zm.R;

public class LoginFragment extends android.support.v4.app.DialogFragment {
    private String mode;
    private String argument;

    EditText usernameField;
    EditText passwordField;
    EditText serverField;
    Button cancelButton;
    Button loginButton;
    CheckBox showPasswordBox;

    /**
     * The values go into the arguments Bundle so the fragment can read them again after it is
     * recreated; param1 selects the form and param2 is kept as argument.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // mode is set from "param1" in onCreate below and stays null if getArguments() returned
        // null there.
        if (mode.equals("sip_credentials")) {
            rootView = inflater.inflate(R.layout.sip_credentials, container);

            usernameField = (EditText) rootView.findViewById(R.id.username);
            passwordField = (EditText) rootView.findViewById(R.id.password);
            serverField = (EditText) rootView.findViewById(R.id.sip_server);
            cancelButton = (Button) rootView.findViewById(R.id.buttonCancel);
            loginButton = (Button) rootView.findViewById(R.id.buttonLogin);

            // Field values are read at click time, so edits made up to the press are what gets
            // sent.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Username and server are logged, but the password is only passed on, never
                    // logged.
                    Log.d("ZMainActivity", "userName " + usernameField.getText());
                    Log.d("ZMainActivity", "sipServer " + serverField.getText());
                    ((MainActivity) getActivity()).sendCredentials(
                            usernameField.getText().toString(),
                            passwordField.getText().toString(),
                            serverField.getText().toString());
                    dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            showPasswordBox = (CheckBox) rootView.findViewById(R.id.cbShowPwd);
            showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unchecked masks the password; checked shows it as typed.
                    if (!b) {
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }
            });
        }
        else {
            // Only this form sends a single value, the phone number, via login.
            if (mode.equals("phone_number")) {
                rootView = inflater.inflate(R.layout.phone_number, container);
                usernameField = (EditText) rootView.findViewById(R.id.phone_number);
                cancelButton = (Button) rootView.findViewById(R.id.buttonNSIPLoginCancel);
                loginButton = (Button) rootView.findViewById(R.id.buttonNSIPLogin);

                // Only the phone number field is read here; the same usernameField reference now
                // points at it instead of a username box.
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("ZMainActivity", "userName " + usernameField.getText());
                        ((MainActivity) getActivity()).login(usernameField.getText().toString());
                        dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            else {
                // Any other mode returns a null view, which leaves the dialog with no content.
                rootView = null;
            }
        }


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mode and argument keep their previous values when getArguments() is null.
        if (getArguments() != null) {
            // param1 picks which form onCreateView inflates; param2 is stored but not read
            // anywhere in this class.
            mode = getArguments().getString("param1");
            argument = getArguments().getString("param2");
        }
    }
}
