/*
 * Lets the user mark a rectangular region of the photo with a draggable, resizable box and record
 * mesh warps of that region as numbered, undoable steps. The constructor builds the box and its
 * handles over the image view, copies the source photo into a mutable working bitmap, and takes
 * over the activity's undo, redo, cancel, done and compare controls. Box drags and image pan or
 * zoom gestures call saveStep first, which turns a pending nonzero seekbar change into a step: a
 * mesh snapshot kept in memory plus a bitmap handed to SaveStepTask under the name tool_N.png.
 * Undo and redo ask HistoryStore to load one of those files, and onStepLoaded paints it back onto
 * the working bitmap, either as is or drawn through the stored mesh. closeEditor deletes the
 * files, recycles the bitmaps and hands the controls back to the activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.photo.editor.perfect.body.shape.slimfit.R;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeEditActivity;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import java.util.ArrayList;
import java.util.List;

public class BodyShapeTransformController implements 
        BodyShapeEditActivity.CloseListener, View.OnClickListener, View.OnTouchListener, 
        ScaleImage.ScaleMoveListener, HistoryListener {
    /**
     * sourceBitmap is never drawn into here and is shown while the compare view is held;
     * workingBitmap is the mutable copy that every applied or undone step is drawn into through
     * workingCanvas.
     */
    public Bitmap sourceBitmap, workingBitmap;
    public ConstraintLayout bottomUtils, transformLayout, pageLayout;
    public ScaleImage scaleImage;
    public FrameLayout cancelButton, doneButton;
    public ImageView backButton;
    /**
     * stepX and stepY are stored in each snapshot as the offset at which the warped region is
     * drawn, and meshWidth and meshHeight are the grid counts later passed to drawBitmapMesh.
     */
    public int meshHeight, stepX, stepY, meshWidth, stepCount, lastIndex;
    public float[] matrixValues = new float[9];
    public LinearLayout seekbarContainer;
    public SeekBar seekBar;
    public Canvas workingCanvas;
    public BodyShapeEditActivity activity;
    public ImageView topHandle, bottomHandle, leftHandle, rightHandle, centerHandle;
    /**
     * minHeight and minWidth are the smallest box a handle drag may produce; viewWidth and
     * viewHeight are the image view's size, read once in the constructor, and bound every move and
     * resize.
     */
    public int minHeight, minWidth, viewWidth, viewHeight;
    /**
     * Captured on ACTION_DOWN; each ACTION_MOVE computes the new box from these plus the finger's
     * total travel, not from the previous move.
     */
    public float touchDownX, touchDownY, startTranslateX, startTranslateY, startWidth, startHeight;
    /**
     * When false, saveStep does nothing; saveStep clears it whether or not it commits a step.
     */
    public boolean hasChanges;
    public long lastTouchTime;
    /**
     * currentMesh is cloned into each new snapshot, so later changes to it leave committed steps
     * as they were.
     */
    public float[] currentMesh, savedMesh;
    /**
     * saveStep copies this bitmap for the step file and then recycles it, so a fresh one is needed
     * before the next committed step.
     */
    public Bitmap backupBitmap;
    public int MAX_HISTORY = 30, MIN_HISTORY = 10;
    /**
     * Steps are numbered from 1, and step k lives in history.get(k - 1) and in file tool_k.png.
     * savedIndex is the step currently painted on workingBitmap, historyPos is the step an undo or
     * redo has asked for, and lastIndex is the highest step still kept.
     */
    public int savedIndex, historyPos;
    /**
     * One snapshot per committed step; right after saveStep commits, its size equals lastIndex.
     */
    public List<MeshSnapshot> history = new ArrayList<>();

    // One applied mesh step: the mesh vertices and where the warped region is drawn
    class MeshSnapshot {
        public float[] mesh;
        public float translateX, translateY;
        public int meshWidth, meshHeight;

        /**
         * Keeps the array it is given rather than copying it; saveStep passes a clone.
         */
        public MeshSnapshot(float[] mesh, float translateX, float translateY, int meshWidth, int meshHeight) {
            this.mesh = mesh;
            this.translateX = translateX;
            this.translateY = translateY;
            this.meshWidth = meshWidth;
            this.meshHeight = meshHeight;
        }
    }

    /**
     * The box's starting position and drag limits come from scaleImage's width and height as they
     * are when this runs.
     */
    public BodyShapeTransformController(Bitmap bitmap, BodyShapeEditActivity activity, ScaleImage scaleImage) {
        this.sourceBitmap = bitmap;
        this.activity = activity;
        this.scaleImage = scaleImage;

        bottomUtils = activity.findViewById(R.id.mBottomUtils);
        cancelButton = activity.findViewById(R.id.mCancelButton);
        backButton = activity.findViewById(R.id.back);
        // The back button stays hidden while this editor is open; the cancel and done branches of
        // onClick show it again.
        backButton.setVisibility(View.GONE);
        doneButton = activity.findViewById(R.id.mDoneButton);
        pageLayout = activity.findViewById(R.id.page);
        seekbarContainer = activity.findViewById(R.id.seekbarWithTwoIcon);
        seekBar = activity.findViewById(R.id.SWTI_seekbar);
        activity.findViewById(R.id.mBefore).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.arrowImage).setVisibility(View.VISIBLE);
        ((ImageView) activity.findViewById(R.id.SWTI_1)).setImageResource(R.drawable.waist_left_icon);
        ((ImageView) activity.findViewById(R.id.SWTI_2)).setImageResource(R.drawable.waist_right_icon);

        activity.mainMenuShown = false;
        transformLayout = new ConstraintLayout(activity);

        topHandle = new ImageView(activity);
        topHandle.setId(R.id.mTopImage);
        topHandle.setImageResource(R.drawable.transform_up);

        bottomHandle = new ImageView(activity);
        bottomHandle.setId(R.id.mBottomImage);
        bottomHandle.setImageResource(R.drawable.transform_down);

        leftHandle = new ImageView(activity);
        leftHandle.setId(R.id.mLeftImage);
        leftHandle.setImageResource(R.drawable.transform_left);

        rightHandle = new ImageView(activity);
        rightHandle.setId(R.id.mRightImage);
        rightHandle.setImageResource(R.drawable.transform_right);

        centerHandle = new ImageView(activity);
        centerHandle.setId(R.id.mCenterImage);
        centerHandle.setImageResource(R.drawable.transform_move);

        FrameLayout centerLine = new FrameLayout(activity);
        centerLine.setId(R.id.centerLine);
        centerLine.setBackgroundResource(R.drawable.transform_line_center);

        FrameLayout lineLeft = new FrameLayout(activity);
        lineLeft.setId(R.id.lineLeft);
        lineLeft.setBackgroundResource(R.drawable.transform_line_left);

        FrameLayout lineRight = new FrameLayout(activity);
        lineRight.setId(R.id.lineRight);
        lineRight.setBackgroundResource(R.drawable.transform_line_right);

        int handleHeight = topHandle.getDrawable().getIntrinsicHeight();
        minHeight = handleHeight * 4;
        // The box can shrink to four handle heights tall and three handle widths wide; with a
        // 48-pixel handle drawable the minimum height is 192 pixels.
        minWidth = leftHandle.getDrawable().getIntrinsicWidth() * 3;

        // Setup handle constraints; each helper call assigns the params to the view and returns fresh ones
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params = ViewUtils.setParamsAndCreate(centerHandle, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params = ViewUtils.setParamsAndCreate(topHandle, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params = ViewUtils.setParamsAndCreate(bottomHandle, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The side handles are vertically centred on centerLine instead of on the parent, and
        // horizontally tied to their vertical line.
        params.leftToRight = lineLeft.getId();
        params.rightToRight = lineLeft.getId();
        params.topToTop = centerLine.getId();
        params.bottomToBottom = centerLine.getId();
        params = ViewUtils.setParamsAndCreate(leftHandle, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = lineRight.getId();
        params.rightToLeft = lineRight.getId();
        params.topToTop = centerLine.getId();
        params.bottomToBottom = centerLine.getId();
        params = ViewUtils.setParamsAndCreate(rightHandle, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // centerLine is held half a handle height in from the box's top and bottom, and both side
        // lines take their top and bottom from centerLine.
        params.bottomMargin = handleHeight / 2;
        params.topMargin = handleHeight / 2;
        params = ViewUtils.setParamsAndCreate(centerLine, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
        params.topToTop = centerLine.getId();
        params.bottomToBottom = centerLine.getId();
        params = ViewUtils.setParamsAndCreate(lineLeft, params,
                ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
        params.topToTop = centerLine.getId();
        params.bottomToBottom = centerLine.getId();
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        lineRight.setLayoutParams(params);

        // Lines are added before the handles so the handles draw over them.
        transformLayout.addView(lineLeft);
        transformLayout.addView(lineRight);
        transformLayout.addView(centerLine);
        transformLayout.addView(topHandle);
        transformLayout.addView(rightHandle);
        transformLayout.addView(bottomHandle);
        transformLayout.addView(leftHandle);
        transformLayout.addView(centerHandle);

        // The box starts at its minimum size, centred in the image view: with a 1080-pixel-wide
        // view and a 144-pixel minimum width the X translation is (1080 - 144) / 2 = 468.
        params = new ConstraintLayout.LayoutParams(minWidth, minHeight);
        transformLayout.setLayoutParams(params);
        // Index 1 places the box just above the page's first child.
        pageLayout.addView(transformLayout, 1);
        viewWidth = scaleImage.getWidth();
        viewHeight = scaleImage.getHeight();
        transformLayout.setTranslationX((viewWidth - params.width) / 2.0f);
        transformLayout.setTranslationY((viewHeight - params.height) / 2.0f);

        topHandle.setOnTouchListener(this);
        bottomHandle.setOnTouchListener(this);
        leftHandle.setOnTouchListener(this);
        rightHandle.setOnTouchListener(this);
        centerHandle.setOnTouchListener(this);

        // A mutable ARGB_8888 copy is required because steps are drawn into it through
        // workingCanvas.
        workingBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        workingCanvas = new Canvas(workingBitmap);

        activity.undoButton.setOnClickListener(this);
        activity.redoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Show the original image while the preview is held down
        activity.compareView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scaleImage.setImageBitmap(sourceBitmap);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        scaleImage.setImageBitmap(workingBitmap);
                        break;
                }
                // Returning true keeps this view receiving the gesture, so ACTION_UP or
                // ACTION_CANCEL arrives and the working bitmap is shown again.
                return true;
            }
        });

        // A progress of 0 is what saveStep treats as nothing to commit.
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new ProgressChangeListener(this));
        seekbarContainer.setVisibility(View.VISIBLE);
        scaleImage.setImageBitmap(workingBitmap);
        scaleImage.setOnScaleAndMoveInterface(this);

        // The activity's own buttons and menu are detached or hidden while this editor is open;
        // closeEditor restores them.
        activity.mainActionButton.setOnClickListener(null);
        activity.secondaryActionButton.setOnClickListener(null);
        activity.bottomMenu.setVisibility(View.GONE);
        activity.findViewById(R.id.menuHome1).setVisibility(View.GONE);
        activity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mCancelButton) {
            backButton.setVisibility(View.VISIBLE);
            closeEditor(false);
        } else if (view.getId() == R.id.mDoneButton) {
            backButton.setVisibility(View.VISIBLE);
            activity.applyBitmap(workingBitmap);
        } else if (view.getId() != R.id.mRedoButton) {
            if (view.getId() == R.id.mUndoButton) {
                // A pending seekbar change is committed first, so this undo steps back from that
                // new step.
                saveStep();
                // historyPos differs from savedIndex while a load is still pending, because
                // onStepLoaded updates savedIndex only when the load completes. This check stops a
                // second undo from starting before the first one finishes.
                if (historyPos == savedIndex && historyPos > 0) {
                    this.historyPos--;
                    // Undoing step N reloads tool_N.png, the file saved with that step, and
                    // onStepLoaded pastes it back unwarped; from step 3, historyPos becomes 2 and
                    // the load runs with fromStep 3 and toStep 2.
                    String fileName = ViewUtils.newBuilder("tool_").append(this.historyPos + 1).append(".png").toString();
                    HistoryStore.loadStep(this.historyPos + 1, this.historyPos, fileName, this, this.activity);
                }
            }
        } else if (this.historyPos == this.savedIndex && this.historyPos < this.lastIndex) {
            // With a nonzero seekbar, saveStep commits it and deletes every later step; either way
            // this click does not redo.
            if (this.hasChanges) {
                saveStep();
                return;
            }
            this.historyPos++;
            // Redoing to step N reloads tool_N.png and onStepLoaded draws it through step N's mesh
            // again; from step 1, historyPos becomes 2 and the load runs with fromStep 1 and
            // toStep 2.
            String fileName = ViewUtils.buildFileName(ViewUtils.newBuilder("tool_"), this.historyPos, ".png");
            HistoryStore.loadStep(this.historyPos - 1, this.historyPos, fileName, this, this.activity);
        }
    }

    /**
     * Called by HistoryStore.loadStep with the loaded bitmap or null; a bitmap is drawn only when
     * toStep lies beyond savedIndex in the direction of the request, so a load that no longer
     * matches is not drawn.
     */
    @Override
    public void onStepLoaded(Bitmap bitmap, int fromStep, int toStep) {
        if (bitmap != null) {
            // Redo branch: the snapshot of step toStep sits at history index toStep - 1.
            if (toStep > fromStep && this.savedIndex < toStep) {
                // The warp is drawn into a blank bitmap of the loaded size first, and that result
                // is then pasted onto workingBitmap at the snapshot's offset.
                Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                if (!tempBitmap.isMutable()) {
                    Bitmap mutableBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    tempBitmap.recycle();
                    tempBitmap = mutableBitmap;
                }

                MeshSnapshot snapshot = this.history.get(toStep - 1);
                Canvas tempCanvas = new Canvas(tempBitmap);
                // drawBitmapMesh reads (meshWidth + 1) * (meshHeight + 1) vertex pairs from mesh
                // starting at offset 0, so a 2 by 2 grid needs 18 floats; with no colour array the
                // source pixels are used as they are.
                tempCanvas.drawBitmapMesh(bitmap, snapshot.meshWidth, snapshot.meshHeight, snapshot.mesh, 0, null, 0, null);
                this.workingCanvas.drawBitmap(tempBitmap, snapshot.translateX, snapshot.translateY, null);
                tempBitmap.recycle();
                this.savedIndex = toStep;
                this.historyPos = toStep;
            } else if (toStep < fromStep && toStep < this.savedIndex) {
                this.workingCanvas.drawBitmap(bitmap, this.history.get(toStep).translateX, this.history.get(toStep).translateY, null);
                this.savedIndex = toStep;
                this.historyPos = toStep;
            }
            // The image view shows workingBitmap, which was changed through workingCanvas, so it
            // has to be redrawn.
            this.scaleImage.invalidate();
            // The loaded bitmap is recycled here even when neither branch drew it.
            bitmap.recycle();
        } else {
            // A failed load puts historyPos back to fromStep, which equals savedIndex for both
            // undo and redo, so the guards in onClick pass again.
            this.historyPos = fromStep;
        }
    }

    /**
     * Handles drags on the five box handles; every event is consumed.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_DOWN fixes the starting point for the whole drag and hides the bottom controls
        // and disables the seekbar until the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownX = event.getRawX();
            this.touchDownY = event.getRawY();
            this.startTranslateX = this.transformLayout.getTranslationX();
            this.startTranslateY = this.transformLayout.getTranslationY();
            this.startWidth = this.transformLayout.getWidth();
            this.startHeight = this.transformLayout.getHeight();
            this.bottomUtils.setVisibility(View.GONE);
            this.seekBar.setEnabled(false);
            // Any pending seekbar change is committed as a step before the box starts to change.
            saveStep();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Resize or move the selection box within the image bounds
            switch (view.getId()) {
                // Bottom handle: height grows by the finger's downward travel and may not go below
                // minHeight or past the view's bottom; with startHeight 200, startTranslateY 500
                // and viewHeight 1000 it can reach 500.
                case R.id.mBottomImage:
                    int newHeight = (int) ((this.startHeight + event.getRawY()) - this.touchDownY);
                    if (newHeight >= this.minHeight && newHeight <= this.viewHeight - this.startTranslateY) {
                        this.transformLayout.getLayoutParams().height = newHeight;
                        this.transformLayout.requestLayout();
                    }
                    break;
                // Left handle: width grows as the finger moves left and the X translation shifts
                // by the same amount, so the right edge stays put and the left edge may not pass
                // 0. With startTranslateX 100 and startWidth 200, dragging 80 pixels left gives
                // width 280 at X 20, while 150 pixels would need 350 and is ignored.
                case R.id.mLeftImage:
                    float diffX = event.getRawX() - this.touchDownX;
                    int newWidth = (int) (this.startWidth - diffX);
                    if (newWidth >= this.minWidth && newWidth <= this.startWidth + this.startTranslateX) {
                        this.transformLayout.getLayoutParams().width = newWidth;
                        this.transformLayout.setTranslationX(this.startTranslateX + diffX);
                        this.transformLayout.requestLayout();
                    }
                    break;
                // Centre handle: each axis is tested separately, and a move that would push the
                // box past an edge is ignored on that axis, so the box stays where it last was
                // instead of sliding to the edge.
                case R.id.mCenterImage:
                    float newX = this.startTranslateX + event.getRawX() - this.touchDownX;
                    float newY = this.startTranslateY + event.getRawY() - this.touchDownY;

                    if (newX >= 0.0f && newX <= this.viewWidth - this.startWidth) {
                        this.transformLayout.setTranslationX(newX);
                    }
                    if (newY >= 0.0f && newY <= this.viewHeight - this.startHeight) {
                        this.transformLayout.setTranslationY(newY);
                    }
                    break;
                // Right handle: width may not exceed viewWidth - startTranslateX, which keeps the
                // right edge inside the view.
                case R.id.mRightImage:
                    int newWidth2 = (int) ((this.startWidth + event.getRawX()) - this.touchDownX);
                    if (newWidth2 >= this.minWidth && newWidth2 <= this.viewWidth - this.startTranslateX) {
                        this.transformLayout.getLayoutParams().width = newWidth2;
                        this.transformLayout.requestLayout();
                    }
                    break;
                // Top handle mirrors the left handle vertically: the bottom edge stays fixed and
                // the top edge may not pass 0.
                case R.id.mTopImage:
                    float diffY = event.getRawY() - this.touchDownY;
                    int newHeight2 = (int) (this.startHeight - diffY);
                    if (newHeight2 >= this.minHeight && newHeight2 <= this.startHeight + this.startTranslateY) {
                        this.transformLayout.getLayoutParams().height = newHeight2;
                        this.transformLayout.setTranslationY(this.startTranslateY + diffY);
                        this.transformLayout.requestLayout();
                    }
                    break;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.bottomUtils.setVisibility(View.VISIBLE);
            this.seekBar.setEnabled(true);
            return true;
        }
        return true;
    }

    /**
     * Commits the pending seekbar change as the next step when hasChanges is set; with the seekbar
     * at 0 the flag is cleared and no step is made.
     */
    public final void saveStep() {
        if (this.hasChanges) {
            this.hasChanges = false;
            final int progress = this.seekBar.getProgress();
            if (progress != 0) {
                // The new step number; every step from here up to lastIndex is a redo step that
                // this commit discards.
                this.savedIndex++;

                // Delete all redo steps
                for (int step = this.savedIndex; step <= this.lastIndex; step++) {
                    this.activity.deleteFile("tool_" + step + ".png");
                    this.history.remove(this.history.size() - 1);
                }
                this.historyPos = this.savedIndex;
                this.lastIndex = this.savedIndex;

                // Copy of the backup bitmap to be written out
                final Bitmap saveBitmap = this.backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                this.backupBitmap.recycle();

                // Cloning keeps this step's vertices fixed if currentMesh is changed for a later
                // step.
                this.history.add(new MeshSnapshot(
                        this.currentMesh.clone(), this.stepX, this.stepY, this.meshWidth, this.meshHeight));

                this.seekBar.setProgress(0);

                // Save history to file
                final String fileName = ViewUtils.buildFileName(new StringBuilder().append("tool_"), this.savedIndex,
                        ".png");
                // The save runs on its own thread, so the step's file may not yet exist when this
                // method returns.
                new Thread(new SaveStepTask(this.activity, fileName, saveBitmap)).start();
            }
        }
    }

    /**
     * The close request's flag is passed straight on to closeEditor.
     */
    @Override
    public void onCloseRequested(boolean save) {
        this.closeEditor(save);
    }

    /**
     * Ending a pan or zoom of the image commits any pending change, the same as starting a box
     * drag.
     */
    @Override
    public void onScaleAndMoveEnd(float scaleX, float scaleY, float offsetX, float offsetY) {
        this.saveStep();
    }

    /**
     * Tears the editor down; afterwards its working bitmap is recycled and its views detached, so
     * this controller must not be used again.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    public final void closeEditor(boolean save) {
        // Delete all history files
        for (int step = 0; step <= this.lastIndex; step++) {
            this.activity.deleteFile("tool_" + step + ".png");
        }
        // A savedIndex of -1 never equals historyPos, so the undo and redo guards in onClick can
        // no longer start a load.
        this.savedIndex = -1;

        // Recycle backup bitmap if needed
        if (this.backupBitmap != null && !this.backupBitmap.isRecycled()) {
            this.backupBitmap.recycle();
        }

        // The working bitmap is recycled here. The activity's photo set below replaces it on the
        // image view.
        this.workingBitmap.recycle();
        this.transformLayout.removeAllViews();
        this.pageLayout.removeView(this.transformLayout);
        this.history.clear();

        // Remove listeners and give the activity its own handlers back
        this.topHandle.setOnTouchListener(null);
        this.bottomHandle.setOnTouchListener(null);
        this.leftHandle.setOnTouchListener(null);
        this.rightHandle.setOnTouchListener(null);
        this.centerHandle.setOnTouchListener(null);
        this.seekbarContainer.setVisibility(View.GONE);
        this.activity.undoButton.setOnClickListener(this.activity);
        this.activity.redoButton.setOnClickListener(this.activity);
        this.seekBar.setOnSeekBarChangeListener(null);
        this.scaleImage.setOnScaleAndMoveInterface(null);
        this.cancelButton.setOnClickListener(null);
        this.doneButton.setOnClickListener(null);
        this.activity.mainActionButton.setOnClickListener(this.activity);
        this.activity.secondaryActionButton.setOnClickListener(this.activity);
        this.activity.compareView.setOnTouchListener(this.activity);
        // The image view goes back to the activity's own bitmap.
        this.scaleImage.setImageBitmap(this.activity.workingBitmap);
        this.activity.mainMenuShown = true;
        this.activity.bottomMenu.setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        this.activity.findViewById(R.id.menuHome1).setVisibility(View.VISIBLE);
    }
}
