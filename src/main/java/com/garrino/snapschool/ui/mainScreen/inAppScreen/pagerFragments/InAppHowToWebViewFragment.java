/*
 * Shows a how-to web page in a WebView. The URL travels in the fragment arguments built by
 * buildBundle. onCreateView wires the WebView first and only then loads the URL, because
 * startWebView uses the field that bindView sets. Each time a page finishes loading, a JavaScript
 * initText call is injected with the part of the stored user country before the first underscore.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrino.snapschool.R;
import com.garrino.snapschool.modules.PreferenceHelper;

public class InAppHowToWebViewFragment extends Fragment {

    private static final String BUNDLE_URL = "com.garrino.snapschool.ui.dialog.BUNDLE_URL";

    private WebView webview;

    public static Bundle buildBundle(String webViewUrl) {

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_URL, webViewUrl);

        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_view, container, false);
        bindView(root);

        Bundle b = getArguments();
        // Missing arguments, a missing key or an empty URL leave the WebView blank.
        if (b != null && b.containsKey(BUNDLE_URL)) {
            final String url = b.getString(BUNDLE_URL);
            if (!TextUtils.isEmpty(url)) {
                startWebView(url);
            }
        }

        return root;
    }


    private void bindView(View view) {

        webview = (WebView) view.findViewById(R.id.webview);
        // JavaScript must be on for the javascript: initText call in onPageFinished to run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the text before the first underscore is passed: a stored value of fr_FR
                // sends fr.
                webview.loadUrl("javascript:initText('" + PreferenceHelper.getUserCountry().split("_")[0] + "')");
            }
        });
    }

    private void startWebView(String url) {
        webview.loadUrl(url);
    }

}
