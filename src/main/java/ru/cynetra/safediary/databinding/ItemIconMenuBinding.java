/*
 * Binds the item_icon_menu layout, exposing the root ConstraintLayout, an ImageView icon and a
 * TextView text. The one-argument inflate delegates to the three-argument inflate, which inflates
 * the layout and calls bind. bind checks icon, then text, and either constructs the binding or
 * throws, naming the first missing ID.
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

import ru.cynetra.safediary.R;

/**
 * @noinspection ALL
 */
public final class ItemIconMenuBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final TextView text;

    private ItemIconMenuBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icon,
            @NonNull ConstraintLayout root, @NonNull TextView text) {
        this.rootView = rootView;
        this.icon = icon;
        this.root = root;
        this.text = text;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemIconMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemIconMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached; when attachToParent is true the view is added
        // afterwards with addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.item_icon_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemIconMenuBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
            if (icon == null) {
                break missingId;
            }

            // root is the root view itself, cast rather than looked up, so it can never be missing
            // and always refers to the same object that getRoot returns.
            ConstraintLayout root = (ConstraintLayout) rootView;

            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, R.id.text);
            if (text == null) {
                break missingId;
            }

            return new ItemIconMenuBinding((ConstraintLayout) rootView, icon, root, text);
        }
        // Reached only through a break, when id holds the ID of icon or text, whichever was absent
        // first; getResourceName gives its readable name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
