/*
 * Gives typed access to the dialog_feedback layout: a ScrollView root holding two EditText fields,
 * a CheckBox with a LinearLayout and a title TextView, a ProgressBar and two buttons. Instances
 * come from inflate, which builds the tree and passes it to bind, or from bind on an existing
 * tree. bind looks up all eight child ids in turn and throws for the first one absent, so a
 * returned binding has every field set.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

public final class DialogFeedbackBinding implements ViewBinding {
  /**
   * Returned by getRoot; since bind casts the root to ScrollView, the layout root must have that
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox addLogs;

  @NonNull
  public final LinearLayout addLogsText;

  @NonNull
  public final TextView addLogsTextTitle;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText email;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button send;

  @NonNull
  public final EditText text;

  /**
   * Only bind calls this, once every view has been found.
   */
  private DialogFeedbackBinding(@NonNull ScrollView rootView, @NonNull CheckBox addLogs,
      @NonNull LinearLayout addLogsText, @NonNull TextView addLogsTextTitle,
      @NonNull Button cancel, @NonNull EditText email, @NonNull ProgressBar progressBar,
      @NonNull Button send, @NonNull EditText text) {
    this.rootView = rootView;
    this.addLogs = addLogs;
    this.addLogsText = addLogsText;
    this.addLogsTextTitle = addLogsTextTitle;
    this.cancel = cancel;
    this.email = email;
    this.progressBar = progressBar;
    this.send = send;
    this.text = text;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent shape the root's layout parameters
    // while the layout root itself is returned. addView then attaches it only on request, and
    // parent must not be null in that case.
    View root = inflater.inflate(R.layout.dialog_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeedbackBinding bind(@NonNull View rootView) {
    // Set before each search so that, after a break, it holds the id that failed.
    int id;
    missingId: {
      // The lookup order decides which id is named when several are absent: with both addLogs and
      // text missing, only addLogs is reported.
      id = R.id.addLogs;
      CheckBox addLogs = ViewBindings.findChildViewById(rootView, id);
      if (addLogs == null) {
        break missingId;
      }

      id = R.id.addLogsText;
      LinearLayout addLogsText = ViewBindings.findChildViewById(rootView, id);
      if (addLogsText == null) {
        break missingId;
      }

      id = R.id.addLogsTextTitle;
      TextView addLogsTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (addLogsTextTitle == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.text;
      EditText text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails here with ClassCastException instead of the
      // NullPointerException used for missing children.
      return new DialogFeedbackBinding((ScrollView) rootView, addLogs, addLogsText,
          addLogsTextTitle, cancel, email, progressBar, send, text);
    }
    // For a missing send button the message reads "Missing required view with ID:
    // ru.cynetra.safediary:id/send".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
