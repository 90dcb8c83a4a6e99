/*
 * Builds a two-item list dialog and forwards the choice to a WebErrorCallback: item 0 asks for
 * storage permission, and any other item asks for camera permission. The callback is a plain field
 * set through setCallback, so it must be set before the user clicks an item, or the click throws a
 * NullPointerException.
 */
package elmefen.com.ok.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import elmefen.com.ok.callbacks.WebErrorCallback;

/**
 * Lets the user pick where an uploaded image comes from: the gallery or the camera.
 */
public class ChooserDialogFragment extends DialogFragment {

    private WebErrorCallback callback;

    public void setCallback(WebErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(new String[]{"Gallery", "Camera"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first item, "Gallery"; the only other index is 1,
                        // "Camera".
                        if (which == 0) {
                            callback.requestStoragePermission();
                        } else {
                            callback.requestCameraPermission();
                        }
                    }
                })
                .create();
    }
}
