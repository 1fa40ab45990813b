/*
 * Binds the profile screen's layout, whose root is a CoordinatorLayout rather than the
 * LinearLayout of the dialog bindings. inflate builds the tree, and bind finds seven views below
 * it: the scroll container, the mood block and two charts, the empty-tags text, the tag flexbox
 * and the toolbar. It returns a holder only when all of them are present. The charting and flexbox
 * library classes appear in the field types, so those libraries must be present for this class to
 * load.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.appbar.MaterialToolbar;

import ru.cynetra.safediary.R;

/**
 * Views of R.layout.frg_profile: the mood and entry charts and the tag cloud.
 */
public final class FrgProfileBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Typed as NestedScrollView, so a layout that holds a subclass of it, such as NestedScrollView2,
   * still binds here.
   */
  @NonNull
  public final NestedScrollView container;

  @NonNull
  public final LineChart entryStatChar;

  @NonNull
  public final LinearLayout moodStatBlock;

  @NonNull
  public final BarChart moodStatChart;

  /**
   * noTagsMessage and tags are both required, so both must be in the layout even when only one of
   * them is meant to be seen.
   */
  @NonNull
  public final TextView noTagsMessage;

  @NonNull
  public final FlexboxLayout tags;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Parameters are in the same order as bind's lookups, which is the alphabetical order of the
   * IDs.
   */
  private FrgProfileBinding(@NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView container, @NonNull LineChart entryStatChar,
      @NonNull LinearLayout moodStatBlock, @NonNull BarChart moodStatChart,
      @NonNull TextView noTagsMessage, @NonNull FlexboxLayout tags, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.container = container;
    this.entryStatChar = entryStatChar;
    this.moodStatBlock = moodStatBlock;
    this.moodStatChart = moodStatChart;
    this.noTagsMessage = noTagsMessage;
    this.tags = tags;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrgProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the parent only supplies layout parameters until addView runs.
    View root = inflater.inflate(R.layout.frg_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrgProfileBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view; id keeps that view's ID for the message below.
    missingId: {
      id = R.id.container;
      NestedScrollView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.entryStatChar;
      LineChart entryStatChar = ViewBindings.findChildViewById(rootView, id);
      if (entryStatChar == null) {
        break missingId;
      }

      id = R.id.moodStatBlock;
      LinearLayout moodStatBlock = ViewBindings.findChildViewById(rootView, id);
      if (moodStatBlock == null) {
        break missingId;
      }

      id = R.id.moodStatChart;
      BarChart moodStatChart = ViewBindings.findChildViewById(rootView, id);
      if (moodStatChart == null) {
        break missingId;
      }

      id = R.id.noTagsMessage;
      TextView noTagsMessage = ViewBindings.findChildViewById(rootView, id);
      if (noTagsMessage == null) {
        break missingId;
      }

      id = R.id.tags;
      FlexboxLayout tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CoordinatorLayout; a different root type
      // throws ClassCastException.
      return new FrgProfileBinding((CoordinatorLayout) rootView, container, entryStatChar,
          moodStatBlock, moodStatChart, noTagsMessage, tags, toolbar);
    }
    // The exception text carries the resource name of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
