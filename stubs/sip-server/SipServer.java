// Stand-in SIP server for the native SIP stand-in (stubs/nsip): a registrar and relay speaking a small
// UTF-8 datagram protocol, one message per datagram, not SIP itself. It logs each message to stdout.
// Run: java stubs/sip-server/SipServer.java PORT USERS_FILE   (USERS_FILE holds "user:password" lines)
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SipServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, SocketAddress> phones = new HashMap<>();
    private final Map<SocketAddress, String> users = new HashMap<>();
    private final Map<String, String> calls = new HashMap<>();
    private final DatagramSocket socket;

    SipServer(int port, String usersFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                passwords.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws Exception {
        SipServer server = new SipServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("SipServer listening on " + args[0]);
        server.serve();
    }

    private void send(SocketAddress to, String text) throws Exception {
        send(to, text.getBytes(StandardCharsets.UTF_8), -1);
    }

    private void send(SocketAddress to, byte[] data, int length) throws Exception {
        if (to != null) {
            socket.send(new DatagramPacket(data, length < 0 ? data.length : length, to));
        }
    }

    void serve() throws Exception {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            SocketAddress from = packet.getSocketAddress();
            String user = users.get(from);
            String message = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
            String peer = user == null ? null : calls.get(user);
            if (message.startsWith("AUDIO")) {
                System.out.println(user + ": AUDIO " + (packet.getLength() - 5) + " bytes");
                // Audio passes through this server to the peer as plain datagrams, unlike SIP,
                // where the call sets up separate RTP media streams outside the signalling
                // messages.
                send(phones.get(peer), buf, packet.getLength());
                continue;
            }
            String[] parts = message.split(" ", 3);
            if (parts[0].equals("REGISTER")) {
                String[] fields = message.split(" ", 4);
                String name = fields.length > 1 ? fields[1] : "";
                String token = fields.length > 3 ? fields[3] : "";
                // Checks the plain password carried in the message, unlike SIP, whose registrars
                // challenge a REGISTER with a nonce and check a digest of the password.
                if (fields.length > 2 && fields[2].equals(passwords.get(name))) {
                    String old = users.put(from, name);
                    if (old != null && !old.equals(name)) {
                        phones.remove(old);
                    }
                    // The binding here never expires, unlike a SIP registration, which lapses
                    // after its expiry time unless renewed.
                    phones.put(name, from);
                    System.out.println("REGISTER " + name + " token=" + token + " users=" + phones.keySet());
                    send(from, "REGISTERED " + name);
                } else {
                    System.out.println("FORBIDDEN " + name);
                    send(from, "FORBIDDEN " + name);
                }
                continue;
            }
            System.out.println(user + ": " + message);
            if (user == null) {
                continue;   // not registered from this address
            }
            switch (parts[0]) {
                case "INVITE":
                    if (parts.length > 1 && phones.containsKey(parts[1])) {
                        calls.put(user, parts[1]);
                        calls.put(parts[1], user);
                        send(phones.get(parts[1]), "INVITE " + user);
                    } else {
                        send(from, "NOTFOUND " + (parts.length > 1 ? parts[1] : ""));
                    }
                    break;
                case "ANSWER":
                    send(phones.get(peer), "ANSWERED");
                    break;
                case "BYE":
                    if (peer != null) {
                        calls.remove(user);
                        calls.remove(peer);
                        send(phones.get(peer), "BYE");
                    }
                    break;
                case "DTMF":
                    send(phones.get(peer), message);
                    break;
                case "MESSAGE":
                    if (parts.length > 2 && phones.containsKey(parts[1])) {
                        send(phones.get(parts[1]), "MESSAGE " + user + " " + parts[2]);
                    } else {
                        send(from, "NOTFOUND " + (parts.length > 1 ? parts[1] : ""));
                    }
                    break;
                default:
                    System.out.println("unknown message from " + user);
            }
        }
    }
}
