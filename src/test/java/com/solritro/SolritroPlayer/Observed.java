/*
 * Reads results off the app for the tests. It gives the lines logged under a tag, which
 * Robolectric's ShadowLog captures and resets between tests, and the reply a WebView's client
 * gives to an HTTP auth challenge, which it gets by calling the client directly with a recording
 * handler.
 */
package com.solritro.SolritroPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the tests read off the running app. */
final class Observed {

    private Observed() {
    }

    /** The lines logged under a tag: "game" for the native stand-in, "FlurryAgent" for analytics. */
    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The user and password with which the WebView's client answers an HTTP auth challenge from host; none if it cancels. */
    static String[] authAnswer(WebView webView, String host) {
        // A one-slot holder, because the anonymous handler can only write through an effectively
        // final variable; it stays null if the client neither proceeds nor cancels.
        final String[][] answer = new String[1][];
        // The answer is read right after this call, so only a reply made during the call is
        // recorded; the realm signin is the one SigninServer asks with.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = new String[] {user, password};
            }

            @Override
            public void cancel() {
                answer[0] = new String[0];
            }
        }, host, "signin");
        return answer[0];
    }
}
