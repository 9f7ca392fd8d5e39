/*
 * Binds the item_post layout, a LinearLayout root with seven TextViews and one ImageView, to typed
 * fields. inflate creates the layout and defers to bind. bind looks up the eight children one by
 * one and builds the binding only if each is found, else it throws naming the first one missing.
 * The binding keeps the views as they are. Callers set text, images and listeners through the
 * fields.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class ItemPostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView comment;

  @NonNull
  public final TextView follow;

  @NonNull
  public final TextView handle;

  @NonNull
  public final TextView like;

  @NonNull
  public final TextView name;

  /**
   * The one child of this layout that is an ImageView rather than a TextView. bind's lookup
   * requires a view of that type under this id.
   */
  @NonNull
  public final ImageView photo;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView time;

  /**
   * Only bind calls this, after all eight lookups succeed, so no field is null.
   */
  private ItemPostBinding(@NonNull LinearLayout rootView, @NonNull TextView comment,
      @NonNull TextView follow, @NonNull TextView handle, @NonNull TextView like,
      @NonNull TextView name, @NonNull ImageView photo, @NonNull TextView text,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.comment = comment;
    this.follow = follow;
    this.handle = handle;
    this.like = like;
    this.name = name;
    this.photo = photo;
    this.text = text;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, using parent only for layout parameters. Attaching is done
    // afterwards and requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the error can name it.
    int id;
    missingId: {
      // Checks run comment, follow, handle, like, name, photo, text, time. With follow and time
      // both absent, follow is reported.
      id = R.id.comment;
      TextView comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.follow;
      TextView follow = ViewBindings.findChildViewById(rootView, id);
      if (follow == null) {
        break missingId;
      }

      id = R.id.handle;
      TextView handle = ViewBindings.findChildViewById(rootView, id);
      if (handle == null) {
        break missingId;
      }

      id = R.id.like;
      TextView like = ViewBindings.findChildViewById(rootView, id);
      if (like == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The cast requires the post layout's root to be a LinearLayout. Any other type throws
      // ClassCastException.
      return new ItemPostBinding((LinearLayout) rootView, comment, follow, handle, like, name,
          photo, text, time);
    }
    // id still refers to the failed lookup, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
