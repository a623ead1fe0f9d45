/*
 * Shows a web page that explains control-solution testing, loading the address stored by
 * UserSPUtil.getCstintro. logic sets the WebView up for scripts, zoom and cache-first loading,
 * loads the page, and then installs a client. That client keeps web links inside the view and
 * passes other schemes to the system. The close button steps back through the page history and
 * finishes the activity only when there is no history left.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

public class CSTIntroActivity extends BasicActivity
{
    private RelativeLayout closeLayout;
    /**
     * Static, so it is shared by every instance of this activity. Each initLayout call replaces it
     * with the view from the newest layout.
     */
    private static WebView webView;
    private String url;

    @Override
    protected void handleMessage(int msgWhat, int msgArg1, int msgArg2, Object client, Message msg)
    {

    }

    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_cstintro);
        webView = (WebView) findViewById(R.id.learn_webview);
        closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void logic()
    {
        url = UserSPUtil.getCstintro(this);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        // A cached copy is used whenever one exists, even if it is stale. The network is used only
        // when nothing is cached.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url == null)
                    return false;

                try
                {
                    // http and https links load in this same WebView. Any other scheme, such as
                    // mailto or tel, goes out through an ACTION_VIEW intent.
                    if (url.startsWith("http:") || url.startsWith("https:"))
                    {
                        view.loadUrl(url);
                        return true;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e)
                {
                    return false;
                }
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (webView.canGoBack())
                {
                    webView.goBack();
                } else
                {
                    CSTIntroActivity.this.finish();
                }
            }
        });
    }

}
