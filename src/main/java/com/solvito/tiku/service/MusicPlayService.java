/*
 * Plays one audio source at a time in a service driven by broadcasts that require a custom
 * permission. A single MediaPlayer is created in onCreate. PLAY broadcasts set the path, plus a
 * given duration and start offset for analysis playback, and call play; PAUSE, STOP and SEEKTO
 * call the methods of the same names. Player callbacks and a worker thread report back by
 * broadcast: state 1 when prepared, 4 on completion, the buffering percent, and the position once
 * a second. The worker waits on its own Thread object whenever playback stops, so play, seekTo and
 * onPrepared notify it under that lock.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {

    private InnerReceiver receiver;

    private MediaPlayer player;

    private Thread workThread;

    /**
     * Set only after pause() has paused a playing player. While it is set, play(false) resumes
     * with start() instead of reloading the source.
     */
    private boolean isPause;

    /**
     * Keeps the worker thread's outer loop alive. It is cleared only in onDestroy.
     */
    private boolean isLooper;

    /**
     * Gates the once-a-second position broadcasts. It is cleared on PLAY_STOP_SERVICE and in
     * onDestroy.
     */
    private boolean needUpdate;

    /**
     * The player's last buffering percent, 0 to 100, reset to 0 whenever a source is loaded.
     * seekTo refuses targets beyond this fraction of the range.
     */
    private int bufferedPercent = 0;

    private String currentPath = "";

    /**
     * Duration in ms, read from player.getDuration() in onPrepared for normal playback, or taken
     * from the "playduration" extra in analysis mode.
     */
    private int totalDuration = 0;

    /**
     * Analysis mode comes from the "fromanaly" extra. In this mode onPrepared seeks to startMills,
     * and seek limits span totalDuration + startMills.
     */
    private boolean isFromAnaly = false;
    private int startMills = 0;

    /**
     * play(false) while paused resumes in place. Every other call resets the player and loads
     * currentPath from scratch; for example, PLAY with newmedia=false while nothing is paused
     * reloads the same path.
     */
    public void play(boolean newMedia) {

        if (isPause && !newMedia) {
            player.start();

        } else {
            try {
                player.reset();
                // The player has already been reset, so with an empty path it is left idle. The
                // method returns before isPause is cleared or the worker is woken.
                if (currentPath.equals("")) {
                    return;
                }
                bufferedPercent = 0;

                player.setDataSource(currentPath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Network paths (http and https) prepare asynchronously and start in onPrepared;
                // local files prepare and start here.
                if (currentPath.contains("http")) {
                    player.prepareAsync();
                } else {
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                // A failure in setDataSource or prepare is only printed. The code below still
                // clears isPause and wakes the worker, which finds nothing playing and waits
                // again.
                e.printStackTrace();
            }

        }
        isPause = false;
        // Calling notify() requires holding workThread's monitor. The worker waits on that same
        // object, because its synchronized (this) refers to the Thread subclass itself.
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void pause() {
        // Only a playing player is paused. Otherwise isPause stays false, so a later play(false)
        // reloads the source.
        if (player.isPlaying()) {
            player.pause();
            isPause = true;
        }
    }

    /**
     * A stopped MediaPlayer must be prepared again before start(), so clearing isPause sends the
     * next play through the reset-and-load path.
     */
    public void stop() {
        player.stop();
        isPause = false;
    }


    public void seekTo(int time) {
        // For example, a 200000 ms track buffered to 40% gives a limit of 80000 ms, so a seek to
        // 90000 is ignored.
        int bufferedLimit = (totalDuration * bufferedPercent) / 100;//这是音频文件暂存进度
        int maxProgress = totalDuration;//可拖动到最大进度

        if (isFromAnaly) {
            // The range runs from 0 to startMills + totalDuration. With startMills 30000 and
            // duration 60000, seeks must be below 90000, scaled by the buffered percent.
            bufferedLimit = ((totalDuration + startMills) * bufferedPercent) / 100;//这是音频文件暂存进度
            maxProgress = totalDuration + startMills;//可拖动到最大进度
        }


        // Local files need no buffering, so their buffered limit is raised to the full range.
        if (!currentPath.contains("http")) {
            bufferedLimit = maxProgress;
        }


        // Out-of-range targets are dropped silently. The target must be strictly below both
        // limits, so a seek exactly to the end is refused.
        if (time < 0 || time >= maxProgress || time >= bufferedLimit) {
            return;
        }

        player.seekTo(time);
        // A seek while paused also resumes playback and wakes the worker so position broadcasts
        // start again.
        if (isPause) {
            player.start();
            isPause = false;
            synchronized (workThread) {
                try {
                    workThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isPause = false;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent broadcast = new Intent("com.solvito.ZGhushi.tiku.action.PLAY_STATE");
                // Completion is reported as playState 4 and leaves isPause unchanged. The worker
                // leaves its inner loop once isPlaying() turns false.
                broadcast.putExtra("playState", 4);
                sendBroadcast(broadcast);

            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:

                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        break;
                    default:
                        break;
                }

                // Returning false means MediaPlayer then calls the completion listener, so an
                // error also ends with a playState 4 broadcast.
                return false;
            }

        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // In analysis mode, totalDuration keeps the intent's value and playback jumps to
                // startMills. Otherwise the real duration is read here and sent with state 1 as
                // "playduration".
                if (isFromAnaly) {
                    player.seekTo(startMills);
                } else {
                    totalDuration = player.getDuration();
                }

                player.start();
                // The worker is woken only after start(), so its progress loop sees isPlaying() as
                // true.
                synchronized (workThread) {
                    try {
                        workThread.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent broadcast = new Intent("com.solvito.ZGhushi.tiku.action.PLAY_STATE");
                broadcast.putExtra("playState", 1);

                if (!isFromAnaly) {
                    broadcast.putExtra("playduration", totalDuration);
                }

                sendBroadcast(broadcast);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Kept for seekTo's limit and forwarded as the secondary progress.
                bufferedPercent = percent;
                Intent intent = new Intent("com.solvito.ZGhushi.tiku.action.CURRENT_MUSIC_CHANGED");
                intent.putExtra("secondaryProgress", percent);
                sendBroadcast(intent);
            }
        });

        needUpdate = true;

        isLooper = true;

        // Broadcasts the playback position every second while playing, then waits to be notified
        workThread = new Thread() {
            @Override
            public void run() {
                // The inner loop broadcasts about every 1000 ms while playing. Once playback stops
                // through pause, stop, completion or needUpdate being cleared, the thread blocks
                // on its own monitor until notified.
                while (MusicPlayService.this.isLooper) {
                    while (MusicPlayService.this.needUpdate
                            && MusicPlayService.this.player.isPlaying()) {
                        Intent intent = new Intent(
                                "com.solvito.ZGhushi.tiku.action.PLAY_UPDATE_PROGRESS");
                        intent.putExtra("currentProgress",
                                MusicPlayService.this.player.getCurrentPosition());
                        MusicPlayService.this.sendBroadcast(intent);
                        try {
                            // The lock is not held while sleeping, so play, seekTo and onDestroy
                            // never block on it. A notify sent during the sleep is lost, and the
                            // inner loop goes on as long as the player is still playing.
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (this) {
                        try {
                            // onDestroy may have notified while this thread slept in the loop.
                            if (MusicPlayService.this.isLooper) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };
        workThread.start();

        receiver = new InnerReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.ZGhushi.tiku.action.PAUSE");
        filter.addAction("com.solvito.ZGhushi.tiku.action.STOP");
        filter.addAction("com.solvito.ZGhushi.tiku.action.PLAY");
        filter.addAction("com.solvito.ZGhushi.tiku.action.SEEKTO");
        filter.addAction("com.solvito.ZGhushi.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.ZGhushi.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.ZGhushi.tiku.action.ACTIVITY_STOP");
        // Senders must hold com.solvito.custom.permission, or their broadcasts are not delivered.
        registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isLooper is cleared before the notify, so the woken worker leaves its outer loop instead
        // of waiting again.
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        player.release();
        unregisterReceiver(receiver);
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvito.ZGhushi.tiku.action.PLAY".equals(action)) {
                // newmedia defaults to true, so a PLAY without that extra loads a new source.
                boolean newMedia = intent.getBooleanExtra("newmedia", true);

                if (newMedia) {
                    player.reset();
                }


                if (newMedia) {

                    MusicPlayService.this.currentPath = intent
                            .getStringExtra("newmediapath");

                    // isFromAnaly is read again on every new source, so a normal PLAY leaves
                    // analysis mode. Only analysis plays take their duration and start offset from
                    // the intent.
                    isFromAnaly = intent.getBooleanExtra("fromanaly", false);

                    if (isFromAnaly) {

                        currentPath = intent
                                .getStringExtra("newmediapath");
                        totalDuration = intent.getIntExtra("playduration", 0);

                        startMills = intent.getIntExtra("playstartmills", 0);
                    }

                }
                play(newMedia);

            } else if ("com.solvito.ZGhushi.tiku.action.PAUSE".equals(action)) {
                pause();
            } else if ("com.solvito.ZGhushi.tiku.action.STOP".equals(action)) {
                stop();
            } else if ("com.solvito.ZGhushi.tiku.action.SEEKTO".equals(action)) {
                // If the extra is missing, the target is 0, which is a seek to the start.
                int progress = intent.getIntExtra("currentProgress", 0);

                seekTo(progress);
            } else if ("com.solvito.ZGhushi.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
                // Clearing needUpdate stops the position broadcasts before stopSelf leads to
                // onDestroy.
                needUpdate = false;
                stopSelf();
            }

        }

    }
}
