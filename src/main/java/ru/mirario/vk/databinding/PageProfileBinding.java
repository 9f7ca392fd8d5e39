/*
 * Holds typed references to the views of the page_profile layout, whose root is a ScrollView.
 * Callers either use one of the two inflate overloads, which inflate the layout and then delegate
 * to bind, or pass an already inflated root straight to bind. bind looks up each required child by
 * its resource ID in a fixed order. On the first lookup that returns null it throws a
 * NullPointerException naming that ID; otherwise it builds the binding from every view found. The
 * constructor is private and only bind calls it, after every lookup has succeeded, so each field
 * of a built binding refers to a found view.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

/**
 * Instances can only be created through bind, directly or via inflate, because the constructor is
 * private.
 */
public final class PageProfileBinding implements ViewBinding {
  /**
   * The layout's root, cast to ScrollView in bind; it is reached through getRoot rather than a
   * public field so the type matches the ViewBinding contract.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below holds the descendant of the root whose layout ID has the same name as
   * the field, as looked up in bind.
   */
  @NonNull
  public final TextView ava;

  @NonNull
  public final ImageView avaPhoto;

  @NonNull
  public final TextView bioWho;

  @NonNull
  public final TextView btnAva;

  @NonNull
  public final TextView btnBio;

  @NonNull
  public final TextView btnHostAuto;

  @NonNull
  public final TextView btnHostSave;

  @NonNull
  public final TextView btnLock;

  @NonNull
  public final TextView btnOut;

  @NonNull
  public final TextView btnPass;

  @NonNull
  public final TextView btnPrivacy;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnServices;

  @NonNull
  public final TextView btnShield;

  /**
   * Declared as EditText, so the layout must give this ID an EditText (or subclass); otherwise the
   * assignment in bind fails with a ClassCastException instead of reaching the missing-ID error.
   */
  @NonNull
  public final EditText hostField;

  @NonNull
  public final TextView hostStatus;

  @NonNull
  public final TextView login;

  @NonNull
  public final TextView markAura;

  @NonNull
  public final TextView markAuto;

  @NonNull
  public final TextView markDark;

  @NonNull
  public final TextView markNight;

  @NonNull
  public final TextView markStyle;

  @NonNull
  public final TextView markWhite;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView nameAura;

  @NonNull
  public final TextView nameAuto;

  @NonNull
  public final TextView nameDark;

  @NonNull
  public final TextView nameNight;

  @NonNull
  public final TextView nameStyle;

  @NonNull
  public final TextView nameWhite;

  @NonNull
  public final EditText newPass;

  @NonNull
  public final EditText nickEdit;

  @NonNull
  public final EditText oldPass;

  @NonNull
  public final TextView server;

  @NonNull
  public final TextView status;

  @NonNull
  public final EditText statusEdit;

  /**
   * The six theme fields are typed LinearLayout, so the same type rule applies to them as to the
   * EditText fields: a different view class under these IDs makes bind throw ClassCastException.
   */
  @NonNull
  public final LinearLayout themeAura;

  @NonNull
  public final LinearLayout themeAuto;

  @NonNull
  public final LinearLayout themeDark;

  @NonNull
  public final LinearLayout themeNight;

  @NonNull
  public final LinearLayout themeStyle;

  @NonNull
  public final LinearLayout themeWhite;

