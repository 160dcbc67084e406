/*
 * Loads a property's FAQ list from a web service on a background task and shows it as a list of
 * questions whose answers expand on tap. refreshFAQs is the single entry point, called on first
 * creation and by pull-to-refresh; it replaces any running GetFAQsTask and keeps the newest one in
 * mGetFAQTask, which the task's onCancelled compares against itself. A successful load clears and
 * refills mFAQs, the list the adapter reads directly, and may reveal a narrative in the bottom
 * bar. Failures go through onAsyncTaskFailed, except certificate errors, which offer a dialog that
 * starts a fresh task.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyFAQ;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyFAQGetWs;

import java.util.ArrayList;

public class PropertyFAQFragment extends Fragment implements BlankActivity.WebServiceListener {
    public static final String FRAGMENT_NAME = "property_faq";

    /**
     * Holds the narrative from the latest successful load; it starts empty and is overwritten on
     * each success, even with a null or empty value.
     */
    private String mCustomNarrative = "";

    /**
     * Backing list for ViewAdapter, changed only on the main thread in onPostExecute; each change
     * is followed by notifyDataSetChanged because getItemCount and onBindViewHolder read it
     * directly.
     */
    private ArrayList<PropertyFAQ> mFAQs;
    private TextView mMessageView;
    private RecyclerView mRecyclerView;
    private BottomMenuBar mBottomMenuBar;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The most recently started load; onCancelled compares itself to this field to tell the
     * current request from one that refreshFAQs replaced.
     */
    private GetFAQsTask mGetFAQTask;

    /*****************************************************************************************
     *                        Overridden Android Fragment Methods
     *****************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView builds the adapter, so getItemCount never sees null.
        mFAQs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_property_faqs, container, false);
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_property_faqs);
        // A pull calls refreshFAQs while the spinner is already showing, which makes onPreExecute
        // skip the progress dialog.
        mRefreshLayout.setOnRefreshListener(this::refreshFAQs);

        mRecyclerView = rootView.findViewById(R.id.list_fragment_property_faqs);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mMessageView = rootView.findViewById(R.id.lbl_fragment_property_faqs);
        mBottomMenuBar = rootView.findViewById(R.id.bmb_fragment_property_faq);
        // The bar and its action button start hidden; onPostExecute reveals the bar only when a
        // narrative arrives.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        mBottomMenuBar.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
        // The first load starts here, once the activity exists, since the task passes getActivity
        // to the request and to the progress dialog.
        refreshFAQs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty "bundle_key_fragment_title" argument overrides the default title, while a
        // missing, null or empty value falls back to the FAQ menu string; this runs on every
        // resume, so the title is restored after returning from another screen.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_property_faq));
        }
    }

    /*****************************************************************************************
     *                 WebServiceListener Interface Methods Implementation
     *****************************************************************************************/
    @Override
    public void refreshRequest() {
        // Not used
    }

    @Override
    public void onCancelRequest() {
        if (getActivity() != null) {
            // Cancelling the request leaves the screen through the activity's back handling.
            getActivity().onBackPressed();
        }
    }

    /*****************************************************************************************
     *                                    Private Methods
     *****************************************************************************************/
    private void refreshFAQs() {
        // Kill the AsyncTask if it is already running
        if (mGetFAQTask != null) {
            mGetFAQTask.cancel(true);
        }

        // The new task is stored before the old one's onCancelled runs, because that callback is
        // posted to the main thread after this method returns; the old task then finds it is no
        // longer current and stays silent.
        mGetFAQTask = new GetFAQsTask();
        mGetFAQTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*****************************************************************************************
     *                                  AsyncTask Class
     *****************************************************************************************/
    private class GetFAQsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task owns its own web service object, so error codes and messages from one request
         * never carry into the next.
         */
        private final PropertyFAQGetWs mWebService = new PropertyFAQGetWs();

        /*****************************************************************************************
         *                               Asynchronous Task Methods
         *****************************************************************************************/
        @Override
        protected void onPreExecute() {
            // On a pull the swipe spinner already shows progress, so the dialog is skipped; on the
            // first load the spinner is off and the dialog shows.
            if (getView() != null && !mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.getFAQs(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling inside doInBackground makes AsyncTask call onCancelled instead of
                // onPostExecute, so every thrown exception is reported there and onPostExecute
                // only sees requests that returned normally.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the fragment's view was destroyed while the request ran, the result is
                // dropped, since the view fields would point at detached widgets.
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
                // The old list is cleared and the adapter notified before the outcome is checked,
                // so a failed refresh leaves an empty list rather than stale rows.
                mFAQs.clear();
                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                // A timeout is checked first and logs the user out without showing a list or a
                // message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // Success in retrieving the list of FAQs
                    mFAQs.addAll(mWebService.getFAQs());
                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    // For example, a success with zero FAQs shows the empty message, while one
                    // with five hides it and shows five rows.
                    if (mFAQs.size() == 0) {
                        mMessageView.setVisibility(View.VISIBLE);
                        mMessageView.setText(getString(R.string.property_faqs_empty));
                    } else {
                        mMessageView.setVisibility(View.GONE);
                    }

                    // If we have any narrative to show at the bottom, we will show it now.
                    mCustomNarrative = mWebService.getCustomNarrative();
                    // The bar is only ever made visible here; a later load with no narrative does
                    // not hide it again.
                    if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                        mBottomMenuBar.setVisibility(View.VISIBLE);
                        mBottomMenuBar.setNarrativeText(mCustomNarrative);
                        mBottomMenuBar.showNarrativeDialog();
                    }
                } else {
                    // Error returned by the API
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                // Unhandled exception occurred
                Common.logException(e);
                // Any exception in this block, including from the web service getters, ends in the
                // general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // isAdded guards getActivity and getString, which need an attached fragment; the
                // identity check skips a task that refreshFAQs replaced.
                if (isAdded() && mGetFAQTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The dialog's callback starts a fresh task and records it as current
                        // directly, since this cancelled task has already finished.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetFAQTask = new GetFAQsTask();
                            mGetFAQTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // A task superseded by refreshFAQs is skipped above, so only the
                        // current request shows the general error.
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                // Unhandled exception occurred
                Common.logException(e);
            }

        }

        /*****************************************************************************************
         *                               Private Class Methods
         *****************************************************************************************/
        private void onAsyncTaskFailed(String message) {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());

                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                    // The message view is revealed only for an empty list and keeps whatever text
                    // it last held; after onPostExecute's clear the list is empty, so a failed
                    // refresh always reveals it.
                    if (mFAQs != null && mFAQs.size() == 0) {
                        mMessageView.setVisibility(View.VISIBLE);
                    }

                    // Stops the pull spinner so the user can pull again.
                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /*****************************************************************************************
     *                         RecyclerView ViewAdapter Classes
     *****************************************************************************************/
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.FAQView> {
        /*****************************************************************************************
         *                             Overridden ViewAdapter Methods
         *****************************************************************************************/
        @NonNull
        @Override
        public ViewAdapter.FAQView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The cast requires the root of view_property_faq to be a LinearLayout, the type
            // FAQView's constructor takes.
            LinearLayout itemViewLayout = (LinearLayout) inflater.inflate(R.layout.view_property_faq, parent, false);
            ViewAdapter.FAQView faqView = new ViewAdapter.FAQView(itemViewLayout);
            return faqView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onBindViewHolder(@NonNull ViewAdapter.FAQView holder, final int position) {
            PropertyFAQ faq = mFAQs.get(position);

            // Answers are parsed as HTML through the single-argument fromHtml, the deprecated form
            // the annotation silences; questions are set as plain text.
            holder.mAnswerLabel.setText(Html.fromHtml(faq.getAnswer()));
            // Every bind collapses the answer, so expanded rows fold up when recycled or after
            // notifyDataSetChanged.
            holder.mAnswerLabel.setVisibility(View.GONE);
            holder.mQuestionLabel.setText(faq.getQuestion());

            // The listener captures the holder, not the position, and toggles only that holder's
            // answer between GONE and VISIBLE; it is replaced on each bind.
            holder.mItemView.setOnClickListener(clickedView -> {
                holder.mAnswerLabel.setVisibility(holder.mAnswerLabel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            });
        }

        @Override
        public int getItemCount() {
            return mFAQs.size();
        }

        /*****************************************************************************************
         *                               RecyclerView ViewHolder Class
         *****************************************************************************************/
        class FAQView extends RecyclerView.ViewHolder {
            final View mItemView;
            final TextView mQuestionLabel;
            final TextView mAnswerLabel;

            FAQView(final LinearLayout itemView) {
                super(itemView);
                mItemView = itemView;
                mQuestionLabel = itemView.findViewById(R.id.lbl_view_property_faq_question);
                mAnswerLabel = itemView.findViewById(R.id.lbl_view_property_faq_answer);
            }
        }
    }
}
