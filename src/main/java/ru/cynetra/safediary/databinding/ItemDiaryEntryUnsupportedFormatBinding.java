/*
 * Wraps one inflated item_diary_entry_unsupported_format layout and keeps direct references to its
 * root ConstraintLayout and four child views, so callers need not look them up again. Both inflate
 * overloads lead into bind, which looks up every view once and either returns a complete instance
 * or throws. The constructor is private, so bind is the only way to create an instance, and bind
 * sets each final field exactly once.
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
public final class ItemDiaryEntryUnsupportedFormatBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView entryMenu;

    @NonNull
    public final ImageView imageView1;

    @NonNull
    public final TextView textView1;

    @NonNull
    public final TextView textView2;

    private ItemDiaryEntryUnsupportedFormatBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView entryMenu, @NonNull ImageView imageView1,
            @NonNull TextView textView1, @NonNull TextView textView2) {
        this.rootView = rootView;
        this.entryMenu = entryMenu;
        this.imageView1 = imageView1;
        this.textView1 = textView1;
        this.textView2 = textView2;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDiaryEntryUnsupportedFormatBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDiaryEntryUnsupportedFormatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false for attaching, so parent only supplies layout parameters,
        // and attaching is done below with addView. When attachToParent is true, parent must be
        // non-null, or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.item_diary_entry_unsupported_format, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDiaryEntryUnsupportedFormatBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id before searching, so breaking out of this labeled block
        // leaves id naming the first view not found. For example, if entryMenu is found but
        // imageView1 is not, the message names imageView1, and the later views are never searched.
        missingId: {
            id = R.id.entryMenu;
            ImageView entryMenu = ViewBindings.findChildViewById(rootView, R.id.entryMenu);
            if (entryMenu == null) {
                break missingId;
            }

            id = R.id.imageView1;
            ImageView imageView1 = ViewBindings.findChildViewById(rootView, R.id.imageView1);
            if (imageView1 == null) {
                break missingId;
            }

            id = R.id.textView1;
            TextView textView1 = ViewBindings.findChildViewById(rootView, R.id.textView1);
            if (textView1 == null) {
                break missingId;
            }

            id = R.id.textView2;
            TextView textView2 = ViewBindings.findChildViewById(rootView, R.id.textView2);
            if (textView2 == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a ConstraintLayout; any other root type
            // throws ClassCastException here.
            return new ItemDiaryEntryUnsupportedFormatBinding((ConstraintLayout) rootView,
                    entryMenu, imageView1, textView1, textView2);
        }
        // getResourceName turns the numeric ID into its readable resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
