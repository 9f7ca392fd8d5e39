/*
 * Holds typed references to the three child views of the item_story layout. Callers either call
 * inflate, which inflates the layout and hands its root to bind, or call bind on an already
 * inflated view. bind looks up each child by id and throws if any is missing, and getRoot returns
 * the LinearLayout root.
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

import ru.mirario.vk.R;

public final class ItemStoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView plusMark;

  @NonNull
  public final View ring;

  private ItemStoryBinding(@NonNull LinearLayout rootView, @NonNull TextView name,
      @NonNull TextView plusMark, @NonNull View ring) {
    this.rootView = rootView;
    this.name = name;
    this.plusMark = plusMark;
    this.ring = ring;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed while attachToRoot is forced to false, so the inflater can give the
    // root the parent's layout params without adding it. Adding happens below only when requested,
    // so a true flag with a null parent fails on addView.
    View root = inflater.inflate(R.layout.item_story, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStoryBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so when a check breaks out of the labelled block, id names
    // the first view not found.
    missingId: {
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.plusMark;
      TextView plusMark = ViewBindings.findChildViewById(rootView, id);
      if (plusMark == null) {
        break missingId;
      }

      id = R.id.ring;
      View ring = ViewBindings.findChildViewById(rootView, id);
      if (ring == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException here
      // instead of the missing-view error.
      return new ItemStoryBinding((LinearLayout) rootView, name, plusMark, ring);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