  /**
   * Stores the views bind has already checked for null. The argument order must match the call in
   * bind exactly: most parameters share the type TextView, so swapping two of them would still
   * compile but wire the wrong views.
   */
  private PageProfileBinding(@NonNull ScrollView rootView, @NonNull TextView ava,
      @NonNull ImageView avaPhoto, @NonNull TextView bioWho, @NonNull TextView btnAva,
      @NonNull TextView btnBio, @NonNull TextView btnHostAuto, @NonNull TextView btnHostSave,
      @NonNull TextView btnLock, @NonNull TextView btnOut, @NonNull TextView btnPass,
      @NonNull TextView btnPrivacy, @NonNull TextView btnSave, @NonNull TextView btnServices,
      @NonNull TextView btnShield, @NonNull EditText hostField, @NonNull TextView hostStatus,
      @NonNull TextView login, @NonNull TextView markAura, @NonNull TextView markAuto,
      @NonNull TextView markDark, @NonNull TextView markNight, @NonNull TextView markStyle,
      @NonNull TextView markWhite, @NonNull TextView name, @NonNull TextView nameAura,
      @NonNull TextView nameAuto, @NonNull TextView nameDark, @NonNull TextView nameNight,
      @NonNull TextView nameStyle, @NonNull TextView nameWhite, @NonNull EditText newPass,
      @NonNull EditText nickEdit, @NonNull EditText oldPass, @NonNull TextView server,
      @NonNull TextView status, @NonNull EditText statusEdit, @NonNull LinearLayout themeAura,
      @NonNull LinearLayout themeAuto, @NonNull LinearLayout themeDark,
      @NonNull LinearLayout themeNight, @NonNull LinearLayout themeStyle,
      @NonNull LinearLayout themeWhite) {
    this.rootView = rootView;
    this.ava = ava;
    this.avaPhoto = avaPhoto;
    this.bioWho = bioWho;
    this.btnAva = btnAva;
    this.btnBio = btnBio;
    this.btnHostAuto = btnHostAuto;
    this.btnHostSave = btnHostSave;
    this.btnLock = btnLock;
    this.btnOut = btnOut;
    this.btnPass = btnPass;
    this.btnPrivacy = btnPrivacy;
    this.btnSave = btnSave;
    this.btnServices = btnServices;
    this.btnShield = btnShield;
    this.hostField = hostField;
    this.hostStatus = hostStatus;
    this.login = login;
    this.markAura = markAura;
    this.markAuto = markAuto;
    this.markDark = markDark;
    this.markNight = markNight;
    this.markStyle = markStyle;
    this.markWhite = markWhite;
    this.name = name;
    this.nameAura = nameAura;
    this.nameAuto = nameAuto;
    this.nameDark = nameDark;
    this.nameNight = nameNight;
    this.nameStyle = nameStyle;
    this.nameWhite = nameWhite;
    this.newPass = newPass;
    this.nickEdit = nickEdit;
    this.oldPass = oldPass;
    this.server = server;
    this.status = status;
    this.statusEdit = statusEdit;
    this.themeAura = themeAura;
    this.themeAuto = themeAuto;
    this.themeDark = themeDark;
    this.themeNight = themeNight;
    this.themeStyle = themeStyle;
    this.themeWhite = themeWhite;
  }

  /**
   * Returns the same view that was passed to bind, typed as ScrollView to satisfy ViewBinding with
   * a narrower return type.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static PageProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view as the layout root itself, which bind needs for
    // its ScrollView cast; with true, LayoutInflater would return the parent instead. The parent
    // still supplies layout params for the root.
    View root = inflater.inflate(R.layout.page_profile, parent, false);
    // Attaching is done by hand after inflation, so a non-null parent is required whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view inflated from page_profile, whether produced by inflate or elsewhere;
   * rootView itself must be a ScrollView or the cast in the final constructor call throws
   * ClassCastException.
   */
  @NonNull
  public static PageProfileBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so that after a break the error message can name
    // exactly the view that was not found.
    int id;
    // Labeled block used as an early exit: each failed lookup breaks out to the throw below, and
    // only when all 42 lookups return non-null does the return inside the block run.
    missingId: {
      id = R.id.ava;
      // findChildViewById searches beneath rootView. The order of these lookups only decides which
      // ID is reported when several are absent: if both ava and themeWhite were missing, ava would
      // be named.
      TextView ava = ViewBindings.findChildViewById(rootView, id);
      if (ava == null) {
        break missingId;
      }

      id = R.id.avaPhoto;
      ImageView avaPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avaPhoto == null) {
        break missingId;
      }

      id = R.id.bioWho;
      TextView bioWho = ViewBindings.findChildViewById(rootView, id);
      if (bioWho == null) {
        break missingId;
      }

      id = R.id.btnAva;
      TextView btnAva = ViewBindings.findChildViewById(rootView, id);
      if (btnAva == null) {
        break missingId;
      }

      id = R.id.btnBio;
      TextView btnBio = ViewBindings.findChildViewById(rootView, id);
      if (btnBio == null) {
        break missingId;
      }

