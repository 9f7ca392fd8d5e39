/*
 * Holds typed references to the views of the activity_talk layout so callers can use them as
 * fields instead of looking them up by id. A binding comes either from bind, given an existing
 * view tree, or from inflate, which builds the layout and passes its root to bind. bind finds all
 * fourteen child views before the private constructor stores them. If any one is missing, bind
 * throws before an object is built. getRoot returns the top-level FrameLayout, which the caller
 * attaches or sets as content.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class ActivityTalkBinding implements ViewBinding {
  /**
   * The top of the layout's view tree. It has to be a FrameLayout, because bind casts the root to
   * that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView accept;

  @NonNull
  public final TextView ava;

  @NonNull
  public final ImageView avaPhoto;

  @NonNull
  public final TextView decline;

  @NonNull
  public final TextView hangup;

  @NonNull
  public final LinearLayout liveBtns;

  @NonNull
  public final TextureView local;

  @NonNull
  public final TextView mute;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView remote;

  @NonNull
  public final LinearLayout ringBtns;

  @NonNull
  public final TextView speaker;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout voiceCard;

  /**
   * Private, so bind is the only way to build one. Every argument comes from a lookup that
   * succeeded, so no field is ever null.
   */
  private ActivityTalkBinding(@NonNull FrameLayout rootView, @NonNull TextView accept,
      @NonNull TextView ava, @NonNull ImageView avaPhoto, @NonNull TextView decline,
      @NonNull TextView hangup, @NonNull LinearLayout liveBtns, @NonNull TextureView local,
      @NonNull TextView mute, @NonNull TextView name, @NonNull ImageView remote,
      @NonNull LinearLayout ringBtns, @NonNull TextView speaker, @NonNull TextView status,
      @NonNull LinearLayout voiceCard) {
    this.rootView = rootView;
    this.accept = accept;
    this.ava = ava;
    this.avaPhoto = avaPhoto;
    this.decline = decline;
    this.hangup = hangup;
    this.liveBtns = liveBtns;
    this.local = local;
    this.mute = mute;
    this.name = name;
    this.remote = remote;
    this.ringBtns = ringBtns;
    this.speaker = speaker;
    this.status = status;
    this.voiceCard = voiceCard;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTalkBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTalkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching, so parent only supplies layout
    // parameters, and the root is added by hand below. When attachToParent is true, parent must
    // not be null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_talk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if any required id is absent from the inflated tree, so the binding returned
    // here always has every view.
    return bind(root);
  }

  @NonNull
  public static ActivityTalkBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the error can name it.
    int id;
    missingId: {
      // Lookups run in alphabetical order of field name. If both accept and status are missing,
      // the message names accept.
      id = R.id.accept;
      TextView accept = ViewBindings.findChildViewById(rootView, id);
      if (accept == null) {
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

      id = R.id.liveBtns;
      LinearLayout liveBtns = ViewBindings.findChildViewById(rootView, id);
      if (liveBtns == null) {
        break missingId;
      }

      id = R.id.local;
      TextureView local = ViewBindings.findChildViewById(rootView, id);
      if (local == null) {
        break missingId;
      }

      id = R.id.mute;
      TextView mute = ViewBindings.findChildViewById(rootView, id);
      if (mute == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.remote;
      ImageView remote = ViewBindings.findChildViewById(rootView, id);
      if (remote == null) {
        break missingId;
      }

      id = R.id.ringBtns;
      LinearLayout ringBtns = ViewBindings.findChildViewById(rootView, id);
      if (ringBtns == null) {
        break missingId;
      }

      id = R.id.speaker;
      TextView speaker = ViewBindings.findChildViewById(rootView, id);
      if (speaker == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.voiceCard;
      LinearLayout voiceCard = ViewBindings.findChildViewById(rootView, id);
      if (voiceCard == null) {
        break missingId;
      }

      // The root is cast to FrameLayout. A tree whose top is another type throws
      // ClassCastException here, even if every child was found.
      return new ActivityTalkBinding((FrameLayout) rootView, accept, ava, avaPhoto, decline, hangup,
          liveBtns, local, mute, name, remote, ringBtns, speaker, status, voiceCard);
    }
    // id still holds the lookup that failed, so the message names that view's resource, in the
    // package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
