/*
 * Hosts a portal web page inside a fragment, configured entirely from the argument bundle that the
 * newInstance overloads build and onCreate reads back into fields. onActivityCreated wires the
 * main WebView, an optional popup child WebView, back and forward buttons, file downloads, file
 * uploads from the camera or a picker, and geolocation and media permission prompts. It then loads
 * the start URL once the shared CafeSessionGrabber session is ready. Navigation depends on the web
 * view type: move-in tracker links load in place, web chat links can be redirected to native
 * screens, and other links can be rewritten with frame parameters. When a configured closing URL
 * or page path finishes loading, the fragment finishes its activity or pops the back stack, and
 * upload results flow through onActivityResult and onRequestPermissionsResult back to the pending
 * file chooser callback.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.JavascriptInjector;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

/**
 * Implements the host's back-click hook, so the activity asks onBackClicked first; a true result
 * means the fragment consumed the press and the activity should do nothing more.
 */
public class WebViewFragment extends Fragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "lease_renewal_signing";
    /**
     * Argument keys. newInstance writes only some of them, and onCreate reads each key only when
     * present, so BUNDLE_KEY_ALLOW_ZOOM, BUNDLE_KEY_FORCE_IFRAME_CONTENT and
     * BUNDLE_KEY_CLOSING_HIT_COUNT keep their field defaults unless a caller adds them to the
     * bundle itself.
     */
    public static final String BUNDLE_KEY_URL = "bundle_key_url";
    public static final String BUNDLE_KEY_URL_CLOSING = "bundle_key_url_closing";
    public static final String BUNDLE_KEY_CLOSING_PAGE_NAME = "bundle_key_closing_page_name";
    public static final String BUNDLE_KEY_TITLE = "bundle_key_title";
    public static final String BUNDLE_KEY_CAN_GO_BACK = "bundle_key_can_go_back";
    public static final String BUNDLE_KEY_ALLOW_ZOOM = "bundle_key_allow_zoom";
    public static final String BUNDLE_KEY_SHOW_CANCEL = "bundle_key_show_cancel";
    public static final String BUNDLE_KEY_FORCE_IFRAME_CONTENT = "bundle_key_force_iframe_content";
    public static final String BUNDLE_KEY_JAVASCRIPT = "bundle_key_javascript";
    public static final String BUNDLE_KEY_WEB_VIEW_TYPE = "bundle_key_web_view_type";
    /**
     * Holds the number of finished loads of the closing URL needed before closing; absent or 0
     * means the first match closes the screen.
     */
    public static final String BUNDLE_KEY_CLOSING_HIT_COUNT = "bundle_key_closing_hit_count";
    public static final String BUNDLE_KEY_POP_TO_FRAGMENT = "bundle_key_pop_to_fragment";
    public static final String BUNDLE_KEY_FORCE_JS_RELOAD = "bundle_key_force_js_reload";
    public static final String BUNDLE_KEY_SKIP_SESSION_GRABBER = "bundle_key_skip_session_grabber";

    /**
     * Start URL. onCreate turns null into an empty string; the clients use it to recognise the
     * start page, and loadContent appends the liui parameter to it for web chat.
     */
    private String mUrl;
    /**
     * Substring matched against every finished URL of the main view; when set, it takes priority
     * over mClosingPageName.
     */
    private String mClosingUrl;
    /**
     * Matched case-insensitively against the URL path only, and only when no closing URL is set.
     */
    private String mClosingPageName;
    /**
     * Set to true when a pop-to-fragment name is supplied; onResume then keeps the default up
     * arrow instead of the close icon.
     */
    public boolean mUseBackButton = false;
    /**
     * Lets onBackClicked step back through the main web view history before giving up the press.
     */
    private boolean mCanGoBack = false;
    private boolean mShowCancel = true;

    private String mTitle;
    /**
     * Script evaluated when the start page finishes loading; an empty string means no script.
     */
    private String mJavaScript = "";
    private boolean mAllowZoom = false;
    private int mHitCountBeforeClosing;
    /**
     * Counts finished loads whose URL contains mClosingUrl. It is compared with
     * mHitCountBeforeClosing and is not reset anywhere.
     */
    private int mHitCount;
    /**
     * Non-empty means closing pops the back stack and notifies the target fragment instead of
     * finishing the activity.
     */
    private String mPopToFragmentName = "";

    /**
     * When true, links in the default web view type are rewritten to carry ShowMenu=false and
     * iFrameContent=1 before loading.
     */
    private boolean mForceIFrameContent = false;
    /**
     * Makes the script run on every finished page, not only on the first finish of the start page.
     */
    private boolean mForceReloadJavascript = false;
    /**
     * Selects the navigation and back behaviour. newInstance always stores it, since it calls
     * name() on the value.
     */
    private Common.WebViewType mWebViewType;
    /**
     * Background wait for the session. It is kept so that a later wait can cancel it before
     * starting another.
     */
    private AsyncTask<Void, Void, Void> mSessionCheckTask;
    /**
     * Pending upload callback from onShowFileChooser. Each one is answered once, with an empty
     * array on cancel or replacement, and then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content URI the camera app writes the photo into. onActivityResult falls back to it when the
     * result carries no data.
     */
    private Uri mCameraPhotoUri;
    private String mGeolocationOrigin;
    /**
     * Origin and callback from the geolocation prompt, held until onRequestPermissionsResult
     * delivers the location permission outcome.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    /**
     * Most recent popup WebView, laid over the main view. The back and forward buttons and the
     * enable checks prefer its history, and it is null when no popup is open.
     */
    private WebView childView;
    private boolean mSkipSessionGrabber = false;
    /**
     * Ensures the script runs only once per fragment instance unless mForceReloadJavascript is
     * set.
     */
    private boolean mHasLoadedJavaScript;

    /**
     * Convenience overload that passes false for both forceReloadJavaScript and
     * skipSessionGrabber.
     */
    public static WebViewFragment newInstance(String url,
                                              String title,
                                              boolean allowGoBack,
                                              boolean showCancelOnActionBar,
                                              String javascript,
                                              Common.WebViewType webViewType,
                                              String closingUrl,
                                              String popToFragment,
                                              String closingPageName) {
        return WebViewFragment.newInstance(url, title, allowGoBack, showCancelOnActionBar, javascript, webViewType, closingUrl, popToFragment, closingPageName, false, false);
    }

    /**
     * Convenience overload that passes false for skipSessionGrabber.
     */
    public static WebViewFragment newInstance(String url,
                                              String title,
                                              boolean allowGoBack,
                                              boolean showCancelOnActionBar,
                                              String javascript,
                                              Common.WebViewType webViewType,
                                              String closingUrl,
                                              String popToFragment,
                                              String closingPageName,
                                              boolean forceReloadJavaScript) {
        return WebViewFragment.newInstance(url, title, allowGoBack, showCancelOnActionBar, javascript, webViewType, closingUrl, popToFragment, closingPageName, forceReloadJavaScript, false);
    }

    /**
     * Builds the argument bundle. Null or empty strings are left out, so onCreate keeps its
     * defaults for them, while the five booleans and the type are always written. For example, an
     * empty closingUrl and a closingPageName of "done" give a screen that closes only on a path
     * containing "done".
     */
    public static WebViewFragment newInstance(String url,
                                              String title,
                                              boolean allowGoBack,
                                              boolean showCancelOnActionBar,
                                              String javascript,
                                              Common.WebViewType webViewType,
                                              String closingUrl,
                                              String popToFragment,
                                              String closingPageName,
                                              boolean forceReloadJavaScript,
                                              boolean skipSessionGrabber) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        if (url != null && !url.isEmpty())
            args.putString(BUNDLE_KEY_URL, url);
        if (closingUrl != null && !closingUrl.isEmpty())
            args.putString(BUNDLE_KEY_URL_CLOSING, closingUrl);
        if (closingPageName != null && !closingPageName.isEmpty())
            args.putString(BUNDLE_KEY_CLOSING_PAGE_NAME, closingPageName);
        if (title != null && !title.isEmpty())
            args.putString(BUNDLE_KEY_TITLE, title);
        if (javascript != null && !javascript.isEmpty()) {
            args.putString(BUNDLE_KEY_JAVASCRIPT, javascript);
        }
        if (popToFragment != null && !popToFragment.isEmpty()) {
            args.putString(BUNDLE_KEY_POP_TO_FRAGMENT, popToFragment);
        }
        args.putBoolean(BUNDLE_KEY_CAN_GO_BACK, allowGoBack);
        args.putBoolean(BUNDLE_KEY_SHOW_CANCEL, showCancelOnActionBar);
        args.putBoolean(BUNDLE_KEY_FORCE_JS_RELOAD, forceReloadJavaScript);
        // Stored by enum name and parsed back with valueOf in onCreate; a null type throws a
        // NullPointerException here.
        args.putString(BUNDLE_KEY_WEB_VIEW_TYPE, webViewType.name());
        args.putBoolean(BUNDLE_KEY_SKIP_SESSION_GRABBER, skipSessionGrabber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the arguments into fields. Presence checks keep the field initialisers for absent
     * keys, so a bundle not built by newInstance still gives sensible defaults.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_URL)) {
                mUrl = getArguments().getString(BUNDLE_KEY_URL);
            }
            if (getArguments().containsKey(BUNDLE_KEY_URL_CLOSING)) {
                mClosingUrl = getArguments().getString(BUNDLE_KEY_URL_CLOSING);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CLOSING_PAGE_NAME))
                mClosingPageName = getArguments().getString(BUNDLE_KEY_CLOSING_PAGE_NAME);
            if (getArguments().containsKey(BUNDLE_KEY_TITLE))
                mTitle = getArguments().getString(BUNDLE_KEY_TITLE);
            if (getArguments().containsKey(BUNDLE_KEY_FORCE_IFRAME_CONTENT))
                mForceIFrameContent = getArguments().getBoolean(BUNDLE_KEY_FORCE_IFRAME_CONTENT);
            if (getArguments().containsKey(BUNDLE_KEY_CLOSING_HIT_COUNT))
                mHitCountBeforeClosing = getArguments().getInt(BUNDLE_KEY_CLOSING_HIT_COUNT);
            if (getArguments().containsKey(BUNDLE_KEY_JAVASCRIPT)) {
                mJavaScript = getArguments().getString(BUNDLE_KEY_JAVASCRIPT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_WEB_VIEW_TYPE))
                mWebViewType = Common.WebViewType.valueOf(getArguments().getString(BUNDLE_KEY_WEB_VIEW_TYPE));
            if (getArguments().containsKey(BUNDLE_KEY_ALLOW_ZOOM)) {
                mAllowZoom = getArguments().getBoolean(BUNDLE_KEY_ALLOW_ZOOM);
            }
            if (getArguments().containsKey(BUNDLE_KEY_FORCE_JS_RELOAD)) {
                mForceReloadJavascript = getArguments().getBoolean(BUNDLE_KEY_FORCE_JS_RELOAD);
            }
            // Supplying a pop target also switches the action bar to back-arrow mode through
            // mUseBackButton.
            if (getArguments().containsKey(BUNDLE_KEY_POP_TO_FRAGMENT)) {
                mPopToFragmentName = getArguments().getString(BUNDLE_KEY_POP_TO_FRAGMENT);
                mUseBackButton = true;
            }
            // These two are read with explicit defaults (false and true), so a missing key behaves
            // like newInstance's usual choices.
            mCanGoBack = getArguments().getBoolean(BUNDLE_KEY_CAN_GO_BACK, false);
            mShowCancel = getArguments().getBoolean(BUNDLE_KEY_SHOW_CANCEL, true);
            if (getArguments().containsKey(BUNDLE_KEY_SKIP_SESSION_GRABBER)) {
                mSkipSessionGrabber = getArguments().getBoolean(BUNDLE_KEY_SKIP_SESSION_GRABBER);
            }
        }

        // An empty start URL keeps the later equalsIgnoreCase and contains calls away from null
        // and makes onActivityCreated skip loading entirely.
        if (mUrl == null) {
            mUrl = "";
        }

        // Marks the shared session status as SUCCESS up front for callers that pass
        // skipSessionGrabber.
        if (mSkipSessionGrabber) {
            CafeSessionGrabber.getInstance().setCaffeineSessionStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
        }
    }

    /**
     * The inflated layout must provide container_webview, web_fragment_webview and the two arrow
     * button ids that onActivityCreated looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    /**
     * Wires the view in a fixed order: buttons, cookies, settings, download listener, chrome
     * client, page client, and loading last. The clients must be in place before loadUrl, so that
     * the first navigation and its page events go through them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Always logs the content view with the Inspection content type, whatever the web view
        // type.
        com.evremex.systems.rentcafe.resident.thompson.utils.Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());
        if (getView() != null) {
            final RelativeLayout containerView = ((RelativeLayout) getView().findViewById(R.id.container_webview));
            final WebView webView = ((WebView) getView().findViewById(R.id.web_fragment_webview));
            final ImageView previousButton = getView().findViewById(R.id.btn_fragment_lease_renewal_signing_back);
            final ImageView nextButton = getView().findViewById(R.id.btn_fragment_lease_renewal_signing_next);
            // A single dialog is shared by the download listener and the popup client: it is shown
            // for the third-party payment page and dismissed when a download starts or a link
            // leaves for another app.
            final ProgressDialog progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.loading));
            progress.setCancelable(true);

            // Both arrows take the base text colour through SRC_IN, so only their shape is kept
            // from the image.
            previousButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);
            nextButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);

            // Back goes to the popup's history first, then the main view. For MoveInTracker,
            // goBack is called even without history, which matches the button staying enabled for
            // that type in onPageStarted.
            previousButton.setOnClickListener(v -> {
                if (childView != null && childView.canGoBack()) {
                    childView.goBack();
                } else if (webView.canGoBack() || mWebViewType == Common.WebViewType.MoveInTracker) {
                    webView.goBack();
                }
            });

            // Forward follows the same order of preference as back, without the MoveInTracker
            // exception.
            nextButton.setOnClickListener(v -> {
                if (childView != null && childView.canGoForward()) {
                    childView.goForward();
                } else if (webView.canGoForward()) {
                    webView.goForward();
                }
            });
            // Cookies, including third-party ones for this view, are accepted, so that session
            // cookies copied in from CafeSessionGrabber and cookies from embedded content are
            // kept.
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            // Multiple-window support together with automatic window opening lets pages open
            // popups, which WebView routes to onCreateWindow below; DOM storage and geolocation
            // are enabled for portal pages.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Geolocation data is stored under the app's private files directory.
            webView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            // Zoom controls follow mAllowZoom. When zoom is allowed, wide viewport and overview
            // mode also make pages start fully zoomed out.
            webView.getSettings().setBuiltInZoomControls(mAllowZoom);
            if (mAllowZoom) {
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
            }

            // The move-in tracker always loads fresh content: no cache, with earlier history and
            // cached files dropped each time the view is set up.
            if (mWebViewType == Common.WebViewType.MoveInTracker) {
                webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
                webView.clearHistory();
                webView.clearCache(true);
            }

            // Remote debugging is switched on only when the debug flag is set, and then only in QA
            // builds.
            if (Common.DEBUG_WEB_VIEW) {
                android.webkit.WebView.setWebContentsDebuggingEnabled(Common.IS_QA);
            }

            // Shared by the main view and every popup. Mimetypes containing "application" or
            // "image/" are fetched by FileDownloadTask; anything else is handed to an external
            // viewer. For example, application/pdf is downloaded, while text/html opens through
            // ACTION_VIEW.
            final DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    // The isAdded check keeps startActivity and resource access away from a
                    // fragment that has already been detached.
                    if (isAdded()) {
                        progress.dismiss();
                        if (mimetype != null && (mimetype.contains("application") || mimetype.contains("image/"))) {
                            // Takes the WebView cookie header for the download URL. If there is
                            // none, it falls back to the process-wide java.net cookie store and
                            // sends only the first cookie whose domain matches one of the listed
                            // portal substrings, as a single name=value pair.
                            String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                            if (cookies == null || cookies.isEmpty()) {
                                java.net.CookieManager defaultCookieManager = (java.net.CookieManager) java.net.CookieManager.getDefault();
                                if (defaultCookieManager != null) {
                                    CookieStore store = defaultCookieManager.getCookieStore();
                                    if (store != null) {
                                        for (HttpCookie cookie : store.getCookies()) {
                                            String domain = cookie.getDomain();
                                            if (domain != null) {
                                                if (domain.contains("rentcafe") || domain.contains("securecafe") || domain.contains("rcqatol") || domain.contains("securercqatol") || domain.contains("securerc")) {
                                                    cookies = cookie.getName() + "=" + cookie.getValue();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // executeOnExecutor with the thread pool keeps the download from
                            // queuing behind serial AsyncTasks, such as the session wait, which
                            // can occupy the serial executor for up to ten seconds.
                            FileDownloadTask downloadTask = new FileDownloadTask(url, cookies, mimetype);
                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the listener is only logged, so the page stays as it was and
                    // no message is shown.
                    Common.logException(e);
                }
            };
            webView.setDownloadListener(downloadListener);

            webView.setWebChromeClient(new WebChromeClient() {
                // Creates the popup only when the tapped link is not a portal link. The child
                // copies the main view's settings and download listener and is added over the
                // container at full size. It is handed to WebView through the WebViewTransport in
                // resultMsg, and sending that message binds the new window to it; returning true
                // reports that a window was created, while false means none was.
                @Override
                public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Links on a RentCafe domain open externally, all others in a child web view
                    if (view != null && view.getHitTestResult() != null && view.getHitTestResult().getExtra() != null && Common.doesLinkContainRcDomain(view.getHitTestResult().getExtra())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getHitTestResult().getExtra()));
                        startActivity(intent);
                        return false;
                    }

                    // A new child is created for every popup request, and the field always points
                    // to the newest one.
                    childView = new WebView(view.getContext());
                    childView.setDownloadListener(downloadListener);
                    childView.getSettings().setJavaScriptEnabled(true);
                    childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    childView.getSettings().setAllowFileAccess(true);
                    childView.getSettings().setGeolocationEnabled(true);
                    childView.getSettings().setSupportMultipleWindows(true);
                    childView.getSettings().setDomStorageEnabled(true);
                    childView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
                    childView.getSettings().setBuiltInZoomControls(mAllowZoom);
                    if (mAllowZoom) {
                        childView.getSettings().setLoadWithOverviewMode(true);
                        childView.getSettings().setUseWideViewPort(true);
                    }
                    // Popup navigation: the third-party payment page loads in the popup with both
                    // progress dialogs shown. Links that are not portal links, and rewards links,
                    // open in another app and remove the popup. Every other portal link is loaded
                    // into the popup directly.
                    childView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                if (url.toLowerCase().contains("intrcloadthirdpartypayment.aspx")) {
                                    if (progress != null) {
                                        progress.show();
                                    }
                                    Common.showProgressDialog(getActivity());
                                    return false;
                                }
                                // Rewards links count as external even though they sit on a portal
                                // domain. For example, a link containing "rentcafe.com/rewards"
                                // leaves the app and closes the popup.
                                if (!Common.doesLinkContainRcDomain(url) || (url != null && (url.toLowerCase().contains("rewards.rentcafe") || url.toLowerCase().contains("rentcafe.com/rewards")))) {
                                    if (progress != null) {
                                        progress.dismiss();
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    WebViewFragment.this.getContext().startActivity(intent);
                                    // Removing the view and clearing the field sends the arrow
                                    // buttons back to the main view's history.
                                    containerView.removeView(childView);
                                    childView = null;
                                    return true;
                                } else {
                                    childView.loadUrl(url);
                                    return true;
                                }
                            } catch (Exception e) {
                                // On any exception, for example a null url reaching toLowerCase,
                                // false is returned and the popup loads the link itself.
                                e.printStackTrace();
                                return false;
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // Hides the Common progress dialog that the payment-page branch above
                            // opened.
                            Common.hideProgressDialog(WebViewFragment.this.getActivity());
                        }
                    });
                    containerView.addView(childView);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    childView.setLayoutParams(params);
                    // The transport must receive the child before sendToTarget, or the new window
                    // would have no view to render into.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(childView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // From API 23 the location permission is checked at runtime. Earlier versions
                    // grant install-time permissions, so the origin is allowed at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // When a rationale is due, only an information dialog is shown and the
                            // callback is not stored, so no answer reaches the page from this
                            // branch.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.location_permission));
                            } else {
                                // Origin and callback are saved right after the request; the
                                // answer arrives later in onRequestPermissionsResult, which
                                // invokes them.
                                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, Common.PERMISSION_REQUEST_CODE_LOCATION);
                                mGeolocationOrigin = origin;
                                mGeolocationCallback = callback;
                            }
                        } else {
                            // The third argument false grants the origin without WebView
                            // remembering the decision.
                            callback.invoke(origin, true, false);
                        }
                    } else {
                        callback.invoke(origin, true, false);
                    }
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Granted to the portal's own domains and to the page this screen was opened
                    // for, as on custom pages.
                    if (request.getOrigin() != null && (Common.doesLinkContainRcDomain(request.getOrigin().toString())
                            || (request.getOrigin().getHost() != null && request.getOrigin().getHost().equalsIgnoreCase(Uri.parse(mUrl).getHost())))) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // An earlier pending request is answered with an empty array before being
                    // replaced, so WebView is never left waiting on a callback that is no longer
                    // stored.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                    }
                    mFilePathCallback = filePathCallback;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
                    builder.setTitle(getString(R.string.file_upload_source));
                    builder.setMessage(null);
                    builder.setCancelable(true);
                    // The camera choice appears only on devices that report a camera. The files
                    // choice is always offered, and the dialog has no message.
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        builder.setNeutralButton(getString(R.string.camera), (dialog, id) -> {
                            try {
                                // Without camera permission, the request result is handled in
                                // onRequestPermissionsResult, which starts takePhoto when the
                                // permission is granted.
                                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                    takePhoto();
                                } else {
                                    requestPermissions(new String[] {Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                                }
                            } catch (Exception e) {
                                com.evremex.systems.rentcafe.resident.thompson.utils.Common.logException(e);
                            }
                        });
                    }
                    // Opens any openable file type for a single pick. The result comes back to
                    // onActivityResult under INTENT_REQUEST_CODE_PHOTO_ALBUM.
                    builder.setPositiveButton(getString(R.string.files), (dialog, id) -> {
                        try {
                            final Intent intent = new Intent();
                            intent.setType("*/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            Intent mediaIntent = Intent.createChooser(intent, getString(R.string.photos));
                            startActivityForResult(mediaIntent, Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    });
                    // Runs only when the dialog is cancelled with back or a tap outside; choosing
                    // a button does not cancel it, so the pending callback waits for the activity
                    // result instead.
                    builder.setOnCancelListener(dialog -> {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(new Uri[0]);
                        }
                        mFilePathCallback = null;
                    });
                    builder.show();
                    // Returning true tells WebView that the app will answer through the stored
                    // callback.
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    new android.app.AlertDialog.Builder(view.getContext())
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton(WebViewFragment.this.getString(R.string.ok), (dialog, which) -> result.confirm())
                            .setNegativeButton(WebViewFragment.this.getString(R.string.cancel), (dialog, which) -> result.cancel())
                            .create()
                            .show();
                    return true;
                }
            });
            webView.setWebViewClient(new WebViewClient() {

                // Returns true, meaning the app handled the link, except when an exception occurs
                // or a web chat link has no native target. Document download and review links go
                // to an external viewer, MoveInTracker loads everything in place, web chat maps
                // some portal pages to native screens, and other types may be rewritten with frame
                // parameters.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Matched on the lowercased URL, so a query such as
                        // requestType=DownloadDocument also opens outside the app.
                        if (url.toLowerCase().contains("requesttype=downloaddocument") || url.toLowerCase().contains("requesttype=reviewdocument")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else {
                            if (mWebViewType == Common.WebViewType.MoveInTracker) {
                                view.loadUrl(url);
                            } else if (mWebViewType == Common.WebViewType.WebChat) {
                                final Bundle bundle = new Bundle();
                                final ResidentProfile profile = Common.getResidentProfile(getActivity());
                                final boolean hideRentButton;
                                final boolean showTabSelectPayment;

                                // Both flags come from the profile. A maintenance-only portal, or
                                // one with hidden payments, hides rent and disables one-time
                                // payment; otherwise one-time payment is offered when at least one
                                // of the four payment methods is enabled.
                                if (profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) {
                                    hideRentButton = true;
                                } else {
                                    hideRentButton = false;
                                }

                                if (profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) {
                                    showTabSelectPayment = false;
                                } else {
                                    showTabSelectPayment = profile.isThirdPartyPaymentEnabled() || profile.isOneTimeCreditCardEnabled() || profile.isOneTimeDebitCardEnabled() || profile.isOneTimeAchEnabled();
                                }

                                Class<?> startActivity;
                                Fragment contentFragment = null;

                                //Check for whether the user is on the make payment tab or not
                                if (url.toLowerCase().contains("payments.aspx") && url.contains("#tab_MakePayments")) {
                                    // A make-payment link opens the one-time payment screen only
                                    // when both flags allow it. Its request code travels in the
                                    // bundle and is read back before startActivityForResult below.
                                    if (hideRentButton) {
                                        startActivity = null;
                                    } else {
                                        if (showTabSelectPayment) {
                                            startActivity = PaymentMakeOneTimeActivity.class;
                                            bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", HomeActivity.INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT);
                                        } else {
                                            startActivity = null;
                                        }
                                    }
                                } else if (url.toLowerCase().contains("payments.aspx") && url.contains("#tab_MakePayments")) {
                                    if (hideRentButton || profile.hideChargeDetails()) {
                                        startActivity = null;
                                    } else {
                                        startActivity = BlankActivity.class;
                                        contentFragment = new PaymentBalanceFragment();
                                    }
                                } else if (url.toLowerCase().contains("payments.aspx") && url.contains("#tab_PaymentAccounts")) {
                                    if (hideRentButton) {
                                        startActivity = null;
                                    } else {
                                        startActivity = BlankActivity.class;
                                        contentFragment = new PaymentAccountsFragment();
                                    }
                                } else if (url.toLowerCase().contains("maintenance.aspx") && url.contains("#tab_SubmitMaintenanceRequest")) {
                                    // The submit-request tab is tested before the generic
                                    // maintenance.aspx branch; otherwise that broader check would
                                    // catch it and the straight-to-fragment arguments naming the
                                    // maintenance request type would be lost.
                                    if (profile.shouldHideMaintenanceRequest() || profile.isStudentGuarantor()) {
                                        startActivity = null;
                                    } else {
                                        startActivity = CommonActivity.class;
                                        final Bundle subEx = new Bundle();
                                        subEx.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
                                        bundle.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
                                        bundle.putParcelable("bundle_straight_to_fragment_args", subEx);
                                        bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);
                                    }
                                } else if (url.toLowerCase().contains("maintenance.aspx")) {
                                    // Any other maintenance page opens CommonActivity with the
                                    // work-order request code, unless requests are hidden or the
                                    // user is a student guarantor.
                                    if (profile.shouldHideMaintenanceRequest() || profile.isStudentGuarantor()) {
                                        startActivity = null;
                                    } else {
                                        startActivity = CommonActivity.class;
                                        bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);
                                    }
                                } else if (url.toLowerCase().contains("profile.aspx")) {
                                    // Student guarantors get a nested WebViewFragment on their
                                    // guarantor profile URL, with back enabled and cancel hidden.
                                    // Other users get ProfileFragment with the settings request
                                    // code.
                                    if (profile.isStudentGuarantor()) {
                                        startActivity = BlankActivity.class;
                                        final Bundle subEx = new Bundle();
                                        subEx.putString(BUNDLE_KEY_URL, profile.getGuarantorProfileUrl());
                                        subEx.putString(BUNDLE_KEY_TITLE, getString(R.string.menu_profile));
                                        subEx.putBoolean(BUNDLE_KEY_CAN_GO_BACK, true);
                                        subEx.putBoolean(BUNDLE_KEY_SHOW_CANCEL, false);
                                        bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                                        bundle.putParcelable("bundle_key_start_fragment_with_args", subEx);
                                        bundle.putString("bundle_key_fragment_title", getString(R.string.menu_profile));
                                    } else {
                                        //Set the fragment to the Profile Fragment
                                        startActivity = BlankActivity.class;
                                        bundle.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
                                        bundle.putString("bundle_key_fragment_title", getString(R.string.menu_profile));
                                        bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", HomeActivity.INTENT_REQUEST_CODE_SETTINGS);
                                    }
                                } else {
                                    // With no native target, the code later returns false and the
                                    // WebView loads the link itself.
                                    startActivity = null; //For links that should just be loaded
                                }

                                // If we are already in the target activity, swap the fragment in place
                                if (getActivity().getClass() == startActivity && contentFragment != null) {
                                    //Remove last backStack and replace with new fragment
                                    getFragmentManager().popBackStack();
                                    // Only the two payment branches set contentFragment, and both
                                    // target BlankActivity. So this in-place swap runs only when
                                    // the host is exactly BlankActivity (not a subclass), and the
                                    // container id is then always the blank content container.
                                    int containerId = 0;
                                    if (getActivity() instanceof BlankActivity) {
                                        containerId = R.id.container_activity_blank_content;
                                    }
                                    // The shared bundle, which may be empty here, becomes the new
                                    // fragment's arguments.
                                    contentFragment.setArguments(bundle);
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.replace(containerId, contentFragment);
                                    transaction.commit();
                                } else {
                                    if (startActivity != null) {
                                        //Move to the Activity
                                        Intent newIntent = new Intent(getActivity(), startActivity);
                                        // Every native screen launched from chat receives the
                                        // selected resident and profile, taken fresh from Common.
                                        bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(WebViewFragment.this.getActivity()));
                                        bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(WebViewFragment.this.getActivity()));
                                        newIntent.putExtras(bundle);
                                        // Branches that set no request code launch with code 0,
                                        // for example payment accounts or the guarantor profile.
                                        int startForResultCode = 0;
                                        if (bundle.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE")) {
                                            startForResultCode = bundle.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE");
                                        }
                                        startActivityForResult(newIntent, startForResultCode);
                                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    } else {
                                        //Return false to the webview to load the url
                                        return false;
                                    }
                                }
                            } else {

                                // The third-party payment page is always loaded unchanged. Any
                                // other link has its query rebuilt so that ShowMenu=false and
                                // iFrameContent=1 are present, and the original URL is kept when
                                // nothing would change.
                                if (mForceIFrameContent) {
                                    //Add iFrame Content to the URL if needed
                                    if (url.toLowerCase().contains("intrcloadthirdpartypayment.aspx")) {
                                        view.loadUrl(url);
                                        return true;
                                    }

                                    // The query is cleared and rebuilt. For example, p.aspx?a=1
                                    // lacks both names, so ShowMenu=false and iFrameContent=1 are
                                    // appended first, then a=1, giving
                                    // p.aspx?ShowMenu=false&iFrameContent=1&a=1 and setting
                                    // formatUrl.
                                    Uri childUri = Uri.parse(url);
                                    Uri.Builder childUriBuilder = childUri.buildUpon().clearQuery();
                                    Set<String> params = childUri.getQueryParameterNames();
                                    boolean formatUrl = false;
                                    boolean hasShowMenu = params.contains("ShowMenu");
                                    boolean hasiFrame = params.contains("iFrameContent");

                                    if (!hasShowMenu) {
                                        childUriBuilder.appendQueryParameter("ShowMenu", "false");
                                        formatUrl = true;
                                    }
                                    if (!hasiFrame) {
                                        childUriBuilder.appendQueryParameter("iFrameContent", "1");
                                        formatUrl = true;
                                    }

                                    // Existing ShowMenu and iFrameContent values are forced to
                                    // false and 1. The rewrite is needed only when their old value
                                    // differs: ShowMenu=0 and iFrameContent=1 both count as
                                    // already correct, so such a URL loads as it was.
                                    for (String param : params) {
                                        if (param.equalsIgnoreCase("ShowMenu")) {
                                            childUriBuilder.appendQueryParameter(param, "false");
                                            String value = childUri.getQueryParameter("ShowMenu");
                                            if (value != null && !value.isEmpty()) {
                                                if (!value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("0")) {
                                                    formatUrl = true;
                                                }
                                            } else {
                                                formatUrl = true;
                                            }
                                        } else if (param.equalsIgnoreCase("iFrameContent")) {
                                            childUriBuilder.appendQueryParameter(param, "1");
                                            String value = childUri.getQueryParameter("iFrameContent");
                                            if (value != null && !value.isEmpty()) {
                                                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("1")) {
                                                    formatUrl = true;
                                                }
                                            } else {
                                                formatUrl = true;
                                            }
                                        } else {
                                            childUriBuilder.appendQueryParameter(param, childUri.getQueryParameter(param));
                                        }
                                    }
                                    // The rebuilt string is used only when a name was added or a
                                    // value differed; otherwise the original URL, with its
                                    // parameter order, is loaded.
                                    if (formatUrl) {
                                        url = childUriBuilder.toString();
                                    }
                                }
                                view.loadUrl(url);
                            }
                        }
                    } catch (Exception e) {
                        // On an exception, false lets WebView load the original link itself.
                        Common.logException(e);
                        return false;
                    }
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageStarted(WebView view, String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // When the start URL begins loading, history is cleared, so back stops at the
                    // start page and does not return to pages loaded before it, such as the login
                    // steps handled in onPageFinished.
                    if (url.equalsIgnoreCase(mUrl)) {
                        Common.hideProgressDialog(WebViewFragment.this.getActivity());
                        view.clearHistory();
                    }
                    // The arrows are enabled, and drawn at full or 0.3 alpha, by the same rules
                    // the click handlers use, including MoveInTracker's always-available back.
                    nextButton.setEnabled(webView.canGoForward() || (childView != null && childView.canGoForward()));
                    previousButton.setEnabled(webView.canGoBack() || (childView != null && childView.canGoBack()) || mWebViewType == Common.WebViewType.MoveInTracker);
                    nextButton.setAlpha(webView.canGoForward() || (childView != null && childView.canGoForward()) ? 1.0f : 0.3f);
                    previousButton.setAlpha(webView.canGoBack() || (childView != null && childView.canGoBack()) || mWebViewType == Common.WebViewType.MoveInTracker ? 1.0f : 0.3f);
                    // A progress dialog is shown for every page start and hidden in onPageFinished
                    // or when the script returns.
                    Common.showProgressDialog(getActivity());
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(view, url);

                    //Hide loading dialog
                    Common.hideProgressDialog(WebViewFragment.this.getActivity());

                    //See if we need to do some javascript stuff
                    if (url.contains("userlogin") && !url.equalsIgnoreCase(mUrl)) {
                        // Sign-in chain: a login page other than the start URL gets the login
                        // script, a multi-login wrapper gets the resident selection for the
                        // grabber's index, and reaching home.aspx means the session is ready. The
                        // start URL is then loaded again and the grabber marked SUCCESS, for
                        // example start page, then userlogin, then home.aspx, then the start page
                        // again.
                        JavascriptInjector.getInstance().doLogin(view);
                    } else if (url.contains("multiloginwrapper") && !url.equalsIgnoreCase(mUrl)) {
                        JavascriptInjector.getInstance().doResidentSelect(view, CafeSessionGrabber.getInstance().getResidentIndex());
                    } else if (url.contains("home.aspx") && !url.equalsIgnoreCase(mUrl)) {
                        webView.loadUrl(mUrl);
                        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
                    } else if (url.equalsIgnoreCase(mUrl) || url.contains(mUrl)) {
                        //we have finished loading page

                        view.clearHistory();
                        //Load in any javascript needed
                        if (mJavaScript != null && !mJavaScript.isEmpty() && (!mHasLoadedJavaScript || mForceReloadJavascript)) {
                            mHasLoadedJavaScript = true;
                            view.evaluateJavascript(mJavaScript, value -> Common.hideProgressDialog(WebViewFragment.this.getActivity()));
                        } else {
                            Common.hideProgressDialog(WebViewFragment.this.getActivity());
                        }

                    } else if (mForceReloadJavascript) {
                        // With forced reload, the script also runs on pages that are not the start
                        // page.
                        if (mJavaScript != null && !mJavaScript.isEmpty()) {
                            view.evaluateJavascript(mJavaScript, value -> Common.hideProgressDialog(WebViewFragment.this.getActivity()));
                        }
                    }
                    // After each page load, the enabled state is refreshed so the arrows reflect
                    // any redirects or history clearing.
                    nextButton.setEnabled(webView.canGoForward() || (childView != null && childView.canGoForward()));
                    previousButton.setEnabled(webView.canGoBack() || (childView != null && childView.canGoBack()) || mWebViewType == Common.WebViewType.MoveInTracker);

                    //Check for auto closing hit count
                    if (mClosingUrl != null && !mClosingUrl.isEmpty()) {
                        //See if we need to close this activity
                        if (url.contains(mClosingUrl)) {
                            // A positive count delays closing until that many matching loads have
                            // finished; for example, a count of 2 closes on the second. The
                            // activity null check keeps finish and popBackStack off a detached
                            // fragment.
                            if (mHitCountBeforeClosing > 0) {
                                mHitCount++;
                                if (mHitCount >= mHitCountBeforeClosing && getActivity() != null) {
                                    // Closing either finishes the host activity when there is no
                                    // pop target, or tells the target fragment to reset its title
                                    // and then complete, before popping this fragment off the
                                    // stack.
                                    if (mPopToFragmentName == null || mPopToFragmentName.isEmpty()) {
                                        getActivity().finish();
                                    } else {
                                        if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                                            ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                                            ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
                                        }
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            } else {
                                // With no positive count, the first finished load whose URL
                                // contains the closing URL closes the screen at once.
                                if (mPopToFragmentName == null || mPopToFragmentName.isEmpty()) {
                                    getActivity().finish();
                                } else {
                                    if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                                        ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                                        ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
                                    }
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }
                    } else if (mClosingPageName != null && !mClosingPageName.isEmpty()) {
                        try {
                            Uri uri = Uri.parse(url);
                            // Only the path is compared, case-insensitively. For example, closing
                            // page name Confirmation matches /residentservices/confirmation.aspx,
                            // while text in the query string never matches.
                            if (uri != null && uri.getPath() != null && !uri.getPath().isEmpty() && uri.getPath().toLowerCase().contains(mClosingPageName.toLowerCase())) {
                                if (mPopToFragmentName == null || mPopToFragmentName.isEmpty()) {
                                    getActivity().finish();
                                } else {
                                    if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                                        ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                                        ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
                                    }
                                    getFragmentManager().popBackStack();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // An empty start URL loads nothing. MoveInTracker loads at once without waiting for
            // the session, and the other types need the shared session's cookies first.
            if (mUrl != null && !mUrl.isEmpty()) {
                if (mWebViewType == Common.WebViewType.MoveInTracker) {
                    loadContent(webView);
                } else {
                    // Use the existing session if it is set and needs no refresh, otherwise wait for it (up to 10 seconds)
                    if (CafeSessionGrabber.getInstance().isSessionSet() && !CafeSessionGrabber.getInstance().tryRefresh(getActivity())) {
                        // Session cookies are copied into the WebView cookie store before loading,
                        // so the first request already carries them.
                        CafeSessionGrabber.getInstance().setWebViewCookies(android.webkit.CookieManager.getInstance());
                        loadContent(webView);
                    } else {
                        Common.showProgressDialog(WebViewFragment.this.getActivity());
                        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the
                        // earlier wait never loads the page as well.
                        if (mSessionCheckTask != null) {
                            mSessionCheckTask.cancel(true);
                        }
                        mSessionCheckTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Polls the shared session flag until it is set or more than 10000
                                // ms of elapsedRealtime have passed; that clock is monotonic, so
                                // wall-clock changes do not stretch the limit. For example, a
                                // session set after 3 seconds ends the wait then.
                                long startTime = SystemClock.elapsedRealtime();
                                while (!CafeSessionGrabber.getInstance().isSessionSet()) {
                                    if (SystemClock.elapsedRealtime() - startTime > 10000) {
                                        break;
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Runs on the main thread once the wait ends, and copies cookies
                                // and loads the page whether the session was set or the ten
                                // seconds ran out.
                                CafeSessionGrabber.getInstance().setWebViewCookies(android.webkit.CookieManager.getInstance());
                                loadContent(webView);
                            }
                        };
                        mSessionCheckTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Under RESULT_OK, only the album and camera request codes are handled; other OK results, such
     * as the native screens launched from chat, are ignored. RESULT_CANCELED does nothing, and any
     * other result code shows a snackbar with error code 300.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case Common.INTENT_REQUEST_CODE_PHOTO_ALBUM:
                    case Common.INTENT_REQUEST_CODE_PHOTO_CAMERA:
                        Uri[] results = null;

                        // No data string and no clip items means the result came from the camera,
                        // which returns nothing and writes to mCameraPhotoUri instead.
                        if (data == null || ((data.getDataString() == null || data.getDataString().isEmpty()) && (data.getClipData() == null || data.getClipData().getItemCount() <= 0))) {
                            // If there is not data, then we may have taken a photo
                            if (mCameraPhotoUri != null) {
                                results = new Uri[]{mCameraPhotoUri};
                            }
                        } else {
                            // Check for multiple file selections first
                            if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                                // Multi-select results arrive as clip items, and items without a
                                // URI are skipped; for example, 3 items with one missing URI give
                                // an array of 2.
                                ArrayList<Uri> uris = new ArrayList<>();
                                for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                                    ClipData.Item item = data.getClipData().getItemAt(index);
                                    if (item.getUri() != null) {
                                        uris.add(item.getUri());
                                    }
                                }

                                if (!uris.isEmpty()) {
                                    results = uris.toArray(new Uri[uris.size()]);
                                }
                            } else {
                                // If we only selected one file it should come back here
                                String dataString = data.getDataString();
                                if (dataString != null) {
                                    results = new Uri[]{Uri.parse(dataString)};
                                }
                            }
                        }

                        // The page always receives an array, empty rather than null, when nothing
                        // usable came back.
                        if (results == null) {
                            results = new Uri[0];
                        }
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(results);
                        }
                        // The callback is cleared after its single answer, so the next chooser
                        // starts fresh.
                        mFilePathCallback = null;
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
            default:
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Camera permission granted starts the photo capture; if it is denied, the file callback stays
     * pending until the chooser is next opened or cancelled. For location, the stored callback is
     * invoked with the outcome and not retained, and an empty grant array, as when the request is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted;

        switch (requestCode) {
            case Common.PERMISSION_REQUEST_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            case Common.PERMISSION_REQUEST_CODE_LOCATION:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (mGeolocationCallback != null) {
                    mGeolocationCallback.invoke(mGeolocationOrigin, granted, false);
                }
                break;
        }
    }

    /**
     * Re-applies the title and chrome each time the fragment resumes. A non-empty
     * bundle_key_fragment_title argument wins over mTitle, and the action bar's own title is
     * blanked because Common sets a custom title.
     */
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            com.evremex.systems.rentcafe.resident.thompson.utils.Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            com.evremex.systems.rentcafe.resident.thompson.utils.Common.setCustomTitle(getActivity(), mTitle);
        }

        //Sets up the action bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
            // The tinted close icon replaces the up arrow only when no pop target is set and
            // cancel is shown; otherwise the default up arrow stays.
            if (!mUseBackButton && mShowCancel) {
                // mutate gives this drawable its own state, so the tint does not change other
                // users of the same resource.
                Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
                DrawableCompat.setTint(upArrow, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }

        Window window = getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * Called because onCreate enabled the options menu; it hides every item the host activity
     * added while this fragment is shown.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        for (int index = 0; index < menu.size(); index++) {
            menu.getItem(index).setVisible(false);
        }
    }

    /**
     * Shows BlankActivity's progress dialog, appends the liui value for web chat, and loads mUrl
     * into the given view when both are present.
     */
    private void loadContent(WebView webView) {
        if (getActivity() instanceof BlankActivity) {
            ((BlankActivity) getActivity()).showProgressDialog(true);
        }

        //If we are a web chat, then we need the liui
        if (mWebViewType == Common.WebViewType.WebChat) {
            final ResidentProfile profile = Common.getResidentProfile(getActivity());
            String liui = "";
            String url = "";

            if (profile.getPortalLoginUrl() != null && profile.getPortalLoginUrl().length() > 0) {
                Uri uri = Uri.parse(profile.getPortalLoginUrl());
                url = String.format("%s://%s", uri.getScheme(), uri.getHost());
            }

            // The profile's liui wins. Otherwise it is taken from the cookie header: for "a=1;
            // liui=XYZ", the part " liui=XYZ" contains liui, and splitting on "=" and trimming
            // gives "liui", skipped by the startsWith test, then "XYZ", which is used.
            if (profile.getLiui() != null && !profile.getLiui().isEmpty()) {
                liui = profile.getLiui();
            } else {
                String cookieHeader = android.webkit.CookieManager.getInstance().getCookie(url);
                String[] cookies = cookieHeader != null ? cookieHeader.split(";") : new String[0];
                for (String cookie : cookies) {
                    if (cookie.toLowerCase().contains("liui")) {
                        String[] keyValuePair = cookie.split("=");
                        if (keyValuePair != null) {
                            for (String cookieProperty : keyValuePair) {
                                if (cookieProperty != null) {
                                    cookieProperty = cookieProperty.trim();
                                }
                                if (!cookieProperty.startsWith("liui")) {
                                    liui = cookieProperty;
                                    break;
                                }
                            }

                            if (liui != null && !liui.isEmpty()) {
                                break;
                            }
                        }
                    }
                }
            }

            this.mUrl = this.mUrl + "&liui=" + liui;
        }

        if (webView != null && mUrl != null && !mUrl.isEmpty()) {
            webView.loadUrl(mUrl);
        }
    }


    /**
     * A class for downloading a file to the device
     */
    class FileDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * URL, cookie header and mimetype are captured by the download listener. mFileUri stays
         * null when any step fails, and onPostExecute treats that as failure.
         */
        private final String mUrl;
        private final String mCookies;
        private final String mFileType;
        private Uri mFileUri;

        public FileDownloadTask(final String url, final String cookies, final String fileType) {
            mUrl = url;
            mCookies = cookies;
            mFileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog opens on the main thread before the background fetch starts and
            // is hidden in onPostExecute.
            Common.showLoadingDialog(WebViewFragment.this.getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Performs one request with the optional Cookie header, reads the whole body into
            // memory, writes it to a temp file in the app cache, and exposes that file through
            // FileProvider. The connection is always disconnected in finally.
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(mUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                if (mCookies != null && !mCookies.isEmpty()) {
                    urlConnection.setRequestProperty("Cookie", mCookies);
                }
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                byte[] bytes = IOUtils.toByteArray(inputStream);
                inputStream.close();

                // The file is named tmp_<timestamp>_…tmp, so the receiving app must rely on the
                // mimetype set in onPostExecute rather than on the extension.
                File file = File.createTempFile("tmp_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_", ".tmp", getActivity().getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The write error is rethrown, so the outer catch skips creating the URI and
                    // the task reports failure.
                    throw e;
                }

                // The authority must match a FileProvider declared for this package, whose paths
                // cover the cache directory, or getUriForFile throws and the download counts as
                // failed.
                mFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success, a chooser opens the file with a read grant and without keeping the
            // viewer in history; on failure, a general error toast is shown. In both cases the
            // host activity is finished afterwards.
            super.onPostExecute(aVoid);
            try {
                Common.hideProgressDialog(WebViewFragment.this.getActivity());
                if (mFileUri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(mFileUri, mFileType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent intentChooser = Intent.createChooser(intent, "Open File");
                    WebViewFragment.this.startActivity(intentChooser);
                } else {
                    Toast.makeText(WebViewFragment.this.getActivity(), WebViewFragment.this.getString(R.string.err_msg_general), Toast.LENGTH_LONG).show();
                }
                WebViewFragment.this.getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // File upload
    private void takePhoto() {
        // Save the photo only to the app's FileProvider, not to the gallery
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Creates an empty jpg under the app's external pictures directory for the camera app to
        // fill. If that fails, a snackbar with code 301 is shown and the camera is not started.
        File file = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            file = File.createTempFile("ResidentUpload_" + timeStamp + "_", ".jpg", getActivity().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES));
        } catch (Exception e) {
            Log.e("camera err", e.getMessage() + " : " + e.getLocalizedMessage());
            Common.logException(e);
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
        if (file != null) {
            // The URI is remembered because the camera result comes back without data, and
            // onActivityResult then uses this field.
            mCameraPhotoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);

            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
            // Read and write grants let the camera app write through the FileProvider URI.
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intentCamera, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
        } else {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when the press is consumed. MoveInTracker always consumes it and asks to
     * sign out; otherwise, with mCanGoBack, the main view steps back through its history. Failing
     * those, the target fragment is notified, and false lets the host handle the press.
     */
    @Override
    public boolean onBackClicked() {
        if (mWebViewType == Common.WebViewType.MoveInTracker) {
            try {
                Common.hideSoftKeyboard(getActivity());
                AlertDialog alertDialog = Common.createWarningDialog(getActivity(), "", getString(R.string.dialog_sign_out), getString(R.string.sign_out), getString(android.R.string.cancel), (dialog, which) -> {

                    // Sign-out clears the push sign-in flag and id; commit writes them
                    // synchronously, before the login screen starts.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
                    editor.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
                    editor.commit();

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // CLEAR_TASK with NEW_TASK leaves the login screen as the only activity in the
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("flag_key_time_out", false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }, null);
                // Accessibility descriptions for the dialog buttons are set only in QA builds.
                if (alertDialog != null && Common.IS_QA) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(getString(R.string.acc_id_log_out));
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(getString(R.string.acc_id_cancel_dialog));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        if (mCanGoBack && getView() != null) {
            WebView webView = getView().findViewById(R.id.web_fragment_webview);
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        // The target is notified only when the main view has no history. For example, with
        // mCanGoBack false and a history present, false is returned without notifying; with no
        // history, the title is reset, completion is reported, and false is returned.
        if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
            if (getView() != null) {
                WebView webView = (WebView) getView().findViewById(R.id.web_fragment_webview);
                if (webView != null) {
                    if (webView.canGoBack()) {
                        return false;
                    }
                }
            }
            ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
            ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
        }
        return false;
    }

    /**
     * Implemented by the target fragment. On every closing path setActionBarTitle is called first
     * and onWebViewCompleted second.
     */
    public interface WebViewFragmentCallback {
        void onWebViewCompleted();

        void setActionBarTitle();
    }
}
