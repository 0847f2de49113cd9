package es.raltavo.bcevents;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** Frames: T-0001 as QR, T-0001 as Data Matrix, an unknown QR code, then T-0002 as Code 128. */
    @Test
    public void checksEachQrAndDataMatrixCodeAndShowsItsAnswerInColour() throws Exception {
        System.setProperty("bcevents.frames", "src/test/resources/frames");
        HttpServer api = AppHost.startApi();
        try {
            assertEquals(List.of(
                    "Válida para Ana Pérez y 3 acompañante(s) [siPasa]",
                    "Ana Pérez y su(s) acompañante(s) ya han entrado. [jaHaEntrat]",
                    "Entrada desconocida: X-9999 [noPasa]"), AppHost.scan());
        } finally {
            api.stop(0);
        }
    }
}
