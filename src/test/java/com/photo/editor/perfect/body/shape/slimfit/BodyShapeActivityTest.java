/*
 * Robolectric tests that start BodyShapeActivity on a 60 by 100 test photo and drive its Height
 * tool through the Screens helpers, reading the tool's fields directly to check each step. The
 * first test chains a stretch, a committing tap, a second stretch, undo, redo, compare and Done,
 * so each assertion depends on the ones before it. The second checks saving, then that back first
 * drops an unfinished stretch and closes the tool, and only a further back ends the screen.
 */
package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.HeightEditTool;

/** The second screen and its Height tool. A tall screen leaves rows above and below the band. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp")
public class BodyShapeActivityTest {

    private final Bitmap photo = Screens.photo(60, 100);

    @Test
    public void heightToolStretchesUndoesRedoesComparesAndGivesATallerPhoto() throws Exception {
        BodyShapeActivity screen = Screens.start(BodyShapeActivity.class, photo);
        Screens.click(screen.findViewById(R.id.mHeightButton));
        HeightEditTool tool = (HeightEditTool) screen.editorHost;
        SeekBar seekBar = screen.findViewById(R.id.SWTI_seekbar);
        // Read before any slide, since a stretch changes bandHeight; the test takes the band's
        // first photo row to be bitmapY less cropOffset.
        int margin = tool.cropOffset, top = tool.bitmapY - margin, band = tool.bandHeight;

        Screens.slide(seekBar, 20);
        assertEquals(margin, tool.segmentTop);
        assertEquals(band, tool.segmentHeight);
        int shift = tool.progressValue;
        // Each side of the band grows by progressValue, so a 40-row band with a shift of 5 becomes
        // 50 rows.
        assertEquals(band + 2 * shift, tool.bandHeight);
        Bitmap afterFirst = tool.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // A tap on the band commits the stretch, so the next one is a step of its own.
        Screens.tap(screen.scaleImage, tool.letterboxOffset + (tool.bitmapY + band / 2) * screen.scaleImage.getCalculatedMinScale());
        Screens.slide(seekBar, 50);
        Screens.click(screen.undoButton);
        // Undo loads its step on another thread, so the looper is run until baseIndex drops; redo
        // below is checked at once.
        Screens.idleUntil(() -> tool.baseIndex == 1);
        assertTrue(Screens.same(afterFirst, tool.workBitmap));
        Screens.click(screen.redoButton);
        assertEquals(2, tool.baseIndex);
        assertEquals(0, tool.cropOffset);

        Screens.touch(screen.compareButton, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(tool.originalBitmap, ((BitmapDrawable) screen.scaleImage.getDrawable()).getBitmap());
        Screens.touch(screen.compareButton, MotionEvent.ACTION_UP, 1, 1);

        Screens.click(screen.findViewById(R.id.mDoneButton));
        Bitmap result = screen.currentBitmap;
        // Growth is twice the margin read at open, not a slider value: with a margin of 10 the
        // result has 120 rows, and a photo row below the band, say 90, must appear at 110.
        Screens.assertStretched(photo, result, top, band, 2 * margin);
        assertTrue(screen.editEnabled);
    }

    @Test
    public void saveWritesThePhotoAndBackClosesTheToolThenLeaves() throws Exception {
        BodyShapeActivity screen = Screens.start(BodyShapeActivity.class, photo);
        Screens.click(screen.saveButton);
        // One save writes one file into the app's external Pictures folder.
        assertEquals(1, screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles().length);

        Screens.click(screen.findViewById(R.id.mHeightButton));
        Screens.slide(screen.findViewById(R.id.SWTI_seekbar), 50);
        screen.onBackPressed();
        assertTrue(screen.editEnabled);
        assertTrue(Screens.same(photo, screen.currentBitmap));
        assertTrue(Screens.same(photo, ((BitmapDrawable) screen.scaleImage.getDrawable()).getBitmap()));
        assertFalse(screen.isFinishing());

        Screens.click(screen.backButton);
        assertTrue(screen.isFinishing());
    }
}
