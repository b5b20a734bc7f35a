/*
 * Tests the sign-in layer that loginWebView opens against a local HTTPS SigninServer, whose
 * address and credentials reach the app through system properties set in each test. Opening the
 * layer and its callbacks to the game run through the main looper, while the login answer arrives
 * later, so each test idles the looper and polls the game log until the expected lines appear.
 * Every path has to end with the layer closed and a webViewFinished line that carries the server's
 * answer or null.
 */
package com.solritro.SolritroPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signin.SigninServer;

@RunWith(RobolectricTestRunner.class)
public class LoginWebViewTest {

    private HttpsServer server;

    /**
     * Stops the server and clears the properties, so the next test neither reaches a dead port nor
     * inherits these credentials.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("solritro.host");
        System.clearProperty("solritro.http.user");
        System.clearProperty("solritro.http.password");
    }

    @Test
    public void tokenLinkLogsInWithBasicAuthAndClosesTheLayer() throws Exception {
        startServer("player", "secret");
        // These match the user and password the server asks for, and the layer's client answers
        // the auth challenge with them.
        System.setProperty("solritro.http.user", "player");
        System.setProperty("solritro.http.password", "secret");
        WebView webView = openLayer("lang=en");
        String page = shadowOf(webView).getLastLoadedUrl();
        // The URL is the host from the property, a fixed path, and the caller's parameters as the
        // query.
        assertEquals("https://" + System.getProperty("solritro.host") + "/app/signinreg?lang=en", page);

        // The WebView's auth challenge is answered by the client; the page is loaded with that answer.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client gives the configured pair only for localhost, the host of the configured
        // server, and cancels for any other host.
        String[] credentials = Observed.authAnswer(webView, "localhost");
        assertArrayEquals(new String[0], Observed.authAnswer(webView, "elsewhere.example.org"));
        // Robolectric's WebView loads nothing, so the test fetches the page itself and sends that
        // answer as Basic auth.
        HttpURLConnection connection = (HttpURLConnection) URI.create(page).toURL().openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8)));
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page's link is relative, signinreg?token=<new token>; resolved against the page URL,
        // it lands on /app/signinreg.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(body);
        assertTrue(body, link.find());

        // The client takes the token link; the server's answer reaches the game only afterwards,
        // hence the wait.
        assertTrue(client.shouldOverrideUrlLoading(webView, URI.create(page).resolve(link.group(1)).toString()));
        awaitGameLog(2);
        List<String> log = Observed.log("game");
        assertEquals(2, log.size());
        // The second line carries the server's answer: session followed by a 36-character UUID.
        assertTrue(log.get(1), log.get(1).matches("webViewFinished 2 session [0-9a-f-]{36}"));
    }

    @Test
    public void refusedLoginGivesNullAnswerAndClosesTheLayer() throws Exception {
        startServer("player", "secret");
        WebView webView = openLayer("lang=en");

        // The token abc was never issued and no credentials are set, so the login gets no session
        // and the game is told null.
        String link = "https://" + System.getProperty("solritro.host") + "/app/signinreg?token=abc";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        awaitGameLog(2);
        assertEquals(List.of("webViewConfigured", "webViewFinished 2 null"), Observed.log("game"));
    }

    @Test
    public void dismissButtonAndDismissCallCloseTheLayer() throws Exception {
        Solritro activity = Robolectric.buildActivity(Solritro.class).setup().get();
        Solritro.loginWebView("lang=en");
        // The dismiss button closes the layer, and once the looper runs the game hears
        // dismissClicked.
        activity.findViewById(R.id.auth_dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Solritro.isWebViewLayerOpen());
        assertNull(activity.findViewById(R.id.auth_webview));

        // Here the layer is reopened and then dismissed from code instead of by the button.
        Solritro.loginWebView("lang=en");
        shadowOf(Looper.getMainLooper()).idle();
        Solritro.dismissWebViewLayer();
        // The layer goes at once; native code hears of it on the GL thread.
        assertFalse(Solritro.isWebViewLayerOpen());
        assertEquals(List.of("webViewConfigured", "dismissClicked", "webViewConfigured"), Observed.log("game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.auth_webview));
        assertEquals(List.of("webViewConfigured", "dismissClicked", "webViewConfigured", "dismissClicked"), Observed.log("game"));

        // Dismissed while the login request still runs: its answer still reaches native code.
        startServer("player", "secret");
        Solritro.loginWebView("lang=en");
        WebView webView = activity.findViewById(R.id.auth_webview);
        String link = "https://" + System.getProperty("solritro.host") + "/app/signinreg?token=abc";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        activity.findViewById(R.id.auth_dismiss).performClick();
        awaitGameLog(7);
        assertEquals(List.of("webViewConfigured", "dismissClicked", "webViewFinished 2 null"), Observed.log("game").subList(4, 7));
    }

    private void startServer(String user, String password) throws Exception {
        // Port 0 lets the system pick a free port, which then goes into the host property.
        server = SigninServer.start(0, user, password);
        System.setProperty("solritro.host", "localhost:" + server.getAddress().getPort());
    }

    private static WebView openLayer(String params) {
        Solritro activity = Robolectric.buildActivity(Solritro.class).setup().get();
        Solritro.loginWebView(params);
        // Work sent to the GL thread runs on the main looper here, so idling the looper delivers
        // webViewConfigured.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Solritro.isWebViewLayerOpen());
        assertEquals(List.of("webViewConfigured"), Observed.log("game"));
        return activity.findViewById(R.id.auth_webview);
    }

    /** Lets the login request finish and the main looper run until native code has logged that many lines. */
    private static void awaitGameLog(int lines) throws InterruptedException {
        // Waits at most 400 rounds of 25 ms, about 10 seconds; the layer must be closed whether or
        // not the lines came.
        for (int i = 0; i < 400 && Observed.log("game").size() < lines; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(Solritro.isWebViewLayerOpen());
    }
}
