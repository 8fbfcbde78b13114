/*
 * Draws a scan overlay for the camera preview: a translucent mask outside a centred frame, a black
 * border round the frame, and a green laser line across its middle whose alpha steps through
 * ALPHA_CYCLE. The frame size is given in preview pixels and scaled separately on each axis to the
 * view's laid-out size, so setPreviewSize, setFrameSize and a layout pass all need to happen
 * before drawing gives a sensible result. Each onDraw schedules the next redraw, which keeps the
 * animation running for as long as the view is drawn.
 */
package it.welbenix.qrcodereader.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CameraPreviewOverlayView extends View {
    private static final long ANIMATION_DELAY = 80L;
    /**
     * One entry per redraw: eight steps of 80 ms, so the laser fades in and out over 640 ms.
     */
    private static final int[] ALPHA_CYCLE = { 0x00, 0x40, 0x80, 0xC0, 0xFF, 0xC0, 0x80, 0x40 };
    /**
     * Colours are ARGB; the mask is black at alpha 0x60, so the preview still shows through it.
     */
    private static final int FRAME_MASK_COLOR = 0x60000000;
    private static final int FRAME_BORDER_COLOR = 0xFF000000;
    private static final int LASER_COLOR = 0xFF00FF00;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mAssignedWidth;
    private int mAssignedHeight;
    private Paint mPaint;
    private int mLaserAlpha;

    public CameraPreviewOverlayView(Context context) {
        super(context);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLaserAlpha = 0;
    }

    public void setPreviewSize(int w, int h) {
        mPreviewWidth = w;
        mPreviewHeight = h;
    }

    public void setFrameSize(int w, int h) {
        mFrameWidth = w;
        mFrameHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            mAssignedWidth = r - l;
            mAssignedHeight = b - t;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Calculate the actual size of the frame
        float scaleFactor = (float) mAssignedWidth / mPreviewWidth;
        // Example: a 1080x1920 view over a 1920x1080 preview with a 600x600 frame gives 0.5625 *
        // 600 = 337.5, rounded to 338 wide, and about 1.778 * 600 = 1066.7, rounded to 1067 tall.
        int scaledFrameWidth = Math.round(mFrameWidth * scaleFactor);
        scaleFactor = (float) mAssignedHeight / mPreviewHeight;
        int scaledFrameHeight = Math.round(mFrameHeight * scaleFactor);
        // Calculate position and offset for the frame
        int frameLeft = (mAssignedWidth - scaledFrameWidth) / 2;
        int frameTop = (mAssignedHeight - scaledFrameHeight) / 2;
        int frameRight = frameLeft + scaledFrameWidth;
        int frameBottom = frameTop + scaledFrameHeight;
        int laserY = frameTop + (scaledFrameHeight / 2);
        // Draw the mask around the frame
        mPaint.setColor(FRAME_MASK_COLOR);
        canvas.drawRect(0, 0, frameLeft, mAssignedHeight, mPaint); // left
        canvas.drawRect(frameRight, 0, mAssignedWidth, mAssignedHeight, mPaint); // right
        canvas.drawRect(frameLeft, 0, frameRight, frameTop, mPaint); // top
        canvas.drawRect(frameLeft, frameBottom, frameRight, mAssignedHeight, mPaint); // bottom
        // Draw the border around the frame
        mPaint.setColor(FRAME_BORDER_COLOR);
        // Four rectangles about two pixels thick trace the frame edge; the right and bottom ones
        // reach one pixel past frameRight and frameBottom.
        canvas.drawRect(frameLeft, frameTop, frameRight + 1, frameTop + 2, mPaint); // top
        canvas.drawRect(frameLeft, frameTop + 2, frameLeft + 2, frameBottom - 1, mPaint); // left
        canvas.drawRect(frameRight - 1, frameTop, frameRight + 1, frameBottom - 1, mPaint); // right
        canvas.drawRect(frameLeft, frameBottom - 1, frameRight + 1, frameBottom + 1, mPaint); // bottom
        // Draw the laser
        mPaint.setColor(LASER_COLOR);
        mPaint.setAlpha(ALPHA_CYCLE[mLaserAlpha]);
        // Advancing the index after reading it wraps it back to 0 after the last entry, so each
        // redraw uses the next alpha.
        mLaserAlpha = (mLaserAlpha + 1) % ALPHA_CYCLE.length;
        // The line is three pixels tall, from laserY-1 to laserY+2, and starts just inside the
        // left border.
        canvas.drawRect(frameLeft + 2, laserY - 1,  frameRight - 1, laserY + 2, mPaint);
        // Refresh the frame
        postInvalidateDelayed(ANIMATION_DELAY);
    }

}
