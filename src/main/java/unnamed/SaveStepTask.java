package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one step bitmap as a PNG into the app's private files, then recycles it. The file is
 * marked as being written from the moment the task is made, so a load of it waits for the write.
 */
public class SaveStepTask implements Runnable {

    /** Names of the step files that a task is writing; a name is listed once per task. */
    static final List<String> WRITING = new ArrayList<>();

    private final Context context;
    private final String fileName;
    private final Bitmap bitmap;

    public SaveStepTask(Context context, String fileName, Bitmap bitmap) {
        this.context = context;
        this.fileName = fileName;
        this.bitmap = bitmap;
        // Listing the name here rather than in run means a load started before the executor runs
        // this task still waits for it.
        synchronized (WRITING) {
            WRITING.add(fileName);
        }
    }

    @Override
    public void run() {
        // A write to a name already on disk replaces that file, as MODE_PRIVATE does not append.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A step that could not be written loads as null, and the tool rolls its index back.
        } finally {
            // The bitmap is recycled whether or not the write worked, so the caller must not draw
            // it once the task is made.
            bitmap.recycle();
            synchronized (WRITING) {
                // This removes one entry only, so a second task on the same name keeps waiters
                // blocked until it also ends.
                WRITING.remove(fileName);
                // Every waiter wakes and rechecks its own name, since other names may still be
                // listed.
                WRITING.notifyAll();
            }
        }
    }

    /** Waits until no task is writing the file. */
    static void awaitWritten(String fileName) throws InterruptedException {
        synchronized (WRITING) {
            while (WRITING.contains(fileName)) {
                WRITING.wait();
            }
        }
    }
}
