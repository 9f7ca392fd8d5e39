/*
 * Holds the 18 views of the login layout in final fields, found once by id so callers use them
 * without further lookups. inflate inflates the layout without attaching it, adds it to the parent
 * only when asked, then hands the view to bind. bind looks the views up in a fixed order and
 * returns a new instance only when every one exists; otherwise it throws NullPointerException with
 * the resource name of the first missing id. The root must be a ScrollView, since bind casts it.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

/**
 * Holds the views of R.layout.activity_login.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot and typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnAuto;

  /**
   * One of the two LinearLayout entries, paired by name with the TextView btnBioText.
   */
  @NonNull
  public final LinearLayout btnBio;

  @NonNull
  public final TextView btnBioText;

  @NonNull
  public final TextView btnFace;

  @NonNull
  public final TextView btnForgot;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnReg;

  @NonNull
  public final TextView btnServer;

  @NonNull
  public final TextView btnUseServer;

  /**
   * The input fields are EditText; the remaining text views here are TextView, and serverBox is
   * the other LinearLayout.
   */
  @NonNull
  public final EditText email;

  @NonNull
  public final TextView error;

  @NonNull
  public final EditText name;

  @NonNull
  public final EditText password;

  @NonNull
  public final EditText password2;

  @NonNull
  public final LinearLayout serverBox;

  @NonNull
  public final EditText serverField;

  @NonNull
  public final TextView serverStatus;

  @NonNull
  public final TextView subtitle;

  /**
   * Private, so instances come only from bind, after every view was found.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnAuto,
      @NonNull LinearLayout btnBio, @NonNull TextView btnBioText, @NonNull TextView btnFace,
      @NonNull TextView btnForgot, @NonNull TextView btnLogin, @NonNull TextView btnReg,
      @NonNull TextView btnServer, @NonNull TextView btnUseServer, @NonNull EditText email,
      @NonNull TextView error, @NonNull EditText name, @NonNull EditText password,
      @NonNull EditText password2, @NonNull LinearLayout serverBox, @NonNull EditText serverField,
      @NonNull TextView serverStatus, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.btnAuto = btnAuto;
    this.btnBio = btnBio;
    this.btnBioText = btnBioText;
    this.btnFace = btnFace;
    this.btnForgot = btnForgot;
    this.btnLogin = btnLogin;
    this.btnReg = btnReg;
    this.btnServer = btnServer;
    this.btnUseServer = btnUseServer;
    this.email = email;
    this.error = error;
    this.name = name;
    this.password = password;
    this.password2 = password2;
    this.serverBox = serverBox;
    this.serverField = serverField;
    this.serverStatus = serverStatus;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, still supplies layout parameters during inflation, while attaching
    // is left to the explicit addView below so it happens in one place.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing view fails only once the root is already in the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out, and its id is reported below.
    int id;
    // The labeled block lets any failed lookup skip the constructor call with a single break, and
    // id keeps the value of the lookup that failed.
    missingId: {
      // Each lookup sets id before searching, so the error below can name it.
      id = R.id.btnAuto;
      TextView btnAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnAuto == null) {
        break missingId;
      }

      id = R.id.btnBio;
      LinearLayout btnBio = ViewBindings.findChildViewById(rootView, id);
      if (btnBio == null) {
        break missingId;
      }

      id = R.id.btnBioText;
      TextView btnBioText = ViewBindings.findChildViewById(rootView, id);
      if (btnBioText == null) {
        break missingId;
      }

      id = R.id.btnFace;
      TextView btnFace = ViewBindings.findChildViewById(rootView, id);
      if (btnFace == null) {
        break missingId;
      }

      id = R.id.btnForgot;
      TextView btnForgot = ViewBindings.findChildViewById(rootView, id);
      if (btnForgot == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnReg;
      TextView btnReg = ViewBindings.findChildViewById(rootView, id);
      if (btnReg == null) {
        break missingId;
      }

      id = R.id.btnServer;
      TextView btnServer = ViewBindings.findChildViewById(rootView, id);
      if (btnServer == null) {
        break missingId;
      }

      id = R.id.btnUseServer;
      TextView btnUseServer = ViewBindings.findChildViewById(rootView, id);
      if (btnUseServer == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password2;
      EditText password2 = ViewBindings.findChildViewById(rootView, id);
      if (password2 == null) {
        break missingId;
      }

      id = R.id.serverBox;
      LinearLayout serverBox = ViewBindings.findChildViewById(rootView, id);
      if (serverBox == null) {
        break missingId;
      }

      id = R.id.serverField;
      EditText serverField = ViewBindings.findChildViewById(rootView, id);
      if (serverField == null) {
        break missingId;
      }

      id = R.id.serverStatus;
      TextView serverStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverStatus == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // Reached only when all 18 lookups succeeded; the cast throws ClassCastException if the
      // layout's root is not a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnAuto, btnBio, btnBioText, btnFace,
          btnForgot, btnLogin, btnReg, btnServer, btnUseServer, email, error, name, password,
          password2, serverBox, serverField, serverStatus, subtitle);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
