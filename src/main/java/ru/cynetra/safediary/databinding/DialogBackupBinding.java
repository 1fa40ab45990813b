/*
 * Holds every view of the backup dialog's layout at once: the four state panels, their buttons and
 * texts, the check box and the title. inflate builds the tree, and bind resolves all fourteen IDs
 * beneath the root, so a binding exists only when each one is present. Nothing here switches
 * between panels; the binding only exposes them, and any switching is done by the code holding it.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

/**
 * Views of R.layout.dialog_backup, one panel per backup state.
 */
public final class DialogBackupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backupBtn;

  /**
   * cancel and close are separate IDs, and both must exist in the layout.
   */
  @NonNull
  public final Button cancel;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final Button close;

  @NonNull
  public final ImageView completedIcon;

  @NonNull
  public final TextView messageCompleted;

  /**
   * progress is a TextView, not a progress bar, so whatever progress goes through this field is
   * shown as text.
   */
  @NonNull
  public final TextView progress;

  @NonNull
  public final Button restoreBtn;

  @NonNull
  public final Button startRestore;

  /**
   * The four state panels are LinearLayouts that bind also looks up. A view is found whatever its
   * visibility, so all four fields are set even while a panel is hidden.
   */
  @NonNull
  public final LinearLayout stateBeforeRestore;

  @NonNull
  public final LinearLayout stateCompleted;

  @NonNull
  public final LinearLayout stateInProgress;

  @NonNull
  public final LinearLayout stateNotStarted;

  @NonNull
  public final TextView title;

  /**
   * Parameters follow the alphabetical order of the IDs, the same order in which bind finds them.
   * Swapping two arguments of the same type, such as two Buttons, would still compile but bind the
   * wrong view.
   */
  private DialogBackupBinding(@NonNull LinearLayout rootView, @NonNull Button backupBtn,
      @NonNull Button cancel, @NonNull CheckBox checkBox, @NonNull Button close,
      @NonNull ImageView completedIcon, @NonNull TextView messageCompleted,
      @NonNull TextView progress, @NonNull Button restoreBtn, @NonNull Button startRestore,
      @NonNull LinearLayout stateBeforeRestore, @NonNull LinearLayout stateCompleted,
      @NonNull LinearLayout stateInProgress, @NonNull LinearLayout stateNotStarted,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.backupBtn = backupBtn;
    this.cancel = cancel;
    this.checkBox = checkBox;
    this.close = close;
    this.completedIcon = completedIcon;
    this.messageCompleted = messageCompleted;
    this.progress = progress;
    this.restoreBtn = restoreBtn;
    this.startRestore = startRestore;
    this.stateBeforeRestore = stateBeforeRestore;
    this.stateCompleted = stateCompleted;
    this.stateInProgress = stateInProgress;
    this.stateNotStarted = stateNotStarted;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached; attaching happens only through the addView that follows
    // when asked for.
    View root = inflater.inflate(R.layout.dialog_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBackupBinding bind(@NonNull View rootView) {
    // id is written before every lookup, so after a break it names the first view in this order
    // that was not found. If both close and title are missing, the message names close.
    int id;
    missingId: {
      id = R.id.backupBtn;
      Button backupBtn = ViewBindings.findChildViewById(rootView, id);
      if (backupBtn == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.completedIcon;
      ImageView completedIcon = ViewBindings.findChildViewById(rootView, id);
      if (completedIcon == null) {
        break missingId;
      }

      id = R.id.messageCompleted;
      TextView messageCompleted = ViewBindings.findChildViewById(rootView, id);
      if (messageCompleted == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.restoreBtn;
      Button restoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (restoreBtn == null) {
        break missingId;
      }

      id = R.id.startRestore;
      Button startRestore = ViewBindings.findChildViewById(rootView, id);
      if (startRestore == null) {
        break missingId;
      }

      id = R.id.stateBeforeRestore;
      LinearLayout stateBeforeRestore = ViewBindings.findChildViewById(rootView, id);
      if (stateBeforeRestore == null) {
        break missingId;
      }

      id = R.id.stateCompleted;
      LinearLayout stateCompleted = ViewBindings.findChildViewById(rootView, id);
      if (stateCompleted == null) {
        break missingId;
      }

      id = R.id.stateInProgress;
      LinearLayout stateInProgress = ViewBindings.findChildViewById(rootView, id);
      if (stateInProgress == null) {
        break missingId;
      }

      id = R.id.stateNotStarted;
      LinearLayout stateNotStarted = ViewBindings.findChildViewById(rootView, id);
      if (stateNotStarted == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the dialog layout's root to be a LinearLayout.
      return new DialogBackupBinding((LinearLayout) rootView, backupBtn, cancel, checkBox, close,
          completedIcon, messageCompleted, progress, restoreBtn, startRestore, stateBeforeRestore,
          stateCompleted, stateInProgress, stateNotStarted, title);
    }
    // Turns the failing ID into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
