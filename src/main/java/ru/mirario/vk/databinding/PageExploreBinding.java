/*
 * Binds the page_explore layout, a ScrollView root holding seven card text views and a stats text
 * view, to final fields. inflate creates the view tree and delegates to bind. bind looks up each
 * field's id under the root in declaration order and builds the instance only when all eight are
 * found, so every public field is non-null once construction succeeds.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class PageExploreBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView cardAbout;

  @NonNull
  public final TextView cardChat;

  @NonNull
  public final TextView cardDraw;

  @NonNull
  public final TextView cardFeed;

  @NonNull
  public final TextView cardFriends;

  @NonNull
  public final TextView cardSaved;

  @NonNull
  public final TextView cardSearch;

  @NonNull
  public final TextView stats;

  private PageExploreBinding(@NonNull ScrollView rootView, @NonNull TextView cardAbout,
      @NonNull TextView cardChat, @NonNull TextView cardDraw, @NonNull TextView cardFeed,
      @NonNull TextView cardFriends, @NonNull TextView cardSaved, @NonNull TextView cardSearch,
      @NonNull TextView stats) {
    this.rootView = rootView;
    this.cardAbout = cardAbout;
    this.cardChat = cardChat;
    this.cardDraw = cardDraw;
    this.cardFeed = cardFeed;
    this.cardFriends = cardFriends;
    this.cardSaved = cardSaved;
    this.cardSearch = cardSearch;
    this.stats = stats;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PageExploreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageExploreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root's layout params match it. Attaching happens separately
    // and only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.page_explore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageExploreBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, so a break out of the labelled block
    // leaves id naming the first missing view. For example, if cardChat is absent, cardAbout
    // succeeds, id becomes R.id.cardChat, and the exception message reports that name.
    missingId: {
      id = R.id.cardAbout;
      TextView cardAbout = ViewBindings.findChildViewById(rootView, id);
      if (cardAbout == null) {
        break missingId;
      }

      id = R.id.cardChat;
      TextView cardChat = ViewBindings.findChildViewById(rootView, id);
      if (cardChat == null) {
        break missingId;
      }

      id = R.id.cardDraw;
      TextView cardDraw = ViewBindings.findChildViewById(rootView, id);
      if (cardDraw == null) {
        break missingId;
      }

      id = R.id.cardFeed;
      TextView cardFeed = ViewBindings.findChildViewById(rootView, id);
      if (cardFeed == null) {
        break missingId;
      }

      id = R.id.cardFriends;
      TextView cardFriends = ViewBindings.findChildViewById(rootView, id);
      if (cardFriends == null) {
        break missingId;
      }

      id = R.id.cardSaved;
      TextView cardSaved = ViewBindings.findChildViewById(rootView, id);
      if (cardSaved == null) {
        break missingId;
      }

      id = R.id.cardSearch;
      TextView cardSearch = ViewBindings.findChildViewById(rootView, id);
      if (cardSearch == null) {
        break missingId;
      }

      id = R.id.stats;
      TextView stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ScrollView; any other root type fails here
      // with ClassCastException rather than the missing-view error.
      return new PageExploreBinding((ScrollView) rootView, cardAbout, cardChat, cardDraw, cardFeed,
          cardFriends, cardSaved, cardSearch, stats);
    }
    // getResourceName turns the numeric id into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
