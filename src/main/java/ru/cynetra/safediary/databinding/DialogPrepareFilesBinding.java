/*
 * Holds typed references into the dialog_prepare_files layout: two ProgressBars and two TextViews
 * under a LinearLayout root. Callers get it from inflate, which creates the tree and calls bind,
 * or from bind directly on an existing tree. bind resolves the four ids in order and builds the
 * binding only after all are found, so no field is null on a returned instance.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class DialogPrepareFilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar allFilesProgress;

  @NonNull
  public final ProgressBar fileProgress;

  @NonNull
  public final TextView fileProgressName;

  /**
   * bind requires this view to be present under its id, just like the others.
   */
  @NonNull
  public final TextView textView10;

  private DialogPrepareFilesBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar allFilesProgress, @NonNull ProgressBar fileProgress,
      @NonNull TextView fileProgressName, @NonNull TextView textView10) {
    this.rootView = rootView;
    this.allFilesProgress = allFilesProgress;
    this.fileProgress = fileProgress;
    this.fileProgressName = fileProgressName;
    this.textView10 = textView10;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrepareFilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrepareFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout parameters here. The root is attached by the
    // following addView when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_prepare_files, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrepareFilesBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup so the code after the labeled block can name the missing
    // view.
    int id;
    missingId: {
      id = R.id.allFilesProgress;
      ProgressBar allFilesProgress = ViewBindings.findChildViewById(rootView, id);
      if (allFilesProgress == null) {
        break missingId;
      }

      id = R.id.fileProgress;
      ProgressBar fileProgress = ViewBindings.findChildViewById(rootView, id);
      if (fileProgress == null) {
        break missingId;
      }

      id = R.id.fileProgressName;
      TextView fileProgressName = ViewBindings.findChildViewById(rootView, id);
      if (fileProgressName == null) {
        break missingId;
      }

      id = R.id.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a root of another type raises ClassCastException rather
      // than the missing-view error.
      return new DialogPrepareFilesBinding((LinearLayout) rootView, allFilesProgress, fileProgress,
          fileProgressName, textView10);
    }
    // For example, a missing textView10 gives "Missing required view with ID:
    // ru.cynetra.safediary:id/textView10".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
