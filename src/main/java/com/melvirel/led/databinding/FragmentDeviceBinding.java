/*
 * Wraps the device list layout, whose CoordinatorLayout root holds a FloatingActionButton, a
 * RecyclerView and a TextView. inflate builds views from fragment_device and hands the root to
 * bind, which looks up the three children in turn. A binding is built only when all three exist,
 * so callers can use each public field without null checks. Otherwise, the first missing view is
 * reported by resource name in a NullPointerException.
 */
package com.melvirel.led.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvirel.led.R;

/** View Binding class for layout file fragment_device.xml */
public final class FragmentDeviceBinding implements ViewBinding {
    @NonNull private final CoordinatorLayout rootView;
    @NonNull public final FloatingActionButton addButton;
    @NonNull public final RecyclerView deviceList;
    @NonNull public final TextView emptyText;

    private FragmentDeviceBinding(@NonNull CoordinatorLayout rootView,
            @NonNull FloatingActionButton addButton, @NonNull RecyclerView deviceList,
            @NonNull TextView emptyText) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.deviceList = deviceList;
        this.emptyText = emptyText;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // The one-argument form uses no parent, so the root carries no parent-derived layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The false argument keeps the inflater from attaching, so attaching happens only through
        // the explicit addView below.
        View root = inflater.inflate(R.layout.fragment_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDeviceBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run addButton, deviceList, emptyText, and the labeled break skips construction
        // on the first null. For example, if only emptyText is absent, the first two lookups
        // succeed and the message names emptyText.
        missingId: {
            id = R.id.addButton;
            FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, id);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.deviceList;
            RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
            if (deviceList == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            // The root must be a CoordinatorLayout, or this cast throws ClassCastException.
            return new FragmentDeviceBinding((CoordinatorLayout) rootView, addButton, deviceList,
                    emptyText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
