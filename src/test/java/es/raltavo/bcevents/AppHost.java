/*
 * Runs MainActivity under Robolectric the way a phone would, and holds the port, path and scan
 * routine that ScanTest and ValidacioTest reuse. Loading the class picks a free local port and
 * publishes the entrypoint. start() then brings up the ticket server, runs scan() and always stops
 * the server. scan() drives the surface callbacks and pumps the paused main looper from this
 * thread while the camera thread posts work.
 */
package es.raltavo.bcevents;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ticketapi.TicketApi;

/**
 * The app's host here, as the system would be on a phone: it starts MainActivity, creates its
 * camera surface and runs the main looper until the camera's frames (-Dbcevents.frames=FOLDER)
 * are used up, printing after each code what txtContent shows and its colour. It also starts the
 * ticket API stand-in with the tickets of -Dtickets=FILE (stubs/tickets.txt otherwise) and points
 * Validacio at it. The README's start command runs it; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Not a compile-time constant, so when another test class reads AppHost.PORT, AppHost is
     * initialized and the static block below runs. AppHost.PATH alone is inlined and would not
     * trigger that.
     */
    static final int PORT = freePort();
    static final String PATH = "/api/user/assist";

    static {
        System.setProperty("bcevents.entrypoint", "http://127.0.0.1:" + PORT + PATH);
    }

    @Test
    public void start() throws Exception {
        HttpServer api = startApi();
        try {
            scan().forEach(System.out::println);
        } finally {
            api.stop(0);
        }
    }

    static HttpServer startApi() throws IOException {
        return TicketApi.start(PORT, PATH, Paths.get(System.getProperty("tickets", "stubs/tickets.txt")));
    }

    /** Runs the app on the camera's frames and gives each code's result as "text [colour]". */
    static List<String> scan() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceHolder holder = activity.camView.getHolder();
        // Robolectric never creates the surface on its own, so each callback the activity
        // registered is told of it here by hand.
        Collection<SurfaceHolder.Callback> callbacks = shadowOf(activity.camView).getFakeSurfaceHolder().getCallbacks();
        callbacks.forEach(callback -> callback.surfaceCreated(holder));
        List<String> results = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A frame is read on the camera's thread; two quiet seconds mean the frames are used up.
        for (int quiet = 0; quiet < 20; quiet++) {
            Thread.sleep(100);
            // The main looper is paused, so work posted from the camera thread waits until idle()
            // runs it here.
            if (!looper.isIdle()) {
                looper.idle();
                // The loop's increment turns this 0 into 1, so 19 more quiet ticks (about 1.9 s)
                // after the last busy one end the loop.
                quiet = 0;
            }
            // The restart two seconds on is set once the answer is shown.
            if (!looper.getNextScheduledTaskTime().isZero()) {
                results.add(activity.entradaView.getText() + " [" + colour(activity) + "]");
                // The fake clock moves only when told, so this jumps 2 s ahead and runs the
                // restart. Without it the task would stay scheduled and be recorded again on every
                // tick.
                looper.idleFor(Duration.ofMillis(2000));
            }
        }
        callbacks.forEach(callback -> callback.surfaceDestroyed(holder));
        return results;
    }

    private static String colour(MainActivity activity) {
        int shown = ((ColorDrawable) activity.entradaView.getBackground()).getColor();
        for (int id : new int[] {R.color.siPasa, R.color.jaHaEntrat, R.color.noPasa}) {
            if (activity.getColor(id) == shown) {
                return activity.getResources().getResourceEntryName(id);
            }
        }
        // No named colour matched. Opaque red 0xFFFF0000 gives "#ffff0000", and toHexString drops
        // leading zeros, so transparent black gives "#0".
        return "#" + Integer.toHexString(shown);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
