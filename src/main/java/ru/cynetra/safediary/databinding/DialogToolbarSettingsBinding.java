/*
 * Binds the toolbar-settings dialog layout to seven typed views: two RadioButtons, the RadioGroup
 * toolbarBox, a RecyclerView, the LinearLayout toolbarBackgroundsBlock, an EditText, and the
 * LinearLayoutCompat toolbarTitleBlock. inflate produces the root, and bind resolves each id
 * against it, returning an instance only when all seven are found. The root and toolbarTitleBlock
 * share a type, but toolbarTitleBlock is found by id under the root, while the root is the view
 * bind receives.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class DialogToolbarSettingsBinding implements ViewBinding {
  /**
   * The same object as the view passed to bind, cast to LinearLayoutCompat.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * bigSize and smallSize are looked up on their own. The binding does not link them to toolbarBox
   * or read which one is checked.
   */
  @NonNull
  public final RadioButton bigSize;

  @NonNull
  public final RadioButton smallSize;

  /**
   * Only the RecyclerView reference is kept; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView toolbarBackgrounds;

  @NonNull
  public final LinearLayout toolbarBackgroundsBlock;

  @NonNull
  public final RadioGroup toolbarBox;

  @NonNull
  public final EditText toolbarTitle;

  @NonNull
  public final LinearLayoutCompat toolbarTitleBlock;

  private DialogToolbarSettingsBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RadioButton bigSize, @NonNull RadioButton smallSize,
      @NonNull RecyclerView toolbarBackgrounds,
      @NonNull LinearLayout toolbarBackgroundsBlock, @NonNull RadioGroup toolbarBox,
      @NonNull EditText toolbarTitle, @NonNull LinearLayoutCompat toolbarTitleBlock) {
    this.rootView = rootView;
    this.bigSize = bigSize;
    this.smallSize = smallSize;
    this.toolbarBackgrounds = toolbarBackgrounds;
    this.toolbarBackgroundsBlock = toolbarBackgroundsBlock;
    this.toolbarBox = toolbarBox;
    this.toolbarTitle = toolbarTitle;
    this.toolbarTitleBlock = toolbarTitleBlock;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogToolbarSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the returned root is unattached and carries no
    // parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogToolbarSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so the value returned is this layout's root, which
    // bind expects.
    View root = inflater.inflate(R.layout.dialog_toolbar_settings, parent, false);
    if (attachToParent) {
      // parent must be non-null here, or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogToolbarSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run in this order: bigSize, smallSize, toolbarBackgrounds, toolbarBackgroundsBlock,
    // toolbarBox, toolbarTitle, toolbarTitleBlock. The first null result skips the remaining
    // lookups and goes to the throw.
    missingId: {
      id = R.id.bigSize;
      RadioButton bigSize = ViewBindings.findChildViewById(rootView, id);
      if (bigSize == null) {
        break missingId;
      }

      id = R.id.smallSize;
      RadioButton smallSize = ViewBindings.findChildViewById(rootView, id);
      if (smallSize == null) {
        break missingId;
      }

      id = R.id.toolbarBackgrounds;
      RecyclerView toolbarBackgrounds = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBackgrounds == null) {
        break missingId;
      }

      id = R.id.toolbarBackgroundsBlock;
      LinearLayout toolbarBackgroundsBlock = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBackgroundsBlock == null) {
        break missingId;
      }

      id = R.id.toolbarBox;
      RadioGroup toolbarBox = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBox == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      EditText toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.toolbarTitleBlock;
      LinearLayoutCompat toolbarTitleBlock = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitleBlock == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayoutCompat.
      return new DialogToolbarSettingsBinding((LinearLayoutCompat) rootView, bigSize, smallSize,
          toolbarBackgrounds, toolbarBackgroundsBlock, toolbarBox, toolbarTitle, toolbarTitleBlock);
    }
    // For example, if toolbarTitle were absent, id would hold R.id.toolbarTitle and the message
    // would end with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
