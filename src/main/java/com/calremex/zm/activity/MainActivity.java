/*
 * Hosts the app's main screens in one container: the contact list first, with the chat and the
 * dial pad swapped in on a back stack. The contact list is loaded from the device's phone book and
 * merged with marks saved in a private file; markContacted rewrites that file. Incoming IMs arrive
 * as intents, either re-delivered from a notification or handed over from the service, and
 * handleIncomingIntent routes each one to the open chat, to a new chat, or to an unread mark. The
 * link to MainService exists only between onStart and onStop. The login, dial and credential calls
 * forward to it during that time.
 */
package com.calremex.zm.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.calremex.demo.MainService;
import com.calremex.zm.R;
import com.calremex.zm.cache.TimedEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * The launcher: contacts, dial pad and chat screens in one fragment container, joined to
 * MainService through messageBridge.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Private file holding every contact on one line as comma-separated groups of five fields.
	 * Each group is name, number, timestamp, unread and pinned; loadContacts reads it and
	 * markContacted writes it.
	 */
	static final String CONTACTS_FILE = "contacts";

	/**
	 * Kept sorted by TimedEntry's natural order, and read by ContactsFragment when it builds its
	 * adapter.
	 */
	public ArrayList<TimedEntry> contacts = new ArrayList<TimedEntry>();
	/**
	 * Non-null only between onStart and onStop. The forwarding methods at the end of the class use
	 * it without a null check.
	 */
	public ServiceClient messageBridge = null;
	ContactsFragment contactsFragment;
	/**
	 * Null until the first chat is opened. It may later point to a chat that is no longer visible,
	 * which is why handleIncomingIntent also checks isVisible.
	 */
	ChatFragment chatFragment = null;
	BroadcastReceiver chatReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Without both permissions the list stays empty here. onRequestPermissionsResult loads it
		// later, once the user grants both.
		if (checkPermissions()) {
			loadContacts();
		}
		contactsFragment = new ContactsFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.main_container, contactsFragment).commit();
		// ContactAdapter's chat button asks for a chat with NAME at NUMBER.
		chatReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showChat(intent.getStringExtra("NAME"), intent.getStringExtra("NUMBER"));
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that the following onResume handles it instead of the launching
		// one.
		setIntent(intent);
	}

	/** The launching or new intent, once: it may carry an IM from MainService's notification. */
	@Override
	protected void onResume() {
		super.onResume();
		handleIncomingIntent(getIntent());
		// Replaces the handled intent with one that has no extras. A later resume therefore
		// returns early in handleIncomingIntent instead of showing the same IM twice.
		setIntent(new Intent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent service = new Intent(this, MainService.class);
		service.putExtra("ACTIVITY", "MainActivity");
		startService(service);
		messageBridge = new ServiceClient(this);
		messageBridge.bind(this, service);
		// The chat-request receiver is registered only while the activity is started. onStop
		// unregisters it, so the register and unregister calls must stay paired.
		registerReceiver(chatReceiver, new IntentFilter("NSIPIM"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(chatReceiver);
		// The service is unbound and the bridge dropped. A new ServiceClient is made on the next
		// onStart.
		messageBridge.unbind(this);
		messageBridge = null;
	}

	/**
	 * True when contacts and microphone may be used; otherwise asks for both and returns false.
	 */
	public boolean checkPermissions() {
		String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO};
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// Both permissions are requested together, with request code 1, as soon as one of
				// them is missing.
				ActivityCompat.requestPermissions(this, permissions, 1);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			return;   // the request was interrupted
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				// A single denial leaves the contacts unloaded and skips the service registration
				// below.
				return;
			}
		}
		loadContacts();
		// The adapter is rebuilt because the fragment set it up earlier, when the list was still
		// empty.
		contactsFragment.setupAdapter();
		if (messageBridge != null) {
			// Only runs when the service is bound. MainActivityTest shows the SIP credentials
			// dialog appearing after this call.
			messageBridge.registerActivity(true);
		}
	}

	/**
	 * The phone's numbers, each with the time, unread and pinned marks saved by markContacted,
	 * newest first.
	 */
	void loadContacts() {
		HashMap<String, TimedEntry> saved = new HashMap<String, TimedEntry>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(CONTACTS_FILE)));
			// Only the first line is read. If the file is missing or empty, the open call throws
			// or readLine returns null; the exception is caught below and saved stays empty.
			String[] fields = in.readLine().split(",");
			in.close();
			// Takes fields five at a time and drops any incomplete tail. For example, 12 fields
			// give two entries, from indexes 0 to 4 and 5 to 9, and the last two fields are
			// ignored.
			for (int i = 0; i + 4 < fields.length; i += 5) {
				// If a timestamp is not a number, parseLong throws. Entries parsed before that
				// point stay in saved.
				TimedEntry entry = new TimedEntry(fields[i], fields[i + 1], Long.parseLong(fields[i + 2]));
				entry.unread = Boolean.parseBoolean(fields[i + 3]);
				entry.pinned = Boolean.parseBoolean(fields[i + 4]);
				// Keyed by getKey, which is the name used by markContacted and by the lookup
				// below.
				saved.put(entry.getKey(), entry);
			}
		} catch (Exception e) {
			Log.d("ZMainActivity", "no saved contacts " + e);
		}
		contacts.clear();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				// Saved marks are matched by display name, and a saved entry replaces the phone
				// book's number with its own. If two phone rows share a name, both point to the
				// same saved entry object.
				TimedEntry entry = saved.get(name);
				// Saved contacts that are no longer in the phone book are not added to the list.
				contacts.add(entry != null ? entry : new TimedEntry(name, cursor.getString(1)));
			}
			cursor.close();
		}
		Collections.sort(contacts);
	}

	/**
	 * The contact named name was chatted with now: it moves first, and the list is saved.
	 */
	public void markContacted(String name) {
		for (TimedEntry contact : contacts) {
			if (contact.getKey().equals(name)) {
				// Every entry with this name is stamped. If none matches, nothing moves, but the
				// file is still rewritten.
				contact.timestamp = new Date();
			}
		}
		Collections.sort(contacts);
		// Redraws the list in its new order, so the fragment must already exist.
		contactsFragment.setupAdapter();
		try {
			// MODE_PRIVATE replaces the whole file. writeTo must therefore produce the five-field
			// comma layout that loadContacts parses.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput(CONTACTS_FILE, MODE_PRIVATE)));
			for (TimedEntry contact : contacts) {
				contact.writeTo(out);
			}
			out.close();
		} catch (IOException e) {
			Log.e("ZMainActivity", "saving contacts " + e);
		}
	}

	/**
	 * An IM (extras NUMBER and IM) from the service or from its notification.
	 */
	public void handleIncomingIntent(Intent intent) {
		final String number = intent.getStringExtra("NUMBER");
		// Both extras are required. This is also why the empty intent set in onResume is ignored.
		if (number == null || intent.getStringExtra("IM") == null) {
			return;
		}
		String name = "No Name";
		// The last contact with a matching number wins. A number that is not in the list keeps the
		// name "No Name".
		for (TimedEntry contact : contacts) {
			if (number.equals(contact.getValue())) {
				name = contact.getKey();
			}
		}
		if (intent.getComponent() != null) {
			// Launched from the IM notification: the chat reads the waiting messages itself. It
			// opens after the contacts screen has set itself up, 5 ms after its view was made.
			final String chatName = name;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showChat(chatName, number);
				}
			}, 5);
		} else if (chatFragment != null && chatFragment.isVisible() && number.equals(chatFragment.chatSession.number)) {
			String[] texts = chatFragment.readIMContent(number);
			if (texts != null) {
				for (String text : texts) {
					chatFragment.showIncomingMessage(text);
				}
			}
		} else {
			// A chat for some other number, or no chat at all, gets an unread mark by name
			// instead. An unknown number marks "No Name".
			contactsFragment.markUnread(name);
		}
	}

	void showChat(String name, String number) {
		chatFragment = ChatFragment.newInstance(name, number, null);
		showFragment(chatFragment);
	}

	public void showDialpad() {
		showFragment(new DtmfFragment());
	}

	/**
	 * Each screen replaces the container's content and is pushed on the back stack, so Back
	 * returns to the contact list.
	 */
	void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment)
				.addToBackStack(null).commit();
	}

	public void showSipCredentials() {
		LoginFragment.newInstance("sip_credentials", null).show(getSupportFragmentManager(), "sip_credentials");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 must match the checks in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "SIP account");
		menu.add(Menu.NONE, 2, Menu.NONE, "Phone number login");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			showSipCredentials();
		} else if (item.getItemId() == 2) {
			LoginFragment.newInstance("phone_number", null).show(getSupportFragmentManager(), "phone_number");
		} else {
			// Other ids go to the framework, and return true below tells it the item was handled.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** The SIP credentials form's Login. */
	public void sendCredentials(String userName, String password, String sipServer) {
		messageBridge.sendCallDetails(userName, password, sipServer);
	}

	/** The phone number form's Login. */
	public void login(String phoneNumber) {
		messageBridge.login(phoneNumber);
	}

	/** The dial pad's and a contact's call button. */
	public void dial(String number) {
		messageBridge.dial(number);
	}
}
