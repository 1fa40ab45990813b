/*
 * Binds the item_tags_popup layout, a LinearLayout root with one CheckableTextView, tagChip.
 * inflate creates the view, and bind finds tagChip, then returns a binding or throws a
 * NullPointerException that names the missing ID.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.CheckableTextView;

/**
 * @noinspection ALL
 */
public final class ItemTagsPopupBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckableTextView tagChip;

    private ItemTagsPopupBinding(@NonNull LinearLayout rootView,
            @NonNull CheckableTextView tagChip) {
        this.rootView = rootView;
        this.tagChip = tagChip;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTagsPopupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTagsPopupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the view itself, so parent only supplies layout parameters;
        // addView does the attaching and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_tags_popup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTagsPopupBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // tagChip is the only required child, so it is the only ID the exception below can
            // ever report.
            id = R.id.tagChip;
            CheckableTextView tagChip = ViewBindings.findChildViewById(rootView, R.id.tagChip);
            if (tagChip == null) {
                break missingId;
            }

            // Requires the root of item_tags_popup to be a LinearLayout; otherwise the cast throws
            // ClassCastException.
            return new ItemTagsPopupBinding((LinearLayout) rootView, tagChip);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
