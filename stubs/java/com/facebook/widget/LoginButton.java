/*
 * Stand-in for the Facebook SDK 3.x LoginButton, which no registry serves. The Facebook sign-in page
 * is not rebuilt: a tap, or initLogin, opens the active session at once with a token that the
 * stand-in makes, so the resumed UiLifecycleHelper callbacks hear OPENED. A click listener that
 * the button's owner sets takes the tap's place.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.UUID;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initLogin();
            }
        });
    }

    /**
     * Opens a new active session, as a finished Facebook sign-in would.
     */
    public void initLogin() {
        Session.openActiveSessionWithAccessToken("fb-" + UUID.randomUUID());
    }
}
