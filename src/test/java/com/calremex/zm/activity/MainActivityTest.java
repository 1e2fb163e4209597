/*
 * Exercises MainActivity against a device with three phone contacts, the real MainService, and the
 * SIP and login test servers. PhoneBook answers every contacts query, and device() clears the
 * app's files before each test, so saved contacts and chats start empty. start builds the activity
 * and waits until its list is drawn, or another screen has replaced it, and the service link is
 * up. Rows are driven by building their views from the adapter and clicking inside them. The tests
 * cover listing and search, permission waits, credentials and login, calls, contact order, chats
 * and IM routing.
 */
package com.calremex.zm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calremex.demo.CredentialsStore;
import com.calremex.demo.Host;
import com.calremex.demo.MainService;
import com.calremex.zm.R;
import com.calremex.zm.cache.BaseRecord;
import com.calremex.zm.cache.TimedEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    MainService service;

    /** The device's contacts provider, with three phone numbers. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column order follows the projection, so name and then number, matching what
            // loadContacts reads. Selection and order are ignored, so every query returns these
            // three rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new String[]{"Bob", "5551234"});
            cursor.addRow(new String[]{"Carol", "5550000"});
            cursor.addRow(new String[]{"Dan", "5550003"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // Registers the provider under the contacts authority, so the phone-number query in
        // loadContacts reaches it.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        File data = new File("/data/data/" + app.getPackageName());
        data.mkdirs();
        // mkdirs comes first, so the directory exists when it is listed and cleared here.
        for (File chat : data.listFiles()) {
            chat.delete();
        }
    }

    @After
    public void stop() {
        // Tests that fail before creating the service leave it null.
        if (service != null) {
            service.onDestroy();
        }
    }

    /** MainActivity started, its contacts listed and its link to MainService up. */
    MainActivity start(Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A chat opened from a notification replaces the list, so a missing contacts view also
        // counts as ready.
        Host.await("contacts list and service link", () -> (contactsList(main) != null
                || main.findViewById(R.id.contactsView) == null) && Host.linked(service));
        return main;
    }

    static ListAdapter contactsList(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.contactsView);
        return list == null ? null : list.getAdapter();
    }

    static void click(final MainActivity main, final int id) {
        Host.await("button " + id, () -> main.findViewById(id) != null && main.findViewById(id).hasOnClickListeners());
        main.findViewById(id).performClick();
        Host.idle();
    }

    static void clickInRow(MainActivity main, int row, int id) {
        ListView list = (ListView) main.findViewById(R.id.contactsView);
        // getView builds a fresh row view for the row and clicks the button inside it, which
        // reaches the row's listener without scrolling the list.
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
        Host.idle();
    }

    static ListAdapter openChat(final MainActivity main, int row) {
        // The row's chat button broadcasts the request that MainActivity's receiver turns into
        // showChat.
        clickInRow(main, row, R.id.imageButton);
        Host.await("chat", () -> main.findViewById(R.id.messagesContainer) != null
                && ((ListView) main.findViewById(R.id.messagesContainer)).getAdapter() != null);
        return ((ListView) main.findViewById(R.id.messagesContainer)).getAdapter();
    }

    static String message(ListAdapter chat, int i) {
        return ((BaseRecord) chat.getItem(i)).getText();
    }

    @Test
    public void contactsAreListedAndTheSearchBoxFiltersThem() {
        service = Host.service();
        MainActivity main = start(null);
        assertEquals(3, contactsList(main).getCount());
        ((EditText) main.findViewById(R.id.inputSearch)).setText("car");
        // The filter is asynchronous. "car" matching "Carol" also shows it ignores case.
        Host.await("filtered list", () -> contactsList(main).getCount() == 1);
        assertEquals("Carol", ((TimedEntry) contactsList(main).getItem(0)).getKey());
    }

    @Test
    public void startWithoutCredentialsOpensTheDialogWhoseLoginRegisters() throws Exception {
        service = Host.service();
        MainActivity main = start(null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // A start without credentials still returns START_STICKY, and the credentials dialog
        // follows.
        assertEquals(MainService.START_STICKY, service.onStartCommand(started, 0, 1));
        Host.await("credentials dialog", () -> main.getSupportFragmentManager().findFragmentByTag("sip_credentials") != null);
        LoginFragment form = (LoginFragment) main.getSupportFragmentManager().findFragmentByTag("sip_credentials");
        form.usernameField.setText("alice");
        form.passwordField.setText("secret");
        form.serverField.setText("127.0.0.1:" + Host.sipPort());
        // Snapshot taken before the click, so only this login's REGISTER counts.
        int from = Host.serverLog.size();
        form.loginButton.performClick();
        Host.await("registration", () -> Host.logged(from, "REGISTER alice"));
        assertTrue(CredentialsStore.hasCredentials(app));
    }

    @Test
    public void contactsAndCredentialsDialogWaitForThePermissionGrant() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        service = Host.service();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("service link", () -> Host.linked(service));
        // No contacts while permission is denied, since onCreate skips loadContacts.
        assertEquals(0, main.contacts.size());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("sip_credentials"));
        // Typing a search and an IM arriving while the list has no adapter yet.
        ((EditText) main.findViewById(R.id.inputSearch)).setText("car");
        // Event code 20 delivers an IM as "number:text".
        Host.report(20, "5551234:are you there");
        Host.await("IM handed to the screen", () -> ShadowLog.getLogsForTag("Zalalo").stream()
                .anyMatch(log -> "sending IM to activity from client".equals(log.msg)));
        Host.idle();
        // Grants exactly what the activity asked for, then reports the result as the device would.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The result handler loaded the contacts and rebuilt the list straight away.
        assertEquals(3, contactsList(main).getCount());
        Host.await("credentials dialog", () -> main.getSupportFragmentManager().findFragmentByTag("sip_credentials") != null);
    }

    @Test
    public void dialAndLeavingBeforeTheServiceConnectsAreRefusedQuietly() {
        service = Host.service();
        // Started but not resumed, and the looper is not run. The bridge has therefore not
        // connected yet when dial is called.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        // A dial before the connection answers -19 instead of throwing.
        assertEquals(-19, main.get().messageBridge.dial("5551234"));
        main.stop();
    }

    @Test
    public void emptyOrWrongCredentialsDoNotRegisterAndDialingThenFails() throws Exception {
        service = Host.service();
        MainActivity main = start(null);
        String server = "127.0.0.1:" + Host.sipPort();
        int from = Host.serverLog.size();
        // An empty password never reaches the server. The service only logs this message, spelled
        // as it is.
        main.sendCredentials("alice", "", server);
        Host.await("no credentials", () -> ShadowLog.getLogsForTag("NSIP_SERVICE").stream()
                .anyMatch(log -> "NO CRDENTIALS".equals(log.msg)));
        main.sendCredentials("alice", "wrong", server);
        Host.await("refusal", () -> "Oops... please check your credentials".equals(ShadowToast.getTextOfLatestToast()));
        // Only the wrong password produced a FORBIDDEN line, so the empty attempt sent nothing.
        assertEquals(1, Host.serverLog.subList(from, Host.serverLog.size()).stream()
                .filter(line -> line.startsWith("FORBIDDEN alice")).count());
        main.dial("5551234");
        Host.await("dial failure", () -> "Failed to dial: 5551234".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactCallButtonAndDialPadPlaceCalls() throws Exception {
        service = Host.signedIn(app);
        try (Host.Peer peer = new Host.Peer("5551234")) {
            MainActivity main = start(null);
            // Row 0 is Bob at 5551234, as the started activity's NUMBER confirms.
            clickInRow(main, 0, R.id.callImageButton);
            peer.expect("INVITE alice");
            assertEquals("5551234", shadowOf(app).getNextStartedActivity().getStringExtra("NUMBER"));
            click(main, R.id.dialPadMain);
            // The backspace removes the 9, so the pad dials 555 followed by 1234, which is
            // 5551234.
            for (int key : new int[]{R.id.button5, R.id.button5, R.id.button5, R.id.button9, R.id.numberBackSpace,
                    R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.dialDPMain}) {
                click(main, key);
            }
            peer.expect("INVITE alice");
            assertEquals("5551234", shadowOf(app).getNextStartedActivity().getStringExtra("NUMBER"));
            // Back pops the dial pad off the back stack and shows the contact list again.
            main.onBackPressed();
            Host.await("contacts again", () -> contactsList(main) != null);
        }
    }

    @Test
    public void dtmfActivityKeysAndDialStartACall() throws Exception {
        service = Host.signedIn(app);
        try (Host.Peer peer = new Host.Peer("5551234")) {
            DTMFActivity pad = Robolectric.buildActivity(DTMFActivity.class).setup().get();
            for (int key : new int[]{R.id.button5, R.id.button5, R.id.button5, R.id.buttonStar, R.id.numberBackSpace,
                    R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.dialDPMain}) {
                pad.findViewById(key).performClick();
            }
            // The pad finishes itself and starts MainService with action 1 and the number. The
            // test delivers that start by hand.
            assertTrue(pad.isFinishing());
            Intent dial = shadowOf(app).getNextStartedService();
            assertEquals(1, dial.getIntExtra("NSIP_ACTION", 0));
            assertEquals("5551234", dial.getStringExtra("NUMBER"));
            service.onStartCommand(dial, 0, 1);
            peer.expect("INVITE alice");
        }
    }

    @Test
    public void markContactedMovesTheContactFirstAcrossRestarts() {
        service = Host.service();
        MainActivity main = start(null);
        // Carol's new time moves her ahead of the others, in memory and in the saved file.
        main.markContacted("Carol");
        assertEquals("Carol", main.contacts.get(0).getKey());
        Host.await("redrawn list", () -> "Carol".equals(((TimedEntry) contactsList(main).getItem(0)).getKey()));
        // A second activity reads the file written by markContacted, so the order survives a
        // restart.
        MainActivity restarted = start(null);
        assertEquals("Carol", restarted.contacts.get(0).getKey());
        assertEquals("Bob", restarted.contacts.get(1).getKey());
    }

    @Test
    public void chatIsSentSavedReloadedAndDeleted() throws Exception {
        service = Host.signedIn(app);
        try (Host.Peer peer = new Host.Peer("5551234")) {
            MainActivity main = start(null);
            openChat(main, 0);
            ((EditText) main.findViewById(R.id.messageEdit)).setText("hello");
            click(main, R.id.chatSendButton);
            // The peer receives the text addressed from alice.
            assertEquals("MESSAGE alice hello", peer.expect("MESSAGE"));
            main.onBackPressed();
            Host.await("contacts again", () -> contactsList(main) != null);
            // The reopened chat reloads the sent message from its saved file.
            ListAdapter chat = openChat(main, 0);
            assertEquals(1, chat.getCount());
            assertEquals("hello", message(chat, 0));
            click(main, R.id.deleteChat);
            assertEquals(0, ((ListView) main.findViewById(R.id.messagesContainer)).getAdapter().getCount());
            // Deleting the chat also removes its file, which is named after the contact.
            assertFalse(new File("/data/data/" + app.getPackageName() + "/Bob").exists());
        }
    }

    @Test
    public void imForTheOpenChatShowsOnceAndAnotherMarksItsContactUnread() throws Exception {
        service = Host.signedIn(app);
        try (Host.Peer bob = new Host.Peer("5551234"); Host.Peer carol = new Host.Peer("5550000")) {
            MainActivity main = start(null);
            ListAdapter chat = openChat(main, 0);
            bob.send("MESSAGE alice hi there");
            // Bob's IM goes to his open chat through the chatFragment branch of
            // handleIncomingIntent.
            Host.await("IM in chat", () -> chat.getCount() == 1);
            assertEquals("hi there", message(chat, 0));
            carol.send("MESSAGE alice are you there");
            // Carol's IM arrives while Bob's chat is open, so only her row, at index 1, is marked
            // unread.
            Host.await("unread mark", () -> main.contacts.get(1).unread);
            assertEquals(1, chat.getCount());
            // The texts were consumed when shown, so nothing is left waiting for Bob.
            assertEquals(null, main.chatFragment.readIMContent("5551234"));
        }
    }

    @Test
    public void imWhileUnboundIsNotifiedAndTheNotificationOpensTheChat() throws Exception {
        service = Host.signedIn(app);
        // With no client bound, the service announces IMs with notification 778877 instead.
        service.onUnbind(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An IM longer than 127 bytes, with a colon in its text.
        String body = "Moved to 10:30, " + "bring the notes please. ".repeat(6);
        Host.report(20, "5551234:" + body);
        Host.await("long IM notification", () -> shadowOf(notifications).getNotification(778877) != null);
        Notification longIm = shadowOf(notifications).getNotification(778877);
        assertEquals("5551234:" + body, longIm.extras.getString(Notification.EXTRA_TEXT));
        // The notification text keeps number:body, but the intent's IM extra holds only the body,
        // colon included.
        assertEquals(body, shadowOf(longIm.contentIntent).getSavedIntent().getStringExtra("IM"));
        // Cleared so the next wait sees only the notification for the new IM.
        notifications.cancelAll();
        try (Host.Peer bob = new Host.Peer("5551234")) {
            bob.send("MESSAGE alice call me");
            Host.await("IM notification", () -> shadowOf(notifications).getNotification(778877) != null);
            Notification im = shadowOf(notifications).getNotification(778877);
            // The notification's intent names MainActivity, so its IM opens Bob's chat through the
            // delayed showChat path.
            MainActivity main = start(shadowOf(im.contentIntent).getSavedIntent());
            Host.await("chat with the IM", () -> main.findViewById(R.id.messagesContainer) != null
                    && ((ListView) main.findViewById(R.id.messagesContainer)).getAdapter() != null
                    && ((ListView) main.findViewById(R.id.messagesContainer)).getAdapter().getCount() == 1);
            assertEquals("call me", message(((ListView) main.findViewById(R.id.messagesContainer)).getAdapter(), 0));
        }
    }

    @Test
    public void phoneNumberLoginReachesTheLoginServerAndLogsItsAnswer() throws Exception {
        String port = String.valueOf(Host.freePort());
        // The login server receives this key folder, and its truststore.p12 makes the app's TLS
        // connection trust it.
        File keys = new File("target/login-server");
        Host.startServer("stubs/login-server/LoginServer.java", port, keys.getPath());
        System.setProperty("javax.net.ssl.trustStore", new File(keys, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The service reads the login server's address from this preference.
        app.getSharedPreferences("com.calremex.credentials.key_file", Context.MODE_PRIVATE).edit()
                .putString("LOGIN_SERVER", "127.0.0.1:" + port).commit();
        service = Host.service();
        MainActivity main = start(null);
        // Menu item 2 opens the phone_number form.
        shadowOf(main).clickMenuItem(2);
        Host.await("phone form", () -> main.getSupportFragmentManager().findFragmentByTag("phone_number") != null);
        LoginFragment form = (LoginFragment) main.getSupportFragmentManager().findFragmentByTag("phone_number");
        form.usernameField.setText("5557777");
        int from = Host.serverLog.size();
        form.loginButton.performClick();
        Host.await("login request", () -> Host.logged(from, "LOGIN 5557777 -> "));
        // Keeps only the server's answer after the prefix, which the service must log at debug
        // level.
        String answer = Host.serverLog.stream().filter(line -> line.startsWith("LOGIN 5557777 -> ")).findFirst().get()
                .substring("LOGIN 5557777 -> ".length());
        Host.await("logged answer", () -> ShadowLog.getLogsForTag("NSIP_SERVICE").stream()
                .anyMatch(log -> log.type == Log.DEBUG && ("response :" + answer).equals(log.msg)));
    }
}
