/*
 * Gives typed access to the views of the frg_home layout, whose root is a CoordinatorLayout.
 * Callers either inflate the layout through one of the two inflate methods, which both end in
 * bind, or call bind on a view tree they already hold. bind looks up twenty child ids in a fixed
 * order. It then either returns an instance with all twenty-one view fields set, or throws a
 * NullPointerException naming the first id it could not find. Instances only hold references into
 * that tree, so a change made through a field affects the view on screen.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.agrawalsuneet.dotsloader.loaders.TashieLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayoutCustom;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import ru.cynetra.safediary.R;

/**
 * Every instance is built by bind through the private constructor after all lookups succeed, so no
 * view field of an existing instance is null.
 */
public final class FrgHomeBinding implements ViewBinding {
    /**
     * Same object as homeRoot; it is kept private and reached only through getRoot.
     */
    @NonNull private final CoordinatorLayout rootView;

    @NonNull public final ExtendedFloatingActionButton addEntry;

    @NonNull public final AppBarLayout appbar;

    @NonNull public final AppBarLayout appbar2;

    @NonNull public final CollapsingToolbarLayoutCustom collapsingToolbar;

    /**
     * The root view itself, taken by a cast in bind rather than by an id lookup, so it is the same
     * object getRoot returns.
     */
    @NonNull public final CoordinatorLayout homeRoot;

    @NonNull public final ImageView imageView2;

    @NonNull public final LinearLayout mainContainer;

    @NonNull public final LinearLayout noData;

    @NonNull public final RecyclerView posts;

    @NonNull public final Button rate;

    @NonNull public final FrameLayout rateAppBlock;

    @NonNull public final TextView subTitleExpanded;

    @NonNull public final SwipeRefreshLayout swipeToRefreshContainer;

    @NonNull public final TextView syncMessage;

    @NonNull public final TashieLoader syncProgress;

    @NonNull public final FrameLayout syncProgress2;

    @NonNull public final TextView textView;

    @NonNull public final TextView textView2;

    @NonNull public final MaterialToolbar toolbar;

    @NonNull public final MaterialToolbar toolbar2;

    @NonNull public final AppCompatImageView toolbarImage;

    /**
     * Private so that bind, after checking every view, is the only way to build an instance. The
     * argument order must match the call in bind exactly: two AppBarLayouts, two MaterialToolbars
     * and four TextViews share types, and swapping any pair would still compile.
     */
    private FrgHomeBinding(@NonNull CoordinatorLayout rootView,
        @NonNull ExtendedFloatingActionButton addEntry, @NonNull AppBarLayout appbar,
        @NonNull AppBarLayout appbar2, @NonNull CollapsingToolbarLayoutCustom collapsingToolbar,
        @NonNull CoordinatorLayout homeRoot, @NonNull ImageView imageView2,
        @NonNull LinearLayout mainContainer, @NonNull LinearLayout noData,
        @NonNull RecyclerView posts, @NonNull Button rate, @NonNull FrameLayout rateAppBlock,
        @NonNull TextView subTitleExpanded, @NonNull SwipeRefreshLayout swipeToRefreshContainer,
        @NonNull TextView syncMessage, @NonNull TashieLoader syncProgress,
        @NonNull FrameLayout syncProgress2, @NonNull TextView textView, @NonNull TextView textView2,
        @NonNull MaterialToolbar toolbar, @NonNull MaterialToolbar toolbar2,
        @NonNull AppCompatImageView toolbarImage) {
        this.rootView = rootView;
        this.addEntry = addEntry;
        this.appbar = appbar;
        this.appbar2 = appbar2;
        this.collapsingToolbar = collapsingToolbar;
        this.homeRoot = homeRoot;
        this.imageView2 = imageView2;
        this.mainContainer = mainContainer;
        this.noData = noData;
        this.posts = posts;
        this.rate = rate;
        this.rateAppBlock = rateAppBlock;
        this.subTitleExpanded = subTitleExpanded;
        this.swipeToRefreshContainer = swipeToRefreshContainer;
        this.syncMessage = syncMessage;
        this.syncProgress = syncProgress;
        this.syncProgress2 = syncProgress2;
        this.textView = textView;
        this.textView2 = textView2;
        this.toolbar = toolbar;
        this.toolbar2 = toolbar2;
        this.toolbarImage = toolbarImage;
    }

