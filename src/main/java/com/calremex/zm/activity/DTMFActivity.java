/*
 * Provides a dial pad for entering a number and starting a call. Each key press appends its
 * character both to a StringBuffer and to the on-screen text, keeping the two in step. Backspace
 * trims the buffer and redraws the text from it, and a long press on 0 adds '+'. The dial button
 * hands the collected number to MainService and closes the screen.
 */
package com.calremex.zm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calremex.demo.Logger;
import com.calremex.demo.MainService;
import com.calremex.zm.R;

public class DTMFActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Set to the running activity in onCreate and cleared in onDestroy, so it is null whenever no
	 * dial pad exists.
	 */
	static DTMFActivity instance = null;
	/**
	 * Created at the end of onCreate; the listeners that touch it can only fire after onCreate
	 * returns, so they always see a buffer.
	 */
	StringBuffer dialedNumber = null;
	Button dialButton = null;
	ImageButton backspaceButton = null;
	TextView numbersView = null;
	private boolean focusGained;

	
	/**
	 * Handles the twelve keypad buttons; any other id is only logged. For example, pressing 1 then
	 * 2 leaves both the buffer and the view holding "12".
	 */
	public void onClick(View v) {
		int viewID = v.getId();
		
		switch (viewID) {
		case R.id.button1:
			dialedNumber.append('1');
			numbersView.setText(numbersView.getText().toString() + "1");
			break;

		case R.id.button2:
			dialedNumber.append('2');
			numbersView.setText(numbersView.getText().toString() + "2");
			break;
		case R.id.button3:
			dialedNumber.append('3');
			numbersView.setText(numbersView.getText().toString() + "3");
			break;

		case R.id.button4:
			dialedNumber.append('4');
			numbersView.setText(numbersView.getText().toString() + "4");
			break;

		case R.id.button5:
			dialedNumber.append('5');
			numbersView.setText(numbersView.getText().toString() + "5");
			break;
		case R.id.button6:
			dialedNumber.append('6');
			numbersView.setText(numbersView.getText().toString() + "6");
			break;
		case R.id.button7:
			dialedNumber.append('7');
			numbersView.setText(numbersView.getText().toString() + "7");
			break;
		case R.id.button8:
			dialedNumber.append('8');
			numbersView.setText(numbersView.getText().toString() + "8");
			break;
		case R.id.button9:
			dialedNumber.append('9');
			numbersView.setText(numbersView.getText().toString() + "9");
			break;
		case R.id.buttonStar:
			dialedNumber.append('*');
			numbersView.setText(numbersView.getText().toString() + "*");
			break;
		case R.id.button0:
			dialedNumber.append('0');
			numbersView.setText(numbersView.getText().toString() + "0");
			break;
		case R.id.buttonHash:
			dialedNumber.append('#');
			numbersView.setText(numbersView.getText().toString() + "#");
			break;
		default:
			Logger.debug("ZUI", "Main Un known button id");
			break;
		}
    	Log.d("ZUI","text is " + numbersView.getText().toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.dtmf_main);

    	Logger.debug("ZUI","DPActivity on Create");
		dialButton = (Button) (findViewById(R.id.dialDPMain));
		dialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent call = new Intent(DTMFActivity.this, MainService.class);
				// Action code 1 together with the NUMBER extra tells MainService to place a call
				// to the dialed digits; an empty buffer sends an empty string.
				call.putExtra("NSIP_ACTION", 1);
				call.putExtra("NUMBER", dialedNumber.toString());
				startService(call);
				DTMFActivity.this.finish();
			}
		});

		backspaceButton = (ImageButton) findViewById(R.id.numberBackSpace);
		backspaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The length check keeps deleteCharAt from being called on an empty buffer.
				if (dialedNumber.length() > 0) {
					dialedNumber.deleteCharAt(dialedNumber.length()-1);
				}
				// The view is redrawn from the buffer rather than edited in place, so both copies
				// match again after each backspace.
				numbersView.setText(dialedNumber.toString());
				}
		});
		Button b0 = (Button) (findViewById(R.id.button0));
		Button b1 = (Button) (findViewById(R.id.button1));
		Button b2 = (Button) (findViewById(R.id.button2));
		Button b3 = (Button) (findViewById(R.id.button3));
		Button b4 = (Button) (findViewById(R.id.button4));
		Button b5 = (Button) (findViewById(R.id.button5));
		Button b6 = (Button) (findViewById(R.id.button6));
		Button b7 = (Button) (findViewById(R.id.button7));
		Button b8 = (Button) (findViewById(R.id.button8));
		Button b9 = (Button) (findViewById(R.id.button9));
		Button bstar = (Button) (findViewById(R.id.buttonStar));
		Button bhash = (Button) (findViewById(R.id.buttonHash));
		b0.setOnClickListener(this);
		b1.setOnClickListener(this);
		b2.setOnClickListener(this);
		b3.setOnClickListener(this);
		b4.setOnClickListener(this);
		b5.setOnClickListener(this);
		b6.setOnClickListener(this);
		b7.setOnClickListener(this);
		b8.setOnClickListener(this);
		b9.setOnClickListener(this);
		bstar.setOnClickListener(this);
		bhash.setOnClickListener(this);
		b0.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				dialedNumber.append('+');
				numbersView.setText(numbersView.getText().toString() + "+");
				// Returning true consumes the long press, so the normal click for 0 does not also
				// fire and only '+' is appended.
				return true;
			}
		});
        instance = DTMFActivity.this;
		dialedNumber = new StringBuffer();
		numbersView = (TextView) findViewById(R.id.numbers);
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
	    return super.onCreateView(name, context, attrs);
	}
	
	@Override
    protected void onDestroy(){
    	super.onDestroy();
    	instance = null;

    }
	
	@Override
	protected void onStop() {
    	super.onStop();
	}
	
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {

		Logger.debug("ZUI", "DP main onWindowFocusChanged " + hasFocus);		
        // On focus loss the method returns before calling super, so the framework callback only
        // runs when focus is gained.
        if (!hasFocus) {
        	Logger.debug("ZUI", "DP main onWindowFocusChanged RETURNING");
            return;
        }
        if(focusGained == false){
        	focusGained = true;
        }
        
        super.onWindowFocusChanged(hasFocus);
    }
}
