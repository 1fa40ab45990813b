/*
 * Binds the tooltip layout: both arrow views, the icon and the text. bind finds them below the
 * root after inflate creates the tree. All four are required, so a layout without either arrow
 * makes bind throw instead of returning a binding with a null field.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

/**
 * Views of R.layout.ballon, the tooltip shown by Balloon.
 */
public final class BallonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so only View methods are available on the arrows without a cast.
   */
  @NonNull
  public final View arrowBottom;

  @NonNull
  public final View arrowTop;

  @NonNull
  public final ImageView ballonIcon;

  @NonNull
  public final TextView ballonText;

  private BallonBinding(@NonNull LinearLayout rootView, @NonNull View arrowBottom,
      @NonNull View arrowTop, @NonNull ImageView ballonIcon, @NonNull TextView ballonText) {
    this.rootView = rootView;
    this.arrowBottom = arrowBottom;
    this.arrowTop = arrowTop;
    this.ballonIcon = ballonIcon;
    this.ballonText = ballonText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BallonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BallonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.ballon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BallonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first: when several views are missing, the exception names the first in this
      // order, starting with arrowBottom.
      id = R.id.arrowBottom;
      View arrowBottom = ViewBindings.findChildViewById(rootView, id);
      if (arrowBottom == null) {
        break missingId;
      }

      id = R.id.arrowTop;
      View arrowTop = ViewBindings.findChildViewById(rootView, id);
      if (arrowTop == null) {
        break missingId;
      }

      id = R.id.ballonIcon;
      ImageView ballonIcon = ViewBindings.findChildViewById(rootView, id);
      if (ballonIcon == null) {
        break missingId;
      }

      id = R.id.ballonText;
      TextView ballonText = ViewBindings.findChildViewById(rootView, id);
      if (ballonText == null) {
        break missingId;
      }

      // The cast requires the tooltip's root to be a LinearLayout.
      return new BallonBinding((LinearLayout) rootView, arrowBottom, arrowTop, ballonIcon,
          ballonText);
    }
    // id still holds the ID whose lookup broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
