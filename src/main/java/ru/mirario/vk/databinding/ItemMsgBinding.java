/*
 * Binds the item_msg layout to typed fields: text, time, reply and forward quotes, a photo, a
 * round video area with a TextureView, and a voice block with a play icon, a SeekBar and a time
 * label. inflate creates the layout and passes the root to bind. bind resolves fourteen children
 * by id and takes row straight from the root. It builds the binding only when every lookup
 * succeeds, else it throws naming the first missing id. The same instance is returned by getRoot
 * and held in row.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class ItemMsgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bubble;

  @NonNull
  public final LinearLayout bubbleBox;

  @NonNull
  public final FrameLayout circleBox;

  @NonNull
  public final ImageView circlePlay;

  @NonNull
  public final TextureView circleVideo;

  @NonNull
  public final TextView fwdQuote;

  @NonNull
  public final TextView likeMark;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final TextView replyQuote;

  /**
   * Holds the same object as rootView, not a separate child, because bind takes it from the root
   * itself.
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView time;

  @NonNull
  public final LinearLayout voiceBox;

  @NonNull
  public final ImageView voicePlay;

  @NonNull
  public final SeekBar voiceSeek;

  @NonNull
  public final TextView voiceTime;

  /**
   * Only bind calls this, passing the root twice: as rootView and as row.
   */
  private ItemMsgBinding(@NonNull LinearLayout rootView, @NonNull TextView bubble,
      @NonNull LinearLayout bubbleBox, @NonNull FrameLayout circleBox,
      @NonNull ImageView circlePlay, @NonNull TextureView circleVideo, @NonNull TextView fwdQuote,
      @NonNull TextView likeMark, @NonNull ImageView photo, @NonNull TextView replyQuote,
      @NonNull LinearLayout row, @NonNull TextView time, @NonNull LinearLayout voiceBox,
      @NonNull ImageView voicePlay, @NonNull SeekBar voiceSeek, @NonNull TextView voiceTime) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.bubbleBox = bubbleBox;
    this.circleBox = circleBox;
    this.circlePlay = circlePlay;
    this.circleVideo = circleVideo;
    this.fwdQuote = fwdQuote;
    this.likeMark = likeMark;
    this.photo = photo;
    this.replyQuote = replyQuote;
    this.row = row;
    this.time = time;
    this.voiceBox = voiceBox;
    this.voicePlay = voicePlay;
    this.voiceSeek = voiceSeek;
    this.voiceTime = voiceTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, with parent used only for layout parameters. Attaching follows, and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_msg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the error can name it.
    int id;
    missingId: {
      // Lookups go in alphabetical order of field name, with row handled in place. If replyQuote
      // and voiceTime are both missing, replyQuote is reported.
      id = R.id.bubble;
      TextView bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.bubbleBox;
      LinearLayout bubbleBox = ViewBindings.findChildViewById(rootView, id);
      if (bubbleBox == null) {
        break missingId;
      }

      id = R.id.circleBox;
      FrameLayout circleBox = ViewBindings.findChildViewById(rootView, id);
      if (circleBox == null) {
        break missingId;
      }

      id = R.id.circlePlay;
      ImageView circlePlay = ViewBindings.findChildViewById(rootView, id);
      if (circlePlay == null) {
        break missingId;
      }

      id = R.id.circleVideo;
      TextureView circleVideo = ViewBindings.findChildViewById(rootView, id);
      if (circleVideo == null) {
        break missingId;
      }

      id = R.id.fwdQuote;
      TextView fwdQuote = ViewBindings.findChildViewById(rootView, id);
      if (fwdQuote == null) {
        break missingId;
      }

      id = R.id.likeMark;
      TextView likeMark = ViewBindings.findChildViewById(rootView, id);
      if (likeMark == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.replyQuote;
      TextView replyQuote = ViewBindings.findChildViewById(rootView, id);
      if (replyQuote == null) {
        break missingId;
      }

      // row is the root itself, so it is cast rather than searched for and can never be reported
      // missing. A non-LinearLayout root throws ClassCastException here, before the remaining
      // lookups run.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.voiceBox;
      LinearLayout voiceBox = ViewBindings.findChildViewById(rootView, id);
      if (voiceBox == null) {
        break missingId;
      }

      id = R.id.voicePlay;
      ImageView voicePlay = ViewBindings.findChildViewById(rootView, id);
      if (voicePlay == null) {
        break missingId;
      }

      id = R.id.voiceSeek;
      SeekBar voiceSeek = ViewBindings.findChildViewById(rootView, id);
      if (voiceSeek == null) {
        break missingId;
      }

      id = R.id.voiceTime;
      TextView voiceTime = ViewBindings.findChildViewById(rootView, id);
      if (voiceTime == null) {
        break missingId;
      }

      // The second cast of the same root to LinearLayout for rootView. It cannot fail once row's
      // cast has passed.
      return new ItemMsgBinding((LinearLayout) rootView, bubble, bubbleBox, circleBox, circlePlay,
          circleVideo, fwdQuote, likeMark, photo, replyQuote, row, time, voiceBox, voicePlay,
          voiceSeek, voiceTime);
    }
    // Converts the id of the failed lookup into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