    /**
     * A caller that used the one-argument inflate gets this view unattached and must add it to a
     * container itself.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent, so the root's layout attributes from the XML are not turned
     * into layout parameters until the view is added somewhere.
     */
    @NonNull
    public static FrgHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing the parent while always inflating with attach false lets the inflater build layout
     * parameters for the parent's type without adding the view. The view is then added by hand
     * only when attachToParent is true, which needs a non-null parent or addView throws a
     * NullPointerException.
     */
    @NonNull
    public static FrgHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.frg_home, parent, false);
        if (attachToParent) {
            // The view is added before bind runs, so if bind throws, the inflated tree stays in
            // the parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A missing child id ends in a NullPointerException, and a root that is not a
     * CoordinatorLayout ends in a ClassCastException. Lookups run in the order below, so when
     * several ids are missing the error names the first: a tree lacking both appbar2 and posts
     * reports appbar2.
     */
    @NonNull
    public static FrgHomeBinding bind(@NonNull View rootView) {
        // Breaks out of the block with the id of the first missing view.
        int id;
        // Reaching the return at the end of this block is the only way out without throwing; each
        // break leaves id holding the lookup that failed.
        missingId: {
            id = R.id.addEntry;
            // The lookup searches the children of rootView, and the found view is cast to the
            // declared type on assignment, so a view of another class under this id throws
            // ClassCastException here.
            ExtendedFloatingActionButton addEntry = ViewBindings.findChildViewById(rootView, id);
            if (addEntry == null) {
                break missingId;
            }

            id = R.id.appbar;
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.appbar2;
            AppBarLayout appbar2 = ViewBindings.findChildViewById(rootView, id);
            if (appbar2 == null) {
                break missingId;
            }

            // The resource name collapsing_toolbar maps to the camel-case field collapsingToolbar;
            // the id keeps its underscore spelling.
            id = R.id.collapsing_toolbar;
            CollapsingToolbarLayoutCustom collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
            if (collapsingToolbar == null) {
                break missingId;
            }

            // The root is cast here instead of looked up, because the child search does not match
            // the root itself. A wrong root type therefore fails here, after the first four
            // lookups, with ClassCastException rather than the missing-view error.
            CoordinatorLayout homeRoot = (CoordinatorLayout) rootView;

            id = R.id.imageView2;
            ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
            if (imageView2 == null) {
                break missingId;
            }

            id = R.id.mainContainer;
            LinearLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
            if (mainContainer == null) {
                break missingId;
            }

            id = R.id.noData;
            LinearLayout noData = ViewBindings.findChildViewById(rootView, id);
            if (noData == null) {
                break missingId;
            }

            id = R.id.posts;
            RecyclerView posts = ViewBindings.findChildViewById(rootView, id);
            if (posts == null) {
                break missingId;
            }

            id = R.id.rate;
            Button rate = ViewBindings.findChildViewById(rootView, id);
            if (rate == null) {
                break missingId;
            }

            id = R.id.rateAppBlock;
            FrameLayout rateAppBlock = ViewBindings.findChildViewById(rootView, id);
            if (rateAppBlock == null) {
                break missingId;
            }

            id = R.id.subTitleExpanded;
            TextView subTitleExpanded = ViewBindings.findChildViewById(rootView, id);
            if (subTitleExpanded == null) {
                break missingId;
            }

            id = R.id.swipeToRefreshContainer;
            SwipeRefreshLayout swipeToRefreshContainer = ViewBindings.findChildViewById(rootView, id);
            if (swipeToRefreshContainer == null) {
                break missingId;
            }

            id = R.id.syncMessage;
            TextView syncMessage = ViewBindings.findChildViewById(rootView, id);
            if (syncMessage == null) {
                break missingId;
            }

            id = R.id.syncProgress;
            TashieLoader syncProgress = ViewBindings.findChildViewById(rootView, id);
            if (syncProgress == null) {
                break missingId;
            }

            id = R.id.syncProgress2;
            FrameLayout syncProgress2 = ViewBindings.findChildViewById(rootView, id);
            if (syncProgress2 == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.textView2;
            TextView textView2 = ViewBindings.findChildViewById(rootView, id);
            if (textView2 == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar2;
            MaterialToolbar toolbar2 = ViewBindings.findChildViewById(rootView, id);
            if (toolbar2 == null) {
                break missingId;
            }

            // Same naming rule as collapsing_toolbar: toolbar_image becomes toolbarImage.
            id = R.id.toolbar_image;
            AppCompatImageView toolbarImage = ViewBindings.findChildViewById(rootView, id);
            if (toolbarImage == null) {
                break missingId;
            }

            // The root is passed twice, as rootView and as homeRoot.
            return new FrgHomeBinding((CoordinatorLayout) rootView, addEntry, appbar, appbar2,
                    collapsingToolbar, homeRoot, imageView2, mainContainer, noData, posts, rate,
                    rateAppBlock, subTitleExpanded, swipeToRefreshContainer, syncMessage,
                    syncProgress, syncProgress2, textView, textView2, toolbar, toolbar2,
                    toolbarImage);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // message ends with a readable entry such as id/posts.
        String missingId = rootView.getResources().getResourceName(id);
        // An unchecked exception, so callers need no handling code; it signals a layout that does
        // not match the fields above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
