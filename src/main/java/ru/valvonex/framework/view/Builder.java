package ru.valvonex.framework.view;

import android.app.AlertDialog;
import android.content.Context;

import ru.valvonex.framework.FrameworkResources;

/**
 * AlertDialog.Builder on the application's dialog theme, light by default or dark on request.
 */
public class Builder extends AlertDialog.Builder {

    public Builder(Context context) {
        this(context, false);
    }

    public Builder(Context context, boolean isDark) {
        super(context, isDark ? FrameworkResources.R.style.AppThemeDialogDark : FrameworkResources.R.style.AppThemeDialogLight);
    }
}