      id = R.id.btnHostAuto;
      TextView btnHostAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnHostAuto == null) {
        break missingId;
      }

      id = R.id.btnHostSave;
      TextView btnHostSave = ViewBindings.findChildViewById(rootView, id);
      if (btnHostSave == null) {
        break missingId;
      }

      id = R.id.btnLock;
      TextView btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnOut;
      TextView btnOut = ViewBindings.findChildViewById(rootView, id);
      if (btnOut == null) {
        break missingId;
      }

      id = R.id.btnPass;
      TextView btnPass = ViewBindings.findChildViewById(rootView, id);
      if (btnPass == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      TextView btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnServices;
      TextView btnServices = ViewBindings.findChildViewById(rootView, id);
      if (btnServices == null) {
        break missingId;
      }

      id = R.id.btnShield;
      TextView btnShield = ViewBindings.findChildViewById(rootView, id);
      if (btnShield == null) {
        break missingId;
      }

      // The first EditText lookup; the type is inferred from the variable, so a view of another
      // class under this ID surfaces as a ClassCastException here, not as a missing ID.
      id = R.id.hostField;
      EditText hostField = ViewBindings.findChildViewById(rootView, id);
      if (hostField == null) {
        break missingId;
      }

      id = R.id.hostStatus;
      TextView hostStatus = ViewBindings.findChildViewById(rootView, id);
      if (hostStatus == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.markAura;
      TextView markAura = ViewBindings.findChildViewById(rootView, id);
      if (markAura == null) {
        break missingId;
      }

      id = R.id.markAuto;
      TextView markAuto = ViewBindings.findChildViewById(rootView, id);
      if (markAuto == null) {
        break missingId;
      }

      id = R.id.markDark;
      TextView markDark = ViewBindings.findChildViewById(rootView, id);
      if (markDark == null) {
        break missingId;
      }

      id = R.id.markNight;
      TextView markNight = ViewBindings.findChildViewById(rootView, id);
      if (markNight == null) {
        break missingId;
      }

      id = R.id.markStyle;
      TextView markStyle = ViewBindings.findChildViewById(rootView, id);
      if (markStyle == null) {
        break missingId;
      }

      id = R.id.markWhite;
      TextView markWhite = ViewBindings.findChildViewById(rootView, id);
      if (markWhite == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nameAura;
      TextView nameAura = ViewBindings.findChildViewById(rootView, id);
      if (nameAura == null) {
        break missingId;
      }

      id = R.id.nameAuto;
      TextView nameAuto = ViewBindings.findChildViewById(rootView, id);
      if (nameAuto == null) {
        break missingId;
      }

      id = R.id.nameDark;
      TextView nameDark = ViewBindings.findChildViewById(rootView, id);
      if (nameDark == null) {
        break missingId;
      }

      id = R.id.nameNight;
      TextView nameNight = ViewBindings.findChildViewById(rootView, id);
      if (nameNight == null) {
        break missingId;
      }

      id = R.id.nameStyle;
      TextView nameStyle = ViewBindings.findChildViewById(rootView, id);
      if (nameStyle == null) {
        break missingId;
      }

      id = R.id.nameWhite;
      TextView nameWhite = ViewBindings.findChildViewById(rootView, id);
      if (nameWhite == null) {
        break missingId;
      }

      // newPass, nickEdit and oldPass are looked up in alphabetical order like the rest, not in
      // on-screen order, so the reported missing ID follows this sequence.
      id = R.id.newPass;
      EditText newPass = ViewBindings.findChildViewById(rootView, id);
      if (newPass == null) {
        break missingId;
      }

      id = R.id.nickEdit;
      EditText nickEdit = ViewBindings.findChildViewById(rootView, id);
      if (nickEdit == null) {
        break missingId;
      }

      id = R.id.oldPass;
      EditText oldPass = ViewBindings.findChildViewById(rootView, id);
      if (oldPass == null) {
        break missingId;
      }

      id = R.id.server;
      TextView server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusEdit;
      EditText statusEdit = ViewBindings.findChildViewById(rootView, id);
      if (statusEdit == null) {
        break missingId;
      }

      // The container lookups come last; a layout missing only one of them still pays for all the
      // earlier lookups before failing.
      id = R.id.themeAura;
      LinearLayout themeAura = ViewBindings.findChildViewById(rootView, id);
      if (themeAura == null) {
        break missingId;
      }

      id = R.id.themeAuto;
      LinearLayout themeAuto = ViewBindings.findChildViewById(rootView, id);
      if (themeAuto == null) {
        break missingId;
      }

      id = R.id.themeDark;
      LinearLayout themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.themeNight;
      LinearLayout themeNight = ViewBindings.findChildViewById(rootView, id);
      if (themeNight == null) {
        break missingId;
      }

      id = R.id.themeStyle;
      LinearLayout themeStyle = ViewBindings.findChildViewById(rootView, id);
      if (themeStyle == null) {
        break missingId;
      }

      id = R.id.themeWhite;
      LinearLayout themeWhite = ViewBindings.findChildViewById(rootView, id);
      if (themeWhite == null) {
        break missingId;
      }

      // Reached only after every lookup above returned non-null; the cast requires the
      // page_profile root element to be a ScrollView.
      return new PageProfileBinding((ScrollView) rootView, ava, avaPhoto, bioWho, btnAva, btnBio,
          btnHostAuto, btnHostSave, btnLock, btnOut, btnPass, btnPrivacy, btnSave, btnServices,
          btnShield, hostField, hostStatus, login, markAura, markAuto, markDark, markNight,
          markStyle, markWhite, name, nameAura, nameAuto, nameDark, nameNight, nameStyle, nameWhite,
          newPass, nickEdit, oldPass, server, status, statusEdit, themeAura, themeAuto, themeDark,
          themeNight, themeStyle, themeWhite);
    }
    // Runs only after a break. getResourceName turns the numeric id into its package:type/entry
    // form, such as package:id/btnSave, so the message names the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout lacking a required view therefore fails on the first bind with the missing ID in
    // the message, rather than leaving a null field to fail later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
