/*
 * Binds the frg_img_viewer layout, a FrameLayout root with a MaterialToolbar and a CustomViewPager
 * inside, into typed fields. Both inflate methods end in bind, which returns an instance only when
 * both children are found. Otherwise it throws a NullPointerException naming the missing id.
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

import com.google.android.material.appbar.MaterialToolbar;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.CustomViewPager;

public final class FrgImgViewerBinding implements ViewBinding {
    @NonNull private final FrameLayout rootView;

    /**
     * Same object as the private rootView; bind takes it from the root by a cast.
     */
    @NonNull public final FrameLayout root;

    @NonNull public final MaterialToolbar toolbar;

    @NonNull public final CustomViewPager viewPager;

    private FrgImgViewerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout root,
        @NonNull MaterialToolbar toolbar, @NonNull CustomViewPager viewPager) {
        this.rootView = rootView;
        this.root = root;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FrgImgViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the view is added with
     * parent.addView after inflating.
     */
    @NonNull
    public static FrgImgViewerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.frg_img_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FrgImgViewerBinding bind(@NonNull View rootView) {
        // Breaks out of the block with the id of the first missing view.
        int id;
        missingId: {
            // The cast comes before any lookup, so a root that is not a FrameLayout throws
            // ClassCastException and the missing-view message is never built.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // If toolbar is found but viewPager is not, id now holds viewPager's id, and that is
            // the name the error reports.
            id = R.id.viewPager;
            CustomViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // The root fills both the rootView and root arguments.
            return new FrgImgViewerBinding((FrameLayout) rootView, root, toolbar, viewPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
