/*
 * Binds the activity_log_in layout to typed view references. inflate builds the view tree from
 * that layout and hands its root to bind, which looks up each required child by id and wraps them
 * all in one immutable object. bind checks the views in a fixed order and stops at the first
 * absent one by throwing, so a caller gets either a complete binding or an exception, never a
 * partial one. The root must be a ConstraintLayout; it is both getRoot's result and the
 * clLogInActivity field.
 */
package ru.elnoro.asusr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.elnoro.asusr.R;

/**
 * Every field is final and set once in the private constructor, so instances come only from bind
 * or the inflate methods that call it.
 */
public final class ActivityLogInBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bLogIn;

  @NonNull
  public final ConstraintLayout clLogInActivity;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final MaterialToolbar mtHeader;

  @NonNull
  public final NestedScrollView nsvContentWrapper;

  @NonNull
  public final ProgressBar pbLoggingIn;

  @NonNull
  public final RelativeLayout rlWaitingForResponseWrapper;

  @NonNull
  public final TextInputEditText tietEmail;

  @NonNull
  public final TextInputEditText tietPassword;

  @NonNull
  public final TextInputLayout tilEmailWrapper;

  @NonNull
  public final TextView tvLogIn;

  /**
   * Private so that no instance can skip the lookups and checks in bind; each argument is stored
   * unchanged.
   */
  private ActivityLogInBinding(@NonNull ConstraintLayout rootView, @NonNull Button bLogIn,
      @NonNull ConstraintLayout clLogInActivity, @NonNull LinearLayout llContent,
      @NonNull MaterialToolbar mtHeader, @NonNull NestedScrollView nsvContentWrapper,
      @NonNull ProgressBar pbLoggingIn, @NonNull RelativeLayout rlWaitingForResponseWrapper,
      @NonNull TextInputEditText tietEmail, @NonNull TextInputEditText tietPassword,
      @NonNull TextInputLayout tilEmailWrapper, @NonNull TextView tvLogIn) {
    this.rootView = rootView;
    this.bLogIn = bLogIn;
    this.clLogInActivity = clLogInActivity;
    this.llContent = llContent;
    this.mtHeader = mtHeader;
    this.nsvContentWrapper = nsvContentWrapper;
    this.pbLoggingIn = pbLoggingIn;
    this.rlWaitingForResponseWrapper = rlWaitingForResponseWrapper;
    this.tietEmail = tietEmail;
    this.tietPassword = tietPassword;
    this.tilEmailWrapper = tilEmailWrapper;
    this.tvLogIn = tvLogIn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogInBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters from, so layout
    // attributes on the layout's root element are not applied to the returned view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the call returns the layout's own
    // root rather than the parent, and bind gets the view it expects; parent only supplies layout
    // parameters. When attachToParent is true, parent must be non-null or the addView call throws.
    View root = inflater.inflate(R.layout.activity_log_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogInBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order of lookups decides which id is reported: if both bLogIn and tvLogIn are absent,
      // only bLogIn's name appears in the message.
      id = R.id.bLogIn;
      Button bLogIn = ViewBindings.findChildViewById(rootView, id);
      if (bLogIn == null) {
        break missingId;
      }

      // The root is taken by cast, not by id lookup; a root of any other type fails here with a
      // ClassCastException instead of the missing-view exception.
      ConstraintLayout clLogInActivity = (ConstraintLayout) rootView;

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.mtHeader;
      MaterialToolbar mtHeader = ViewBindings.findChildViewById(rootView, id);
      if (mtHeader == null) {
        break missingId;
      }

      id = R.id.nsvContentWrapper;
      NestedScrollView nsvContentWrapper = ViewBindings.findChildViewById(rootView, id);
      if (nsvContentWrapper == null) {
        break missingId;
      }

      id = R.id.pbLoggingIn;
      ProgressBar pbLoggingIn = ViewBindings.findChildViewById(rootView, id);
      if (pbLoggingIn == null) {
        break missingId;
      }

      id = R.id.rlWaitingForResponseWrapper;
      RelativeLayout rlWaitingForResponseWrapper = ViewBindings.findChildViewById(rootView, id);
      if (rlWaitingForResponseWrapper == null) {
        break missingId;
      }

      id = R.id.tietEmail;
      TextInputEditText tietEmail = ViewBindings.findChildViewById(rootView, id);
      if (tietEmail == null) {
        break missingId;
      }

      id = R.id.tietPassword;
      TextInputEditText tietPassword = ViewBindings.findChildViewById(rootView, id);
      if (tietPassword == null) {
        break missingId;
      }

      id = R.id.tilEmailWrapper;
      TextInputLayout tilEmailWrapper = ViewBindings.findChildViewById(rootView, id);
      if (tilEmailWrapper == null) {
        break missingId;
      }

      id = R.id.tvLogIn;
      TextView tvLogIn = ViewBindings.findChildViewById(rootView, id);
      if (tvLogIn == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views.
      return new ActivityLogInBinding((ConstraintLayout) rootView, bLogIn, clLogInActivity,
          llContent, mtHeader, nsvContentWrapper, pbLoggingIn, rlWaitingForResponseWrapper,
          tietEmail, tietPassword, tilEmailWrapper, tvLogIn);
    }
    // id still holds the value set just before the failed lookup. For example, it is
    // R.id.llContent when bLogIn was found but llContent was not, and getResourceName turns it
    // into the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
