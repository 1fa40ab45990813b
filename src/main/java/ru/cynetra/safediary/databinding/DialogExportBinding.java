/*
 * Holds typed references to the views of the dialog_export layout, so callers need no lookups of
 * their own. inflate builds the view tree and hands it to bind; callers with an existing tree can
 * call bind directly. bind resolves every required child id and nests a
 * DialogExportStartMsgBinding for the included start_msg_incl subtree. Only after all of that
 * succeeds does it call the private constructor. Every reference is final and set once, so an
 * instance stays tied to a single view tree.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class DialogExportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final ProgressBar currentFileProgress;

  @NonNull
  public final TextView currentFileProgressTxt;

  @NonNull
  public final LinearLayout exportDone;

  @NonNull
  public final LinearLayout exportError;

  @NonNull
  public final TextView exportErrorMsg1;

  @NonNull
  public final TextView exportErrorMsg2;

  @NonNull
  public final LinearLayout exportInProgress;

  @NonNull
  public final TextView exportStats;

  @NonNull
  public final ImageView gear;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final Button start;

  /**
   * Holds a nested binding rather than a bare view, so callers reach the included layout's
   * children as startMsgIncl.exportLogo and startMsgIncl.exportNotStarted.
   */
  @NonNull
  public final DialogExportStartMsgBinding startMsgIncl;

  @NonNull
  public final ProgressBar totalProgress;

  @NonNull
  public final TextView totalProgressTxt;

  /**
   * Private so instances come only from bind, after each reference has been checked as non-null;
   * it stores the arguments as given and checks nothing itself.
   */
  private DialogExportBinding(@NonNull ScrollView rootView, @NonNull Button cancel,
      @NonNull ProgressBar currentFileProgress, @NonNull TextView currentFileProgressTxt,
      @NonNull LinearLayout exportDone, @NonNull LinearLayout exportError,
      @NonNull TextView exportErrorMsg1, @NonNull TextView exportErrorMsg2,
      @NonNull LinearLayout exportInProgress, @NonNull TextView exportStats,
      @NonNull ImageView gear, @NonNull ImageView imageView6, @NonNull Button start,
      @NonNull DialogExportStartMsgBinding startMsgIncl, @NonNull ProgressBar totalProgress,
      @NonNull TextView totalProgressTxt) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.currentFileProgress = currentFileProgress;
    this.currentFileProgressTxt = currentFileProgressTxt;
    this.exportDone = exportDone;
    this.exportError = exportError;
    this.exportErrorMsg1 = exportErrorMsg1;
    this.exportErrorMsg2 = exportErrorMsg2;
    this.exportInProgress = exportInProgress;
    this.exportStats = exportStats;
    this.gear = gear;
    this.imageView6 = imageView6;
    this.start = start;
    this.startMsgIncl = startMsgIncl;
    this.totalProgress = totalProgress;
    this.totalProgressTxt = totalProgressTxt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached tree: with no parent the root gets no layout parameters from a container,
    // and the caller must add it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root, which bind needs, while a
    // given parent still supplies its layout parameters. When attachToParent is true, parent must
    // be non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.dialog_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportBinding bind(@NonNull View rootView) {
    // Each lookup writes its id here before searching, so after a break the id still names the
    // view that was not found.
    int id;
    // Views are checked in the order listed, and only the first missing one is reported, because
    // later ones are never looked up.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.currentFileProgress;
      ProgressBar currentFileProgress = ViewBindings.findChildViewById(rootView, id);
      if (currentFileProgress == null) {
        break missingId;
      }

      id = R.id.currentFileProgressTxt;
      TextView currentFileProgressTxt = ViewBindings.findChildViewById(rootView, id);
      if (currentFileProgressTxt == null) {
        break missingId;
      }

      id = R.id.exportDone;
      LinearLayout exportDone = ViewBindings.findChildViewById(rootView, id);
      if (exportDone == null) {
        break missingId;
      }

      id = R.id.exportError;
      LinearLayout exportError = ViewBindings.findChildViewById(rootView, id);
      if (exportError == null) {
        break missingId;
      }

      id = R.id.exportErrorMsg1;
      TextView exportErrorMsg1 = ViewBindings.findChildViewById(rootView, id);
      if (exportErrorMsg1 == null) {
        break missingId;
      }

      id = R.id.exportErrorMsg2;
      TextView exportErrorMsg2 = ViewBindings.findChildViewById(rootView, id);
      if (exportErrorMsg2 == null) {
        break missingId;
      }

      id = R.id.exportInProgress;
      LinearLayout exportInProgress = ViewBindings.findChildViewById(rootView, id);
      if (exportInProgress == null) {
        break missingId;
      }

      id = R.id.exportStats;
      TextView exportStats = ViewBindings.findChildViewById(rootView, id);
      if (exportStats == null) {
        break missingId;
      }

      id = R.id.gear;
      ImageView gear = ViewBindings.findChildViewById(rootView, id);
      if (gear == null) {
        break missingId;
      }

      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.start;
      Button start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      id = R.id.start_msg_incl;
      // Found as a plain View because checking the include's own children is left to the nested
      // binding.
      View startMsgIncl = ViewBindings.findChildViewById(rootView, id);
      if (startMsgIncl == null) {
        break missingId;
      }
      // This can throw too: if the included tree lacks exportLogo, the nested bind fails before
      // totalProgress is looked up.
      DialogExportStartMsgBinding binding_startMsgIncl = DialogExportStartMsgBinding.bind(startMsgIncl);

      id = R.id.totalProgress;
      ProgressBar totalProgress = ViewBindings.findChildViewById(rootView, id);
      if (totalProgress == null) {
        break missingId;
      }

      id = R.id.totalProgressTxt;
      TextView totalProgressTxt = ViewBindings.findChildViewById(rootView, id);
      if (totalProgressTxt == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root gives a
      // ClassCastException here, after all children were found.
      return new DialogExportBinding((ScrollView) rootView, cancel, currentFileProgress,
          currentFileProgressTxt, exportDone, exportError, exportErrorMsg1, exportErrorMsg2,
          exportInProgress, exportStats, gear, imageView6, start, binding_startMsgIncl,
          totalProgress, totalProgressTxt);
    }
    // Resource names take the form package:type/entry, so a missing cancel gives "Missing required
    // view with ID: ru.cynetra.safediary:id/cancel".
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time, so a layout that has lost a required id is caught before any field is
    // used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
