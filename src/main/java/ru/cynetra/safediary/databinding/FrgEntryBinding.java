/*
 * Binds the views of the frg_entry layout, including two nested layouts pulled in by include tags,
 * to typed final fields under a CoordinatorLayout root. inflate creates the layout and passes its
 * root to bind; bind resolves plain views by id and, for each include, finds the included root and
 * passes it to that layout's own binding class. Lookups follow a fixed order and the first missing
 * id stops the process with a NullPointerException, so an instance only exists when every required
 * view and both includes were found.
 */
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;

import ru.cynetra.safediary.R;

/**
 * All fields are final and come from a single tree, so an instance refers to one inflated screen;
 * the two include fields are bindings, not views.
 */
public final class FrgEntryBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final FrameLayout imagesPlaceholder;

  /**
   * Holds the object IncludeMapErrorBinding.bind returned for the view found under
   * include_map_error, rather than that view itself.
   */
  @NonNull
  public final IncludeMapErrorBinding includeMapError;

  /**
   * Like includeMapError, a binding object built in bind from the view found under
   * include_no_entry.
   */
  @NonNull
  public final IncludeNoEntryBinding includeNoEntry;

  @NonNull
  public final FrameLayout mapBlock;

  @NonNull
  public final LinearLayout nextEntryBlock;

  @NonNull
  public final ImageView nextEntryBlockIcon;

  @NonNull
  public final TextView nextEntryBlockText;

  @NonNull
  public final LinearLayout prevEntryBlock;

  @NonNull
  public final ImageView prevEntryBlockIcon;

  @NonNull
  public final TextView prevEntryBlockText;

  @NonNull
  public final NestedScrollView2 scrollView;

  @NonNull
  public final ChipGroup tags;

  @NonNull
  public final TextView text;

  @NonNull
  public final ImageView toggleMapScrolling;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final RecyclerView voiceNotes;

  /**
   * Called only from bind once every lookup succeeded, so every view argument is non-null.
   */
  private FrgEntryBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout content,
      @NonNull FrameLayout imagesPlaceholder, @NonNull IncludeMapErrorBinding includeMapError,
      @NonNull IncludeNoEntryBinding includeNoEntry, @NonNull FrameLayout mapBlock,
      @NonNull LinearLayout nextEntryBlock, @NonNull ImageView nextEntryBlockIcon,
      @NonNull TextView nextEntryBlockText, @NonNull LinearLayout prevEntryBlock,
      @NonNull ImageView prevEntryBlockIcon, @NonNull TextView prevEntryBlockText,
      @NonNull NestedScrollView2 scrollView, @NonNull ChipGroup tags, @NonNull TextView text,
      @NonNull ImageView toggleMapScrolling, @NonNull MaterialToolbar toolbar,
      @NonNull RecyclerView voiceNotes) {
    this.rootView = rootView;
    this.content = content;
    this.imagesPlaceholder = imagesPlaceholder;
    this.includeMapError = includeMapError;
    this.includeNoEntry = includeNoEntry;
    this.mapBlock = mapBlock;
    this.nextEntryBlock = nextEntryBlock;
    this.nextEntryBlockIcon = nextEntryBlockIcon;
    this.nextEntryBlockText = nextEntryBlockText;
    this.prevEntryBlock = prevEntryBlock;
    this.prevEntryBlockIcon = prevEntryBlockIcon;
    this.prevEntryBlockText = prevEntryBlockText;
    this.scrollView = scrollView;
    this.tags = tags;
    this.text = text;
    this.toggleMapScrolling = toggleMapScrolling;
    this.toolbar = toolbar;
    this.voiceNotes = voiceNotes;
  }

  /**
   * Returns the root passed to bind; the views of the two includes were found below it as well.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrgEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrgEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root; parent only contributes
    // layout parameters, and attachToParent then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.frg_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that already contains this layout; missing ids end in
   * NullPointerException, and a root that is not a CoordinatorLayout fails at the final cast.
   */
  @NonNull
  public static FrgEntryBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Order matters for reporting: if map_block and voiceNotes were both absent, the message would
    // name map_block, which is checked first.
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.imagesPlaceholder;
      FrameLayout imagesPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (imagesPlaceholder == null) {
        break missingId;
      }

      id = R.id.include_map_error;
      // Fetched as a plain View because its concrete type is left to the include's binding class.
      View includeMapError = ViewBindings.findChildViewById(rootView, id);
      if (includeMapError == null) {
        break missingId;
      }
      // Binding the include happens before the remaining lookups, so anything this call throws
      // surfaces ahead of checks on later ids.
      IncludeMapErrorBinding binding_includeMapError = IncludeMapErrorBinding.bind(includeMapError);

      id = R.id.include_no_entry;
      View includeNoEntry = ViewBindings.findChildViewById(rootView, id);
      if (includeNoEntry == null) {
        break missingId;
      }
      // Same pattern as the map-error include: the located view is handed to
      // IncludeNoEntryBinding.bind and its result is what the field stores.
      IncludeNoEntryBinding binding_includeNoEntry = IncludeNoEntryBinding.bind(includeNoEntry);

      id = R.id.map_block;
      FrameLayout mapBlock = ViewBindings.findChildViewById(rootView, id);
      if (mapBlock == null) {
        break missingId;
      }

      id = R.id.nextEntryBlock;
      LinearLayout nextEntryBlock = ViewBindings.findChildViewById(rootView, id);
      if (nextEntryBlock == null) {
        break missingId;
      }

      id = R.id.nextEntryBlockIcon;
      ImageView nextEntryBlockIcon = ViewBindings.findChildViewById(rootView, id);
      if (nextEntryBlockIcon == null) {
        break missingId;
      }

      id = R.id.nextEntryBlockText;
      TextView nextEntryBlockText = ViewBindings.findChildViewById(rootView, id);
      if (nextEntryBlockText == null) {
        break missingId;
      }

      id = R.id.prevEntryBlock;
      LinearLayout prevEntryBlock = ViewBindings.findChildViewById(rootView, id);
      if (prevEntryBlock == null) {
        break missingId;
      }

      id = R.id.prevEntryBlockIcon;
      ImageView prevEntryBlockIcon = ViewBindings.findChildViewById(rootView, id);
      if (prevEntryBlockIcon == null) {
        break missingId;
      }

      id = R.id.prevEntryBlockText;
      TextView prevEntryBlockText = ViewBindings.findChildViewById(rootView, id);
      if (prevEntryBlockText == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView2 scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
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

      id = R.id.toggleMapScrolling;
      ImageView toggleMapScrolling = ViewBindings.findChildViewById(rootView, id);
      if (toggleMapScrolling == null) {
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

      // Every required id resolved; the root is cast to CoordinatorLayout only now, so a wrong
      // root type shows up after all lookups pass.
      return new FrgEntryBinding((CoordinatorLayout) rootView, content, imagesPlaceholder,
          binding_includeMapError, binding_includeNoEntry, mapBlock, nextEntryBlock,
          nextEntryBlockIcon, nextEntryBlockText, prevEntryBlock, prevEntryBlockIcon,
          prevEntryBlockText, scrollView, tags, text, toggleMapScrolling, toolbar, voiceNotes);
    }
    // id is the one whose lookup came back null, turned into its full resource name so the message
    // identifies the absent view or include.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
