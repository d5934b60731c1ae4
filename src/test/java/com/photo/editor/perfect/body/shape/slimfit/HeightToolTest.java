/*
 * Robolectric tests of the Height tool, a BodyShapeSlimEditor, opened from the edit screen on a
 * tall display. Each test calls open() first, which starts the screen on the current photo and
 * fetches the tool and seek bar. The tests then read the tool's band fields (maskTop, maskHeight,
 * topOffset) and history indexes to check stretching, the band's minimum height, cancel, undo and
 * redo, a missing step file and compare.
 */
package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.BodyShapeSlimEditor;

/** The Height tool of the edit screen. A tall screen leaves rows above and below the band. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp")
public class HeightToolTest {

    /**
     * Not final: the undo test swaps in a larger photo before calling open().
     */
    private Bitmap photo = Screens.photo(60, 100);
    private BodyShapeEditActivity screen;
    private BodyShapeSlimEditor tool;
    private SeekBar seekBar;

    private void open() throws Exception {
        screen = Screens.start(BodyShapeEditActivity.class, photo);
        Screens.click(screen.findViewById(R.id.mHeightButton));
        tool = (BodyShapeSlimEditor) screen.closeListener;
        seekBar = screen.findViewById(R.id.SWTI_seekbar);
    }

    /** A tap on the band, which commits a pending stretch. */
    private void tapBand() {
        // View y of the band's middle is band rows times the fitted scale plus the image's top
        // offset, e.g. offset 40, maskTop 30, maskHeight 40 and scale 4 give 40 + 50 * 4 = 240.
        Screens.tap(tool.scaleImage, tool.imageTopOffset + (tool.maskTop + tool.maskHeight / 2f) * tool.scaleImage.getCalculatedMinScale());
    }

    @Test
    public void stretchAndDoneGiveTheScreenATallerPhoto() throws Exception {
        open();
        int margin = tool.topOffset, top = tool.maskTop - margin, band = tool.maskHeight;
        // The band must leave photo rows both above and below it, or assertStretched would check
        // only one side.
        assertTrue(top > 0 && top + band < 100);

        Screens.slide(seekBar, seekBar.getMax());
        Screens.click(screen.findViewById(R.id.mDoneButton));

        Bitmap result = screen.workingBitmap;
        Screens.assertStretched(photo, result, top, band, 2 * margin);
        assertTrue(screen.mainMenuShown);
        assertEquals(result, ((BitmapDrawable) screen.scaleImage.getDrawable()).getBitmap());
    }

    @Test
    public void shrinkKeepsTheBandTwoTouchSlopsTall() throws Exception {
        open();
        // The band's bottom edge, dragged up, leaves a band too short for the whole margin.
        float x = tool.scaleImage.getWidth() / 2f, scale = tool.scaleImage.getCalculatedMinScale();
        float bottom = tool.imageTopOffset + (tool.maskTop + tool.maskHeight) * scale;
        Screens.touch(tool.scaleImage, MotionEvent.ACTION_DOWN, x, bottom);
        // The bottom edge moves up by all but three touch slops of the band, in view pixels.
        Screens.touch(tool.scaleImage, MotionEvent.ACTION_MOVE, x, bottom - (tool.maskHeight - 3 * tool.touchSlop) * scale);
        Screens.touch(tool.scaleImage, MotionEvent.ACTION_UP, x, bottom);
        int band = tool.maskHeight, margin = tool.topOffset;
        assertTrue(band - 2 * margin < 2 * tool.touchSlop);

        Screens.slide(seekBar, seekBar.getMin());
        assertTrue(tool.maskHeight < band);
        // The minimum slide shrinks the band but stops at two touch slops, with one row of slack
        // for rounding.
        assertTrue(tool.maskHeight >= 2 * tool.touchSlop && tool.maskHeight <= 2 * tool.touchSlop + 1);
        // The lost rows come off both ends, so topOffset moves down by half of them: a 30-row band
        // with margin 10 shrunk to 20 rows gives a topOffset of 15.
        assertEquals(margin + (band - tool.maskHeight) / 2, tool.topOffset);
    }

    @Test
    public void cancelDropsTheStretch() throws Exception {
        open();
        Screens.slide(seekBar, seekBar.getMax());
        Screens.click(screen.findViewById(R.id.mCancelButton));
        assertTrue(Screens.same(photo, screen.workingBitmap));
        assertTrue(screen.mainMenuShown);
    }

    @Test
    public void undoAndRedoMoveBetweenStretches() throws Exception {
        // A photo of a common size, whose step file takes a while to write.
        photo = Screens.photo(600, 1000);
        open();
        Screens.slide(seekBar, 20);
        // Step 1 is committed here; the second slide below starts step 2.
        tapBand();
        Bitmap afterFirst = tool.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Screens.slide(seekBar, 20);
        Bitmap afterSecond = tool.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(Screens.same(afterFirst, afterSecond));

        Screens.click(screen.undoButton);
        // The undo's step loads on another thread, so the looper runs until historyIndex is 1;
        // redo is then checked without waiting.
        Screens.idleUntil(() -> tool.historyIndex == 1);
        assertTrue(Screens.same(afterFirst, tool.editBitmap));

        Screens.click(screen.redoButton);
        assertEquals(2, tool.historyIndex);
        assertTrue(Screens.same(afterSecond, tool.editBitmap));
    }

    @Test
    public void aStepFileThatIsMissingRollsTheIndexBack() throws Exception {
        open();
        Screens.slide(seekBar, 20);
        tapBand();
        Bitmap stretched = tool.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The commit writes tool_1.png into the app's private files in the background, so the test
        // waits for the file before deleting it.
        Screens.idleUntil(() -> screen.getFileStreamPath("tool_1.png").exists());
        screen.deleteFile("tool_1.png");

        Screens.click(screen.undoButton);
        Screens.idleUntil(() -> tool.currentIndex == 1);
        // With the step file gone, undo leaves both indexes at 1 and the stretched pixels in
        // place.
        assertEquals(1, tool.currentIndex);
        assertEquals(1, tool.historyIndex);
        assertTrue(Screens.same(stretched, tool.editBitmap));
    }

    @Test
    public void compareShowsTheUneditedImageWhileHeld() throws Exception {
        open();
        Screens.slide(seekBar, seekBar.getMax());
        Screens.touch(screen.compareView, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(tool.initialBitmap, ((BitmapDrawable) tool.scaleImage.getDrawable()).getBitmap());
        Screens.touch(screen.compareView, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(tool.editBitmap, ((BitmapDrawable) tool.scaleImage.getDrawable()).getBitmap());
    }
}
