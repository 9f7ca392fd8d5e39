/*
 * Wraps the views of the main screen layout so callers reach them as typed fields instead of
 * repeated lookups. Both inflate overloads build the view tree and pass its root to bind. bind can
 * also be called directly on a tree that was inflated elsewhere. It looks up every required child
 * by id once and hands them all to the private constructor. Because the constructor is private and
 * bind throws on any missing child, every public field of a returned binding is non-null, and the
 * instance keeps no other state.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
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

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.mirario.vk.R;

/**
 * Holds the views of R.layout.activity_main.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top view of the tree given to bind; bind casts it to LinearLayout, so a tree with any other
   * root type fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final ImageView btnBell;

  @NonNull
  public final ImageView btnHeadSearch;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView headAva;

  @NonNull
  public final FrameLayout headAvaBox;

  @NonNull
  public final ImageView headAvaPhoto;

  @NonNull
  public final BottomNavigationView nav;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final LinearLayout searchOpen;

  @NonNull
  public final TextView title;

  /**
   * Called only from bind, after every lookup has succeeded, which is what backs the non-null
   * annotations on the fields.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull ImageView btnBell, @NonNull ImageView btnHeadSearch, @NonNull FrameLayout container,
      @NonNull TextView headAva, @NonNull FrameLayout headAvaBox, @NonNull ImageView headAvaPhoto,
      @NonNull BottomNavigationView nav, @NonNull ImageView searchIcon,
      @NonNull LinearLayout searchOpen, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnBell = btnBell;
    this.btnHeadSearch = btnHeadSearch;
    this.container = container;
    this.headAva = headAva;
    this.headAvaBox = headAvaBox;
    this.headAvaPhoto = headAvaPhoto;
    this.nav = nav;
    this.searchIcon = searchIcon;
    this.searchOpen = searchOpen;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater makes no layout parameters for the root. Its layout
   * attributes from the XML take effect only once the caller adds it to a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root rather than parent,
    // while parent still supplies the root's layout parameters. Attaching is done separately
    // below, so attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out, and its id is reported below.
    int id;
    missingId: {
      id = R.id.btnAdd;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnBell;
      ImageView btnBell = ViewBindings.findChildViewById(rootView, id);
      if (btnBell == null) {
        break missingId;
      }

      id = R.id.btnHeadSearch;
      ImageView btnHeadSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnHeadSearch == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.headAva;
      TextView headAva = ViewBindings.findChildViewById(rootView, id);
      if (headAva == null) {
        break missingId;
      }

      id = R.id.headAvaBox;
      FrameLayout headAvaBox = ViewBindings.findChildViewById(rootView, id);
      if (headAvaBox == null) {
        break missingId;
      }

      id = R.id.headAvaPhoto;
      ImageView headAvaPhoto = ViewBindings.findChildViewById(rootView, id);
      if (headAvaPhoto == null) {
        break missingId;
      }

      id = R.id.nav;
      BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.searchIcon;
      ImageView searchIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.searchOpen;
      LinearLayout searchOpen = ViewBindings.findChildViewById(rootView, id);
      if (searchOpen == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast runs only after all eleven children were found. A root that is not a LinearLayout
      // throws ClassCastException here instead of the missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, btnAdd, btnBell, btnHeadSearch,
          container, headAva, headAvaBox, headAvaPhoto, nav, searchIcon, searchOpen, title);
    }
    // id still holds the last lookup tried. For example, if nav is absent while the seven views
    // before it were found, the message ends with nav's full name as getResourceName formats it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
