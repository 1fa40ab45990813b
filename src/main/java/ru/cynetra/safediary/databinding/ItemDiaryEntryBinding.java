package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;

import ru.cynetra.safediary.R;

/**
 * Views of R.layout.item_diary_entry, one row of the entry list.
 */
public final class ItemDiaryEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentBlock;

  @NonNull
  public final TextView date;

  @NonNull
  public final ImageView entryMenu;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout imageBlock;

  @NonNull
  public final TextView mood;

  @NonNull
  public final ImageView pinned;

  @NonNull
  public final TextView position;

  @NonNull
  public final View tagLine;

  @NonNull
  public final ChipGroup tags;

  @NonNull
  public final TextView text;

  @NonNull
  public final ImageView videoPlayIcon;

  private ItemDiaryEntryBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentBlock,
      @NonNull TextView date, @NonNull ImageView entryMenu, @NonNull ImageView image,
      @NonNull FrameLayout imageBlock, @NonNull TextView mood, @NonNull ImageView pinned,
      @NonNull TextView position, @NonNull View tagLine, @NonNull ChipGroup tags,
      @NonNull TextView text, @NonNull ImageView videoPlayIcon) {
    this.rootView = rootView;
    this.contentBlock = contentBlock;
    this.date = date;
    this.entryMenu = entryMenu;
    this.image = image;
    this.imageBlock = imageBlock;
    this.mood = mood;
    this.pinned = pinned;
    this.position = position;
    this.tagLine = tagLine;
    this.tags = tags;
    this.text = text;
    this.videoPlayIcon = videoPlayIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiaryEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiaryEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_diary_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiaryEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.contentBlock;
      LinearLayout contentBlock = ViewBindings.findChildViewById(rootView, id);
      if (contentBlock == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.entryMenu;
      ImageView entryMenu = ViewBindings.findChildViewById(rootView, id);
      if (entryMenu == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imageBlock;
      FrameLayout imageBlock = ViewBindings.findChildViewById(rootView, id);
      if (imageBlock == null) {
        break missingId;
      }

      id = R.id.mood;
      TextView mood = ViewBindings.findChildViewById(rootView, id);
      if (mood == null) {
        break missingId;
      }

      id = R.id.pinned;
      ImageView pinned = ViewBindings.findChildViewById(rootView, id);
      if (pinned == null) {
        break missingId;
      }

      id = R.id.position;
      TextView position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.tagLine;
      View tagLine = ViewBindings.findChildViewById(rootView, id);
      if (tagLine == null) {
        break missingId;
      }

      id = R.id.tags;
      ChipGroup tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.videoPlayIcon;
      ImageView videoPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayIcon == null) {
        break missingId;
      }

      return new ItemDiaryEntryBinding((LinearLayout) rootView, contentBlock, date, entryMenu,
          image, imageBlock, mood, pinned, position, tagLine, tags, text, videoPlayIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
