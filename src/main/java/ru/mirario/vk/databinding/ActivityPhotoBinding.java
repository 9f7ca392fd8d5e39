/*
 * Binds the photo viewer layout: a FrameLayout root with two text views and a ZoomImageView from
 * the app's own package. inflate builds the tree and hands its root to bind, which finds the three
 * children in order. An instance is built only if all three exist, so no field of a returned
 * binding is ever null.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;
import ru.mirario.vk.ZoomImageView;

/**
 * Holds the views of R.layout.activity_photo.
 */
public final class ActivityPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView like;

  @NonNull
  public final ZoomImageView photo;

  private ActivityPhotoBinding(@NonNull FrameLayout rootView, @NonNull TextView back,
      @NonNull TextView like, @NonNull ZoomImageView photo) {
    this.rootView = rootView;
    this.back = back;
    this.like = like;
    this.photo = photo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here and attaching happens below, so passing true
    // with a null parent is not allowed.
    View root = inflater.inflate(R.layout.activity_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out, and its id is reported below.
    int id;
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.like;
      TextView like = ViewBindings.findChildViewById(rootView, id);
      if (like == null) {
        break missingId;
      }

      id = R.id.photo;
      ZoomImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast, and only after all three lookups have
      // passed.
      return new ActivityPhotoBinding((FrameLayout) rootView, back, like, photo);
    }
    // With back and like found but photo absent, id is R.id.photo and the message carries that
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
