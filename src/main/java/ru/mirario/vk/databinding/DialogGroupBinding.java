/*
 * Gives typed access to the dialog_group layout's views: two text buttons, two EditText inputs, an
 * ImageView and the MaterialCardView around it. inflate creates the layout and defers to bind,
 * which finds each of the six children under the root and builds the binding only if all are
 * present. Otherwise it throws a NullPointerException naming the first missing id. The binding
 * keeps the views without adding to or changing them.
 */
package ru.mirario.vk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.mirario.vk.R;

public final class DialogGroupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnCreate;

  @NonNull
  public final EditText groupAbout;

  @NonNull
  public final ImageView groupPic;

  /**
   * Typed as MaterialCardView from the Material Components library, so the layout must use that
   * class for this id, or the assignment in bind fails.
   */
  @NonNull
  public final MaterialCardView groupPicBox;

  @NonNull
  public final EditText groupTitle;

  /**
   * Reached only through bind, after all six lookups succeed.
   */
  private DialogGroupBinding(@NonNull FrameLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnCreate, @NonNull EditText groupAbout, @NonNull ImageView groupPic,
      @NonNull MaterialCardView groupPicBox, @NonNull EditText groupTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCreate = btnCreate;
    this.groupAbout = groupAbout;
    this.groupPic = groupPic;
    this.groupPicBox = groupPicBox;
    this.groupTitle = groupTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters. Attaching happens below, and a null parent
    // with attachToParent true throws there.
    View root = inflater.inflate(R.layout.dialog_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGroupBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so the error can name it.
    int id;
    missingId: {
      // Checked in alphabetical order of field name, so btnCancel is the first id reported when
      // more than one is absent.
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.groupAbout;
      EditText groupAbout = ViewBindings.findChildViewById(rootView, id);
      if (groupAbout == null) {
        break missingId;
      }

      id = R.id.groupPic;
      ImageView groupPic = ViewBindings.findChildViewById(rootView, id);
      if (groupPic == null) {
        break missingId;
      }

      id = R.id.groupPicBox;
      MaterialCardView groupPicBox = ViewBindings.findChildViewById(rootView, id);
      if (groupPicBox == null) {
        break missingId;
      }

      id = R.id.groupTitle;
      EditText groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      // The cast requires the dialog's root to be a FrameLayout. Any other root type raises
      // ClassCastException.
      return new DialogGroupBinding((FrameLayout) rootView, btnCancel, btnCreate, groupAbout,
          groupPic, groupPicBox, groupTitle);
    }
    // The resource name of the id that failed is put into the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
