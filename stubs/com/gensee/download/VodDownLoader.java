/*
 * Stand-in for the Gensee VOD SDK's downloader and its server, which can't be had here. A
 * recording's address is the site named by the system property vod.site (an http: address or a
 * file: folder), a slash and its vod id. Queued recordings are copied one at a time by a worker
 * thread into the folder, which also keeps the list in its file vodlist for the next instance.
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {

    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);
        void onDLStart(String downLoadId);
        void onDLPosition(String downLoadId, int percent);
        void onDLFinish(String downLoadId, String localPath);
        void onDLStop(String downLoadId);
        void onDLError(String downLoadId, int errorCode);
    }

    private final OnDownloadListener listener;
    private final File folder;
    private final File listFile;
    private ArrayList<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
    private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
    private VodDownLoadEntity running;
    private Thread worker;
    private boolean autoDownloadNext;
    private boolean released;

    @SuppressWarnings("unchecked")
    private VodDownLoader(OnDownloadListener listener, File folder) {
        this.listener = listener;
        this.folder = folder;
        listFile = new File(folder, "vodlist");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
            list = (ArrayList<VodDownLoadEntity>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // nothing saved yet
        }
    }

    /** folder: where recordings go, or null for the folder vod in the app's files. */
    public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
        return new VodDownLoader(listener,
                folder != null ? new File(folder) : new File(context.getFilesDir(), "vod"));
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<VodDownLoadEntity>(list);
    }

    /**
     * Queues a recording: 0 when queued, 5 for an empty id, 1 when already queued or running, 6
     * when no site is set, 4 when the site has no such recording, 3 when the folder can't be made.
     */
    public synchronized int download(String downLoadId) {
        if (downLoadId == null || downLoadId.isEmpty()) {
            return 5;
        }
        VodDownLoadEntity entity = find(downLoadId);
        if (entity != null && (entity == running || queue.contains(entity))) {
            return 1;
        }
        String site = System.getProperty("vod.site");
        if (site == null || site.isEmpty()) {
            return 6;
        }
        long length;
        String host;
        try {
            URLConnection connection = address(downLoadId).openConnection();
            length = connection.getContentLengthLong();
            connection.getInputStream().close();
            host = connection.getURL().getHost();
        } catch (IOException e) {
            return 4;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return 3;
        }
        if (entity == null) {
            entity = new VodDownLoadEntity(downLoadId, host, downLoadId);
            list.add(entity);
        }
        entity.nLength = length;
        entity.nPercent = 0;
        entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
        queue.add(entity);
        save();
        next();
        return 0;
    }

    public synchronized void stop(String downLoadId) {
        VodDownLoadEntity entity = find(downLoadId);
        if (entity == null || entity != running && !queue.remove(entity)) {
            return;
        }
        if (entity == running) {
            running = null;
        }
        entity.nStatus = VodDownLoadStatus.STOP.getStatus();
        save();
        listener.onDLStop(downLoadId);
        if (autoDownloadNext) {
            next();
        }
    }

    public synchronized void delete(List<String> downLoadIds) {
        for (String downLoadId : downLoadIds) {
            VodDownLoadEntity entity = find(downLoadId);
            if (entity == null) {
                continue;
            }
            if (entity == running) {
                running = null;
            }
            queue.remove(entity);
            list.remove(entity);
            new File(folder, downLoadId).delete();
        }
        save();
        if (autoDownloadNext) {
            next();
        }
    }

    /** Ends the worker; no callback comes after this returns, and a running entry keeps its state. */
    public void release() {
        Thread thread;
        synchronized (this) {
            released = true;
            save();
            thread = worker;
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private VodDownLoadEntity find(String downLoadId) {
        for (VodDownLoadEntity entity : list) {
            if (entity.downLoadId.equals(downLoadId)) {
                return entity;
            }
        }
        return null;
    }

    private static URL address(String downLoadId) throws IOException {
        return new URL(System.getProperty("vod.site") + "/" + downLoadId);
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
            out.writeObject(list);
        } catch (IOException e) {
            // the folder is made by the first download
        }
    }

    /** Starts the first queued recording when none runs. */
    private void next() {
        if (running != null || released || queue.isEmpty()) {
            return;
        }
        final VodDownLoadEntity entity = queue.removeFirst();
        running = entity;
        worker = new Thread() {
            @Override
            public void run() {
                copy(entity);
            }
        };
        worker.start();
    }

    private boolean current(VodDownLoadEntity entity) {
        return entity == running && !released;
    }

    private void copy(VodDownLoadEntity entity) {
        String downLoadId = entity.downLoadId;
        File file = new File(folder, downLoadId);
        try {
            synchronized (this) {
                if (!current(entity)) {
                    return;
                }
                entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
                save();
                listener.onDLPrepare(downLoadId);
            }
            InputStream in = address(downLoadId).openStream();
            OutputStream out;
            synchronized (this) {
                if (!current(entity)) {
                    in.close();
                    return;
                }
                out = new FileOutputStream(file);
                entity.nStatus = VodDownLoadStatus.START.getStatus();
                save();
                listener.onDLStart(downLoadId);
            }
            try (in; out) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (this) {
                        if (!current(entity)) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
                        if (percent != entity.nPercent) {
                            entity.nPercent = percent;
                            listener.onDLPosition(downLoadId, percent);
                        }
                    }
                }
            }
            end(entity, VodDownLoadStatus.FINISH, file.getPath());
        } catch (IOException e) {
            end(entity, VodDownLoadStatus.FAILED, null);
        }
    }

    /** Finishes the running entry: onDLFinish with its local path, or onDLError without one. */
    private synchronized void end(VodDownLoadEntity entity, VodDownLoadStatus status, String localPath) {
        if (!current(entity)) {
            return;
        }
        running = null;
        entity.nStatus = status.getStatus();
        save();
        if (localPath != null) {
            listener.onDLFinish(entity.downLoadId, localPath);
        } else {
            listener.onDLError(entity.downLoadId, 0);
        }
        if (autoDownloadNext) {
            next();
        }
    }
}
