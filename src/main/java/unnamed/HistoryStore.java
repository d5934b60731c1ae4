package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Reads the step files that SaveStepTask writes, for undo and redo. */
public final class HistoryStore {

    /**
     * Static helpers only.
     */
    private HistoryStore() {
    }

    /**
     * Reads and decodes the step file off the UI thread, after any write of it that started
     * before, then hands the bitmap (null when it can't be read) to the listener on the UI thread.
     */
    public static void loadStep(final int fromIndex, final int toIndex, final String fileName,
                                final HistoryListener listener, final Activity activity) {
        // Each load runs on its own thread; the indices come back with the bitmap so the listener
        // can tell which step it got.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                // Waits for a pending write of the same file, so a half-written file is never
                // decoded.
                SaveStepTask.awaitWritten(fileName);
                try (InputStream in = activity.openFileInput(fileName)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException | InterruptedException e) {
                // Missing or unreadable: the listener gets null.
            }
            final Bitmap loaded = bitmap;
            activity.runOnUiThread(() -> listener.onStepLoaded(loaded, fromIndex, toIndex));
        }).start();
    }
}
