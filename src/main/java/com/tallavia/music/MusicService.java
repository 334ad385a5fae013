/*
 * Runs a foreground media-playback service that shows track state sent from the app's page in a
 * notification and a MediaSession, and passes user controls back to the page as JavaScript.
 * Callers start it with extras (title, artist, album, playing, fav, pos, dur, art path).
 * onStartCommand merges those extras into fields, reposts the foreground notification, refreshes
 * the session and takes or drops a partial wake lock. Notification buttons broadcast ACT_CTRL to
 * the receiver registered in onCreate, while media-button and transport callbacks call toJs
 * directly; both paths end in js(). While playing, removal from recents or a destroy not flagged
 * by destroyedByUser schedules a restart after 1200 ms.
 */
package com.tallavia.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public class MusicService extends Service {
    public static final String CHANNEL = "peace_playback";
    public static final int NOTI_ID = 2026;

    public static final String ACT_CTRL = "peace.ctrl";
    public static final String A_PLAY = "play";
    public static final String A_PAUSE = "pause";
    public static final String A_NEXT = "next";
    public static final String A_PREV = "prev";
    public static final String A_FAV = "fav";

    /**
     * These fields hold the last values received; an extra missing from a later start intent keeps
     * the earlier value.
     */
    private String title = "PEACE MUSIC";
    private String artist = "";
    private String album = "";
    private Bitmap art;
    private boolean playing = false;
    private boolean fav = false;
    private long pos = 0, dur = 0;

    private MediaSession session;
    private BroadcastReceiver rec;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    /** 为 true 时销毁后不再自重启；MainActivity.stopService 停止服务前置位，下次 onCreate 复位 */
    static boolean destroyedByUser = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared on every creation, so a flag set before the previous stop only suppresses that
        // one self-restart.
        destroyedByUser = false;
        rec = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // A null intent or a missing "a" extra reaches handleAction as "" or null, which
                // matches no action and is dropped.
                handleAction(i == null ? "" : i.getStringExtra("a"));
            }
        };
        IntentFilter f = new IntentFilter(ACT_CTRL);
        try {
            // From API 33 a dynamic receiver must declare exported or not. Not exported limits it
            // to the app's own broadcasts, which is what ctrl() sends because it sets the package.
            // If registration fails the error is swallowed and notification buttons do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(rec, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(rec, f);
        } catch (Throwable ignore) {}

        // If session setup throws, session stays null; updateSession then returns early and the
        // notification is built without MediaStyle.
        try {
            session = new MediaSession(this, "PEACE MUSIC");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { toJs(A_PLAY); }
                @Override public void onPause() { toJs(A_PAUSE); }
                @Override public void onStop() { toJs(A_PAUSE); }
                // Play-from-id and play-from-search ignore their arguments and act as plain play.
                // Fast-forward and rewind change track instead of seeking.
                @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { toJs(A_PLAY); }
                @Override public void onPlayFromSearch(String query, Bundle extras) { toJs(A_PLAY); }
                @Override public void onSkipToNext() { toJs(A_NEXT); }
                @Override public void onSkipToPrevious() { toJs(A_PREV); }
                @Override public void onFastForward() { toJs(A_NEXT); }
                @Override public void onRewind() { toJs(A_PREV); }
                // Session positions are milliseconds but the page receives whole seconds,
                // truncated: 12345 ms becomes pos:12.
                @Override public void onSeekTo(final long p) { js("window._nativeCmd({type:'seek',pos:" + (p/1000) + "})"); }
            });
            session.setActive(true);
        } catch (Throwable ignore) { session = null; }
    }

    private void handleAction(String a) {
        // Only these five action strings do anything; any other value is ignored.
        if (A_PLAY.equals(a) || A_PAUSE.equals(a) || A_NEXT.equals(a) || A_PREV.equals(a)) toJs(a);
        else if (A_FAV.equals(a)) js("window._nativeCmd('fav')");
    }
    private void toJs(String a) { js("window._nativeCmd('" + a + "')"); }
    /**
     * Broadcast and session callbacks are posted to the main looper before touching MainActivity.
     * The command is dropped, not queued, when there is no instance or ready() is false.
     */
    private void js(final String code) {
        main.post(new Runnable() { public void run() {
            MainActivity inst = MainActivity.inst;
            if (inst != null && inst.ready()) inst.runJs(code);
        }});
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // After a sticky restart the intent is null, so the service shows its defaults ("PEACE
            // MUSIC", paused) until the page sends a new start.
            title = opt(intent, "title", title);
            artist = opt(intent, "artist", artist);
            album = opt(intent, "album", album);
            playing = intent.getBooleanExtra("playing", playing);
            fav = intent.getBooleanExtra("fav", fav);
            pos = intent.getLongExtra("pos", pos);
            long d = intent.getLongExtra("dur", dur);
            // Duration changes only when the value is positive, so 0 or a missing extra keeps the
            // last known length.
            if (d > 0) dur = d;
            String artPath = intent.getStringExtra("art");
            // An empty or missing path keeps the current art. A file that cannot be decoded makes
            // decodeFile return null, which clears the art.
            if (artPath != null && !artPath.equals("")) {
                try { art = BitmapFactory.decodeFile(artPath); } catch (Throwable ignore) {}
            }
        }
        try {
            // API 34 requires the foreground type to be passed. If that call throws, the
            // two-argument form is tried once more.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTI_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTI_ID, buildNotification());
        } catch (Throwable t) { try { startForeground(NOTI_ID, buildNotification()); } catch (Throwable ignore) {} }

        if (session != null) {
            try { session.setActive(true); } catch (Throwable ignore) {}
        }
        updateSession();
        syncWakeLock();
        return START_STICKY;
    }

    /** 播放中持有 WakeLock，停止时释放 */
    private void syncWakeLock() {
        try {
            if (playing) {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "peace:playback");
                    // Not reference counted, so one release undoes any number of acquires; the
                    // isHeld checks keep acquire and release paired.
                    wakeLock.setReferenceCounted(false);
                }
                if (!wakeLock.isHeld()) wakeLock.acquire();
            } else {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            }
        } catch (Throwable ignore) {}
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The service is restarted only while playing; a paused task is allowed to go away.
        if (playing) restartSelf();
    }

    private void restartSelf() {
        main.postDelayed(new Runnable() { public void run() {
            // Playing is checked again when the delay fires, so a pause within 1200 ms cancels the
            // restart.
            if (!playing) return;
            try {
                Intent i = new Intent(MusicService.this, MusicService.class);
                // From API 26 the service is started as a foreground service, and onStartCommand
                // then calls startForeground as required.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
            } catch (Throwable ignore) {}
        }}, 1200);
    }

    /**
     * Returns the fallback only when the extra is absent; an empty string is kept as a real value.
     */
    private String opt(Intent i, String k, String fb) {
        String v = i.getStringExtra(k);
        return v != null ? v : fb;
    }

    private void updateSession() {
        if (session == null) return;
        MediaMetadata.Builder b = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
        if (art != null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        session.setMetadata(b.build());

        // Playback speed is 1 while playing and 0 when paused, so controllers stop advancing the
        // position while paused.
        PlaybackState.Builder sb = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_SEEK_TO)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, pos, playing ? 1f : 0f);
        // When the duration is known, the whole track is reported as buffered.
        if (dur > 0) sb.setBufferedPosition(dur);
        session.setPlaybackState(sb.build());
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build; creating a channel whose id already exists does not add a
            // second channel.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "PEACE MUSIC 后台播放", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("后台播放与媒体控制");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 1, intent, flags());

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // Actions are added in this order: fav, previous, play/pause, next, queue.
        // setShowActionsInCompactView refers to them by position, 0 to 4, so reordering here
        // changes the compact view. The queue action only opens the activity.
        b.setSmallIcon(fav ? R.drawable.ic_star_on : R.drawable.ic_star_off).setContentTitle(title).setContentText(artist)
         .setContentIntent(open).setOngoing(playing).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_LOW)
         .setCategory(Notification.CATEGORY_TRANSPORT).setVisibility(Notification.VISIBILITY_PUBLIC)
         .addAction((fav ? R.drawable.ic_star_on : R.drawable.ic_star_off), fav ? "已喜爱" : "喜爱", ctrl(A_FAV, 6))
         .addAction(R.drawable.ic_prev, "上一首", ctrl(A_PREV, 5))
         .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play, playing ? "暂停" : "播放", ctrl(playing ? A_PAUSE : A_PLAY, 2))
         .addAction(R.drawable.ic_next, "下一首", ctrl(A_NEXT, 4))
         .addAction(R.drawable.ic_queue, "播放列表", open);
        if (art != null) b.setLargeIcon(art);
        if (session != null) {
            b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2, 3, 4));
        }
        return b.build();
    }
    /**
     * API 31 and later require a mutability flag. UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent.
     */
    private int flags() { return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; }
    /**
     * Every control broadcast uses the same action and differs only in its extra, which plays no
     * part in PendingIntent matching. Distinct request codes (6, 5, 2, 4, and 1 for the activity)
     * keep the buttons from collapsing into one.
     */
    private PendingIntent ctrl(String action, int requestCode) {
        Intent i = new Intent(ACT_CTRL).setPackage(getPackageName());
        i.putExtra("a", action);
        return PendingIntent.getBroadcast(this, requestCode, i, flags());
    }

    @Override public void onDestroy() {
        try { unregisterReceiver(rec); } catch (Throwable ignore) {}
        if (session != null) { try { session.release(); } catch (Throwable ignore) {} }
        if (wakeLock != null) { try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignore) {} wakeLock = null; }
        // 仍在播放且非用户主动销毁 → 自重启
        if (playing && !destroyedByUser) restartSelf();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
