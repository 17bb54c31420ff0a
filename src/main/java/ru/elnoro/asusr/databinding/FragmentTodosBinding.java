package ru.elnoro.asusr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.elnoro.asusr.R;

public final class FragmentTodosBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout there, and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button bStartWork;

  @NonNull
  public final Button bStopWork;

  @NonNull
  public final ConstraintLayout clTodosFragment;

  @NonNull
  public final RelativeLayout rlTodosFooter;

  @NonNull
  public final RelativeLayout rlWaitingForResponseWrapper;

  @NonNull
  public final RecyclerView rvTodosContent;

  @NonNull
  public final TextView tvTodosContentPlaceholder;

  @NonNull
  public final TextView tvWorkDuration;

  /**
   * Private, so instances come only from bind after every child lookup has succeeded.
   */
  private FragmentTodosBinding(@NonNull FrameLayout rootView, @NonNull Button bStartWork,
      @NonNull Button bStopWork, @NonNull ConstraintLayout clTodosFragment,
      @NonNull RelativeLayout rlTodosFooter, @NonNull RelativeLayout rlWaitingForResponseWrapper,
      @NonNull RecyclerView rvTodosContent, @NonNull TextView tvTodosContentPlaceholder,
      @NonNull TextView tvWorkDuration) {
    this.rootView = rootView;
    this.bStartWork = bStartWork;
    this.bStopWork = bStopWork;
    this.clTodosFragment = clTodosFragment;
    this.rlTodosFooter = rlTodosFooter;
    this.rlWaitingForResponseWrapper = rlWaitingForResponseWrapper;
    this.rvTodosContent = rvTodosContent;
    this.tvTodosContentPlaceholder = tvTodosContentPlaceholder;
    this.tvWorkDuration = tvWorkDuration;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTodosBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated detached, so the caller must add getRoot() to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTodosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the value returned here is always the layout's own
    // root and not the parent. The parent still supplies layout params when present.
    View root = inflater.inflate(R.layout.fragment_todos, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTodosBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id kept for the error message.
    int id;
    // Lookups stop at the first child that is not found, so the later finds never run.
    missingId: {
      id = R.id.bStartWork;
      Button bStartWork = (Button) ViewBindings.findChildViewById(rootView, id);
      if (bStartWork == null) {
        break missingId;
      }

      id = R.id.bStopWork;
      Button bStopWork = (Button) ViewBindings.findChildViewById(rootView, id);
      if (bStopWork == null) {
        break missingId;
      }

      id = R.id.clTodosFragment;
      ConstraintLayout clTodosFragment = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clTodosFragment == null) {
        break missingId;
      }

      id = R.id.rlTodosFooter;
      RelativeLayout rlTodosFooter = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlTodosFooter == null) {
        break missingId;
      }

      id = R.id.rlWaitingForResponseWrapper;
      RelativeLayout rlWaitingForResponseWrapper = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlWaitingForResponseWrapper == null) {
        break missingId;
      }

      id = R.id.rvTodosContent;
      RecyclerView rvTodosContent = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvTodosContent == null) {
        break missingId;
      }

      id = R.id.tvTodosContentPlaceholder;
      TextView tvTodosContentPlaceholder = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTodosContentPlaceholder == null) {
        break missingId;
      }

      id = R.id.tvWorkDuration;
      TextView tvWorkDuration = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvWorkDuration == null) {
        break missingId;
      }

      // This cast requires the layout's root element to be a FrameLayout. Any other root type
      // fails here with a ClassCastException.
      return new FragmentTodosBinding((FrameLayout) rootView, bStartWork, bStopWork,
          clTodosFragment, rlTodosFooter, rlWaitingForResponseWrapper, rvTodosContent,
          tvTodosContentPlaceholder, tvWorkDuration);
    }
    // Only reached after a break, so id holds the first missing child's id. For example, if
    // bStopWork is absent, the message names R.id.bStopWork, and the lookups after it were never
    // run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
