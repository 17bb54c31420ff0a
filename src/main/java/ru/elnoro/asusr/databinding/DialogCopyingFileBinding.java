/*
 * Binds the dialog_copying_file layout, a RelativeLayout root holding pbCopyingFile and
 * tvCopyingFile, to typed references. inflate creates the tree and passes its root to bind. bind
 * resolves both children by id and throws naming the first absent one. The root is available
 * through getRoot and through rlCopyingFileDialog.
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

public final class DialogCopyingFileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar pbCopyingFile;

  /**
   * This is the same object as rootView, taken from the root by cast in bind.
   */
  @NonNull
  public final RelativeLayout rlCopyingFileDialog;

  @NonNull
  public final TextView tvCopyingFile;

  private DialogCopyingFileBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar pbCopyingFile, @NonNull RelativeLayout rlCopyingFileDialog,
      @NonNull TextView tvCopyingFile) {
    this.rootView = rootView;
    this.pbCopyingFile = pbCopyingFile;
    this.rlCopyingFileDialog = rlCopyingFileDialog;
    this.tvCopyingFile = tvCopyingFile;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCopyingFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCopyingFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout root is what reaches bind; attaching, when asked, is
    // a separate addView that requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_copying_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCopyingFileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Only two ids are checked. A missing pbCopyingFile ends the block before tvCopyingFile is
    // searched.
    missingId: {
      id = R.id.pbCopyingFile;
      ProgressBar pbCopyingFile = ViewBindings.findChildViewById(rootView, id);
      if (pbCopyingFile == null) {
        break missingId;
      }

      // The layout's root must be a RelativeLayout; otherwise this cast throws a
      // ClassCastException instead of the exception below.
      RelativeLayout rlCopyingFileDialog = (RelativeLayout) rootView;

      id = R.id.tvCopyingFile;
      TextView tvCopyingFile = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyingFile == null) {
        break missingId;
      }

      return new DialogCopyingFileBinding((RelativeLayout) rootView, pbCopyingFile,
          rlCopyingFileDialog, tvCopyingFile);
    }
    // The resource name of the id that failed is appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
