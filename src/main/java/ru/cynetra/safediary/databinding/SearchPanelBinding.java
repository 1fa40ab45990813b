/*
 * Binds the search_panel layout, a LinearLayout root holding an ImageView, searchClear, and an
 * EditText, searchText. inflate inflates the layout and passes it to bind. bind looks up
 * searchClear, then searchText, and returns a binding with both, or throws, naming whichever view
 * was missing first.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

/**
 * @noinspection ALL
 */
public final class SearchPanelBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView searchClear;

    @NonNull
    public final EditText searchText;

    private SearchPanelBinding(@NonNull LinearLayout rootView, @NonNull ImageView searchClear,
            @NonNull EditText searchText) {
        this.rootView = rootView;
        this.searchClear = searchClear;
        this.searchText = searchText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SearchPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SearchPanelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the view, so parent only supplies layout parameters; addView
        // attaches it if requested and throws NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.search_panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SearchPanelBinding bind(@NonNull View rootView) {
        int id;
        // If both children are absent, the exception names only searchClear, since the block is
        // left at the first failed lookup.
        missingId: {
            id = R.id.searchClear;
            ImageView searchClear = ViewBindings.findChildViewById(rootView, R.id.searchClear);
            if (searchClear == null) {
                break missingId;
            }

            id = R.id.searchText;
            EditText searchText = ViewBindings.findChildViewById(rootView, R.id.searchText);
            if (searchText == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new SearchPanelBinding((LinearLayout) rootView, searchClear, searchText);
        }
        // getResourceName turns the stored id into a readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
