package ru.valvonex.music.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import ru.valvonex.framework.FrameworkResources;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.view.Builder;
import ru.valvonex.music.R;

/**
 * The app's error reporting: the dialogs of BaseErrorHelper, and handleError for the view messages
 * that report an error the same way on every screen.
 */
public class ErrorHandler extends BaseErrorHelper {

    /**
     * Whether a lost connection may still be reported by a toast. NetworkChangeReceiver sets it
     * while connected and clears it when it reports the loss itself (view 2181).
     */
    public static boolean showConnectionProblemToast = true;

    public ErrorHandler(Context context, boolean isDark) {
        super(context, isDark);
    }

    /**
     * 6304 (a download failed, arg1 = the reason) shows the error dialog, or for too little space a
     * toast, and counts as handled. A failed load (1) with the network gone shows the no-connection
     * toast once, but is left unhandled for the screen that asked. Every other message is left
     * alone.
     */
    public static boolean handleError(Activity activity, Message msg) {
        switch (msg.what) {
            case 6304:
                // 1006 (too little space) has no dialog of its own, so it is told by a toast.
                if (msg.arg1 == ERROR_1006) {
                    Toast.makeText(activity, R.string.error_download_no_space, Toast.LENGTH_LONG).show();
                } else {
                    new ErrorHandler(activity, false).onError(msg.arg1);
                }
                return true;
            case Constants.LOAD_DATA_ERROR:
                if (showConnectionProblemToast && !BaseUtils.isNetworkAvailable(activity)) {
                    showConnectionProblemToast = false;
                    Toast.makeText(activity, R.string.error_no_connection, Toast.LENGTH_LONG).show();
                }
                break;
        }
        return false;
    }

    /**
     * Error 2001: its message with any address or link in it made tappable.
     */
    @Override
    protected void showClickableErrorDialog(Builder builder) {
        SpannableString text = new SpannableString(context.getText(FrameworkResources.R.string.error_2001));
        Linkify.addLinks(text, Linkify.ALL);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.error_ok, null);
        show(builder);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The reload button recreates the activity, which loads its content again.
     */
    @Override
    protected void showDialog(Builder b, boolean showReloadButton) {
        b.setPositiveButton(R.string.error_ok, null);
        if (showReloadButton && context instanceof Activity) {
            b.setNegativeButton(R.string.error_reload, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    ((Activity) context).recreate();
                }
            });
        }
        show(b);
    }

    /**
     * One error dialog at a time: a new one replaces the one still showing.
     */
    private void show(Builder builder) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }
}
