/*
 * Binds the dialog_hidden_settings layout, a LinearLayout holding a close Button and a Material
 * switch, to two final fields. inflate builds the tree and passes it to bind, which checks both
 * ids and throws for the first absent one.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.cynetra.safediary.R;

public final class DialogHiddenSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button close;

  /**
   * Typed as the Material Components SwitchMaterial, so the view under this id must be that widget
   * for the assignment in bind to succeed.
   */
  @NonNull
  public final SwitchMaterial useFormatting;

  private DialogHiddenSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button close,
      @NonNull SwitchMaterial useFormatting) {
    this.rootView = rootView;
    this.close = close;
    this.useFormatting = useFormatting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHiddenSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHiddenSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the layout root; addView runs only when attachToParent is true,
    // and then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_hidden_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHiddenSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.useFormatting;
      SwitchMaterial useFormatting = ViewBindings.findChildViewById(rootView, id);
      if (useFormatting == null) {
        break missingId;
      }

      return new DialogHiddenSettingsBinding((LinearLayout) rootView, close, useFormatting);
    }
    // With two lookups, the message names close whenever close is missing, and names useFormatting
    // only if close was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
