/*
 * Tests the device-facing parts of the app through the page bridge and Android shadows. They cover
 * MediaStore scanning, DownloadManager queuing, the self-update download and install through the
 * file provider, the provider's path limits, and the playback service's notification, media
 * session, control broadcasts and restarts. A MediaSession shadow keeps the last metadata,
 * playback state and callback the service set. A fake MediaStore provider answers one fixed row
 * and keeps the selection and sort order it was given. Update tests use the base class's TLS
 * loopback server; plain HTTP serving checks refusal.
 */
package com.tallavia.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.util.Pair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPowerManager;

/** The device side: MediaStore, downloads, self-update, UpdateProvider and MusicService. */
@Config(shadows = {AppTest.JsLog.class, DeviceTest.SessionLog.class})
public class DeviceTest extends AppTest {
    // Content URI prefix under which the provider hands out files from the update folder.
    static final String APK_URI = "content://com.tallavia.music.fileprovider/update/";

    /** The system's media session service: what the app hands its MediaSession. */
    @Implements(MediaSession.class)
    public static class SessionLog extends ShadowMediaSession {
        /**
         * Static, so values carry over between tests until overwritten.
         */
        static MediaMetadata metadata;
        static PlaybackState state;
        static MediaSession.Callback callback;
        @Implementation protected void setMetadata(MediaMetadata m) { metadata = m; }
        @Implementation protected void setPlaybackState(PlaybackState s) { state = s; }
        @Implementation protected void setCallback(MediaSession.Callback cb) { callback = cb; }
    }

    /** MediaStore's audio table as the device would answer; it keeps the query it was asked. */
    public static class MediaStoreProvider extends ContentProvider {
        static String selection, sort;
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String order) {
            // Records the query so the test can check its filter and order.
            selection = sel; sort = order;
            MatrixCursor c = new MatrixCursor(proj);
            // MatrixCursor fills columns by position, so the row must line up with the app's
            // projection: id, title, artist, album, duration, path.
            c.addRow(new Object[]{7L, "Song", "Singer", "Album", 215000L, "/sdcard/Music/song.mp3"});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void scanLocalListsMediaStoreAudio() throws Exception {
        launch();
        // With no provider registered the scan yields an empty JSON array.
        assertEquals("[]", bridge("scanLocal"));
        // Registers the fake under the media authority that MediaStore URIs use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        JSONObject song = new JSONArray((String) bridge("scanLocal")).getJSONObject(0);
        assertEquals("Song", song.getString("title"));
        assertEquals("Singer", song.getString("artist"));
        assertEquals("Album", song.getString("album"));
        assertEquals(215000, song.getLong("duration"));
        assertEquals("/sdcard/Music/song.mp3", song.getString("path"));
        // Only tracks of at least 30 seconds, newest first.
        assertEquals("duration>=30000", MediaStoreProvider.selection);
        assertEquals("date_added DESC", MediaStoreProvider.sort);
    }

    @Test public void downloadDirectQueuesACleanedName() throws Exception {
        launch();
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Backslash, slash, colon, star, question mark, quote, angle brackets and pipe each become
        // an underscore, so A\B/C:D*?"<>| turns into A_B_C_D______.
        bridge("downloadDirect", "https://dl.example/s.mp3", "tok", "A\\B/C:D*?\"<>|.mp3");
        idle();
        assertTrue(js().contains("window._nativeDownload(true)"));
        DownloadManager.Request req = dm.getRequest(0);
        // The token travels as a request header on the queued download.
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("X-PM-Token", "tok")));
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Music/PEACE-Music/A_B_C_D______.mp3"));

