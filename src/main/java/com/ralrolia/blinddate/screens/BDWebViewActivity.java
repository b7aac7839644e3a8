/*
 * Shows one web page, such as the FAQ or the terms, inside the app. The launching intent carries
 * the page URL under INTENT_PARAM_URLS and the header title under INTENT_PARAM_USER, both as
 * Strings.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;

public class BDWebViewActivity extends BDActivity implements View.OnClickListener {

    private WebView web_view;

    private ProgressBar progress_bar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initUI();
        web_view.loadUrl(getIntent().getStringExtra(BDConstants.INTENT_PARAM_URLS));
    }

    private void initUI() {
        ((TextView) findViewById(R.id.text_header)).setText(getIntent().getStringExtra(BDConstants.INTENT_PARAM_USER));
        findViewById(R.id.button_back).setOnClickListener(this);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        web_view = (WebView) findViewById(R.id.web_view);
        // Links open inside this view rather than in a browser; the spinner goes once a page has
        // loaded.
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress_bar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }
}
