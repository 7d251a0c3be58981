/*
 * WebView that loads links inside itself, runs with JavaScript enabled, and reports page loading
 * and deep scrolling to one optional callback. The WebViewClient installed at construction
 * forwards page start and finish events, and it reports a load error as a finish. onScrollChanged
 * signals once the bottom of the viewport passes half of the scaled content height.
 */
package com.pelrano.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class StopitWebView extends WebView {

    /**
     * Single listener for both load and scroll events; while it is null, no events are sent.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public StopitWebView(Context context) {
        super(context);
        setWebClient();
        enableJavaScript();
    }

    public StopitWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebClient();
        enableJavaScript();
    }

    public StopitWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWebClient();
        enableJavaScript();
    }

    private void enableJavaScript(){
        getSettings().setJavaScriptEnabled(true);
    }

    private void setWebClient(){
        // Returning true after loading the URL here makes the link open in this view instead of
        // being handed to another app.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                Log.d("demo url", "url " + url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(mOnScrollChangedCallback != null){
                    mOnScrollChangedCallback.onLoadPageStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(mOnScrollChangedCallback != null){
                    mOnScrollChangedCallback.onLoadPageFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(mOnScrollChangedCallback != null){
                    mOnScrollChangedCallback.onLoadPageFinished();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(mOnScrollChangedCallback == null){
            return;
        }

        // getContentHeight is in CSS pixels, so multiplying by the scale gives the content height
        // in screen pixels; that value is then halved.
        int webContent = (int)Math.floor(getContentHeight() * getScale());
        int mHeight = getMeasuredHeight();
        int newContent = (int)Math.floor(webContent * 0.5);

        // Example: content 2000 at scale 1.5 gives 3000, halved to 1500. With an 800 px tall view,
        // scrolling to t = 700 gives 1500 and fires the callback, and every later scroll event
        // past that point fires it again.
        int scrollDeep = t + mHeight;
        if(scrollDeep >= newContent){
            mOnScrollChangedCallback.onScrollEndReached();
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback){
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    public interface OnScrollChangedCallback{
        void onScrollEndReached();
        void onLoadPageStarted();
        void onLoadPageFinished();
    }

}
