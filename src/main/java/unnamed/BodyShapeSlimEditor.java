/*
 * Implements a stretch tool: the user picks a horizontal band of a photo and resizes it, and the
 * rows outside the band shift to make room. The source is copied into a canvas 10% taller, with
 * topOffset rows of padding above it. A draggable red mask marks the band in bitmap rows. Touches
 * drag or resize the band, a touch on it commits any pending edit, and each commit appends an
 * EditSegment plus a PNG snapshot written on a background thread. Undo reloads a snapshot through
 * HistoryStore into onStepLoaded; redo recomputes the layout from the stored segment; Done crops
 * the padding away.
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
import android.view.ViewGroup;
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

/**
 * Acts as the close, click, history-callback and image-touch listener at once, so one instance
 * holds all state for a single session, and closeEditor must detach it from each of those sources
 * it took over.
 */
public class BodyShapeSlimEditor implements BodyShapeEditActivity.CloseListener, View.OnClickListener, HistoryListener, ScaleImage.TouchInterface {

    /**
     * Display density rounded to a whole number, e.g. 2.75 becomes 3; it sets the 2*density
     * thickness of the edge lines and the 1*density mask margin.
     */
    public final int density = Math.round(Resources.getSystem().getDisplayMetrics().density);
    
    // Main UI components
    public BodyShapeEditActivity activity;
    public ScaleImage scaleImage;
    
    // Bitmap management
    public Canvas canvas;
    /**
     * Padded working image shown in scaleImage; topOffset, maskTop and maskHeight are rows of this
     * bitmap, and every history step redraws it in place through canvas.
     */
    public Bitmap editBitmap;
    /**
     * Padded copy of the unedited image, shown while the compare view is held down.
     */
    public Bitmap initialBitmap;
    public Bitmap sourceBitmap;
    /**
     * Bitmaps of a pending edit; commitEdit and closeEditor recycle currentBitmap and baseBitmap
     * without a null check while editing is true, so those two must exist whenever that flag is
     * set, while previousBitmap and tempBitmap may be null.
     */
    public Bitmap previousBitmap;
    public Bitmap currentBitmap;
    public Bitmap baseBitmap;
    public Bitmap tempBitmap;
    
    // Scale and offset control
    public float imageTopOffset;
    /**
     * Rows of transparent padding above the image inside editBitmap; the same amount is treated as
     * padding at the bottom, and band drags never enter either strip.
     */
    public int topOffset;
    /**
     * Becomes cropTop of the next EditSegment, paired with the current topOffset as offsetY; redo
     * and undo shift the rows around the band by the difference of the two.
     */
    public int savedTopOffset;
    
    // Progress bar
    public SeekBar seekBar;
    public int seekProgress;
    public LinearLayout seekbarContainer;
    
    // Control panel
    public ConstraintLayout controlLayout;
    public ImageView redMask;
    /**
     * Half the arrow drawable's intrinsic width, applied as left and right padding on scaleImage
     * so the arrows centered on the mask's right edge stay inside the view.
     */
    public int controlHalfWidth;
    /**
     * Half the arrow height in view pixels; subtracted from the control translation so the upper
     * arrow centers on the band's top line, and divided by the scale to form touchSlop.
     */
    public int controlHalfHeight;
    public int controlHeight;
    
    // Layout containers
    public ConstraintLayout pageLayout;
    public ConstraintLayout bottomUtils;
    public FrameLayout cancelButton;
    public FrameLayout doneButton;
    /**
     * True while an edit is pending and not yet in history; commitEdit does nothing otherwise,
     * which lets touch-down and the history buttons call it without checking.
     */
    public boolean editing;
    public ImageView backButton;
    
    // History management
    public List<EditSegment> history = new ArrayList<>();
    /**
     * Equals historyIndex except while an undo load is in flight, when it is already one lower;
     * undo and redo both require the two to match, so pressing them again during a load does
     * nothing.
     */
    public int currentIndex;
    /**
     * Number of the step on screen: step k is saved as tool_k.png and its segment sits at history
     * list index k-1, so 0 is the unedited image.
     */
    public int historyIndex;
    /**
     * Highest step still kept; steps above historyIndex up to this value are redo targets and are
     * discarded on the next commit.
     */
    public int maxHistoryIndex;
    public int savedHeight;
    
    // Mask handling
    public int maskHeight;
    /**
     * Band top and height in editBitmap rows, not view pixels; they are multiplied by
     * getCalculatedMinScale whenever views are placed.
     */
    public int maskTop;
    public int savedMaskTop;
    /**
     * Grab distance in bitmap rows around each band edge; a drag may not shrink the band below
     * twice this value.
     */
    public int touchSlop;
    
    // Touch handling
    public int dragMode;
    public float lastTouchY;
    public boolean touchActive;
    
