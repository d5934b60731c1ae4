/*
 * Robolectric tests of BodyShapeEditActivity: how the opened photo is fitted and shown, how the
 * screen gets a photo from the picker or ends when none or an unreadable one arrives, what saving
 * writes, how back steps out of a tool and then the screen, and what compare shows. Most tests
 * start the screen through Screens.start, which writes the test photo to a cache PNG and passes
 * its Uri in an ACTION_EDIT intent.
 */
package com.photo.editor.perfect.body.shape.slimfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class BodyShapeEditActivityTest {

    private final Bitmap photo = Screens.photo(60, 100);

    /**
     * Fails with a ClassCastException if the ScaleImage holds anything but a BitmapDrawable.
     */
    private static Bitmap shown(ScaleImage image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void showsTheOpenedPhotoFittedInTheScaleImage() throws Exception {
        BodyShapeEditActivity screen = Screens.start(BodyShapeEditActivity.class, photo);
        ScaleImage image = screen.scaleImage;

        assertTrue(Screens.same(photo, shown(image)));
        assertTrue(shown(image).isMutable());
        // The fit takes the smaller of the two ratios and centres the image on the other axis: a
        // 320 by 480 pixel view gives min(5.33, 4.8) = 4.8, a 288-pixel-wide image and a
        // horizontal offset of (320 - 288) / 2 = 16.
        float scale = Math.min(image.getWidth() / 60f, image.getHeight() / 100f);
        assertEquals(scale, image.getCalculatedMinScale(), 1e-4);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals((image.getWidth() - 60 * scale) / 2, values[Matrix.MTRANS_X], 0.01);
        assertEquals((image.getHeight() - 100 * scale) / 2, values[Matrix.MTRANS_Y], 0.01);
    }

    @Test
    public void withNoPhotoItAsksThePickerAndEndsWhenNoneIsPicked() throws Exception {
        BodyShapeEditActivity screen = Robolectric.buildActivity(BodyShapeEditActivity.class).setup().get();
        // With no data in the start intent the screen asks for a pick; the shadow hands back that
        // intent so the test can answer it.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Screens.write(photo)));
        assertTrue(Screens.same(photo, shown(screen.scaleImage)));
        assertFalse(screen.isFinishing());

        BodyShapeEditActivity other = Robolectric.buildActivity(BodyShapeEditActivity.class).setup().get();
        // A cancelled pick with no result data must end the screen.
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void aPhotoThatCantBeReadEndsTheScreen() throws Exception {
        // A file named .jpg that holds text, so decoding it fails.
        File text = File.createTempFile("not-a-photo", ".jpg");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("text");
        }
        Intent intent = new Intent(Intent.ACTION_EDIT).setData(Uri.fromFile(text));
        BodyShapeEditActivity screen = Robolectric.buildActivity(BodyShapeEditActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.photo_unreadable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesThePhotoAsAPngFile() throws Exception {
        BodyShapeEditActivity screen = Screens.start(BodyShapeEditActivity.class, photo);
        // Two saves give two files, so each save picks a new name; listFiles has no set order, so
        // only the first listed file is checked.
        Screens.click(screen.mainActionButton);
        Screens.click(screen.mainActionButton);

        File pictures = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = pictures.listFiles();
        assertEquals(2, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        assertTrue(Screens.same(photo, BitmapFactory.decodeFile(files[0].getPath())));
        // The toast names the folder the file went to.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(pictures.getPath()));
    }

    @Test
    public void backClosesTheOpenToolThenLeavesTheScreen() throws Exception {
        BodyShapeEditActivity screen = Screens.start(BodyShapeEditActivity.class, photo);
        Screens.click(screen.findViewById(R.id.mWaistButton));
        // The slide changes the shown image, so the check after back shows that the change was
        // dropped.
        Screens.slide(screen.findViewById(R.id.SWTI_seekbar), 40);

        // The first back closes the tool and brings back the main menu without ending the screen;
        // only the second back finishes it.
        screen.onBackPressed();
        assertTrue(screen.mainMenuShown);
        assertEquals(View.VISIBLE, screen.bottomMenu.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menuHome1).getVisibility());
        assertEquals(View.VISIBLE, screen.secondaryActionButton.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.saveCloseContainer).getVisibility());
        assertTrue(Screens.same(photo, shown(screen.scaleImage)));
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void compareShowsThePhotoAsOpenedWhileHeld() throws Exception {
        BodyShapeEditActivity screen = Screens.start(BodyShapeEditActivity.class, photo);
        Screens.click(screen.findViewById(R.id.mHeightButton));
        Screens.slide(screen.findViewById(R.id.SWTI_seekbar), 50);
        Screens.click(screen.findViewById(R.id.mDoneButton));
        assertEquals(screen.workingBitmap, shown(screen.scaleImage));

        // Holding compare swaps in the photo as opened; lifting the finger puts workingBitmap
        // back.
        Screens.touch(screen.compareView, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(Screens.same(photo, shown(screen.scaleImage)));
        Screens.touch(screen.compareView, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(screen.workingBitmap, shown(screen.scaleImage));
    }
}
