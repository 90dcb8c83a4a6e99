package elmefen.com.ok.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import elmefen.com.ok.OkApp;

/**
 * A dialog without a title, shown while a page loads. Back cancels it and asks the activity to
 * finish on the next key press.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        OkApp.exitRequested = true;
    }
}
