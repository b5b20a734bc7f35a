/*
 * Hosts the game's Cocos2d-x activity and the Java side of its native code: static methods use the
 * activity stored in sActivityContext to handle orientation, analytics, DES encryption, sharing,
 * external links, an in-app asset web view and a web sign-in dialog. onCreate has to run before
 * any of them, since it stores that activity and records a deep link from the launch intent, which
 * getOpenUrl later returns. setSupportedRotation remembers the last orientation policy in
 * lastOrientation so setRotationLock can restore it, and onConfigurationChanged reports each
 * rotation to native code. Web view and dialog work is posted to the UI thread and reports back
 * through native scene and auth callbacks.
 */
package com.solritro.SolritroPlayer;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solritro.util.SolritroCocos2dxActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Solritro extends SolritroCocos2dxActivity
{
    /**
     * Loads the native "game" library when the class is loaded, so it is in place before any
     * native method declared on this class can be called.
     */
    static
    {
        System.loadLibrary("game");
    }

    /**
     * The orientation policy last chosen by setSupportedRotation; setRotationLock(false) restores
     * it. It starts as sensor landscape until native code requests otherwise.
     */
    private static int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    private static ValueAnimator mHideAnim = null;
    private static View mContentView;

    // store the deep link url
    private String mOpenUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate runs, so anything that reads it while the superclass is
        // being created already sees the resource value.
        iPackageVersion = getResources().getInteger(R.integer.expansion_version);
        super.onCreate(savedInstanceState);
        // The static methods below all depend on this reference, so they must not be called before
        // onCreate has reached this point.
        sActivityContext = this;
        // Sends the launch intent through the same path as later intents, so a deep link that
        // started the app is captured too.
        onNewIntent(getIntent());
    }

    public static String getCertsPath()
    {
        // The file sits in the app's private files directory. Reaching it needs sActivityContext,
        // so calling this before onCreate fails.
        File path = sActivityContext.getFilesDir();
        File certFile = new File(path, CERT_FILE);
        return certFile.getAbsolutePath();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Starting the analytics session here and ending it in onStop ties it to the time the
        // activity is visible.
        FlurryAgent.onStartSession(sActivityContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(sActivityContext);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        String action = intent.getAction();
        String data = intent.getDataString();
        // Only VIEW intents that carry data replace mOpenUrl. Any other intent leaves the
        // previously stored link untouched.
        if (Intent.ACTION_VIEW.equals(action) && data != null)
        {
            mOpenUrl = data;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /*
     * Activity initialization
     */
    @Override
    public int getRootId() { return android.R.id.content; }

    /**
     * These ids tell the superclass which layout, web view and dismiss button to inflate and look
     * up.
     */
    @Override
    public int getLayoutId() { return R.layout.auth; }

    @Override
    public int getWebViewId() { return R.id.auth_webview; }

    @Override
    public int getDismissId() { return R.id.auth_dismiss; }

    @Override
    public void init()
    {
        super.init();
        // Kept in a static field so onWindowFocusChanged can apply the same system UI flags again.
        mContentView = findViewById(android.R.id.content);
        // KitKat and later get sticky immersive mode, with both bars hidden and layout under them.
        // Ice Cream Sandwich to Jelly Bean can only dim the bars. Older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mContentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again each time focus returns, because the system can clear them
        // while the window is unfocused, for example behind a dialog.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mContentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    public Cocos2dxGLSurfaceView onCreateView()
    {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGB565 without alpha, 16-bit depth, 8-bit stencil
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    // nFlag bits: 1 and 2 are the portrait orientations, 4 and 8 the landscape ones
    public static void setSupportedRotation(int nFlag) {
        // The all-four check has to come first, because 15 would also match both tests below.
        // Example: 15 gives sensor, 3 gives sensor portrait, 12 or 13 gives sensor landscape, and
        // 5 (one portrait bit and one landscape bit) falls through to unspecified.
        if ((nFlag & (1 | 2 | 4 | 8)) == (1 | 2 | 4 | 8)) {
            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            ((Activity) sActivityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if ((nFlag & (1 | 2)) == (1 | 2)) {
            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            ((Activity)sActivityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if ((nFlag & (4 | 8)) == (4 | 8)) {
            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            ((Activity)sActivityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            ((Activity)sActivityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void setRotationLock(boolean set)
    {
        if (set) {
            // Locking pins the screen to whatever rotation it shows right now. Example: a device
            // turned to ROTATION_270 is locked to reverse landscape, and ROTATION_0 or any unknown
            // value is locked to portrait.
            int currentRotation = ((WindowManager) sActivityContext.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int newOrientation;
            switch (currentRotation) {
                case Surface.ROTATION_90:
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            ((Activity)sActivityContext).setRequestedOrientation(newOrientation);
        } else {
            ((Activity)sActivityContext).setRequestedOrientation(lastOrientation);
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // orientation flags passed to native code, same bits as setSupportedRotation
        int deviceOrientation;
        // Example: a device at ROTATION_90 sends 4, together with the display's current width and
        // height in pixels.
        switch (display.getRotation()) {
            case Surface.ROTATION_0: // Portrait
                deviceOrientation = 1;
                break;
            case Surface.ROTATION_90: // Landscape, left edge at top
                deviceOrientation = 4;
                break;
            case Surface.ROTATION_180: // Portrait, upside down
                deviceOrientation = 2;
                break;
            case Surface.ROTATION_270: // Landscape, right edge at top
            default:
                deviceOrientation = 8;
                break;
        }

        Point size = new Point();
        display.getSize(size);
        nativeOrientationChange(deviceOrientation, size.x, size.y);
    }

    public static String getUUID()
    {
        // A fresh random value is generated on every call, so callers that need a stable id must
        // store it themselves.
        return UUID.randomUUID().toString();
    }

    public static String getOpenUrl()
    {
        // Returns null before onCreate, and also when no VIEW intent with data has arrived. The
        // link is never cleared, so repeated calls return the same URL.
        if (sActivityContext == null) return null;
        return ((Solritro)sActivityContext).mOpenUrl;
    }

    public static void logEvent(String eventName)
    {
        FlurryAgent.logEvent(eventName);
    }

    public static void logEvent(String eventName, String[] params)
    {
        Map<String, String> values = new HashMap<String, String>();
        // params is read as alternating key and value. An odd trailing element is dropped, and a
        // repeated key keeps its last value. Example: five entries give two pairs, and params[4]
        // is ignored.
        for (int i = 0; i < params.length / 2; i++)
        {
            values.put(params[i*2], params[i*2+1]);
        }
        FlurryAgent.logEvent(eventName, values);
    }

    /**
     * Builds a DES key from the first eight bytes of byKey and encrypts the UTF-8 bytes of sData
     * using the provider's default mode and padding. Any failure, such as a key shorter than eight
     * bytes, is swallowed and null is returned.
     */
    public static byte[] encrypt(String sData, byte[] byKey) {
        byte[] dataToSend = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(byKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] bindata = sData.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            dataToSend = cipher.doFinal(bindata);
        } catch (Exception e) {
        }

        return dataToSend;
    }

    /**
     * Decrypts raw DES blocks with no padding removal by the cipher. On any failure it logs the
     * error and returns the empty string, so an empty result does not tell you whether decryption
     * worked.
     */
    public static String decrypt(byte[] byData, byte[] byKey) {
        String ret = "";
        try {
            SecretKeySpec key = new SecretKeySpec(byKey, "DES/ECB/NoPadding");
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // ISO-8859-1 maps each decrypted byte to exactly one char, which keeps the length
            // equal to the byte count for the zero-stripping loop below.
            ret = new String(cipher.doFinal(byData), "ISO-8859-1");
            // strip trailing zero padding
            int iPadded;
            // Walks back from the end past zero chars. Example: "AB\0\0" stops at index 1 and
            // becomes "AB". A string made only of zeros ends with iPadded at -1 and becomes empty.
            for (iPadded = ret.length() - 1; iPadded >= 0 && ret.charAt(iPadded) == 0; iPadded -= 1);
            if (iPadded < ret.length() - 1) {
                ret = ret.substring(0, iPadded + 1);
            }

        } catch (Exception err) {
            Log.e("", "******************** error");
            err.printStackTrace();
        }
        return ret;
    }

    public static void openURL(String url)
    {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // ActivityNotFoundException is not caught here, so a URL that no app can handle throws to
        // the caller.
        sActivityContext.startActivity(i);
    }

    public static void openWebView(final String url)
    {
        Solritro solritro = (Solritro) sActivityContext;
        // All view work is posted to the UI thread, because views can only be created and changed
        // there.
        solritro.runOnUiThread(new Runnable()
        {
            private WebView mWebView;
            private LinearLayout mWebLayout;
            private Button mDismiss;

            @Override
            public void run()
            {
                CookieSyncManager.createInstance(sActivityContext);
                CookieManager cookieManager = CookieManager.getInstance();
                // Every open starts with an empty cookie store, so no session carries over from an
                // earlier web view or sign-in dialog.
                cookieManager.removeAllCookie();

                mWebLayout = new LinearLayout(sActivityContext);
                mWebLayout.setBackgroundColor(Color.BLACK);
                // A full-screen black layout is added on top of the game's content. It stays until
                // one of the navigation pages below removes it.
                solritro.addContentView(mWebLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                mWebView = new WebView(sActivityContext);
                mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mWebLayout.addView(mWebView);

                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        boolean consumed = false;
                        // Links ending in back, home or settings pages close the overlay. Each
                        // first removes and destroys the web view, then tells native code which
                        // scene to show, and finally detaches the layout from its parent.
                        if (url.endsWith("back.html"))
                        {
                            mWebLayout.removeView(mWebView);
                            mWebView.destroy();
                            nativePopScene();
                            ((ViewGroup) mWebLayout.getParent()).removeView(mWebLayout);
                            consumed = true;
                        }
                        else if (url.endsWith("home.html"))
                        {
                            mWebLayout.removeView(mWebView);
                            mWebView.destroy();
                            nativeHomeScene();
                            ((ViewGroup) mWebLayout.getParent()).removeView(mWebLayout);
                            consumed = true;
                        }
                        else if (url.endsWith("settings.html"))
                        {
                            mWebLayout.removeView(mWebView);
                            mWebView.destroy();
                            nativeSettingsScene();
                            ((ViewGroup) mWebLayout.getParent()).removeView(mWebLayout);
                            consumed = true;
                        }
                        else if ( url.startsWith("http") || url.startsWith("mailto") )
                        {
                            Uri uri = Uri.parse(url);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                sActivityContext.startActivity(i);
                            } catch (ActivityNotFoundException ex) {
                            }
                            consumed = true;
                        }
                        return consumed;
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler handler, String host, String realm)
                    {
                        // Every HTTP auth challenge, whatever the host or realm, is answered with
                        // the same fixed credentials.
                        handler.proceed("YOUR_AUTH_USER", "YOUR_AUTH_PASSWORD");
                    }
                });

                String asset = "file:///android_asset/" + url;
                mWebView.loadUrl(asset);
            }
        });
    }

    /**
     * Holds the most recent sign-in dialog. Each googAuth call replaces it, and onPageFinished
     * dismisses whichever dialog it holds at that time.
     */
    private static Dialog authDialog;
    public static void googAuth(final String authPath, final String authUname, final String authPwd)
    {
        Solritro solritro = (Solritro) sActivityContext;
        solritro.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                authDialog = new Dialog(sActivityContext);
                authDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                authDialog.setContentView(R.layout.auth_dialog);

                CookieSyncManager.createInstance(sActivityContext);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();

                WebView webview = (WebView) authDialog.findViewById(R.id.authwebview);
                webview.getSettings().setJavaScriptEnabled(true);
                class TextInterface
                {
                    @android.webkit.JavascriptInterface
                    public void setText(String content)
                    {
                        nativeGoogleAuthCallback(content);
                    }
                }
                // Exposes setText to page scripts as window.interface. This is the only way the
                // token page's text reaches nativeGoogleAuthCallback.
                webview.addJavascriptInterface(new TextInterface(), "interface");

                webview.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap icon)
                    {
                        super.onPageStarted(view, url, icon);
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler handler, String host, String realm)
                    {
                        // An empty user name cancels the challenge instead of sending blank
                        // credentials.
                        if (authUname.length() > 0) {
                            handler.proceed(authUname, authPwd);
                        } else {
                            handler.cancel();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        // Once a loaded URL contains "?token=", the page's visible body text is
                        // sent to native code and the dialog is closed. Pages before that point
                        // only navigate.
                        if (url.contains("?token="))
                        {
                            // hand the page body to native code through the JS interface
                            view.loadUrl("javascript:window.interface.setText(document.getElementsByTagName('body')[0].innerText);");
                            authDialog.dismiss();
                        }
                    }
                });

                // Credentials are stored for one host and realm only when a user name was given,
                // matching the rule in onReceivedHttpAuthRequest.
                if (authUname.length() > 0)
                    webview.setHttpAuthUsernamePassword("dev.example", "Restricted", authUname, authPwd);
                webview.loadUrl(authPath);
                authDialog.show();
                authDialog.setCancelable(true);
            }
        });
    }

    public static void share(String sTitle, String sDeepLinkUrl)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sDeepLinkUrl);
        try {
            // The chooser lets the user pick the sharing app. If no app can receive plain text, a
            // toast is shown instead of an exception being thrown.
            sActivityContext.startActivity(Intent.createChooser(shareIntent, "Share project using..."));
        } catch(ActivityNotFoundException ex) {
            Toast.makeText(sActivityContext, "Oops.  We were unable to share this project.", Toast.LENGTH_SHORT).show();
        }
    }
}
