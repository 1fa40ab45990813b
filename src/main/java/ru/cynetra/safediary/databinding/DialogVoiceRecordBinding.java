/*
 * Binds the voice-record dialog layout to six views: the TextViews attachVoice, cancel and
 * recordTime, the ImageViews centerImage and deleteVoice, and a RippleBackground. bind resolves
 * the six ids in that field order and throws on the first one not found. inflate only creates the
 * root that is passed to bind. The binding stores the views and starts or changes nothing on them.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.skyfishjy.library.RippleBackground;

import ru.cynetra.safediary.R;

public final class DialogVoiceRecordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView attachVoice;

  /**
   * Here cancel is a TextView, whereas the other bindings shown type R.id.cancel as a Button. Each
   * binding casts the same id to its own type.
   */
  @NonNull
  public final TextView cancel;

  @NonNull
  public final ImageView centerImage;

  @NonNull
  public final ImageView deleteVoice;

  @NonNull
  public final TextView recordTime;

  @NonNull
  public final RippleBackground rippleBackground;

  private DialogVoiceRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView attachVoice, @NonNull TextView cancel, @NonNull ImageView centerImage,
      @NonNull ImageView deleteVoice, @NonNull TextView recordTime,
      @NonNull RippleBackground rippleBackground) {
    this.rootView = rootView;
    this.attachVoice = attachVoice;
    this.cancel = cancel;
    this.centerImage = centerImage;
    this.deleteVoice = deleteVoice;
    this.recordTime = recordTime;
    this.rippleBackground = rippleBackground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoiceRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false); the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVoiceRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so attaching happens only through the addView below.
    View root = inflater.inflate(R.layout.dialog_voice_record, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoiceRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each null lookup leaves id set to the missing view's id and breaks out to the throw.
    missingId: {
      id = R.id.attachVoice;
      TextView attachVoice = ViewBindings.findChildViewById(rootView, id);
      if (attachVoice == null) {
        break missingId;
      }

      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.centerImage;
      ImageView centerImage = ViewBindings.findChildViewById(rootView, id);
      if (centerImage == null) {
        break missingId;
      }

      id = R.id.deleteVoice;
      ImageView deleteVoice = ViewBindings.findChildViewById(rootView, id);
      if (deleteVoice == null) {
        break missingId;
      }

      id = R.id.recordTime;
      TextView recordTime = ViewBindings.findChildViewById(rootView, id);
      if (recordTime == null) {
        break missingId;
      }

      id = R.id.rippleBackground;
      // The view under this id must be a RippleBackground; otherwise the typed assignment throws
      // ClassCastException.
      RippleBackground rippleBackground = ViewBindings.findChildViewById(rootView, id);
      if (rippleBackground == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new DialogVoiceRecordBinding((ConstraintLayout) rootView, attachVoice, cancel,
          centerImage, deleteVoice, recordTime, rippleBackground);
    }
    // Converts the id to its package:id/name form so the message names the view, e.g.
    // "ru.cynetra.safediary:id/recordTime".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
