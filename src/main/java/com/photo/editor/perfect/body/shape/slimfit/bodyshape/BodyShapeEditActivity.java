package com.photo.editor.perfect.body.shape.slimfit.bodyshape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.photo.editor.perfect.body.shape.slimfit.R;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.BodyShapeSlimEditor;
import unnamed.BodyShapeTransformController;

/**
 * The edit screen: shows the photo and opens the Height and Waist tools on it. Its static helpers
 * read and save the photo for both screens.
 */
public class BodyShapeEditActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * The request code of the picker started by openPhoto.
     */
    static final int PICK_PHOTO = 1;

    /** The open tool, as the screen asks it to close. */
    public interface CloseListener {
        void onCloseRequested(boolean save);
    }

    public ScaleImage scaleImage;
    /** The photo as edited. */
    public Bitmap workingBitmap;
    /** The photo as it was opened, for compare. */
    public Bitmap originalBitmap;
    /** False while a tool is open. */
    public boolean mainMenuShown = true;
    public View bottomMenu;
    public View compareView;
    public View mainActionButton;
    public View secondaryActionButton;
    public View undoButton;
    public View redoButton;
    public CloseListener closeListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_shape_edit);
        scaleImage = findViewById(R.id.scaleImage);
        bottomMenu = findViewById(R.id.bottomMenu);
        compareView = findViewById(R.id.mBefore);
        mainActionButton = findViewById(R.id.mSaveButton);
        secondaryActionButton = findViewById(R.id.back);
        undoButton = findViewById(R.id.mUndoButton);
        redoButton = findViewById(R.id.mRedoButton);
        mainActionButton.setOnClickListener(this);
        secondaryActionButton.setOnClickListener(this);
        compareView.setOnTouchListener(this);
        findViewById(R.id.mHeightButton).setOnClickListener(this);
        findViewById(R.id.mWaistButton).setOnClickListener(this);
        // With no uri in the intent, this only opens the picker; the photo arrives in
        // onActivityResult.
        showPhoto(openPhoto(this, getIntent().getData()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        showPhoto(pickedPhoto(this, resultCode, data));
    }

    private void showPhoto(Bitmap photo) {
        if (photo != null) {
            workingBitmap = photo;
            // An immutable copy, kept apart from workingBitmap, which the tools change in place.
            originalBitmap = photo.copy(Bitmap.Config.ARGB_8888, false);
            scaleImage.setImageBitmap(workingBitmap);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mHeightButton) {
            closeListener = new BodyShapeSlimEditor(workingBitmap, this, scaleImage);
        } else if (id == R.id.mWaistButton) {
            closeListener = new BodyShapeTransformController(workingBitmap, this, scaleImage);
        } else if (id == R.id.mSaveButton) {
            savePhoto(this, workingBitmap);
        } else if (id == R.id.back) {
            onBackPressed();
        }
    }

    /** Height's Done: the tool has put its result in workingBitmap. */
    public void onToolApplied() {
        closeListener.onCloseRequested(true);
    }

    /** Waist's Done: keeps a copy of the result, which the tool recycles. */
    public void applyBitmap(Bitmap bitmap) {
        // The old photo is recycled first, so the given bitmap must not be workingBitmap itself,
        // or the copy below would read a freed bitmap.
        workingBitmap.recycle();
        // A mutable copy, because the tool recycles the bitmap it passed in after this returns.
        workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        onToolApplied();
    }

    @Override
    public void onBackPressed() {
        if (mainMenuShown) {
            super.onBackPressed();
            return;
        }
        // Cancel: the tool drops its pending change.
        closeListener.onCloseRequested(false);
        secondaryActionButton.setVisibility(View.VISIBLE);
    }

    /** Compare, while no tool is open: held, the photo as it was opened. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scaleImage.setImageBitmap(originalBitmap);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scaleImage.setImageBitmap(workingBitmap);
        }
        return true;
    }

    /**
     * Reads the photo at the uri (file or content) as a mutable ARGB_8888 bitmap. With no uri it
     * asks the picker for an image and gives null; a photo that can't be read ends the screen.
     */
    static Bitmap openPhoto(Activity activity, Uri uri) {
        if (uri == null) {
            // The null return tells showPhoto there is nothing to show yet.
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            return null;
        }
        Bitmap decoded = null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            // Told below, as a photo that can't be read.
        }
        if (decoded == null) {
            return end(activity, R.string.photo_unreadable);
        }
        // The decoded bitmap may be immutable or of another config; tools draw into it, so it is
        // copied to a mutable ARGB_8888 one and the decoded one is freed.
        Bitmap photo = decoded.copy(Bitmap.Config.ARGB_8888, true);
        decoded.recycle();
        return photo;
    }

    /** The picker's answer: the photo it returns, or null, ending the screen, when none was picked. */
    static Bitmap pickedPhoto(Activity activity, int resultCode, Intent data) {
        // A cancelled picker, or a result with no uri, ends the screen.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return end(activity, R.string.no_photo);
        }
        return openPhoto(activity, data.getData());
    }

    private static Bitmap end(Activity activity, int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        // Returns null so that showPhoto in the caller does nothing.
        activity.finish();
        return null;
    }

    /** Writes the photo as a PNG under a new name in the app's pictures folder and says where. */
    static void savePhoto(Activity activity, Bitmap photo) {
        try {
            // createTempFile adds a unique part between prefix and suffix, so saves never
            // overwrite each other. With no external storage the folder is null and Java's default
            // temp directory is used.
            File file = File.createTempFile("body_shape_", ".png", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 is ignored.
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Toast.makeText(activity, activity.getString(R.string.saved_to, file.getPath()), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Failing to create or write the file only shows a message; the screen stays open.
            Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
