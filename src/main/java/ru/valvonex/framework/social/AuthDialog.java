package ru.valvonex.framework.social;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.valvonex.framework.model.BaseRequester;

/**
 * Shows a social service's authorization page in a WebView; the TokenRetriever takes the token
 * from the redirect and the dialog closes. The page's host is resolved like the app's requests,
 * so with the server replacement set the page comes from its stand-in.
 */
public class AuthDialog extends Dialog {

    public interface OnLogin {
        void onLogin(int serviceId, Service service);
    }

    private int mServiceId;
    private OnLogin mOnLogin;
    private WebView mWebView;

    public AuthDialog(Context context) {
        super(context);
    }

    public AuthDialog(Context context, int serviceId, OnLogin onLogin) {
        super(context);
        mServiceId = serviceId;
        mOnLogin = onLogin;
    }

    @Override
    public void show() {
        if (mOnLogin != null && mWebView == null) {
            show(TokenRetriever.getByShareService(mServiceId, this, mOnLogin));
        } else {
            super.show();
        }
    }

    public void show(final TokenRetriever retriever) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (retriever.isNeedUrl(url)) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(BaseRequester.resolve(retriever.getAuthUrl()));
        super.show();
    }

    public WebView getWebView() {
        return mWebView;
    }
}
