/*
 * Tests DownloadAPK.showDownloadDialog end to end against a local JDK HttpServer: a full download
 * that is saved in the cache dir and starts an install intent, a download cancelled midway from
 * the dialog, a missing file, and a string that is not a URL. Each answer is read from
 * Cocos2dxLuaJavaBridge.calls, where the test expects "id:value" followed by "id:released". All
 * four cases run in order against one activity and one calls list, so the order assertion at the
 * end of the second case counts the first case's entries too.
 */
package com.solnotec.mahjong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadAPKTest {

    /**
     * Polls up to 500 times at 10 ms, so for about 5 s. It runs the main looper on each pass, so
     * answers posted there get delivered, and it fails with the awaited entry as the message.
     */
    static void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !Cocos2dxLuaJavaBridge.calls.contains(call); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(call, Cocos2dxLuaJavaBridge.calls.contains(call));
    }

    // One game activity for all cases: DownloadAPK keeps the one running when it is first used.
    @Test
    public void downloadsAndInstallsCancelsWithTwoFailsWithOne() throws Exception {
        // 5000 bytes of the value 7 serve as the payload, which is later compared byte for byte
        // with the saved file.
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        // The cancelled latch holds the slow handler after its first 1000 bytes until the dialog
        // has been cancelled, and served signals that the handler has returned.
        CountDownLatch cancelled = new CountDownLatch(1), served = new CountDownLatch(1);
        // Port 0 lets the system choose a free loopback port, and the base URL reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        // Declares the full 5000-byte length but sends only 1000 bytes, then waits up to 5 s for
        // the cancel before sending the rest. Any exception is swallowed so that served is still
        // counted down.
        server.createContext("/slow.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            OutputStream out = ex.getResponseBody();
            out.write(apk, 0, 1000);
            out.flush();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
                out.write(apk, 1000, 4000);
                ex.close();
            } catch (Exception ignored) {
            }
            served.countDown();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared before the activity starts, so the exact list asserted below holds only this
        // test's answers.
        Cocos2dxLuaJavaBridge.calls.clear();
        AppStart.start();
        Mahjong game = Robolectric.buildActivity(Mahjong.class).setup().get();
        // The expected download target keeps the same name whatever the callback id is, which is
        // why it is deleted before the second download.
        File file = new File(game.getCacheDir(), "rummy_1.apk");
        try {
            DownloadAPK.showDownloadDialog(5, base + "/app.apk", "Update");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Update", shadowOf(dialog).getTitle());
            // The test expects value 0 once the whole body has been saved, and by then the dialog
            // must be closed.
            waitFor("5:0");
            assertFalse(dialog.isShowing());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://com.ruby.rummy.fileprovider/cache/rummy_1.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());

            file.delete();
            DownloadAPK.showDownloadDialog(6, base + "/slow.apk", "Update");
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The negative button cancels while the slow handler is stalled after 1000 bytes.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Releasing the server afterwards lets the stalled download end, and the test then
            // waits for the handler to return.
            cancelled.countDown();
            assertTrue(served.await(5, TimeUnit.SECONDS));
            // Gives the download thread time to post its answer before the main looper runs it.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            // Each id is answered once and then released: 0 for the completed download and 2 for
            // the cancelled one.
            assertEquals(Arrays.asList("5:0", "5:released", "6:2", "6:released"), Cocos2dxLuaJavaBridge.calls);
            // A cancelled download must start no install activity.
            assertNull(shadowOf(game.getApplication()).getNextStartedActivity());

            // A 404 response and a URL that does not parse both end in value 1.
            DownloadAPK.showDownloadDialog(7, base + "/missing.apk", "Update");
            waitFor("7:1");
            DownloadAPK.showDownloadDialog(8, "not a url", "Update");
            waitFor("8:1");
        } finally {
            // Stopping in finally closes the server even when an assertion fails.
            server.stop(0);
        }
    }
}
