// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member
// that the generated classes in com.melvirel.led.databinding use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {
    /** The layout's root view. */
    @NonNull
    View getRoot();
}
