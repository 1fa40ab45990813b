/*
 * Exposes the frg_pin layout's views, rooted at a ConstraintLayout, as typed fields: ten digit
 * keys, delete and pinBtnBiometr image keys, a PasswordTextView, title texts, a forgotPwd text and
 * layout views. Either inflate method inflates the layout and hands it to bind. bind looks up all
 * twenty-two children in a fixed order, and the first one missing aborts with a
 * NullPointerException carrying its resource name. Every field of a returned instance is therefore
 * non-null and refers to a view inside the inflated tree.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;
import ru.cynetra.safediary.fragments.views.PasswordTextView;

public final class FrgPinBinding implements ViewBinding {
    @NonNull private final ConstraintLayout rootView;

    /**
     * Typed as a FrameLayout despite its name; the ConstraintLayout is the root, reached through
     * getRoot.
     */
    @NonNull public final FrameLayout constraintLayout;

    /**
     * Typed as a plain View, so any view class under the divider id passes the lookup.
     */
    @NonNull public final View divider;

    @NonNull public final TextView forgotPwd;

    /**
     * A Guideline is a view inside the ConstraintLayout, so it is found by id like any other
     * child.
     */
    @NonNull public final Guideline guideline;

    @NonNull public final ImageView imageView;

    @NonNull public final LinearLayout linearLayout;

    @NonNull public final PasswordTextView password;

    /**
     * Each digit field pinBtn0 to pinBtn9 is bound to the id with the same digit, pin_btn_0 to
     * pin_btn_9.
     */
    @NonNull public final TextView pinBtn0;

    @NonNull public final TextView pinBtn1;

    @NonNull public final TextView pinBtn2;

    @NonNull public final TextView pinBtn3;

    @NonNull public final TextView pinBtn4;

    @NonNull public final TextView pinBtn5;

    @NonNull public final TextView pinBtn6;

    @NonNull public final TextView pinBtn7;

    @NonNull public final TextView pinBtn8;

    @NonNull public final TextView pinBtn9;

    /**
     * pinBtnBiometr and pinBtnDelete are ImageViews, unlike the TextView digit keys, so code
     * handling all keys together must deal with both types.
     */
    @NonNull public final ImageView pinBtnBiometr;

    @NonNull public final ImageView pinBtnDelete;

    @NonNull public final TextView subTitle;

    @NonNull public final TextView title;

    @NonNull public final AppCompatImageView toolbarImage;

    /**
     * Private, with bind as the only caller. Thirteen TextView parameters sit side by side, so
     * swapping two in the call would compile and bind fields to the wrong views.
     */
    private FrgPinBinding(@NonNull ConstraintLayout rootView,
        @NonNull FrameLayout constraintLayout, @NonNull View divider,
        @NonNull TextView forgotPwd, @NonNull Guideline guideline, @NonNull ImageView imageView,
        @NonNull LinearLayout linearLayout, @NonNull PasswordTextView password,
        @NonNull TextView pinBtn0, @NonNull TextView pinBtn1, @NonNull TextView pinBtn2,
        @NonNull TextView pinBtn3, @NonNull TextView pinBtn4, @NonNull TextView pinBtn5,
        @NonNull TextView pinBtn6, @NonNull TextView pinBtn7, @NonNull TextView pinBtn8,
        @NonNull TextView pinBtn9, @NonNull ImageView pinBtnBiometr,
        @NonNull ImageView pinBtnDelete, @NonNull TextView subTitle, @NonNull TextView title,
        @NonNull AppCompatImageView toolbarImage) {
        this.rootView = rootView;
        this.constraintLayout = constraintLayout;
        this.divider = divider;
        this.forgotPwd = forgotPwd;
        this.guideline = guideline;
        this.imageView = imageView;
        this.linearLayout = linearLayout;
        this.password = password;
        this.pinBtn0 = pinBtn0;
        this.pinBtn1 = pinBtn1;
        this.pinBtn2 = pinBtn2;
        this.pinBtn3 = pinBtn3;
        this.pinBtn4 = pinBtn4;
        this.pinBtn5 = pinBtn5;
        this.pinBtn6 = pinBtn6;
        this.pinBtn7 = pinBtn7;
        this.pinBtn8 = pinBtn8;
        this.pinBtn9 = pinBtn9;
        this.pinBtnBiometr = pinBtnBiometr;
        this.pinBtnDelete = pinBtnDelete;
        this.subTitle = subTitle;
        this.title = title;
        this.toolbarImage = toolbarImage;
    }

    /**
     * Returns the root ConstraintLayout; after the one-argument inflate the caller must attach it.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FrgPinBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null for the addView call. The view is added
     * before bind, so it stays in the parent if bind throws.
     */
    @NonNull
    public static FrgPinBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.frg_pin, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in declaration order and stop at the first miss. For example, if pin_btn_5 is
     * absent while pin_btn_0 to pin_btn_4 exist, the error names pin_btn_5, and later ids such as
     * pin_btn_delete are never checked.
     */
    @NonNull
    public static FrgPinBinding bind(@NonNull View rootView) {
        // Breaks out of the block with the id of the first missing view.
        int id;
        // Reaching the return inside this block is the only way out without throwing; each break
        // carries the failed id to the message code below.
        missingId: {
            id = R.id.constraintLayout;
            // The found view is cast to FrameLayout on assignment, so a view of another class
            // under this id throws ClassCastException here, not the missing-view error.
            FrameLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
            if (constraintLayout == null) {
                break missingId;
            }

            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.forgotPwd;
            TextView forgotPwd = ViewBindings.findChildViewById(rootView, id);
            if (forgotPwd == null) {
                break missingId;
            }

            id = R.id.guideline;
            Guideline guideline = ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.linearLayout;
            LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
            if (linearLayout == null) {
                break missingId;
            }

            id = R.id.password;
            PasswordTextView password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            // Underscore-separated resource names become camel-case fields, so pin_btn_0 becomes
            // pinBtn0.
            id = R.id.pin_btn_0;
            TextView pinBtn0 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn0 == null) {
                break missingId;
            }

            id = R.id.pin_btn_1;
            TextView pinBtn1 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn1 == null) {
                break missingId;
            }

            id = R.id.pin_btn_2;
            TextView pinBtn2 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn2 == null) {
                break missingId;
            }

            id = R.id.pin_btn_3;
            TextView pinBtn3 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn3 == null) {
                break missingId;
            }

            id = R.id.pin_btn_4;
            TextView pinBtn4 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn4 == null) {
                break missingId;
            }

            id = R.id.pin_btn_5;
            TextView pinBtn5 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn5 == null) {
                break missingId;
            }

            id = R.id.pin_btn_6;
            TextView pinBtn6 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn6 == null) {
                break missingId;
            }

            id = R.id.pin_btn_7;
            TextView pinBtn7 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn7 == null) {
                break missingId;
            }

            id = R.id.pin_btn_8;
            TextView pinBtn8 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn8 == null) {
                break missingId;
            }

            id = R.id.pin_btn_9;
            TextView pinBtn9 = ViewBindings.findChildViewById(rootView, id);
            if (pinBtn9 == null) {
                break missingId;
            }

            // The two non-digit keys are checked after all ten digits, in biometr-then-delete
            // order.
            id = R.id.pin_btn_biometr;
            ImageView pinBtnBiometr = ViewBindings.findChildViewById(rootView, id);
            if (pinBtnBiometr == null) {
                break missingId;
            }

            id = R.id.pin_btn_delete;
            ImageView pinBtnDelete = ViewBindings.findChildViewById(rootView, id);
            if (pinBtnDelete == null) {
                break missingId;
            }

            id = R.id.subTitle;
            TextView subTitle = ViewBindings.findChildViewById(rootView, id);
            if (subTitle == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.toolbar_image;
            AppCompatImageView toolbarImage = ViewBindings.findChildViewById(rootView, id);
            if (toolbarImage == null) {
                break missingId;
            }

            // The root cast here is the only type check on the root, so a root that is not a
            // ConstraintLayout throws ClassCastException only after all twenty-two children were
            // found.
            return new FrgPinBinding((ConstraintLayout) rootView, constraintLayout, divider,
                    forgotPwd, guideline, imageView, linearLayout, password, pinBtn0, pinBtn1,
                    pinBtn2, pinBtn3, pinBtn4, pinBtn5, pinBtn6, pinBtn7, pinBtn8, pinBtn9,
                    pinBtnBiometr, pinBtnDelete, subTitle, title, toolbarImage);
        }
        // getResourceName gives the full package:type/entry name of the failed id, so the message
        // ends with an entry such as id/pin_btn_5.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
