package com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo view of both screens, an ImageView drawn through its image matrix. It fits the photo
 * inside its padding, zooms and pans it with two fingers and hands one finger, in bitmap pixels,
 * to a TouchInterface.
 */
public class ScaleImage extends ImageView {

    /** One finger on the image. */
    public interface TouchInterface {
        /**
         * @param action 0 on down, 1 on move, 2 on up or cancel
         * @param x      bitmap column
         * @param y      bitmap row
         * @param scale  the current zoom over the fitted one
         */
        void onImageTouch(int action, float x, float y, float scale);
    }

    /** Told once when a two-finger zoom or pan ends, with the image matrix's scales and translations. */
    public interface ScaleMoveListener {
        void onScaleAndMoveEnd(float scaleX, float scaleY, float offsetX, float offsetY);
    }

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float minScale = 1.0f;
    private boolean zoomEnabled = true;
    private boolean touchEnabled;
    private TouchInterface touchInterface;
    private ScaleMoveListener scaleMoveListener;
    private boolean twoFingers;
    private float lastDistance, lastFocusX, lastFocusY;

    public ScaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only with MATRIX does the view draw through the matrix this class keeps.
        setScaleType(ScaleType.MATRIX);
    }

    /** Fits the whole image, centred, inside the padding at once, and drops any zoom. */
    public void resetView() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or with no image, there is nothing to fit; onSizeChanged calls this again
        // once the view has a size.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth(), imageHeight = drawable.getIntrinsicHeight();
        // Example: an inner area of 1080×1920 and a 3000×4000 photo give min(0.36, 0.48) = 0.36,
        // so the photo is drawn 1080×1440.
        minScale = Math.min(width / imageWidth, height / imageHeight);
        matrix.setScale(minScale, minScale);
        // Centres the rest: in the example, (0, (1920 − 1440) / 2) = (0, 240).
        matrix.postTranslate((width - imageWidth * minScale) / 2.0f, (height - imageHeight * minScale) / 2.0f);
        setImageMatrix(matrix);
    }

    /** The fitted scale, in view pixels per bitmap pixel. */
    public float getCalculatedMinScale() {
        return minScale;
    }

    /** The view x at which the bitmap column is drawn now, padding included. */
    public float toViewX(float x) {
        matrix.getValues(values);
        // The matrix works inside the padding, so the left padding is added back.
        return getPaddingLeft() + values[Matrix.MTRANS_X] + x * values[Matrix.MSCALE_X];
    }

    /** Whether two fingers zoom and pan the image, and whether one finger goes to the TouchInterface. */
    public void configureTouch(boolean zoom, boolean touch) {
        zoomEnabled = zoom;
        touchEnabled = touch;
    }

    public void setOnTouchInterface(TouchInterface touchInterface) {
        this.touchInterface = touchInterface;
    }

    public void setOnScaleAndMoveInterface(ScaleMoveListener listener) {
        scaleMoveListener = listener;
    }

    /** A bitmap of another size than the one shown is fitted; one of the same size keeps the zoom and pan. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Drawable shown = getDrawable();
        // -1 never matches a bitmap size, so the first bitmap shown is always fitted.
        int width = shown == null ? -1 : shown.getIntrinsicWidth();
        int height = shown == null ? -1 : shown.getIntrinsicHeight();
        super.setImageBitmap(bitmap);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            resetView();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        resetView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts as one finger, whatever the last one ended as.
                twoFingers = false;
                sendTouch(0, event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts zoom and pan; with zoom off, moves stay one-finger
                // touches of the first pointer.
                if (zoomEnabled && event.getPointerCount() == 2) {
                    twoFingers = true;
                    // Distance and focus from this moment, so the first move compares against
                    // where the fingers came down.
                    lastDistance = distance(event);
                    lastFocusX = (event.getX(0) + event.getX(1)) / 2.0f;
                    lastFocusY = (event.getY(0) + event.getY(1)) / 2.0f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (twoFingers) {
                    zoomAndPan(event);
                } else {
                    sendTouch(1, event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end of a two-finger gesture is told to the listener, never to the
                // TouchInterface as an up.
                if (twoFingers) {
                    twoFingers = false;
                    if (scaleMoveListener != null) {
                        matrix.getValues(values);
                        scaleMoveListener.onScaleAndMoveEnd(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y],
                                values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
                    }
                } else if (event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                    sendTouch(2, event);
                }
                break;
        }
        return true;
    }

    private void zoomAndPan(MotionEvent event) {
        float distance = distance(event);
        float focusX = (event.getX(0) + event.getX(1)) / 2.0f;
        float focusY = (event.getY(0) + event.getY(1)) / 2.0f;
        matrix.getValues(values);
        // The zoom never goes below the fitted scale.
        float factor = Math.max(distance / lastDistance, minScale / values[Matrix.MSCALE_X]);
        // Scales about the fingers' midpoint, taken inside the padding where the matrix applies.
        matrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        // Then pans by how far the midpoint has moved since the last event.
        matrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
        setImageMatrix(matrix);
        lastDistance = distance;
        lastFocusX = focusX;
        lastFocusY = focusY;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void sendTouch(int action, MotionEvent event) {
        if (!touchEnabled || touchInterface == null) {
            return;
        }
        matrix.getValues(values);
        // Undoes the matrix, which holds only scale and translation here. Example: scale 0.36,
        // translation (0, 240), no padding: a touch at (360, 600) gives bitmap (1000, 1000).
        float x = (event.getX() - getPaddingLeft() - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        float y = (event.getY() - getPaddingTop() - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];
        // 1 while fitted, 2 at twice the fitted zoom.
        touchInterface.onImageTouch(action, x, y, values[Matrix.MSCALE_X] / minScale);
    }
}
