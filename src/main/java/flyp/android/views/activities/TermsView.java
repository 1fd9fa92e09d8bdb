/*
 * Loads a terms page into a WebView and reports the user's answer. Both Agree and Decline call
 * onAgreePressed, with true only for Agree. setListener must be called before either button is
 * tapped.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import flyp.android.R;

/**
 * Terms page in a WebView with Agree and Decline buttons.
 */
public class TermsView extends RelativeLayout implements View.OnClickListener {
    private WebView webView;
    private TermsViewListener listener;

    public TermsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        webView = findViewById(R.id.terms_webview);
        // links inside the terms stay in this view
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.terms_agree).setOnClickListener(this);
        findViewById(R.id.terms_decline).setOnClickListener(this);
    }

    public void setListener(TermsViewListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        // Needs onFinishInflate to have run first, since the WebView is looked up there.
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        listener.onAgreePressed(v.getId() == R.id.terms_agree);
    }

    public interface TermsViewListener {
        void onAgreePressed(boolean agreed);
    }
}
