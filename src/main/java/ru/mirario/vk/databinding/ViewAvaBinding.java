/*
 * Binds the view_ava layout, whose root is a FrameLayout, to typed references for its two required
 * children, ava and avaPhoto. The inflate overloads inflate the layout and delegate to bind, which
 * looks up both IDs and throws a NullPointerException naming the first one missing.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class ViewAvaBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView ava;

  @NonNull
  public final ImageView avaPhoto;

  private ViewAvaBinding(@NonNull FrameLayout rootView, @NonNull TextView ava,
      @NonNull ImageView avaPhoto) {
    this.rootView = rootView;
    this.ava = ava;
    this.avaPhoto = avaPhoto;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAvaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAvaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the FrameLayout root as the returned view for bind's cast; parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_ava, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAvaBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // ava is checked before avaPhoto, so if both are absent the error names ava.
      id = R.id.ava;
      TextView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      id = R.id.avaPhoto;
      ImageView avaPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avaPhoto == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a root that is not a FrameLayout fails here with
      // ClassCastException.
      return new ViewAvaBinding((FrameLayout) rootView, ava, avaPhoto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
