/*
 * Binds the dialog_font layout, which has a LinearLayout root, to final fields: two TextViews, a
 * RecyclerView, a LinearLayout, a SeekBar and a Button. inflate creates the tree and calls bind.
 * bind finds each child by id in a fixed order. It either builds the binding with all six views or
 * throws for the first id it cannot find.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class DialogFontBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currentFontSize;

  /**
   * Only the view reference is bound; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView fontList;

  @NonNull
  public final LinearLayout fontPreview;

  @NonNull
  public final SeekBar fontSize;

  @NonNull
  public final TextView fontTest;

  @NonNull
  public final Button save;

  private DialogFontBinding(@NonNull LinearLayout rootView, @NonNull TextView currentFontSize,
      @NonNull RecyclerView fontList, @NonNull LinearLayout fontPreview, @NonNull SeekBar fontSize,
      @NonNull TextView fontTest, @NonNull Button save) {
    this.rootView = rootView;
    this.currentFontSize = currentFontSize;
    this.fontList = fontList;
    this.fontPreview = fontPreview;
    this.fontSize = fontSize;
    this.fontTest = fontTest;
    this.save = save;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFontBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the layout's own root is returned for bind; it is added to
    // parent afterwards only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_font, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFontBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the error after the block names the view that was absent.
    int id;
    missingId: {
      id = R.id.currentFontSize;
      TextView currentFontSize = ViewBindings.findChildViewById(rootView, id);
      if (currentFontSize == null) {
        break missingId;
      }

      id = R.id.fontList;
      RecyclerView fontList = ViewBindings.findChildViewById(rootView, id);
      if (fontList == null) {
        break missingId;
      }

      id = R.id.fontPreview;
      LinearLayout fontPreview = ViewBindings.findChildViewById(rootView, id);
      if (fontPreview == null) {
        break missingId;
      }

      id = R.id.fontSize;
      SeekBar fontSize = ViewBindings.findChildViewById(rootView, id);
      if (fontSize == null) {
        break missingId;
      }

      id = R.id.fontTest;
      TextView fontTest = ViewBindings.findChildViewById(rootView, id);
      if (fontTest == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      return new DialogFontBinding((LinearLayout) rootView, currentFontSize, fontList, fontPreview,
          fontSize, fontTest, save);
    }
    // If, say, fontSize is missing, the three earlier lookups succeed, the break leaves id at
    // R.id.fontSize, and the message ends in id/fontSize.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
