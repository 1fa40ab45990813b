/*
 * Binds the set-PIN dialog layout to ten typed views: four TextInputEditText fields, four
 * TextInputLayout views whose names start with input, and the ok and cancel buttons. Each field
 * and each TextInputLayout is looked up as its own view under its own id, so a caller can reach
 * either one directly. bind checks the ids in a fixed order and throws on the first one that is
 * absent. inflate only produces the root view that is passed to bind.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.cynetra.safediary.R;

public final class DialogSetPincodeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the exact view object that bind received.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancel;

  /**
   * email, oldPin, pin1 and pin2 are the TextInputEditText fields. inputEmail, inputOldPin,
   * inputPin1 and inputPin2 are TextInputLayout views found under their own ids, not derived from
   * those fields.
   */
  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final TextInputLayout inputEmail;

  @NonNull
  public final TextInputLayout inputOldPin;

  @NonNull
  public final TextInputLayout inputPin1;

  @NonNull
  public final TextInputLayout inputPin2;

  @NonNull
  public final Button ok;

  @NonNull
  public final TextInputEditText oldPin;

  @NonNull
  public final TextInputEditText pin1;

  @NonNull
  public final TextInputEditText pin2;

  /**
   * Private, so an instance can come only from bind, which passes a non-null view for every
   * parameter.
   */
  private DialogSetPincodeBinding(@NonNull ConstraintLayout rootView, @NonNull Button cancel,
      @NonNull TextInputEditText email, @NonNull TextInputLayout inputEmail,
      @NonNull TextInputLayout inputOldPin, @NonNull TextInputLayout inputPin1,
      @NonNull TextInputLayout inputPin2, @NonNull Button ok, @NonNull TextInputEditText oldPin,
      @NonNull TextInputEditText pin1, @NonNull TextInputEditText pin2) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.email = email;
    this.inputEmail = inputEmail;
    this.inputOldPin = inputOldPin;
    this.inputPin1 = inputPin1;
    this.inputPin2 = inputPin2;
    this.ok = ok;
    this.oldPin = oldPin;
    this.pin1 = pin1;
    this.pin2 = pin2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSetPincodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and false, so the root comes back
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSetPincodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so inflate can build layout parameters for the root, but attaching
    // waits for the addView below. This way inflate returns the layout root itself.
    View root = inflater.inflate(R.layout.dialog_set_pincode, parent, false);
    if (attachToParent) {
      // Requires a non-null parent; passing null with attachToParent true throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSetPincodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in this order: cancel, email, inputEmail, inputOldPin, inputPin1, inputPin2, ok,
    // oldPin, pin1, pin2. When several views are absent, the exception names the earliest one in
    // this order.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.inputEmail;
      TextInputLayout inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.inputOldPin;
      TextInputLayout inputOldPin = ViewBindings.findChildViewById(rootView, id);
      if (inputOldPin == null) {
        break missingId;
      }

      id = R.id.inputPin1;
      TextInputLayout inputPin1 = ViewBindings.findChildViewById(rootView, id);
      if (inputPin1 == null) {
        break missingId;
      }

      id = R.id.inputPin2;
      TextInputLayout inputPin2 = ViewBindings.findChildViewById(rootView, id);
      if (inputPin2 == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.oldPin;
      TextInputEditText oldPin = ViewBindings.findChildViewById(rootView, id);
      if (oldPin == null) {
        break missingId;
      }

      id = R.id.pin1;
      TextInputEditText pin1 = ViewBindings.findChildViewById(rootView, id);
      if (pin1 == null) {
        break missingId;
      }

      id = R.id.pin2;
      TextInputEditText pin2 = ViewBindings.findChildViewById(rootView, id);
      if (pin2 == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException, after all
      // ten lookups have succeeded.
      return new DialogSetPincodeBinding((ConstraintLayout) rootView, cancel, email, inputEmail,
          inputOldPin, inputPin1, inputPin2, ok, oldPin, pin1, pin2);
    }
    // Example message: "Missing required view with ID: ru.cynetra.safediary:id/pin2". bind
    // throws rather than returning null, so callers need no null check on the binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
