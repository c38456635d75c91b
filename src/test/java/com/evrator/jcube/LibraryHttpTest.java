/*
 * Runs the library's networking code against a JDK HttpServer on a loopback port picked for each
 * test, using SMAPIHandler crates for JSON calls and ImageCacheManager for image downloads. One
 * handler serves every path and records each request. It answers .png paths with a picture, /empty
 * with no body, /missing with a 404 and any other path with JSON that echoes the request body.
 * Tests assert on crate output, listener calls and their threads, and the request log. The
 * slowReply latch can hold a download open, and stopServer releases it so the server can stop.
 */
package com.evrator.jcube;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.evrator.jcube.media.ImageCacheManager;
import com.evrator.jcube.smapiHandler.Crate;
import com.evrator.jcube.smapiHandler.SMAPIHandler;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The libraries' own HTTP calls, against a JSON service and an image host on loopback. */
public class LibraryHttpTest extends AppTestCase {

    /**
     * Read relative to the working directory; if the file is missing, read throws
     * IllegalStateException while the class initialises.
     */
    private static final byte[] PICTURE = read("src/main/assets/challenge_piggybank-thumb.png");

    private HttpServer server;
    private String address;
    /** Each request the server saw: method, path, Authorization header and body. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Holds the reply to /slow.png until counted down. */
    private final CountDownLatch slowReply = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read for every request, even a GET, so each log entry ends with the body
            // or with nothing.
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A request with no Authorization header is logged with the word null in that place.
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            if (path.equals("/slow.png")) {
                try {
                    // Blocks this server thread until a test or stopServer counts the latch down.
                    slowReply.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still goes on to send the reply.
                    Thread.currentThread().interrupt();
                }
            }
            // The checks run in order: .png first, then /empty. Every other path, /missing
            // included, gets JSON that quotes the body, with error true only for /missing.
            byte[] reply = path.endsWith(".png") ? PICTURE : path.equals("/empty") ? new byte[0]
                    : ("{\"received\":" + JSONObject.quote(body) + ",\"error\":" + path.equals("/missing") + "}").getBytes(UTF_8);
            // The length is the exact byte count; for /empty it is 0, which the JDK server treats
            // as a chunked body of any length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Ends with a slash so tests append a path such as coins or slow.png directly.
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Lets any handler waiting on /slow.png finish before the server stops with no grace
        // period.
        slowReply.countDown();
        server.stop(0);
    }

    @Test
    public void cratesReachTheServiceWithBasicCredentialsAsynchronouslyAndSynchronously() throws Exception {
        // The base address and the pair of credentials go to every crate this handler sends.
        SMAPIHandler handler = new SMAPIHandler(address, "parent", "sesame");
        Listener listener = new Listener();
        Crate posted = Crate.createPostCrate("coins", new JSONObject().put("count", 3), listener);
        handler.sendCrate(posted);
        // Waits up to 100 rounds of 50 ms for both callbacks before asserting.
        for (int wait = 0; wait < 100 && listener.calls.size() < 2; wait++) {
            AppStart.waitAndIdle(50);
        }
        // First on the worker thread, then on the main thread.
        assertEquals(List.of("background", "foreground"), listener.calls);
        assertNotEquals(Looper.getMainLooper().getThread(), listener.threads.get(0));
        assertEquals(Looper.getMainLooper().getThread(), listener.threads.get(1));
        // The server echoes the request body, so this shows the posted JSON went out as
        // {"count":3} and the parsed reply landed in outputData.
        assertEquals("{\"count\":3}", ((JSONObject) posted.outputData).getString("received"));

        // The synchronous send returns the crate with its output filled in, so no listener is
        // given.
        Crate got = handler.sendCrateSynchronously(Crate.createGetCrate("coins", null, null));
        // A GET carries no body, so the echoed text is empty.
        assertEquals("", ((JSONObject) got.outputData).getString("received"));
        String credentials = "Basic cGFyZW50OnNlc2FtZQ=="; // parent:sesame
        // There are exactly two requests, in order, each logged as method, path, header and body,
        // both with the same header.
        assertEquals(List.of("POST /coins " + credentials + " {\"count\":3}", "GET /coins " + credentials + " "), requests);
    }

    @Test
    public void anErrorStatusComesBackAsAJsonCrateAndNoServiceAsAFailure() throws Exception {
        // A status of 400 or more: true, with the status in the output.
        Crate missing = Crate.createGetCrate("missing", null, null);
        // A handler made with null credentials sends no Authorization header, which shows up as
        // null in the log below.
        assertTrue(new SMAPIHandler(address, null, null).handleCrate(missing));
        assertEquals(404, ((JSONObject) missing.outputData).getInt("HttpStatusCode"));
        assertEquals(List.of("GET /missing null "), requests);

        // No service at all: the listener hears of the failure, with a message.
        server.stop(0);
        // With the server stopped, nothing answers at this address.
        Listener listener = new Listener();
        Crate lost = Crate.createGetCrate("coins", null, listener);
        new SMAPIHandler(address, null, null).sendCrate(lost);
        for (int wait = 0; wait < 100 && listener.calls.isEmpty(); wait++) {
            AppStart.waitAndIdle(50);
        }
        assertEquals(List.of("failed"), listener.calls);
        // The failure leaves a message_error key in the crate's output.
        assertTrue(((JSONObject) lost.outputData).has("message_error"));
    }

    @Test
    public void anEmptyJsonBodyIsAFailureWithAMessage() throws Exception {
        Crate empty = Crate.createGetCrate("empty", null, null);
        // A zero-length reply makes handleCrate return false and still fills in an error message.
        assertFalse(new SMAPIHandler(address, null, null).handleCrate(empty));
        assertTrue(((JSONObject) empty.outputData).has("message_error"));
    }

    @Test
    public void theImageLoaderStopsWhenStoppedDuringADownload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCacheManager images = new ImageCacheManager(activity, "images", R.drawable.gallery_frame_completion_placeholder);
        // The handler holds the slow.png reply on the latch, so the loader blocks inside the
        // download.
        images.displayImageInView(address + "slow.png", activity, new ImageView(activity));
        // Plain sleeps are used, since only the server thread has to log the request.
        for (int wait = 0; wait < 100 && requests.isEmpty(); wait++) {
            Thread.sleep(50);
        }
        images.stopThread(); // while the loader waits for the reply
        // The reply arrives only now, after the stop has been requested.
        slowReply.countDown();
        // The loader thread is held in a private field, read by reflection, so renaming that field
        // breaks this test.
        Field field = ImageCacheManager.class.getDeclaredField("imageLoaderThread");
        field.setAccessible(true);
        Thread loader = (Thread) field.get(images);
        // Waits at most 10 seconds; a thread still alive after that has not honoured the stop.
        loader.join(10000);
        assertFalse(loader.isAlive());
    }

    @Test
    public void decodingACachedImageLeavesNoFileOpen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCacheManager images = new ImageCacheManager(activity, "images", R.drawable.gallery_frame_completion_placeholder);
        File cached = new File(activity.getCacheDir(), "cached.png");
        Files.write(cached.toPath(), PICTURE);
        // decodeFile is private and is called by reflection with the cached File.
        Method decodeFile = ImageCacheManager.class.getDeclaredMethod("decodeFile", File.class);
        decodeFile.setAccessible(true);
        // Counts this process's open descriptors through /proc/self/fd, so the test needs Linux.
        long before = openFiles();
        for (int i = 0; i < 20; i++) {
            assertTrue(decodeFile.invoke(images, cached) instanceof Bitmap);
        }
        // Twenty decodes that each leaked two descriptors would add 40, well above the limit of
        // 10.
        assertTrue(openFiles() - before < 10); // two per decode when leaked
    }

    private static long openFiles() throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get("/proc/self/fd"))) {
            return files.count();
        }
    }

    @Test
    public void anHttpImageLoadsIntoItsViewAndIsThenKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCacheManager images = new ImageCacheManager(activity, "images", R.drawable.gallery_frame_completion_placeholder);
        ImageView view = new ImageView(activity);
        images.displayImageInView(address + "picture.png", activity, view);
        assertFalse(view.getDrawable() instanceof BitmapDrawable); // the placeholder while it loads
        for (int wait = 0; wait < 100 && !(view.getDrawable() instanceof BitmapDrawable); wait++) {
            AppStart.waitAndIdle(50);
        }
        Bitmap expected = BitmapFactory.decodeByteArray(PICTURE, 0, PICTURE.length);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Compares sizes as WxH strings so that a failure message shows both sizes.
        assertEquals(expected.getWidth() + "x" + expected.getHeight(), shown.getWidth() + "x" + shown.getHeight());

        ImageView again = new ImageView(activity);
        images.displayImageInView(address + "picture.png", activity, again);
        // The second view gets the same Bitmap object straight away, without any wait.
        assertEquals(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
        // Still one request: the second display was served from the cache.
        assertEquals(1, requests.size());
        // Stops the loader thread so that it does not outlive the test.
        images.stopThread();
    }

    /**
     * Records each callback's name along with the thread it ran on; both lists are synchronized
     * because calls arrive from a worker thread and from the main thread.
     */
    private static class Listener implements Crate.CrateListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());

        private void heard(String call) {
            // The thread is added before the name, so once calls holds n entries, threads holds at
            // least n.
            threads.add(Thread.currentThread());
            calls.add(call);
        }

        public void receivedCrateInForeground(Crate crate) {
            heard("foreground");
        }

        public void receivedCrateInBackground(Crate crate) {
            heard("background");
        }

        public void failedCrate(Crate crate) {
            heard("failed");
        }
    }

    /**
     * Wraps the checked IOException so that read can initialise a static field.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
