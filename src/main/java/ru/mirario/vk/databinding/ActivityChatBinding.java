/*
 * Turns the activity_chat layout into typed references to its views. inflate builds the tree from
 * that layout and passes the root to bind. bind looks up 41 child views by ID, one after another
 * in alphabetical order, and hands them with the root to a private constructor. The first lookup
 * that returns null ends binding with a NullPointerException naming that ID, so a returned binding
 * never holds a null view. The root must be a FrameLayout, and the fields are final and set once.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

/**
 * Instances come only from bind, because the constructor is private. Both inflate overloads end by
 * calling bind.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * Kept private and typed as the concrete FrameLayout, and exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each field's declared type must match the view class the layout declares for that ID.
   * findChildViewById is generic, so the assignment in bind casts its result. A mismatch throws
   * ClassCastException there, not the NullPointerException used for a missing view.
   */
  @NonNull
  public final LinearLayout attachPanel;

  @NonNull
  public final TextView ava;

  @NonNull
  public final ImageView avaPhoto;

  @NonNull
  public final TextView back;

  @NonNull
  public final ImageView btnAttach;

  @NonNull
  public final ImageView btnCall;

  /**
   * Bound as a LinearLayout, like btnDraw, btnPhoto, btnSticker, btnVideo and btnVoice, while the
   * other btn fields are ImageViews or TextViews. Changing one of these in the layout means
   * changing this type, the constructor parameter and the lookup in bind together.
   */
  @NonNull
  public final LinearLayout btnCam;

  @NonNull
  public final LinearLayout btnDraw;

  @NonNull
  public final ImageView btnEmoji;

  @NonNull
  public final TextView btnInvite;

  @NonNull
  public final ImageView btnMic;

  @NonNull
  public final TextView btnMore;

  @NonNull
  public final LinearLayout btnPhoto;

  @NonNull
  public final ImageView btnPhotoBar;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final LinearLayout btnSticker;

  @NonNull
  public final ImageView btnTalkCam;

  @NonNull
  public final LinearLayout btnVideo;

  @NonNull
  public final LinearLayout btnVoice;

  @NonNull
  public final FrameLayout circleLayer;

  @NonNull
  public final TextureView circlePreview;

  @NonNull
  public final TextView circleTime;

  @NonNull
  public final LinearLayout composer;

  @NonNull
  public final LinearLayout emojiRow;

  @NonNull
  public final HorizontalScrollView emojiScroll;

  @NonNull
  public final EditText input;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout recBar;

  @NonNull
  public final TextView recCancel;

  @NonNull
  public final TextView recHint;

  @NonNull
  public final ImageView recLock;

  @NonNull
  public final ImageView recSend;

  @NonNull
  public final TextView recTime;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final TextView replyClose;

  @NonNull
  public final TextView replyPreview;

  @NonNull
  public final ImageView send;

  @NonNull
  public final LinearLayout stickerRow;

  @NonNull
  public final HorizontalScrollView stickerScroll;

  @NonNull
  public final TextView sub;

  @NonNull
  public final TextView title;

  /**
   * Parameters follow the same alphabetical order as the fields and as bind's lookups. Many share
   * a type, so two swapped arguments in the call at the end of bind would still compile and bind
   * the wrong views. Keep the three lists aligned when adding or removing a view.
   */
  private ActivityChatBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout attachPanel,
      @NonNull TextView ava, @NonNull ImageView avaPhoto, @NonNull TextView back,
      @NonNull ImageView btnAttach, @NonNull ImageView btnCall, @NonNull LinearLayout btnCam,
      @NonNull LinearLayout btnDraw, @NonNull ImageView btnEmoji, @NonNull TextView btnInvite,
      @NonNull ImageView btnMic, @NonNull TextView btnMore, @NonNull LinearLayout btnPhoto,
      @NonNull ImageView btnPhotoBar, @NonNull ImageView btnSearch,
      @NonNull LinearLayout btnSticker, @NonNull ImageView btnTalkCam,
      @NonNull LinearLayout btnVideo, @NonNull LinearLayout btnVoice,
      @NonNull FrameLayout circleLayer, @NonNull TextureView circlePreview,
      @NonNull TextView circleTime, @NonNull LinearLayout composer,
      @NonNull LinearLayout emojiRow, @NonNull HorizontalScrollView emojiScroll,
      @NonNull EditText input, @NonNull RecyclerView list, @NonNull LinearLayout recBar,
      @NonNull TextView recCancel, @NonNull TextView recHint, @NonNull ImageView recLock,
      @NonNull ImageView recSend, @NonNull TextView recTime, @NonNull LinearLayout replyBar,
      @NonNull TextView replyClose, @NonNull TextView replyPreview, @NonNull ImageView send,
      @NonNull LinearLayout stickerRow, @NonNull HorizontalScrollView stickerScroll,
      @NonNull TextView sub, @NonNull TextView title) {
    this.rootView = rootView;
    this.attachPanel = attachPanel;
    this.ava = ava;
    this.avaPhoto = avaPhoto;
    this.back = back;
    this.btnAttach = btnAttach;
    this.btnCall = btnCall;
    this.btnCam = btnCam;
    this.btnDraw = btnDraw;
    this.btnEmoji = btnEmoji;
    this.btnInvite = btnInvite;
    this.btnMic = btnMic;
    this.btnMore = btnMore;
    this.btnPhoto = btnPhoto;
    this.btnPhotoBar = btnPhotoBar;
    this.btnSearch = btnSearch;
    this.btnSticker = btnSticker;
    this.btnTalkCam = btnTalkCam;
    this.btnVideo = btnVideo;
    this.btnVoice = btnVoice;
    this.circleLayer = circleLayer;
    this.circlePreview = circlePreview;
    this.circleTime = circleTime;
    this.composer = composer;
    this.emojiRow = emojiRow;
    this.emojiScroll = emojiScroll;
    this.input = input;
    this.list = list;
    this.recBar = recBar;
    this.recCancel = recCancel;
    this.recHint = recHint;
    this.recLock = recLock;
    this.recSend = recSend;
    this.recTime = recTime;
    this.replyBar = replyBar;
    this.replyClose = replyClose;
    this.replyPreview = replyPreview;
    this.send = send;
    this.stickerRow = stickerRow;
    this.stickerScroll = stickerScroll;
    this.sub = sub;
    this.title = title;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, the same object bind cast and stored.
   * Callers therefore get the concrete root without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not resolved against any
   * container and the result is not attached anywhere.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters suited to it, while false keeps the
    // inflater from attaching. Attaching happens only through the addView below, so the root is
    // added at most once.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs on the root just inflated, after any attach, and its lookups start from that
    // root, not from parent.
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out and its ID is reported.
    int id;
    // id lives outside the labeled block so the code after it can read the value left by the last
    // assignment. Every lookup first stores its ID there, and each break skips the return below
    // and lands on the throw.
    missingId: {
      // Lookups run in alphabetical order of ID name, matching the field and constructor order.
      // This order also decides which ID gets reported.
      id = R.id.attachPanel;
      LinearLayout attachPanel = ViewBindings.findChildViewById(rootView, id);
      if (attachPanel == null) {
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

      id = R.id.btnAttach;
      ImageView btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnCall;
      ImageView btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnCam;
      LinearLayout btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnDraw;
      LinearLayout btnDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnDraw == null) {
        break missingId;
      }

      id = R.id.btnEmoji;
      ImageView btnEmoji = ViewBindings.findChildViewById(rootView, id);
      if (btnEmoji == null) {
        break missingId;
      }

      id = R.id.btnInvite;
      TextView btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnMic;
      ImageView btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btnMore;
      TextView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnPhoto;
      LinearLayout btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btnPhotoBar;
      ImageView btnPhotoBar = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotoBar == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSticker;
      LinearLayout btnSticker = ViewBindings.findChildViewById(rootView, id);
      if (btnSticker == null) {
        break missingId;
      }

      id = R.id.btnTalkCam;
      ImageView btnTalkCam = ViewBindings.findChildViewById(rootView, id);
      if (btnTalkCam == null) {
        break missingId;
      }

      id = R.id.btnVideo;
      LinearLayout btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      LinearLayout btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.circleLayer;
      FrameLayout circleLayer = ViewBindings.findChildViewById(rootView, id);
      if (circleLayer == null) {
        break missingId;
      }

      id = R.id.circlePreview;
      TextureView circlePreview = ViewBindings.findChildViewById(rootView, id);
      if (circlePreview == null) {
        break missingId;
      }

      id = R.id.circleTime;
      TextView circleTime = ViewBindings.findChildViewById(rootView, id);
      if (circleTime == null) {
        break missingId;
      }

      id = R.id.composer;
      LinearLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.emojiRow;
      LinearLayout emojiRow = ViewBindings.findChildViewById(rootView, id);
      if (emojiRow == null) {
        break missingId;
      }

      id = R.id.emojiScroll;
      HorizontalScrollView emojiScroll = ViewBindings.findChildViewById(rootView, id);
      if (emojiScroll == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      // Worked case: the 26 lookups from attachPanel through input all succeed and list is absent.
      // Then id holds R.id.list at the break, and the exception message ends with the resource
      // name for list.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.recBar;
      LinearLayout recBar = ViewBindings.findChildViewById(rootView, id);
      if (recBar == null) {
        break missingId;
      }

      id = R.id.recCancel;
      TextView recCancel = ViewBindings.findChildViewById(rootView, id);
      if (recCancel == null) {
        break missingId;
      }

      id = R.id.recHint;
      TextView recHint = ViewBindings.findChildViewById(rootView, id);
      if (recHint == null) {
        break missingId;
      }

      // Only the first missing view is reported. If recLock and send are both absent, the break
      // happens here and send is never looked up, so the message names recLock alone.
      id = R.id.recLock;
      ImageView recLock = ViewBindings.findChildViewById(rootView, id);
      if (recLock == null) {
        break missingId;
      }

      id = R.id.recSend;
      ImageView recSend = ViewBindings.findChildViewById(rootView, id);
      if (recSend == null) {
        break missingId;
      }

      id = R.id.recTime;
      TextView recTime = ViewBindings.findChildViewById(rootView, id);
      if (recTime == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.replyClose;
      TextView replyClose = ViewBindings.findChildViewById(rootView, id);
      if (replyClose == null) {
        break missingId;
      }

      id = R.id.replyPreview;
      TextView replyPreview = ViewBindings.findChildViewById(rootView, id);
      if (replyPreview == null) {
        break missingId;
      }

      id = R.id.send;
      ImageView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.stickerRow;
      LinearLayout stickerRow = ViewBindings.findChildViewById(rootView, id);
      if (stickerRow == null) {
        break missingId;
      }

      id = R.id.stickerScroll;
      HorizontalScrollView stickerScroll = ViewBindings.findChildViewById(rootView, id);
      if (stickerScroll == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This is reached only after all 41 lookups returned non-null views. The cast requires the
      // root passed to bind to be a FrameLayout itself; any other root type throws
      // ClassCastException here instead of the missing-view exception.
      return new ActivityChatBinding((FrameLayout) rootView, attachPanel, ava, avaPhoto, back,
          btnAttach, btnCall, btnCam, btnDraw, btnEmoji, btnInvite, btnMic, btnMore, btnPhoto,
          btnPhotoBar, btnSearch, btnSticker, btnTalkCam, btnVideo, btnVoice, circleLayer,
          circlePreview, circleTime, composer, emojiRow, emojiScroll, input, list, recBar,
          recCancel, recHint, recLock, recSend, recTime, replyBar, replyClose, replyPreview, send,
          stickerRow, stickerScroll, sub, title);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message shows
    // a readable name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise on bind. Callers get either a
    // binding with every view present or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
