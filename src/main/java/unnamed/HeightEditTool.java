/*
 * Lets the user pick a horizontal band of a photo and stretch or shrink it vertically, working in
 * a bitmap 10% taller than the source so the picture can grow into transparent margins above and
 * below. The constructor builds a touch overlay (red band mask, white edge lines, arrow handles)
 * and a hidden three-part preview strip, then takes over the activity's buttons. onImageTouch
 * moves or resizes the band in bitmap rows. commitEdit turns a pending change, flagged by
 * hasChanges and described by the segment fields, into a numbered history step stored as a PNG
 * file. Undo reloads that file through HistoryStore and onStepLoaded, while redo recomputes the
 * stretch by rescaling. Done crops the margins away, and closeEditor removes the overlay and hands
 * the activity's controls back.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.photo.editor.perfect.body.shape.slimfit.R;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.BodyShapeActivity;
import com.photo.editor.perfect.body.shape.slimfit.bodyshape.controls.ScaleImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The many static get and set methods below give outside code direct access to this tool's private
 * editing state, with no checks of their own.
 */
public class HeightEditTool implements BodyShapeActivity.EditorHost, View.OnClickListener, HistoryListener, ScaleImage.TouchInterface {
    public BodyShapeActivity activity;
    public Bitmap cachedBitmap;
    public Canvas canvas;
    /**
     * Rows of transparent margin above the picture inside workBitmap, with an equal margin below;
     * a 1000 px source gives 1100 px and 50 rows. Edits change it, and Done crops it off both
     * ends.
     */
    public int cropOffset;
    /**
     * Step currently shown. Undo lowers it before its asynchronous load and onStepLoaded then sets
     * baseIndex to match, so while a load is pending the two differ and undo and redo both do
     * nothing.
     */
    public int currentIndex;
    /**
     * Which part of the band the current drag controls: 0 top edge, 1 whole band, 2 bottom edge,
     * -1 nothing.
     */
    public int dragMode;
    public ConstraintLayout bottomUtils;
    public LinearLayout previewContainer;
    public Bitmap previewBitmap;
    public ConstraintLayout controlLayout;
    public LinearLayout seekbarContainer;
    public ConstraintLayout pageLayout;
    /**
     * Display density rounded to a whole number, used to turn dp sizes for the lines and margin
     * into pixels.
     */
    public final int density = Math.round(Resources.getSystem().getDisplayMetrics().density);
    public boolean dragging;
    /**
     * Half the arrow icon's size in view pixels; used to centre the handle on the band's top line
     * and, divided by the scale, as the touch tolerance.
     */
    public int handleHalfHeight;
    public int handleHalfWidth;
    /**
     * One entry per committed step: entry k-1 describes how step k was made, so undo and redo can
     * rebuild either side of it.
     */
    public List<Segment> history = new ArrayList<>();
    /**
     * Set when a pending band change exists that commitEdit has not yet turned into a history
     * step; most cleanup branches depend on it.
     */
    public boolean hasChanges;
    public SeekBar heightSeekBar;
    /**
     * Index of the last committed step that is fully applied; commitEdit advances it and
     * closeEditor sets it to -1.
     */
    public int baseIndex;
    /**
     * Highest step that still has a saved file; redo is possible while currentIndex is below it.
     */
    public int lastIndex;
    /**
     * Vertical gap between the top of the ScaleImage view and the top of the fitted bitmap, added
     * when turning bitmap rows into view positions.
     */
    public float letterboxOffset;
    /**
     * Finger Y from the previous touch event, so each move applies only the change since then.
     */
    public float lastTouchY;
    /**
     * Unedited padded picture kept for the compare button.
     */
    public Bitmap originalBitmap;
    public ImageView previewBottom;
    public ImageView previewMiddle;
    public ImageView previewTop;
    /**
     * Semi-transparent band marker; its height in view pixels is always bandHeight times the
     * minimum scale.
     */
    public ImageView redMask;
    /**
     * Band height in workBitmap rows.
     */
    public int bandHeight;
    /**
     * Row in workBitmap where the band starts.
     */
    public int bitmapY;
    public int progress;
    /**
     * The segment fields hold a second set of band geometry (crop, band top, band height);
     * swapBounds trades them with the current set and commitEdit stores them in history as the
     * state undo returns to.
     */
    public int segmentHeight;
    public int segmentTop;
    public int segmentBottom;
    public Bitmap savedBitmap;
    public Bitmap snapshotBitmap;
    public Bitmap sourceBitmap;
    /**
     * Handle half-height converted to bitmap rows, e.g. a 24 px handle at scale 0.5 gives 48 rows;
     * it widens hit zones and sets the minimum band of twice this.
     */
    public int touchSlop;
    /**
     * Mutable picture being edited and shown; every redraw goes through canvas, which wraps it.
     */
    public Bitmap workBitmap;
    public ScaleImage scaleImage;
    public int progressValue;
    public FrameLayout doneButton;
    public FrameLayout cancelButton;

