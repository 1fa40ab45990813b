/*
 * Holds typed references to the views of the R.layout.frg_settings layout, whose root is a
 * CoordinatorLayout. Both inflate overloads inflate that layout and hand its root to bind. bind
 * looks up each required child by its R.id value, then either builds the binding through the
 * private constructor or throws, naming the first ID it could not find. Callers reach each view
 * through the public final fields and the root through getRoot. Nothing is looked up again after
 * bind returns, so the fields keep the view objects found at bind time.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.cynetra.safediary.R;

public final class FrgSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and returned by getRoot. bind casts the view it
   * receives to CoordinatorLayout, so a root of any other class fails there with
   * ClassCastException, after all child lookups have already succeeded.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Set once from the TextView that bind finds under R.id.appVersion. Like every field here it is
   * final, so replacing that view in the hierarchy later does not update it, and holding the
   * binding keeps these view objects reachable.
   */
  @NonNull
  public final TextView appVersion;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView avatarText;

  /**
   * Each ConstraintLayout field is looked up by its own ID, and bind requires all of them, so
   * removing one from the layout makes bind throw rather than leave the field null.
   */
  @NonNull
  public final ConstraintLayout backup;

  @NonNull
  public final ConstraintLayout biometry;

  /**
   * Bound separately from the ConstraintLayout under R.id.biometry. The two IDs are checked
   * independently, so the layout must carry both, and a view under R.id.biometrySwitch that is not
   * a SwitchMaterial fails the implicit cast at its assignment in bind.
   */
  @NonNull
  public final SwitchMaterial biometrySwitch;

  @NonNull
  public final ConstraintLayout changePin;

  @NonNull
  public final ConstraintLayout checkForUpdates;

  @NonNull
  public final SwitchMaterial checkForUpdatesSwitch;

  /**
   * The only ScrollView field. bind does not check where in the tree it sits, only that a view
   * with R.id.container exists beneath the root and has this class.
   */
  @NonNull
  public final ScrollView container;

  @NonNull
  public final TextView currentLanguage;

  @NonNull
  public final TextView currentThemeName;

  @NonNull
  public final ConstraintLayout customizeReminder;

  @NonNull
  public final ConstraintLayout darkTheme;

  @NonNull
  public final TextView darkThemeState;

  @NonNull
  public final ConstraintLayout disableAds;

  @NonNull
  public final ConstraintLayout enablePin;

  @NonNull
  public final SwitchMaterial enablePinSwitch;

  @NonNull
  public final ConstraintLayout enableReminder;

  @NonNull
  public final SwitchMaterial enableReminderSwitch;

  @NonNull
  public final TextView experimental;

  @NonNull
  public final ConstraintLayout export;

  @NonNull
  public final ConstraintLayout font;

  @NonNull
  public final TextView fontState;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final ConstraintLayout language;

  @NonNull
  public final ImageView languageMenu;

  @NonNull
  public final ConstraintLayout logout;

  /**
   * The only EditText field. bind only checks that the view exists and has a matching class; it
   * reads and validates none of the text.
   */
  @NonNull
  public final EditText numberOfLines;

  @NonNull
  public final ConstraintLayout numberOfLinesItem;

  @NonNull
  public final TextView pinTimeout;

  /**
   * The only LinearLayout field. If the layout turns this view into another ViewGroup class, bind
   * fails with ClassCastException at the assignment instead of returning a binding.
   */
  @NonNull
  public final LinearLayout premium;

  @NonNull
  public final ConstraintLayout screenshot;

  @NonNull
  public final SwitchMaterial screenshotSwitch;

  @NonNull
  public final ConstraintLayout showAttachements;

  @NonNull
  public final SwitchMaterial showAttachementsSwitch;

  @NonNull
  public final ConstraintLayout showMood;

  @NonNull
  public final SwitchMaterial showMoodSwitch;

  @NonNull
  public final TextView signInSubTitle;

  @NonNull
  public final TextView signInTitle;

  @NonNull
  public final ConstraintLayout sync;

  /**
   * The textViewSubTitle and textViewTitle fields follow the string order of their names, so
   * textViewSubTitle12 comes before textViewSubTitle2. bind checks them in the same order, and
   * that order decides which ID the error message names when several are missing.
   */
  @NonNull
  public final TextView textViewSubTitle;

  @NonNull
  public final TextView textViewSubTitle1;

  @NonNull
  public final TextView textViewSubTitle12;

  @NonNull
  public final TextView textViewSubTitle13;

  @NonNull
  public final TextView textViewSubTitle14;

  @NonNull
  public final TextView textViewSubTitle17;

  @NonNull
  public final TextView textViewSubTitle2;

  @NonNull
  public final TextView textViewSubTitle3;

  @NonNull
  public final TextView textViewSubTitle4;

  @NonNull
  public final TextView textViewSubTitle7;

  /**
   * Example of that order: if both R.id.textViewTitle2 and R.id.textViewTitle10 were absent, bind
   * would stop at textViewTitle10, which it checks first, and only that ID would appear in the
   * exception.
   */
  @NonNull
  public final TextView textViewTitle1;

  @NonNull
  public final TextView textViewTitle10;

  @NonNull
  public final TextView textViewTitle11;

  @NonNull
  public final TextView textViewTitle12;

  @NonNull
  public final TextView textViewTitle13;

  @NonNull
  public final TextView textViewTitle14;

  @NonNull
  public final TextView textViewTitle15;

  @NonNull
  public final TextView textViewTitle16;

  @NonNull
  public final TextView textViewTitle17;

  @NonNull
  public final TextView textViewTitle18;

  @NonNull
  public final TextView textViewTitle19;

  @NonNull
  public final TextView textViewTitle2;

  @NonNull
  public final TextView textViewTitle20;

  @NonNull
  public final TextView textViewTitle3;

  @NonNull
  public final TextView textViewTitle4;

  @NonNull
  public final TextView textViewTitle5;

  @NonNull
  public final TextView textViewTitle6;

  @NonNull
  public final TextView textViewTitle7;

  @NonNull
  public final TextView textViewTitle8;

  @NonNull
  public final TextView textViewTitle9;

  @NonNull
  public final ConstraintLayout themeSettings;

  @NonNull
  public final ConstraintLayout timeOut;

  /**
   * The only MaterialToolbar field. A view under R.id.toolbar of another class fails the implicit
   * cast in bind rather than being reported as missing.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ConstraintLayout toolbarStyle;

  /**
   * Private so that only bind can create a binding. All arguments are positional and many share
   * the type TextView, so their order here must match the call at the end of bind exactly;
   * swapping two TextView arguments still compiles but binds the wrong views to the fields.
   */
  private FrgSettingsBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView appVersion,
      @NonNull ImageView avatar, @NonNull TextView avatarText, @NonNull ConstraintLayout backup,
      @NonNull ConstraintLayout biometry, @NonNull SwitchMaterial biometrySwitch,
      @NonNull ConstraintLayout changePin, @NonNull ConstraintLayout checkForUpdates,
      @NonNull SwitchMaterial checkForUpdatesSwitch, @NonNull ScrollView container,
      @NonNull TextView currentLanguage, @NonNull TextView currentThemeName,
      @NonNull ConstraintLayout customizeReminder, @NonNull ConstraintLayout darkTheme,
      @NonNull TextView darkThemeState, @NonNull ConstraintLayout disableAds,
      @NonNull ConstraintLayout enablePin, @NonNull SwitchMaterial enablePinSwitch,
      @NonNull ConstraintLayout enableReminder, @NonNull SwitchMaterial enableReminderSwitch,
      @NonNull TextView experimental, @NonNull ConstraintLayout export,
      @NonNull ConstraintLayout font, @NonNull TextView fontState,
      @NonNull FrameLayout frameLayout, @NonNull ConstraintLayout language,
      @NonNull ImageView languageMenu, @NonNull ConstraintLayout logout,
      @NonNull EditText numberOfLines, @NonNull ConstraintLayout numberOfLinesItem,
      @NonNull TextView pinTimeout, @NonNull LinearLayout premium,
      @NonNull ConstraintLayout screenshot, @NonNull SwitchMaterial screenshotSwitch,
      @NonNull ConstraintLayout showAttachements, @NonNull SwitchMaterial showAttachementsSwitch,
      @NonNull ConstraintLayout showMood, @NonNull SwitchMaterial showMoodSwitch,
      @NonNull TextView signInSubTitle, @NonNull TextView signInTitle, @NonNull ConstraintLayout sync,
      @NonNull TextView textViewSubTitle, @NonNull TextView textViewSubTitle1,
      @NonNull TextView textViewSubTitle12, @NonNull TextView textViewSubTitle13,
      @NonNull TextView textViewSubTitle14, @NonNull TextView textViewSubTitle17,
      @NonNull TextView textViewSubTitle2, @NonNull TextView textViewSubTitle3,
      @NonNull TextView textViewSubTitle4, @NonNull TextView textViewSubTitle7,
      @NonNull TextView textViewTitle1, @NonNull TextView textViewTitle10,
      @NonNull TextView textViewTitle11, @NonNull TextView textViewTitle12,
      @NonNull TextView textViewTitle13, @NonNull TextView textViewTitle14,
      @NonNull TextView textViewTitle15, @NonNull TextView textViewTitle16,
      @NonNull TextView textViewTitle17, @NonNull TextView textViewTitle18,
      @NonNull TextView textViewTitle19, @NonNull TextView textViewTitle2,
      @NonNull TextView textViewTitle20, @NonNull TextView textViewTitle3,
      @NonNull TextView textViewTitle4, @NonNull TextView textViewTitle5,
      @NonNull TextView textViewTitle6, @NonNull TextView textViewTitle7,
      @NonNull TextView textViewTitle8, @NonNull TextView textViewTitle9,
      @NonNull ConstraintLayout themeSettings, @NonNull ConstraintLayout timeOut,
      @NonNull MaterialToolbar toolbar, @NonNull ConstraintLayout toolbarStyle) {
    // Plain stores with no checks. The non-null guarantee comes from the null tests in bind, not
    // from this constructor.
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.avatar = avatar;
    this.avatarText = avatarText;
    this.backup = backup;
    this.biometry = biometry;
    this.biometrySwitch = biometrySwitch;
    this.changePin = changePin;
    this.checkForUpdates = checkForUpdates;
    this.checkForUpdatesSwitch = checkForUpdatesSwitch;
    this.container = container;
    this.currentLanguage = currentLanguage;
    this.currentThemeName = currentThemeName;
    this.customizeReminder = customizeReminder;
    this.darkTheme = darkTheme;
    this.darkThemeState = darkThemeState;
    this.disableAds = disableAds;
    this.enablePin = enablePin;
    this.enablePinSwitch = enablePinSwitch;
    this.enableReminder = enableReminder;
    this.enableReminderSwitch = enableReminderSwitch;
    this.experimental = experimental;
    this.export = export;
    this.font = font;
    this.fontState = fontState;
    this.frameLayout = frameLayout;
    this.language = language;
    this.languageMenu = languageMenu;
    this.logout = logout;
    this.numberOfLines = numberOfLines;
    this.numberOfLinesItem = numberOfLinesItem;
    this.pinTimeout = pinTimeout;
    this.premium = premium;
    this.screenshot = screenshot;
    this.screenshotSwitch = screenshotSwitch;
    this.showAttachements = showAttachements;
    this.showAttachementsSwitch = showAttachementsSwitch;
    this.showMood = showMood;
    this.showMoodSwitch = showMoodSwitch;
    this.signInSubTitle = signInSubTitle;
    this.signInTitle = signInTitle;
    this.sync = sync;
    this.textViewSubTitle = textViewSubTitle;
    this.textViewSubTitle1 = textViewSubTitle1;
    this.textViewSubTitle12 = textViewSubTitle12;
    this.textViewSubTitle13 = textViewSubTitle13;
    this.textViewSubTitle14 = textViewSubTitle14;
    this.textViewSubTitle17 = textViewSubTitle17;
    this.textViewSubTitle2 = textViewSubTitle2;
    this.textViewSubTitle3 = textViewSubTitle3;
    this.textViewSubTitle4 = textViewSubTitle4;
    this.textViewSubTitle7 = textViewSubTitle7;
    this.textViewTitle1 = textViewTitle1;
    this.textViewTitle10 = textViewTitle10;
    this.textViewTitle11 = textViewTitle11;
    this.textViewTitle12 = textViewTitle12;
    this.textViewTitle13 = textViewTitle13;
    this.textViewTitle14 = textViewTitle14;
    this.textViewTitle15 = textViewTitle15;
    this.textViewTitle16 = textViewTitle16;
    this.textViewTitle17 = textViewTitle17;
    this.textViewTitle18 = textViewTitle18;
    this.textViewTitle19 = textViewTitle19;
    this.textViewTitle2 = textViewTitle2;
    this.textViewTitle20 = textViewTitle20;
    this.textViewTitle3 = textViewTitle3;
    this.textViewTitle4 = textViewTitle4;
    this.textViewTitle5 = textViewTitle5;
    this.textViewTitle6 = textViewTitle6;
    this.textViewTitle7 = textViewTitle7;
    this.textViewTitle8 = textViewTitle8;
    this.textViewTitle9 = textViewTitle9;
    this.themeSettings = themeSettings;
    this.timeOut = timeOut;
    this.toolbar = toolbar;
    this.toolbarStyle = toolbarStyle;
  }

  /**
   * Returns the same CoordinatorLayout that bind received, with a narrower return type than the
   * View declared by ViewBinding, so callers get CoordinatorLayout methods without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for when no parent is known. The root comes back detached, and the
   * inflater has no parent to build the root's layout parameters from.
   */
  @NonNull
  public static FrgSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, the one combination in which the null parent
    // is never dereferenced.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and binds in one step. When attachToParent is true, parent must be non-null, because
   * the view is added with parent.addView and a null parent throws NullPointerException there.
   */
  @NonNull
  public static FrgSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching. With true, LayoutInflater.inflate
    // returns the parent rather than the layout's root, and bind needs the root CoordinatorLayout.
    // Passing parent still lets the inflater create the root's layout parameters from it.
    View root = inflater.inflate(R.layout.frg_settings, parent, false);
    if (attachToParent) {
      // addView without explicit parameters keeps the layout parameters the inflater set on root
      // from parent. Because this happens before bind, a view that later fails in bind is already
      // attached.
      parent.addView(root);
    }
    // Any missing view surfaces from bind as NullPointerException, so both inflate overloads can
    // throw it too.
    return bind(root);
  }

  /**
   * Accepts a view inflated elsewhere, as long as it is a CoordinatorLayout containing every
   * required ID. Nothing is cached, so each call repeats all lookups and returns a new binding.
   */
  @NonNull
  public static FrgSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the value it holds at a break is still readable
    // by the error path after the block.
    int id;
    // Labeled block used as a forward jump: each failed lookup breaks to the code after the block
    // and skips the return. The label and the later String variable share the name missingId,
    // which Java allows because labels and variables live in separate namespaces.
    missingId: {
      // id is assigned before each lookup, never after, so at any break it holds exactly the ID
      // that was not found.
      id = R.id.appVersion;
      // findChildViewById is generic in its return type, so the result is cast to TextView at this
      // assignment. A view with this ID but another class throws ClassCastException here instead
      // of being treated as missing.
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        // Stops at the first missing view and examines no later IDs, so the message reports one ID
        // even when several are absent.
        break missingId;
      }

      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarText;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.backup;
      ConstraintLayout backup = ViewBindings.findChildViewById(rootView, id);
      if (backup == null) {
        break missingId;
      }

      id = R.id.biometry;
      ConstraintLayout biometry = ViewBindings.findChildViewById(rootView, id);
      if (biometry == null) {
        break missingId;
      }

      id = R.id.biometrySwitch;
      SwitchMaterial biometrySwitch = ViewBindings.findChildViewById(rootView, id);
      if (biometrySwitch == null) {
        break missingId;
      }

      id = R.id.changePin;
      ConstraintLayout changePin = ViewBindings.findChildViewById(rootView, id);
      if (changePin == null) {
        break missingId;
      }

      id = R.id.checkForUpdates;
      ConstraintLayout checkForUpdates = ViewBindings.findChildViewById(rootView, id);
      if (checkForUpdates == null) {
        break missingId;
      }

      id = R.id.checkForUpdatesSwitch;
      SwitchMaterial checkForUpdatesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (checkForUpdatesSwitch == null) {
        break missingId;
      }

      id = R.id.container;
      ScrollView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.currentLanguage;
      TextView currentLanguage = ViewBindings.findChildViewById(rootView, id);
      if (currentLanguage == null) {
        break missingId;
      }

      id = R.id.currentThemeName;
      TextView currentThemeName = ViewBindings.findChildViewById(rootView, id);
      if (currentThemeName == null) {
        break missingId;
      }

      id = R.id.customizeReminder;
      ConstraintLayout customizeReminder = ViewBindings.findChildViewById(rootView, id);
      if (customizeReminder == null) {
        break missingId;
      }

      id = R.id.darkTheme;
      ConstraintLayout darkTheme = ViewBindings.findChildViewById(rootView, id);
      if (darkTheme == null) {
        break missingId;
      }

      id = R.id.darkThemeState;
      TextView darkThemeState = ViewBindings.findChildViewById(rootView, id);
      if (darkThemeState == null) {
        break missingId;
      }

      id = R.id.disableAds;
      ConstraintLayout disableAds = ViewBindings.findChildViewById(rootView, id);
      if (disableAds == null) {
        break missingId;
      }

      id = R.id.enablePin;
      ConstraintLayout enablePin = ViewBindings.findChildViewById(rootView, id);
      if (enablePin == null) {
        break missingId;
      }

      id = R.id.enablePinSwitch;
      SwitchMaterial enablePinSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enablePinSwitch == null) {
        break missingId;
      }

      id = R.id.enableReminder;
      ConstraintLayout enableReminder = ViewBindings.findChildViewById(rootView, id);
      if (enableReminder == null) {
        break missingId;
      }

      id = R.id.enableReminderSwitch;
      SwitchMaterial enableReminderSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enableReminderSwitch == null) {
        break missingId;
      }

      id = R.id.experimental;
      TextView experimental = ViewBindings.findChildViewById(rootView, id);
      if (experimental == null) {
        break missingId;
      }

      id = R.id.export;
      ConstraintLayout export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.font;
      ConstraintLayout font = ViewBindings.findChildViewById(rootView, id);
      if (font == null) {
        break missingId;
      }

      id = R.id.fontState;
      TextView fontState = ViewBindings.findChildViewById(rootView, id);
      if (fontState == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.language;
      ConstraintLayout language = ViewBindings.findChildViewById(rootView, id);
      if (language == null) {
        break missingId;
      }

      id = R.id.languageMenu;
      ImageView languageMenu = ViewBindings.findChildViewById(rootView, id);
      if (languageMenu == null) {
        break missingId;
      }

      id = R.id.logout;
      ConstraintLayout logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      // The cast happens at this assignment, so an EditText subclass under this ID is accepted and
      // any other view class is not.
      id = R.id.numberOfLines;
      EditText numberOfLines = ViewBindings.findChildViewById(rootView, id);
      if (numberOfLines == null) {
        break missingId;
      }

      id = R.id.numberOfLinesItem;
      ConstraintLayout numberOfLinesItem = ViewBindings.findChildViewById(rootView, id);
      if (numberOfLinesItem == null) {
        break missingId;
      }

      id = R.id.pinTimeout;
      TextView pinTimeout = ViewBindings.findChildViewById(rootView, id);
      if (pinTimeout == null) {
        break missingId;
      }

      id = R.id.premium;
      LinearLayout premium = ViewBindings.findChildViewById(rootView, id);
      if (premium == null) {
        break missingId;
      }

      id = R.id.screenshot;
      ConstraintLayout screenshot = ViewBindings.findChildViewById(rootView, id);
      if (screenshot == null) {
        break missingId;
      }

      id = R.id.screenshotSwitch;
      SwitchMaterial screenshotSwitch = ViewBindings.findChildViewById(rootView, id);
      if (screenshotSwitch == null) {
        break missingId;
      }

      id = R.id.showAttachements;
      ConstraintLayout showAttachements = ViewBindings.findChildViewById(rootView, id);
      if (showAttachements == null) {
        break missingId;
      }

      id = R.id.showAttachementsSwitch;
      SwitchMaterial showAttachementsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showAttachementsSwitch == null) {
        break missingId;
      }

      // Trace for a missing view: if R.id.showMood is absent, the lookup returns null and id still
      // holds R.id.showMood. The break skips everything down to the return, and the message reads
      // "Missing required view with ID:" followed by a name of the form package:id/showMood.
      id = R.id.showMood;
      ConstraintLayout showMood = ViewBindings.findChildViewById(rootView, id);
      if (showMood == null) {
        break missingId;
      }

      id = R.id.showMoodSwitch;
      SwitchMaterial showMoodSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showMoodSwitch == null) {
        break missingId;
      }

      id = R.id.signInSubTitle;
      TextView signInSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (signInSubTitle == null) {
        break missingId;
      }

      id = R.id.signInTitle;
      TextView signInTitle = ViewBindings.findChildViewById(rootView, id);
      if (signInTitle == null) {
        break missingId;
      }

      id = R.id.sync;
      ConstraintLayout sync = ViewBindings.findChildViewById(rootView, id);
      if (sync == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle;
      TextView textViewSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle1;
      TextView textViewSubTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle1 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle12;
      TextView textViewSubTitle12 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle12 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle13;
      TextView textViewSubTitle13 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle13 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle14;
      TextView textViewSubTitle14 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle14 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle17;
      TextView textViewSubTitle17 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle17 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle2;
      TextView textViewSubTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle2 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle3;
      TextView textViewSubTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle3 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle4;
      TextView textViewSubTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle4 == null) {
        break missingId;
      }

      id = R.id.textViewSubTitle7;
      TextView textViewSubTitle7 = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubTitle7 == null) {
        break missingId;
      }

      id = R.id.textViewTitle1;
      TextView textViewTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle1 == null) {
        break missingId;
      }

      id = R.id.textViewTitle10;
      TextView textViewTitle10 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle10 == null) {
        break missingId;
      }

      id = R.id.textViewTitle11;
      TextView textViewTitle11 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle11 == null) {
        break missingId;
      }

      id = R.id.textViewTitle12;
      TextView textViewTitle12 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle12 == null) {
        break missingId;
      }

      id = R.id.textViewTitle13;
      TextView textViewTitle13 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle13 == null) {
        break missingId;
      }

      id = R.id.textViewTitle14;
      TextView textViewTitle14 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle14 == null) {
        break missingId;
      }

      id = R.id.textViewTitle15;
      TextView textViewTitle15 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle15 == null) {
        break missingId;
      }

      id = R.id.textViewTitle16;
      TextView textViewTitle16 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle16 == null) {
        break missingId;
      }

      id = R.id.textViewTitle17;
      TextView textViewTitle17 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle17 == null) {
        break missingId;
      }

      id = R.id.textViewTitle18;
      TextView textViewTitle18 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle18 == null) {
        break missingId;
      }

      id = R.id.textViewTitle19;
      TextView textViewTitle19 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle19 == null) {
        break missingId;
      }

      // textViewTitle2 is checked after textViewTitle19 and before textViewTitle20, matching the
      // string order of the names.
      id = R.id.textViewTitle2;
      TextView textViewTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle2 == null) {
        break missingId;
      }

      id = R.id.textViewTitle20;
      TextView textViewTitle20 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle20 == null) {
        break missingId;
      }

      id = R.id.textViewTitle3;
      TextView textViewTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle3 == null) {
        break missingId;
      }

      id = R.id.textViewTitle4;
      TextView textViewTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle4 == null) {
        break missingId;
      }

      id = R.id.textViewTitle5;
      TextView textViewTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle5 == null) {
        break missingId;
      }

      id = R.id.textViewTitle6;
      TextView textViewTitle6 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle6 == null) {
        break missingId;
      }

      id = R.id.textViewTitle7;
      TextView textViewTitle7 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle7 == null) {
        break missingId;
      }

      id = R.id.textViewTitle8;
      TextView textViewTitle8 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle8 == null) {
        break missingId;
      }

      id = R.id.textViewTitle9;
      TextView textViewTitle9 = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle9 == null) {
        break missingId;
      }

      id = R.id.themeSettings;
      ConstraintLayout themeSettings = ViewBindings.findChildViewById(rootView, id);
      if (themeSettings == null) {
        break missingId;
      }

      id = R.id.timeOut;
      ConstraintLayout timeOut = ViewBindings.findChildViewById(rootView, id);
      if (timeOut == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Last required lookup. Reaching the return below means every earlier check passed, which is
      // what makes all constructor arguments non-null.
      id = R.id.toolbarStyle;
      ConstraintLayout toolbarStyle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarStyle == null) {
        break missingId;
      }

      // rootView is cast only here, after all lookups. A root of the wrong class that still
      // contains every ID therefore fails with ClassCastException rather than with the
      // missing-view message.
      return new FrgSettingsBinding((CoordinatorLayout) rootView, appVersion, avatar, avatarText,
          backup, biometry, biometrySwitch, changePin, checkForUpdates, checkForUpdatesSwitch,
          container, currentLanguage, currentThemeName, customizeReminder, darkTheme, darkThemeState,
          disableAds, enablePin, enablePinSwitch, enableReminder, enableReminderSwitch, experimental,
          export, font, fontState, frameLayout, language, languageMenu, logout, numberOfLines,
          numberOfLinesItem, pinTimeout, premium, screenshot, screenshotSwitch, showAttachements,
          showAttachementsSwitch, showMood, showMoodSwitch, signInSubTitle, signInTitle, sync,
          textViewSubTitle, textViewSubTitle1, textViewSubTitle12, textViewSubTitle13,
          textViewSubTitle14, textViewSubTitle17, textViewSubTitle2, textViewSubTitle3,
          textViewSubTitle4, textViewSubTitle7, textViewTitle1, textViewTitle10, textViewTitle11,
          textViewTitle12, textViewTitle13, textViewTitle14, textViewTitle15, textViewTitle16,
          textViewTitle17, textViewTitle18, textViewTitle19, textViewTitle2, textViewTitle20,
          textViewTitle3, textViewTitle4, textViewTitle5, textViewTitle6, textViewTitle7,
          textViewTitle8, textViewTitle9, themeSettings, timeOut, toolbar, toolbarStyle);
    }
    // Reached only through a break, so id is the first missing ID. getResourceName turns the
    // integer into its package:type/entry form, so the message shows a readable name rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and of both inflate overloads are not
    // forced to catch it. concat builds the message without a format string.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
