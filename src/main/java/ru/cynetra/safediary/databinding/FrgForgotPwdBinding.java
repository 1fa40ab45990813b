/*
 * Binds the forgotten-password screen's layout. inflate builds the tree from
 * R.layout.frg_forgot_pwd and passes it to bind, which resolves the children into a holder.
 * guideline2 is looked up but never checked, so it may be null. container is the root ScrollView
 * itself rather than a looked-up child. A missing required view raises NullPointerException naming
 * its resource id.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class FrgForgotPwdBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView container;

  /**
   * May be null, because bind stores whatever the lookup returns without checking it. Callers must
   * test it before use.
   */
  @Nullable
  public final Guideline guideline2;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final TextView restorePwdDescr;

  @NonNull
  public final Button sendPassword;

  @NonNull
  public final TextView textView9;

  private FrgForgotPwdBinding(@NonNull ScrollView rootView, @NonNull ScrollView container,
      @Nullable Guideline guideline2, @NonNull ImageView imageView1,
      @NonNull TextView restorePwdDescr, @NonNull Button sendPassword, @NonNull TextView textView9) {
    this.rootView = rootView;
    // Always the same object as rootView, since bind passes the root itself for both.
    this.container = container;
    this.guideline2 = guideline2;
    this.imageView1 = imageView1;
    this.restorePwdDescr = restorePwdDescr;
    this.sendPassword = sendPassword;
    this.textView9 = textView9;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrgForgotPwdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgForgotPwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. A non-null parent is used only for layout params, and it must be
    // non-null when attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.frg_forgot_pwd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrgForgotPwdBinding bind(@NonNull View rootView) {
    // On the first missing required view, leaves the block with its id for the error message.
    int id;
    missingId: {
      // No lookup happens here; the root itself is cast. A root that is not a ScrollView throws
      // ClassCastException before any child is searched.
      ScrollView container = (ScrollView) rootView;

      // Optional view, may be absent in some layout variants.
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, R.id.guideline2);

      // id is set only for required views, so the error message can never name guideline2.
      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.restore_pwd_descr;
      TextView restorePwdDescr = ViewBindings.findChildViewById(rootView, id);
      if (restorePwdDescr == null) {
        break missingId;
      }

      id = R.id.sendPassword;
      Button sendPassword = ViewBindings.findChildViewById(rootView, id);
      if (sendPassword == null) {
        break missingId;
      }

      id = R.id.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      return new FrgForgotPwdBinding((ScrollView) rootView, container, guideline2, imageView1,
          restorePwdDescr, sendPassword, textView9);
    }
    // id always holds the id of the failed lookup, because each break follows that view's own
    // assignment to id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
