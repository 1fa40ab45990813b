/*
 * Binds the search screen's layout under a CoordinatorLayout root: the toolbar, a FrameLayout
 * container, the searchResults list, the delete button, two LinearLayouts and two text views.
 * inflate creates the tree, and bind makes eight lookups below the root in alphabetical order. It
 * returns a holder only when every one succeeds; otherwise it throws, naming the first ID not
 * found.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.cynetra.safediary.R;

/**
 * Views of R.layout.frg_search. The search field itself is in search_panel.
 */
public final class FrgSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout centerContainer;

  /**
   * container is a FrameLayout here but a NestedScrollView in frg_profile. Each binding looks up
   * R.id.container under its own root with its own type, so the shared ID causes no clash.
   */
  @NonNull
  public final FrameLayout container;

  /**
   * delete is a FloatingActionButton, so Material FAB methods are available on it without a cast.
   */
  @NonNull
  public final FloatingActionButton delete;

  @NonNull
  public final TextView noResults;

  /**
   * The binding sets neither an adapter nor a layout manager on this list.
   */
  @NonNull
  public final RecyclerView searchResults;

  @NonNull
  public final TextView searchTips;

  @NonNull
  public final LinearLayout searching;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Arguments follow bind's lookup order; the two LinearLayouts and the two TextViews could each
   * be swapped without a compile error.
   */
  private FrgSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout centerContainer, @NonNull FrameLayout container,
      @NonNull FloatingActionButton delete, @NonNull TextView noResults,
      @NonNull RecyclerView searchResults, @NonNull TextView searchTips,
      @NonNull LinearLayout searching, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.centerContainer = centerContainer;
    this.container = container;
    this.delete = delete;
    this.noResults = noResults;
    this.searchResults = searchResults;
    this.searchTips = searchTips;
    this.searching = searching;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrgSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; attaching happens only through the addView below.
    View root = inflater.inflate(R.layout.frg_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrgSearchBinding bind(@NonNull View rootView) {
    int id;
    // id is reset before each lookup, so a break leaves it naming the view that failed. If both
    // searching and toolbar are missing, the message names searching.
    missingId: {
      id = R.id.centerContainer;
      LinearLayout centerContainer = ViewBindings.findChildViewById(rootView, id);
      if (centerContainer == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.delete;
      FloatingActionButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.noResults;
      TextView noResults = ViewBindings.findChildViewById(rootView, id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.searchResults;
      RecyclerView searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchTips;
      TextView searchTips = ViewBindings.findChildViewById(rootView, id);
      if (searchTips == null) {
        break missingId;
      }

      id = R.id.searching;
      LinearLayout searching = ViewBindings.findChildViewById(rootView, id);
      if (searching == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CoordinatorLayout.
      return new FrgSearchBinding((CoordinatorLayout) rootView, centerContainer, container, delete,
          noResults, searchResults, searchTips, searching, toolbar);
    }
    // Turns the failing ID into its resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