        bridge("downloadDirect", "https://dl.example/s.mp3", "tok", "");
        // An empty name falls back to a generated numeric one.
        assertTrue(shadowOf(dm.getRequest(1)).getTitle().toString().matches("PEACE-\\d+\\.mp3"));
        // A non-http(s) scheme is refused and the page is told false.
        bridge("downloadDirect", "ftp://dl.example/s.mp3", "tok", "x.mp3");
        idle();
        assertTrue(js().contains("window._nativeDownload(false)"));
    }

    @Test public void updateAppDownloadsChecksAndInstallsThroughTheProvider() throws Exception {
        launch();
        // The good file is 3000 bytes starting with PK; the bad routes lack PK, are only 500
        // bytes, or do not exist and answer 404.
        byte[] apk = new byte[3000];
        apk[0] = 'P'; apk[1] = 'K';
        byte[] small = new byte[500];
        small[0] = 'P'; small[1] = 'K';
        Map<String, Object[]> routes = new HashMap<>();
        routes.put("/new.apk", new Object[]{200, apk});
        routes.put("/nopk.apk", new Object[]{200, new byte[3000]});
        routes.put("/small.apk", new Object[]{200, small});
        String base = serveCloud(routes);

        bridge("updateApp", base + "/new.apk", "new.apk");
        // Waits because the download runs off the main thread; the page sees start, progress up to
        // 100, then done.
        assertTrue(awaitJs("window._nativeUpdate('done')"));
        assertTrue(js().contains("window._nativeUpdate('start')"));
        assertTrue(js().contains("window._nativeUpdate('progress',100)"));
        // The installer intent points at the provider URI rather than a file path and grants read
        // permission.
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals(APK_URI + "new.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading through the content resolver returns exactly the served bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // Each bad source must report error to the page.
        for (String bad : new String[]{"/nopk.apk", "/small.apk", "/missing.apk"}) {
            clearJs();
            bridge("updateApp", base + bad, "bad.apk");
            assertTrue(bad, awaitJs("window._nativeUpdate('error')"));
        }
        // Only the cloud host over https is trusted for an update: the same APK over plain http is refused.
        clearJs();
        // serve() gives a plain http origin with the same routes.
        bridge("updateApp", serve(routes) + "/new.apk", "new.apk");
        assertTrue(awaitJs("window._nativeUpdate('error')"));
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test public void updateProviderServesOnlyApksInTheUpdateFolder() throws Exception {
        launch();
        File update = new File(activity.getFilesDir(), "update");
        update.mkdirs();
        Files.write(new File(update, "a.txt").toPath(), new byte[]{1});
        Files.write(new File(activity.getFilesDir(), "secret.apk").toPath(), new byte[]{1});
        // Each URI must fail: a non-APK in the folder, an encoded path stepping out to an APK in
        // files, a missing APK, and a different path root.
        for (String u : new String[]{APK_URI + "a.txt", APK_URI + "..%2Fsecret.apk", APK_URI + "none.apk",
                "content://com.tallavia.music.fileprovider/other/secret.apk"}) {
            try {
                activity.getContentResolver().openFileDescriptor(Uri.parse(u), "r");
                fail(u);
            } catch (FileNotFoundException expected) {}
        }
    }

    @Test public void mediaUpdateStartsThePlaybackNotification() throws Exception {
        launch();
        // An 8x8 PNG served over loopback as the cover.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, Object[]> routes = new HashMap<>();
        routes.put("/cover.png", new Object[]{200, png.toByteArray()});
        // Position and duration go in as seconds and reach the service as milliseconds: 12.5
        // becomes 12500 and 200 becomes 200000.
        String info = new JSONObject().put("title", "Song").put("artist", "Singer").put("album", "Album")
            .put("playing", true).put("position", 12.5).put("duration", 200).put("cover", serve(routes) + "/cover.png").toString();
        bridge("mediaUpdate", info);

        // The cover is downloaded into the cache as cover.jpg and handed to the service by path.
        File cover = new File(activity.getCacheDir(), "cover.jpg");
        assertTrue(cover.length() > 0);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        assertEquals("Song", start.getStringExtra("title"));
        assertEquals("Singer", start.getStringExtra("artist"));
        assertTrue(start.getBooleanExtra("playing", false));
        assertEquals(12500, start.getLongExtra("pos", 0));
        assertEquals(200000, start.getLongExtra("dur", 0));
        assertEquals(cover.getAbsolutePath(), start.getStringExtra("art"));

        // Starts the service with the same intent to inspect its foreground notification and media
        // session.
        MusicService svc = Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", n.extras.getString(Notification.EXTRA_TEXT));
        String[] titles = new String[n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        // Five actions in this order, with the label shown while playing is true.
        assertArrayEquals(new String[]{"喜爱", "上一首", "暂停", "下一首", "播放列表"}, titles);
        assertNotNull(n.getLargeIcon());
        assertEquals("Song", SessionLog.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(200000, SessionLog.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, SessionLog.state.getState());
        assertEquals(12500, SessionLog.state.getPosition());
        // A wake lock is held while playing.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The same cover URL is not fetched twice: the server counted one hit.
        bridge("mediaUpdate", info);
        assertEquals(Integer.valueOf(1), hits.get("/cover.png"));
    }

    @Test public void controlsReachThePageOnceItHasLoaded() throws Exception {
        // Control broadcasts before onPageFinished produce no JavaScript; after it, known actions
        // become _nativeCmd calls and unknown ones are dropped.
        launch();
        Robolectric.buildService(MusicService.class).create();
        clearJs();
        activity.sendBroadcast(new Intent(MusicService.ACT_CTRL).setPackage(activity.getPackageName()).putExtra("a", "play"));
        idle();
        assertEquals("", js());   // dropped until the page has loaded
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://cloud-host.example/music/");
        String[][] sent = {{"next", "window._nativeCmd('next')"}, {"fav", "window._nativeCmd('fav')"}, {"zzz", null}};
        for (String[] s : sent) {
            clearJs();
            activity.sendBroadcast(new Intent(MusicService.ACT_CTRL).setPackage(activity.getPackageName()).putExtra("a", s[0]));
            idle();
            // The empty expectation covers the unknown action zzz.
            assertEquals(s[0], s[1] == null ? "" : s[1], js());
        }
        // A media session seek to 83500 ms reaches the page as whole seconds, 83.
        SessionLog.callback.onSeekTo(83500);
        idle();
        assertEquals("window._nativeCmd({type:'seek',pos:83})", js());
    }

    @Test public void removedTaskOrDestroyRestartsOnlyWhilePlaying() throws Exception {
        // Removing the task while playing restarts the service after 1200 ms of main-looper time,
        // not at 1199.
        ServiceController<MusicService> sc = Robolectric.buildService(MusicService.class,
            new Intent().putExtra("playing", true)).create().startCommand(0, 1);
        sc.get().onTaskRemoved(null);
        ShadowLooper.idleMainLooper(1199, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(MusicService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        sc.get().onTaskRemoved(null);
        // A later start intent saying not playing cancels the pending restart.
        sc.withIntent(new Intent().putExtra("playing", false)).startCommand(0, 2);
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Destroying while playing also schedules a restart.
        sc.withIntent(new Intent().putExtra("playing", true)).startCommand(0, 3).destroy();
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The app stopping the service on purpose: no restart even while playing.
        sc = Robolectric.buildService(MusicService.class, new Intent().putExtra("playing", true)).create().startCommand(0, 4);
        launch();
        // After the activity's private stopService has run, the following destroy starts nothing,
        // even though the last intent said playing.
        Method stop = MainActivity.class.getDeclaredMethod("stopService");
        stop.setAccessible(true);
        stop.invoke(activity);
        sc.destroy();
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
