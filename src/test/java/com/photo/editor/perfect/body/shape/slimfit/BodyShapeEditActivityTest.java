package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BodyShapeEditActivityTest {

    @Test
    public void showsTheOpenedPhotoFittedInTheScaleImage() throws Exception {
        Bitmap photo = Screens.photo(60, 100);
        BodyShapeEditActivity screen = Screens.start(BodyShapeEditActivity.class, photo);
        ScaleImage image = screen.scaleImage;

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(Screens.same(photo, shown));
        float scale = Math.min(image.getWidth() / 60f, image.getHeight() / 100f);
        assertEquals(scale, image.getCalculatedMinScale(), 1e-4);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals((image.getWidth() - 60 * scale) / 2, values[Matrix.MTRANS_X], 0.01);
        assertEquals((image.getHeight() - 100 * scale) / 2, values[Matrix.MTRANS_Y], 0.01);
    }
}
