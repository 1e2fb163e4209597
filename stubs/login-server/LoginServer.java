// Stand-in for the phone-number login server that MainService.login calls: HTTPS on 127.0.0.1, answering
// GET /?phone_num=N with a code computed from N, and recording each number it is sent on stdout.
// Run: java stubs/login-server/LoginServer.java PORT DIR
// The first run makes DIR/server.p12 (a certificate for 127.0.0.1) and DIR/truststore.p12 with keytool;
// a client trusts it with -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginServer {
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        File keyStore = new File(dir, "server.p12");
        if (!keyStore.exists()) {
            dir.mkdirs();
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-keystore", keyStore.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            File cert = new File(dir, "server.pem");
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                    "-keystore", new File(dir, "truststore.p12").getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String number = query != null && query.startsWith("phone_num=") ? query.substring(10) : "";
            int status = number.isEmpty() ? 400 : 200;
            String answer = number.isEmpty() ? "missing phone_num"
                    : "code " + String.format("%06d", Math.floorMod(number.hashCode() * 31 + 7, 1000000));
            System.out.println("LOGIN " + number + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("LoginServer listening on " + port);
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }
}
