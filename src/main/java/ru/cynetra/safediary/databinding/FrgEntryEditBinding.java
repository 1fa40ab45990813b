/*
 * Binds the entry-editing screen's layout to typed view references. inflate builds the view tree
 * from R.layout.frg_entry_edit and always passes it to bind. bind looks up each required child by
 * id and builds an immutable holder only when every lookup succeeds. The two included sub-layouts
 * are wrapped in their own binding objects through IncludeMapErrorBinding.bind and
 * IncludeNoEntryBinding.bind. The first absent view stops the lookups and raises a
 * NullPointerException naming that id, so no partly filled holder is ever returned. The root must
 * be a CoordinatorLayout, because bind casts it before building the holder.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.AztecTextCustom;
import ru.cynetra.safediary.fragments.views.CheckableView;

/**
 * Every field is final and is set once by the private constructor, so a holder keeps pointing at
 * the same views for its whole life. To reach different views, call bind again on another tree.
 */
public final class FrgEntryEditBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same view object that bind received,
   * narrowed by a cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout addTagBlock;

  @NonNull
  public final CheckableView attach;

  @NonNull
  public final ConstraintLayout backgrSelector;

  @NonNull
  public final CheckableView background;

  /**
   * Typed as plain View, so bind accepts any view class under this id. Callers get only View
   * methods unless they cast.
   */
  @NonNull
  public final View backgroundImage;

  @NonNull
  public final RecyclerView backgroundsRecyclerView;

  @NonNull
  public final ImageButton closeBtn;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final CheckableView debug;

  @NonNull
  public final AztecTextCustom editor;

  @NonNull
  public final CheckableView formatAlignCenter;

  @NonNull
  public final CheckableView formatAlignLeft;

  @NonNull
  public final CheckableView formatAlignRight;

  @NonNull
  public final CheckableView formatBold;

  @NonNull
  public final CheckableView formatFont;

  @NonNull
  public final CheckableView formatHeading;

  @NonNull
  public final CheckableView formatItalic;

  @NonNull
  public final CheckableView formatLink;

  @NonNull
  public final CheckableView formatStrike;

  @NonNull
  public final HorizontalScrollView formatToolbar;

  @NonNull
  public final CheckableView formatUnderline;

  @NonNull
  public final FrameLayout imagesPlaceholder;

  /**
   * A nested binding rather than a View, so the included layout's children are reached as
   * includeMapError's own fields.
   */
  @NonNull
  public final IncludeMapErrorBinding includeMapError;

  @NonNull
  public final IncludeNoEntryBinding includeNoEntry;

  @NonNull
  public final FrameLayout mapBlock;

  @NonNull
  public final ImageView mapMode;

  @NonNull
  public final CheckableView mood;

  @NonNull
  public final ImageView removeLocation;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final ImageView showTags;

  @NonNull
  public final AutoCompleteTextView tagTextInput;

  @NonNull
  public final ChipGroup tags;

  @NonNull
  public final ImageView textColor;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final RecyclerView voiceNotes;

  @NonNull
  public final TextView wtf;

  private FrgEntryEditBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout addTagBlock, @NonNull CheckableView attach,
      @NonNull ConstraintLayout backgrSelector, @NonNull CheckableView background,
      @NonNull View backgroundImage, @NonNull RecyclerView backgroundsRecyclerView,
      @NonNull ImageButton closeBtn, @NonNull ConstraintLayout container,
      @NonNull CheckableView debug, @NonNull AztecTextCustom editor,
      @NonNull CheckableView formatAlignCenter, @NonNull CheckableView formatAlignLeft,
      @NonNull CheckableView formatAlignRight, @NonNull CheckableView formatBold,
      @NonNull CheckableView formatFont, @NonNull CheckableView formatHeading,
      @NonNull CheckableView formatItalic, @NonNull CheckableView formatLink,
      @NonNull CheckableView formatStrike, @NonNull HorizontalScrollView formatToolbar,
      @NonNull CheckableView formatUnderline, @NonNull FrameLayout imagesPlaceholder,
      @NonNull IncludeMapErrorBinding includeMapError,
      @NonNull IncludeNoEntryBinding includeNoEntry, @NonNull FrameLayout mapBlock,
      @NonNull ImageView mapMode, @NonNull CheckableView mood, @NonNull ImageView removeLocation,
      @NonNull NestedScrollView scrollView, @NonNull ImageView showTags,
      @NonNull AutoCompleteTextView tagTextInput, @NonNull ChipGroup tags,
      @NonNull ImageView textColor, @NonNull TextView textView1, @NonNull MaterialToolbar toolbar,
      @NonNull RecyclerView voiceNotes, @NonNull TextView wtf) {
    this.rootView = rootView;
    this.addTagBlock = addTagBlock;
    this.attach = attach;
    this.backgrSelector = backgrSelector;
    this.background = background;
    this.backgroundImage = backgroundImage;
    this.backgroundsRecyclerView = backgroundsRecyclerView;
    this.closeBtn = closeBtn;
    this.container = container;
    this.debug = debug;
    this.editor = editor;
    this.formatAlignCenter = formatAlignCenter;
    this.formatAlignLeft = formatAlignLeft;
    this.formatAlignRight = formatAlignRight;
    this.formatBold = formatBold;
    this.formatFont = formatFont;
    this.formatHeading = formatHeading;
    this.formatItalic = formatItalic;
    this.formatLink = formatLink;
    this.formatStrike = formatStrike;
    this.formatToolbar = formatToolbar;
    this.formatUnderline = formatUnderline;
    this.imagesPlaceholder = imagesPlaceholder;
    this.includeMapError = includeMapError;
    this.includeNoEntry = includeNoEntry;
    this.mapBlock = mapBlock;
    this.mapMode = mapMode;
    this.mood = mood;
    this.removeLocation = removeLocation;
    this.scrollView = scrollView;
    this.showTags = showTags;
    this.tagTextInput = tagTextInput;
    this.tags = tags;
    this.textColor = textColor;
    this.textView1 = textView1;
    this.toolbar = toolbar;
    this.voiceNotes = voiceNotes;
    this.wtf = wtf;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same CoordinatorLayout on every call; no new view is created here.
    return rootView;
  }

  @NonNull
  public static FrgEntryEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the returned tree is detached and the caller must
    // add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgEntryEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. A non-null parent is used only to build the
    // root's layout params, and the result is the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.frg_entry_edit, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a required view is missing the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Which id the error names depends on the order of the checks below. For example, if both attach
   * and debug are absent, the message names attach, because it is checked first.
   */
  @NonNull
  public static FrgEntryEditBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error message.
    int id;
    // The block ends with a return, so control reaches the code after it only through one of the
    // breaks.
    missingId: {
      id = R.id.addTagBlock;
      // findChildViewById is generic, and its result is cast to the variable's type on assignment.
      // A view of the wrong class under this id therefore throws ClassCastException instead of
      // yielding null.
      LinearLayout addTagBlock = ViewBindings.findChildViewById(rootView, id);
      if (addTagBlock == null) {
        break missingId;
      }

      id = R.id.attach;
      CheckableView attach = ViewBindings.findChildViewById(rootView, id);
      if (attach == null) {
        break missingId;
      }

      id = R.id.backgr_selector;
      ConstraintLayout backgrSelector = ViewBindings.findChildViewById(rootView, id);
      if (backgrSelector == null) {
        break missingId;
      }

      id = R.id.background;
      CheckableView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.background_image;
      // Any view class passes here, so only a missing id can fail this check.
      View backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.backgroundsRecyclerView;
      RecyclerView backgroundsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundsRecyclerView == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      ImageButton closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.debug;
      CheckableView debug = ViewBindings.findChildViewById(rootView, id);
      if (debug == null) {
        break missingId;
      }

      id = R.id.editor;
      AztecTextCustom editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.formatAlignCenter;
      CheckableView formatAlignCenter = ViewBindings.findChildViewById(rootView, id);
      if (formatAlignCenter == null) {
        break missingId;
      }

      id = R.id.formatAlignLeft;
      CheckableView formatAlignLeft = ViewBindings.findChildViewById(rootView, id);
      if (formatAlignLeft == null) {
        break missingId;
      }

      id = R.id.formatAlignRight;
      CheckableView formatAlignRight = ViewBindings.findChildViewById(rootView, id);
      if (formatAlignRight == null) {
        break missingId;
      }

      id = R.id.formatBold;
      CheckableView formatBold = ViewBindings.findChildViewById(rootView, id);
      if (formatBold == null) {
        break missingId;
      }

      id = R.id.formatFont;
      CheckableView formatFont = ViewBindings.findChildViewById(rootView, id);
      if (formatFont == null) {
        break missingId;
      }

      id = R.id.formatHeading;
      CheckableView formatHeading = ViewBindings.findChildViewById(rootView, id);
      if (formatHeading == null) {
        break missingId;
      }

      id = R.id.formatItalic;
      CheckableView formatItalic = ViewBindings.findChildViewById(rootView, id);
      if (formatItalic == null) {
        break missingId;
      }

      id = R.id.formatLink;
      CheckableView formatLink = ViewBindings.findChildViewById(rootView, id);
      if (formatLink == null) {
        break missingId;
      }

      id = R.id.formatStrike;
      CheckableView formatStrike = ViewBindings.findChildViewById(rootView, id);
      if (formatStrike == null) {
        break missingId;
      }

      id = R.id.formatToolbar;
      HorizontalScrollView formatToolbar = ViewBindings.findChildViewById(rootView, id);
      if (formatToolbar == null) {
        break missingId;
      }

      id = R.id.formatUnderline;
      CheckableView formatUnderline = ViewBindings.findChildViewById(rootView, id);
      if (formatUnderline == null) {
        break missingId;
      }

      id = R.id.imagesPlaceholder;
      FrameLayout imagesPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (imagesPlaceholder == null) {
        break missingId;
      }

      id = R.id.include_map_error;
      View includeMapError = ViewBindings.findChildViewById(rootView, id);
      if (includeMapError == null) {
        break missingId;
      }
      // Built only after the include's root has been found. Resolving the included layout's own
      // children is left to IncludeMapErrorBinding.bind.
      IncludeMapErrorBinding binding_includeMapError = IncludeMapErrorBinding.bind(includeMapError);

      id = R.id.include_no_entry;
      View includeNoEntry = ViewBindings.findChildViewById(rootView, id);
      if (includeNoEntry == null) {
        break missingId;
      }
      // Same pattern as the map-error include: the include root is found by the include tag's id,
      // and its inner views are bound by IncludeNoEntryBinding.bind.
      IncludeNoEntryBinding binding_includeNoEntry = IncludeNoEntryBinding.bind(includeNoEntry);

      id = R.id.map_block;
      FrameLayout mapBlock = ViewBindings.findChildViewById(rootView, id);
      if (mapBlock == null) {
        break missingId;
      }

      id = R.id.mapMode;
      ImageView mapMode = ViewBindings.findChildViewById(rootView, id);
      if (mapMode == null) {
        break missingId;
      }

      id = R.id.mood;
      CheckableView mood = ViewBindings.findChildViewById(rootView, id);
      if (mood == null) {
        break missingId;
      }

      id = R.id.removeLocation;
      ImageView removeLocation = ViewBindings.findChildViewById(rootView, id);
      if (removeLocation == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.showTags;
      ImageView showTags = ViewBindings.findChildViewById(rootView, id);
      if (showTags == null) {
        break missingId;
      }

      id = R.id.tagTextInput;
      AutoCompleteTextView tagTextInput = ViewBindings.findChildViewById(rootView, id);
      if (tagTextInput == null) {
        break missingId;
      }

      id = R.id.tags;
      ChipGroup tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.textColor;
      ImageView textColor = ViewBindings.findChildViewById(rootView, id);
      if (textColor == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.voiceNotes;
      RecyclerView voiceNotes = ViewBindings.findChildViewById(rootView, id);
      if (voiceNotes == null) {
        break missingId;
      }

      id = R.id.wtf;
      TextView wtf = ViewBindings.findChildViewById(rootView, id);
      if (wtf == null) {
        break missingId;
      }

      // The root cast comes last, so a root of another class throws ClassCastException only after
      // every child lookup has succeeded.
      return new FrgEntryEditBinding((CoordinatorLayout) rootView, addTagBlock, attach,
          backgrSelector, background, backgroundImage, backgroundsRecyclerView, closeBtn, container,
          debug, editor, formatAlignCenter, formatAlignLeft, formatAlignRight, formatBold,
          formatFont, formatHeading, formatItalic, formatLink, formatStrike, formatToolbar,
          formatUnderline, imagesPlaceholder, binding_includeMapError, binding_includeNoEntry,
          mapBlock, mapMode, mood, removeLocation, scrollView, showTags, tagTextInput, tags,
          textColor, textView1, toolbar, voiceNotes, wtf);
    }
    // Turns the numeric id back into its full resource name, e.g.
    // "ru.cynetra.safediary:id/attach", so the message names the view instead of a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Each break comes right after id is reassigned, so id here is always the id whose lookup
    // returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
