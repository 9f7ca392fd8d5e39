/*
 * Binds the search screen layout: a LinearLayout root holding a back text view, a hint text, an
 * EditText, a RecyclerView and five tab text views. Both inflate overloads end in bind. bind
 * resolves the nine children in declaration order and throws on the first missing one, so every
 * returned binding is complete. The RecyclerView is only located here; no adapter or layout
 * manager is attached to it.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

/**
 * Holds the views of R.layout.activity_search.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView hint;

  /**
   * Typed as EditText, so bind's generic lookup is assigned to this type. A view with this id of
   * another type would fail at runtime with ClassCastException.
   */
  @NonNull
  public final EditText input;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView tabAll;

  @NonNull
  public final TextView tabChats;

  @NonNull
  public final TextView tabGroups;

  @NonNull
  public final TextView tabPeople;

  @NonNull
  public final TextView tabPosts;

  private ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull TextView hint, @NonNull EditText input, @NonNull RecyclerView list,
      @NonNull TextView tabAll, @NonNull TextView tabChats, @NonNull TextView tabGroups,
      @NonNull TextView tabPeople, @NonNull TextView tabPosts) {
    this.rootView = rootView;
    this.back = back;
    this.hint = hint;
    this.input = input;
    this.list = list;
    this.tabAll = tabAll;
    this.tabChats = tabChats;
    this.tabGroups = tabGroups;
    this.tabPeople = tabPeople;
    this.tabPosts = tabPosts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's own layout attributes are not turned into parameters until
    // the caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attaching is wanted, so the value returned is the layout root.
    // The addView below then attaches it and needs parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out, and its id is reported below.
    int id;
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tabAll;
      TextView tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tabChats;
      TextView tabChats = ViewBindings.findChildViewById(rootView, id);
      if (tabChats == null) {
        break missingId;
      }

      id = R.id.tabGroups;
      TextView tabGroups = ViewBindings.findChildViewById(rootView, id);
      if (tabGroups == null) {
        break missingId;
      }

      id = R.id.tabPeople;
      TextView tabPeople = ViewBindings.findChildViewById(rootView, id);
      if (tabPeople == null) {
        break missingId;
      }

      id = R.id.tabPosts;
      TextView tabPosts = ViewBindings.findChildViewById(rootView, id);
      if (tabPosts == null) {
        break missingId;
      }

      // All nine lookups succeeded; the cast to LinearLayout is the last check made on the tree.
      return new ActivitySearchBinding((LinearLayout) rootView, back, hint, input, list, tabAll,
          tabChats, tabGroups, tabPeople, tabPosts);
    }
    // If input is absent after back and hint were found, id is R.id.input here and its full
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
