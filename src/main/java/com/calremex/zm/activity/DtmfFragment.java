/*
 * Dial pad that builds a number from key presses and hands it to the MainActivity's dial method.
 * onCreateView only inflates the layout, and onActivityCreated then finds the keys in the activity
 * and wires them. Digit, star and hash keys share onClick, long-pressing 0 adds '+', backspace
 * removes the last character, and the dial button sends the buffer. The shared state is the
 * dialedNumber buffer and the text shown in numbersView. Key presses append the same character to
 * both, while backspace redraws the shown text from the buffer.
 */
package com.calremex.zm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import com.calremex.demo.Logger;
import com.calremex.zm.R;

public class DtmfFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the number as typed and is the value used by dial and by backspace.
     */
    StringBuffer dialedNumber = null;
    Button dialButton = null;
    ImageButton backspaceButton = null;
    TextView numbersView = null;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String firstParam;
    private String secondParam;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is returned without being kept, because all lookups happen later in
        // onActivityCreated.
        return inflater.inflate(R.layout.dtmf_fragment, container, false);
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("ZUI", "DPActivity on Create");
        final Activity activity = getActivity();


        // Views are looked up in the Activity from getActivity(), not in the inflated view, so these ids
        // must be found there when onActivityCreated runs.
        dialButton = (Button) activity.findViewById(R.id.dialDPMain);

        // Sends the buffer exactly as typed, including any '+', '*' or '#'. An empty buffer is
        // sent as an empty string.
        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).dial(dialedNumber.toString());
            }
        });


        backspaceButton = (ImageButton) activity.findViewById(R.id.numberBackSpace);

        backspaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The length check makes backspace on an empty number leave the buffer unchanged.
                if (dialedNumber.length() > 0) {
                    dialedNumber.deleteCharAt(dialedNumber.length() - 1);
                }
                // The shown text is rebuilt from the buffer rather than trimmed on its own, so
                // "12" becomes "1" in both, and an empty buffer shows an empty string.
                numbersView.setText(dialedNumber.toString());
            }

        });


        Button button0 = (Button) activity.findViewById(R.id.button0);
        Button button1 = (Button) activity.findViewById(R.id.button1);
        Button button2 = (Button) activity.findViewById(R.id.button2);
        Button button3 = (Button) activity.findViewById(R.id.button3);
        Button button4 = (Button) activity.findViewById(R.id.button4);
        Button button5 = (Button) activity.findViewById(R.id.button5);
        Button button6 = (Button) activity.findViewById(R.id.button6);
        Button button7 = (Button) activity.findViewById(R.id.button7);
        Button button8 = (Button) activity.findViewById(R.id.button8);
        Button button9 = (Button) activity.findViewById(R.id.button9);
        Button buttonStar = (Button) activity.findViewById(R.id.buttonStar);
        Button buttonHash = (Button) activity.findViewById(R.id.buttonHash);

        // All twelve keys route to this fragment's onClick, which tells them apart by view id.
        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        buttonStar.setOnClickListener(this);
        buttonHash.setOnClickListener(this);

        button0.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                dialedNumber.append('+');
                numbersView.setText(numbersView.getText().toString() + '+');
                // Returning true consumes the long press, so a click that also adds '0' does not
                // follow.
                return true;
            }
        });

        // Assigned after the listeners are set up. That works because the listeners run only on
        // later clicks, after onActivityCreated has returned.
        dialedNumber = new StringBuffer();

        // Found after the listeners are set, which works because it is only read when a key is
        // pressed later.
        numbersView = (TextView) activity.findViewById(R.id.numbers);
    }

    @Override
    public void onClick(View v) {
        // Each case appends one character to both the buffer and the display. For example,
        // pressing 4 and then 2 gives "42" in both.
        switch (v.getId()) {
            case R.id.button0:
                dialedNumber.append('0');
                // The display is extended from its own current text rather than from dialedNumber.
                // The two match only as long as every change is applied to both.
                numbersView.setText(numbersView.getText().toString() + '0');
                break;
            case R.id.button1:
                dialedNumber.append('1');
                numbersView.setText(numbersView.getText().toString() + '1');
                break;
            case R.id.button2:
                dialedNumber.append('2');
                numbersView.setText(numbersView.getText().toString() + '2');
                break;
            case R.id.button3:
                dialedNumber.append('3');
                numbersView.setText(numbersView.getText().toString() + '3');
                break;
            case R.id.button4:
                dialedNumber.append('4');
                numbersView.setText(numbersView.getText().toString() + '4');
                break;
            case R.id.button5:
                dialedNumber.append('5');
                numbersView.setText(numbersView.getText().toString() + '5');
                break;
            case R.id.button6:
                dialedNumber.append('6');
                numbersView.setText(numbersView.getText().toString() + '6');
                break;
            case R.id.button7:
                dialedNumber.append('7');
                numbersView.setText(numbersView.getText().toString() + '7');
                break;
            case R.id.button8:
                dialedNumber.append('8');
                numbersView.setText(numbersView.getText().toString() + '8');
                break;
            case R.id.button9:
                dialedNumber.append('9');
                numbersView.setText(numbersView.getText().toString() + '9');
                break;
            case R.id.buttonHash:
                dialedNumber.append('#');
                numbersView.setText(numbersView.getText().toString() + '#');
                break;
            case R.id.buttonStar:
                dialedNumber.append('*');
                numbersView.setText(numbersView.getText().toString() + '*');
                break;
            // An unmatched id changes neither the buffer nor the display.
            default:
                Logger.debug("ZUI", "Main Un known button id");
        }
        // Logs the displayed text after every press, including unmatched ids.
        Logger.debug("ZUI", "text is " + numbersView.getText().toString());
    }

}
