/*
 * Drives the music service only through its broadcast actions and checks it through the latest
 * intents it sends and through its private player's shadow. One test takes a local file through
 * play, pause, resume, completion, stop and an empty path, then an https stream with a preparation
 * delay, and then stops the service and its worker thread. The other checks where seeks are cut
 * off for a local file, a buffered http stream and an analysis clip. Every medium is registered
 * with ShadowMediaPlayer before it is opened.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.AppExample.ACTION;
import static com.solvito.tiku.AppExample.buffered;
import static com.solvito.tiku.AppExample.medium;
import static com.solvito.tiku.AppExample.play;
import static com.solvito.tiku.AppExample.receive;
import static com.solvito.tiku.AppExample.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

    private final Map<String, Intent> last = new HashMap<String, Intent>();
    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Keyed by the action without its prefix, e.g. PLAY_STATE; only the latest intent of each
        // action is kept.
        receive(intent -> last.put(intent.getAction().substring(ACTION.length()), intent),
                "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED");
        controller = Robolectric.buildService(MusicPlayService.class).create();
        player = ReflectionHelpers.getField(controller.get(), "player");
        // a.wav lasts 3000 ms and prepares without delay.
        medium("/sdcard/a.wav", 3000);
    }

    @Test
    public void playsReportsPausesResumesAndStops() throws Exception {
        open("/sdcard/a.wav");
        // playState 1 is expected after opening, with the duration sent along.
        assertEquals(1, last.get("PLAY_STATE").getIntExtra("playState", 0));
        assertEquals(3000, last.get("PLAY_STATE").getIntExtra("playduration", 0));
        play(1200);
        assertTrue(last.get("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", 0) > 0);

        send(new Intent(ACTION + "PAUSE"));
        // The position at the pause, which 500 ms of looper time must not move and the resume must
        // keep.
        int position = player.getCurrentPosition();
        play(500);
        assertFalse(player.isPlaying());
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertEquals(position, player.getCurrentPosition());
        // About 1200 ms played before the pause, plus 1800, reaches the 3000 ms end, where
        // playState 4 is expected.
        play(1800);
        assertEquals(4, last.get("PLAY_STATE").getIntExtra("playState", 0));

        open("/sdcard/a.wav");
        send(new Intent(ACTION + "STOP"));
        assertFalse(player.isPlaying());
        // An empty path is expected to leave the player reset, in IDLE, with nothing opened.
        open("");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        // A secure stream prepares without blocking the main thread, then starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://127.0.0.1/b.wav"),
                new ShadowMediaPlayer.MediaInfo(3000, 1000));
        // The 1000 ms preparation delay must not be waited out during the PLAY: the looper clock
        // stays where it was, and only after play(1000) is the stream playing.
        long now = SystemClock.uptimeMillis();
        open("https://127.0.0.1/b.wav");
        assertEquals(now, SystemClock.uptimeMillis());
        play(1000);
        assertTrue(player.isPlaying());

        send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
        // stopSelf is only recorded by Robolectric, so onDestroy runs here; it must end the worker
        // within three seconds and release the player, leaving it in END.
        controller.destroy();
        worker.join(3000);
        assertFalse(worker.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void seeksOnlyWithinTheAllowedRange() {
        // Local file: the whole duration; a seek while paused resumes.
        open("/sdcard/a.wav");
        send(new Intent(ACTION + "PAUSE"));
        // 2999 is the last allowed position of the 3000 ms file; a seek while paused is expected
        // to resume playback.
        assertSeek(2999, 2999);
        assertTrue(player.isPlaying());
        assertSeek(3000, 2999);

        // http: the buffered percent, also broadcast as secondaryProgress.
        medium("http://127.0.0.1/b.wav", 10000);
        open("http://127.0.0.1/b.wav");
        // 40% buffered of 10000 ms allows seeks up to 3999, and the percent is also broadcast as
        // secondaryProgress.
        buffered(player, 40);
        assertEquals(40, last.get("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
        assertSeek(3999, 3999);
        assertSeek(4000, 3999);

        // Analysis clip: duration and buffered part widened by playstartmills.
        medium("http://127.0.0.1/c.wav", 90000);
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "http://127.0.0.1/c.wav")
                .putExtra("fromanaly", true).putExtra("playduration", 60000)
                .putExtra("playstartmills", 30000));
        // playstartmills 30000 opens the clip at that position. The allowed range is then 50% of
        // 60000 + 30000 = 90000 ms, so 45000 is cut to 44999.
        assertEquals(30000, player.getCurrentPosition());
        buffered(player, 50);
        assertSeek(44999, 44999);
        assertSeek(45000, 44999);
        controller.destroy();
    }

    private void assertSeek(int to, int expected) {
        // A seek past the allowed range is expected to stop one millisecond short of its end.
        send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", to));
        assertEquals(expected, player.getCurrentPosition());
    }

    private void open(String path) {
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
    }
}
