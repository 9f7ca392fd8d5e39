/*
 * Binds page_list, a LinearLayout root containing a text view named empty, a RecyclerView, a
 * nested SwipeRefreshLayout and a search EditText. inflate creates and optionally attaches the
 * tree, then bind resolves the four children by id. A successful bind guarantees all four fields
 * are non-null.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.mirario.vk.R;

public final class PageListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final EditText search;

  private PageListBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull RecyclerView list, @NonNull SwipeRefreshLayout refresh, @NonNull EditText search) {
    this.rootView = rootView;
    this.empty = empty;
    this.list = list;
    this.refresh = refresh;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the actual attach is a separate addView that
    // runs when attachToParent is true and needs a non-null parent.
    View root = inflater.inflate(R.layout.page_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Unlike page_feed, the refresh control here is a descendant found by id rather than the
      // root, so it must carry R.id.refresh inside the LinearLayout.
      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      return new PageListBinding((LinearLayout) rootView, empty, list, refresh, search);
    }
    // The order of lookups decides which name is reported: if both list and search are missing,
    // only list appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
