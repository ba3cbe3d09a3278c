/*
 * Builds and shows the confirmation asked before downloading over a mobile network, with the
 * download button running the given listener.
 */
package ru.valvonex.music.view.dialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.valvonex.music.R;

public class IviDialogs {

    public static void showDownloadVia3g(FragmentActivity activity, View.OnClickListener onDownloadClickedListener){
        final String message = activity.getString(R.string.dialog_download_via_3g);
        final String positiveText = activity.getString(R.string.button_download);

        // A null title hides the title row.
        final IviDialog dialog = IviDialog.newInstance(null, message);
        dialog.setPositiveButton(positiveText, onDownloadClickedListener);
        // The dialog is shown under its own tag, not IviDialog.TAG.
        dialog.show(activity.getSupportFragmentManager(), "dialog_download_via_3g");

    }
}
