/*
 * Holds typed references to the frg_map layout's views under a CoordinatorLayout root: a done
 * button, a find-me button, a search bar with its text field, and a toolbar. inflate builds the
 * tree and passes it to bind. bind checks the five children in order and either returns an
 * instance or throws a NullPointerException naming the first id not found. The mapRoot field and
 * getRoot refer to the same root object.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import ru.cynetra.safediary.R;

public final class FrgMapBinding implements ViewBinding {
    @NonNull private final CoordinatorLayout rootView;

    @NonNull public final ExtendedFloatingActionButton done;

    @NonNull public final ImageButton findMe;

    @NonNull public final CoordinatorLayout mapRoot;

    @NonNull public final LinearLayout searchBar;

    @NonNull public final EditText searchEditText;

    @NonNull public final MaterialToolbar toolbar;

    /**
     * Private, with bind as the only caller; both CoordinatorLayout parameters receive the root.
     */
    private FrgMapBinding(@NonNull CoordinatorLayout rootView,
        @NonNull ExtendedFloatingActionButton done, @NonNull ImageButton findMe,
        @NonNull CoordinatorLayout mapRoot, @NonNull LinearLayout searchBar,
        @NonNull EditText searchEditText, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.done = done;
        this.findMe = findMe;
        this.mapRoot = mapRoot;
        this.searchBar = searchBar;
        this.searchEditText = searchEditText;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FrgMapBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is used for layout parameters at inflate time and for addView only when
     * attachToParent is true, which then requires a non-null parent.
     */
    @NonNull
    public static FrgMapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.frg_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FrgMapBinding bind(@NonNull View rootView) {
        // Breaks out of the block with the id of the first missing view.
        int id;
        // Every break below jumps to the error path with id set to the lookup that just failed.
        missingId: {
            id = R.id.done;
            ExtendedFloatingActionButton done = ViewBindings.findChildViewById(rootView, id);
            if (done == null) {
                break missingId;
            }

            id = R.id.findMe;
            ImageButton findMe = ViewBindings.findChildViewById(rootView, id);
            if (findMe == null) {
                break missingId;
            }

            // The root is cast rather than looked up, because the child search does not match the
            // root itself. The cast sits between lookups, so a root that is not a
            // CoordinatorLayout throws ClassCastException only after done and findMe were found.
            CoordinatorLayout mapRoot = (CoordinatorLayout) rootView;

            // The resource name search_bar maps to the camel-case field searchBar.
            id = R.id.search_bar;
            LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
            if (searchBar == null) {
                break missingId;
            }

            id = R.id.searchEditText;
            EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
            if (searchEditText == null) {
                break missingId;
            }

            // The same id name is used by the home and image-viewer layouts; the search covers
            // only this tree, so it returns this layout's toolbar.
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new FrgMapBinding((CoordinatorLayout) rootView, done, findMe, mapRoot, searchBar,
                    searchEditText, toolbar);
        }
        // Builds the message from the id that caused the break, for example one ending in
        // id/searchEditText when only that field is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
