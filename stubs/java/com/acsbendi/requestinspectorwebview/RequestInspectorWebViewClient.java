// Stand-in for RequestInspectorWebViewClient of the request-inspector WebView library
// (com.acsbendi:Android-Request-Inspector-WebView), which Maven Central does not serve. Only the members the app
// calls. As the library does, it records each form the page submits (through a script and a JavaScript interface)
// and hands every request to shouldInterceptRequest(WebView, WebViewRequest) with that form's method and fields.
package com.acsbendi.requestinspectorwebview;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestInspectorWebViewClient extends WebViewClient {

    private static final String INTERFACE = "RequestInspection";
    /**
     * Hooks only form submissions, through the submit event and HTMLFormElement.submit. The
     * library's script also records XMLHttpRequest and fetch calls; here those reach
     * shouldInterceptRequest(WebView, WebViewRequest) with empty fields and the WebView's own
     * method.
     */
    private static final String SCRIPT = "(function(){if(window.__requestInspection)return;window.__requestInspection=true;"
            + "function rec(f){var p={};for(var i=0;i<f.elements.length;i++){var e=f.elements[i];"
            + "if(e.name&&!((e.type=='checkbox'||e.type=='radio')&&!e.checked))p[e.name]=e.value;}"
            + INTERFACE + ".recordFormSubmission(f.action||location.href,(f.method||'GET').toUpperCase(),JSON.stringify(p));}"
            + "document.addEventListener('submit',function(ev){rec(ev.target);},true);"
            + "var s=HTMLFormElement.prototype.submit;HTMLFormElement.prototype.submit=function(){rec(this);s.call(this);};})();";

    private final List<String[]> mForms = new ArrayList<>(); // {action, method, fields as JSON}

    public RequestInspectorWebViewClient(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE);
    }

    @JavascriptInterface
    public void recordFormSubmission(String action, String method, String fieldsJson) {
        synchronized (mForms) {
            mForms.add(new String[]{action, method, fieldsJson});
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String method = request.getMethod();
        Map<String, String> fields = new LinkedHashMap<>();
        synchronized (mForms) {
            for (Iterator<String[]> it = mForms.iterator(); it.hasNext(); ) {
                String[] form = it.next();
                if (url.equals(form[0]) || url.startsWith(form[0] + "?")) {
                    it.remove();
                    method = form[1];
                    try {
                        JSONObject json = new JSONObject(form[2]);
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            fields.put(key, json.optString(key));
                        }
                    } catch (Exception ignored) {
                        // a page that sent no readable fields leaves the map empty
                    }
                    break;
                }
            }
        }
        return shouldInterceptRequest(view, new WebViewRequest(url, method, fields));
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
        return null;
    }
}
