/*
 * Binds the scene layout: under a ScrollView root sit eleven required views, made up of five
 * MaterialButtons, five TextViews and one Slider. Callers inflate through either overload or bind
 * an existing view, and both paths end in bind, which checks every ID one after another. The
 * private constructor runs only after all eleven lookups succeed, so no public field is null. The
 * first missing view aborts binding with a NullPointerException naming its resource.
 */
package com.melvirel.led.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.melvirel.led.R;

/** View Binding class for layout file fragment_scene.xml */
public final class FragmentSceneBinding implements ViewBinding {
    /**
     * The root is private and reached through getRoot, which returns it typed as ScrollView.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final MaterialButton connectAllButton;
    @NonNull public final MaterialButton disconnectAllButton;
    @NonNull public final TextView musicStatusText;
    @NonNull public final MaterialButton playCarnivalButton;
    @NonNull public final MaterialButton playFoundKeyButton;
    @NonNull public final TextView resultText;
    @NonNull public final TextView sensitivityLabel;
    @NonNull public final Slider sensitivitySlider;
    @NonNull public final TextView statusText;
    @NonNull public final MaterialButton stopMusicButton;
    @NonNull public final TextView subStatusText;

    private FragmentSceneBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton connectAllButton, @NonNull MaterialButton disconnectAllButton,
            @NonNull TextView musicStatusText, @NonNull MaterialButton playCarnivalButton,
            @NonNull MaterialButton playFoundKeyButton, @NonNull TextView resultText,
            @NonNull TextView sensitivityLabel, @NonNull Slider sensitivitySlider,
            @NonNull TextView statusText, @NonNull MaterialButton stopMusicButton,
            @NonNull TextView subStatusText) {
        this.rootView = rootView;
        this.connectAllButton = connectAllButton;
        this.disconnectAllButton = disconnectAllButton;
        this.musicStatusText = musicStatusText;
        this.playCarnivalButton = playCarnivalButton;
        this.playFoundKeyButton = playFoundKeyButton;
        this.resultText = resultText;
        this.sensitivityLabel = sensitivityLabel;
        this.sensitivitySlider = sensitivitySlider;
        this.statusText = statusText;
        this.stopMusicButton = stopMusicButton;
        this.subStatusText = subStatusText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSceneBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attachment, the caller receives a detached root and decides where
        // it goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSceneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false supplies the parent's layout parameters without attaching,
        // which is done below only if attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_scene, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSceneBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in alphabetical ID order, and on the first null, id still holds that ID. A
        // layout missing both sensitivitySlider and statusText therefore reports
        // sensitivitySlider, since it is checked first.
        missingId: {
            id = R.id.connectAllButton;
            MaterialButton connectAllButton = ViewBindings.findChildViewById(rootView, id);
            if (connectAllButton == null) {
                break missingId;
            }

            id = R.id.disconnectAllButton;
            MaterialButton disconnectAllButton = ViewBindings.findChildViewById(rootView, id);
            if (disconnectAllButton == null) {
                break missingId;
            }

            id = R.id.musicStatusText;
            TextView musicStatusText = ViewBindings.findChildViewById(rootView, id);
            if (musicStatusText == null) {
                break missingId;
            }

            id = R.id.playCarnivalButton;
            MaterialButton playCarnivalButton = ViewBindings.findChildViewById(rootView, id);
            if (playCarnivalButton == null) {
                break missingId;
            }

            id = R.id.playFoundKeyButton;
            MaterialButton playFoundKeyButton = ViewBindings.findChildViewById(rootView, id);
            if (playFoundKeyButton == null) {
                break missingId;
            }

            id = R.id.resultText;
            TextView resultText = ViewBindings.findChildViewById(rootView, id);
            if (resultText == null) {
                break missingId;
            }

            id = R.id.sensitivityLabel;
            TextView sensitivityLabel = ViewBindings.findChildViewById(rootView, id);
            if (sensitivityLabel == null) {
                break missingId;
            }

            id = R.id.sensitivitySlider;
            // findChildViewById is generic, so a view with this ID that is not a Slider triggers a
            // ClassCastException at this assignment rather than returning null.
            Slider sensitivitySlider = ViewBindings.findChildViewById(rootView, id);
            if (sensitivitySlider == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.stopMusicButton;
            MaterialButton stopMusicButton = ViewBindings.findChildViewById(rootView, id);
            if (stopMusicButton == null) {
                break missingId;
            }

            id = R.id.subStatusText;
            TextView subStatusText = ViewBindings.findChildViewById(rootView, id);
            if (subStatusText == null) {
                break missingId;
            }

            // Arguments must match the constructor's parameter order exactly, because the five
            // MaterialButtons and five TextViews share types. A swap would compile but attach the
            // wrong view to a field. The cast requires a ScrollView root.
            return new FragmentSceneBinding((ScrollView) rootView, connectAllButton,
                    disconnectAllButton, musicStatusText, playCarnivalButton, playFoundKeyButton,
                    resultText, sensitivityLabel, sensitivitySlider, statusText, stopMusicButton,
                    subStatusText);
        }
        // The failing ID is turned into its package-qualified resource name. getResourceName
        // throws Resources.NotFoundException if the ID is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
