/*
 * Binds the item_theme layout, a LinearLayout root with two plain Views, color1 and color2, and a
 * RadioButton, themeName. inflate builds the view tree and passes it to bind. bind looks up the
 * three children in the order color1, color2, themeName, and it either returns a binding that
 * holds them all or throws.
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
public final class ItemThemeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * color1 and color2 are typed only as View, so bind accepts a widget of any class that carries
     * these IDs.
     */
    @NonNull
    public final View color1;

    @NonNull
    public final View color2;

    @NonNull
    public final RadioButton themeName;

    private ItemThemeBinding(@NonNull LinearLayout rootView, @NonNull View color1,
            @NonNull View color2, @NonNull RadioButton themeName) {
        this.rootView = rootView;
        this.color1 = color1;
        this.color2 = color2;
        this.themeName = themeName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemThemeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemThemeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so parent only lends layout parameters; if attachToParent is
        // true, addView attaches the view and requires parent to be non-null.
        View root = inflater.inflate(R.layout.item_theme, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemThemeBinding bind(@NonNull View rootView) {
        int id;
        // Lookups stop at the first absent view. For example, if color1 is present but color2 is
        // missing, id holds R.id.color2 and themeName is never searched.
        missingId: {
            id = R.id.color1;
            View color1 = ViewBindings.findChildViewById(rootView, R.id.color1);
            if (color1 == null) {
                break missingId;
            }

            id = R.id.color2;
            View color2 = ViewBindings.findChildViewById(rootView, R.id.color2);
            if (color2 == null) {
                break missingId;
            }

            id = R.id.themeName;
            RadioButton themeName = ViewBindings.findChildViewById(rootView, R.id.themeName);
            if (themeName == null) {
                break missingId;
            }

            return new ItemThemeBinding((LinearLayout) rootView, color1, color2, themeName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
