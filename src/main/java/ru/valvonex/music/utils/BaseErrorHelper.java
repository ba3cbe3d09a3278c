/*
 * Turns numeric error codes into a string resource and a decision on whether to show a dialog.
 * Subclasses do the actual showing through two abstract methods. onError logs the code, then
 * builds a themed Builder and picks a message. Depending on the code it shows nothing, a clickable
 * dialog, or a plain message dialog with or without a reload button.
 */
package ru.valvonex.music.utils;

import android.app.Dialog;
import android.content.Context;

import ru.valvonex.framework.FrameworkResources;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.view.Builder;

public abstract class BaseErrorHelper {

    public static final int ERROR_1001 = 1001;

    public static final int ERROR_1002 = 1002;

    public static final int ERROR_1003 = 1003;

    public static final int ERROR_1004 = 1004;

    public static final int ERROR_1005 = 1005;

    public static final int ERROR_1006 = 1006;

    public static final int ERROR_1007 = 1007;

    public static final int ERROR_2001 = 2001;

    public static final int ERROR_2004 = 2004;

    public static final int ERROR_2005 = 2005;

    public static final int ERROR_3001 = 3001;

    public static final int ERROR_3002 = 3002;

    /**
     * Both values are passed to each new Builder; isDark selects its theme flag.
     */
    protected final Context context;
    private final boolean isDark;

    public BaseErrorHelper(Context context, final boolean isDark) {
        this.context = context;
        this.isDark = isDark;
    }

    protected Dialog dialog = null;

    public void onError(int error) {
        onError(error, 0, 0, null);
    }

    public void onError(int error, int errorUid, int code, String msg) {
        L.e("error = ", error);
        // Any exception while the dialog is built or shown is logged and swallowed, so onError
        // never throws to its caller.
        try {
            showDialog(error, errorUid);
        } catch (Exception e) {
            L.e(e);
        }
    }

    private void showDialog(int error, int errorUid) {

        Builder builder = new Builder(context, isDark);

        boolean showReloadButton = false;
        boolean showDialog = false;
        int error_message = FrameworkResources.R.string.error_default;
        // Android resource ids are positive, so a dialog starts enabled, and any code not listed
        // below shows the default message.
        if (error_message > 0) showDialog = true;

        // Codes 1004, 1006, 1007, 3001 and 3002 turn the dialog off. The messages set for 1006 and
        // 1007 are then never shown.
        switch (error) {
            case ERROR_1001:
                error_message = FrameworkResources.R.string.error_1001;
                break;
            case ERROR_1002:
                error_message = FrameworkResources.R.string.error_1002;
                break;
            case ERROR_1003:
                error_message = FrameworkResources.R.string.error_1003;
                break;
            case ERROR_1004:
                showDialog = false;
                break;
            case ERROR_1005:
                // An errorUid of 0 picks the first variant and any other value picks the second.
                // Example: onError(1005) passes 0, so error_1005_1 is shown without a reload
                // button.
                if (errorUid == 0) {
                    error_message = FrameworkResources.R.string.error_1005_1;
                } else {
                    error_message = FrameworkResources.R.string.error_1005_2;
                }
                break;
            case ERROR_1006:
                showDialog = false;
                error_message = FrameworkResources.R.string.error_1006;
                break;
            case ERROR_1007:
                showDialog = false;
                error_message = FrameworkResources.R.string.error_1007;
                break;
            case ERROR_2001:
                error_message = FrameworkResources.R.string.error_2001;
                break;
            case 2002:
                error_message = FrameworkResources.R.string.error_2002;
                break;
            case ERROR_2004:
                error_message = FrameworkResources.R.string.error_2004;
                break;
            case ERROR_2005:
                // 2005 is the only code that asks the subclass for a reload button.
                showReloadButton = true;
                error_message = FrameworkResources.R.string.error_2005;
                break;
            case ERROR_3002:
            case ERROR_3001:
                showDialog = false;
                break;
            default:
                break;
        }
        if (showDialog) {
            // 2001 goes to the clickable dialog with no message set on the builder, so the
            // subclass supplies the content.
            if (error == ERROR_2001) {
                showClickableErrorDialog(builder);
            } else {
                builder.setMessage(error_message);
                showDialog(builder, showReloadButton);
            }
        }
    }

    /**
     * Shows the dialog for error 2001 using the prepared, still message-less builder.
     */
    protected abstract void showClickableErrorDialog(Builder builder);

    /**
     * Shows a dialog whose message is already set on b.
     */
    protected abstract void showDialog(Builder b, boolean showReloadButton);
}
