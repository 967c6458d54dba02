package com.mivevex.finder.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivevex.finder.R;
import com.mivevex.finder.network.Command;

/**
 * Shows the help pages from the server.
 */
public class HelpActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.account_title_help);
        WebView webView = (WebView) findViewById(R.id.helpWebView);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Command.SERVER_HELP_HTTP);
    }
}
