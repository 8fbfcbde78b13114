/*
 * Centres its children at the largest size that keeps the preview's width-to-height ratio, leaving
 * equal bands on the sides that are not filled. Children are placed only when the bounds change.
 * If setPreviewSize has not been called, both ratios are infinite, infinity times zero gives NaN,
 * and the children get zero size.
 */
package it.welbenix.qrcodereader.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CameraPreviewLayout extends ViewGroup {
    private int mPreviewWidth;
    private int mPreviewHeight;


    public CameraPreviewLayout(Context context) {
        super(context);
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPreviewSize(int w, int h) {
        mPreviewWidth = w;
        mPreviewHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);

                final int width = r - l;
                final int height = b - t;

                // Example: a 1080x1920 area over a 640x480 preview gives min(1.6875, 4.0) =
                // 1.6875, so the child is 1080x810 with its top at (1920-810)/2 = 555.
                float ratio = Math.min((float) width / mPreviewWidth,(float) height / mPreviewHeight);

                int childWidth = (int) Math.floor(ratio * mPreviewWidth);
                int childHeight = (int) Math.floor(ratio * mPreviewHeight);

                int childLeft = (width - childWidth) / 2;
                int childTop = (height - childHeight) / 2;

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }

}
