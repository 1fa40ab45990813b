/*
 * Binds the item_voice_note layout, a ConstraintLayout root with an ImageView deleteVoice, a
 * TextView duration, a CheckableView playPause and a WaveformSeekBar. Both inflate overloads end
 * in bind, which looks up the four children in declaration order. It either returns a binding
 * holding all of them or throws a NullPointerException naming the first one absent. The
 * constructor is private, so no instance can exist with a field unset.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.masoudss.lib.WaveformSeekBar;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.CheckableView;

/**
 * @noinspection ALL
 */
public final class ItemVoiceNoteBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView deleteVoice;

    @NonNull
    public final TextView duration;

    /**
     * Typed as CheckableView, while ItemVideoBinding reads R.id.playPause as an ImageView; each
     * binding looks up that ID in its own layout.
     */
    @NonNull
    public final CheckableView playPause;

    @NonNull
    public final WaveformSeekBar waveformSeekBar;

    private ItemVoiceNoteBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView deleteVoice, @NonNull TextView duration,
            @NonNull CheckableView playPause, @NonNull WaveformSeekBar waveformSeekBar) {
        this.rootView = rootView;
        this.deleteVoice = deleteVoice;
        this.duration = duration;
        this.playPause = playPause;
        this.waveformSeekBar = waveformSeekBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVoiceNoteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVoiceNoteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached, with parent giving only layout parameters; when
        // attachToParent is true, addView attaches it and parent must not be null.
        View root = inflater.inflate(R.layout.item_voice_note, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVoiceNoteBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order deleteVoice, duration, playPause, waveformSeekBar. For example,
        // if only waveformSeekBar is absent, the first three lookups succeed, id ends as
        // R.id.waveformSeekBar, and that name appears in the exception.
        missingId: {
            id = R.id.deleteVoice;
            ImageView deleteVoice = ViewBindings.findChildViewById(rootView, R.id.deleteVoice);
            if (deleteVoice == null) {
                break missingId;
            }

            id = R.id.duration;
            TextView duration = ViewBindings.findChildViewById(rootView, R.id.duration);
            if (duration == null) {
                break missingId;
            }

            id = R.id.playPause;
            CheckableView playPause = ViewBindings.findChildViewById(rootView, R.id.playPause);
            if (playPause == null) {
                break missingId;
            }

            id = R.id.waveformSeekBar;
            WaveformSeekBar waveformSeekBar = ViewBindings.findChildViewById(rootView,
                    R.id.waveformSeekBar);
            if (waveformSeekBar == null) {
                break missingId;
            }

            // Throws ClassCastException unless the layout root is a ConstraintLayout.
            return new ItemVoiceNoteBinding((ConstraintLayout) rootView, deleteVoice, duration,
                    playPause, waveformSeekBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