    // Preview views
    public LinearLayout previewContainer;
    public ImageView previewTop;
    public ImageView previewMiddle;
    public ImageView previewBottom;
    
    // Initialize the editor
    public BodyShapeSlimEditor(Bitmap bitmap, BodyShapeEditActivity activity, ScaleImage scaleImage) {
        // The setup calls depend on their order: setupControlLayout computes topOffset and
        // controlHalfWidth, setupImageLayout needs both for the padded bitmap and the padding
        // applied before resetView, and setupMaskAndControls reads the scale and mapping that
        // resetView produced.
        this.sourceBitmap = bitmap;
        this.activity = activity;
        this.scaleImage = scaleImage;
        
        // Setup UI components
        setupUIComponents();
        
        // Configure control layout
        setupControlLayout();
        
        // Setup preview views
        setupPreviewViews();
        
        // Configure activity UI
        setupActivityUI();
        
        // Setup image layout
        setupImageLayout();
        
        // Setup mask and control positions
        setupMaskAndControls();

        scaleImage.configureTouch(false, true);
    }
    
    private void setupUIComponents() {
        bottomUtils = activity.findViewById(R.id.mBottomUtils);
        cancelButton = activity.findViewById(R.id.mCancelButton);
        backButton = activity.findViewById(R.id.back);
        // Hidden for the session; Cancel and Done both make it visible again.
        backButton.setVisibility(View.GONE);
        doneButton = activity.findViewById(R.id.mDoneButton);
        pageLayout = activity.findViewById(R.id.page);
        seekbarContainer = activity.findViewById(R.id.seekbarWithTwoIcon);
        seekBar = activity.findViewById(R.id.SWTI_seekbar);
        
        // Show before comparison
        activity.findViewById(R.id.mBefore).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.arrowImage).setVisibility(View.VISIBLE);
        
