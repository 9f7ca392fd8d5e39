/*
 * Binds page_menu, a ScrollView whose ten menu entries are each wrapped in its own
 * ItemMenuRowBinding. inflate inflates the tree and passes it to bind. bind finds each entry's
 * container by id, immediately builds that entry's row binding, and moves on to the next. The
 * instance is created only when every entry and its row binding succeed, and callers then reach a
 * row's inner views through the matching field rather than through the root.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class PageMenuBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Each of the ten ItemMenuRowBinding fields below wraps the entry that bind finds under the id
   * of the same name.
   */
  @NonNull
  public final ItemMenuRowBinding mAbout;

  @NonNull
  public final ItemMenuRowBinding mChat;

  @NonNull
  public final ItemMenuRowBinding mDraw;

  @NonNull
  public final ItemMenuRowBinding mFeed;

  @NonNull
  public final ItemMenuRowBinding mFriends;

  @NonNull
  public final ItemMenuRowBinding mGroups;

  @NonNull
  public final ItemMenuRowBinding mNote;

  @NonNull
  public final ItemMenuRowBinding mProfile;

  @NonNull
  public final ItemMenuRowBinding mSaved;

  @NonNull
  public final ItemMenuRowBinding mSearch;

  private PageMenuBinding(@NonNull ScrollView rootView, @NonNull ItemMenuRowBinding mAbout,
      @NonNull ItemMenuRowBinding mChat, @NonNull ItemMenuRowBinding mDraw,
      @NonNull ItemMenuRowBinding mFeed, @NonNull ItemMenuRowBinding mFriends,
      @NonNull ItemMenuRowBinding mGroups, @NonNull ItemMenuRowBinding mNote,
      @NonNull ItemMenuRowBinding mProfile, @NonNull ItemMenuRowBinding mSaved,
      @NonNull ItemMenuRowBinding mSearch) {
    this.rootView = rootView;
    this.mAbout = mAbout;
    this.mChat = mChat;
    this.mDraw = mDraw;
    this.mFeed = mFeed;
    this.mFriends = mFriends;
    this.mGroups = mGroups;
    this.mNote = mNote;
    this.mProfile = mProfile;
    this.mSaved = mSaved;
    this.mSearch = mSearch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PageMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Giving the parent lets the inflater build matching layout params while attachToRoot stays
    // false. Attaching is done afterwards by addView, only when attachToParent is true.
    View root = inflater.inflate(R.layout.page_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.mAbout;
      // Containers are fetched as plain Views because ItemMenuRowBinding.bind, not this method,
      // looks up each row's children. A missing container breaks out with its id, while an
      // exception from a row's bind leaves this method directly.
      View mAbout = ViewBindings.findChildViewById(rootView, id);
      if (mAbout == null) {
        break missingId;
      }
      // Rows are bound as soon as they are found, so if mChat is missing, mAbout's row has already
      // been bound and is simply dropped when the exception is thrown.
      ItemMenuRowBinding binding_mAbout = ItemMenuRowBinding.bind(mAbout);

      id = R.id.mChat;
      View mChat = ViewBindings.findChildViewById(rootView, id);
      if (mChat == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mChat = ItemMenuRowBinding.bind(mChat);

      id = R.id.mDraw;
      View mDraw = ViewBindings.findChildViewById(rootView, id);
      if (mDraw == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mDraw = ItemMenuRowBinding.bind(mDraw);

      id = R.id.mFeed;
      View mFeed = ViewBindings.findChildViewById(rootView, id);
      if (mFeed == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mFeed = ItemMenuRowBinding.bind(mFeed);

      id = R.id.mFriends;
      View mFriends = ViewBindings.findChildViewById(rootView, id);
      if (mFriends == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mFriends = ItemMenuRowBinding.bind(mFriends);

      id = R.id.mGroups;
      View mGroups = ViewBindings.findChildViewById(rootView, id);
      if (mGroups == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mGroups = ItemMenuRowBinding.bind(mGroups);

      id = R.id.mNote;
      View mNote = ViewBindings.findChildViewById(rootView, id);
      if (mNote == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mNote = ItemMenuRowBinding.bind(mNote);

      id = R.id.mProfile;
      View mProfile = ViewBindings.findChildViewById(rootView, id);
      if (mProfile == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mProfile = ItemMenuRowBinding.bind(mProfile);

      id = R.id.mSaved;
      View mSaved = ViewBindings.findChildViewById(rootView, id);
      if (mSaved == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mSaved = ItemMenuRowBinding.bind(mSaved);

      id = R.id.mSearch;
      View mSearch = ViewBindings.findChildViewById(rootView, id);
      if (mSearch == null) {
        break missingId;
      }
      ItemMenuRowBinding binding_mSearch = ItemMenuRowBinding.bind(mSearch);

      // All ten parameters share one type, so swapping two arguments would still compile yet
      // attach a row to the wrong field; keep this order aligned with the constructor. The cast
      // needs a ScrollView root.
      return new PageMenuBinding((ScrollView) rootView, binding_mAbout, binding_mChat, binding_mDraw,
          binding_mFeed, binding_mFriends, binding_mGroups, binding_mNote, binding_mProfile,
          binding_mSaved, binding_mSearch);
    }
    // id names the first of the ten containers not found, for instance R.id.mNote when the six
    // before it exist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
