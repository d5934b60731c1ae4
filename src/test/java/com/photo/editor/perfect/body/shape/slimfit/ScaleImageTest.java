/*
 * Robolectric tests of ScaleImage on a tall display: the fit and placement of the image inside its
 * padding, how the Height tool's band top edge follows a drag and stops at the margin, and how a
 * pinch zooms in, is held at the fitted scale when zooming out, and reports its end once per
 * gesture.
 */
package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.BodyShapeSlimEditor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp")
public class ScaleImageTest {

    @Test
    public void fitsTheImageCentredInsideThePadding() throws Exception {
        ScaleImage image = Screens.start(BodyShapeEditActivity.class, Screens.photo(60, 100)).scaleImage;
        image.setPadding(30, 0, 10, 0);
        // resetView refits after the padding change, which takes 30 + 10 pixels off the usable
        // width.
        image.resetView();

        float scale = Math.min((image.getWidth() - 40) / 60f, image.getHeight() / 100f);
        assertEquals(scale, image.getCalculatedMinScale(), 1e-4);
        // For instance a 340 by 800 pixel view gives min(300 / 60, 800 / 100) = 5 and a 300-pixel
        // image with no spare width, so it starts at x = 30 and ends at 330.
        assertEquals(30 + (image.getWidth() - 40 - 60 * scale) / 2, image.toViewX(0), 0.01);
        assertEquals(image.toViewX(0) + 60 * scale, image.toViewX(60), 0.01);
    }

    @Test
    public void theBandsTopEdgeFollowsTheFingerUpToTheMargin() throws Exception {
        BodyShapeEditActivity screen = Screens.start(BodyShapeEditActivity.class, Screens.photo(60, 100));
        Screens.click(screen.findViewById(R.id.mHeightButton));
        BodyShapeSlimEditor tool = (BodyShapeSlimEditor) screen.closeListener;
        ScaleImage image = tool.scaleImage;
        float scale = image.getCalculatedMinScale(), x = image.getWidth() / 2f;
        float top = tool.imageTopOffset + tool.maskTop * scale;
        int bandTop = tool.maskTop, band = tool.maskHeight;
        // Opening the tool leaves the view's size alone, so the band sits where the image is drawn.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(values[Matrix.MTRANS_Y], tool.imageTopOffset, 0.01);

        Screens.touch(image, MotionEvent.ACTION_DOWN, x, top);
        // Moving up by 4 * scale view pixels is 4 photo rows, so the band gains 4 rows and its top
        // rises by 4.
        Screens.touch(image, MotionEvent.ACTION_MOVE, x, top - 4 * scale);
        assertEquals(band + 4, tool.maskHeight);
        assertEquals(bandTop - 4, tool.maskTop);

        Screens.touch(image, MotionEvent.ACTION_MOVE, x, 0);
        // Dragging to the view's top pins maskTop at topOffset while the bottom edge stays put, so
        // bandTop 30, band 40 and topOffset 10 give a 60-row band.
        Screens.touch(image, MotionEvent.ACTION_UP, x, 0);
        assertEquals(tool.topOffset, tool.maskTop);
        assertEquals(band + bandTop - tool.topOffset, tool.maskHeight);
    }

    @Test
    public void aPinchZoomsNoFurtherOutThanTheFitAndTellsItsEndOnce() throws Exception {
        ScaleImage image = Screens.start(BodyShapeEditActivity.class, Screens.photo(60, 100)).scaleImage;
        float fitted = image.getCalculatedMinScale();
        float[] end = new float[2];
        image.setOnScaleAndMoveInterface((scaleX, scaleY, offsetX, offsetY) -> {
            end[0]++;
            end[1] = scaleX;
        });

        Screens.pinch(image, 40, 80);
        assertEquals(1, end[0], 0);
        assertEquals(2 * fitted, end[1], 1e-3);

        // Shrinking the gap eightfold would take the scale to a quarter of the fit, but it is held
        // at the fitted scale.
        Screens.pinch(image, 80, 10);
        assertEquals(2, end[0], 0);
        assertEquals(fitted, end[1], 1e-4);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(fitted, values[Matrix.MSCALE_X], 1e-4);
    }
}
