/*
 * Keeps one conversation's messages in memory and persists them as a JSON file under the app's
 * data directory. The constructor reads the file with loadChat and turns it into records with
 * parseChat. It then appends the optional initial message as a PlainRecord, the type parseChat
 * uses for messages not flagged as mine. saveChat writes the whole list back, replacing the file,
 * and deleteChat removes the file and empties the list. JSON key names come from string resources,
 * so reading and writing agree only while those resources stay the same.
 */
package com.calremex.zm.activity;

import android.content.Context;
import android.util.Log;

import com.calremex.zm.R;
import com.calremex.zm.cache.BaseRecord;
import com.calremex.zm.cache.FlaggedRecord;
import com.calremex.zm.cache.PlainRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistory {
    String number;
    String fileName;
    private Context context;
    String initialMessage;
    /**
     * Saved messages come first in file order, followed by at most one initial message; saveChat
     * writes them in this same order.
     */
    ArrayList<BaseRecord> messages;

    ChatHistory(String fileName, String number, String initialMessage, Context context) {
        this.fileName = fileName;
        this.number = number;
        this.initialMessage = initialMessage;
        this.context = context;
        this.messages = new ArrayList<BaseRecord>();
        // History is loaded before the initial message is added, so the new message lands after
        // it; a null result from loadChat leaves the list empty.
        parseChat(loadChat());

        if (initialMessage != null && initialMessage.length() > 0) {
            PlainRecord initialMessageRecord = new PlainRecord(initialMessage);
            messages.add(initialMessageRecord);
        }
    }

    private String loadChat() {
        File temp = null;
        FileInputStream is = null;
        String chatJSON = null;
        Log.d("CHAT", "loadChat" + " for " + fileName);
        try {
            temp = new File("/data/data/" + context.getPackageName() + "/" + fileName);
            is = new FileInputStream(temp);
            // The whole file is read in one pass into a buffer sized from available(), and the
            // bytes are decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            chatJSON = new String(buffer);
        } catch (IOException ex) {
            Log.e("CHAT", "Exception while loading chat" + " " + ex);
            ex.printStackTrace();
        }
        return chatJSON;
    }

    void saveChat() {
        Log.d("CHAT", "saveChat" + " for " + fileName);
        JSONObject JSONObjChat = new JSONObject();
        JSONObject JSONObjMessage;
        JSONArray JSONArrayChat = new JSONArray();
        BaseRecord messageInstance;
        FileWriter file;
        // Each record becomes one JSON object holding id, text and the is-mine flag; a record that
        // fails to serialize is logged and left out, while the rest are still written.
        for (int i=0; i<messages.size(); i++) {
            JSONObjMessage = new JSONObject();
            messageInstance = messages.get(i);
            try {
                JSONObjMessage.put(
                        context.getString(R.string.json_ID_Message),
                        messageInstance.getId()
                );
                JSONObjMessage.put(
                        context.getString(R.string.json_Message),
                        messageInstance.getText()
                );
                JSONObjMessage.put(
                        context.getString(R.string.json_Message_Is_Me),
                        messageInstance.isMine()
                );
                JSONArrayChat.put(JSONObjMessage);
            } catch (JSONException ex) {
                Log.e("CHAT", "Exception while saveChat 1" + " " + ex);
                ex.printStackTrace();
            }
        }
        try {
            // The file ends up shaped as an object with a single "chat" array, the same key
            // parseChat reads back.
            JSONObjChat.put("chat", JSONArrayChat);
        } catch (JSONException ex) {
            Log.e("CHAT", "Exception while saveChat 2" + " " + ex);
            ex.printStackTrace();
        }
        try {
            // FileWriter truncates the existing file, so every save rewrites the full history
            // rather than appending to it.
            file = new FileWriter("/data/data/" + context.getPackageName() + "/" + fileName);
            file.write(JSONObjChat.toString());
            file.flush();
            file.close();
        } catch (IOException ex) {
            Log.e("CHAT", "Exception while saveChat 3" + " " + ex);
            ex.printStackTrace();
        }
        Log.d("CHAT", "saveChat 1 ");
    }

    void parseChat(String chatJSON) {
        if (chatJSON != null) {
            try {
                JSONObject JSONObjChat = new JSONObject(chatJSON);
                JSONArray JSONArrayChat = JSONObjChat.optJSONArray("chat");
                JSONObject JSONObjMessage;
                BaseRecord messageInstance;

                for (int i = 0; i < JSONArrayChat.length(); i++) {
                    JSONObjMessage = JSONArrayChat.getJSONObject(i);
                    // The stored is-mine flag picks the record type: true gives a FlaggedRecord,
                    // false a PlainRecord; only the text is passed on, not the stored id.
                    if (JSONObjMessage.getBoolean(context.getString(R.string.json_Message_Is_Me))) {
                        messageInstance = new FlaggedRecord(JSONObjMessage.getString(context.getString(R.string.json_Message)));
                    }
                    else {
                        messageInstance = new PlainRecord(JSONObjMessage.getString(context.getString(R.string.json_Message)));
                    }
                    messages.add(messageInstance);
                }
            } catch (JSONException ex) {
                Log.e("CHAT", "Exception while parseMessage" + " " + ex);
                ex.printStackTrace();
            }
        }
    }

    void deleteChat() {
        File file;
        try {
            file = new File("/data/data/" + context.getPackageName() + "/" + fileName);
            // The list is cleared even when the file is not removed, since File.delete reports
            // failure by returning false rather than throwing.
            file.delete();
            messages.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
