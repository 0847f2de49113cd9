// Stand-in for Google Play services vision's CameraSource. The camera is a device, so this one
// reads its frames from the PNG files of the folder that the system property bcevents.frames
// names: each start() takes the next file in name order as what is in front of the camera and
// hands it to the detector about 30 times a second on a thread of its own, until stop(); once the
// files are used up it hands on nothing.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class CameraSource {
    private final Detector<?> detector;
    private final File[] frames;
    private int next;
    /** Bumped by each start() and stop(), which ends the frames of the start before. */
    private volatile int session;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
        String folder = System.getProperty("bcevents.frames");
        frames = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".png"));
        if (frames != null) {
            Arrays.sort(frames);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (frames == null) {
            throw new IOException("No camera: set bcevents.frames to a folder of PNG frames");
        }
        if (next < frames.length) {
            File frame = frames[next++];
            int current = ++session;
            new Thread(() -> {
                try {
                    BufferedImage image = ImageIO.read(frame);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                    while (current == session) {
                        detector.receiveFrame(width, height, pixels);
                        Thread.sleep(30);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "camera").start();
        }
        return this;
    }

    public void stop() {
        // This only ends the frame thread. In Play services, stop() also releases the camera.
        session++;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * This setting and setRequestedPreviewSize are ignored here. In Play services they set the
         * camera's focus mode and preview size.
         */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
