/*
 * Turns the activity_lock layout into typed view references. inflate builds the tree and passes
 * its root to bind, which looks up four child views by ID and gives them, with the root, to a
 * private constructor. A missing ID stops binding with a NullPointerException naming it, so a
 * returned binding holds no null view.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class ActivityLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBio;

  @NonNull
  public final TextView dots;

  @NonNull
  public final TextView hint;

  /**
   * Typed as a GridLayout. If the layout declares another class for R.id.pad, the assignment in
   * bind throws ClassCastException.
   */
  @NonNull
  public final GridLayout pad;

  private ActivityLockBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBio,
      @NonNull TextView dots, @NonNull TextView hint, @NonNull GridLayout pad) {
    this.rootView = rootView;
    this.btnBio = btnBio;
    this.dots = dots;
    this.hint = hint;
    this.pad = pad;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out and its ID is reported.
    int id;
    // id is kept outside the block so the throw can read it. If btnBio and dots are found but hint
    // is not, id is R.id.hint at the break and pad is never looked up.
    missingId: {
      id = R.id.btnBio;
      TextView btnBio = ViewBindings.findChildViewById(rootView, id);
      if (btnBio == null) {
        break missingId;
      }

      id = R.id.dots;
      TextView dots = ViewBindings.findChildViewById(rootView, id);
      if (dots == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.pad;
      GridLayout pad = ViewBindings.findChildViewById(rootView, id);
      if (pad == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityLockBinding((LinearLayout) rootView, btnBio, dots, hint, pad);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
