/*
 * Drives HiResEngine through the page bridge's hires methods and reads its state back as JSON.
 * Local tracks are empty files registered with the MediaPlayer shadow under a duration, so
 * preparing them completes when the main looper is drained. The HTTP case uses the loopback server
 * and waits for the background download. A custom Equalizer shadow reports a band range of
 * -1500..1500 millibels and remembers the equalizer it last answered, so tests can check clamping
 * and that settings carry over to a new player.
 */
package com.tallavia.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The page drives HiResEngine through PMAndroid.hires*. */
public class HiResEngineTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A local audio file the media framework knows to last durMs. */
    String track(String name, int durMs) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), new byte[2048]);
        // Registers the path with the shadow player so it prepares with this duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(durMs, 0));
        return new JSONObject().put("url", f.getAbsolutePath()).toString();
    }

    JSONObject state() throws Exception { return new JSONObject((String) bridge("hiresState")); }

    JSONObject awaitState(String want) throws Exception {
        // Polls up to 250 times at 20 ms, then returns whatever state was reached.
        for (int i = 0; i < 250 && !state().getString("state").equals(want); i++) { idle(); Thread.sleep(20); }
        return state();
    }

    @Test public void localTrackOpensAndPlays() throws Exception {
        launch();
        bridge("hiresOpen", "t1", track("a.flac", 180000));
        // Draining the looper delivers the asynchronous prepare.
        idle();
        assertEquals("ready", state().getString("state"));
        bridge("hiresPlay");
        JSONObject s = state();
        assertEquals("t1", s.getString("id"));
        assertEquals("playing", s.getString("state"));
        assertEquals(180000, s.getInt("dur"));
    }

    @Test public void openAtSeeksAndFocusLossPauses() throws Exception {
        launch();
        bridge("hiresOpenAt", "t2", track("b.flac", 200000), 42000);
        bridge("hiresPlay");   // before it is prepared: starts once ready
        idle();
        assertEquals("playing", state().getString("state"));
        // The open position was applied when the player was prepared.
        assertEquals(42000, state().getInt("pos"));
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Firing a focus loss on the registered listener pauses playback.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("paused", state().getString("state"));
        bridge("hiresStop");
        assertEquals("idle", state().getString("state"));
        // Stop abandoned the focus listener.
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusListener());
    }

    @Test public void httpSourceIsCachedByIdAndCleared() throws Exception {
        launch();
        String base = serve(Collections.singletonMap("/song.flac", new Object[]{200, new byte[5000]}));
        // The id song/1 is sanitized to song_1 inside the hires cache folder.
        File cached = new File(activity.getCacheDir(), "hires/song_1");
        // Registered before the download so the cached path prepares with a duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The query string plays no part in the cache key, which comes from the id.
        String opts = new JSONObject().put("url", base + "/song.flac?sig=1").toString();
        bridge("hiresOpen", "song/1", opts);
        assertEquals("ready", awaitState("ready").getString("state"));
        assertEquals(5000, cached.length());
        assertEquals("5000", bridge("hiresCacheSize"));

        // Reopening the same id uses the cached file at once, so the server still shows one hit.
        bridge("hiresOpen", "song/1", opts);
        idle();
        assertEquals("ready", state().getString("state"));
        assertEquals(Integer.valueOf(1), hits.get("/song.flac"));

        bridge("hiresClearCache");
        assertEquals("0", bridge("hiresCacheSize"));
    }

    @Test @Config(shadows = DeviceEq.class)
    public void eqAndVolumeAreKeptForLaterTracks() throws Exception {
        launch();
        bridge("hiresOpen", "t3", track("c.flac", 60000));
        idle();
        // 3 dB becomes 300 millibels, -99 dB is clamped to the -1500 floor, and the third band has
        // no gain and gets 0.
        bridge("hiresSetEQ", "{\"enabled\":true,\"gains\":[3,-99]}");
        Equalizer eq = lastEqualizer();
        assertTrue(eq.getEnabled());
        assertEquals(300, eq.getBandLevel((short) 0));
        assertEquals(-1500, eq.getBandLevel((short) 1));
        assertEquals(0, eq.getBandLevel((short) 2));

        // 1.7 is clamped to 1 and carried over to the next track.
        bridge("hiresSetVolume", 1.7f);
        bridge("hiresOpen", "t4", track("d.flac", 60000));
        idle();
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
        // The next track gets a new equalizer with the same stored gains.
        assertNotSame(eq, lastEqualizer());
        assertEquals(300, lastEqualizer().getBandLevel((short) 0));
        // Disabling with empty gains turns the current equalizer off.
        bridge("hiresSetEQ", "{\"enabled\":false,\"gains\":[]}");
        assertFalse(lastEqualizer().getEnabled());
    }

    MediaPlayer player() throws Exception {
        // Reads the engine's current player by reflection through the activity's field.
        Field f = MainActivity.class.getDeclaredField("hiresEngine");
        f.setAccessible(true);
        Object engine = f.get(activity);
        f = HiResEngine.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(engine);
    }

    static Equalizer lastEqualizer() { return DeviceEq.last; }

    /** The device's equalizer: a band-level range of -15..15 dB, and the instance the engine last read it from. */
    @Implements(Equalizer.class)
    public static class DeviceEq extends ShadowEqualizer {
        /**
         * Set on every parameter read, so it holds the equalizer the engine queried most recently.
         */
        static Equalizer last;
        @RealObject Equalizer real;
        @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            last = real;
            // Answers only the level-range query with -1500 and 1500; other parameters use the
            // default shadow.
            if (p.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE))))
                return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                    AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            return super.getDefaultParameter(p);
        }
    }

    @Test public void unreachableUrlOrMissingFileIsAnError() throws Exception {
        launch();
        String base = serve(Collections.<String, Object[]>emptyMap());
        // A 404 ends in error once the download thread finishes.
        bridge("hiresOpen", "gone", new JSONObject().put("url", base + "/gone.flac").toString());
        assertEquals("error", awaitState("error").getString("state"));
        // A local path that does not exist fails inside open, with no waiting.
        bridge("hiresOpen", "missing", new JSONObject().put("url", tmp.getRoot() + "/none.flac").toString());
        assertEquals("error", state().getString("state"));
    }
}
