/*
 * Shows the property's announcements in a pull-to-refresh list, each one rendered as HTML in its
 * own WebView. A background AsyncTask calls the announcements web service. Its result then refills
 * the shared mAnnouncements list that the adapter reads, toggles an empty-list message and sends
 * the first announcement to the widget. When the resident profile lists third-party domains,
 * onActivityCreated builds a jQuery-style script that runs inside each WebView page. The script
 * puts a warning before matching iframes and routes matching link clicks through a JavaScript
 * bridge, which asks for confirmation before opening the link in another app. Failures end in a
 * snackbar, in a certificate prompt that can retry, or in a timeout logout.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyAnnouncementsGetWs;

import java.util.ArrayList;

/**
 * Acts as the host activity's WebServiceListener, so a cancel from that activity leaves the screen
 * through back navigation.
 */
public class PropertyAnnouncementFragment extends Fragment implements BlankActivity.WebServiceListener {
    public final static String FRAGMENT_NAME = "property_announcements";

    /**
     * The adapter reads this list directly, so loads clear and refill it in place and then notify
     * the adapter, rather than swapping in a new list.
     */
    private ArrayList<PropertyAnnouncement> mAnnouncements;
    private RecyclerView mRecyclerView;
    private TextView mMessageView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The most recent load. onCancelled compares itself against this field, so only the current
     * task reports an error.
     */
    private PropertyAnnouncementsGetTask mGetAnnouncementsTask;
    /**
     * Stays null when the profile has no usable domain, and then onBindViewHolder appends no
     * script to the page.
     */
    private String mThirdPartyLinkJs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so the list outlives a recreated view for as
        // long as the fragment lives.
        mAnnouncements = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragLayout = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);

        mRefreshLayout = fragLayout.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        // A pull starts a new load, and refreshAnnouncements cancels the one still in flight.
        mRefreshLayout.setOnRefreshListener(this::refreshAnnouncements);

        mRecyclerView = fragLayout.findViewById(R.id.container_fragment_bulletin_board_content);
        // The adapter is attached before any data arrives, and getItemCount stays 0 until a load
        // fills the list.
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        mMessageView = fragLayout.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

        return fragLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // The load starts before the script below is built. The task's onPostExecute runs on the
        // main thread only after this method returns, so rows bound from the first result already
        // see mThirdPartyLinkJs.
        refreshAnnouncements();

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        ArrayList<String> arrThirdPartyLinkDomains = residentProfile.getThirdPartyLinkDomains();

        StringBuilder thirdPartyDomainsStringBuilder = new StringBuilder();

        // Builds a comma-separated list of quoted, trimmed domains and skips null and blank
        // entries. For example, [" a.com ", null, "", "b.org"] gives 'a.com','b.org', with a comma
        // written only before the second and later entries.
        for (String thirdPartyLinkDomain : arrThirdPartyLinkDomains) {
            if (thirdPartyLinkDomain != null && !thirdPartyLinkDomain.trim().isEmpty()) {
                if (thirdPartyDomainsStringBuilder.length() > 0) {
                    thirdPartyDomainsStringBuilder.append(",");
                }

                thirdPartyDomainsStringBuilder.append(String.format("'%s'", thirdPartyLinkDomain.trim()));
            }
        }

        if (thirdPartyDomainsStringBuilder.length() > 0) {
            // With the example above this is " const domains = ['a.com','b.org'];". It is declared
            // first so that both handlers below can read it.
            final String thirdPartyDomainsArrayJs = " const domains = [" + thirdPartyDomainsStringBuilder + "];";

            // For each iframe whose src contains any listed domain as a substring, the handler
            // puts the profile's warning message in the preceding dvthirdpartyiframewarning div if
            // one exists. Otherwise it inserts such a div just before the iframe, so running the
            // script again does not stack warnings.
            final String iframeFilterHandlerJs =
                    " $('iframe').each(function () {" +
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
                            "                  $(this).prev().html(\"" + residentProfile.getThirdPartyLinkIFrameMessage() + "\");" +
                            "              } else {" +
                            "                  $(this).before(\"<div id='dvthirdpartyiframewarning'>" + residentProfile.getThirdPartyLinkIFrameMessage() + "</div>\");" +
                            "             }" +
                            "         }" +
                            "      }" +
                            "  });";

            // For each anchor whose href contains a listed domain, a click handler passes that
            // href to the bridge that the view holder registers under the name
            // thirdPartyLinkClick.
            final String linkFilterHandlerJs =
                    " $('a').each(function () {" +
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
            // The order of the parts matters: the domains declaration must come before the two
            // handlers that read it.
            mThirdPartyLinkJs = thirdPartyDomainsArrayJs + iframeFilterHandlerJs + linkFilterHandlerJs;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the action bar title.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            // Runs on every resume, so the title is set again when the user comes back from
            // another screen.
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else // Default title.
        {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_property_announcements));
        }
    }

    @Override
    public void onCancelRequest() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void refreshRequest() {

    }

    private void refreshAnnouncements() {
        // Download the announcement list.
        if (mGetAnnouncementsTask != null) {
            mGetAnnouncementsTask.cancel(true);
        }

        mGetAnnouncementsTask = new PropertyAnnouncementsGetTask();
        // Runs on the thread pool so the load does not queue behind other AsyncTasks on the
        // default serial executor.
        mGetAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object, which carries the results and the error state
         * from doInBackground to the UI-thread callbacks.
         */
        final PropertyAnnouncementsGetWs mWebService = new PropertyAnnouncementsGetWs();

        @Override
        protected void onPreExecute() {
            // Make sure the view hasn't been destroyed yet.
            if (getView() != null && !mRefreshLayout.isRefreshing()) {
                // No dialog is shown during a pull, because the swipe spinner already shows
                // progress.
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each failure calls cancel(true), which skips onPostExecute and routes reporting to
            // onCancelled. The error message or certificate code is stored on the web service
            // first so that onCancelled can read it.
            try {
                mWebService.setIsForPopUps(false);
                mWebService.getPropertyAnnouncements(getActivity(), false);
            } catch (RentCafeResidentException exception) {
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException certificateException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // Make sure the view hasn't been destroyed yet!
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // The list is cleared before the error checks, so it is empty on every path that
                // follows.
                mAnnouncements.clear();

                // A timeout logs the resident out and skips all list and widget updates.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                }

                // An empty error message counts as success.
                if (mWebService.getErrorMessage().length() == 0) {
                    mAnnouncements.addAll(mWebService.getAnnouncements());

                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    if (mAnnouncements.size() == 0) {
                        mMessageView.setVisibility(View.VISIBLE);
                        mMessageView.setText(getString(R.string.property_announcements_empty));
                    } else {
                        mMessageView.setVisibility(View.GONE);
                    }

                    // Update the widget to display the first announcement.
                    if (getActivity() != null) {
                        // Passes the first announcement, or null when the list is empty.
                        WidgetProvider.setAnnouncementText(getActivity(),
                                mAnnouncements != null && mAnnouncements.size() > 0 ? mAnnouncements.get(0) : null);
                        getActivity().runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(getActivity()));
                    }
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A load replaced by a pull to refresh is not a failure: the new load reports.
                if (!isAdded() || mGetAnnouncementsTask != this) {
                    return;
                }

                // Only a certificate error gets its own prompt; every other cancellation shows the
                // general error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // On Proceed, try to load the list again.
                        mGetAnnouncementsTask = new PropertyAnnouncementsGetTask();
                        mGetAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Shared failure display. It hides the dialog, shows the message in a snackbar and stops
         * the swipe spinner. The message view is revealed only when the list is empty, and it
         * keeps whatever text it already had.
         */
        private void onAsyncTaskFailed(final String errMsg) {
            try {
                // Make sure the view hasn't been destroyed yet!
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    Snackbar.make(getView(), errMsg, Snackbar.LENGTH_LONG).show();

                    // Show the message view only if there are no announcements displayed.
                    if (mAnnouncements != null && mAnnouncements.size() == 0) {
                        mMessageView.setVisibility(View.VISIBLE);
                    }

                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    private class ThirdPartyLinkJavaScriptInterface {
        @JavascriptInterface
        public void processResponse(String link) {
            final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            final String thirdPartyLinkDialogTitle = residentProfile.getThirdPartyLinkDialogTitle();

            // A null or empty title becomes "". Continue opens the link with ACTION_VIEW, and
            // cancel only dismisses the dialog.
            Common.createWarningDialog(getActivity(),
                    thirdPartyLinkDialogTitle == null || thirdPartyLinkDialogTitle.isEmpty() ? "" : thirdPartyLinkDialogTitle,
                    residentProfile.getThirdPartyLinkDialogMessage(),
                    residentProfile.getThirdPartyLinkContinueButtonText(),
                    residentProfile.getThirdPartyLinkCancelButtonText(),
                    (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);
                    },
                    (dialog, which) -> dialog.dismiss());
        }
    }

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Announcement> {

        /**
         * Each holder sets up its WebView once. JavaScript is enabled so the appended script can
         * run, and the bridge is registered under the name that the link handler calls.
         */
        class Announcement extends RecyclerView.ViewHolder {
            final TextView lblTitle;
            final WebView lblMessage;

            Announcement(LinearLayout linearLayout) {
                super(linearLayout);

                lblTitle = linearLayout.findViewById(R.id.lbl_view_announcement_title);
                lblMessage = linearLayout.findViewById(R.id.wv_view_announcement_content);
                lblMessage.setVisibility(View.VISIBLE);
                lblMessage.setVerticalScrollBarEnabled(true);
                lblMessage.setHorizontalScrollBarEnabled(true);
                lblMessage.getSettings().setJavaScriptEnabled(true);
                // This name must match window.thirdPartyLinkClick in the link script built in
                // onActivityCreated.
                lblMessage.addJavascriptInterface(new ThirdPartyLinkJavaScriptInterface(), "thirdPartyLinkClick");
            }
        }

        @Override
        public Announcement onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_announcement, parent, false);
            return new Announcement(v);
        }

        @Override
        public void onBindViewHolder(Announcement holder, int position) {
            // Reads the shared list by position, which stays valid because every change to the
            // list is followed by notifyDataSetChanged on the main thread.
            PropertyAnnouncement announcement = mAnnouncements.get(position);

            holder.lblTitle.setVisibility(View.VISIBLE);
            holder.lblTitle.setText(announcement.getTitle());

            String description = announcement.getDescription();
            // The script goes at the end of the page, so it runs once the content above it exists.
            if (mThirdPartyLinkJs != null && !mThirdPartyLinkJs.isEmpty()) {
                // For example, a description "<p>Hi</p>" becomes "<p>Hi</p><script>…</script>"
                // only when a domain script exists.
                description += "<script>" + mThirdPartyLinkJs + "</script>";
            }
            // The HTML is base64-encoded and loaded with the "base64" encoding, so characters such
            // as # or % in the content are not taken as URL syntax. getBytes uses the platform
            // default charset, which is UTF-8 on Android.
            holder.lblMessage.loadData(Base64.encodeToString(description.getBytes(), Base64.DEFAULT), "text/html", "base64");

            // QA builds give each row accessibility ids formatted with its position, so the title
            // and body of row 3 get ids built from 3.
            if (Common.IS_QA) {
                holder.lblTitle.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so it is 0 before the first load and after any
            // load that fails.
            return mAnnouncements.size();
        }
    }
}
