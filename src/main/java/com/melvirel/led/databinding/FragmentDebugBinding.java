/*
 * Collects the seven required child views of the debug layout under a ScrollView root: two
 * EditTexts, two Spinners, two MaterialButtons and a log TextView. Both inflate overloads funnel
 * into bind, which checks each ID in turn and constructs the binding only after all seven are
 * found. The first missing view stops the search and raises a NullPointerException naming that
 * view's resource, so a returned binding has no null fields.
 */
package com.melvirel.led.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.melvirel.led.R;

/** View Binding class for layout file fragment_debug.xml */
public final class FragmentDebugBinding implements ViewBinding {
    /**
     * The root is private and exposed only through getRoot, typed as ScrollView rather than a
     * plain View.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final EditText cmdIdInput;
    @NonNull public final MaterialButton connectButton;
    @NonNull public final Spinner deviceSpinner;
    @NonNull public final TextView logText;
    @NonNull public final Spinner profileSpinner;
    @NonNull public final EditText rawInput;
    @NonNull public final MaterialButton sendButton;

    private FragmentDebugBinding(@NonNull ScrollView rootView, @NonNull EditText cmdIdInput,
            @NonNull MaterialButton connectButton, @NonNull Spinner deviceSpinner,
            @NonNull TextView logText, @NonNull Spinner profileSpinner, @NonNull EditText rawInput,
            @NonNull MaterialButton sendButton) {
        this.rootView = rootView;
        this.cmdIdInput = cmdIdInput;
        this.connectButton = connectButton;
        this.deviceSpinner = deviceSpinner;
        this.logText = logText;
        this.profileSpinner = profileSpinner;
        this.rawInput = rawInput;
        this.sendButton = sendButton;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDebugBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentDebugBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater take layout parameters from the parent while
        // leaving the view detached until the optional addView below.
        View root = inflater.inflate(R.layout.fragment_debug, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDebugBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run cmdIdInput, connectButton, deviceSpinner, logText, profileSpinner, rawInput,
        // sendButton. On the first null, id still holds that ID, so a layout missing both logText
        // and sendButton reports logText.
        missingId: {
            id = R.id.cmdIdInput;
            EditText cmdIdInput = ViewBindings.findChildViewById(rootView, id);
            if (cmdIdInput == null) {
                break missingId;
            }

            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }

            id = R.id.deviceSpinner;
            Spinner deviceSpinner = ViewBindings.findChildViewById(rootView, id);
            if (deviceSpinner == null) {
                break missingId;
            }

            id = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, id);
            if (logText == null) {
                break missingId;
            }

            id = R.id.profileSpinner;
            Spinner profileSpinner = ViewBindings.findChildViewById(rootView, id);
            if (profileSpinner == null) {
                break missingId;
            }

            id = R.id.rawInput;
            EditText rawInput = ViewBindings.findChildViewById(rootView, id);
            if (rawInput == null) {
                break missingId;
            }

            id = R.id.sendButton;
            MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }

            // Children are resolved before this cast, so a missing view is reported before a root
            // that is not a ScrollView causes a ClassCastException. Arguments must follow the
            // constructor's parameter order, because the two EditTexts and the two Spinners share
            // types, and a swap would compile but bind the wrong views.
            return new FragmentDebugBinding((ScrollView) rootView, cmdIdInput, connectButton,
                    deviceSpinner, logText, profileSpinner, rawInput, sendButton);
        }
        // getResourceName maps the numeric ID back to its package-qualified name for the message.
        // It throws Resources.NotFoundException if these resources do not know the ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
