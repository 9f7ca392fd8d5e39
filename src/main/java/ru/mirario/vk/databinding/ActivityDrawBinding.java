/*
 * Turns the activity_draw layout into typed view references. inflate builds the view tree and
 * passes its root to bind. bind looks up nine child views by ID in alphabetical order and hands
 * them, with the root, to a private constructor. A missing ID ends binding with a
 * NullPointerException naming it, so a returned binding holds no null view.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.DrawView;
import ru.mirario.vk.R;

public final class ActivityDrawBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView c1;

  @NonNull
  public final TextView c2;

  @NonNull
  public final TextView c3;

  @NonNull
  public final TextView c4;

  @NonNull
  public final TextView c5;

  /**
   * Typed as the app's own DrawView, so the layout must declare that class for R.id.canvas. The
   * assignment in bind casts the lookup result and throws ClassCastException on any other view
   * class.
   */
  @NonNull
  public final DrawView canvas;

  @NonNull
  public final TextView clear;

  @NonNull
  public final TextView save;

  /**
   * Argument order matches bind's lookups. Eight of the nine views are TextViews, so swapping two
   * would compile and silently bind the wrong ones.
   */
  private ActivityDrawBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull TextView c1, @NonNull TextView c2, @NonNull TextView c3, @NonNull TextView c4,
      @NonNull TextView c5, @NonNull DrawView canvas, @NonNull TextView clear,
      @NonNull TextView save) {
    this.rootView = rootView;
    this.back = back;
    this.c1 = c1;
    this.c2 = c2;
    this.c3 = c3;
    this.c4 = c4;
    this.c5 = c5;
    this.canvas = canvas;
    this.clear = clear;
    this.save = save;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDrawBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent resolves the root's layout parameters against it, while false leaves
    // attaching to the addView below. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_draw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDrawBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      // c1 to c5 are looked up in numeric order. If c1, c2 and c3 are found but c4 is not, id is
      // R.id.c4 at the break, c5 and the rest are never looked up, and the message names c4.
      id = R.id.c1;
      TextView c1 = ViewBindings.findChildViewById(rootView, id);
      if (c1 == null) {
        break missingId;
      }

      id = R.id.c2;
      TextView c2 = ViewBindings.findChildViewById(rootView, id);
      if (c2 == null) {
        break missingId;
      }

      id = R.id.c3;
      TextView c3 = ViewBindings.findChildViewById(rootView, id);
      if (c3 == null) {
        break missingId;
      }

      id = R.id.c4;
      TextView c4 = ViewBindings.findChildViewById(rootView, id);
      if (c4 == null) {
        break missingId;
      }

      id = R.id.c5;
      TextView c5 = ViewBindings.findChildViewById(rootView, id);
      if (c5 == null) {
        break missingId;
      }

      id = R.id.canvas;
      DrawView canvas = ViewBindings.findChildViewById(rootView, id);
      if (canvas == null) {
        break missingId;
      }

      id = R.id.clear;
      TextView clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.save;
      TextView save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      // The cast requires the root itself to be a LinearLayout; any other root type throws
      // ClassCastException rather than the missing-view exception.
      return new ActivityDrawBinding((LinearLayout) rootView, back, c1, c2, c3, c4, c5, canvas,
          clear, save);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
