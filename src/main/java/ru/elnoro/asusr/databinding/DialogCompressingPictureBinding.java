/*
 * Binds the dialog_compressing_picture layout, whose root must be a RelativeLayout, to typed
 * references. inflate creates the view tree and passes its root to bind, which looks up
 * pbCompressingPicture and tvCompressingPicture by id. bind throws if either view is absent. The
 * root is exposed twice, through getRoot and through the rlCompressingPictureDialog field.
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

public final class DialogCompressingPictureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar pbCompressingPicture;

  /**
   * This is the same object as rootView, because bind casts the root instead of searching for it.
   */
  @NonNull
  public final RelativeLayout rlCompressingPictureDialog;

  @NonNull
  public final TextView tvCompressingPicture;

  private DialogCompressingPictureBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar pbCompressingPicture,
      @NonNull RelativeLayout rlCompressingPictureDialog,
      @NonNull TextView tvCompressingPicture) {
    this.rootView = rootView;
    this.pbCompressingPicture = pbCompressingPicture;
    this.rlCompressingPictureDialog = rlCompressingPictureDialog;
    this.tvCompressingPicture = tvCompressingPicture;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCompressingPictureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCompressingPictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root; parent, when given, only shapes
    // layout parameters, and the optional add follows. A true flag with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.dialog_compressing_picture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCompressingPictureBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // There are two lookups. If pbCompressingPicture is missing, tvCompressingPicture is never
    // checked and the error names pbCompressingPicture.
    missingId: {
      id = R.id.pbCompressingPicture;
      ProgressBar pbCompressingPicture = ViewBindings.findChildViewById(rootView, id);
      if (pbCompressingPicture == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with a ClassCastException.
      RelativeLayout rlCompressingPictureDialog = (RelativeLayout) rootView;

      id = R.id.tvCompressingPicture;
      TextView tvCompressingPicture = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressingPicture == null) {
        break missingId;
      }

      return new DialogCompressingPictureBinding((RelativeLayout) rootView, pbCompressingPicture,
          rlCompressingPictureDialog, tvCompressingPicture);
    }
    // Maps the failed id to its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
