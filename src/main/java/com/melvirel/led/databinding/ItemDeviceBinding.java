/*
 * Typed holder for one device row: a MaterialCardView root whose seven required children are three
 * TextViews, a SwitchMaterial, two MaterialButtons and a plain View. inflate reads item_device and
 * can take a parent, giving the row that parent's layout parameters while keeping it detached
 * unless asked. bind then resolves each child by ID in a fixed order and builds the holder only
 * when all seven exist; otherwise it throws a NullPointerException naming the first missing
 * resource.
 */
package com.melvirel.led.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.melvirel.led.R;

/** View Binding class for layout file item_device.xml */
public final class ItemDeviceBinding implements ViewBinding {
    @NonNull private final MaterialCardView rootView;
    @NonNull public final TextView deviceMac;
    @NonNull public final TextView deviceName;
    @NonNull public final TextView deviceStatus;
    @NonNull public final SwitchMaterial enabledSwitch;
    @NonNull public final MaterialButton moreButton;
    /**
     * Typed as plain View, so the lookup accepts any view class with this ID, and callers get only
     * View methods.
     */
    @NonNull public final View statusDot;
    @NonNull public final MaterialButton testButton;

    private ItemDeviceBinding(@NonNull MaterialCardView rootView, @NonNull TextView deviceMac,
            @NonNull TextView deviceName, @NonNull TextView deviceStatus,
            @NonNull SwitchMaterial enabledSwitch, @NonNull MaterialButton moreButton,
            @NonNull View statusDot, @NonNull MaterialButton testButton) {
        this.rootView = rootView;
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
        this.deviceStatus = deviceStatus;
        this.enabledSwitch = enabledSwitch;
        this.moreButton = moreButton;
        this.statusDot = statusDot;
        this.testButton = testButton;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the returned card is detached and has no parent-derived layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The false argument prevents the inflater from attaching, and the explicit addView below
        // attaches the row only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDeviceBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run deviceMac, deviceName, deviceStatus, enabledSwitch, moreButton, statusDot,
        // testButton. A row missing both deviceStatus and testButton reports deviceStatus, because
        // the block exits at the first null.
        missingId: {
            id = R.id.deviceMac;
            TextView deviceMac = ViewBindings.findChildViewById(rootView, id);
            if (deviceMac == null) {
                break missingId;
            }

            id = R.id.deviceName;
            TextView deviceName = ViewBindings.findChildViewById(rootView, id);
            if (deviceName == null) {
                break missingId;
            }

            id = R.id.deviceStatus;
            TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
            if (deviceStatus == null) {
                break missingId;
            }

            id = R.id.enabledSwitch;
            SwitchMaterial enabledSwitch = ViewBindings.findChildViewById(rootView, id);
            if (enabledSwitch == null) {
                break missingId;
            }

            id = R.id.moreButton;
            MaterialButton moreButton = ViewBindings.findChildViewById(rootView, id);
            if (moreButton == null) {
                break missingId;
            }

            id = R.id.statusDot;
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) {
                break missingId;
            }

            id = R.id.testButton;
            MaterialButton testButton = ViewBindings.findChildViewById(rootView, id);
            if (testButton == null) {
                break missingId;
            }

            // deviceMac, deviceName and deviceStatus are all TextViews, as are the two
            // MaterialButtons, so the argument order must match the constructor. A swap would
            // compile but bind the wrong views. The cast requires a MaterialCardView root.
            return new ItemDeviceBinding((MaterialCardView) rootView, deviceMac, deviceName,
                    deviceStatus, enabledSwitch, moreButton, statusDot, testButton);
        }
        // getResourceName converts the failing ID into its package-qualified name for the message,
        // or throws Resources.NotFoundException for an unknown ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
