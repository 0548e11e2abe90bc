/*
 * Runs three walk-throughs under Robolectric, each printing what it observes instead of asserting.
 * The first is the picture preview taking taps, the second the music service driven through its
 * broadcast actions with the audio files named by the system property audio, and the third the
 * download service fetching the vod ids of the property vods. Its static helpers are also used by
 * the tests. They hand over broadcasts and idle the main looper so receivers run before the next
 * step, supply what the media player would report, and advance the looper clock. The walk-throughs
 * share no state; each builds its own screen or service.
 */
package com.solvito.tiku;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.ZGhushi.R;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.solvito.tiku.picture.PreviewPictureActivity;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The start, run from the README: does the host's part (Robolectric's, here and in the tests) and
 * that of the app's other screens, which send the broadcasts and write the lecture rows, and
 * prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /**
     * Action names are one of these prefixes followed by the action, as in ACTION + "PLAY";
     * receive picks the prefix itself from the action's first letter.
     */
    public static final String ACTION = "com.solvito.ZGhushi.tiku.action.";
    public static final String VOD = "com.solvito.ZGhushi.tiku.live.vod.";

    @Test
    public void picture() throws Exception {
        // setup() carries the activity through create, start and resume, so its views can be
        // looked up at once; the address comes from the system property picture.
        ActivityController<PreviewPictureActivity> controller = Robolectric.buildActivity(
                PreviewPictureActivity.class,
                new Intent().putExtra("previewURL", System.getProperty("picture"))).setup();
        PreviewPictureActivity activity = controller.get();
        ImageView photo = activity.findViewById(R.id.iv_photo);
        // The image arrives asynchronously, so up to five seconds are given; the print below also
        // covers a drawable that never came.
        await(() -> photo.getDrawable() != null, 5000);
        System.out.println("picture: " + (photo.getDrawable() == null ? "not loaded" : photo.getDrawable()
                .getIntrinsicWidth() + "x" + photo.getDrawable().getIntrinsicHeight()) + ", tv_current_matrix: "
                + ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText());
        // A tap in the view's middle, then one at its top left corner; the preview test expects
        // only the second to finish the activity, together with the pending enter and exit
        // animations printed here.
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        System.out.println("tap in the middle, finishing: " + activity.isFinishing());
        tap(photo, 1, 1);
        System.out.println("tap at the top left corner, finishing: " + activity.isFinishing() + ", transition "
                + shadowOf(activity).getPendingTransitionEnterAnimationResourceId() + "/"
                + shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        controller.destroy();
    }

    @Test
    public void audio() throws Exception {
        receive(intent -> System.out.println("  " + intent.getAction() + " " + intent.getExtras()),
                "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED");
        // create() only runs onCreate; everything the service does here follows from the
        // broadcasts below.
        ServiceController<MusicPlayService> controller = Robolectric.buildService(MusicPlayService.class).create();
        // The service's private player, read by reflection, is what the position and playing
        // checks read and where buffering updates are injected.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");
        // Paths are comma-separated; one starting with http, which includes https, is treated as a
        // stream.
        for (String path : System.getProperty("audio").split(",")) {
            boolean stream = path.startsWith("http");
            AudioInputStream in = stream ? AudioSystem.getAudioInputStream(new URL(path))
                    : AudioSystem.getAudioInputStream(new File(path));
            // Duration in milliseconds from the audio header, frames over frames per second: 88200
            // frames at 44100 Hz give 2000. Size is the number of audio bytes the stream should
            // hold.
            int duration = (int) (1000 * in.getFrameLength() / in.getFormat().getFrameRate());
            long size = in.getFrameLength() * in.getFormat().getFrameSize();
            // Registered before PLAY, so the shadow player knows this path's duration when the
            // service opens it.
            medium(path, duration);
            System.out.println("PLAY " + path);
            send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
            if (stream) {
                // Percent of the expected bytes that could actually be read: 300000 of 600000
                // gives 50. Only streams get a buffering update.
                buffered(player, (int) (100 * in.readAllBytes().length / size));
            }
            // Plays a third of the medium, at most 1.5 s: 3000 ms gives 1000, and 9000 ms gives
            // 1500.
            play(Math.min(1500, duration / 3));
            send(new Intent(ACTION + "PAUSE"));
            System.out.println("PAUSE at " + player.getCurrentPosition() + ", then PLAY newmedia=false");
            // newmedia false resumes the paused medium instead of opening it again; the prints
            // show where the pause left it and where each seek landed.
            send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
            // Seeks to the middle and to the very end; the service test expects a seek to a local
            // file's full duration to land one millisecond short of it.
            for (int to : new int[]{duration / 2, duration}) {
                send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", to));
                System.out.println("SEEKTO " + to + ": at " + player.getCurrentPosition());
            }
            // Runs on for the whole duration so playback reaches its end before the medium is
            // opened again and stopped.
            play(duration);
            send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
            send(new Intent(ACTION + "STOP"));
            System.out.println("PLAY again, then STOP: playing " + player.isPlaying());
        }
        // PLAY_STOP_SERVICE asks the service to end. Robolectric only records stopSelf, so the
        // controller runs onDestroy when that happened.
        send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
        // The worker is fetched before the destroy so it can be joined afterwards; the join waits
        // at most three seconds, so a thread that doesn't end can't hang the run.
        Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
        }
        worker.join(3000);
        System.out.println("PLAY_STOP_SERVICE: stopped " + shadowOf(controller.get()).isStoppedBySelf()
                + ", worker alive " + worker.isAlive());
    }

    @Test
    public void vod() throws Exception {
        // The app's database, opened on the Robolectric application.
        DatabaseUtil database = new DatabaseUtil(RuntimeEnvironment.getApplication());
        // The limit -1 keeps trailing empty entries, so "a,b," yields a, b and an empty id, which
        // is added like the others and shows the toast the service test expects for an empty id.
        String[] ids = System.getProperty("vods").split(",", -1);
        for (String id : ids) {
            // INSERT OR IGNORE lets an id repeat in the list, or a row exist already, without a
            // primary key error.
            database.getWritableDatabase().execSQL("INSERT OR IGNORE INTO vod (vodId) VALUES (?)", new Object[]{id});
        }
        // list holds the latest broadcast list, and shown the text last built from it; shown is a
        // one-element array so the lambda can change it.
        List<VodDownEntity> list = new ArrayList<VodDownEntity>();
        String[] shown = {""};
        receive(intent -> {
            list.clear();
            // Refilled from each notifyWTKlist broadcast, so the waits below always test the
            // newest state.
            list.addAll((List<VodDownEntity>) intent.getSerializableExtra("vodentity"));
            // Text for the whole list. Percentages are stripped only for the comparison, so " [a
            // status 2, 10% of 200000 bytes, a]" and the same with 20% compare equal and print
            // once, while a change of status, entry or length prints.
            String text = "";
            for (VodDownEntity e : list) {
                text += " [" + e.getDownloadId + " status " + e.getnStatus + ", " + e.getnPercent + "% of "
                        + e.getnLength + " bytes, " + e.getVodSubject + "]";
            }
            // Each change of the list, not each percent.
            if (!text.replaceAll("\\d+%", "").equals(shown[0].replaceAll("\\d+%", ""))) {
                System.out.println("  notifyWTKlist " + intent.getIntExtra("index", -1) + ":" + text);
            }
            // Kept even when not printed, so the next comparison is against the last broadcast.
            shown[0] = text;
        }, "notifyWTKlist");
        ServiceController<LiveDownloadService> controller = Robolectric.buildService(LiveDownloadService.class).create();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // Reset so an add without a toast prints null instead of the previous add's text.
            ShadowToast.reset();
            send(new Intent(VOD + "add").putExtra("vodId", id));
            System.out.println("add '" + id + "': toast " + ShadowToast.getTextOfLatestToast());
            // The first two ids get up to ten seconds to report progress; for the rest the wait of
            // 0 returns at once without reading the condition.
            await(() -> list.stream().anyMatch(e -> e.getDownloadId.equals(id) && e.getnPercent > 0), i < 2 ? 10000 : 0);
            // The first id is stopped mid-download and begun again; the second is left running
            // while the service is replaced by a new instance.
            if (i == 0) {
                System.out.println("stop, then begin " + id);
                send(new Intent(VOD + "stop").putExtra("vodId", id));
                send(new Intent(VOD + "begin").putExtra("vodId", id));
            } else if (i == 1) {
                System.out.println("service destroyed and created again while " + id + " downloads");
                controller.destroy();
                controller = Robolectric.buildService(LiveDownloadService.class).create();
            }
        }
        // Up to a minute for every entry to reach status 5, which the service test names FINISH;
        // an empty list satisfies allMatch at once.
        await(() -> list.stream().allMatch(e -> e.getnStatus == 5), 60000);
        // SELECT * gives the columns in table order: vodId, status, localPath.
        Cursor rows = database.getReadableDatabase().rawQuery("SELECT * FROM vod", null);
        while (rows.moveToNext()) {
            // localPath is null for a row that never finished, and then no comparison is made;
            // otherwise the file is compared with a fresh fetch from vod.site, a slash and the id.
            String path = rows.getString(2);
            System.out.println("row " + rows.getString(0) + ": status " + rows.getString(1) + ", " + path
                    + (path == null ? "" : ", same bytes as the site: " + Arrays.equals(Files.readAllBytes(new File(
                    path).toPath()), new URL(System.getProperty("vod.site") + "/" + rows.getString(0))
                    .openStream().readAllBytes())));
        }
        System.out.println("delete " + ids[0] + ", then notifylist.service");
        send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(List.of(ids[0]))));
        // Cleared so the list sent in answer to notifylist.service is printed even if unchanged,
        // unless it is empty.
        shown[0] = "";
        send(new Intent(VOD + "notifylist.service"));
        // What remains in the recordings folder after the delete; the service test expects a
        // deleted id's file to be gone.
        System.out.println("folder: " + Arrays.toString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "vod").list()));
        controller.destroy();
    }

    /** Registers a receiver for actions of the player or, starting with n, of the downloads. */
    public static void receive(Consumer<Intent> receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // Actions starting with n get the download prefix and all others the player's, e.g.
            // notifyWTKlist and PLAY_STATE.
            filter.addAction((action.startsWith("n") ? VOD : ACTION) + action);
        }
        // Registered on the application and never unregistered, so it keeps receiving for the rest
        // of the test; delivery happens when the main looper is idled, as send does.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** The host's part: the medium's duration. */
    public static void medium(String path, int duration) {
        // The second value is the preparation delay, none here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** The host's part for a stream: how much of it is fetched. */
    public static void buffered(MediaPlayer player, int percent) {
        // Calls the buffering listener the service set on the player, read from MediaPlayer's
        // private field, since nothing fetches data here; idling then delivers whatever broadcasts
        // that causes.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, percent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player run for millis on the host's clock, and as long in real time. */
    public static void play(long millis) throws InterruptedException {
        // Steps of 100 ms, rounded up: 150 gives two steps, so 200 ms. The real sleep lets
        // background threads keep pace with the looper clock.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 10 ms later at the same point make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets tap handling that is posted with a delay run before the
        // caller checks the result, such as a GestureDetector's double-tap timeout before it
        // confirms a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 10 ms of real time, idling the main looper between checks, for at most
        // millis. It returns quietly on timeout, so callers assert afterwards; with millis 0 it
        // returns at once without reading the condition.
        for (long done = 0; done < millis && !condition.getAsBoolean(); done += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling right after sending runs every registered receiver before send returns, so the
        // resulting state can be checked on the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
