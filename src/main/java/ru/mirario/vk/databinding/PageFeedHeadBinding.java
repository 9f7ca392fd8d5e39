/*
 * Exposes the views of the page_feed_head layout: the postText edit field, the btnPost, btnCam,
 * btnDraw and btnPhoto text views, the attachHint text view, a stories RecyclerView, and an avatar
 * block. The avatar block is held as a nested binding built by ViewAvaBinding.bind, so callers
 * reach its inner views through composerAva. inflate produces the view tree and defers to bind,
 * which resolves the eight ids in order and constructs the object only after all of them succeed.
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

public final class PageFeedHeadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachHint;

  @NonNull
  public final TextView btnCam;

  @NonNull
  public final TextView btnDraw;

  @NonNull
  public final TextView btnPhoto;

  @NonNull
  public final TextView btnPost;

  /**
   * A nested binding rather than a View, wrapping the view found under R.id.composerAva.
   */
  @NonNull
  public final ViewAvaBinding composerAva;

  @NonNull
  public final EditText postText;

  @NonNull
  public final RecyclerView stories;

  private PageFeedHeadBinding(@NonNull LinearLayout rootView, @NonNull TextView attachHint,
      @NonNull TextView btnCam, @NonNull TextView btnDraw, @NonNull TextView btnPhoto,
      @NonNull TextView btnPost, @NonNull ViewAvaBinding composerAva, @NonNull EditText postText,
      @NonNull RecyclerView stories) {
    this.rootView = rootView;
    this.attachHint = attachHint;
    this.btnCam = btnCam;
    this.btnDraw = btnDraw;
    this.btnPhoto = btnPhoto;
    this.btnPost = btnPost;
    this.composerAva = composerAva;
    this.postText = postText;
    this.stories = stories;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageFeedHeadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageFeedHeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root get the parent's layout params without
    // being added. attachToParent then adds it manually, and a null parent in that case fails on
    // addView.
    View root = inflater.inflate(R.layout.page_feed_head, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageFeedHeadBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.attachHint;
      TextView attachHint = ViewBindings.findChildViewById(rootView, id);
      if (attachHint == null) {
        break missingId;
      }

      id = R.id.btnCam;
      TextView btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnDraw;
      TextView btnDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnDraw == null) {
        break missingId;
      }

      id = R.id.btnPhoto;
      TextView btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btnPost;
      TextView btnPost = ViewBindings.findChildViewById(rootView, id);
      if (btnPost == null) {
        break missingId;
      }

      id = R.id.composerAva;
      // Looked up as a plain View because the nested binding's bind call, not this class, resolves
      // that view's children. A null here is reported as composerAva itself missing, while any
      // exception thrown inside ViewAvaBinding.bind propagates straight out of this method.
      View composerAva = ViewBindings.findChildViewById(rootView, id);
      if (composerAva == null) {
        break missingId;
      }
      ViewAvaBinding binding_composerAva = ViewAvaBinding.bind(composerAva);

      id = R.id.postText;
      EditText postText = ViewBindings.findChildViewById(rootView, id);
      if (postText == null) {
        break missingId;
      }

      id = R.id.stories;
      RecyclerView stories = ViewBindings.findChildViewById(rootView, id);
      if (stories == null) {
        break missingId;
      }

      // Requires a LinearLayout root; the nested binding is stored in place of the raw composerAva
      // view.
      return new PageFeedHeadBinding((LinearLayout) rootView, attachHint, btnCam, btnDraw, btnPhoto,
          btnPost, binding_composerAva, postText, stories);
    }
    // id holds whichever of the eight ids failed first, for example R.id.postText when every view
    // before it was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
