/*
 * Runs two launches in one test to check the first-start flow and that it happens once. The first
 * launch loads the site into the WebView with the PMAndroid bridge, asks to ignore battery
 * optimisations, shows a dialog and requests permission to read audio. Granting that permission
 * then makes the page rescan. The second launch shows neither prompt again.
 */
package com.tallavia.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starting the app from the launcher. */
public class StartTest extends AppTest {
    @Test public void launcherStartLoadsThePageAndAsksOnceOnFirstStart() {
        launch();
        assertEquals("https://cloud-host.example/music/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("PMAndroid"));
        Intent battery = started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals("package:com.tallavia.music", battery.getDataString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // 1001 is passed as the request code of the audio permission result; the grant reaches the
        // page only after the looper idles.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
            new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(js().contains("window._onNativeScan()"));

        // Clearing the dialog shadow lets the null check below prove the second launch opened no
        // dialog.
        ShadowAlertDialog.reset();
        launch();
        assertNull(started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
