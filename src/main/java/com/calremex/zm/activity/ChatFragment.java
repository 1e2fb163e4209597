/*
 * Shows one chat conversation with a buddy and lets the user send messages or wipe the history.
 * newInstance packs the buddy's name, number and new-message text into arguments, and onCreate
 * turns them into a ChatHistory that holds the message list. After the view is inflated, a delayed
 * task builds the list adapter from that history, wires the send and delete buttons, and appends
 * any stored incoming messages read through a native call. Sent and received messages are added
 * both to the history and to the adapter, and the history is saved when the fragment detaches.
 */
package com.calremex.zm.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calremex.demo.Logger;
import com.calremex.zm.R;
import com.calremex.zm.adapter.MessageAdapter;
import com.calremex.zm.cache.BaseRecord;
import com.calremex.zm.cache.FlaggedRecord;
import com.calremex.zm.cache.PlainRecord;

import java.util.ArrayList;

public class ChatFragment extends android.support.v4.app.Fragment {
    private EditText messageEdit;
    private ImageButton sendButton;
    private ListView messagesList;
    private ImageButton deleteButton;
    private MessageAdapter chatAdapter;
    ChatHistory chatSession;

    private String buddyName;
    private String buddyNumber;
    private String newIM;

    public static ChatFragment newInstance(String buddyName, String buddyNumber,String newIM) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        // When the name is the "No Name" placeholder, the number is stored as the display name
        // instead, so the header never shows the placeholder.
        if(buddyName.equals("No Name") == true ){
        	args.putString("BUDDY_NAME", buddyNumber);
        }
        else{
        	args.putString("BUDDY_NAME", buddyName);
        }
        args.putString("BUDDY_NUMBER", buddyNumber);
        args.putString("NEW_IM",newIM );
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Views are looked up through the hosting activity rather than the fragment's own view, so
     * this only works once the chat layout is attached. It always starts a fresh, empty adapter
     * and then copies every message already in chatSession into it.
     */
    private void initControls() {
        chatAdapter = new MessageAdapter(getActivity(), new ArrayList<BaseRecord>());
        messagesList = (ListView) getActivity().findViewById(R.id.messagesContainer);
        messageEdit = (EditText) getActivity().findViewById(R.id.messageEdit);
        sendButton = (ImageButton) getActivity().findViewById(R.id.chatSendButton);
        TextView meLabel = (TextView) getActivity().findViewById(R.id.lblMe);
        RelativeLayout container = (RelativeLayout) getActivity().findViewById(R.id.container);
        messagesList.setAdapter(chatAdapter);
        int chatSize = chatSession.messages.size();
        for (int i = 0; i < chatSize; i++) {
				chatAdapter.addMessage(chatSession.messages.get(i));
				Logger.debug("SAVE_READ_IM","init controls adding to addapter " + chatSession.messages.get(i).getText());
		}
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String messageText = messageEdit.getText().toString();
                // Empty input sends nothing and leaves the history unchanged.
                if (TextUtils.isEmpty(messageText)) {
                    return;
                }
                // With no message bridge the text is only logged as unsent, yet it is still
                // cleared, added to the history and shown below.
                if (((MainActivity)getActivity()).messageBridge == null ) {
                	Log.e("Zalalo", "Cant send message, connection is null");
                }
                else{
                	((MainActivity)getActivity()).messageBridge.sendMessage(chatSession.number, messageText);
                }
                messageEdit.setText("");
                // Outgoing messages are stored as FlaggedRecord, while incoming ones use
                // PlainRecord, which lets the adapter tell the two apart.
                FlaggedRecord chatMessage = new FlaggedRecord(messageText);
                chatSession.messages.add(chatMessage);
                displayMessage(chatMessage);
                ((MainActivity)getActivity()).markContacted(chatSession.fileName);
            }
        });

        deleteButton = (ImageButton) getActivity().findViewById(R.id.deleteChat);
        deleteButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {
				chatSession.deleteChat();
				// Rebuilding the controls swaps in a new adapter filled from the now-cleared
				// history, so the list empties without removing rows one by one.
				initControls();
			}
        });
    }

    private void scrollToBottom() {
        messagesList.setSelection(messagesList.getCount() - 1);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View chatRootView = inflater.inflate(R.layout.fragment_chat, container, false);
		
		Handler h = new Handler();
		// Setup runs 5 ms later, after onCreateView has returned the inflated view, because
		// initControls and the header lookup go through getActivity().findViewById.
		h.postDelayed(new Runnable() {
	         @Override
	         public void run() {
				ChatFragment.this.initControls();
				TextView t = (TextView)(ChatFragment.this.getActivity().findViewById(R.id.friendName));
				t.setText(buddyName);
				String[] toLoad = readIMContent(buddyNumber);
				if(toLoad != null)
				{
					for (int i = 0; i < toLoad.length; i++) {
						// Empty strings from the native read are skipped, so only non-empty
						// entries become incoming messages.
						if (toLoad[i].length() > 0) {
							showIncomingMessage(toLoad[i]);
						}
					}
				}
	         }
	        }, 5);
		setHasOptionsMenu(true);
		return chatRootView;	
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// chatSession is only created when arguments exist; the other methods use it without a
		// null check, so the fragment should be made through newInstance.
		if (getArguments() != null) {
			buddyNumber = getArguments().getString("BUDDY_NUMBER");
			buddyName = getArguments().getString("BUDDY_NAME");
			newIM = getArguments().getString("NEW_IM");
			Logger.debug("SAVE_READ_IM","new OneChatManager " + newIM);
			chatSession = new ChatHistory(buddyName,buddyNumber,newIM,getContext());
		}
	}
	
	public void displayMessage(BaseRecord message) {
		Logger.debug("SAVE_READ_IM","Chat Fragment displayMessage " + message.getText());
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Records the text as the session's initialMessage, then adds it to the history and the list
     * as an incoming record.
     */
    public void showIncomingMessage(String message) {
    	Logger.debug("SAVE_READ_IM","Chat Fragment incomingIM " + message);
    	chatSession.initialMessage = message;
    	PlainRecord chatMessage = new PlainRecord(message);
        chatSession.messages.add(chatMessage);
        displayMessage(chatMessage);
    }

    public native String[] readIMContent(String buddy);

    @Override
    public void onDetach() {
    	super.onDetach();
    	Log.d("CHAT", "onDetach");
    	chatSession.saveChat();
    }
}
