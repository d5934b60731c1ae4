package com.photo.editor.perfect.body.shape.slimfit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeActivity;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: starts a screen (-Dscreen=edit or second) on the photo
 * file -Dphoto under Robolectric and writes what it shows to the PNG file -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShot {

    @Test
    public void run() throws Exception {
        // Any value but "second", or no value, opens the edit screen.
        Class<? extends Activity> screen = "second".equals(System.getProperty("screen"))
                ? BodyShapeActivity.class : BodyShapeEditActivity.class;
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setDataAndType(Uri.fromFile(new File(System.getProperty("photo"))), "image/*");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, so setup() must have laid the decor view out first.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("out"))) {
            // The PNG goes to out, replacing any file already there.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
