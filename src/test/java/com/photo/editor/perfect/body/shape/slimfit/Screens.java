package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test helpers: a photo whose rows can be told apart, a started screen, the seekbar and touches. */
final class Screens {

    private Screens() {
    }

    /** Each row and each column has its own colour. */
    static Bitmap photo(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each channel is taken mod 256, so colours repeat every 256 rows or columns.
                // Larger photos have rows that look alike.
                photo.setPixel(x, y, Color.rgb(y % 256, (y * 7) % 256, (x * 5) % 256));
            }
        }
        return photo;
    }

    static Uri write(Bitmap photo) throws IOException {
        // The file goes in the app's cache dir, and the screen reads it through a file Uri.
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static <T extends Activity> T start(Class<T> screen, Bitmap photo) throws IOException {
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(write(photo), "image/*");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Touches the seekbar, moves it to the progress and lets it go. */
    static void slide(SeekBar seekBar, int progress) {
        // setProgress alone reports a change with no touch start or stop, so both are called by
        // hand around it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // SeekBar clamps a progress outside min to max.
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // This is one pointer, down at now. The event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up at the view's horizontal middle. */
    static void tap(View view, float y) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, y);
    }

    static void click(View view) {
        view.performClick();
        // Idling runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as a step file loads on its own thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop gives up after 500 tries, about five seconds, without failing; the caller's
        // next assert reports it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean same(Bitmap a, Bitmap b) {
        // Size is checked before the pixel compare.
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.sameAs(b);
    }

    /** Two fingers around the view's centre, from one distance apart to another. */
    static void pinch(View image, float from, float to) {
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        // Pointer index 1 goes into the action, so the second finger goes down and comes up.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // The second finger goes down from apart, moves to to apart, and lifts at to.
        float[] gaps = {from, to, to};
        for (int i = 0; i < 3; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - gaps[i] / 2;
            at[1].x = cx + gaps[i] / 2;
            at[0].y = at[1].y = cy;
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger lifts last, which ends the gesture.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
    }

    /** The rows above and below the band are the photo's, the ones below lower by the growth. */
    static void assertStretched(Bitmap photo, Bitmap result, int bandTop, int band, int growth) {
        assertEquals(photo.getHeight() + growth, result.getHeight());
        for (int y = 0; y < photo.getHeight(); y++) {
            if (y < bandTop || y >= bandTop + band) {
                // Only column 5 is read. With bandTop 30, band 40 and growth 10, photo row 75 is
                // found at row 85.
                assertEquals(photo.getPixel(5, y), result.getPixel(5, y < bandTop ? y : y + growth));
            }
        }
    }
}
