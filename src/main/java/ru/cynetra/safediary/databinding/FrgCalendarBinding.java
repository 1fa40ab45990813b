/*
 * Gives typed, non-null access to the views of the frg_calendar layout so calling code avoids
 * repeated id lookups and casts. An instance comes either from inflate, which builds the layout
 * and then hands its root to bind, or from bind directly on a view tree that already contains the
 * layout. bind checks each required id in a fixed order and builds the object only when all of
 * them are found; the first absent id ends the search and is reported in a NullPointerException.
 * The root must be a CoordinatorLayout, and that same root object backs both getRoot and
 * calendarRoot.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayoutCustom;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import ru.cynetra.safediary.R;

/**
 * Every field is final and filled once from a single view tree, so one instance always refers to
 * the views under the root it was bound to.
 */
public final class FrgCalendarBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which is how the ViewBinding interface hands the
   * layout's top view to callers.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  /**
   * Not looked up by id: bind casts the root itself into this field, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout calendarRoot;

  @NonNull
  public final CompactCalendarView calendarView;

  @NonNull
  public final CollapsingToolbarLayoutCustom collapsingToolbar;

  @NonNull
  public final ExtendedFloatingActionButton delete;

  @NonNull
  public final NumberPicker monthPicker;

  @NonNull
  public final LinearLayout noResults;

  @NonNull
  public final ImageView noResultsImage;

  @NonNull
  public final TextView noResultsText;

  @NonNull
  public final RecyclerView posts;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout searching;

  @NonNull
  public final Button selectMonthYear;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final NumberPicker yearPicker;

  @NonNull
  public final ConstraintLayout yearSelector;

  /**
   * Reached only from bind, and only after each lookup returned a view, which is what makes the
   * NonNull annotations on the fields hold.
   */
  private FrgCalendarBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull CoordinatorLayout calendarRoot, @NonNull CompactCalendarView calendarView,
      @NonNull CollapsingToolbarLayoutCustom collapsingToolbar,
      @NonNull ExtendedFloatingActionButton delete, @NonNull NumberPicker monthPicker,
      @NonNull LinearLayout noResults, @NonNull ImageView noResultsImage,
      @NonNull TextView noResultsText, @NonNull RecyclerView posts,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout searching,
      @NonNull Button selectMonthYear, @NonNull TextView textView3, @NonNull MaterialToolbar toolbar,
      @NonNull NumberPicker yearPicker, @NonNull ConstraintLayout yearSelector) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.calendarRoot = calendarRoot;
    this.calendarView = calendarView;
    this.collapsingToolbar = collapsingToolbar;
    this.delete = delete;
    this.monthPicker = monthPicker;
    this.noResults = noResults;
    this.noResultsImage = noResultsImage;
    this.noResultsText = noResultsText;
    this.posts = posts;
    this.progressBar = progressBar;
    this.searching = searching;
    this.selectMonthYear = selectMonthYear;
    this.textView3 = textView3;
    this.toolbar = toolbar;
    this.yearPicker = yearPicker;
    this.yearSelector = yearSelector;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters declared on the root are not generated against
   * any container; use the three-argument form when a parent is known.
   */
  @NonNull
  public static FrgCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed to the inflater so it returns the layout's own root rather than the parent;
    // the parent, when given, still supplies layout parameters for that root, and attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.frg_calendar, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an existing tree, such as one inflated elsewhere; it fails with NullPointerException
   * when a required id is absent and with ClassCastException when the root is not a
   * CoordinatorLayout.
   */
  @NonNull
  public static FrgCalendarBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Lookups run in the order written, so if both delete and posts were absent the message would
    // name delete, whose check comes first.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      // This cast runs only after appbar is found, so a root of the wrong type that still contains
      // appbar fails here rather than with the missing-view message.
      CoordinatorLayout calendarRoot = (CoordinatorLayout) rootView;

      id = R.id.calendarView;
      CompactCalendarView calendarView = ViewBindings.findChildViewById(rootView, id);
      if (calendarView == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayoutCustom collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.delete;
      ExtendedFloatingActionButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.monthPicker;
      NumberPicker monthPicker = ViewBindings.findChildViewById(rootView, id);
      if (monthPicker == null) {
        break missingId;
      }

      id = R.id.noResults;
      LinearLayout noResults = ViewBindings.findChildViewById(rootView, id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.noResultsImage;
      ImageView noResultsImage = ViewBindings.findChildViewById(rootView, id);
      if (noResultsImage == null) {
        break missingId;
      }

      id = R.id.noResultsText;
      TextView noResultsText = ViewBindings.findChildViewById(rootView, id);
      if (noResultsText == null) {
        break missingId;
      }

      id = R.id.posts;
      RecyclerView posts = ViewBindings.findChildViewById(rootView, id);
      if (posts == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.searching;
      LinearLayout searching = ViewBindings.findChildViewById(rootView, id);
      if (searching == null) {
        break missingId;
      }

      id = R.id.selectMonthYear;
      Button selectMonthYear = ViewBindings.findChildViewById(rootView, id);
      if (selectMonthYear == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.yearPicker;
      NumberPicker yearPicker = ViewBindings.findChildViewById(rootView, id);
      if (yearPicker == null) {
        break missingId;
      }

      id = R.id.yearSelector;
      ConstraintLayout yearSelector = ViewBindings.findChildViewById(rootView, id);
      if (yearSelector == null) {
        break missingId;
      }

      return new FrgCalendarBinding((CoordinatorLayout) rootView, appbar, calendarRoot, calendarView,
          collapsingToolbar, delete, monthPicker, noResults, noResultsImage, noResultsText, posts,
          progressBar, searching, selectMonthYear, textView3, toolbar, yearPicker, yearSelector);
    }
    // id still holds the value assigned just before the failed lookup; getResourceName turns it
    // into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
