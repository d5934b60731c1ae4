package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * The Height seekbar of BodyShapeSlimEditor. Touching it cuts the work bitmap into the part above
 * the band, the band and the part below and previews them; moving it stretches or shrinks the
 * band; letting go draws the parts back into the work bitmap. The static helpers serve
 * HeightSeekBarListener too.
 */
public class ProgressListener implements SeekBar.OnSeekBarChangeListener {

    public final BodyShapeSlimEditor editor;

    public ProgressListener(BodyShapeSlimEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        BodyShapeSlimEditor e = editor;
        // Only the first touch of a pending change cuts the parts; later touches go on from the
        // saved values.
        if (!e.editing) {
            e.editing = true;
            e.seekProgress = 0;
            e.savedTopOffset = e.topOffset;
            e.savedMaskTop = e.maskTop;
            e.savedHeight = e.maskHeight;
            // The parts run from topOffset to the band, the band, and from the band to height −
            // topOffset, leaving topOffset rows out at both ends.
            e.previousBitmap = cut(e.editBitmap, e.topOffset, e.maskTop);
            e.currentBitmap = cut(e.editBitmap, e.maskTop, e.maskTop + e.maskHeight);
            e.tempBitmap = cut(e.editBitmap, e.maskTop + e.maskHeight, e.editBitmap.getHeight() - e.topOffset);
            // A separate copy, so stretch may recycle it without freeing the band.
            e.baseBitmap = e.currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        showParts(e.previewTop, e.previousBitmap, e.previewMiddle, e.baseBitmap, e.previewBottom, e.tempBitmap);
        e.previewContainer.setVisibility(View.VISIBLE);
        e.controlLayout.setVisibility(View.INVISIBLE);
        e.bottomUtils.setVisibility(View.INVISIBLE);
        e.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        e.scaleImage.setOnTouchInterface(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        BodyShapeSlimEditor e = editor;
        if (!e.editing) {
            return;
        }
        e.seekProgress = progress;
        // Always from the saved values, so repeated moves never compound.
        int shift = shift(progress, seekBar.getMax(), e.savedTopOffset, e.savedHeight, e.touchSlop);
        e.baseBitmap = stretch(e.currentBitmap, e.baseBitmap, e.savedHeight + 2 * shift, e.previewMiddle);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        BodyShapeSlimEditor e = editor;
        int shift = shift(e.seekProgress, seekBar.getMax(), e.savedTopOffset, e.savedHeight, e.touchSlop);
        // The shift of the last progress seen decides the final layout.
        drawParts(e.canvas, e.previousBitmap, e.baseBitmap, e.tempBitmap, e.savedTopOffset - shift, e.savedMaskTop - shift);
        // No net change: the edit ends and its four bitmaps are freed; the next touch cuts anew.
        if (shift == 0) {
            e.editing = false;
            recycle(e.previousBitmap, e.currentBitmap, e.baseBitmap, e.tempBitmap);
        } else {
            e.topOffset = e.savedTopOffset - shift;
            e.maskTop = e.savedMaskTop - shift;
            e.maskHeight = e.savedHeight + 2 * shift;
            e.controlLayout.setTranslationY(e.imageTopOffset + (e.maskTop * e.scaleImage.getCalculatedMinScale()) - e.controlHalfHeight);
            e.redMask.getLayoutParams().height = (int) (e.maskHeight * e.scaleImage.getCalculatedMinScale());
            e.redMask.requestLayout();
        }
        e.previewContainer.setVisibility(View.INVISIBLE);
        e.controlLayout.setVisibility(View.VISIBLE);
        e.bottomUtils.setVisibility(View.VISIBLE);
        e.scaleImage.setOnTouchInterface(e);
        e.scaleImage.invalidate();
    }

    /**
     * The rows by which the margin moves at this progress: full travel to the stretch side uses
     * the whole margin, and the shrink side, in steps of the same size, keeps the band at least
     * two touch slops tall.
     */
    static int shift(int progress, int max, int margin, int height, int touchSlop) {
        // Example: progress 30 of 100 with margin 200 gives 60. On the shrink side, band 300 and
        // slop 20 give at least −130, leaving the band 300 − 260 = 40 rows. The division truncates
        // toward zero.
        return Math.max(progress * margin / max, -((height - 2 * touchSlop) / 2));
    }

    /** Rows top to bottom of the bitmap, or null when there are none. */
    static Bitmap cut(Bitmap bitmap, int top, int bottom) {
        // Null for an empty range, as when topOffset equals the band top; show hides that view and
        // drawParts skips it.
        return bottom > top ? Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bottom - top) : null;
    }

    /** Rescales the band to the height as the new stretched band, shows it and drops the old one. */
    static Bitmap stretch(Bitmap band, Bitmap oldStretched, int height, ImageView preview) {
        // The height must be above zero; the floor in shift keeps the band at least two touch
        // slops tall.
        Bitmap stretched = Bitmap.createScaledBitmap(band, band.getWidth(), height, true);
        preview.setImageBitmap(stretched);
        // A scale to the band's own height hands back the band itself, which must stay.
        if (oldStretched != band) {
            oldStretched.recycle();
        }
        return stretched;
    }

    static void showParts(ImageView top, Bitmap above, ImageView middle, Bitmap band, ImageView bottom, Bitmap below) {
        show(top, above);
        show(middle, band);
        show(bottom, below);
    }

    private static void show(ImageView view, Bitmap part) {
        view.setImageBitmap(part);
        // A null part hides its view, so no space is left for it.
        view.setVisibility(part == null ? View.GONE : View.VISIBLE);
    }

    /** Clears the canvas and draws the part above at the margin, the band under it, then the part below. */
    static void drawParts(Canvas canvas, Bitmap above, Bitmap band, Bitmap below, int margin, int bandTop) {
        // Cleared first, because the new layout may cover fewer rows at the ends than the old one.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (above != null) {
            canvas.drawBitmap(above, 0.0f, margin, null);
        }
        canvas.drawBitmap(band, 0.0f, bandTop, null);
        if (below != null) {
            // Drawn under the band at its new height, so it moves down by the shift.
            canvas.drawBitmap(below, 0.0f, bandTop + band.getHeight(), null);
        }
    }

    static void recycle(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
