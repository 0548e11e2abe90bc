/*
 * Runs a background service that owns a VodDownLoader, keeps each recording's download status in a
 * local database, and broadcasts the whole download queue after changes. On creation it restarts
 * entries the downloader already lists as START, BEGIN, WAIT or DENY. It then listens for add,
 * delete, begin, stop and list-refresh broadcasts. The prepare, start, stop, error and finish
 * callbacks read the LiveVod row for the download id, overwrite its status text, write it back and
 * call notifyData. onDLPosition only rebroadcasts. notifyData copies the downloader's list into
 * VodDownEntity objects and sends them out in one broadcast.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The service passes itself to VodDownLoader.instance in onCreate, so the onDL* methods below are
 * its download callbacks.
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

    private static final String TAG = "DownloadService";

    private VodDownLoader mVodDownLoader;

    private static final int DURTIME = 2000;

    private LiveReceiver receiver;
    private IntentFilter filter;

    private DatabaseUtil baseUtil;

    /**
     * Holds the id last reported by onDLPrepare.
     */
    private String currentVodId;

    /**
     * This counter is stamped on each list broadcast and then incremented, so the first broadcast
     * carries 0 and the next carries 1. Because it is static, it is shared by every instance and
     * keeps counting across service restarts in the same process.
     */
    private static int index = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so clients reach this service only through the broadcasts
        // registered in onCreate.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        mVodDownLoader.setAutoDownloadNext(true);
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        // Only entries whose status is START, BEGIN, WAIT or DENY are queued again. Entries with
        // any other status are left as they are.
        for (int i = 0; i < downloadList.size(); i++) {
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
                    .getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.ZGhushi.tiku.live.vod.add");
        filter.addAction("com.solvito.ZGhushi.tiku.live.vod.delete");
        filter.addAction("com.solvito.ZGhushi.tiku.live.vod.begin");
        filter.addAction("com.solvito.ZGhushi.tiku.live.vod.stop");
        filter.addAction("com.solvito.ZGhushi.tiku.live.vod.notifylist.service");
        // Senders must hold com.solvito.custom.permission, or their broadcasts are not delivered
        // to this receiver.
        registerReceiver(receiver, filter, "com.solvito.custom.permission",
                null);
    }

    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        // The query result is used without a null check, so every id the downloader reports is
        // expected to have a LiveVod row stored under the same id.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Status is stored as text: concatenating the enum's int code with "" gives its decimal
        // string.
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;
        baseUtil.updateByVodId(vodBean, downLoadId);
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
                + ", localPath= " + localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {
        // Progress is not stored. The new percent reaches listeners only through the fresh
        // snapshot that notifyData reads from the downloader.
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // 记录下载状态为100
        vodBean.status = "100";
        baseUtil.updateByVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.updateByVodId(vodBean, downLoadId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A row whose status is the empty string is left untouched, and no list broadcast is sent.
        if (!"".equals(vodBean.status)) {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.updateByVodId(vodBean, downLoadId);
            notifyData(9);
        }

    }

    @Override
    public void onDLError(String downLoadId, int errorCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.updateByVodId(vodBean, downLoadId);
        notifyData(10);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the downloader is released and nulled, so no later
        // broadcast is handled with a null mVodDownLoader.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    /**
     * Handles the add action by queueing vodId and turning the downloader's return code into a
     * toast. Codes 1, 3, 4, 5 and 6 each show a message, and any other code shows nothing.
     */
    private void download(final String vodId) {
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);
            switch (ret) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空", DURTIME).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds and sends the full queue each time rather than only the changed entry. Each
     * VodDownLoadEntity is copied into a VodDownEntity with its status, subject, percent, id and
     * length, and the list goes out with flag 0 and the next index. tag matters only when it is 5
     * (finish), where the list size and nicknames are also logged once before the copy.
     */
    private void notifyData(int tag) {
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if (tag == 5) {
            Log.v("LiveLoad", "downloadList : " + downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.e("LiveLoadDownload", "downloadList : "
                        + downloadList.get(i).getNickName());
            }
        }

        for (int i = 0; i < downloadList.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload",
                    "downloadList : " + downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.ZGhushi.tiku.live.vod.notifyWTKlist");
        // The ArrayList is cast to Serializable so putExtra stores the whole list. Every
        // VodDownEntity in it must be Serializable as well.
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    /**
     * Each action maps to one downloader call. Delete, begin, stop and refresh then broadcast the
     * list, while add goes through download() for its toasts and sends no list itself.
     */
    protected class LiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            if ("com.solvito.ZGhushi.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.ZGhushi.tiku.live.vod.delete".equals(action)) {
                ArrayList<String> vodlist = intent.getStringArrayListExtra("vodlist");
                // Delete removes every id in the "vodlist" extra with a single call.
                mVodDownLoader.delete(vodlist);
                notifyData(1);
            } else if ("com.solvito.ZGhushi.tiku.live.vod.begin".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                // Begin calls the downloader directly, so unlike add it shows no toast for the
                // return code.
                mVodDownLoader.download(vodId);
                notifyData(2);
            } else if ("com.solvito.ZGhushi.tiku.live.vod.stop".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.stop(vodId);
                notifyData(3);
            } else if ("com.solvito.ZGhushi.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);
            }
        }
    }
}
