/*
 * Binds the fragment_todo_contents layout to typed references for its ConstraintLayout root and
 * three descendants. inflate builds the view tree and gives its root to bind. bind looks up
 * rlWaitingForResponseWrapper, rvTodoContents and tvTodoContentsPlaceholder in that order and
 * throws on the first absent one. The root is returned by getRoot and also held in
 * clTodoContentsFragment.
 */
package ru.elnoro.asusr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.elnoro.asusr.R;

public final class FragmentTodoContentsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as rootView, because bind obtains it by casting the root.
   */
  @NonNull
  public final ConstraintLayout clTodoContentsFragment;

  @NonNull
  public final RelativeLayout rlWaitingForResponseWrapper;

  @NonNull
  public final RecyclerView rvTodoContents;

  @NonNull
  public final TextView tvTodoContentsPlaceholder;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private FragmentTodoContentsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTodoContentsFragment,
      @NonNull RelativeLayout rlWaitingForResponseWrapper, @NonNull RecyclerView rvTodoContents,
      @NonNull TextView tvTodoContentsPlaceholder) {
    this.rootView = rootView;
    this.clTodoContentsFragment = clTodoContentsFragment;
    this.rlWaitingForResponseWrapper = rlWaitingForResponseWrapper;
    this.rvTodoContents = rvTodoContents;
    this.tvTodoContentsPlaceholder = tvTodoContentsPlaceholder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTodoContentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTodoContentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout root; parent, if any, only
    // provides layout parameters. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_todo_contents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTodoContentsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Only the cast runs before id is first assigned. Every break below comes after an
      // assignment, so id always holds a value when the block is left early. A root that is not a
      // ConstraintLayout throws a ClassCastException here.
      ConstraintLayout clTodoContentsFragment = (ConstraintLayout) rootView;

      // If rlWaitingForResponseWrapper is absent, the other two views are never searched and the
      // error names this id.
      id = R.id.rlWaitingForResponseWrapper;
      RelativeLayout rlWaitingForResponseWrapper = ViewBindings.findChildViewById(rootView, id);
      if (rlWaitingForResponseWrapper == null) {
        break missingId;
      }

      id = R.id.rvTodoContents;
      RecyclerView rvTodoContents = ViewBindings.findChildViewById(rootView, id);
      if (rvTodoContents == null) {
        break missingId;
      }

      id = R.id.tvTodoContentsPlaceholder;
      TextView tvTodoContentsPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvTodoContentsPlaceholder == null) {
        break missingId;
      }

      // Reached only when all three lookups returned views; rootView is cast again, so root and
      // clTodoContentsFragment refer to one object.
      return new FragmentTodoContentsBinding((ConstraintLayout) rootView, clTodoContentsFragment,
          rlWaitingForResponseWrapper, rvTodoContents, tvTodoContentsPlaceholder);
    }
    // id holds the id of the failed lookup, and getResourceName turns it into the full resource
    // name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
