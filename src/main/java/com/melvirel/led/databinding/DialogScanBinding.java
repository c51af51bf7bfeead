/*
 * Gives typed access to the scan dialog's views: a hint TextView and a RecyclerView under a
 * LinearLayout root. inflate reads dialog_scan, attaches it to a parent only on request, and
 * passes the root to bind. bind finds both children by ID and returns a binding only when neither
 * is missing; otherwise it throws.
 */
package com.melvirel.led.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvirel.led.R;

/** View Binding class for layout file dialog_scan.xml */
public final class DialogScanBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView scanHint;
    @NonNull public final RecyclerView scanList;

    private DialogScanBinding(@NonNull LinearLayout rootView, @NonNull TextView scanHint,
            @NonNull RecyclerView scanList) {
        this.rootView = rootView;
        this.scanHint = scanHint;
        this.scanList = scanList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogScanBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root comes back detached, and its placement is left to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogScanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogScanBinding bind(@NonNull View rootView) {
        int id;
        // A null lookup breaks out here with id set to the failing ID. getResourceName below turns
        // that into its full package, type and entry name for the exception text, and scanHint is
        // checked first.
        missingId: {
            id = R.id.scanHint;
            TextView scanHint = ViewBindings.findChildViewById(rootView, id);
            if (scanHint == null) {
                break missingId;
            }

            id = R.id.scanList;
            RecyclerView scanList = ViewBindings.findChildViewById(rootView, id);
            if (scanList == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or the cast throws ClassCastException.
            return new DialogScanBinding((LinearLayout) rootView, scanHint, scanList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
