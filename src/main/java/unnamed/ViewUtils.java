package unnamed;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/** Helpers that the tools share for their layout params and the names of their step files. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Gives the view these params and returns fresh params of the given size for the next view. */
    public static ConstraintLayout.LayoutParams setParamsAndCreate(View view, ConstraintLayout.LayoutParams params, int width, int height) {
        // The next view gets new params, never these, so two views do not share one params object.
        view.setLayoutParams(params);
        return new ConstraintLayout.LayoutParams(width, height);
    }

    /** Appends the step index and the suffix to the builder and returns the file name. */
    public static String buildFileName(StringBuilder builder, int index, String suffix) {
        // The builder keeps what is appended, so each name needs a fresh builder: one holding
        // "a_", index 3 and ".png" give "a_3.png".
        return builder.append(index).append(suffix).toString();
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder(prefix);
    }
}
