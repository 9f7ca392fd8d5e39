/*
 * Binds the item_menu_tile layout, a FrameLayout root with a name TextView, a picture ImageView
 * and a third child, to typed fields. inflate creates the tile and hands the root to bind. bind
 * checks all three children and throws a NullPointerException naming the first one absent. Once
 * built, the binding only holds the views.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class ItemMenuTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tileName;

  @NonNull
  public final ImageView tilePic;

  /**
   * Declared as plain View, so the layout may give this id any view class and bind still accepts
   * it.
   */
  @NonNull
  public final View tileWash;

  /**
   * Only bind calls this, after all three lookups succeed, so none of the fields is null.
   */
  private ItemMenuTileBinding(@NonNull FrameLayout rootView, @NonNull TextView tileName,
      @NonNull ImageView tilePic, @NonNull View tileWash) {
    this.rootView = rootView;
    this.tileName = tileName;
    this.tilePic = tilePic;
    this.tileWash = tileWash;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so parent only shapes layout parameters. Attaching is done
    // manually, and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_menu_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuTileBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the error can name it.
    int id;
    missingId: {
      // Order of checks is tileName, tilePic, tileWash. The first one absent is the one named in
      // the error.
      id = R.id.tileName;
      TextView tileName = ViewBindings.findChildViewById(rootView, id);
      if (tileName == null) {
        break missingId;
      }

      id = R.id.tilePic;
      ImageView tilePic = ViewBindings.findChildViewById(rootView, id);
      if (tilePic == null) {
        break missingId;
      }

      id = R.id.tileWash;
      View tileWash = ViewBindings.findChildViewById(rootView, id);
      if (tileWash == null) {
        break missingId;
      }

      // Requires a FrameLayout root, or the cast throws ClassCastException.
      return new ItemMenuTileBinding((FrameLayout) rootView, tileName, tilePic, tileWash);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
