/*
 * Typed access to one scan result row: two TextViews under a LinearLayout root. The inflate
 * overloads read item_scan and end in bind, which finds both TextViews by ID. It returns a holder
 * only when both are present and otherwise throws a NullPointerException naming the missing one.
 */
package com.melvirel.led.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvirel.led.R;

/** View Binding class for layout file item_scan.xml */
public final class ItemScanBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView scanMac;
    @NonNull public final TextView scanName;

    private ItemScanBinding(@NonNull LinearLayout rootView, @NonNull TextView scanMac,
            @NonNull TextView scanName) {
        this.rootView = rootView;
        this.scanMac = scanMac;
        this.scanName = scanName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemScanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemScanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false borrows its layout parameters without attaching, and addView
        // below attaches only on request.
        View root = inflater.inflate(R.layout.item_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemScanBinding bind(@NonNull View rootView) {
        int id;
        // scanMac is checked before scanName, so a row lacking both reports scanMac.
        missingId: {
            id = R.id.scanMac;
            TextView scanMac = ViewBindings.findChildViewById(rootView, id);
            if (scanMac == null) {
                break missingId;
            }

            id = R.id.scanName;
            TextView scanName = ViewBindings.findChildViewById(rootView, id);
            if (scanName == null) {
                break missingId;
            }

            // Both children are TextViews, so the argument order must follow the constructor, or
            // the fields would be silently swapped. The cast throws ClassCastException for a root
            // that is not a LinearLayout.
            return new ItemScanBinding((LinearLayout) rootView, scanMac, scanName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
