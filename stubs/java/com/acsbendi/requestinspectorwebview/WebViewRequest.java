// Stand-in for WebViewRequest of the request-inspector WebView library (com.acsbendi:Android-Request-Inspector-WebView),
// which Maven Central does not serve. Only the members the app calls: a request the WebView is about to make, with the
// fields of the form that sent it (empty when no form did).
package com.acsbendi.requestinspectorwebview;

import java.util.Map;

public class WebViewRequest {

    private final String mUrl;
    private final String mMethod;
    private final Map<String, String> mFormParameters;

    WebViewRequest(String url, String method, Map<String, String> formParameters) {
        mUrl = url;
        mMethod = method;
        mFormParameters = formParameters;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    public Map<String, String> getFormParameters() {
        return mFormParameters;
    }
}
