/*
 * Binds the date and time picker dialog's layout: both pickers and the cancel, ok and setTime
 * buttons. inflate creates the tree, and bind looks up the five IDs below the root in alphabetical
 * order. It returns a holder only when all are found; otherwise it throws, naming the first one
 * missing.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

/**
 * Views of R.layout.dialog_date_time_picker.
 */
public final class DialogDateTimePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final DatePicker datePicker;

  @NonNull
  public final Button ok;

  @NonNull
  public final Button setTime;

  /**
   * datePicker and timePicker are both required, so both must be in the layout when bind runs,
   * whatever their visibility.
   */
  @NonNull
  public final TimePicker timePicker;

  /**
   * Arguments come in the same order as bind's lookups; the three Buttons could be swapped by
   * mistake without a compile error.
   */
  private DialogDateTimePickerBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull DatePicker datePicker, @NonNull Button ok, @NonNull Button setTime,
      @NonNull TimePicker timePicker) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.datePicker = datePicker;
    this.ok = ok;
    this.setTime = setTime;
    this.timePicker = timePicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDateTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDateTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so a parent given here only supplies layout parameters.
    View root = inflater.inflate(R.layout.dialog_date_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDateTimePickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // R.id.cancel is also used in other layouts. The lookup stays below this root, so those
      // views do not clash with this one.
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.datePicker;
      DatePicker datePicker = ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.setTime;
      Button setTime = ViewBindings.findChildViewById(rootView, id);
      if (setTime == null) {
        break missingId;
      }

      id = R.id.timePicker;
      TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
      if (timePicker == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout.
      return new DialogDateTimePickerBinding((LinearLayout) rootView, cancel, datePicker, ok,
          setTime, timePicker);
    }
    // id names the view whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
