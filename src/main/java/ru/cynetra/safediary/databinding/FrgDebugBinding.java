/*
 * Holds direct, non-null references to the controls of the frg_debug layout, mostly buttons, check
 * boxes and an entry-count text field, under a CoordinatorLayout root. inflate builds the layout
 * and passes its root to bind; bind can also be called on a tree inflated elsewhere. bind resolves
 * each id in turn and stops at the first one that is missing, so an instance exists only when
 * every control was found.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ru.cynetra.safediary.R;

/**
 * Fields are final and set once, so each instance reflects exactly one view tree; a new tree needs
 * a new bind call.
 */
public final class FrgDebugBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CheckBox advSwitch;

  @NonNull
  public final Button btn1;

  @NonNull
  public final Button btn2;

  @NonNull
  public final Button btn3;

  @NonNull
  public final Button consume;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final Button dbgAddItems;

  @NonNull
  public final Button del;

  @NonNull
  public final Button del2;

  @NonNull
  public final Button listFiles;

  @NonNull
  public final EditText numberOfEntries;

  @NonNull
  public final CheckBox photo;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final CheckBox video;

  @NonNull
  public final CheckBox voice;

  /**
   * Private, so the only way to get an instance is through bind, which calls this only with
   * non-null views.
   */
  private FrgDebugBinding(@NonNull CoordinatorLayout rootView, @NonNull CheckBox advSwitch,
      @NonNull Button btn1, @NonNull Button btn2, @NonNull Button btn3, @NonNull Button consume,
      @NonNull LinearLayout container, @NonNull Button dbgAddItems, @NonNull Button del,
      @NonNull Button del2, @NonNull Button listFiles, @NonNull EditText numberOfEntries,
      @NonNull CheckBox photo, @NonNull MaterialToolbar toolbar, @NonNull CheckBox video,
      @NonNull CheckBox voice) {
    this.rootView = rootView;
    this.advSwitch = advSwitch;
    this.btn1 = btn1;
    this.btn2 = btn2;
    this.btn3 = btn3;
    this.consume = consume;
    this.container = container;
    this.dbgAddItems = dbgAddItems;
    this.del = del;
    this.del2 = del2;
    this.listFiles = listFiles;
    this.numberOfEntries = numberOfEntries;
    this.photo = photo;
    this.toolbar = toolbar;
    this.video = video;
    this.voice = voice;
  }

  /**
   * Returns the same view that was passed to bind, cast to CoordinatorLayout.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment, suited to callers that add the
   * returned root themselves.
   */
  @NonNull
  public static FrgDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root; attachment, when
    // requested, is done with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.frg_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id, or ClassCastException from the final
   * constructor call when the root is not a CoordinatorLayout.
   */
  @NonNull
  public static FrgDebugBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block, leaving its id for the error message.
    int id;
    // The check order fixes which id is reported: with btn2 and voice both absent, the error names
    // btn2.
    missingId: {
      id = R.id.advSwitch;
      CheckBox advSwitch = ViewBindings.findChildViewById(rootView, id);
      if (advSwitch == null) {
        break missingId;
      }

      id = R.id.btn1;
      Button btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn2;
      Button btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn3;
      Button btn3 = ViewBindings.findChildViewById(rootView, id);
      if (btn3 == null) {
        break missingId;
      }

      id = R.id.consume;
      Button consume = ViewBindings.findChildViewById(rootView, id);
      if (consume == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.dbg_add_items;
      Button dbgAddItems = ViewBindings.findChildViewById(rootView, id);
      if (dbgAddItems == null) {
        break missingId;
      }

      id = R.id.del;
      Button del = ViewBindings.findChildViewById(rootView, id);
      if (del == null) {
        break missingId;
      }

      id = R.id.del2;
      Button del2 = ViewBindings.findChildViewById(rootView, id);
      if (del2 == null) {
        break missingId;
      }

      id = R.id.listFiles;
      Button listFiles = ViewBindings.findChildViewById(rootView, id);
      if (listFiles == null) {
        break missingId;
      }

      id = R.id.numberOfEntries;
      EditText numberOfEntries = ViewBindings.findChildViewById(rootView, id);
      if (numberOfEntries == null) {
        break missingId;
      }

      id = R.id.photo;
      CheckBox photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.video;
      CheckBox video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.voice;
      CheckBox voice = ViewBindings.findChildViewById(rootView, id);
      if (voice == null) {
        break missingId;
      }

      // Getting here means none of the lookups broke out of the block; the root is cast only now,
      // after the last check.
      return new FrgDebugBinding((CoordinatorLayout) rootView, advSwitch, btn1, btn2, btn3, consume,
          container, dbgAddItems, del, del2, listFiles, numberOfEntries, photo, toolbar, video,
          voice);
    }
    // id is whatever was assigned before the failing lookup, so its resource name identifies the
    // absent view; getResourceName itself throws if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
