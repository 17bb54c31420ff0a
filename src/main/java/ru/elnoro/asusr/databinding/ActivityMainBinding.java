/*
 * Binds the activity_main layout to typed references for seventeen views, one of which is the
 * ConstraintLayout root itself. inflate builds the tree from the layout and passes the root to
 * bind. bind resolves sixteen descendants by id in a fixed order and fails on the first one it
 * cannot find. A successful bind yields one immutable object whose public fields callers read
 * directly; getRoot returns the root, which is also exposed as clMainActivity.
 */
package ru.elnoro.asusr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import ru.elnoro.asusr.R;

/**
 * Immutable: all fields are final and are set only by the private constructor that bind calls.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout ablHeader;

  @NonNull
  public final AppCompatButton bAttachTcMedia;

  @NonNull
  public final AppCompatButton bSubmitTodoContent;

  /**
   * This is the root itself rather than a child lookup, so bind never reports it as missing.
   */
  @NonNull
  public final ConstraintLayout clMainActivity;

  /**
   * Unlike clMainActivity, this ConstraintLayout is a descendant that bind resolves by id.
   */
  @NonNull
  public final ConstraintLayout clTcfTodoFooter;

  @NonNull
  public final CollapsingToolbarLayout ctlHeader;

  @NonNull
  public final ExtendedFloatingActionButton efabGoToMap;

  @NonNull
  public final ExtendedFloatingActionButton efabStatusMenu;

  @NonNull
  public final EditText etTodoMessage;

  @NonNull
  public final FrameLayout flLlHeaderBottom;

  @NonNull
  public final FrameLayout flTcMessageArea;

  @NonNull
  public final LinearLayout llHeader;

  @NonNull
  public final MaterialToolbar mtHeader;

  @NonNull
  public final RecyclerView rvAttachedTcMedia;

  @NonNull
  public final TextView tvHeaderSubtitle;

  @NonNull
  public final TextView tvHeaderTitle;

  @NonNull
  public final TextView tvTodoAddedAt;

  /**
   * Arguments follow the order of the field declarations, and each one is copied into its field
   * unchanged.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarLayout ablHeader,
      @NonNull AppCompatButton bAttachTcMedia, @NonNull AppCompatButton bSubmitTodoContent,
      @NonNull ConstraintLayout clMainActivity, @NonNull ConstraintLayout clTcfTodoFooter,
      @NonNull CollapsingToolbarLayout ctlHeader,
      @NonNull ExtendedFloatingActionButton efabGoToMap,
      @NonNull ExtendedFloatingActionButton efabStatusMenu, @NonNull EditText etTodoMessage,
      @NonNull FrameLayout flLlHeaderBottom, @NonNull FrameLayout flTcMessageArea,
      @NonNull LinearLayout llHeader, @NonNull MaterialToolbar mtHeader,
      @NonNull RecyclerView rvAttachedTcMedia, @NonNull TextView tvHeaderSubtitle,
      @NonNull TextView tvHeaderTitle, @NonNull TextView tvTodoAddedAt) {
    this.rootView = rootView;
    this.ablHeader = ablHeader;
    this.bAttachTcMedia = bAttachTcMedia;
    this.bSubmitTodoContent = bSubmitTodoContent;
    this.clMainActivity = clMainActivity;
    this.clTcfTodoFooter = clTcfTodoFooter;
    this.ctlHeader = ctlHeader;
    this.efabGoToMap = efabGoToMap;
    this.efabStatusMenu = efabStatusMenu;
    this.etTodoMessage = etTodoMessage;
    this.flLlHeaderBottom = flLlHeaderBottom;
    this.flTcMessageArea = flTcMessageArea;
    this.llHeader = llHeader;
    this.mtHeader = mtHeader;
    this.rvAttachedTcMedia = rvAttachedTcMedia;
    this.tvHeaderSubtitle = tvHeaderSubtitle;
    this.tvHeaderTitle = tvHeaderTitle;
    this.tvTodoAddedAt = tvTodoAddedAt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no container supplies layout parameters, so layout attributes on the
    // layout's root element are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout root that bind needs; adding to
    // parent is done separately afterwards. When attachToParent is true, parent must not be null,
    // or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in alphabetical order of field name. With ablHeader present and bAttachTcMedia
    // missing, the block is left at the second check and the remaining fourteen views are never
    // searched.
    missingId: {
      id = R.id.ablHeader;
      AppBarLayout ablHeader = ViewBindings.findChildViewById(rootView, id);
      if (ablHeader == null) {
        break missingId;
      }

      id = R.id.bAttachTcMedia;
      AppCompatButton bAttachTcMedia = ViewBindings.findChildViewById(rootView, id);
      if (bAttachTcMedia == null) {
        break missingId;
      }

      id = R.id.bSubmitTodoContent;
      AppCompatButton bSubmitTodoContent = ViewBindings.findChildViewById(rootView, id);
      if (bSubmitTodoContent == null) {
        break missingId;
      }

      // Casting the root throws a ClassCastException if the layout's root is not a
      // ConstraintLayout, which is a different failure from the missing-view exception below.
      ConstraintLayout clMainActivity = (ConstraintLayout) rootView;

      id = R.id.clTcfTodoFooter;
      ConstraintLayout clTcfTodoFooter = ViewBindings.findChildViewById(rootView, id);
      if (clTcfTodoFooter == null) {
        break missingId;
      }

      id = R.id.ctlHeader;
      CollapsingToolbarLayout ctlHeader = ViewBindings.findChildViewById(rootView, id);
      if (ctlHeader == null) {
        break missingId;
      }

      id = R.id.efabGoToMap;
      ExtendedFloatingActionButton efabGoToMap = ViewBindings.findChildViewById(rootView, id);
      if (efabGoToMap == null) {
        break missingId;
      }

      id = R.id.efabStatusMenu;
      ExtendedFloatingActionButton efabStatusMenu = ViewBindings.findChildViewById(rootView, id);
      if (efabStatusMenu == null) {
        break missingId;
      }

      id = R.id.etTodoMessage;
      EditText etTodoMessage = ViewBindings.findChildViewById(rootView, id);
      if (etTodoMessage == null) {
        break missingId;
      }

      id = R.id.flLlHeaderBottom;
      FrameLayout flLlHeaderBottom = ViewBindings.findChildViewById(rootView, id);
      if (flLlHeaderBottom == null) {
        break missingId;
      }

      id = R.id.flTcMessageArea;
      FrameLayout flTcMessageArea = ViewBindings.findChildViewById(rootView, id);
      if (flTcMessageArea == null) {
        break missingId;
      }

      id = R.id.llHeader;
      LinearLayout llHeader = ViewBindings.findChildViewById(rootView, id);
      if (llHeader == null) {
        break missingId;
      }

      id = R.id.mtHeader;
      MaterialToolbar mtHeader = ViewBindings.findChildViewById(rootView, id);
      if (mtHeader == null) {
        break missingId;
      }

      id = R.id.rvAttachedTcMedia;
      RecyclerView rvAttachedTcMedia = ViewBindings.findChildViewById(rootView, id);
      if (rvAttachedTcMedia == null) {
        break missingId;
      }

      id = R.id.tvHeaderSubtitle;
      TextView tvHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      // This is the last check, so passing it means all sixteen lookups succeeded.
      id = R.id.tvTodoAddedAt;
      TextView tvTodoAddedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvTodoAddedAt == null) {
        break missingId;
      }

      // rootView is cast a second time for the root argument and clMainActivity is passed as well,
      // so both fields point at one object.
      return new ActivityMainBinding((ConstraintLayout) rootView, ablHeader, bAttachTcMedia,
          bSubmitTodoContent, clMainActivity, clTcfTodoFooter, ctlHeader, efabGoToMap,
          efabStatusMenu, etTodoMessage, flLlHeaderBottom, flTcMessageArea, llHeader, mtHeader,
          rvAttachedTcMedia, tvHeaderSubtitle, tvHeaderTitle, tvTodoAddedAt);
    }
    // If etTodoMessage were the first absent view, id would be R.id.etTodoMessage here, and the
    // message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never holds a binding with empty fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