    /**
     * Order matters here: the layout params are linked by view ids, so the views get ids first,
     * and the overlay positions read the ScaleImage's scale and size only after resetView.
     */
    public HeightEditTool(Bitmap sourceBmp, BodyShapeActivity activityRef, ScaleImage scaleImg) {
        this.sourceBitmap = sourceBmp;
        this.activity = activityRef;
        this.scaleImage = scaleImg;
        this.bottomUtils = this.activity.findViewById(R.id.mBottomUtils);
        this.cancelButton = this.activity.findViewById(R.id.mCancelButton);
        this.doneButton = this.activity.findViewById(R.id.mDoneButton);
        this.pageLayout = this.activity.findViewById(R.id.page);
        this.seekbarContainer = this.activity.findViewById(R.id.seekbarWithTwoIcon);
        this.heightSeekBar = this.activity.findViewById(R.id.SWTI_seekbar);
        ((ImageView) this.activity.findViewById(R.id.SWTI_1)).setImageResource(R.drawable.height_left_icon);
        ((ImageView) this.activity.findViewById(R.id.SWTI_2)).setImageResource(R.drawable.height_right_icon);
        // 10% extra height gives the stretch room to grow; e.g. 1000 px becomes 1100 px.
        int totalHeight = Math.round(this.sourceBitmap.getHeight() * 1.1f);
        this.cropOffset = (totalHeight - this.sourceBitmap.getHeight()) / 2;
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        this.controlLayout = new ConstraintLayout(this.activity);
        this.controlLayout.setLayoutParams(layoutParams);
        this.controlLayout.setBackgroundColor(Color.TRANSPARENT);
        this.controlLayout.setId(R.id.mControlLayout);
        FrameLayout topLine = new FrameLayout(this.activity);
        topLine.setId(R.id.controlLineTop);
        topLine.setBackgroundColor(Color.WHITE);
        FrameLayout bottomLine = new FrameLayout(this.activity);
        bottomLine.setBackgroundColor(Color.WHITE);
        this.redMask = new ImageView(this.activity);
        this.redMask.setImageResource(R.drawable.height_red_mask);
        this.redMask.setId(R.id.redMask);
        this.redMask.setVisibility(View.INVISIBLE);
        ImageView topIcon = new ImageView(this.activity);
        topIcon.setImageResource(R.drawable.height_arrows_button);
        topIcon.setId(R.id.controlIconTop);
        ImageView bottomIcon = new ImageView(this.activity);
        bottomIcon.setImageResource(R.drawable.height_arrows_button);
        this.controlLayout.addView(this.redMask);
        this.controlLayout.addView(topLine);
        this.controlLayout.addView(bottomLine);
        this.controlLayout.addView(topIcon);
        this.controlLayout.addView(bottomIcon);
        // Width 0 with both sides constrained makes the top line span from the parent's left edge
        // to the mask's right edge, centred vertically on the top arrow icon.
        ConstraintLayout.LayoutParams topLineParams = new ConstraintLayout.LayoutParams(0, this.density * 2);
        topLineParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        topLineParams.topToTop = topIcon.getId();
        topLineParams.rightToRight = this.redMask.getId();
        topLineParams.bottomToBottom = topIcon.getId();
        // The params returned here are then used for the red mask, which hangs one density unit
        // below the top line.
        ConstraintLayout.LayoutParams redMaskParams = ViewUtils.setParamsAndCreate(topLine, topLineParams, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        redMaskParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        redMaskParams.topToTop = topLine.getId();
        redMaskParams.topMargin = this.density;
        this.redMask.setLayoutParams(redMaskParams);
        // The bottom line is pinned to the mask's bottom edge on both sides, so it stays centred
        // on that edge as the mask's height changes.
        ConstraintLayout.LayoutParams bottomLineParams = new ConstraintLayout.LayoutParams(0, this.density * 2);
        bottomLineParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        bottomLineParams.topToBottom = this.redMask.getId();
        bottomLineParams.bottomToBottom = this.redMask.getId();
        bottomLineParams.rightToRight = this.redMask.getId();
        bottomLine.setLayoutParams(bottomLineParams);
        // Constraining both left and right to the mask's right edge centres each arrow icon on
        // that edge, so half of each icon sticks out past the image.
        ConstraintLayout.LayoutParams topIconParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        topIconParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        topIconParams.rightToRight = this.redMask.getId();
        topIconParams.leftToRight = this.redMask.getId();
        ConstraintLayout.LayoutParams bottomIconParams = ViewUtils.setParamsAndCreate(topIcon, topIconParams, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        bottomIconParams.topToBottom = this.redMask.getId();
        bottomIconParams.bottomToBottom = this.redMask.getId();
        bottomIconParams.rightToRight = this.redMask.getId();
        bottomIconParams.leftToRight = this.redMask.getId();
        bottomIcon.setLayoutParams(bottomIconParams);
        // Halved intrinsic drawable sizes are read now because the icons have not been laid out
        // yet.
        this.handleHalfHeight = topIcon.getDrawable().getIntrinsicHeight() / 2;
        this.handleHalfWidth = topIcon.getDrawable().getIntrinsicWidth() / 2;
        // Index 1 places the overlay just above the page's first child.
        this.pageLayout.addView(this.controlLayout, 1);
        this.previewContainer = new LinearLayout(this.activity);
        // The preview strip matches the ScaleImage's current height and centres its three pieces
        // vertically; it stays hidden here.
        this.previewContainer.setLayoutParams(new ConstraintLayout.LayoutParams(0, scaleImage.getHeight()));
        this.previewContainer.setGravity(Gravity.CENTER_VERTICAL);
        this.previewContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.previewTop = new ImageView(this.activity);
        this.previewTop.setLayoutParams(previewParams);
        this.previewTop.setAdjustViewBounds(true);
        this.previewMiddle = new ImageView(this.activity);
        this.previewMiddle.setLayoutParams(previewParams);
        this.previewMiddle.setAdjustViewBounds(true);
        this.previewBottom = new ImageView(this.activity);
        this.previewBottom.setLayoutParams(previewParams);
        this.previewBottom.setAdjustViewBounds(true);
        this.previewContainer.addView(this.previewTop);
        this.previewContainer.addView(this.previewMiddle);
        this.previewContainer.addView(this.previewBottom);
        this.pageLayout.addView(this.previewContainer, 1);
        this.previewContainer.setVisibility(View.INVISIBLE);
        // Blocks the activity's other editing while this tool is open; closeEditor sets it back.
        this.activity.editEnabled = false;
        this.workBitmap = Bitmap.createBitmap(this.sourceBitmap.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        // A Canvas needs a mutable bitmap, so an immutable result is replaced by a mutable copy.
        if (!this.workBitmap.isMutable()) {
            Bitmap mutable = this.workBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.workBitmap.recycle();
            this.workBitmap = mutable;
        }
        this.canvas = new Canvas(this.workBitmap);
        // Drawing at cropOffset leaves equal transparent margins above and below the picture.
        this.canvas.drawBitmap(this.sourceBitmap, 0.0f, this.cropOffset, null);
        // Separate copy so the compare view is unaffected by later drawing into workBitmap.
        this.originalBitmap = this.workBitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.activity.redoButton.setOnClickListener(this);
        this.activity.undoButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
        this.activity.compareButton.setOnTouchListener(new PreviewTouchListener());
        this.heightSeekBar.setProgress(0);
        this.progress = 0;
        this.heightSeekBar.setOnSeekBarChangeListener(new HeightSeekBarListener(this));
        this.seekbarContainer.setVisibility(View.VISIBLE);
        scaleImage.setImageBitmap(this.workBitmap);
        scaleImage.setOnTouchInterface(this);
        // Save and back stop responding while this tool is open; closeEditor reattaches the
        // activity as their listener.
        this.activity.saveButton.setOnClickListener(null);
        this.activity.backButton.setOnClickListener(null);
        this.activity.toolsMenu.setVisibility(View.GONE);
        this.activity.findViewById(R.id.menuHome).setVisibility(View.GONE);
        this.activity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
        // Side padding of half an icon width leaves room for the arrow icons that straddle the
        // image's right edge.
        scaleImage.setPadding(this.handleHalfWidth, 0, this.handleHalfWidth, 0);
        scaleImage.resetView();
        // Left edge of the displayed image in view pixels; the overlay and preview are shifted to
        // it and sized to the image's displayed width.
        float imageLeft = scaleImage.toViewX(0.0f);
        this.redMask.getLayoutParams().width = (int) (scaleImage.toViewX(this.sourceBitmap.getWidth()) - imageLeft);
        // The starting mask is 300 view pixels tall unless the whole scaled picture is shorter.
        int maskViewHeight = Math.min(300, (int) (this.sourceBitmap.getHeight() * scaleImage.getCalculatedMinScale()));
        this.redMask.getLayoutParams().height = maskViewHeight;
        // Dividing by the scale turns view pixels into bitmap rows, since touches arrive in bitmap
        // rows.
        this.touchSlop = (int) (this.handleHalfHeight / scaleImage.getCalculatedMinScale());
        // This centres the band vertically in the work bitmap. With scale 0.5 and a 1000 px
        // source, maskViewHeight = 300, the band is 600 bitmap px and bitmapY is (1100 - 600) / 2.
        this.bitmapY = (int) (((this.workBitmap.getHeight() - (maskViewHeight / scaleImage.getCalculatedMinScale())) / 2.0f));
        this.bandHeight = (int) (maskViewHeight / scaleImage.getCalculatedMinScale());
        // For example, a 1000 px tall view showing 1100 rows at scale 0.5 leaves (1000 - 550) / 2
        // = 225 px above the image.
        this.letterboxOffset = (scaleImage.getHeight() - (scaleImage.getCalculatedMinScale() * this.workBitmap.getHeight())) / 2.0f;
        this.controlLayout.setTranslationX(imageLeft);
        // Band top in view pixels minus half a handle, so the top arrow icon's centre sits on the
        // band's first row.
        this.controlLayout.setTranslationY((this.bitmapY * scaleImage.getCalculatedMinScale()) + this.letterboxOffset - this.handleHalfHeight);
        this.previewContainer.setTranslationX(imageLeft);
        this.previewContainer.getLayoutParams().width = (int) (scaleImage.toViewX(this.sourceBitmap.getWidth()) - imageLeft);
        scaleImage.configureTouch(false, true);
    }

    public static boolean getHasChanges(HeightEditTool tool) {
        return tool.hasChanges;
    }

    public static Bitmap getWorkBitmap(HeightEditTool tool) {
        return tool.workBitmap;
    }

    public static int getProgressValue(HeightEditTool tool) {
        return tool.progressValue;
    }

    /**
     * A second call puts all three pairs back as they were; nothing is copied or recomputed.
     */
    public static void swapBounds(HeightEditTool tool) {
        int temp;
        temp = tool.cropOffset;
        tool.cropOffset = tool.segmentTop;
        tool.segmentTop = temp;
        temp = tool.bitmapY;
        tool.bitmapY = tool.segmentBottom;
        tool.segmentBottom = temp;
        temp = tool.bandHeight;
        tool.bandHeight = tool.segmentHeight;
        tool.segmentHeight = temp;
    } // Swap cropOffset/segmentTop, bitmapY/segmentBottom, bandHeight/segmentHeight

    public static int getSegmentTop(HeightEditTool tool) {
        return tool.segmentTop;
    }

    public static int getSegmentBottom(HeightEditTool tool) {
        return tool.segmentBottom;
    }

    public static int getTouchSlop(HeightEditTool tool) {
        return tool.touchSlop;
    }

    public static int getCropOffset(HeightEditTool tool) {
        return tool.cropOffset;
    }

    public static int getBandHeight(HeightEditTool tool) {
        return tool.bandHeight;
    }

    public static Bitmap getOriginalBitmap(HeightEditTool tool) {
        return tool.originalBitmap;
    }

    public static ScaleImage getScaleImage(HeightEditTool tool) {
        return tool.scaleImage;
    }

    public static int getBitmapY(HeightEditTool tool) {
        return tool.bitmapY;
    }

    public static int getSegmentHeight(HeightEditTool tool) {
        return tool.segmentHeight;
    }

    public static Bitmap getSnapshotBitmap(HeightEditTool tool) {
        return tool.snapshotBitmap;
    }

    public static int getProgress(HeightEditTool tool) {
        return tool.progress;
    }

    public static Bitmap getSavedBitmap(HeightEditTool tool) {
        return tool.savedBitmap;
    }

    public static Bitmap getSourceBitmap(HeightEditTool tool) {
        return tool.sourceBitmap;
    }

    public static ImageView getPreviewMiddle(HeightEditTool tool) {
        return tool.previewMiddle;
    }

    public static SeekBar getHeightSeekBar(HeightEditTool tool) {
        return tool.heightSeekBar;
    }

    public static Bitmap getCachedBitmap(HeightEditTool tool) {
        return tool.cachedBitmap;
    }

    public static ImageView getPreviewTop(HeightEditTool tool) {
        return tool.previewTop;
    }

    public static Bitmap getPreviewBitmap(HeightEditTool tool) {
        return tool.previewBitmap;
    }

    public static ImageView getPreviewBottom(HeightEditTool tool) {
        return tool.previewBottom;
    }

    public static Canvas getCanvas(HeightEditTool tool) {
        return tool.canvas;
    }

    public static LinearLayout getPreviewContainer(HeightEditTool tool) {
        return tool.previewContainer;
    }

    public static ConstraintLayout getBottomUtils(HeightEditTool tool) {
        return tool.bottomUtils;
    }

    public static float getLetterboxOffset(HeightEditTool tool) {
        return tool.letterboxOffset;
    }

    public static int getHandleHalfHeight(HeightEditTool tool) {
        return tool.handleHalfHeight;
    }

    public static ImageView getRedMask(HeightEditTool tool) {
        return tool.redMask;
    }

    public static ConstraintLayout getControlLayout(HeightEditTool tool) {
        return tool.controlLayout;
    }

    public static BodyShapeActivity getActivity(HeightEditTool tool) {
        return tool.activity;
    }

    public static int getBaseIndex(HeightEditTool tool) {
        return tool.baseIndex;
    }

    public static boolean setHasChanges(HeightEditTool tool, boolean flag) {
        return tool.hasChanges = flag;
    }

    public static int setProgressValue(HeightEditTool tool, int value) {
        return tool.progressValue = value;
    }

    public static int setProgress(HeightEditTool tool, int value) {
        return tool.progress = value;
    }

    public static Bitmap setSnapshotBitmap(HeightEditTool tool, Bitmap bmp) {
        return tool.snapshotBitmap = bmp;
    }

    public static int setSegmentBottom(HeightEditTool tool, int value) {
        return tool.segmentBottom = value;
    }

    public static int setSegmentHeight(HeightEditTool tool, int value) {
        return tool.segmentHeight = value;
    }

    public static int setSegmentTop(HeightEditTool tool, int value) {
        return tool.segmentTop = value;
    }

    public static Bitmap setPreviewBitmap(HeightEditTool tool, Bitmap bmp) {
        return tool.previewBitmap = bmp;
    }

    public static Bitmap setCachedBitmap(HeightEditTool tool, Bitmap bmp) {
        return tool.cachedBitmap = bmp;
    }

    public static Bitmap setSavedBitmap(HeightEditTool tool, Bitmap bmp) {
        return tool.savedBitmap = bmp;
    }

    @Override
    public void onClick(View view) {
        // Only cancel, done, undo and redo are handled; other ids fall through and return.
        int viewId = view.getId();
        if (viewId == R.id.mCancelButton) {
            closeEditor(false);
            return;
        }
        if (viewId == R.id.mDoneButton) {
            // Crops cropOffset rows off the top and bottom. With work height 1100 and cropOffset
            // 20 after a stretch, the result is 1060 rows starting at row 20.
            Bitmap result = Bitmap.createBitmap(this.workBitmap, 0, this.cropOffset, this.sourceBitmap.getWidth(), this.workBitmap.getHeight() - (this.cropOffset * 2));
            // The old activity bitmap is recycled before its replacement is stored, so it must not
            // be used after this point.
            this.activity.currentBitmap.recycle();
            // Later tools draw on currentBitmap, so an immutable crop is replaced by a mutable
            // copy.
            if (result.isMutable()) {
                this.activity.currentBitmap = result;
                this.sourceBitmap = result;
            } else {
                this.activity.currentBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
                this.sourceBitmap = this.activity.currentBitmap;
            }
            this.activity.finishTool();
            return;
        }
        if (viewId != R.id.mRedoButton) {
            if (viewId == R.id.mUndoButton) {
                // A pending change is committed first so undo steps back over it like any other
                // step.
                commitEdit();
                int fromIndex = this.currentIndex;
                // Undo runs only when no load is pending and a step exists below; the file loaded
                // is tool_<fromIndex>.png, the band pixels saved when that step was committed.
                if (fromIndex == this.baseIndex && fromIndex > 0) {
                    this.currentIndex = fromIndex - 1;
                    HistoryStore.loadStep(fromIndex, this.currentIndex, ViewUtils.newBuilder("tool_").append(this.currentIndex + 1).append(".png").toString(), this, this.activity);
                    return;
                }
                return;
            }
            return;
        }
        // Redo needs no file: the step is rebuilt by rescaling the current band with the numbers
        // in history.
        if (this.currentIndex == this.baseIndex && this.currentIndex < this.lastIndex) {
            // With a pending change, redo only commits it; commitEdit also drops every later step,
            // so nothing is left to redo.
            if (this.hasChanges) {
                commitEdit();
                return;
            }
            // history.get(currentIndex) is the entry for the next step up, since entry k-1
            // describes step k.
            Segment segment = this.history.get(this.currentIndex);
            Bitmap topPart = null;
            // Region above the band, between the current crop and band top; skipped when the band
            // starts right at the crop edge.
            if (segment.endY > segment.startY) {
                topPart = Bitmap.createBitmap(this.workBitmap, 0, segment.startY, this.sourceBitmap.getWidth(), segment.endY - segment.startY);
            }
            Bitmap middlePart = Bitmap.createBitmap(this.workBitmap, 0, segment.endY, this.sourceBitmap.getWidth(), segment.height);
            Bitmap bottomPart = null;
            // Region below the band down to the current bottom margin; its height is work height
            // minus band end minus crop.
            if (((this.workBitmap.getHeight() - segment.endY) - segment.height) - segment.startY > 0) {
                bottomPart = Bitmap.createBitmap(this.workBitmap, 0, segment.endY + segment.height, this.sourceBitmap.getWidth(), ((this.workBitmap.getHeight() - segment.endY) - segment.height) - segment.startY);
            }
            // The band changes by twice the shift in crop because the picture grows by the same
            // amount at both ends. With startY 50, offsetY 20, endY 400, height 300, the band
            // becomes 360 rows drawn at 370, the top part moves from row 50 to 20 and the bottom
            // part starts at 730.
            Bitmap scaledMiddle = Bitmap.createScaledBitmap(middlePart, this.sourceBitmap.getWidth(), segment.height - (2 * (segment.offsetY - segment.startY)), true);
            middlePart.recycle();
            this.cropOffset = segment.offsetY;
            this.bitmapY = segment.endY + (segment.offsetY - segment.startY);
            this.bandHeight = segment.height - (2 * (segment.offsetY - segment.startY));
            // The whole bitmap is cleared first so the new, wider margins are transparent rather
            // than holding old pixels.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (topPart != null) {
                this.canvas.drawBitmap(topPart, 0.0f, segment.offsetY, null);
                topPart.recycle();
            }
            this.canvas.drawBitmap(scaledMiddle, 0.0f, this.bitmapY, null);
            scaledMiddle.recycle();
            if (bottomPart != null) {
                this.canvas.drawBitmap(bottomPart, 0.0f, this.bitmapY + this.bandHeight, null);
                bottomPart.recycle();
            }
            this.scaleImage.invalidate();
            this.baseIndex++;
            this.currentIndex++;
            // Overlay and mask follow the rebuilt band; this same repositioning appears after
            // every geometry change.
            this.controlLayout.setTranslationY((this.bitmapY * this.scaleImage.getCalculatedMinScale()) + this.letterboxOffset - this.handleHalfHeight);
            this.redMask.getLayoutParams().height = (int) (this.scaleImage.getCalculatedMinScale() * this.bandHeight);
            this.redMask.requestLayout();
        }
    }

    /**
     * While the compare button is held, the untouched padded picture is shown and the band
     * controls are hidden and disabled; release or cancel restores the edit view.
     */
    class PreviewTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    scaleImage.setImageBitmap(workBitmap);
                    scaleImage.setOnTouchInterface(HeightEditTool.this);
                    heightSeekBar.setEnabled(true);
                    controlLayout.setVisibility(View.VISIBLE);
                }
            } else {
                scaleImage.setImageBitmap(originalBitmap);
                scaleImage.setOnTouchInterface(null);
                heightSeekBar.setEnabled(false);
                controlLayout.setVisibility(View.INVISIBLE);
            }
            return true;
        }
    }

    /**
     * Does nothing unless a change is pending. The file written is tool_<new baseIndex>.png, and
     * every step above the old baseIndex loses both its file and its history entry.
     */
    public final void commitEdit() {
        if (this.hasChanges) {
            this.hasChanges = false;
            this.heightSeekBar.setProgress(0);
            this.progress = 0;
            // Drop every redo step after the current one
            this.baseIndex++;
            // Each pass removes the last history entry, so lastIndex - baseIndex + 1 entries go,
            // leaving exactly one per remaining step before the new one is added.
            for (int index = this.baseIndex; index <= this.lastIndex; index++) {
                this.activity.deleteFile("tool_" + index + ".png");
                this.history.remove(this.history.size() - 1);
            }
            this.currentIndex = this.baseIndex;
            this.lastIndex = this.baseIndex;
            // Stores the segment fields, the state undo restores, with the current crop, the state
            // redo restores.
            this.history.add(new Segment(this.segmentTop, this.segmentHeight, this.segmentBottom, this.cropOffset));
            String fileName = ViewUtils.buildFileName(new StringBuilder().append("tool_"), this.baseIndex, ".png");
            // The writer thread gets its own copy because savedBitmap is recycled a few lines
            // below while the write may still be running.
            Bitmap stepBitmap = this.savedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Thread(new SaveStepTask(this.activity, fileName, stepBitmap)).start();
            // The per-edit bitmaps are released here; the next change must provide new ones, as
            // this method recycles savedBitmap and snapshotBitmap without null checks.
            if (this.cachedBitmap != null) {
                this.cachedBitmap.recycle();
            }
            this.savedBitmap.recycle();
            if (this.previewBitmap != null) {
                this.previewBitmap.recycle();
            }
            this.snapshotBitmap.recycle();
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void closeEditor(boolean applyChanges) {
        // Step files only exist up to lastIndex, so this covers all of them.
        for (int i = 0; i <= this.lastIndex; i++) {
            this.activity.deleteFile("tool_" + i + ".png");
        }
        this.baseIndex = -1;
        this.workBitmap.recycle();
        this.originalBitmap.recycle();
        if (this.hasChanges) {
            if (this.cachedBitmap != null) {
                this.cachedBitmap.recycle();
            }
            this.savedBitmap.recycle();
            this.snapshotBitmap.recycle();
            if (this.previewBitmap != null) {
                this.previewBitmap.recycle();
            }
        }
        this.history.clear();
        this.controlLayout.removeAllViews();
        this.pageLayout.removeView(this.controlLayout);
        this.previewContainer.removeAllViews();
        this.pageLayout.removeView(this.previewContainer);
        this.originalBitmap.recycle();
        this.scaleImage.setPadding(0, 0, 0, 0);
        this.scaleImage.resetView();
        this.seekbarContainer.setVisibility(View.GONE);
        this.activity.redoButton.setOnClickListener(this.activity);
        this.activity.undoButton.setOnClickListener(this.activity);
        this.scaleImage.configureTouch(true, false);
        this.heightSeekBar.setOnSeekBarChangeListener(null);
        this.cancelButton.setOnClickListener(null);
        this.scaleImage.setOnTouchInterface(null);
        this.doneButton.setOnClickListener(null);
        this.activity.saveButton.setOnClickListener(this.activity);
        this.activity.backButton.setOnClickListener(this.activity);
        this.activity.compareButton.setOnTouchListener(this.activity);
        // After Done, sourceBitmap is the cropped result, so the activity shows the edited
        // picture; after cancel it shows the picture the tool started with.
        this.scaleImage.setImageBitmap(this.sourceBitmap);
        this.activity.toolsMenu.setVisibility(View.VISIBLE);
        this.activity.editEnabled = true;
        this.activity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        this.activity.findViewById(R.id.menuHome).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCloseRequested(boolean applyChanges) {
        closeEditor(applyChanges);
    }

    @Override
    public void onStepLoaded(Bitmap bitmap, int previousIndex, int newIndex) {
        if (bitmap != null) {
            // currentIndex was lowered before the load, so this is the entry of the step being
            // undone.
            Segment s = this.history.get(this.currentIndex);
            Bitmap topSegment = null;
            if (s.endY > s.startY) {
                // The top part is read at the current crop (offsetY) but drawn at the earlier crop
                // (startY); its height, band top minus crop, is the same in both states.
                topSegment = Bitmap.createBitmap(this.workBitmap, 0, s.offsetY, this.sourceBitmap.getWidth(), s.endY - s.startY);
            }
            Bitmap bottomSegment = null;
            if (((this.workBitmap.getHeight() - s.endY) - s.height) - s.startY > 0) {
                // The stretched band currently ends (offsetY - startY) rows above endY + height,
                // so the bottom part is read from there and drawn right under the restored band.
                bottomSegment = Bitmap.createBitmap(this.workBitmap, 0, (s.endY + s.height) - (s.offsetY - s.startY), this.sourceBitmap.getWidth(), ((this.workBitmap.getHeight() - s.endY) - s.height) - s.startY);
            }
            this.cropOffset = s.startY;
            this.bitmapY = s.endY;
            this.bandHeight = s.height;
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (topSegment != null) {
                this.canvas.drawBitmap(topSegment, 0.0f, s.startY, null);
                topSegment.recycle();
            }
            // The loaded file holds the band as it was before the step and is drawn back at its
            // old row; it is recycled once drawn.
            this.canvas.drawBitmap(bitmap, 0.0f, s.endY, null);
            bitmap.recycle();
            if (bottomSegment != null) {
                this.canvas.drawBitmap(bottomSegment, 0.0f, s.endY + s.height, null);
                bottomSegment.recycle();
            }
            this.scaleImage.invalidate();
            this.baseIndex = newIndex;
            this.currentIndex = newIndex;
            this.controlLayout.setTranslationY((this.bitmapY * this.scaleImage.getCalculatedMinScale()) + this.letterboxOffset - this.handleHalfHeight);
            this.redMask.getLayoutParams().height = (int) (this.scaleImage.getCalculatedMinScale() * this.bandHeight);
            this.redMask.requestLayout();
            return;
        }
        this.currentIndex = previousIndex;
    }

    @Override
    public void onImageTouch(int action, float xValue, float yValue, float scale) {
        int oldHeight;
        // action: 0 = touch start, 1 = move, 2 = release
        switch (action) {
            // Move: applies the finger's change since the last event to the part chosen at touch
            // start; with mode -1 nothing changes.
            case 1:
                if (!this.dragging) {
                    break;
                }
                switch (this.dragMode) {
                    case 0:
                        // Finger moving up grows the band upward, capped so its top never passes
                        // cropOffset. With bitmapY 100, band 300, crop 50 and an 80-row move, the
                        // band becomes 350 and bitmapY 50.
                        if (this.lastTouchY - yValue >= 0.0f) {
                            oldHeight = this.bandHeight;
                            this.bandHeight = Math.min(this.bitmapY + oldHeight - this.cropOffset, (int) (oldHeight + this.lastTouchY - yValue));
                            this.bitmapY -= this.bandHeight - oldHeight;
                            this.redMask.getLayoutParams().height = (int) (this.scaleImage.getCalculatedMinScale() * this.bandHeight);
                            this.controlLayout.setTranslationY((this.bitmapY * this.scaleImage.getCalculatedMinScale()) + this.letterboxOffset - this.handleHalfHeight);
                        } else if ((this.bandHeight + this.lastTouchY) - yValue >= this.touchSlop * 2) {
                            oldHeight = this.bandHeight;
                            this.bandHeight = (int) (this.lastTouchY - yValue + oldHeight);
                            this.bitmapY = oldHeight - this.bandHeight + this.bitmapY;
                            this.redMask.getLayoutParams().height = (int) (this.scaleImage.getCalculatedMinScale() * this.bandHeight);
                            this.controlLayout.setTranslationY((this.bitmapY * this.scaleImage.getCalculatedMinScale()) + this.letterboxOffset - this.handleHalfHeight);
                        } else {
                            this.dragMode = 2;
                        }
                        this.redMask.requestLayout();
                        break;
                    case 1:
                        // Whole-band moves keep the band inside the picture, between the top
                        // margin and the bottom margin.
                        if (this.lastTouchY - yValue > 0.0f) {
                            this.bitmapY = (int) Math.max(this.cropOffset, yValue + this.bitmapY - this.lastTouchY);
                        } else {
                            this.bitmapY = (int) Math.min(this.workBitmap.getHeight() - this.cropOffset - this.bandHeight, this.bitmapY + yValue - this.lastTouchY);
                        }
                        this.controlLayout.setTranslationY((this.bitmapY * this.scaleImage.getCalculatedMinScale()) + this.letterboxOffset - this.handleHalfHeight);
                        break;
                    case 2:
                        // Moving the bottom edge down grows the band, capped at the bottom margin;
                        // the top stays put, so the overlay is not moved.
                        if (this.lastTouchY - yValue <= 0.0f) {
                            this.bandHeight = (int) (this.bandHeight + yValue - this.lastTouchY);
                            this.bandHeight = Math.min(this.workBitmap.getHeight() - this.cropOffset - this.bitmapY, this.bandHeight);
                            this.redMask.getLayoutParams().height = (int) (this.scaleImage.getCalculatedMinScale() * this.bandHeight);
                        } else if ((this.bandHeight - this.lastTouchY) + yValue >= this.touchSlop * 2) {
                            this.bandHeight = (int) (this.bandHeight - (this.lastTouchY - yValue));
                            this.redMask.getLayoutParams().height = (int) (this.scaleImage.getCalculatedMinScale() * this.bandHeight);
                        } else {
                            this.dragMode = 0;
                        }
                        this.redMask.requestLayout();
                        break;
                }
                this.lastTouchY = yValue;
                break;
            // Release: the band stays where it was dragged; the mask hides and the seekbar and
            // bottom tools come back.
            case 2:
                this.dragging = false;
                this.heightSeekBar.setEnabled(true);
                this.redMask.setVisibility(View.INVISIBLE);
                this.bottomUtils.setVisibility(View.VISIBLE);
                return;
            // Touch start. Any touch disables the seekbar, but a pending change is committed only
            // if the touch falls within the band or touchSlop of its edges.
            case 0:
                this.dragging = true;
                this.heightSeekBar.setEnabled(false);
                if (yValue >= this.bitmapY - this.touchSlop && yValue <= this.bitmapY + this.bandHeight + this.touchSlop) {
                    this.redMask.setVisibility(View.VISIBLE);
                    this.bottomUtils.setVisibility(View.INVISIBLE);
                    commitEdit();
                }
                // Zones are tested top edge first, so when the band is under twice touchSlop tall
                // the top handle wins and no middle zone exists.
                if (yValue >= this.bitmapY - this.touchSlop && yValue <= this.bitmapY + this.touchSlop) {
                    this.dragMode = 0;
                } else if (yValue > this.bitmapY + this.touchSlop && yValue < (this.bitmapY + this.bandHeight) - this.touchSlop) {
                    this.dragMode = 1;
                } else if (!(yValue < (this.bitmapY + this.bandHeight) - this.touchSlop) && !(yValue > this.bitmapY + this.bandHeight + this.touchSlop)) {
                    this.dragMode = 2;
                } else {
                    this.dragMode = -1;
                }
                this.lastTouchY = yValue;
                return;
            default:
                return;
        }
    }

    /**
     * History entry. The first three fields are the band geometry that onStepLoaded restores on
     * undo: startY is the crop, endY the band top and height the band height. offsetY is the crop
     * after the step, which redo restores.
     */
    class Segment {
        public int startY;
        public int offsetY;
        public int height;
        public int endY;

        public Segment(int startY, int height, int endY, int offsetY) {
            this.startY = startY;
            this.offsetY = offsetY;
            this.height = height;
            this.endY = endY;
        }
    }
}
