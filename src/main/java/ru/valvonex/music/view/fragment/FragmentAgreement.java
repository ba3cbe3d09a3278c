/*
 * Shows the agreement screen: it sets the prefixed title and loads the HTML page bundled in the
 * app's assets into a WebView, and getName reports the MainActivity fragment id for this screen.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ru.valvonex.music.R;
import ru.valvonex.music.view.MainActivity;

public class FragmentAgreement extends MusicBaseFragment {

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_AGREEMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_agreement, null);
        setTitleWithPrefix(R.string.agreement_title);

        ((WebView) v.findViewById(R.id.text_agreement_web)).loadUrl("file:///android_asset/agreement.htm");

        return v;
    }
}
