/*
 * Plays one track at a time through a MediaPlayer with an attached Equalizer, fed from a local
 * file path or from an http(s) URL that is downloaded once into a per-id file under the cache's
 * hires folder. open releases the previous player, bumps a generation counter, then either
 * prepares at once or starts a background download. That download posts its completion to the main
 * thread and prepares only if no later open or stop has bumped the counter. Playback controls and
 * player callbacks lock on the engine and share one state string (idle, loading, ready, playing,
 * paused, ended, error). Volume, EQ gains, start position and the play request set before
 * preparation are applied in onPrepared.
 */
package com.tallavia.music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** 原生 Hi-Res 播放：MediaPlayer + 均衡器；网络音源按 id 缓存到 cache/hires。 */
public class HiResEngine {
    /**
     * Requests and abandons audio focus for the shared focus listener.
     */
    private final AudioManager am;
    /**
     * Downloads land here, one file per sanitized id; cacheSize and clearCache only walk its
     * direct entries.
     */
    private final File cacheDir;
    /**
     * Download completions are posted here so that preparation runs on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null while idle; callbacks compare against it to ignore events from a player that has since
     * been replaced.
     */
    private MediaPlayer player;
    private Equalizer eq;
    /**
     * Reported by getState; a null id is stored as an empty string.
     */
    private String id = "";
    /**
     * prepared() treats ready, playing, paused and ended as usable; idle, loading and error only
     * record intent.
     */
    private String state = "idle";
    /**
     * Seek target applied in onPrepared; seek() stores here while the player is not ready.
     */
    private int startPos = 0;
    /**
     * Set by play() and cleared by open, pause, stop and completion; onPrepared starts playback
     * only while it is set.
     */
    private boolean playWhenReady = false;
    // 音量与 EQ 设置对之后打开的曲目同样生效
    private float volume = 1f;
    private boolean eqEnabled = false;
    /**
     * Gains in dB, lowest band first; null until the first setEQ, which keeps applyEQ from
     * creating an equalizer.
     */
    private JSONArray eqGains;
    // 每次 open 加一，过期的下载完成后不再准备播放器
    private int generation = 0;

    /**
     * Any negative focus change (loss, transient loss or ducking) pauses; regaining focus does not
     * resume.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int change) {
            if (change < 0) pause();   // 失去焦点即暂停
        }
    };

    public HiResEngine(Context ctx) {
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        cacheDir = new File(ctx.getCacheDir(), "hires");
    }

    /**
     * Opens at the start of the track.
     */
    public void open(String id, String opts) throws Exception { open(id, opts, 0); }

