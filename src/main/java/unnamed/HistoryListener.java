package unnamed;

import android.graphics.Bitmap;

/** Told on the UI thread when a step file has been read for undo or redo. */
public interface HistoryListener {

    /** The bitmap of the step file, or null when it is missing or can't be decoded. */
    void onStepLoaded(Bitmap bitmap, int fromIndex, int toIndex);
}
