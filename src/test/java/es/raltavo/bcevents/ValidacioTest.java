/*
 * Calls Validacio.doInBackground directly with a one-item SparseArray holding a T-0002 code. It
 * checks both failure answers: a server that rejects the app's key, then no server at all.
 */
package es.raltavo.bcevents;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import ticketapi.TicketApi;

@RunWith(RobolectricTestRunner.class)
public class ValidacioTest {
    @Test
    public void failedRequestsShowTheirReasonWithStateZero() throws Exception {
        // "OTHER_KEY" differs from the key the app sends while the credentials still match, so
        // TicketApi.answer takes its 403 branch.
        HttpServer api = TicketApi.start(AppHost.PORT, AppHost.PATH, Paths.get("stubs/tickets.txt"), "OTHER_KEY", "admin", "YOUR_PASSWORD");
        try {
            assertRejected("Falta: HTTP error code : 403");
        } finally {
            api.stop(0);
        }
        // After stop(0) nothing listens on the port, so the connection itself fails.
        assertRejected("Connection refused");
    }

    private static void assertRejected(String text) {
        Barcode barcode = new Barcode();
        barcode.displayValue = "T-0002";
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put(0, barcode);
        ResultatChecking result = new Validacio().doInBackground(new Object[] {codes});
        assertEquals(text, result.getTextual());
        assertEquals(0, result.getEstat());
    }
}
