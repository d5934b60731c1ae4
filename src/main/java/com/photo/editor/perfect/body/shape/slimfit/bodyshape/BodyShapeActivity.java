/*
 * Shows one photo in a ScaleImage and lets a HeightEditTool edit it, using BodyShapeEditActivity's
 * static helpers to read, pick and save the photo. The photo comes from the intent's uri, or from
 * the picker when there is none; each shown photo replaces currentBitmap and leaves an immutable
 * copy in originalBitmap for compare. Pressing Height makes the tool the editorHost, so finishTool
 * and a back press with editEnabled false need the tool opened first.
 */
package com.photo.editor.perfect.body.shape.slimfit.bodyshape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.photo.editor.perfect.body.shape.slimfit.R;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import unnamed.HeightEditTool;

/** The second screen, started on a photo to edit: its Height tool, save and back. */
public class BodyShapeActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /** The open tool, as the screen asks it to close. */
    public interface EditorHost {
        void onCloseRequested(boolean applyChanges);
    }

    public ScaleImage scaleImage;
    /** The photo as edited. */
    public Bitmap currentBitmap;
    /** The photo as it was opened, for compare. */
    public Bitmap originalBitmap;
    /** False while the tool is open. */
    public boolean editEnabled = true;
    public View toolsMenu;
    public View compareButton;
    public View saveButton;
    public View backButton;
    public View undoButton;
    public View redoButton;
    public EditorHost editorHost;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_shape);
        scaleImage = findViewById(R.id.scaleImage);
        toolsMenu = findViewById(R.id.bottomMenu);
        compareButton = findViewById(R.id.mBefore);
        saveButton = findViewById(R.id.mSaveButton);
        backButton = findViewById(R.id.back);
        undoButton = findViewById(R.id.mUndoButton);
        redoButton = findViewById(R.id.mRedoButton);
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        compareButton.setOnTouchListener(this);
        findViewById(R.id.mHeightButton).setOnClickListener(this);
        // With no uri, openPhoto starts the picker and gives null, so nothing is shown until
        // onActivityResult; an unreadable photo ends the screen.
        showPhoto(BodyShapeEditActivity.openPhoto(this, getIntent().getData()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes through pickedPhoto; a cancelled pick
        // finishes the screen.
        showPhoto(BodyShapeEditActivity.pickedPhoto(this, resultCode, data));
    }

    private void showPhoto(Bitmap photo) {
        if (photo != null) {
            currentBitmap = photo;
            // A separate immutable copy, so later edits to currentBitmap never reach the compare
            // image.
            originalBitmap = photo.copy(Bitmap.Config.ARGB_8888, false);
            // ScaleImage fits a bitmap whose size differs from the one shown, and keeps the zoom
            // and pan for one of the same size.
            scaleImage.setImageBitmap(currentBitmap);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mHeightButton) {
            // Each press makes a new tool on the current photo.
            editorHost = new HeightEditTool(currentBitmap, this, scaleImage);
        } else if (id == R.id.mSaveButton) {
            // Writes a PNG under a new temp-file name in the app's external pictures folder; a
            // failure only shows a message.
            BodyShapeEditActivity.savePhoto(this, currentBitmap);
        } else if (id == R.id.back) {
            onBackPressed();
        }
    }

    /** The tool's Done: it has put its result in currentBitmap. */
    public void finishTool() {
        editorHost.onCloseRequested(true);
    }

    @Override
    public void onBackPressed() {
        if (editEnabled) {
            super.onBackPressed();
        } else {
            // A back press while the tool is open closes it without keeping its changes.
            editorHost.onCloseRequested(false);
        }
    }

    /** Compare, while the tool is closed: held, the photo as it was opened. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Both bitmaps have the same size, so the zoom and pan stay put while comparing.
            scaleImage.setImageBitmap(originalBitmap);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scaleImage.setImageBitmap(currentBitmap);
        }
        // Consuming the down is what makes the up or cancel arrive here.
        return true;
    }
}
