/*
 * Drives, under Robolectric, the static Solritro methods that native game code calls, and checks
 * each result through what Android's shadows record: the requested orientation, started intents,
 * dialogs, toasts, WebView state, and the lines Observed reads under the "game" and "FlurryAgent"
 * log tags. The field initializers build and resume a fresh activity for every test, and the
 * static calls act on that activity without being handed it. Calls back into native code are
 * checked as log lines, so the order of those lines is what many tests pin down.
 */
package com.solritro.SolritroPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** What the native game calls on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    /**
     * Eight bytes, the key length DES takes; the test builds its own ciphers from the same bytes,
     * both to check Solritro's output and to make its input.
     */
    private static final byte[] KEY = "s3cr3tk!".getBytes(StandardCharsets.US_ASCII);

    /**
     * JUnit makes a new instance for each test, so setup() (create, start, resume, visible) runs
     * once per test; that setup also logs the Flurry session start that some tests skip over.
     */
    private final ActivityController<Solritro> controller = Robolectric.buildActivity(Solritro.class).setup();
    private final Solritro activity = controller.get();

    @Test
    public void eventsAndTheirPairsReachAnalytics() {
        Solritro.logEvent("level_start");
        // The flat array is read as key, value pairs; the printed map shows them as {score=120,
        // level=3}, in the map's iteration order and not in the array's.
        Solritro.logEvent("level_end", new String[] {"level", "3", "score", "120"});
        // The first FlurryAgent line is the session start from setup, so only the lines after it
        // are compared.
        List<String> log = Observed.log("FlurryAgent");
        assertEquals(List.of("event level_start", "event level_end {score=120, level=3}"), log.subList(1, log.size()));
    }

    @Test
    public void supportedRotationFlagsChooseTheRequestedOrientation() {
        // The flag bits are the ones configurationChange reports below: 1 for ROTATION_0, 4 for
        // ROTATION_90, 2 for ROTATION_180 and 8 for ROTATION_270. All four give SENSOR, while 1|4
        // matches no sensor mode and gives UNSPECIFIED.
        int[][] flagsAndOrientation = {
            {1 | 2 | 4 | 8, ActivityInfo.SCREEN_ORIENTATION_SENSOR},
            {1 | 2 | 4, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
            {4 | 8, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
            {1 | 4, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
        };
        // The rows run in turn on one activity, so each call must replace the previous request
        // rather than add to it.
        for (int[] pair : flagsAndOrientation) {
            Solritro.setSupportedRotation(pair[0]);
            assertEquals(pair[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void rotationLockFollowsTheDisplayAndUnlockRestoresTheLast() {
        // 1|2 is the set that unlocking later returns to; on its own it maps to SENSOR_PORTRAIT.
        Solritro.setSupportedRotation(1 | 2);
        int[][] rotationAndOrientation = {
            {Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
            {Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
            {Surface.ROTATION_180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
            {Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
        };
        for (int[] pair : rotationAndOrientation) {
            // The display rotation is set before locking, because the lock reads it at the moment
            // of the call.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(pair[0]);
            Solritro.setRotationLock(true);
            assertEquals(pair[1], activity.getRequestedOrientation());
        }
        // Unlocking gives back the orientation from the last setSupportedRotation, not the last
        // locked one and not UNSPECIFIED.
        Solritro.setRotationLock(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void configurationChangeReportsRotationFlagAndSize() {
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Robolectric's default 320x470 screen turned to landscape is what each line reports as
        // 470 320.
        RuntimeEnvironment.setQualifiers("+land");
        for (int rotation : rotations) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
            // Each change goes to the running activity; the closing check that controller.get() is
            // still the same object shows that the activity was not recreated.
            controller.configurationChange();
        }
        // The order follows the rotations: ROTATION_0 gives flag 1, 90 gives 4, 180 gives 2 and
        // 270 gives 8.
        assertEquals(List.of("orientationChange 1 470 320", "orientationChange 4 470 320",
                "orientationChange 2 470 320", "orientationChange 8 470 320"), Observed.log("game"));
        assertEquals(activity, controller.get());
    }

    @Test
    public void encryptGivesPaddedDesAndDecryptStripsZeroPadding() throws Exception {
        // The 15-byte text comes back as 16 bytes: DES works on 8-byte blocks and standard padding
        // adds one byte here, which the JDK's default DES cipher (ECB with PKCS5 padding) removes
        // again.
        byte[] sealed = Solritro.encrypt("hello, solritro", KEY);
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
        assertEquals(16, sealed.length);
        assertEquals("hello, solritro", new String(des.doFinal(sealed), StandardCharsets.UTF_8));

        // Decrypt is fed blocks padded with zero bytes instead: 15 characters plus one zero byte
        // make 16 bytes, and "3" plus seven zero bytes make 8, and both come back without the
        // zeros.
        Cipher raw = Cipher.getInstance("DES/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
        assertEquals("hello, solritro", Solritro.decrypt(raw.doFinal("hello, solritro\0".getBytes(StandardCharsets.ISO_8859_1)), KEY));
        assertEquals("3", Solritro.decrypt(raw.doFinal("3\0\0\0\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1)), KEY));
    }

    @Test
    public void uuidIsFreshAndRandom() {
        // Version 4 is the random kind, and a second call gives a different value, so nothing is
        // cached between calls.
        UUID first = UUID.fromString(Solritro.getUUID());
        assertEquals(4, first.version());
        assertNotEquals(first, UUID.fromString(Solritro.getUUID()));
    }

    @Test
    public void openUrlStartsView() {
        // openURL starts a plain ACTION_VIEW intent with the URL as its data and leaves the choice
        // of app to Android.
        Solritro.openURL("https://example.org/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/news", started.getDataString());
    }

    @Test
    public void webViewPageLinksCloseItAndCallTheScenesOrOpenOutside() {
        // Each local page name closes the view and logs the matching scene call to the game.
        String[][] pagesAndScenes = {{"back.html", "popScene"}, {"home.html", "homeScene"}, {"settings.html", "settingsScene"}};
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (String[] pair : pagesAndScenes) {
            WebView webView = openWebView(content, "help/index.html");
            assertEquals("file:///android_asset/help/index.html", shadowOf(webView).getLastLoadedUrl());
            // True means the client handled the link itself: the WebView is destroyed and its
            // layer removed, which leaves the engine view as the only content child.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/help/" + pair[0]));
            assertTrue(shadowOf(webView).wasDestroyCalled());
            assertEquals(1, content.getChildCount());
            List<String> log = Observed.log("game");
            assertEquals(pair[1], log.get(log.size() - 1));
        }

        // This view is left open to check the links that send the user out or that stay inside it.
        WebView webView = openWebView(content, "help/index.html");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Links outside the asset folder, whether web or mailto, are consumed and sent on as an
        // ACTION_VIEW intent.
        for (String outside : new String[] {"https://example.org/rules", "mailto:help@example.org"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }
        // Another asset page returns false, so the WebView loads it in place and its layer stays
        // on top of the engine view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/help/rules.html"));
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void signInDialogAnswersAuthAndSendsTheTokenPageBody() throws Exception {
        // The user and password given here are what the dialog's client answers an auth challenge
        // with.
        Solritro.googAuth("https://accounts.example.org/start", "player", "secret");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.authwebview);
        assertEquals("https://accounts.example.org/start", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The pair comes back for localhost even though the start page is on another host.
        assertArrayEquals(new String[] {"player", "secret"}, Observed.authAnswer(webView, "localhost"));

        // Finishing this page makes the client run JavaScript that hands the page text to
        // window.interface.setText, and it closes the dialog.
        client.onPageFinished(webView, "https://accounts.example.org/done?token=abc");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.interface.setText("));
        assertFalse(dialog.isShowing());

        // The page calls the interface as a WebView lets it: only methods marked @JavascriptInterface.
        Object pageInterface = shadowOf(webView).getJavascriptInterface("interface");
        Method setText = pageInterface.getClass().getMethod("setText", String.class);
        assertTrue(setText.isAnnotationPresent(JavascriptInterface.class));
        // The interface class need not be public, so reflection has to be allowed through.
        setText.setAccessible(true);
        // Whatever string the page passes reaches the game unchanged as googleAuthCallback.
        setText.invoke(pageInterface, "eyJhdXRoIjoib2sifQ==");
        assertEquals(List.of("googleAuthCallback eyJhdXRoIjoib2sifQ=="), Observed.log("game"));
    }

    @Test
    public void shareShowsChooserOrToastWhenNothingCanShare() {
        // share wraps an ACTION_SEND text/plain intent, with the subject and text as given, in a
        // chooser.
        Solritro.share("My level", "solritro://level?id=3");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My level", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("solritro://level?id=3", send.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the chooser, so share shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Solritro.share("My level", "solritro://level?id=3");
        assertEquals("Oops.  We were unable to share this project.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedImageIsScaledToFitAndWrittenAsPng() throws Exception {
        // A 3000x2000 image is cut to width 400 and height 2000*400/3000 = 266.67, truncated to
        // 266; a 300x200 image is already within that bound, so it keeps its size and is not
        // enlarged.
        assertArrayEquals(new int[] {400, 266}, pick(3000, 2000, new File(activity.getCacheDir(), "big.png")));
        assertArrayEquals(new int[] {300, 200}, pick(300, 200, new File(activity.getCacheDir(), "small.png")));
        // Each written image tells the game imagePicked true.
        assertEquals(List.of("imagePicked true", "imagePicked true"), Observed.log("game"));
    }

    @Test
    public void pickFailsOnWriteErrorOrNoImageAndCancelGivesNoCallback() throws Exception {
        // The output folder does not exist, so the write fails: no file is made and the game hears
        // imagePicked false.
        assertNull(pick(300, 200, new File(activity.getCacheDir(), "missing/dir/out.png")));
        assertEquals(List.of("imagePicked false"), Observed.log("game"));

        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // With invalid data refused, the shadow decoder returns null for the text file instead of
        // a fake bitmap, so the pick fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Solritro.pickImage(new File(activity.getCacheDir(), "out.png").getPath());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(List.of("imagePicked false", "imagePicked false"), Observed.log("game"));

        Solritro.pickImage(new File(activity.getCacheDir(), "out.png").getPath());
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick adds no line, so the log still holds only the two failures.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("imagePicked false", "imagePicked false"), Observed.log("game"));
    }

    @Test
    public void deviceQueriesFollowFeatureAndActiveNetwork() {
        // supportsBTLE reads the package manager's Bluetooth LE feature on each call.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(Solritro.supportsBTLE());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(Solritro.supportsBTLE());

        // Robolectric starts with a connected active network; with no active network at all,
        // isConnected answers false.
        assertTrue(Solritro.isConnected());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Solritro.isConnected());
    }

    @Test
    public void versionsComeFromTheManifest() {
        // Both come back as strings: the manifest's versionCode and its versionName.
        assertEquals("1", Solritro.getBuildVersion());
        assertEquals("1.0", Solritro.getProductDisplayVersion());
    }

    /**
     * The newest content child is taken as the layer and the WebView as its first child, so the
     * layer's layout has to keep that order.
     */
    private static WebView openWebView(ViewGroup content, String url) {
        Solritro.openWebView(url);
        ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (WebView) layer.getChildAt(0);
    }

    /** Picks a width x height image through the picker; gives the written PNG's size, or null. */
    private int[] pick(int width, int height, File out) throws Exception {
        // The source is a real PNG in the cache, handed back through a file Uri the way a gallery
        // would return it.
        File source = new File(activity.getCacheDir(), "source.png");
        try (FileOutputStream stream = new FileOutputStream(source)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Solritro.pickImage(out.getPath());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be ACTION_PICK on the external images collection.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // No output file means the write failed; the caller then checks the game log.
        if (!out.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is decoded from the PNG, not its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }
}
