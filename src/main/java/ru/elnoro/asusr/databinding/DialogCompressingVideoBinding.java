/*
 * Binds the dialog_compressing_video layout to typed references for its RelativeLayout root and
 * two children. inflate builds the tree and hands the root to bind. bind finds pbCompressingVideo
 * and tvCompressingVideo by id and throws on the first one that is absent. getRoot and
 * rlCompressingVideoDialog both return the same root object.
 */
package ru.elnoro.asusr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.elnoro.asusr.R;

public final class DialogCompressingVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar pbCompressingVideo;

  /**
   * bind fills this field by casting the root, not by an id lookup.
   */
  @NonNull
  public final RelativeLayout rlCompressingVideoDialog;

  @NonNull
  public final TextView tvCompressingVideo;

  private DialogCompressingVideoBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar pbCompressingVideo, @NonNull RelativeLayout rlCompressingVideoDialog,
      @NonNull TextView tvCompressingVideo) {
    this.rootView = rootView;
    this.pbCompressingVideo = pbCompressingVideo;
    this.rlCompressingVideoDialog = rlCompressingVideoDialog;
    this.tvCompressingVideo = tvCompressingVideo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCompressingVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCompressingVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so bind receives the layout root and not the parent; the
    // manual addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_compressing_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCompressingVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The check order decides the reported id: with both children missing, only pbCompressingVideo
    // is named.
    missingId: {
      id = R.id.pbCompressingVideo;
      ProgressBar pbCompressingVideo = ViewBindings.findChildViewById(rootView, id);
      if (pbCompressingVideo == null) {
        break missingId;
      }

      // A ClassCastException is thrown here if the inflated root is not a RelativeLayout.
      RelativeLayout rlCompressingVideoDialog = (RelativeLayout) rootView;

      id = R.id.tvCompressingVideo;
      TextView tvCompressingVideo = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressingVideo == null) {
        break missingId;
      }

      // Reached only after both lookups returned views.
      return new DialogCompressingVideoBinding((RelativeLayout) rootView, pbCompressingVideo,
          rlCompressingVideoDialog, tvCompressingVideo);
    }
    // id is the value assigned right before the failed lookup, so the message names exactly that
    // view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
