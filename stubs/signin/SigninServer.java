// Stand-in for the game's sign-in server: HTTPS on loopback with its own self-signed key
// (stubs/signin/signin.p12, password "solritro"; its certificate is src/main/assets/certs/certs.pem).
// GET /app/signinreg answers a page that links to signinreg?token=<a new token>;
// GET /auth/mobilelogin?token=T opens the session of an issued token T and answers it.
// Started with a user and password, it asks every request for those Basic credentials.
// Run: java -cp target/classes signin.SigninServer [port (8443)] [user password]
package signin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SigninServer {

    private SigninServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        HttpsServer server = args.length > 2 ? start(port, args[1], args[2]) : start(port, null, null);
        System.out.println("sign-in server on https://localhost:" + server.getAddress().getPort());
    }

    public static HttpsServer start(int port, final String user, final String password) throws Exception {
        char[] secret = "solritro".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("signin.keystore", "stubs/signin/signin.p12"))) {
            keys.load(in, secret);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, secret);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpContext page = server.createContext("/app/signinreg", exchange -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "<html><body><a href=\"signinreg?token=" + token + "\">Sign in</a></body></html>");
        });
        HttpContext login = server.createContext("/auth/mobilelogin", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
            if (tokens.remove(token)) {
                answer(exchange, 200, "session " + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)));
            } else {
                answer(exchange, 404, "unknown token");
            }
        });
        if (user != null) {
            BasicAuthenticator basic = new BasicAuthenticator("signin") {
                @Override
                public boolean checkCredentials(String givenUser, String givenPassword) {
                    return user.equals(givenUser) && password.equals(givenPassword);
                }
            };
            page.setAuthenticator(basic);
            login.setAuthenticator(basic);
        }
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
