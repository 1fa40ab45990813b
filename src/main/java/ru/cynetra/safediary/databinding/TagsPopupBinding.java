/*
 * Binds the tags_popup layout, a ConstraintLayout root with a LinearLayout noTagsBlock, an
 * ImageView sortBy, a RecyclerView tagList, a ConstraintLayout Group tagsBlock and a TextView
 * title. inflate inflates the layout and calls bind, which looks up these five children in that
 * order. bind either returns a binding that holds every one or throws a NullPointerException
 * naming the first absent ID. The private constructor makes bind the only way to build an
 * instance.
 */
package ru.cynetra.safediary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.cynetra.safediary.R;

/**
 * @noinspection ALL
 */
public final class TagsPopupBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout noTagsBlock;

    @NonNull
    public final ImageView sortBy;

    @NonNull
    public final RecyclerView tagList;

    /**
     * A Group is a ConstraintLayout helper that refers to other views rather than containing them,
     * yet it is still looked up by ID under the root like the other children.
     */
    @NonNull
    public final Group tagsBlock;

    @NonNull
    public final TextView title;

    private TagsPopupBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout noTagsBlock,
            @NonNull ImageView sortBy, @NonNull RecyclerView tagList, @NonNull Group tagsBlock,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.noTagsBlock = noTagsBlock;
        this.sortBy = sortBy;
        this.tagList = tagList;
        this.tagsBlock = tagsBlock;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TagsPopupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TagsPopupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached, so parent only supplies layout parameters; addView
        // attaches it when attachToParent is true and requires a non-null parent.
        View root = inflater.inflate(R.layout.tags_popup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TagsPopupBinding bind(@NonNull View rootView) {
        int id;
        // Five lookups run in order. For example, if noTagsBlock, sortBy and tagList are found but
        // tagsBlock is not, id holds R.id.tagsBlock and title is never searched.
        missingId: {
            id = R.id.noTagsBlock;
            LinearLayout noTagsBlock = ViewBindings.findChildViewById(rootView, R.id.noTagsBlock);
            if (noTagsBlock == null) {
                break missingId;
            }

            id = R.id.sortBy;
            ImageView sortBy = ViewBindings.findChildViewById(rootView, R.id.sortBy);
            if (sortBy == null) {
                break missingId;
            }

            id = R.id.tagList;
            RecyclerView tagList = ViewBindings.findChildViewById(rootView, R.id.tagList);
            if (tagList == null) {
                break missingId;
            }

            id = R.id.tagsBlock;
            Group tagsBlock = ViewBindings.findChildViewById(rootView, R.id.tagsBlock);
            if (tagsBlock == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
            if (title == null) {
                break missingId;
            }

            // Requires the root to be a ConstraintLayout; any other root type throws
            // ClassCastException.
            return new TagsPopupBinding((ConstraintLayout) rootView, noTagsBlock, sortBy, tagList,
                    tagsBlock, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
