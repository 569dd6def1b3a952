package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Each frame stores its cumulative end time. Durations 100 and 50 give ends of 100 and 150 and a
 * total of 150.
 */
public final class Animation2 {
    private ArrayList frames;
    private int frameIndex;
    private int elapsed;
    private int totalDuration;

    public Animation2() {
        this.frames = new ArrayList();
        this.totalDuration = 0;

        start();
    }
    
    /**
     * Get the particulars of the given frame index
     */
    private Frame getFrame(int frameIndex) {
        return (Frame)frames.get(frameIndex);
    }

    /**
     * Update this animation based on given time in millisec.
     */
    public synchronized void advance(long elapsedTime) {
        // With zero or one frame the index never moves.
        if (frames.size() > 1) {
            elapsed += elapsedTime;

            if (elapsed > totalDuration) {
                // Wraps past the end: 170 of 150 becomes 20, back at frame 0. Exactly 150 does not
                // wrap.
                elapsed = elapsed % totalDuration;
                frameIndex = 0;
            }

            while (elapsed > getFrame(frameIndex).endTime) {
                frameIndex++;
            }
        }
    }

    /**
     * Add a new frame to this animation
     */
    public synchronized void addFrame(Bitmap image, int duration) {
        totalDuration += duration;
        frames.add(new Frame(image, totalDuration));
    }

    /**
     * Return the current bitmap frame to be rendered
     *
     * @return
     *            the image for the current frame
     */
    public synchronized Bitmap getBitmap() {
        return (frames.size() == 0) ? null : getFrame(frameIndex).bitmap;
    }

    /**
     * Start the animation
     */
    public synchronized void start() {
        elapsed = 0;
        frameIndex = 0;
    }
}
