/*
 * Shows a custom page in a WebView inside a fragment. The page is either a URL or inline HTML,
 * taken from a serialized CustomPage argument. Before loading, it may run a background task that
 * waits for CafeSessionGrabber to report a session, then copies that session's cookies into the
 * WebView's CookieManager. The WebViewClient walks through a login sequence by injecting script on
 * login, resident-select and home pages, then loads the page data. Once that target page finishes
 * loading, it injects script that flags third-party iframes and sends third-party link clicks
 * through a JavaScript bridge to a confirmation dialog. File uploads, camera capture and
 * geolocation requests are held in fields until the matching activity or permission result
 * arrives.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.JavascriptInjector;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class CustomPageFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "custom_page";
    /**
     * Argument key under which newInstance stores the serialized CustomPage; onCreate reads it
     * back with the same key.
     */
    public static final String BUNDLE_KEY_CUSTOM_PAGE = "custom_page_detail";

    /**
     * Request code for the camera permission; onRequestPermissionsResult matches it and resumes
     * takePhoto once the permission is granted.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 0x00000001;

    /**
     * Not null once onCreate has run, because a missing argument is replaced with an empty
     * CustomPage.
     */
    private CustomPage mCustomPage = null;
    private ProgressDialog mProgressDialog;
    /**
     * Pending file chooser callback from the WebView. Each path that ends a chooser session hands
     * it results or an empty array and then clears it, so the page's file input is answered once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content URI of the last temp file handed to the camera; onActivityResult falls back to it
     * when the result intent carries no data.
     */
    private Uri mCameraPhotoUri;
    /**
     * The origin and callback are saved here while the location permission dialog is open, and are
     * answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;
    /**
     * Background task that waits for the session; an older task is cancelled before a new one
     * replaces it, and onStop cancels it too.
     */
    private AsyncTask<Void, Void, Void> mSessionCheckTask;
    /**
     * Makes the deep link launch once per fragment instance, even though onResume runs each time
     * the fragment returns to the foreground.
     */
    private boolean mDeepLinkLaunched = false;

    public CustomPageFragment() {
    }

    /**
     * Factory that puts the page into the argument bundle, so the page survives fragment
     * re-creation, which a constructor parameter would not.
     */
    public static CustomPageFragment newInstance(CustomPage customPage) {
        CustomPageFragment fragment = new CustomPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_CUSTOM_PAGE, customPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle or missing key leaves mCustomPage null, which the next check turns into an
        // empty page whose URL and data then load nothing.
        if (getArguments() != null)
            mCustomPage = (CustomPage) getArguments().getSerializable(BUNDLE_KEY_CUSTOM_PAGE);

        if (mCustomPage == null)
            mCustomPage = new CustomPage();

        // Created here, before any view exists, so the loading path and the WebViewClient
        // callbacks can share one dialog.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.CustomPage.name());

        // Read once here and captured by onPageFinished, which builds its third-party domain list
        // from it on each qualifying page load.
        ResidentProfile rp = Common.getResidentProfile(getActivity());

        if (getView() != null) {
            final WebView wv = getView().findViewById(R.id.web_fragment_custom_page);
            final ImageView ivBack = getView().findViewById(R.id.btn_fragment_custom_page_back);
            ivBack.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), android.graphics.PorterDuff.Mode.SRC_IN);
            // The back and forward arrows only move through WebView history; onPageFinished
            // enables and dims them to match what is available.
            ivBack.setOnClickListener(view -> {
                if (wv.canGoBack()) wv.goBack();
            });
            final ImageView ivNext = getView().findViewById(R.id.btn_fragment_custom_page_next);
            ivNext.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), android.graphics.PorterDuff.Mode.SRC_IN);
            ivNext.setOnClickListener(view -> {
                if (wv.canGoForward()) wv.goForward();
            });

            CookieManager.getInstance().setAcceptCookie(true);
            // Third-party cookies are accepted for this WebView so that embedded content gets the
            // session cookies copied in later.
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.getSettings().setAllowFileAccess(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setGeolocationEnabled(true);
            wv.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            // Exposes ThirdPartyLinkJavaScriptInterface to page script as
            // window.thirdPartyLinkClick, which the anchor handler injected in onPageFinished
            // calls.
            wv.addJavascriptInterface(new ThirdPartyLinkJavaScriptInterface(), "thirdPartyLinkClick");

            wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                // Hand the download off to an external app
                try {
                    // The download URL goes to whichever app handles ACTION_VIEW; if none
                    // resolves, the exception is caught and only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            wv.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Before Android M there are no runtime permissions, so the origin is granted
                    // at once. On M and later, a due rationale shows only an information dialog.
                    // Otherwise the origin and callback are stored until the permission result
                    // returns. The false retain flag means the grant is not remembered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                                Common.createInformationDialog(getActivity(), "", getString(R.string.location_permission));
                            else {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Common.PERMISSION_REQUEST_CODE_LOCATION);
                                mGeolocationOrigin = origin;
                                mGeolocationCallback = callback;
                            }
                        } else callback.invoke(origin, true, false);
                    } else callback.invoke(origin, true, false);
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // Grants every requested resource (for example camera or microphone) only when
                    // the requesting origin passes isCustomPageOrigin; any other origin is denied
                    // outright.
                    if (isCustomPageOrigin(request.getOrigin()))
                        request.grant(request.getResources());
                    else
                        request.deny();
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // A chooser left open from an earlier request is answered with an empty array
                    // before the new callback replaces it.
                    if (mFilePathCallback != null) Objects.requireNonNull(mFilePathCallback)
                            .onReceiveValue(new Uri[0]);
                    mFilePathCallback = filePathCallback;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
                    builder.setTitle(getString(R.string.file_upload_source));
                    builder.setMessage(null);
                    builder.setCancelable(true);
                    // The camera button is offered only on devices that report a camera feature.
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        builder.setNeutralButton(getString(R.string.camera), (dialog, id) -> {
                            try {
                                // With the permission already granted, the photo is taken now;
                                // otherwise the request's result comes back through
                                // onRequestPermissionsResult, which calls takePhoto on a grant.
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                    takePhoto();
                                else
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
                            } catch (Exception e) {
                                Common.logException(e);
                            }
                        });
                    }

                    builder.setPositiveButton(getString(R.string.files), (dialog, id) -> {
                        try {
                            Intent i = new Intent();
                            i.setType("*/*");
                            i.setAction(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            // Multiple selection is switched off here, but onActivityResult still
                            // reads clip data in case the picker returns it anyway.
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            // The camera and file results share onActivityResult, told apart only
                            // by these request codes.
                            startActivityForResult(Intent.createChooser(i, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    });
                    // Closing the dialog without picking answers the WebView with an empty array,
                    // so the page can open the chooser again.
                    builder.setOnCancelListener(dialog -> {
                        if (mFilePathCallback != null) Objects.requireNonNull(mFilePathCallback)
                                .onReceiveValue(new Uri[0]);
                        mFilePathCallback = null;
                    });
                    builder.show();

                    // Returning true tells the WebView that the fragment owns this chooser and
                    // will call filePathCallback itself.
                    return true;
                }

            });

            wv.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links outside the domain checked by doesLinkContainRcDomain open in an
                    // external app, with the progress dialog hidden first. Others load in this
                    // same WebView. Both branches return true because the WebView loads the URL
                    // itself.
                    if (!Common.doesLinkContainRcDomain(url)) {
                        if (mProgressDialog != null)
                            mProgressDialog.hide();
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(launchBrowser);
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    try {
                        if (isAdded()) {
                            // The load proceeds only if the user presses continue; the cancel
                            // listener is null, so the handler is never told to cancel. Nothing
                            // happens when the fragment is no longer attached.
                            Common.createWarningDialog(getActivity(), "", getString(R.string.system_ssl), getString(R.string.label_continue), getString(android.R.string.cancel), (dialog, which) -> handler.proceed(), null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Runs on every finished load, so the arrows follow history changes, including
                    // after the clearHistory call below.
                    ivBack.setEnabled(wv.canGoBack());
                    ivNext.setEnabled(wv.canGoForward());
                    ivNext.setAlpha(wv.canGoForward() ? 1.0f : 0.3f);
                    ivBack.setAlpha(wv.canGoBack() ? 1.0f : 0.3f);

                    // Cancelled after each finished page, so a redirect chain closes the dialog at
                    // its first finished load.
                    mProgressDialog.cancel();

                    // These branches drive the login chain. A login page injects credentials only
                    // when the session status is FAILURE. A multi-login page selects the stored
                    // resident index. The home page loads the target data URL and marks the
                    // session SUCCESS. The equalsIgnoreCase guard stops the target page from
                    // triggering these steps if its own URL contains one of these words.
                    if (url.contains("userlogin") && !url.equalsIgnoreCase(mCustomPage.getData())) {
                        if (CafeSessionGrabber.getInstance().getStatus() == CafeSessionGrabber.CafeSessionStatus.FAILURE) {
                            JavascriptInjector.getInstance().doLogin(view);
                        }
                    } else if (url.contains("multiloginwrapper") && !url.equalsIgnoreCase(mCustomPage.getData())) {
                        JavascriptInjector.getInstance().doResidentSelect(view, CafeSessionGrabber.getInstance().getResidentIndex());
                    } else if (url.contains("home.aspx") && !url.equalsIgnoreCase(mCustomPage.getData())) {
                        wv.loadUrl(mCustomPage.getData());
                        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
                    } else if (url.equalsIgnoreCase(mCustomPage.getData()) || url.equalsIgnoreCase(mCustomPage.getUrl())) {
                        view.clearHistory();
                        StringBuilder thirdPartyLinkDomains = new StringBuilder();
                        // Builds a comma-separated list of quoted, trimmed domains and skips null
                        // and blank entries; for example " a.com ", "" and "b.org" give
                        // 'a.com','b.org'.
                        for (String domain : rp.getThirdPartyLinkDomains()) {
                            if (domain != null && !domain.trim().isEmpty()) {
                                if (thirdPartyLinkDomains.length() > 0)
                                    thirdPartyLinkDomains.append(",");
                                thirdPartyLinkDomains.append(String.format("'%s'", domain.trim()));
                            }
                        }
                        // Script is injected only when at least one domain is left, so profiles
                        // without third-party domains leave the page untouched.
                        if (thirdPartyLinkDomains.length() > 0) {
                            String jsDomainArray = " const domains = [" + thirdPartyLinkDomains + "];";
                            // For each iframe whose src contains any listed domain, places the
                            // profile's message in a div with id dvthirdpartyiframewarning just
                            // before it. An existing div is updated instead, so reloading the page
                            // does not stack warnings. The message goes into a double-quoted
                            // script string as it is.
                            String jsIframeHandler = " $('iframe').each(function () {" +
                                    "      var src = $(this).attr('src');" +
                                    "      if (src != undefined) {" +
                                    "          var foundRecord = false;" +
                                    "          for (let i = 0; i < domains.length; i++) {" +
                                    "              if (src.includes(domains[i])) {" +
                                    "                  foundRecord = true;" +
                                    "                  break;" +
                                    "              }" +
                                    "          }" +
                                    "          if (foundRecord == true) {" +
                                    "              if ($(this).prev().attr('id') == 'dvthirdpartyiframewarning') {" +
                                    "                  $(this).prev().html(\"" + rp.getThirdPartyLinkIFrameMessage() + "\");" +
                                    "              } else {" +
                                    "                  $(this).before(\"<div id='dvthirdpartyiframewarning'>" + rp.getThirdPartyLinkIFrameMessage() + "</div>\");" +
                                    "             }" +
                                    "         }" +
                                    "      }" +
                                    "  });";
                            // For each anchor whose href contains any listed domain, adds a click
                            // handler that passes the href to the Java bridge. Both handlers use
                            // $, so they rely on the page providing jQuery.
                            String jsAnchorHandler = " $('a').each(function () {" +
                                    "      var href = $(this).attr('href');" +
                                    "     if (href != undefined) {" +
                                    "          var foundRecord = false;" +
                                    "          for (let i = 0; i < domains.length; i++) {" +
                                    "              if (href.includes(domains[i])) {" +
                                    "                  foundRecord = true;" +
                                    "                  break;" +
                                    "              }" +
                                    "          }" +
                                    "          if (foundRecord == true) {" +
                                    "              $(this).click(function () {" +
                                    "                  window.thirdPartyLinkClick.processResponse(href);" +
                                    "             });" +
                                    "         }" +
                                    "      }" +
                                    "  });";
                            // The three parts run as one script so that the const domains array is
                            // in scope for both handlers; no result callback is needed.
                            view.evaluateJavascript(jsDomainArray + jsIframeHandler + jsAnchorHandler, null);
                        }
                    }
                }
            });

            if (mCustomPage != null) {
                // The waiting path is chosen when the session this page needs (the normal or the
                // Caffeine one) is not set yet, or when tryRefresh returns true. Otherwise cookies
                // are copied and the page loads at once.
                if ((!mCustomPage.isCaffeineUrl() && !CafeSessionGrabber.getInstance().isSessionSet()) ||
                        (mCustomPage.isCaffeineUrl() && !CafeSessionGrabber.getInstance().isCaffeineSessionSet()) ||
                        CafeSessionGrabber.getInstance().tryRefresh(getActivity())) {
                    mProgressDialog.show();
                    // The dialog is not cancelable, so the user cannot dismiss it while the
                    // background task is still polling.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(getString(R.string.loading));

                    // Cancels any earlier task so two waits cannot both load the page.
                    if (mSessionCheckTask != null)
                        mSessionCheckTask.cancel(true);

                    mSessionCheckTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Wait up to a minute for the session to be established
                            long startTime = SystemClock.elapsedRealtime();
                            // Polls isSessionSet with no sleep between checks and stops when it is
                            // true or when more than 60000 ms have passed. The time comes from
                            // elapsedRealtime, which changes to the wall clock do not affect.
                            while (!CafeSessionGrabber.getInstance().isSessionSet()) {
                                if (SystemClock.elapsedRealtime() - startTime > 60000) {
                                    break;
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            try {
                                // The view and activity may be gone by the time the wait ends. The
                                // page still loads after a timeout, using whatever cookies are
                                // set.
                                if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {
                                    mProgressDialog.dismiss();
                                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                                    loadCustomPageData(wv);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.execute();
                } else {
                    // Fast path: the session is already usable, so cookies are copied and the page
                    // loads without a dialog.
                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                    loadCustomPageData(wv);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handles every non-OK result for any request code. A snackbar appears only for results
        // other than a plain cancel, and any pending chooser is answered empty and cleared.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode != Activity.RESULT_CANCELED && getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(new Uri[0]);
            mFilePathCallback = null;
            return;
        }

        if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_CAMERA || requestCode == Common.INTENT_REQUEST_CODE_PHOTO_ALBUM) {
            Uri[] results = null;

            // Reads as intent null, or no data string and no clip items. In that case, as after a
            // camera capture with EXTRA_OUTPUT, the saved mCameraPhotoUri is used if one exists.
            if (intent == null || (intent.getDataString() == null || intent.getDataString().isEmpty()) &&
                    (intent.getClipData() == null || intent.getClipData().getItemCount() <= 0)) {

                if (mCameraPhotoUri != null)
                    results = new Uri[]{mCameraPhotoUri};
            } else {
                // Check if multiple files selected
                if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                    ArrayList<Uri> urlArray = new ArrayList<>();
                    for (int j = 0; j < intent.getClipData().getItemCount(); j++) {
                        ClipData.Item item = intent.getClipData().getItemAt(j);

                        if (item.getUri() != null)
                            urlArray.add(item.getUri());
                    }

                    if (!urlArray.isEmpty())
                        results = urlArray.toArray(new Uri[0]);
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // A null result becomes an empty array, so the WebView always gets a non-null value.
            if (results == null)
                results = new Uri[0];

            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_CAMERA:
                // Camera: a grant resumes takePhoto; a denial does nothing further here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    takePhoto();
                break;
            case Common.PERMISSION_REQUEST_CODE_LOCATION:
                // Location: the saved origin gets the result, granted or not, with retain false so
                // the WebView asks again next time.
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (mGeolocationCallback != null)
                    mGeolocationCallback.invoke(mGeolocationOrigin, isGranted, false);

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());
        // A non-empty title argument under bundle_key_fragment_title wins. Otherwise the
        // translated page caption is used, or an empty string when there is no page.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        else
            Common.setCustomTitle(getActivity(), mCustomPage != null ? Translator.translateContent(getActivity(), mCustomPage.getCaption()) : "");

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");

            // mutate gives this drawable its own state, so the tint does not change other users of
            // the same resource.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            ab.setHomeAsUpIndicator(drawable);
        }

        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // The page URL is parsed as an intent URI. If an activity resolves it, it is started. If
        // not, but the intent names a package, the Play Store opens for that package. With no
        // package, the thrown ActivityNotFoundException lands in the same catch as parse errors
        // and shows the general error dialog.
        if (mCustomPage != null && mCustomPage.isDeepLink() && !mDeepLinkLaunched) {
            mDeepLinkLaunched = true;
            try {
                Intent i = Intent.parseUri(mCustomPage.getUrl(), Intent.URI_INTENT_SCHEME);
                if (i.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivityForResult(i, 200);
                else {
                    if (i.getPackage() != null)
                        Common.navigateToPlayStoreFromPackageName(getActivity(), i.getPackage());
                    else
                        throw new ActivityNotFoundException();
                }
            } catch (Exception ex) {
                Common.createInformationDialog(getActivity(), getString(R.string.err_msg_general), getString(R.string.err_msg_general_try_again));
            }
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancelling stops onPostExecute from running, so a stopped fragment does not load the
            // page when the wait ends.
            if (mSessionCheckTask != null)
                mSessionCheckTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    /**
     * Picks the first usable source: a non-empty URL; then data starting with "http" in any case;
     * then any other data, treated as an HTML body. For example, data "<p>Hi</p>" becomes
     * "<html><p>Hi</p></html>", base64-encoded. When URL and data are both empty, nothing loads.
     */
    public void loadCustomPageData(WebView wv) {
        if (mCustomPage.getUrl() != null && !mCustomPage.getUrl().isEmpty()) {
            wv.loadUrl(mCustomPage.getUrl());
        } else if (mCustomPage.getData() != null && !mCustomPage.getData().isEmpty() && mCustomPage.getData().toLowerCase().startsWith("http")) {
            wv.loadUrl(mCustomPage.getData());
        } else if (mCustomPage.getData() != null && !mCustomPage.getData().isEmpty()) {
            String data = "<html>" + mCustomPage.getData() + "</html>";
            wv.loadData(android.util.Base64.encodeToString(data.getBytes(), android.util.Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
        }
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    private boolean isCustomPageOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null)
            return false;
        if (Common.doesLinkContainRcDomain(origin.toString()))
            return true;
        for (String pageUrl : new String[]{mCustomPage.getUrl(), mCustomPage.getData()}) {
            if (pageUrl != null && origin.getHost().equalsIgnoreCase(Uri.parse(pageUrl).getHost()))
                return true;
        }
        return false;
    }

    private void takePhoto() {
        // Create the camera_image file
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            // The timestamp is only part of the name; createTempFile adds its own unique digits
            // between the prefix and ".jpg".
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentUpload_" + timeStamp + "_";
            photoFile = File.createTempFile(imageFileName,  /* prefix */".jpg",         /* suffix */
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */);
        } catch (Exception ex) {
            Log.e("camera err", ex.getMessage() + " : " + ex.getLocalizedMessage());
            Common.logException(ex);
            if (getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
        }
        // Continue only if the camera_image was successfully created

        if (photoFile != null) {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared by the app. The URI is stored so onActivityResult can return it after
            // capture.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            mCameraPhotoUri = photoURI;
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
            // Grants the camera app read and write access to the content URI so it can write the
            // photo into the temp file.
            photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(photoIntent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
        } else if (getView() != null)
            Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
    }

    private class ThirdPartyLinkJavaScriptInterface {
        @JavascriptInterface
        public void processResponse(String url) {
            ResidentProfile rp = Common.getResidentProfile(getActivity());
            // A missing dialog title becomes an empty string; the continue button opens the link
            // in an external app, and cancel only closes the dialog.
            String title = rp.getThirdPartyLinkDialogTitle() != null && !rp.getThirdPartyLinkDialogTitle().isEmpty() ? rp.getThirdPartyLinkDialogTitle() : "";
            Common.createWarningDialog(getActivity(), title, rp.getThirdPartyLinkDialogMessage(),
                    rp.getThirdPartyLinkContinueButtonText(), rp.getThirdPartyLinkCancelButtonText(), (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }, (dialog, which) -> dialog.dismiss());
        }
    }
}
