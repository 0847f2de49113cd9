// Stand-in for Google Play services vision's Detector, which no registry serves here: the members
// that bcevents calls, and a frame hand-off for the CameraSource stand-in.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in a frame of ARGB pixels. */
    protected abstract SparseArray<T> detect(int width, int height, int[] pixels);

    /** Called by the camera for each frame, on the camera's thread. */
    void receiveFrame(int width, int height, int[] pixels) {
        SparseArray<T> items = detect(width, height, pixels);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        /**
         * This carries only the items. The Play services Detections also carries the frame's
         * metadata.
         */
        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
