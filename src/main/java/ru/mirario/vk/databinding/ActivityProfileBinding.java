/*
 * Binds the profile screen layout, whose LinearLayout root holds seventeen required children:
 * fourteen text views, one image view and two linear layouts. Callers either inflate the layout
 * through one of the inflate overloads or hand an already built tree to bind. Both paths end in
 * bind, which resolves each child once, in a fixed order, and only then calls the private
 * constructor. A binding therefore exists only for a complete tree, and its final fields stay tied
 * to those view objects for its whole lifetime.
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

/**
 * Holds the views of R.layout.activity_profile.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * Returned by getRoot and kept private, so callers reach the tree only through that method or
   * the typed fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final TextView ava;

  @NonNull
  public final ImageView avaPhoto;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView barTitle;

  @NonNull
  public final TextView btnBlock;

  @NonNull
  public final TextView btnCall;

  @NonNull
  public final TextView btnCam;

  @NonNull
  public final TextView btnDecline;

  @NonNull
  public final TextView btnFriend;

  @NonNull
  public final TextView btnMsg;

  @NonNull
  public final TextView login;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView online;

  @NonNull
  public final LinearLayout posts;

  @NonNull
  public final TextView postsTitle;

  @NonNull
  public final TextView status;

  /**
   * Private and reached only from bind, so the seventeen arguments arrive in the order bind finds
   * them and none is null.
   */
  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actions,
      @NonNull TextView ava, @NonNull ImageView avaPhoto, @NonNull TextView back,
      @NonNull TextView barTitle, @NonNull TextView btnBlock, @NonNull TextView btnCall,
      @NonNull TextView btnCam, @NonNull TextView btnDecline, @NonNull TextView btnFriend,
      @NonNull TextView btnMsg, @NonNull TextView login, @NonNull TextView name,
      @NonNull TextView online, @NonNull LinearLayout posts, @NonNull TextView postsTitle,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.actions = actions;
    this.ava = ava;
    this.avaPhoto = avaPhoto;
    this.back = back;
    this.barTitle = barTitle;
    this.btnBlock = btnBlock;
    this.btnCall = btnCall;
    this.btnCam = btnCam;
    this.btnDecline = btnDecline;
    this.btnFriend = btnFriend;
    this.btnMsg = btnMsg;
    this.login = login;
    this.name = name;
    this.online = online;
    this.posts = posts;
    this.postsTitle = postsTitle;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching, leaving the caller to place the returned
    // root, for example as an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. If it were, it would return parent instead of the
    // layout root, and bind would search the wrong tree. attachToParent is honored by the addView
    // call below instead, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out, and its id is reported below.
    int id;
    // id is written before each search, not after, so the code after the block knows which lookup
    // failed without a separate flag.
    missingId: {
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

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

      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.barTitle;
      TextView barTitle = ViewBindings.findChildViewById(rootView, id);
      if (barTitle == null) {
        break missingId;
      }

      id = R.id.btnBlock;
      TextView btnBlock = ViewBindings.findChildViewById(rootView, id);
      if (btnBlock == null) {
        break missingId;
      }

      id = R.id.btnCall;
      TextView btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnCam;
      TextView btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      TextView btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.btnFriend;
      TextView btnFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnFriend == null) {
        break missingId;
      }

      id = R.id.btnMsg;
      TextView btnMsg = ViewBindings.findChildViewById(rootView, id);
      if (btnMsg == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.online;
      TextView online = ViewBindings.findChildViewById(rootView, id);
      if (online == null) {
        break missingId;
      }

      id = R.id.posts;
      LinearLayout posts = ViewBindings.findChildViewById(rootView, id);
      if (posts == null) {
        break missingId;
      }

      id = R.id.postsTitle;
      TextView postsTitle = ViewBindings.findChildViewById(rootView, id);
      if (postsTitle == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups found a view. The cast assumes the root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new ActivityProfileBinding((LinearLayout) rootView, actions, ava, avaPhoto, back,
          barTitle, btnBlock, btnCall, btnCam, btnDecline, btnFriend, btnMsg, login, name, online,
          posts, postsTitle, status);
    }
    // For example, a tree lacking btnFriend but holding the nine views searched before it ends
    // here with id equal to R.id.btnFriend. The message then names it in getResourceName's
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as an unchecked NullPointerException, so callers are not forced
    // to catch it and a broken layout stops at the first bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
