/*
 * Tests the whole scan path against the ticket server on AppHost.PORT. The first test runs
 * AppHost.scan() over the frame folder and checks each answer with its colour. The second puts a
 * server that never answers in time on the same port and checks that the code is shown anyway.
 */
package es.raltavo.bcevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** Frames: T-0001 as QR, T-0001 as Data Matrix, an unknown QR code, then T-0002 as Code 128. */
    @Test
    public void checksEachQrAndDataMatrixCodeAndShowsItsAnswerInColour() throws Exception {
        // CameraSource reads this property when it is built, so it must be set before the activity
        // is created.
        System.setProperty("bcevents.frames", "src/test/resources/frames");
        HttpServer api = AppHost.startApi();
        try {
            // The second T-0001 frame is refused because the server lets each ticket in once per
            // start. The Code 128 frame adds no line, since only QR and Data Matrix are expected
            // to be decoded.
            assertEquals(List.of(
                    "Válida para Ana Pérez y 3 acompañante(s) [siPasa]",
                    "Ana Pérez y su(s) acompañante(s) ya han entrado. [jaHaEntrat]",
                    "Entrada desconocida: X-9999 [noPasa]"), AppHost.scan());
        } finally {
            api.stop(0);
        }
    }

    /** The code shows at once; the answer, three seconds away here, is awaited off the UI thread. */
    @Test
    public void showsTheCodeWhileTheAnswerIsOnItsWay() throws Exception {
        System.setProperty("bcevents.frames", "src/test/resources/frames");
        // This binds the port that the entrypoint property names, so the app's request lands on
        // this handler.
        HttpServer slowApi = HttpServer.create(new InetSocketAddress("127.0.0.1", AppHost.PORT), 0);
        slowApi.createContext(AppHost.PATH, exchange -> {
            LockSupport.parkNanos(3_000_000_000L);
            exchange.close();
        });
        slowApi.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.camara.start(activity.camView.getHolder());
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // This spins until the camera thread posts its first decoded code to the main looper.
            while (looper.isIdle()) {
                Thread.sleep(10);
            }
            looper.idle();
            assertEquals("T-0001", activity.entradaView.getText().toString());
        } finally {
            slowApi.stop(0);
        }
    }
}
