/*
 * Drives HeightEditTool's height stretch from a seekbar, through the tool's static accessors and
 * ProgressListener's helpers. The first touch cuts the work bitmap into the rows above the band
 * (from the margin), the band, and the rows below (down to the height less the margin), and
 * previews them while the tool's own controls are hidden. Moving the seekbar rescales a copy of
 * the band and moves the segment bounds. Releasing draws the three parts back through the tool's
 * canvas and either drops everything, when the shift is zero, or keeps it and moves the handle and
 * red mask to the new band.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.SeekBar;

/**
 * The Height seekbar of HeightEditTool, doing ProgressListener's work through the tool's static
 * accessors. While the seekbar is held, the live band fields keep the values from before and the
 * segment fields take the new ones; a release with a change swaps them once.
 */
public class HeightSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final HeightEditTool tool;

    public HeightSeekBarListener(HeightEditTool tool) {
        this.tool = tool;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        HeightEditTool tool = this.tool;
        if (HeightEditTool.getHasChanges(tool)) {
            // The pending change goes on from the values from before.
            HeightEditTool.swapBounds(tool);
        } else {
            // Set first: onProgressChanged ignores progress while this is false.
            HeightEditTool.setHasChanges(tool, true);
            // A release with no movement then reads a zero shift and drops the cut.
            HeightEditTool.setProgressValue(tool, 0);
            int margin = HeightEditTool.getCropOffset(tool);
            int top = HeightEditTool.getBitmapY(tool);
            int bottom = top + HeightEditTool.getBandHeight(tool);
            HeightEditTool.setSegmentTop(tool, margin);
            HeightEditTool.setSegmentBottom(tool, top);
            HeightEditTool.setSegmentHeight(tool, HeightEditTool.getBandHeight(tool));
            Bitmap work = HeightEditTool.getWorkBitmap(tool);
            // cut gives null when bottom is not below top, for example a margin equal to the band
            // top; showParts hides a null part.
            HeightEditTool.setCachedBitmap(tool, ProgressListener.cut(work, margin, top));
            HeightEditTool.setSavedBitmap(tool, ProgressListener.cut(work, top, bottom));
            HeightEditTool.setPreviewBitmap(tool, ProgressListener.cut(work, bottom, work.getHeight() - margin));
            // A separate mutable copy, so stretch can recycle it without freeing the saved band.
            HeightEditTool.setSnapshotBitmap(tool, HeightEditTool.getSavedBitmap(tool).copy(Bitmap.Config.ARGB_8888, true));
        }
        ProgressListener.showParts(HeightEditTool.getPreviewTop(tool), HeightEditTool.getCachedBitmap(tool),
                HeightEditTool.getPreviewMiddle(tool), HeightEditTool.getSnapshotBitmap(tool),
                HeightEditTool.getPreviewBottom(tool), HeightEditTool.getPreviewBitmap(tool));
        HeightEditTool.getPreviewContainer(tool).setVisibility(View.VISIBLE);
        HeightEditTool.getControlLayout(tool).setVisibility(View.INVISIBLE);
        HeightEditTool.getBottomUtils(tool).setVisibility(View.INVISIBLE);
        // Cleared here; onStopTrackingTouch redraws all three parts.
        HeightEditTool.getCanvas(tool).drawColor(0, PorterDuff.Mode.CLEAR);
        // A finger on the image does not reach the tool while the seekbar is held.
        HeightEditTool.getScaleImage(tool).setOnTouchInterface(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        HeightEditTool tool = this.tool;
        if (!HeightEditTool.getHasChanges(tool)) {
            return;
        }
        HeightEditTool.setProgress(tool, progress);
        // Example: progress 50 of 100, margin 40, band 200, slop 8 gives max(20, -92) = 20.
        int shift = HeightEditTool.setProgressValue(tool, ProgressListener.shift(progress, seekBar.getMax(),
                HeightEditTool.getCropOffset(tool), HeightEditTool.getBandHeight(tool), HeightEditTool.getTouchSlop(tool)));
        // With shift 20, the part above starts 20 rows higher, the band is 40 rows taller, and the
        // part below ends 20 rows lower, so the margin shrinks by 20 at both ends.
        HeightEditTool.setSegmentTop(tool, HeightEditTool.getCropOffset(tool) - shift);
        HeightEditTool.setSegmentBottom(tool, HeightEditTool.getBitmapY(tool) - shift);
        HeightEditTool.setSegmentHeight(tool, HeightEditTool.getBandHeight(tool) + 2 * shift);
        // Scales the saved band to the new height, shows it in the middle preview and recycles the
        // previous snapshot.
        HeightEditTool.setSnapshotBitmap(tool, ProgressListener.stretch(HeightEditTool.getSavedBitmap(tool),
                HeightEditTool.getSnapshotBitmap(tool), HeightEditTool.getSegmentHeight(tool), HeightEditTool.getPreviewMiddle(tool)));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        HeightEditTool tool = this.tool;
        // Clears the canvas and draws the part above at segmentTop, the stretched band at
        // segmentBottom, and the part below right under it.
        ProgressListener.drawParts(HeightEditTool.getCanvas(tool), HeightEditTool.getCachedBitmap(tool),
                HeightEditTool.getSnapshotBitmap(tool), HeightEditTool.getPreviewBitmap(tool),
                HeightEditTool.getSegmentTop(tool), HeightEditTool.getSegmentBottom(tool));
        // No net change: the next touch cuts fresh parts.
        if (HeightEditTool.getProgressValue(tool) == 0) {
            HeightEditTool.setHasChanges(tool, false);
            ProgressListener.recycle(HeightEditTool.getCachedBitmap(tool), HeightEditTool.getSavedBitmap(tool),
                    HeightEditTool.getSnapshotBitmap(tool), HeightEditTool.getPreviewBitmap(tool));
        } else {
            HeightEditTool.swapBounds(tool);
            float scale = HeightEditTool.getScaleImage(tool).getCalculatedMinScale();
            // The handle goes to the band top in view pixels, using the fitted scale rather than
            // the current zoom, less half its height.
            HeightEditTool.getControlLayout(tool).setTranslationY((HeightEditTool.getBitmapY(tool) * scale)
                    + HeightEditTool.getLetterboxOffset(tool) - HeightEditTool.getHandleHalfHeight(tool));
            // The mask height is truncated to whole pixels; requestLayout applies it.
            HeightEditTool.getRedMask(tool).getLayoutParams().height = (int) (scale * HeightEditTool.getBandHeight(tool));
            HeightEditTool.getRedMask(tool).requestLayout();
        }
        HeightEditTool.getPreviewContainer(tool).setVisibility(View.INVISIBLE);
        HeightEditTool.getControlLayout(tool).setVisibility(View.VISIBLE);
        HeightEditTool.getBottomUtils(tool).setVisibility(View.VISIBLE);
        // The tool takes one-finger touches again.
        HeightEditTool.getScaleImage(tool).setOnTouchInterface(tool);
        HeightEditTool.getScaleImage(tool).invalidate();
    }
}
