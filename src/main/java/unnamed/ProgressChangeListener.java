package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.SeekBar;

/**
 * The Waist seekbar of BodyShapeTransformController. Touching it lays a mesh over the part of the
 * photo under the box; moving it pulls the mesh toward the box's vertical centre line (slimmer, one
 * side) or pushes it away (wider, the other side) and draws the warped part into the photo.
 */
public class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {

    /** Columns and rows of the mesh. */
    static final int GRID = 10;
    /** The share of a vertex's distance to the centre line by which it moves at full travel. */
    static final float STRENGTH = 0.5f;

    public final BodyShapeTransformController controller;

    public ProgressChangeListener(BodyShapeTransformController controller) {
        this.controller = controller;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        BodyShapeTransformController c = controller;
        // Once a warp is pending, later touches keep its mesh and backup, so each move warps from
        // the same untouched area instead of compounding.
        if (c.hasChanges) {
            return;
        }
        // The box, in view pixels, mapped to bitmap pixels through the image matrix.
        c.scaleImage.getImageMatrix().getValues(c.matrixValues);
        float scaleX = c.matrixValues[Matrix.MSCALE_X], scaleY = c.matrixValues[Matrix.MSCALE_Y];
        float boxX = c.transformLayout.getTranslationX() - c.matrixValues[Matrix.MTRANS_X];
        float boxY = c.transformLayout.getTranslationY() - c.matrixValues[Matrix.MTRANS_Y];
        // Example: scale 0.5, box at x 100 and matrix translation 40 give boxX 60 and left column
        // 120.
        int left = Math.max(0, (int) (boxX / scaleX));
        int top = Math.max(0, (int) (boxY / scaleY));
        int width = Math.min(c.workingBitmap.getWidth(), (int) ((boxX + c.transformLayout.getWidth()) / scaleX)) - left;
        int height = Math.min(c.workingBitmap.getHeight(), (int) ((boxY + c.transformLayout.getHeight()) / scaleY)) - top;
        // Too small for a 10×10 mesh: no warp starts, hasChanges stays false and moves are
        // ignored.
        if (width < GRID || height < GRID) {
            return;
        }
        c.stepX = left;
        c.stepY = top;
        c.meshWidth = GRID;
        c.meshHeight = GRID;
        // 11×11 vertices, x then y, 242 floats, relative to the area's top-left corner.
        c.savedMesh = new float[(GRID + 1) * (GRID + 1) * 2];
        for (int row = 0, k = 0; row <= GRID; row++) {
            for (int column = 0; column <= GRID; column++, k += 2) {
                c.savedMesh[k] = column * width / (float) GRID;
                c.savedMesh[k + 1] = row * height / (float) GRID;
            }
        }
        c.stepCount = c.savedMesh.length;
        c.currentMesh = c.savedMesh.clone();
        c.backupBitmap = Bitmap.createBitmap(c.workingBitmap, left, top, width, height);
        c.hasChanges = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        BodyShapeTransformController c = controller;
        if (!c.hasChanges) {
            return;
        }
        float amount = STRENGTH * progress / seekBar.getMax();
        float centre = c.backupBitmap.getWidth() / 2.0f;
        for (int row = 0, k = 0; row <= c.meshHeight; row++) {
            double down = Math.sin(Math.PI * row / c.meshHeight);
            for (int column = 0; column <= c.meshWidth; column++, k += 2) {
                // Most in the middle of the area, nothing on its edges.
                double weight = down * Math.sin(Math.PI * column / c.meshWidth);
                float x = c.savedMesh[k];
                // Example: area 200 wide, centre 100, progress at max so amount 0.5; a vertex at x
                // 150 with weight 1 moves to 175.
                c.currentMesh[k] = (float) (x + (x - centre) * amount * weight);
            }
        }
        // Restores the untouched area first, so each move starts from the original and pixels the
        // mesh leaves transparent show it.
        c.workingCanvas.drawBitmap(c.backupBitmap, c.stepX, c.stepY, null);
        Bitmap warped = Bitmap.createBitmap(c.backupBitmap.getWidth(), c.backupBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(warped).drawBitmapMesh(c.backupBitmap, c.meshWidth, c.meshHeight, c.currentMesh, 0, null, 0, null);
        c.workingCanvas.drawBitmap(warped, c.stepX, c.stepY, null);
        // The warped bitmap lives only for this move.
        warped.recycle();
        c.scaleImage.invalidate();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The warp stays pending until the controller saves it as a step.
    }
}
