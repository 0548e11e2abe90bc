/*
 * Runs the download service against a local HTTP server serving recordings a and b, with database
 * rows for both and the latest notifyWTKlist list kept in list. The first test has a download
 * stopped and begun again beside one that runs through, then checks the rows, files and entries,
 * deleting and listing. The second checks the toast for each refused add, and the third a
 * half-done download finished by a new service instance. setUp gives each test its own server,
 * rows, receiver and service; tearDown removes the service, the server and vod.site.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.AppExample.VOD;
import static com.solvito.tiku.AppExample.receive;
import static com.solvito.tiku.AppExample.send;
import static org.junit.Assert.*;

import android.content.Intent;

import com.solvito.tiku.AppExample;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

    /**
     * Status values the list entries carry for started, finished and stopped downloads.
     */
    private static final int START = 2, FINISH = 5, STOP = 6;

    private final DatabaseUtil database = new DatabaseUtil(RuntimeEnvironment.getApplication());
    private final File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vod");
    private final byte[] recording = new byte[200000];
    private HttpServer site;
    private List<VodDownEntity> list = new ArrayList<VodDownEntity>();
    private ServiceController<LiveDownloadService> controller;

    @Before
    public void setUp() throws Exception {
        // Makes the recording differ from a file of zeros of the same length, so the byte
        // comparisons show the content really arrived.
        recording[99] = 7;
        // The site: recordings a and b, each sent slowly enough to be caught mid-way.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.setExecutor(Executors.newCachedThreadPool());
        site.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().matches("/[ab]");
            // Only /a and /b exist, answered with 200 and the full length; anything else gets 404
            // with -1, meaning no body.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? recording.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // 25 chunks of 8000 bytes, exactly the 200000, with 20 ms between them: each
                // recording takes at least half a second, long enough to be caught at START and
                // stopped.
                for (int i = 0; known && i < recording.length; i += 8000) {
                    out.write(recording, i, 8000);
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the downloader stopped reading
            }
        });
        site.start();
        // The site recordings are fetched from; AppExample's vod() also reads this property, a
        // slash and the id, for its comparison.
        System.setProperty("vod.site", "http://127.0.0.1:" + site.getAddress().getPort());
        for (String id : new String[]{"a", "b"}) {
            // Plain INSERT relies on each test starting with an empty table.
            database.getWritableDatabase().execSQL("INSERT INTO vod (vodId) VALUES (?)", new Object[]{id});
        }
        // Each broadcast replaces list outright, so entry() and the waits always see the latest
        // one.
        receive(intent -> list = (List<VodDownEntity>) intent.getSerializableExtra("vodentity"), "notifyWTKlist");
        controller = Robolectric.buildService(LiveDownloadService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        site.stop(0);
        System.clearProperty("vod.site");
    }

    @Test
    public void downloadsStopsBeginsDeletesAndLists() throws Exception {
        add("a");
        add("b");
        await("a", START);
        // send idles the looper, so the row already holds the stopped status when it is read on
        // the next line.
        send(new Intent(VOD + "stop").putExtra("vodId", "a"));
        assertEquals(STOP + "", database.queryByVodId("a").status);
        // b runs to its end while a stays stopped; begin then takes a up again.
        await("b", FINISH);
        send(new Intent(VOD + "begin").putExtra("vodId", "a"));
        await("a", FINISH);
        for (String id : new String[]{"a", "b"}) {
            File file = new File(folder, id);
            assertEquals(FINISH + "", database.queryByVodId(id).status);
            // A finished row holds the status and the path of the file named by the id in the vod
            // folder.
            assertEquals(file.getPath(), database.queryByVodId(id).localPath);
            assertArrayEquals(recording, Files.readAllBytes(file.toPath()));
            assertEquals(100, entry(id).getnPercent);
            assertEquals(recording.length, entry(id).getnLength);
        }

        send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(List.of("a"))));
        assertFalse(new File(folder, "a").exists());
        // Cleared so the assertions below can only pass on a list sent in answer to
        // notifylist.service.
        list = null;
        send(new Intent(VOD + "notifylist.service"));
        assertEquals("b", list.get(0).getDownloadId);
        assertEquals(1, list.size());
    }

    @Test
    public void answersEachReturnCodeWithItsToast() throws Exception {
        // Adds refused for five reasons in turn: an empty id, an id with neither a row nor a
        // recording on the site, an id already downloading, no site set, and a folder that can't
        // be made. Each is expected to show the text paired with it.
        assertToast("", "传入参数为空");
        assertToast("c", "目标不存在");
        add("a");
        assertToast("a", "录制件已在下载队列中");
        System.clearProperty("vod.site");
        assertToast("b", "下载地址为空");
        System.setProperty("vod.site", "http://127.0.0.1:" + site.getAddress().getPort());
        // The service goes first. The folder is then emptied, since File.delete removes only an
        // empty directory, and replaced by a plain file of the same name, so the new service can't
        // make its recordings folder.
        controller.destroy();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        assertToast("b", "SD卡异常");
    }

    @Test
    public void resumesWhatWasLeftUnfinishedInANewService() throws Exception {
        add("a");
        await("a", START);
        controller.destroy();
        // Destroyed at START with some progress, the file is expected to hold only part of the
        // 200000 bytes.
        assertTrue(new File(folder, "a").length() < recording.length);
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        // The new instance is expected to finish a without another add.
        await("a", FINISH);
        assertArrayEquals(recording, Files.readAllBytes(new File(folder, "a").toPath()));
    }

    private void add(String vodId) {
        send(new Intent(VOD + "add").putExtra("vodId", vodId));
    }

    private void assertToast(String vodId, String toast) {
        add(vodId);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private VodDownEntity entry(String id) {
        // The entry for id in the latest list, or null while it is absent.
        return list.stream().filter(e -> e.getDownloadId.equals(id)).findFirst().orElse(null);
    }

    /** Waits for the entry's status, and for START also for a first percent. */
    private void await(String id, int status) throws InterruptedException {
        // Up to five seconds for the status together with some progress; on timeout it is the
        // assertion below that fails the test.
        AppExample.await(() -> entry(id) != null && entry(id).getnStatus == status
                && entry(id).getnPercent > 0, 5000);
        assertEquals(status, entry(id).getnStatus);
    }
}
