/*
 * Drives the activity's page-facing behaviour under Robolectric: the battery guide dialog, offline
 * serving from cache and assets, local audio with byte ranges, link routing, the file picker,
 * bridge calls, insets, theme, lifecycle hooks and back handling. Each test launches first, then
 * calls the WebViewClient, WebChromeClient or bridge taken from the shadow WebView. It checks the
 * intents started, the responses returned or the JavaScript evaluated.
 */
package com.tallavia.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** What MainActivity does for the page. */
public class PageTest extends AppTest {
    /**
     * Files made here sit outside the app's files directory, which is how the tests tell outside
     * files from the app's own.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends a request through the page's WebViewClient the way the WebView would; a null range
     * leaves out the Range header, so one helper covers whole and partial reads. A null result
     * means the client declined and the WebView would load the URL itself.
     */
    WebResourceResponse get(String url, String range) {
        WebViewClient c = shadowOf(web).getWebViewClient();
        return c.shouldInterceptRequest(web, request(url, range == null ? null : Collections.singletonMap("Range", range)));
    }

    /**
     * ISO-8859-1 maps each byte to one char, so bodies compare byte for byte without decoding
     * loss.
     */
    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Presses the positive button of the most recent dialog and runs posted work, so the intent
     * that button fires can be read afterwards.
     */
    AlertDialog clickSettings() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        started("-");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /**
     * A manufacturer the guide recognises gets a brand-specific title and that brand's autostart
     * screen; an unknown one falls back to the generic title and the app-details settings page.
     */
    @Test public void guideFollowsTheBrandAndOpensAgainOnRequest() throws Exception {
        ShadowBuild.setManufacturer("Redmi");
        launch();
        AlertDialog d = clickSettings();
        assertTrue(shadowOf(d).getTitle().toString().contains("小米"));
        Intent brand = started(null);
        assertEquals("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            brand.getComponent().flattenToString());

        ShadowBuild.setManufacturer("Acme");
        // Resetting the dialog shadow makes sure the dialog clicked next is the one
        // openBatteryGuide opened, not the launch dialog.
        ShadowAlertDialog.reset();
        bridge("openBatteryGuide");
        idle();
        d = clickSettings();
        assertTrue(shadowOf(d).getTitle().toString().contains("当前设备"));
        assertEquals("package:com.tallavia.music", started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
    }

    @Test public void offlinePageComesFromTheCacheThenTheAssets() throws Exception {
        launch();
        // Clearing the active network makes the device look offline to the interceptor.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A file under webcache/ at the URL's path after the music prefix is served first; the
        // ?v=2 query plays no part in finding it.
        File cached = new File(activity.getFilesDir(), "webcache/css/app.css");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "body{}".getBytes());
        WebResourceResponse r = get("https://cloud-host.example/music/css/app.css?v=2", null);
        assertEquals("text/css", r.getMimeType());
        assertEquals("body{}", body(r));

        // The site root has no cached copy here, so it comes from the packaged assets.
        r = get("https://cloud-host.example/music/", null);
        assertEquals("text/html", r.getMimeType());
        assertTrue(body(r).contains("PEACE MUSIC"));

        // API calls and paths that climb out with .. are not intercepted.
        assertNull(get("https://cloud-host.example/music/api/list", null));
        assertNull(get("https://cloud-host.example/music/../css/app.css", null));
    }

    @Test public void localAudioIsServedWholeOrByRange() throws Exception {
        launch();
        File f = tmp.newFile("song.flac");
        Files.write(f.toPath(), "0123456789".getBytes());
        String url = "https://local.music" + f.getAbsolutePath();
        WebResourceResponse r = get(url, null);
        assertEquals(200, r.getStatusCode());
        assertEquals("audio/flac", r.getMimeType());
        assertEquals("0123456789", body(r));

        // The range is inclusive: bytes=2-5 gives four bytes, offsets 2 to 5 of the ten-byte file,
        // reported with total length 10 and status 206.
        r = get(url, "bytes=2-5");
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 2-5/10", r.getResponseHeaders().get("Content-Range"));
        assertEquals("2345", body(r));
        // A suffix range takes the last three bytes: 10 - 3 = 7, so the reported span is 7-9.
        r = get(url, "bytes=-3");
        assertEquals("bytes 7-9/10", r.getResponseHeaders().get("Content-Range"));
        assertEquals("789", body(r));

        // A file inside the app's files directory is refused even on the local host, and the same
        // outside path is refused on any other host.
        File inside = new File(activity.getFilesDir(), "secret.flac");
        Files.write(inside.toPath(), "x".getBytes());
        assertNull(get("https://local.music" + inside.getAbsolutePath(), null));
        assertNull(get("https://other.example" + f.getAbsolutePath(), null));
    }

    @Test public void onlyOutsideLinksLeaveTheApp() throws Exception {
        launch();
        started("-");
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Local-audio and app-site URLs stay in the WebView (false) and start nothing; anything
        // else returns true and goes out as a VIEW intent.
        assertFalse(c.shouldOverrideUrlLoading(web, request("https://local.music/sdcard/a.mp3", null)));
        assertFalse(c.shouldOverrideUrlLoading(web, request("https://cloud-host.example/music/x", null)));
        assertNull(started(Intent.ACTION_VIEW));
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://example.org/page", null)));
        assertEquals("https://example.org/page", started(Intent.ACTION_VIEW).getDataString());
        // The app host appearing only in a query string does not make a link same-site, and a
        // third-party music link also leaves the app.
        for (String away : new String[]{"https://example.org/share?from=cloud-host.example", "https://music.163.com/song?id=1"}) {
            assertTrue(away, c.shouldOverrideUrlLoading(web, request(away, null)));
            assertEquals(away, started(Intent.ACTION_VIEW).getDataString());
        }
        // The bridge's openExternal takes the same route as a clicked outside link.
        bridge("openExternal", "https://example.org/other");
        assertEquals("https://example.org/other", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test public void filePickerHandsThePickOrNullBack() throws Exception {
        launch();
        final List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        // Only createIntent matters to the activity here; the other getters are filled to satisfy
        // the abstract class.
        WebChromeClient.FileChooserParams fp = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"audio/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri pick = Uri.parse("content://media/external/audio/7");
        // Returning true tells the WebView the callback will be answered; an OK result with data
        // hands back a one-element array.
        assertTrue(chrome.onShowFileChooser(web, cb, fp));
        shadowOf(activity).receiveResult(chooser(), Activity.RESULT_OK, new Intent().setData(pick));
        assertArrayEquals(new Uri[]{pick}, got.get(0));

        // A cancel still answers the callback, with null, so the second entry in the list is null.
        assertTrue(chrome.onShowFileChooser(web, cb, fp));
        shadowOf(activity).receiveResult(chooser(), Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
    }

    /**
     * Walks the activities started for result and returns the first with request code 2001, the
     * chooser's code; each one walked is taken off the queue.
     */
    Intent chooser() {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (r.requestCode == 2001) return r.intent;
        throw new AssertionError("no chooser started");
    }

    @Test public void readLocalBase64OnlyReadsOutsideFiles() throws Exception {
        launch();
        File f = tmp.newFile("a.lrc");
        Files.write(f.toPath(), "hi".getBytes());
        // The file comes back as Base64, so "hi" gives aGk=; a missing file and a file in the
        // app's own directory both give the empty string.
        assertEquals("aGk=", bridge("readLocalBase64", f.getAbsolutePath()));
        assertEquals("", bridge("readLocalBase64", tmp.getRoot() + "/none.lrc"));
        File inside = new File(activity.getFilesDir(), "a.lrc");
        Files.write(inside.toPath(), "hi".getBytes());
        assertEquals("", bridge("readLocalBase64", inside.getAbsolutePath()));
    }

    /**
     * The night qualifier makes the system theme dark for getSystemTheme and the resume hook.
     */
    @Test @Config(qualifiers = "night-xhdpi")
    public void themeInsetsAndLifecycleReachThePage() throws Exception {
        launch();
        // Light turns on the light-status-bar flag so status icons draw dark; dark clears it.
        bridge("setTheme", "light");
        View decor = activity.getWindow().getDecorView();
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        bridge("setTheme", "dark");
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertEquals("dark", bridge("getSystemTheme"));

        // Top 48 and bottom 96 raw pixels at xhdpi (density 2) reach the page in dp, as 24 and 48.
        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
        assertTrue(js().contains("window.__pmApplySafe(24,48)"));

        // Pause and resume each call their page hooks, and resume also passes the current system
        // theme.
        controller.pause();
        assertTrue(js().contains("window._pmOnBackground()"));
        controller.resume();
        assertTrue(js().contains("window._pmOnForeground()"));
        assertTrue(js().contains("window._pmResumeHires()"));
        assertTrue(js().contains("window._pmSystemThemeChanged('dark')"));

        // ready stays false until the first onPageFinished, which also runs the boot silence hook.
        assertFalse(activity.ready());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://cloud-host.example/music/");
        assertTrue(activity.ready());
        assertTrue(js().contains("window._pmSilenceEngineOnBoot()"));
    }

    /**
     * Back is first offered to the page's _nativeBack; "true" means the page handled it and the
     * activity stays, "false" lets it finish.
     */
    @Test public void backAsksThePageFirst() {
        launch();
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window._nativeBack()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
