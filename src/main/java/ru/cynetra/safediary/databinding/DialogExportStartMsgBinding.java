/*
 * Binds the dialog_export_start_msg layout, whose LinearLayout root is itself exposed as
 * exportNotStarted alongside one child ImageView. DialogExportBinding calls bind on the included
 * tree, and inflate serves standalone use.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class DialogExportStartMsgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView exportLogo;

  /**
   * Refers to the same object as rootView, so changes made through either field show in what
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout exportNotStarted;

  private DialogExportStartMsgBinding(@NonNull LinearLayout rootView, @NonNull ImageView exportLogo,
      @NonNull LinearLayout exportNotStarted) {
    this.rootView = rootView;
    this.exportLogo = exportLogo;
    this.exportNotStarted = exportNotStarted;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportStartMsgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportStartMsgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached so the layout's root comes back, then added by hand only when
    // asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_export_start_msg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportStartMsgBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.exportLogo;
      ImageView exportLogo = ViewBindings.findChildViewById(rootView, id);
      if (exportLogo == null) {
        break missingId;
      }

      // The root layout itself is the exportNotStarted view
      LinearLayout exportNotStarted = (LinearLayout) rootView;

      // Only exportLogo needs a lookup; a root that is not a LinearLayout fails earlier with
      // ClassCastException at the cast.
      return new DialogExportStartMsgBinding((LinearLayout) rootView, exportLogo,
          exportNotStarted);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
