/*
 * Scans QR and Data Matrix codes from the camera preview and shows the server's verdict for each
 * one. The detector's processor gets frames off the UI thread and posts to the text view, so all
 * UI and flag work runs on the main thread. The first accepted code stops the camera, sets
 * validant and starts a Validacio task with the detection array. When the task ends, the result
 * colours and fills the text view, and two seconds later the flag clears and the camera restarts.
 * The surface callbacks start the camera once the preview surface exists and stop it when the
 * surface goes.
 */
package es.raltavo.bcevents;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class MainActivity extends AppCompatActivity {
    SurfaceView camView;
    TextView entradaView;
    BarcodeDetector detector;
    CameraSource camara;
    /**
     * True from the moment a code is accepted until the delayed restart runs; only posted
     * runnables touch it, so it needs no locking.
     */
    boolean validant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiDex.install(this);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar();
        camView=findViewById(R.id.CamView);
        entradaView=findViewById(R.id.txtContent);

        // Assumes the activity's theme supplies a support action bar to configure.
        ActionBar abar = getSupportActionBar();
        abar.setDisplayShowHomeEnabled(true);
        abar.setDisplayUseLogoEnabled(true);
        abar.setLogo(R.drawable.raltavo_negre_padded);

        // The bitmask ORs two formats, so only QR and Data Matrix codes are reported.
        detector=new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX).build();
        // Setup still goes on when the detector is not operational; only the message warns about
        // it.
        if (!detector.isOperational()) {entradaView.setText("Detector de código de barras no oeprativo.");}
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Items are keyed by barcode id, so the code later reads the first one by index
                // with valueAt(0), not by key.
                final SparseArray<Barcode> barcode=detections.getDetectedItems();
                // Frames with no code are dropped, so nothing is posted for them.
                if (barcode.size()!=0) {
                    entradaView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Frames read before the camera stops still post here; only the first
                            // starts a validation until scanning restarts.
                            if (validant) {return;}
                            validant=true;
                            // Stopping the camera cuts the stream of new frames while the request
                            // is in flight.
                            camara.stop();
                            entradaView.setText(barcode.valueAt(0).displayValue);
                            Validacio validar=new Validacio() {
                                @Override
                                protected void onPostExecute(Object resultat) {
                                    // Runs on the UI thread once the request ends, so the UI
                                    // thread never waits for the server.
                                    ResultatChecking resposta=(ResultatChecking) resultat;
                                    // Estat 1: entrada vàlida; estat 2: ja ha entrat.
                                    if (resposta.getEstat() == 1) {
                                        entradaView.setBackgroundResource(R.color.siPasa);
                                    } else if (resposta.getEstat() == 2) {
                                        entradaView.setBackgroundResource(R.color.jaHaEntrat);
                                    } else {
                                        // Any other state lands here, e.g. 0 when Validacio's
                                        // request failed, so the error text shows on the noPasa
                                        // colour.
                                        entradaView.setBackgroundResource(R.color.noPasa);
                                    }
                                    entradaView.setText(resposta.getTextual());
                                    try {
                                        // The Handler is built on the UI thread and bound to the
                                        // main looper; the 2000 ms delay keeps the verdict visible
                                        // before scanning resumes.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Cleared before the restart, so the first code of
                                                // the new session is accepted.
                                                validant=false;
                                                try {
                                                    camara.start(camView.getHolder());
                                                } catch (SecurityException | IOException e) {
                                                    entradaView.setBackgroundResource(R.color.noPasa);
                                                    entradaView.setText(e.getMessage());
                                                }
                                            }
                                        }, 2000);
                                    } catch (SecurityException se){
                                        entradaView.setBackgroundResource(R.color.noPasa);
                                        entradaView.setText(se.getMessage());
                                    }
                                }
                            };
                            // The whole SparseArray goes in as the task's first parameter, which
                            // Validacio reads as params[0].
                            validar.execute(barcode);
                        }
                    });
                }

            }
        });
        // Frames from this camera feed detector; 300x300 is only a requested preview size.
        camara=new CameraSource
                .Builder(this,detector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(300,300)
                .build();
        // The camera can only start on a holder whose surface exists, so starting waits for
        // surfaceCreated.
        camView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // A SecurityException here means the camera permission is missing; its message
                    // is shown instead of a preview.
                    camara.start(camView.getHolder());
                } catch (SecurityException | IOException e) {
                    entradaView.setText(e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                camara.stop();
            }
        });


    }

    /**
     * Like any view update, this must run on the UI thread.
     */
    public void mostrarText(String txt) {
        entradaView.setText(txt);
    }
}
