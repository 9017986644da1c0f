/*
 * Gives the Robolectric tests a reset of app state, a way to drain the main looper and the
 * AsyncTask pool, and a local offers HTTP server. startServer creates or empties the shared
 * temporary folder that serve fills and the server answers from, so it must run before serve.
 * requests reads the running server's log, and answerAll swaps that server for a fixed reply on
 * the same port. Both take the port from the offers.base.url property.
 */
package root.com.voe;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import com.my.offers.sdk.MyOffersManager;
import com.sun.net.httpserver.HttpServer;

import offers.server.OffersServer;
import root.com.voe.data.managers.OffersManager;
import root.com.voe.data.managers.SharedPreferencesManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh start of the app's state, waiting for its background work, and
 * the offers stand-in on the port that offers.base.url names, answering from a temporary folder.
 */
public final class TestSupport {

    public static final String DEVICE_ID = "test-device-1";

    private static OffersServer server;
    private static Path folder;

    /**
     * The state a new install starts with: no OffersManager or reward listener yet, no coins, no
     * reminder, a device id,
     * and taps taken (a tap posts the re-enabling of taps, which a looper reset between tests drops).
     */
    public static void freshStart() {
        setField(DebouncingOnClickListener.class, null, "enabled", true);
        setField(OffersManager.class, null, "instance", null);
        MyOffersManager.setRewardListener(null);
        // Passing the negative of the balance, e.g. -120 for 120 coins, empties it as long as
        // putUserCoins adds to the stored value.
        SharedPreferencesManager.putUserCoins(-SharedPreferencesManager.getUserCoins());
        SharedPreferencesManager.clearInstaller();
        // Written through the Robolectric application's resolver, so code that reads ANDROID_ID
        // gets DEVICE_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Runs the main looper frame by frame and waits for AsyncTasks until neither has work left. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // quiet counts rounds in a row with nothing pending, and any busy round resets it. Three
        // quiet rounds are needed because a pool task can finish and post to the looper just after
        // a check. There is no limit on rounds.
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !main.isIdle();
            // Advances the looper clock by 20 ms and runs the messages due by then, including
            // short delayed posts.
            main.idleFor(Duration.ofMillis(20));
            quiet = busy ? 0 : quiet + 1;
            try {
                // The sleep gives pool threads real time to run. An interrupt is rethrown
                // unchecked, so callers need not declare it.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the given time pass on the main looper, waiting for the work it starts. */
    public static void pass(Duration time) {
        // Runs the messages due within time, then waits for the work they start. For example,
        // pass(Duration.ofSeconds(5)) runs a message that was posted with a 5 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Starts the stand-in with an empty folder, or restarts it. */
    public static OffersServer startServer() throws IOException {
        // Frees the port first, since the new server binds the same one.
        stopServer();
        // The folder is made once per JVM and reused, then emptied so that files from an earlier
        // test are not served.
        if (folder == null) {
            folder = Files.createTempDirectory("offers");
        }
        try (var files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        server = new OffersServer(serverPort(), folder);
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Stops the stand-in and answers every request on its port with the given status and body. */
    public static HttpServer answerAll(int status, String body) throws IOException {
        stopServer();
        // This server is not stored in server, so stopServer never stops it; the caller must.
        HttpServer answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort()), 0);
        answering.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 sends no body when body is empty; otherwise the UTF-8 byte length is sent, which
            // can exceed body.length() for non-ASCII text.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
        return answering;
    }

    public static int serverPort() {
        // Throws if the property is unset; a URL without an explicit port gives -1.
        return URI.create(System.getProperty("offers.base.url")).getPort();
    }

    public static void serve(String name, String content) throws IOException {
        Files.write(folder.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    public static void serve(String name, byte[] content) throws IOException {
        Files.write(folder.resolve(name), content);
    }

    /** The requests the stand-in got on the given path. */
    public static List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        // Works only while the server from startServer runs, as stopServer and answerAll set it to
        // null. Entries read "METHOD path [body]", so index 1 is the path without its query; e.g.
        // "POST /track {...}" matches "/track".
        for (String request : server.getRequests()) {
            if (request.split(" ")[1].equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * The unchecked cast means a wrong T fails only where the caller uses the value. Pass null as
     * target for static fields. getDeclaredField finds only fields declared on type itself, not
     * inherited ones.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the same lookup as getField. A value of the wrong type throws IllegalArgumentException
     * directly, since only lookup and access errors are wrapped.
     */
    public static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
