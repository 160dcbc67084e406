/*
 * Runs JavaScript in a WebView through one shared instance. doLogin fills a page's sign-in form
 * from saved credentials and submits it, and doResidentSelect clicks a numbered resident button
 * once it appears. Both build a script string and hand it to doJavascript.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.evremex.systems.rentcafe.resident.thompson.R;

import org.json.JSONObject;

public class JavascriptInjector {

    private static JavascriptInjector mInstance = new JavascriptInjector();

    private JavascriptInjector() {
    }

    public static JavascriptInjector getInstance() {
        return mInstance;
    }

    /**
     * The result is discarded because no callback is passed. Like other WebView calls, this must
     * run on the UI thread.
     */
    public void doJavascript(WebView webView, String javascript) {
        webView.evaluateJavascript(javascript, null);
    }

    public void doLogin(WebView webView) {
        String js = "";

        Context ctx = webView.getContext();
        // The username comes from the app's private preference file and falls back to ""; the
        // password comes from Common.getPassword.
        SharedPreferences preferences = ctx.getSharedPreferences(ctx.getString(R.string.pref_key), Context.MODE_PRIVATE);
        String username = preferences.getString(ctx.getString(R.string.pref_key_username), "");
        String password = Common.getPassword(ctx);

        // values are quoted as JavaScript string literals so quotes in them can't break out of the script
        js += String.format("document.getElementById('Username').value = %s;", JSONObject.quote(username));
        js += String.format("document.getElementById('Password').value = %s;", JSONObject.quote(password));
        js += "document.getElementById('SignIn').click();";

        doJavascript(webView, js);
    }

    public void doResidentSelect(WebView webView, int residentCodeIndex) {
        String js = "";
        String id = "SelectResidentButton" + residentCodeIndex;
        // The script checks every 200 ms and clicks the button once it exists. No handle to the
        // interval is kept, so it keeps running while the page stays loaded, and each call adds
        // another interval.
        js += String.format("function checkBtn(){var ele = document.getElementById('%s'); if (ele != null) ele.click();}window.setInterval(checkBtn,200);", id);
        doJavascript(webView, js);
    }
}
