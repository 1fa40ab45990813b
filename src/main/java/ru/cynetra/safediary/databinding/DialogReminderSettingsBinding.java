/*
 * Binds the reminder-settings dialog layout to typed view references. Either inflate overload
 * builds the view tree and passes its root to bind. bind looks up fourteen views by id in a fixed
 * order and stops at the first one it cannot find. The private constructor runs only when every
 * lookup succeeds, so each public field of a returned instance refers to a real view. The instance
 * holds references only and does not change the views.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.CheckableTextView;

public final class DialogReminderSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same view object that was passed to bind, narrowed there to
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout container;

  /**
   * day0 through day6 are seven views of the same type. Each is found separately by its own id,
   * and none is derived from another or from weekContainer.
   */
  @NonNull
  public final CheckableTextView day0;

  @NonNull
  public final CheckableTextView day1;

  @NonNull
  public final CheckableTextView day2;

  @NonNull
  public final CheckableTextView day3;

  @NonNull
  public final CheckableTextView day4;

  @NonNull
  public final CheckableTextView day5;

  @NonNull
  public final CheckableTextView day6;

  @NonNull
  public final Button notifTest;

  @NonNull
  public final TextInputEditText notificationText;

  @NonNull
  public final TextInputEditText notificationTitle;

  @NonNull
  public final TimePicker timePicker;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout weekContainer;

  private DialogReminderSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout container, @NonNull CheckableTextView day0,
      @NonNull CheckableTextView day1, @NonNull CheckableTextView day2,
      @NonNull CheckableTextView day3, @NonNull CheckableTextView day4,
      @NonNull CheckableTextView day5, @NonNull CheckableTextView day6, @NonNull Button notifTest,
      @NonNull TextInputEditText notificationText, @NonNull TextInputEditText notificationTitle,
      @NonNull TimePicker timePicker, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout weekContainer) {
    this.rootView = rootView;
    this.container = container;
    this.day0 = day0;
    this.day1 = day1;
    this.day2 = day2;
    this.day3 = day3;
    this.day4 = day4;
    this.day5 = day5;
    this.day6 = day6;
    this.notifTest = notifTest;
    this.notificationText = notificationText;
    this.notificationTitle = notificationTitle;
    this.timePicker = timePicker;
    this.toolbar = toolbar;
    this.weekContainer = weekContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReminderSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout parameters are applied to the root. The root is
    // returned unattached, for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReminderSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. The parent only
    // supplies layout parameters, so inflate returns the layout's own root rather than the parent,
    // and that root is what bind needs.
    View root = inflater.inflate(R.layout.dialog_reminder_settings, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReminderSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id that was not
    // found. The only normal exit is the return inside the block.
    missingId: {
      id = R.id.container;
      // findChildViewById searches the views below rootView. Its result is assigned to a typed
      // local, so a view of another class under this id fails with ClassCastException instead of
      // being skipped.
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.day0;
      CheckableTextView day0 = ViewBindings.findChildViewById(rootView, id);
      if (day0 == null) {
        break missingId;
      }

      id = R.id.day1;
      CheckableTextView day1 = ViewBindings.findChildViewById(rootView, id);
      if (day1 == null) {
        break missingId;
      }

      id = R.id.day2;
      CheckableTextView day2 = ViewBindings.findChildViewById(rootView, id);
      if (day2 == null) {
        break missingId;
      }

      id = R.id.day3;
      CheckableTextView day3 = ViewBindings.findChildViewById(rootView, id);
      if (day3 == null) {
        break missingId;
      }

      id = R.id.day4;
      CheckableTextView day4 = ViewBindings.findChildViewById(rootView, id);
      if (day4 == null) {
        break missingId;
      }

      id = R.id.day5;
      CheckableTextView day5 = ViewBindings.findChildViewById(rootView, id);
      if (day5 == null) {
        break missingId;
      }

      id = R.id.day6;
      CheckableTextView day6 = ViewBindings.findChildViewById(rootView, id);
      if (day6 == null) {
        break missingId;
      }

      id = R.id.notifTest;
      Button notifTest = ViewBindings.findChildViewById(rootView, id);
      if (notifTest == null) {
        break missingId;
      }

      id = R.id.notificationText;
      TextInputEditText notificationText = ViewBindings.findChildViewById(rootView, id);
      if (notificationText == null) {
        break missingId;
      }

      id = R.id.notificationTitle;
      TextInputEditText notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      id = R.id.timePicker;
      TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
      if (timePicker == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.weekContainer;
      LinearLayout weekContainer = ViewBindings.findChildViewById(rootView, id);
      if (weekContainer == null) {
        break missingId;
      }

      // The inflated root must be a CoordinatorLayout. Any other root type throws
      // ClassCastException here, even after all lookups have passed.
      return new DialogReminderSettingsBinding((CoordinatorLayout) rootView, container, day0, day1,
          day2, day3, day4, day5, day6, notifTest, notificationText, notificationTitle, timePicker,
          toolbar, weekContainer);
    }
    // Reached only through a break. It turns the numeric id into its resource name for the
    // message, e.g. "ru.cynetra.safediary:id/timePicker".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
