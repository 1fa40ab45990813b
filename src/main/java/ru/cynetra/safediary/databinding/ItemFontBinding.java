/*
 * Binds the item_font layout, a LinearLayout root that holds one RadioButton, fontName. inflate
 * creates the view and hands it to bind, which looks up the radio button and builds the instance;
 * bind is the only way to build one, since the constructor is private.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

/**
 * @noinspection ALL
 */
public final class ItemFontBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RadioButton fontName;

    private ItemFontBinding(@NonNull LinearLayout rootView, @NonNull RadioButton fontName) {
        this.rootView = rootView;
        this.fontName = fontName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFontBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFontBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflation from attaching the view, while parent still supplies
        // layout parameters. If attachToParent is true and parent is null, addView fails with
        // NullPointerException.
        View root = inflater.inflate(R.layout.item_font, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFontBinding bind(@NonNull View rootView) {
        int id;
        // There is only one required child, so reaching the code after this block always means
        // fontName was absent, and id holds its ID for the message.
        missingId: {
            id = R.id.fontName;
            RadioButton fontName = ViewBindings.findChildViewById(rootView, R.id.fontName);
            if (fontName == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a LinearLayout.
            return new ItemFontBinding((LinearLayout) rootView, fontName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
