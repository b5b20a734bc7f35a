/*
 * Launches Solritro as the launcher would and checks what the start produces: the engine view as
 * the first content child with its EGL config sizes, full-screen system UI flags that are set
 * again when focus returns, the certs asset copied into app storage, and a Flurry session that
 * starts on launch and ends on stop. A second test checks deep links, both from the launch intent
 * and from a later one.
 */
package com.solritro.SolritroPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Immersive sticky full screen laid out under the hidden bars; the content view must carry
     * exactly this set.
     */
    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void launchShowsFullScreenEngineViewInstallsCertsAndTracksSession() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Solritro> controller = Robolectric.buildActivity(Solritro.class, launcher).setup();
        Solritro activity = controller.get();

        // iPackageVersion is set from the expansion_version resource during launch.
        assertEquals(activity.getResources().getInteger(R.integer.expansion_version), activity.iPackageVersion);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View engineView = content.getChildAt(0);
        assertTrue(engineView instanceof Cocos2dxGLSurfaceView);
        // GLSurfaceView keeps its config chooser in a private field, so reading it through
        // reflection shows what the engine view asked for.
        Field chooserField = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
        chooserField.setAccessible(true);
        Object chooser = chooserField.get(engineView);
        // Red 5, green 6 and blue 5 bits, no alpha, 16 depth bits and 8 stencil bits.
        assertArrayEquals(new int[] {5, 6, 5, 0, 16, 8}, new int[] {size(chooser, "mRedSize"), size(chooser, "mGreenSize"),
                size(chooser, "mBlueSize"), size(chooser, "mAlphaSize"), size(chooser, "mDepthSize"), size(chooser, "mStencilSize")});

        assertEquals(FULL_SCREEN, content.getSystemUiVisibility());
        // The flags are cleared, and regaining window focus must then put all of them back.
        content.setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        assertEquals(FULL_SCREEN, content.getSystemUiVisibility());

        File certs = new File(Solritro.getCertsPath());
        // getCertsPath points into the app's files folder, and the copy matches the asset byte for
        // byte.
        assertEquals(new File(activity.getFilesDir(), "certs.pem"), certs);
        try (InputStream asset = activity.getAssets().open("certs/certs.pem")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(certs.toPath()));
        }

        // Stopping ends the session; both lines carry the package name, and the start line also
        // carries the API key string as it is configured.
        controller.pause().stop();
        assertEquals(List.of("startSession com.solritro.SolritroPlayer YOUR_FLURRY_API_KEY",
                "endSession com.solritro.SolritroPlayer"), Observed.log("FlurryAgent"));
    }

    @Test
    public void deepLinkIsKeptAtLaunchAndWhenItArrivesLater() {
        // A VIEW intent at launch becomes the open URL, and a later one delivered through
        // onNewIntent replaces it.
        ActivityController<Solritro> controller = Robolectric.buildActivity(Solritro.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("solritro://level?id=3"))).setup();
        assertEquals("solritro://level?id=3", Solritro.getOpenUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solritro://shop")));
        assertEquals("solritro://shop", Solritro.getOpenUrl());
    }

    /**
     * Reads one private int field of the chooser by name.
     */
    private static int size(Object chooser, String name) throws Exception {
        Field field = chooser.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(chooser);
    }
}
