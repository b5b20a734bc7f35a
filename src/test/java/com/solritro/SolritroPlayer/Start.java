/*
 * A manual entry point rather than a check: it launches Solritro under Robolectric, either as the
 * launcher would or from the link given in -Ddeeplink, and prints the launch intent, the first
 * content view with its system UI flags in hex, the requested orientation, the certs path, the
 * open URL and the game and Flurry log lines.
 */
package com.solritro.SolritroPlayer;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts Solritro under Robolectric and prints what it shows; not part of the default test run.
 * mvn -q test -Dtest=Start [-Ddeeplink=solritro://...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String deepLink = System.getProperty("deeplink");
        // Without the property the activity starts as the launcher would start it; with it, as a
        // VIEW link would.
        Intent intent = deepLink == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        Solritro activity = Robolectric.buildActivity(Solritro.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        System.out.println("Solritro resumed: " + intent);
        System.out.println("view on screen: " + content.getChildAt(0).getClass().getName()
                + ", system UI flags 0x" + Integer.toHexString(content.getSystemUiVisibility()));
        System.out.println("requested orientation: " + activity.getRequestedOrientation());
        System.out.println("certs.pem: " + Solritro.getCertsPath());
        System.out.println("deep link: " + Solritro.getOpenUrl());
        // Only the game and FlurryAgent tags are printed, so Robolectric's own log lines are
        // skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("game") || item.tag.equals("FlurryAgent")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