        // Update seekbar icons
        ((ImageView) activity.findViewById(R.id.SWTI_1)).setImageResource(R.drawable.height_left_icon);
        ((ImageView) activity.findViewById(R.id.SWTI_2)).setImageResource(R.drawable.height_right_icon);
    }
    
    private void setupControlLayout() {
        // Calculate layout parameters
        this.topOffset = (Math.round(sourceBitmap.getHeight() * 1.1f) - sourceBitmap.getHeight()) / 2;
        ConstraintLayout.LayoutParams rootParams = new ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        
        // Create control layout
        controlLayout = new ConstraintLayout(activity);
        controlLayout.setLayoutParams(rootParams);
        controlLayout.setBackgroundColor(Color.TRANSPARENT);
        controlLayout.setId(R.id.mControlLayout);
        
        // Create control elements
        FrameLayout lineAbove = new FrameLayout(activity);
        lineAbove.setId(R.id.controlLineTop);
        lineAbove.setBackgroundColor(Color.WHITE);
        
        FrameLayout lineBelow = new FrameLayout(activity);
        lineBelow.setBackgroundColor(Color.WHITE);
        
        this.redMask = new ImageView(activity);
        redMask.setImageResource(R.drawable.height_red_mask);
        redMask.setId(R.id.redMask);
        // Shown only while a touch-down lands on or near the band, and hidden again on release.
        redMask.setVisibility(View.INVISIBLE);
        
        ImageView controlArrowUp = new ImageView(activity);
        controlArrowUp.setImageResource(R.drawable.height_arrows_button);
        controlArrowUp.setId(R.id.controlIconTop);
        
        ImageView controlArrowDown = new ImageView(activity);
        controlArrowDown.setImageResource(R.drawable.height_arrows_button);
        
        // Add views to layout
        controlLayout.addView(redMask);
        controlLayout.addView(lineAbove);
        controlLayout.addView(lineBelow);
        controlLayout.addView(controlArrowUp);
        controlLayout.addView(controlArrowDown);
        
        // Layout lines and arrows
        ConstraintLayout.LayoutParams lineAboveParams = new ConstraintLayout.LayoutParams(0, density * 2);
        lineAboveParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        // The top line runs from the left edge to the mask's right edge and is centered vertically
        // on the upper arrow.
        lineAboveParams.topToTop = controlArrowUp.getId();
        lineAboveParams.rightToRight = redMask.getId();
        lineAboveParams.bottomToBottom = controlArrowUp.getId();
        
        // The params returned here are used for redMask, whose top is pinned one density unit
        // below the top line's top.
        ConstraintLayout.LayoutParams redMaskParams = ViewUtils.setParamsAndCreate(lineAbove, lineAboveParams,
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        redMaskParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        redMaskParams.topToTop = lineAbove.getId();
        redMaskParams.topMargin = density;
        redMask.setLayoutParams(redMaskParams);

        // The bottom line is centered on the mask's bottom edge, so the band shows a line at each
        // end.
        ConstraintLayout.LayoutParams lineBelowParams = new ConstraintLayout.LayoutParams(0, density * 2);
        lineBelowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lineBelowParams.topToBottom = redMask.getId();
        lineBelowParams.bottomToBottom = redMask.getId();
        lineBelowParams.rightToRight = redMask.getId();
        lineBelow.setLayoutParams(lineBelowParams);
        
        ConstraintLayout.LayoutParams arrowUpParams = new ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The upper arrow is pinned to the top of controlLayout and centered on the mask's right
        // edge, which is why controlLayout's translationY alone positions the band's top line.
        arrowUpParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        arrowUpParams.rightToRight = redMask.getId();
        arrowUpParams.leftToRight = redMask.getId();
        
        ConstraintLayout.LayoutParams arrowDownParams = ViewUtils.setParamsAndCreate(controlArrowUp, arrowUpParams,
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The lower arrow is centered on the mask's bottom edge, so it follows the mask height.
        arrowDownParams.topToBottom = redMask.getId();
        arrowDownParams.bottomToBottom = redMask.getId();
        arrowDownParams.rightToRight = redMask.getId();
        arrowDownParams.leftToRight = redMask.getId();
        controlArrowDown.setLayoutParams(arrowDownParams);
        
        // Calculate control positions
        controlHalfHeight = controlArrowUp.getDrawable().getIntrinsicHeight() / 2;
        this.controlHalfWidth = controlArrowUp.getDrawable().getIntrinsicWidth() / 2;
        // Index 1 draws the controls above the page's first child; setupPreviewViews later inserts
        // at index 1 too, pushing these controls up one place so they draw over the preview
        // container.
        pageLayout.addView(controlLayout, 1);
    }
    
    private void setupPreviewViews() {
        // Create preview container layout
        previewContainer = new LinearLayout(activity);
        // Height copies scaleImage's current height; the width of 0 is replaced in
        // setupMaskAndControls with the on-screen image width.
        ConstraintLayout.LayoutParams previewParams = new ConstraintLayout.LayoutParams(0, 
            scaleImage.getHeight());
        previewContainer.setLayoutParams(previewParams);
        previewContainer.setGravity(Gravity.CENTER_VERTICAL);
        previewContainer.setOrientation(LinearLayout.VERTICAL);
    
        // Configure common layout params for preview images
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Create and configure top preview
        previewTop = new ImageView(activity);
        previewTop.setLayoutParams(imageParams);
        previewTop.setAdjustViewBounds(true);
        
        // Create and configure middle preview
        previewMiddle = new ImageView(activity);
        previewMiddle.setLayoutParams(imageParams);
        previewMiddle.setAdjustViewBounds(true);
        
        // Create and configure bottom preview
        previewBottom = new ImageView(activity);
        previewBottom.setLayoutParams(imageParams);
        previewBottom.setAdjustViewBounds(true);
        
        // Add preview views to container
        previewContainer.addView(previewTop);
        previewContainer.addView(previewMiddle);
        previewContainer.addView(previewBottom);
        
        // Add preview container to page and set initial visibility
        pageLayout.addView(previewContainer, 1);
        previewContainer.setVisibility(View.INVISIBLE);
    }
    
    private void setupActivityUI() {
        // Update activity UI state
        activity.mainMenuShown = false;
        activity.bottomMenu.setVisibility(View.GONE);
        activity.findViewById(R.id.menuHome1).setVisibility(View.GONE);
        activity.findViewById(R.id.saveCloseContainer).setVisibility(View.VISIBLE);
        
        // Set click listeners
        activity.undoButton.setOnClickListener(this);
        activity.redoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // Holding the compare view shows the unedited image, see PreviewTouchListener.
        activity.compareView.setOnTouchListener(new PreviewTouchListener());
    }
    
    private void setupImageLayout() {
        // Setup image buffer
        editBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), 
            Math.round(sourceBitmap.getHeight() * 1.1f), Bitmap.Config.ARGB_8888);
        
        // Canvas needs a mutable bitmap, so an immutable result would be replaced by a mutable
        // copy and the original recycled.
        if (!editBitmap.isMutable()) {
            Bitmap mutableBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);
            editBitmap.recycle();
            editBitmap = mutableBitmap;
        }
        
        // Setup drawing canvas
        canvas = new Canvas(editBitmap);
        // The source is drawn below topOffset padding rows, leaving the spare rows at both ends
        // transparent.
        canvas.drawBitmap(sourceBitmap, 0.0f, (float) topOffset, null);
        // Snapshot taken before any edit, used only by the compare view.
        initialBitmap = editBitmap.copy(Bitmap.Config.ARGB_8888, true);
        
        // Setup seekbar
        seekBar.setProgress(0);
        seekProgress = 0;
        seekBar.setOnSeekBarChangeListener(new ProgressListener(this));
        
        // Make seekbar visible
        seekbarContainer.setVisibility(View.VISIBLE);
        
        // Configure scale image
        scaleImage.setImageBitmap(editBitmap);
        scaleImage.setOnTouchInterface(this);
        
        // Disable activity controls
        activity.mainActionButton.setOnClickListener(null);
        activity.secondaryActionButton.setOnClickListener(null);
        // Horizontal padding of half the arrow width keeps the side handles inside the view. It
        // must be set before resetView so the fit scale accounts for it.
        scaleImage.setPadding(controlHalfWidth, 0, controlHalfWidth, 0);
        scaleImage.resetView();
    }
    
    private void setupMaskAndControls() {
        // Position and size the mask to match image width
        float imageLeft = scaleImage.toViewX(0.0f);
        float imageWidth = scaleImage.toViewX(sourceBitmap.getWidth()) - imageLeft;
        redMask.getLayoutParams().width = (int) imageWidth;
        
        // Set mask height proportional to image height
        int bitmapHeight = sourceBitmap.getHeight();
        int maxMaskHeight = 300;
        // The band starts at most 300 view pixels tall, or the whole scaled image if shorter; a
        // 1000-row source at scale 0.8 gives min(300, 800) = 300.
        int calculatedHeight = (int)(bitmapHeight * scaleImage.getCalculatedMinScale());
        int maskViewHeight = Math.min(maxMaskHeight, calculatedHeight);
        redMask.getLayoutParams().height = maskViewHeight;
        
        // Set touch detection threshold
        this.touchSlop = (int)(controlHalfHeight / scaleImage.getCalculatedMinScale());
        
        // Position mask in the vertical center
        this.maskTop = (int)((editBitmap.getHeight() - (maskViewHeight / scaleImage.getCalculatedMinScale())) / 2.0f);
        this.maskHeight = (int)(maskViewHeight / scaleImage.getCalculatedMinScale());
        
        // Calculate image offset for centering
        float imageHeightScaled = editBitmap.getHeight() * scaleImage.getCalculatedMinScale();
        // Treats the bitmap as vertically centered at the minimum scale: a 1600 px view showing
        // 1100 rows at 0.8 leaves (1600 - 880) / 2 = 360 px above it. Every later control
        // placement reuses this value, so it holds only while the view keeps that fit.
        this.imageTopOffset = (scaleImage.getHeight() - imageHeightScaled) / 2.0f;
        
        // Set positions for controls
        this.controlLayout.setTranslationX(imageLeft);
        // Converts the band top to view pixels and lifts it by half an arrow so the upper arrow's
        // center lies on the band's top line; the same expression is repeated after every band
        // change.
        this.controlLayout.setTranslationY(imageTopOffset + (maskTop * scaleImage.getCalculatedMinScale()) - controlHalfHeight);
        
        // Setup preview container with matching width
        this.previewContainer.setTranslationX(imageLeft);
        // The preview container is given the same left edge and width as the on-screen image.
        this.previewContainer.getLayoutParams().width = (int) (scaleImage.toViewX(sourceBitmap.getWidth()) - imageLeft);
    }
    
    // Execute pending edit and save to history
    public final void commitEdit() {
        // Turns a pending edit into a history step: later steps are discarded, a segment and a
        // snapshot file are added, and the pending bitmaps are released.
        if (editing) {
            editing = false;
            seekBar.setProgress(0);
            seekProgress = 0;
            
            // Clear future history
            historyIndex++;
            // With historyIndex 2 and maxHistoryIndex 4, the index becomes 3, tool_3 and tool_4
            // are deleted and the last two segments removed, leaving two entries so the new
            // segment lands at list index 2.
            for (int i = historyIndex; i <= maxHistoryIndex; i++) {
                activity.deleteFile("tool_" + i + ".png");
                history.remove(history.size() - 1);
            }
            
            // Update indices
            currentIndex = historyIndex;
            // Both indices land on the new step, leaving nothing to redo; the segment stores, in
            // constructor order (cropTop, height, top, offsetY), the padding, band height and band
            // top as saved before the edit plus the current padding.
            maxHistoryIndex = historyIndex;
            
            // Record current edit segment
            history.add(new EditSegment(savedTopOffset, savedHeight, savedMaskTop, topOffset));
            
            // Save current bitmap to history file
            String fileName = ViewUtils.buildFileName(new StringBuilder().append("tool_"), historyIndex, ".png");
            // A separate copy goes to the background save because currentBitmap is recycled a few
            // lines below, possibly before the thread runs.
            Bitmap bmp = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Thread(new SaveStepTask(activity, fileName, bmp)).start();
            
            // Clean up bitmaps to free memory
            if (previousBitmap != null) {
                previousBitmap.recycle();
            }
            currentBitmap.recycle();
            if (tempBitmap != null) {
                tempBitmap.recycle();
            }
            baseBitmap.recycle();
        }
    }

    // Clean up resources and restore UI state
    @SuppressLint("ClickableViewAccessibility")
    public final void closeEditor(boolean saveChanges)
    {
        // Clean up history files
        String historyFileName;
        // Deletes every step file from tool_0 up to the highest kept step, including redo steps
        // not on screen.
        for (int i = 0; i <= maxHistoryIndex; i++) {
            historyFileName = "tool_" + i + ".png";
            activity.deleteFile(historyFileName);
        }
        
        // Reset state
        historyIndex = -1;
        
        // Recycle all bitmaps
        editBitmap.recycle();
        // The working and compare bitmaps are released here, so nothing may draw them after this
        // call.
        initialBitmap.recycle();
        
        // Pending-edit bitmaps exist only while editing is true, so only then are they released.
        if (editing) {
            if (previousBitmap != null) {
                previousBitmap.recycle();
            }
            currentBitmap.recycle();
            baseBitmap.recycle();
            if (tempBitmap != null) {
                tempBitmap.recycle();
            }
        }
        
        // Clear collection and remove views
        history.clear();
        controlLayout.removeAllViews();
        pageLayout.removeView(controlLayout);
        previewContainer.removeAllViews();
        pageLayout.removeView(previewContainer);
        initialBitmap.recycle();
        
        // Reset scale image
        scaleImage.setPadding(0, 0, 0, 0);
        scaleImage.resetView();
        
        // Hide seekbar
        seekbarContainer.setVisibility(View.GONE);
        activity.undoButton.setOnClickListener(activity);
        activity.redoButton.setOnClickListener(activity);
        scaleImage.configureTouch(true, false);
        
        // Remove listeners
        seekBar.setOnSeekBarChangeListener(null);
        cancelButton.setOnClickListener(null);
        scaleImage.setOnTouchInterface(null);
        doneButton.setOnClickListener(null);
        
        // Restore activity listeners
        activity.mainActionButton.setOnClickListener(activity);
        activity.secondaryActionButton.setOnClickListener(activity);
        activity.compareView.setOnTouchListener(activity);
        
        // Restore image
        scaleImage.setImageBitmap(sourceBitmap);
        activity.bottomMenu.setVisibility(View.VISIBLE);
        activity.mainMenuShown = true;
        
        // Update UI visibility
        activity.findViewById(R.id.saveCloseContainer).setVisibility(View.GONE);
        activity.findViewById(R.id.menuHome1).setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onCloseRequested(boolean status) {
        // Every close request goes through the same teardown as Cancel.
        closeEditor(status);
    }
    
    // Handle click events
    @Override
    public void onClick(View view) {
        int id = view.getId();
        
        // Cancel Button
        if (id == R.id.mCancelButton) {
            // Cancel discards all steps and restores the back button hidden at setup.
            closeEditor(false);
            backButton.setVisibility(View.VISIBLE);
        } 
        // Done Button
        else if (id == R.id.mDoneButton) {
            // Process the final result
            Bitmap resultBmp = Bitmap.createBitmap(editBitmap, 0, 
                topOffset, sourceBitmap.getWidth(), editBitmap.getHeight() - topOffset * 2);
            
            // Clean up source resources
            activity.workingBitmap.recycle();
            
            // Use the new bitmap
            if (resultBmp.isMutable()) {
                // A mutable result is kept as it is; otherwise a mutable copy is stored, so
                // workingBitmap is mutable in both branches.
                activity.workingBitmap = resultBmp;
                sourceBitmap = activity.workingBitmap;                
            } else {
                activity.workingBitmap = resultBmp.copy(Bitmap.Config.ARGB_8888, true);
                sourceBitmap = activity.workingBitmap;
            }
            activity.onToolApplied();
            backButton.setVisibility(View.VISIBLE);
        }
        // Redo Button
        else if (id == R.id.mRedoButton) {
            // Handle redo if we're at latest history and not at most recent
            if (currentIndex == historyIndex && currentIndex < maxHistoryIndex) {
                // If editing already, just commit the change
                if (editing) {
                    // Committing a pending edit discards every redo step, so in this state redo
                    // only saves the edit.
                    commitEdit();
                } else {
                    // Restore from future history
                    EditSegment editSegment = history.get(historyIndex);
                    
                    // Extract image parts
                    Bitmap aboveSegment = null;
                    
                    // Rebuilds step historyIndex + 1 from its segment and the current pixels
                    // without reading a file. With d = offsetY - cropTop, the rows above the band
                    // move down by d, the band is rescaled to height - 2d rows starting d lower,
                    // and the rows below move up by d.
                    if (editSegment.top > editSegment.cropTop) {
                        aboveSegment = Bitmap.createBitmap(editBitmap, 0, editSegment.cropTop,
                            sourceBitmap.getWidth(), editSegment.top - editSegment.cropTop);
                    }
                    
                    // The band rows as they were before the step, to be rescaled below.
                    Bitmap middleSegment = Bitmap.createBitmap(editBitmap, 0, editSegment.top, 
                        sourceBitmap.getWidth(), editSegment.height);
                    Bitmap belowSegment = null;
                    
                    // Rows below the band run to the bottom padding, taken as cropTop rows: with
                    // cropTop 50, top 300 and height 200 that is 1100 - 300 - 200 - 50 = 550 rows
                    // starting at row 500.
                    if (editBitmap.getHeight() - editSegment.top - editSegment.height - editSegment.cropTop > 0) {
                        int startY = editSegment.top + editSegment.height;
                        int height = editBitmap.getHeight() - editSegment.top - editSegment.height - editSegment.cropTop;
                        belowSegment = Bitmap.createBitmap(editBitmap, 0, startY, 
                            sourceBitmap.getWidth(), height);
                    }
                    
                    // Create scaled version
                    int scaledHeight = editSegment.height - (editSegment.offsetY - editSegment.cropTop) * 2;
                    // Same case with offsetY 70 (d = 20): rows 50-299 go to 70-319, the band
                    // shrinks to 160 rows at 320-479, and rows 500-1049 go to 480-1029, leaving 70
                    // padding rows at each end.
                    Bitmap scaledSegment = Bitmap.createScaledBitmap(middleSegment, 
                        sourceBitmap.getWidth(), scaledHeight, true);
                    middleSegment.recycle();
                    
                    // Update dimensions
                    topOffset = editSegment.offsetY;
                    // maskTop and maskHeight now describe the rescaled band, which the redraw
                    // below places by these values.
                    maskTop = editSegment.top + (editSegment.offsetY - editSegment.cropTop);
                    maskHeight = editSegment.height - (editSegment.offsetY - editSegment.cropTop) * 2;
                    
                    // Draw to canvas
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    
                    // All slices were taken from editBitmap before the clear, so they still hold
                    // the rows from before this step while the canvas is redrawn.
                    if (aboveSegment != null) {
                        canvas.drawBitmap(aboveSegment, 0.0f, (float)editSegment.offsetY, null);
                        aboveSegment.recycle();
                    }
                    
                    canvas.drawBitmap(scaledSegment, 0.0f, (float)maskTop, null);
                    scaledSegment.recycle();
                    
                    if (belowSegment != null) {
                        canvas.drawBitmap(belowSegment, 0.0f, 
                            (float)(maskTop + maskHeight), null);
                        belowSegment.recycle();
                    }
                    
                    // Update UI
                    scaleImage.invalidate();
                    // Both counters advance together so the next undo or redo finds them equal.
                    historyIndex++;
                    currentIndex++;
                    
                    // Update control positions
                    controlLayout.setTranslationY(imageTopOffset + (maskTop * scaleImage.getCalculatedMinScale()) - controlHalfHeight);
                    redMask.getLayoutParams().height = 
                        (int)(maskHeight * scaleImage.getCalculatedMinScale());
                    redMask.requestLayout();
                }
            }
        }
        // Undo Button
        else if (id == R.id.mUndoButton) {
                // Handle undo
                commitEdit();
                
                // If we're at the latest history and not at initial state
                if (currentIndex == historyIndex && currentIndex > 0) {
                    // Move to previous state
                    HistoryStore.loadStep(currentIndex, --currentIndex, 
                        ViewUtils.newBuilder("tool_").append(currentIndex + 1).append(".png").toString(), this, activity);
            }
        }
    }
    
    // Restore a previous state from history
    @Override
    public void onStepLoaded(Bitmap snapshot, int savedIndex, int newIndex) {
        // Callback of the undo load: undo asks for tool_<savedIndex>.png with newIndex =
        // savedIndex - 1 and has already set currentIndex to newIndex, so
        // history.get(currentIndex) is the segment of the step being undone. A null snapshot means
        // the load failed, and only currentIndex is put back.
        if (snapshot != null) {
                // Update UI with restored state
                EditSegment editSegment = history.get(currentIndex);
                
                // Extract image parts
                Bitmap aboveSegment = null;
                
                // Inverse of redo with d = offsetY - cropTop: rows above move from offsetY back to
                // cropTop, and rows below, which start d rows before top + height, move down to
                // top + height. With cropTop 50, top 300, height 200 and offsetY 70, rows 70-319
                // return to 50-299 and rows 480-1029 to 500-1049.
                if (editSegment.top > editSegment.cropTop ) {
                    aboveSegment = Bitmap.createBitmap(editBitmap, 
                        0, editSegment.offsetY, 
                        sourceBitmap.getWidth(), 
                        editSegment.top - editSegment.cropTop);
                }
                
                Bitmap belowSegment = null;
                if (editBitmap.getHeight() - editSegment.top - 
                    editSegment.height - editSegment.cropTop > 0) {
                        belowSegment = Bitmap.createBitmap(editBitmap, 
                        0, editSegment.top + editSegment.height - 
                        (editSegment.offsetY - editSegment.cropTop), 
                        sourceBitmap.getWidth(), 
                        editBitmap.getHeight() - editSegment.top - 
                        editSegment.height - editSegment.cropTop);
                }
                
                // Update dimensions
                topOffset = editSegment.cropTop;
                // Padding and band return to their values before the step.
                maskTop = editSegment.top;
                maskHeight = editSegment.height;
                
                // Draw to canvas
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                
                if (aboveSegment != null) {
                    canvas.drawBitmap(aboveSegment, 0.0f, 
                        (float)editSegment.cropTop, null);
                    aboveSegment.recycle();
                }
                
                // The loaded snapshot fills the band rows from top, and is recycled once drawn.
                canvas.drawBitmap(snapshot, 0.0f, 
                    (float)editSegment.top, null);
                snapshot.recycle();
                
                if (belowSegment != null) {
                    canvas.drawBitmap(belowSegment, 0.0f, 
                        (float)(editSegment.top + editSegment.height), null);
                    belowSegment.recycle();
                }
                
                // Update UI
                scaleImage.invalidate();
                // newIndex goes into both counters, making them equal again so undo and redo are
                // accepted.
                historyIndex = newIndex;
                currentIndex = newIndex;
                controlLayout.setTranslationY(
                    imageTopOffset + (maskTop * scaleImage.getCalculatedMinScale()) - controlHalfHeight);
                redMask.getLayoutParams().height = 
                    (int)(maskHeight * scaleImage.getCalculatedMinScale());
                redMask.requestLayout();
            }
        else {
            // Restoring savedIndex re-enables undo and redo with the image unchanged.
            currentIndex = savedIndex;
        }
    }
    
    // Handle touch events for the scrolling
    @Override
    public void onImageTouch(int action, float x, float y, float scale) {
        // Action codes are 0 for down, 1 for move and 2 for up; y is compared directly with the
        // band fields as a bitmap row, and the scale argument is not read.
        switch(action) {
            case 0: // Down
                touchActive = true;
                seekBar.setEnabled(false);
                
                // Check if touch is within mask area
                if (y >= maskTop - touchSlop && y <= maskTop + maskHeight + touchSlop) {
                    // A press on the band or within touchSlop of it shows the mask, hides the
                    // bottom bar and commits any pending edit before the band can change.
                    redMask.setVisibility(View.VISIBLE);
                    bottomUtils.setVisibility(View.INVISIBLE);
                    commitEdit();
                }
                
                // Determine drag mode based on touch position
                if (y >= maskTop - touchSlop && y <= maskTop + touchSlop) {
                    // Edge zones are 2*touchSlop tall and checked first: with slop 30, maskTop 362
                    // and height 375 the top edge covers rows 332-392, the body the rows strictly
                    // between 392 and 707, and the bottom edge 707-767.
                    dragMode = 0; // Top edge resize
                } else if (y > maskTop + touchSlop && y < maskTop + maskHeight - touchSlop) {
                    dragMode = 1; // Move entire mask
                } else if (y >= maskTop + maskHeight - touchSlop && y <= maskTop + maskHeight + touchSlop) {
                    dragMode = 2; // Bottom edge resize
                } else {
                    dragMode = -1; // Outside mask
                }
                // Each move is measured from the last seen row, not from the press point.
                lastTouchY = y;
                break;
                
            case 1: // Move
                // Moves are ignored unless a down started the gesture; dragMode -1 matches no case
                // and only updates lastTouchY.
                if (touchActive) {
                    float centeredY = y;
                    switch(dragMode) {
                        case 1: // Move entire mask
                            // Moving up is clamped so the top never enters the top padding; moving
                            // down stops when the band's bottom meets row editBitmap height -
                            // topOffset. Only the translation changes because the height is
                            // unchanged.
                            if (lastTouchY - centeredY > 0.0f) {
                                this.maskTop = (int) Math.max(topOffset, 
                                    this.maskTop + centeredY - lastTouchY);
                            } else {
                                this.maskTop = (int) Math.min(
                                    editBitmap.getHeight() - topOffset - this.maskHeight, 
                                    this.maskTop + centeredY - lastTouchY);
                            }
                            controlLayout.setTranslationY(
                                imageTopOffset + (maskTop * scaleImage.getCalculatedMinScale()) - controlHalfHeight);
                            break;
                        case 2: // Adjust bottom edge
                            // Growing stops at the bottom padding, e.g. with 1100 rows, topOffset
                            // 50 and maskTop 300 the height can reach at most 750.
                            if (lastTouchY - centeredY <= 0.0f) {
                                this.maskHeight = Math.min(editBitmap.getHeight() - topOffset - this.maskTop, 
                                    (int)(this.maskHeight + centeredY - lastTouchY));
                                ViewGroup.LayoutParams lp = redMask.getLayoutParams();
                                lp.height = (int)(maskHeight * scaleImage.getCalculatedMinScale());
                            } else {
                                // If shrinking would leave fewer than 2*touchSlop rows, the drag
                                // switches to the top edge instead of resizing, so the band keeps
                                // its minimum and later moves resize from the other edge.
                                if (this.maskHeight - lastTouchY + centeredY < 2 * touchSlop) {
                                    dragMode = 0;
                                } else {
                                    this.maskHeight = (int)(this.maskHeight - (lastTouchY - centeredY));
                                    redMask.getLayoutParams().height = (int) (
                                        maskHeight * scaleImage.getCalculatedMinScale());
                                }
                            }
                            redMask.requestLayout();
                            break;
                        case 0: // Adjust top edge
                            // Kept so the top can be moved by exactly the height change, holding
                            // the bottom edge in place.
                            int oldHeight = this.maskHeight;
                            // Moving up grows the band, capped at maskHeight + maskTop -
                            // topOffset, the height at which its top meets the padding; maskTop
                            // then moves up by the amount gained.
                            if (lastTouchY - centeredY >= 0.0f) {
                                this.maskHeight = Math.min(
                                    this.maskHeight + maskTop - topOffset, 
                                    (int)(this.maskHeight + lastTouchY - centeredY));
                                this.maskTop -= this.maskHeight - oldHeight;
                                
                                ViewGroup.LayoutParams lp = redMask.getLayoutParams();
                                lp.height = (int)(maskHeight * scaleImage.getCalculatedMinScale());
                                
                                controlLayout.setTranslationY(
                                    imageTopOffset + (maskTop * scaleImage.getCalculatedMinScale()) - controlHalfHeight);
                                redMask.requestLayout();
                                break;
                            }
                            
                            // Moving down shrinks from the top; below 2*touchSlop rows the drag
                            // switches to bottom-edge mode instead of resizing.
                            if (this.maskHeight + lastTouchY - centeredY < 2 * touchSlop) {
                                dragMode = 2;
                                redMask.requestLayout();
                                break;
                            }
                            
                            // The top moves down by the height lost, keeping the bottom edge
                            // fixed.
                            this.maskHeight = (int)(this.maskHeight + (lastTouchY - centeredY));
                            int delta = oldHeight - this.maskHeight;
                            this.maskTop = this.maskTop + delta;
                            
                            ViewGroup.LayoutParams lp = redMask.getLayoutParams();
                            lp.height = (int)(maskHeight * scaleImage.getCalculatedMinScale());
                            
                            controlLayout.setTranslationY(
                                imageTopOffset + (maskTop * scaleImage.getCalculatedMinScale()) - controlHalfHeight);
                            redMask.requestLayout();
                            break;
                    }
                    
                    // Updated after every mode, including a switch with no resize, so the next
                    // delta starts from here.
                    lastTouchY = centeredY;
                }
                break;
                
            case 2: // Up
                // Release re-enables the seekbar and hides the mask, leaving band and pixels as
                // dragged.
                touchActive = false;
                seekBar.setEnabled(true);
                redMask.setVisibility(View.INVISIBLE);
                bottomUtils.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    // Listener for touch events on the preview
    class PreviewTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While the compare view is held, the unedited padded copy replaces the working bitmap
            // and band touches are detached; release or cancel reverses each change.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Show original image
                    scaleImage.setImageBitmap(initialBitmap);
                    scaleImage.setOnTouchInterface(null);
                    seekBar.setEnabled(false);
                    controlLayout.setVisibility(View.INVISIBLE);
                    break;
                 
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Show current edit
                    scaleImage.setImageBitmap(editBitmap);
                    scaleImage.setOnTouchInterface(BodyShapeSlimEditor.this);
                    seekBar.setEnabled(true);
                    controlLayout.setVisibility(View.VISIBLE);
                    break;
            }
            // Returning true consumes the down event, which lets this view receive the matching up
            // or cancel.
            return true;
        }
    }
    
    // Segment representing a part of the edited image
    class EditSegment {
        /**
         * Padding above the image before the step, in rows.
         */
        public int cropTop;
        /**
         * Padding after the step; offsetY - cropTop is how far redo and undo shift the rows around
         * the band.
         */
        public int offsetY;
        /**
         * Band height before the step, in bitmap rows.
         */
        public int height;
        /**
         * Band top row before the step.
         */
        public int top;
        
        /**
         * Parameter order differs from field order; commitEdit passes the saved padding, height
         * and top, then the current padding.
         */
        public EditSegment(int cropTop, int height, int top, int offsetY) {
            this.cropTop = cropTop;
            this.offsetY = offsetY;
            this.height = height;
            this.top = top;
        }
    }
}
