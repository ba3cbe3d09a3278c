/*
 * Stand-in for the Facebook SDK 3.x LoginButton, which no registry serves. A plain button: there is
 * no Facebook sign-in, so initLogin leaves the session as it is.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Would start the Facebook sign-in; the stand-in has none and does nothing.
     */
    public void initLogin() {
    }
}
