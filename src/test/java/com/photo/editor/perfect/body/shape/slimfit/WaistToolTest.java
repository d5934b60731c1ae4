/*
 * Robolectric tests of the Waist tool, a BodyShapeTransformController, opened from the edit screen
 * at the default display size on a 120 by 200 photo. They check that a warp changes pixels only
 * inside the box and that cancel keeps the photo. They also check that undo, redo and the end of a
 * pinch commit and restore warps through savedIndex, and that the box's middle handle moves the
 * box with the finger but not out of the view.
 */
package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BodyShapeTransformController;

/** The Waist tool of the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class WaistToolTest {

    private final Bitmap photo = Screens.photo(120, 200);
    private BodyShapeEditActivity screen;
    private BodyShapeTransformController tool;
    private SeekBar seekBar;

    private void open() throws Exception {
        screen = Screens.start(BodyShapeEditActivity.class, photo);
        Screens.click(screen.findViewById(R.id.mWaistButton));
        tool = (BodyShapeTransformController) screen.closeListener;
        seekBar = screen.findViewById(R.id.SWTI_seekbar);
    }

    /** The part of the photo under the box, as the last warp found it. */
    private Rect area() {
        // The box's area is taken from the step origin stepX, stepY and the size of backupBitmap.
        return new Rect(tool.stepX, tool.stepY, tool.stepX + tool.backupBitmap.getWidth(),
                tool.stepY + tool.backupBitmap.getHeight());
    }

    /** A touch on the box's middle handle and its release, which commits a pending warp. */
    private void tapHandle() {
        // The touch point is in the handle's own coordinates.
        Screens.touch(tool.centerHandle, MotionEvent.ACTION_DOWN, 1, 1);
        Screens.touch(tool.centerHandle, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void slimAndDoneChangeThePhotoInsideTheBoxOnly() throws Exception {
        open();
        Screens.slide(seekBar, seekBar.getMin());
        Rect area = area();
        // The box must be a real part of the photo, narrower and shorter than it, for the
        // containment check below to mean anything.
        assertTrue(area.width() > 10 && area.width() < 120 && area.height() < 200);
        Screens.click(screen.findViewById(R.id.mDoneButton));

        Bitmap result = screen.workingBitmap;
        int changed = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 120; x++) {
                boolean same = photo.getPixel(x, y) == result.getPixel(x, y);
                assertTrue(same || area.contains(x, y));
                changed += same ? 0 : 1;
            }
        }
        // More changed pixels than the box has rows, so the warp did more than touch one pixel per
        // row.
        assertTrue(changed > area.height());
        assertTrue(screen.mainMenuShown);
    }

    @Test
    public void cancelKeepsThePhoto() throws Exception {
        open();
        Screens.slide(seekBar, seekBar.getMax());
        Screens.click(screen.findViewById(R.id.mCancelButton));
        assertTrue(Screens.same(photo, screen.workingBitmap));
        assertTrue(screen.mainMenuShown);
    }

    @Test
    public void undoAndRedoMoveBetweenWarps() throws Exception {
        open();
        // ProgressBar.setProgress clamps a value below the bar's minimum to that minimum.
        Screens.slide(seekBar, -30);
        tapHandle();
        Bitmap afterFirst = tool.workingBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Screens.slide(seekBar, 40);
        Bitmap afterSecond = tool.workingBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(Screens.same(afterFirst, afterSecond));

        Screens.click(screen.undoButton);
        // Both undo and redo are waited for through savedIndex, since either may load its step in
        // the background.
        Screens.idleUntil(() -> tool.savedIndex == 1);
        assertTrue(Screens.same(afterFirst, tool.workingBitmap));

        Screens.click(screen.redoButton);
        Screens.idleUntil(() -> tool.savedIndex == 2);
        assertTrue(Screens.same(afterSecond, tool.workingBitmap));
    }

    @Test
    public void aPinchThatEndsCommitsThePendingWarp() throws Exception {
        open();
        Screens.slide(seekBar, seekBar.getMin());
        Screens.pinch(tool.scaleImage, 40, 60);
        // The pinch's end commits the pending warp: no changes remain and it becomes step 1, which
        // undo takes back to the photo.
        assertFalse(tool.hasChanges);
        assertEquals(1, tool.savedIndex);

        Screens.click(screen.undoButton);
        Screens.idleUntil(() -> tool.savedIndex == 0);
        assertTrue(Screens.same(photo, tool.workingBitmap));
    }

    @Test
    public void theMiddleHandleMovesTheBoxOnlyInsideTheView() throws Exception {
        open();
        float x = tool.transformLayout.getTranslationX(), y = tool.transformLayout.getTranslationY();
        Screens.touch(tool.centerHandle, MotionEvent.ACTION_DOWN, 100, 100);
        Screens.touch(tool.centerHandle, MotionEvent.ACTION_MOVE, 110, 95);
        assertEquals(x + 10, tool.transformLayout.getTranslationX(), 0);
        assertEquals(y - 5, tool.transformLayout.getTranslationY(), 0);
        // A move by the view's width would push the box out, so its x stays at +10 while its y
        // still follows the finger to -10: each axis is limited on its own.
        Screens.touch(tool.centerHandle, MotionEvent.ACTION_MOVE, 100 + tool.viewWidth, 90);
        Screens.touch(tool.centerHandle, MotionEvent.ACTION_UP, 100 + tool.viewWidth, 90);
        assertEquals(x + 10, tool.transformLayout.getTranslationX(), 0);
        assertEquals(y - 10, tool.transformLayout.getTranslationY(), 0);
    }
}
