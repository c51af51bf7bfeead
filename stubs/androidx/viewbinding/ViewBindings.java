// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member
// that the generated classes in com.melvirel.led.databinding use.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/** Looks up the views of a binding. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** The first descendant of rootView (rootView itself excluded) whose id is id, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
