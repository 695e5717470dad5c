// Stand-in for the app's web portal (https://portal.example), which can't be had here: a small HTTPS server on
// 127.0.0.1:443 that answers the app's two quick-login calls, checking phone and MPIN against users.txt beside it.
// Run by stubs/with-portal: java stubs/Portal.java KEYSTORE PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portal {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[0]), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/verify-mpin", exchange -> login(exchange, true));
        server.createContext("/api/native-login", exchange -> login(exchange, false));
        server.start();
    }

    // verify-mpin needs the user's MPIN; native-login checks it only when one is sent
    static void login(HttpExchange exchange, boolean mpinRequired) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 2) users.put(user[0], user[1]);
        }
        String mpin = users.get(form.getOrDefault("phone", ""));
        String sent = form.get("mpin");
        boolean ok = mpin != null && (sent == null ? !mpinRequired : sent.equals(mpin));

        if (ok) exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        byte[] body = ("{\"success\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok || mpinRequired ? 200 : 401, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
