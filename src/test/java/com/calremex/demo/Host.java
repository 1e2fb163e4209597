/*
 * Test helpers that run the app against real local processes and sockets. They start the SIP test
 * server once per JVM and collect every line it prints into serverLog. Tests snapshot serverLog's
 * size and then wait with logged for a line printed after that point. await and idle advance
 * Robolectric's main looper in small steps while real time passes, so background threads and
 * outside processes can make progress. service and signedIn create MainService and make it
 * reachable by bindService. report injects native-layer events, and Peer plays the phone at the
 * other end.
 */
package com.calremex.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the stand-in servers, the other phone, MainService as the device
 * creates and binds it, and time passing on the main looper.
 */
public final class Host {
    /** What the stand-in servers print, one line each. */
    public static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Zero means the server has not been started yet. The synchronized getter ensures it is
     * started only once, even when several test classes ask for it.
     */
    private static int sipPort;

    /** Starts stubs/sip-server once, with users alice (the app), 5551234 and 5550000. */
    public static synchronized int sipPort() throws Exception {
        if (sipPort == 0) {
            File users = File.createTempFile("users", ".txt");
            // The app signs in as alice. Peer registers the other two users with the password pw.
            Files.write(users.toPath(), "alice:secret\n5551234:pw\n5550000:pw\n".getBytes(StandardCharsets.UTF_8));
            sipPort = freePort();
            startServer("stubs/sip-server/SipServer.java", String.valueOf(sipPort), users.getPath());
        }
        return sipPort;
    }

    public static int freePort() throws Exception {
        // Binds an ephemeral loopback UDP port, closes it, and returns its number for a server to
        // bind.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Runs a stand-in server's source file and waits until it listens. */
    public static void startServer(String source, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Runs the single source file directly with the test JVM's own java launcher.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add(source);
        Collections.addAll(command, args);
        // Merges stderr into stdout, so errors also appear in serverLog.
        final Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Copies output lines into serverLog until the process closes its output, then ends
        // quietly.
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    serverLog.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Servers outlive single tests and are only destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // args[0] must be the port: with "40123" this waits for a line containing "listening on
        // 40123".
        await(source + " start", () -> logged(0, "listening on " + args[0]));
    }

    /**
     * Lines before index from are skipped, so an older line cannot satisfy a new wait.
     */
    public static boolean logged(int from, String text) {
        // Iterating a synchronized list requires holding its lock, otherwise the reader thread may
        // add lines mid-scan.
        synchronized (serverLog) {
            for (int i = from; i < serverLog.size(); i++) {
                if (serverLog.get(i).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the main looper and its clock run until done holds, for at most 15 s. */
    public static void await(String what, BooleanSupplier done) {
        // The limit is 15 seconds of wall-clock time, however far the looper's clock has been
        // advanced.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
        }
    }

    public static void idle() {
        // Each round moves the main looper's clock 20 ms forward and runs what falls due. It then
        // sleeps 10 ms of real time so that sockets and other processes can answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** MainService created as the device does, handed to whoever binds it. Destroy it after the test. */
    public static MainService service() {
        Application app = RuntimeEnvironment.getApplication();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Reports sent before the listener's socket is bound would be lost, so this waits for it.
        await("JNIListener socket", () -> service.listener.sock != null && service.listener.sock.isBound());
        // Makes any bindService for MainService receive this instance's binder, as ServiceClient
        // expects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        return service;
    }

    /** Whether MainActivity's ServiceClient has reached the service. */
    public static boolean linked(MainService service) {
        // clientMessenger is set once a client has connected through the binder.
        return service.clientMessenger != null;
    }

    /** MainService signed in to the stand-in SIP server as alice. */
    public static MainService signedIn(Context context) throws Exception {
        // Credentials must be stored before registerWithServer runs, because it reads them from
        // the store.
        CredentialsStore.saveCredentials(context, "alice", "secret", "127.0.0.1:" + sipPort());
        MainService service = service();
        service.registerWithServer();
        // The success toast is the sign that registration finished.
        await("registration", () -> "Registered as alice".equals(ShadowToast.getTextOfLatestToast()));
        return service;
    }

    /** The native SIP layer's part: an event for JNIListener, [code][len][text], len up to 255. */
    public static void report(int code, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] event = new byte[2 + bytes.length];
        event[0] = (byte) code;
        // The length is stored in one byte, so text longer than 255 bytes cannot be described by
        // it. For "5551234:hi" the event is 12 bytes: code, then 10, then the text.
        event[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, event, 2, bytes.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            // 50125 is the port the service's JNIListener reads events from in these tests.
            socket.send(new DatagramPacket(event, event.length, InetAddress.getLocalHost(), 50125));
        }
    }

    /** Launches the activity that the app started last, as the device would. */
    public static <T extends Activity> T launch(Class<T> activity) {
        Application app = RuntimeEnvironment.getApplication();
        // Waits because the app starts the activity from a background event, not synchronously.
        await(activity.getSimpleName() + " start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the app started some other activity, rather than building the wrong one.
        if (!activity.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        // setup runs create, start and resume, as a real launch would.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The other phone, registered to the stand-in SIP server from its own socket. */
    public static class Peer implements Closeable {
        final DatagramSocket socket;

        public Peer(String user) throws Exception {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // Short receive timeout, so expect can run the app's looper between polls.
            socket.setSoTimeout(20);
            // Registers with password pw, matching the users file, and with the token peer:token.
            send("REGISTER " + user + " pw peer:token");
            expect("REGISTERED");
        }

        public void send(String text) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), sipPort()));
        }

        /** The next message that starts with prefix, others skipped; the app runs meanwhile. */
        public String expect(String prefix) throws Exception {
            // 65536 bytes holds any UDP datagram.
            byte[] buf = new byte[65536];
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    idle();
                    continue;
                }
                String message = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                // Messages that do not match are dropped for good, so a later expect cannot see
                // them.
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            throw new AssertionError("the peer got no " + prefix);
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
