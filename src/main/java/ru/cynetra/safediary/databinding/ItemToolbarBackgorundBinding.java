/*
 * Binds the item_toolbar_backgorund layout, a FrameLayout root holding one CheckableView. inflate
 * inflates that layout and calls bind, which finds the child with ID background_image and exposes
 * it as backgroundImage. The private constructor leaves bind as the only way to get an instance.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.CheckableView;

/**
 * @noinspection ALL
 */
public final class ItemToolbarBackgorundBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found by the layout ID background_image, whose spelling differs from this field's name.
     */
    @NonNull
    public final CheckableView backgroundImage;

    private ItemToolbarBackgorundBinding(@NonNull FrameLayout rootView,
            @NonNull CheckableView backgroundImage) {
        this.rootView = rootView;
        this.backgroundImage = backgroundImage;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemToolbarBackgorundBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemToolbarBackgorundBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached, with parent only supplying layout parameters; addView
        // attaches it when asked and throws NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.item_toolbar_backgorund, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemToolbarBackgorundBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.background_image;
            CheckableView backgroundImage = ViewBindings.findChildViewById(rootView,
                    R.id.background_image);
            if (backgroundImage == null) {
                break missingId;
            }

            return new ItemToolbarBackgorundBinding((FrameLayout) rootView, backgroundImage);
        }
        // Reached only if background_image was not found; getResourceName turns that ID into a
        // readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