    /** 打开曲目（不自动播放）：本地路径直接播放文件；http(s) 先查缓存，没有则后台下载后再准备。 */
    public synchronized void open(String id, String opts, int posMs) throws Exception {
        // Parsed before release, so malformed opts throw and leave the current player untouched.
        String url = new JSONObject(opts).optString("url");
        release();
        this.id = id == null ? "" : id;
        startPos = posMs;
        playWhenReady = false;
        // The download thread captures this; any later open or stop increments generation, so a
        // stale completion neither prepares nor marks error.
        final int gen = ++generation;
        state = "loading";
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // The cache key comes from the id, not the URL, so a changed query string still hits
            // the same file; e.g. id song/1 becomes song_1.
            File f = new File(cacheDir, this.id.replaceAll("[^A-Za-z0-9_-]", "_"));
            // A cached file is prepared right away on the caller's thread, with no network access.
            if (f.isFile()) prepare(f.getAbsolutePath());
            else download(url, f, gen);
        } else if (new File(url).isFile()) {
            prepare(url);
        } else {
            state = "error";
        }
    }

    /**
     * Runs the transfer on its own thread; the caller's generation decides whether the result is
     * still wanted.
     */
    private void download(final String url, final File f, final int gen) {
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            InputStream in = null; OutputStream out = null;
            // The body goes to a generation-tagged temp file and is renamed into place only when
            // complete, so a partial or overlapping download never looks like a cached track.
            File tmp = new File(f.getPath() + "." + gen + ".tmp");
            try {
                // Creates the hires folder before the temp file is opened.
                cacheDir.mkdirs();
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                // A non-2xx status, such as 404, lands in the catch block and ends as error for
                // the current generation.
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                in = c.getInputStream();
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                out.close(); in.close();
                // The rename is the commit step; on failure the temp file is deleted in the catch
                // block.
                if (!tmp.renameTo(f)) throw new IOException("rename failed");
                main.post(new Runnable() { @Override public void run() {
                    // Rechecks generation under the engine lock on the main thread, since open or
                    // stop may have run during the download.
                    synchronized (HiResEngine.this) { if (gen == generation) prepare(f.getAbsolutePath()); }
                }});
            } catch (Exception e) {
                // Closes streams, drops the partial temp file and flags error only if this
                // download still belongs to the latest open.
                try { if (out != null) out.close(); if (in != null) in.close(); } catch (IOException ignore) {}
                tmp.delete();
                synchronized (HiResEngine.this) { if (gen == generation) state = "error"; }
            } finally {
                if (c != null) c.disconnect();
            }
        }}).start();
    }

    /**
     * Publishes the new player before preparing asynchronously, so callbacks can tell it from any
     * later player; every caller holds the engine lock.
     */
    private void prepare(String path) {
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer p) {
                    synchronized (HiResEngine.this) {
                        // Ignores players that a later open or stop has already released.
                        if (p != player) return;
                        state = "ready";
                        // A start position of 0 skips the seek.
                        if (startPos > 0) p.seekTo(startPos);
                        p.setVolume(volume, volume);
                        // An equalizer failure does not block playback.
                        try { applyEQ(); } catch (Exception ignore) {}
                        if (playWhenReady) start();
                    }
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    // An ended player still counts as prepared, so play() restarts it through
                    // start().
                    synchronized (HiResEngine.this) { if (p == player) { state = "ended"; playWhenReady = false; } }
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    synchronized (HiResEngine.this) { if (p == player) state = "error"; }
                    // Returning true marks the error as handled, so the completion listener is not
                    // called for it.
                    return true;
                }
            });
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (Exception e) {
            // Setup failures such as an unreadable path end in error state without throwing to the
            // caller.
            state = "error";
        }
    }

    /** 播放器已准备好（可播放、暂停、寻道） */
    private boolean prepared() {
        // Guards every player call that needs a prepared MediaPlayer.
        return player != null && (state.equals("ready") || state.equals("playing")
            || state.equals("paused") || state.equals("ended"));
    }

    /**
     * Requests focus on each start; callers must have checked prepared().
     */
    private void start() {
        requestFocus();
        player.start();
        state = "playing";
    }

    /** 播放；仍在加载或准备时，准备好后立即开始 */
    public synchronized void play() {
        playWhenReady = true;
        if (prepared()) start();
    }

    public synchronized void pause() {
        playWhenReady = false;
        // Only a playing player is paused; ready or ended keep their state.
        if (prepared() && state.equals("playing")) {
            player.pause();
            state = "paused";
        }
    }

    public synchronized void seek(int ms) {
        // Before preparation the position is kept and applied in onPrepared.
        if (prepared()) player.seekTo(ms);
        else startPos = ms;
    }

    @SuppressWarnings("deprecation")
    public synchronized void requestFocus() {
        // Uses the same listener instance that stop passes when abandoning focus.
        am.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    public synchronized void stop() {
        release();
        // Makes any download still running for the last open discard its result.
        generation++;
        playWhenReady = false;
        state = "idle";
        am.abandonAudioFocus(focus);
    }

    private void release() {
        // Releases the equalizer before the player whose session it is bound to; nulling both
        // makes applyEQ build a fresh equalizer for the next player.
        if (eq != null) { try { eq.release(); } catch (Exception ignore) {} eq = null; }
        if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
    }

    /** {"enabled": bool, "gains": [dB, ...]}，低频段在前 */
    public synchronized void setEQ(String eqJson) throws Exception {
        // The stored settings outlive open, so each newly prepared player gets them through
        // applyEQ.
        JSONObject o = new JSONObject(eqJson);
        eqEnabled = o.optBoolean("enabled", false);
        eqGains = o.optJSONArray("gains");
        // An absent gains array becomes empty, which later sets every band to 0.
        if (eqGains == null) eqGains = new JSONArray();
        applyEQ();
    }

    private void applyEQ() {
        // Nothing is created without a player or before any setEQ; onPrepared calls this again.
        if (player == null || eqGains == null) return;
        // Priority 0 on the player's session, created once per player and reused by later setEQ
        // calls.
        if (eq == null) eq = new Equalizer(0, player.getAudioSessionId());
        short[] range = eq.getBandLevelRange();
        for (short i = 0; i < eq.getNumberOfBands(); i++) {
            // dB to millibels, clamped to the device range: with -1500..1500, gain 3 gives 300,
            // -99 gives -1500, and a band past the array's end gets 0.
            long mb = Math.round(eqGains.optDouble(i, 0) * 100);
            eq.setBandLevel(i, (short) Math.max(range[0], Math.min(range[1], mb)));
        }
        eq.setEnabled(eqEnabled);
    }

    public synchronized void setVolume(float v) {
        // Clamped to 0..1, e.g. 1.7 becomes 1, and kept for players prepared later.
        volume = Math.max(0f, Math.min(1f, v));
        if (prepared()) player.setVolume(volume, volume);
    }

    public synchronized String getState() throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("state", state);
        // Position and duration read as 0 whenever the player is not prepared.
        o.put("pos", prepared() ? player.getCurrentPosition() : 0);
        o.put("dur", prepared() ? player.getDuration() : 0);
        return o.toString();
    }

    /**
     * Sums direct entries, including any leftover temp files; 0 when the folder does not exist.
     */
    public long cacheSize() {
        long n = 0;
        File[] fs = cacheDir.listFiles();
        if (fs != null) for (File f : fs) n += f.length();
        return n;
    }

    public void clearCache() {
        File[] fs = cacheDir.listFiles();
        // A missing folder makes this a no-op.
        if (fs != null) for (File f : fs) f.delete();
    }
}
