/*
 * Turns the activity_call layout into a set of typed view references. inflate builds the view tree
 * and hands its root to bind. bind looks up eight child views by ID in alphabetical order and
 * passes them, with the root, to a private constructor. If a lookup fails, bind throws a
 * NullPointerException naming that ID, so a binding it returns holds no null view.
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

public final class ActivityCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accept;

  @NonNull
  public final TextView avaMark;

  @NonNull
  public final TextView decline;

  @NonNull
  public final TextView hangup;

  @NonNull
  public final TextView kind;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout ringBtns;

  @NonNull
  public final TextView status;

  /**
   * Arguments follow the order of bind's lookups. Six of them are TextViews, so swapping two in
   * the call in bind would still compile and silently bind the wrong views.
   */
  private ActivityCallBinding(@NonNull LinearLayout rootView, @NonNull TextView accept,
      @NonNull TextView avaMark, @NonNull TextView decline, @NonNull TextView hangup,
      @NonNull TextView kind, @NonNull TextView name, @NonNull LinearLayout ringBtns,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.accept = accept;
    this.avaMark = avaMark;
    this.decline = decline;
    this.hangup = hangup;
    this.kind = kind;
    this.name = name;
    this.ringBtns = ringBtns;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater resolve the root's layout parameters against it. Passing
    // false leaves attaching to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out and its ID is reported.
    int id;
    // id is declared outside the block so the throw can read it after a break. For example, if
    // accept, avaMark and decline are found but hangup is not, id is R.id.hangup and the message
    // names hangup.
    missingId: {
      id = R.id.accept;
      TextView accept = ViewBindings.findChildViewById(rootView, id);
      if (accept == null) {
        break missingId;
      }

      id = R.id.avaMark;
      TextView avaMark = ViewBindings.findChildViewById(rootView, id);
      if (avaMark == null) {
        break missingId;
      }

      id = R.id.decline;
      TextView decline = ViewBindings.findChildViewById(rootView, id);
      if (decline == null) {
        break missingId;
      }

      id = R.id.hangup;
      TextView hangup = ViewBindings.findChildViewById(rootView, id);
      if (hangup == null) {
        break missingId;
      }

      id = R.id.kind;
      TextView kind = ViewBindings.findChildViewById(rootView, id);
      if (kind == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.ringBtns;
      LinearLayout ringBtns = ViewBindings.findChildViewById(rootView, id);
      if (ringBtns == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // This is reached only when all eight lookups succeeded. The cast requires the root itself
      // to be a LinearLayout; any other root type throws ClassCastException here.
      return new ActivityCallBinding((LinearLayout) rootView, accept, avaMark, decline, hangup,
          kind, name, ringBtns, status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
