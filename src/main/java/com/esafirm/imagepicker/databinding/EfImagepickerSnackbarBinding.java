/*
 * Binds the snackbar layout's action button and caption text to typed fields. inflate adds the
 * layout's views into the given parent and then binds that parent, so the parent becomes the root
 * returned by getRoot. bind fails with the first ID it cannot find.
 */
package com.esafirm.imagepicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.esafirm.imagepicker.R;

public final class EfImagepickerSnackbarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button efSnackbarBtnAction;

  @NonNull
  public final TextView efSnackbarTxtBottomCaption;

  private EfImagepickerSnackbarBinding(@NonNull View rootView, @NonNull Button efSnackbarBtnAction,
      @NonNull TextView efSnackbarTxtBottomCaption) {
    this.rootView = rootView;
    this.efSnackbarBtnAction = efSnackbarBtnAction;
    this.efSnackbarTxtBottomCaption = efSnackbarTxtBottomCaption;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EfImagepickerSnackbarBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it still holds the ID that failed. For
    // example, if the button is found but the caption is not, the message names the caption's ID.
    missingId: {
      id = R.id.ef_snackbar_btn_action;
      Button efSnackbarBtnAction = ViewBindings.findChildViewById(rootView, id);
      if (efSnackbarBtnAction == null) {
        break missingId;
      }

      id = R.id.ef_snackbar_txt_bottom_caption;
      TextView efSnackbarTxtBottomCaption = ViewBindings.findChildViewById(rootView, id);
      if (efSnackbarTxtBottomCaption == null) {
        break missingId;
      }

      return new EfImagepickerSnackbarBinding(rootView, efSnackbarBtnAction,
          efSnackbarTxtBottomCaption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static EfImagepickerSnackbarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a parent and no attach flag, the inflated views are attached to parent, which is why
    // parent itself is bound.
    inflater.inflate(R.layout.ef_imagepicker_snackbar, parent);
    return bind(parent);
  }
}
