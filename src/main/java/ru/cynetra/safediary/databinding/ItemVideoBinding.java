/*
 * Binds the item_video layout, a FrameLayout root holding a PlayerView and two ImageViews,
 * playPause and videoPreview. inflate inflates the layout and hands it to bind. bind looks up
 * playPause, videoPlayerView and videoPreview in that order, and it either builds the binding with
 * all three or throws, naming the first absent ID.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;

import ru.cynetra.safediary.R;

/**
 * @noinspection ALL
 */
public final class ItemVideoBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView playPause;

    @NonNull
    public final PlayerView videoPlayerView;

    @NonNull
    public final ImageView videoPreview;

    private ItemVideoBinding(@NonNull FrameLayout rootView, @NonNull ImageView playPause,
            @NonNull PlayerView videoPlayerView, @NonNull ImageView videoPreview) {
        this.rootView = rootView;
        this.playPause = playPause;
        this.videoPlayerView = videoPlayerView;
        this.videoPreview = videoPreview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation passes false so the view is not attached yet and parent only supplies layout
        // parameters; addView attaches it afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVideoBinding bind(@NonNull View rootView) {
        int id;
        // Because id is set just before each lookup, a missing videoPlayerView with playPause
        // present gives a message naming videoPlayerView, and videoPreview is never searched.
        missingId: {
            id = R.id.playPause;
            ImageView playPause = ViewBindings.findChildViewById(rootView, R.id.playPause);
            if (playPause == null) {
                break missingId;
            }

            id = R.id.videoPlayerView;
            PlayerView videoPlayerView = ViewBindings.findChildViewById(rootView,
                    R.id.videoPlayerView);
            if (videoPlayerView == null) {
                break missingId;
            }

            id = R.id.videoPreview;
            ImageView videoPreview = ViewBindings.findChildViewById(rootView, R.id.videoPreview);
            if (videoPreview == null) {
                break missingId;
            }

            // The root must be a FrameLayout; any other root type fails this cast with
            // ClassCastException.
            return new ItemVideoBinding((FrameLayout) rootView, playPause, videoPlayerView,
                    videoPreview);
        }
        // getResourceName converts the numeric id into its readable resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
