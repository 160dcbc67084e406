/*
 * Shows the first step of the resident advocacy flow: a list of FAQ entries with Decline and Next
 * buttons, under a header step view with three labels. On activity creation it either uses a
 * ResidentAdvocacy passed in the arguments or starts ResAdvocacyGetTask on the thread pool. The
 * task stores its result in mResAdvocacy, which the adapter, the Next button and the decline task
 * all read. A loaded record that has a profile, when not editing, clears the back stack and opens
 * step three in view mode. Decline marks the record inactive and saves it, and on success the
 * activity finishes. Running tasks are cancelled in onStop, and an interrupted load is restarted
 * in onStart.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyFAQ;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentAdvocacy;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyResAdvocacyGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyResAdvocacySaveWs;

public class PropertyResAdvocacyStepOneFragment extends Fragment {
    private static final String BUNDLE_KEY_RES_ADVOCACY = "bundle_key_res_advocacy";
    private static final String BUNDLE_KEY_IS_EDITING = "bundle_key_is_editing";

    /**
     * Set once row 0 has been bound with its answer open. Later binds of row 0 then collapse it.
     * Refresh and Next reset the flag so the next fresh list opens the first answer again.
     */
    private boolean mHasExpandedFirstFAQ;
    /**
     * When true, a loaded record with a profile stays on this step instead of being redirected to
     * step three.
     */
    private boolean mIsEditing;
    /**
     * Set by onStop when it cancels a load that was still running. onStart reads it to reload, and
     * onCancelled reads it to hold back the general error for that cancellation.
     */
    private boolean mRestartGetInfo;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The current load. onCancelled compares itself against this field, so a task that has been
     * replaced shows nothing.
     */
    private ResAdvocacyGetTask mGetInfoTask;
    /**
     * Null until it is passed in through arguments or loaded. It is shared by the adapter, both
     * tasks and the Next button.
     */
    private ResidentAdvocacy mResAdvocacy;
    private TextView mMessageView;
    private ResAdvocacyDeclineTask mDeclineTask;

    /**
     * Carries no arguments, so mResAdvocacy starts null and mIsEditing false. onActivityCreated
     * therefore loads, and a record with a profile is redirected to step three.
     */
    public static PropertyResAdvocacyStepOneFragment newInstance() {
        PropertyResAdvocacyStepOneFragment fragment = new PropertyResAdvocacyStepOneFragment();
        return fragment;
    }

    public static PropertyResAdvocacyStepOneFragment newInstance(ResidentAdvocacy resAdvocacy, boolean isEditing) {
        PropertyResAdvocacyStepOneFragment fragment = new PropertyResAdvocacyStepOneFragment();
        Bundle args = new Bundle();
        // A null record is left out of the bundle, so the containsKey check in onCreate keeps
        // mResAdvocacy null and a load runs instead.
        if (resAdvocacy != null) {
            args.putSerializable(BUNDLE_KEY_RES_ADVOCACY, resAdvocacy);
        }
        // The boolean is stored boxed as a Serializable Boolean, which getBoolean in onCreate
        // reads back as the same value.
        args.putSerializable(BUNDLE_KEY_IS_EDITING, isEditing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_RES_ADVOCACY)) {
                mResAdvocacy = (ResidentAdvocacy) this.getArguments().getSerializable(BUNDLE_KEY_RES_ADVOCACY);
            }
            if (getArguments().containsKey(BUNDLE_KEY_IS_EDITING)) {
                mIsEditing = getArguments().getBoolean(BUNDLE_KEY_IS_EDITING);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_property_res_advocacy_one, container, false);
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_property_res_advocacy_one);
        // While the layout is already refreshing, the task's onPreExecute skips the modal progress
        // dialog, so only one indicator shows.
        mRefreshLayout.setOnRefreshListener(this::refreshResAdvocacy);

        mRecyclerView = view.findViewById(R.id.list_fragment_property_res_advocacy_one);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        mMessageView = view.findViewById(R.id.lbl_fragment_property_res_advocacy_one);

        Button declineButton = view.findViewById(R.id.btn_fragment_property_res_advocacy_one_decline);
        declineButton.setText(getString(R.string.res_advocacy_decline).toUpperCase());
        // mutate() gives this button its own drawable, so the SRC_IN tint does not spread to other
        // views that share the same background resource.
        declineButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_clickable), PorterDuff.Mode.SRC_IN);
        // Continue in the warning dialog starts the decline, and Cancel only dismisses the dialog.
        declineButton.setOnClickListener(v -> Common.createWarningDialog(getActivity(), getString(R.string.res_advocacy_decline_confirm), "", getString(R.string.label_continue), getString(R.string.cancel), (dialogInterface, i) -> declineInviteToResAdvocacy(), (dialogInterface, i) -> dialogInterface.dismiss()));

        Button nextButton = view.findViewById(R.id.btn_fragment_property_res_advocacy_one_next);
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextButton.setOnClickListener(v -> {
            // Reset so that returning here through the back stack recreates the list with the
            // first answer open.
            mHasExpandedFirstFAQ = false;
            // Navigation happens only inside BlankActivity, whose content container is the replace
            // target. addToBackStack lets Back return to this step.
            if (getActivity() instanceof BlankActivity) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, PropertyResAdvocacyStepTwoFragment.newInstance(mResAdvocacy));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // With no record passed in, any earlier load is cancelled before a fresh one starts. With
        // a record, the list renders at once and nothing is fetched.
        if (mResAdvocacy == null) {
            if (this.mGetInfoTask != null) {
                this.mGetInfoTask.cancel(true);
            }
            this.mGetInfoTask = new ResAdvocacyGetTask();
            this.mGetInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            updateUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        // A non-empty title stored under this key overrides the default menu title. A missing,
        // null or empty value falls back to the default.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), this.getString(R.string.menu_res_advocacy));
        }

        if (getActivity() != null) {
            // The header is rebuilt on every resume. removeAllViews stops repeated resumes from
            // stacking step views, and index 0 marks the first of the three labels.
            RelativeLayout container = getActivity().findViewById(R.id.container_activity_blank_header);
            if (container != null) {
                PaymentStepView stepLayout = new PaymentStepView(getContext());
                String[] labels = {getString(R.string.res_advocacy_info).toUpperCase(), getString(R.string.res_advocacy_details).toUpperCase(), getString(R.string.res_advocacy_review).toUpperCase()};

                stepLayout.setLabels(labels);

                container.removeAllViews();
                container.addView(stepLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                stepLayout.setPadding(padding, padding, padding, padding);
                stepLayout.setSelectedIndex(0);
            }

            // Assumes the host is an AppCompatActivity. The up button is shown with a close icon.
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that was interrupted by onStop is started again here.
        if (mRestartGetInfo) {
            mRestartGetInfo = false;
            refreshResAdvocacy();
        }
    }

    @Override
    public void onStop() {
        // Pending tasks are cancelled when the fragment stops so that their callbacks do not touch
        // a view that is being torn down. Their onCancelled then runs with isAdded checks. An
        // interrupted load is remembered so onStart can run it again.
        try {
            if (mGetInfoTask != null) {
                // Example: a task still running gives true, so onStart reloads. A finished task,
                // or one that cancelled itself after an error in doInBackground, gives false and
                // is not retried.
                mRestartGetInfo = mGetInfoTask.getStatus() != AsyncTask.Status.FINISHED && !mGetInfoTask.isCancelled();
                mGetInfoTask.cancel(true);
            }
            if (mDeclineTask != null) {
                mDeclineTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    private void refreshResAdvocacy() {
        // The cancelled task's onCancelled is posted to the main thread and runs after the
        // reassignment below, so its identity check fails and it shows no error.
        if (mGetInfoTask != null) {
            mGetInfoTask.cancel(true);
        }
        mGetInfoTask = new ResAdvocacyGetTask();
        mGetInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Cleared so the reloaded list opens the first answer again when row 0 is next bound.
        mHasExpandedFirstFAQ = false;
    }

    private void declineInviteToResAdvocacy() {
        // Unlike the load task, the decline task's onCancelled has no identity check against
        // mDeclineTask.
        if (mDeclineTask != null) {
            mDeclineTask.cancel(true);
        }
        mDeclineTask = new ResAdvocacyDeclineTask();
        mDeclineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Called only once mResAdvocacy is set. It rebinds every row and shows the empty-list message
     * when the record has no FAQs.
     */
    public void updateUI() {
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
        // An empty FAQ list keeps the RecyclerView empty through getItemCount, and shows the
        // message instead.
        if (mResAdvocacy.getFAQs().size() == 0) {
            mMessageView.setVisibility(View.VISIBLE);
            mMessageView.setText(getString(R.string.res_advocacy_empty));
        } else {
            mMessageView.setVisibility(View.GONE);
        }
    }


    /**
     * Errors are recorded on its web service object and the task cancels itself. The error path
     * therefore runs through onCancelled, not onPostExecute.
     */
    private class ResAdvocacyGetTask extends AsyncTask<Void, Void, Void> {
        private final PropertyResAdvocacyGetWs mWebService;

        public ResAdvocacyGetTask() {
            super();
            mWebService = new PropertyResAdvocacyGetWs();
        }

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
            // A pull-to-refresh load already shows the spinner, so the blocking progress dialog is
            // used only for other loads.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The call fills state held by mWebService. onPostExecute reads the record from it
                // through getResidentAdvocacyAdvocacy.
                mWebService.getResAdvocacyInfo(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute. Example: a resident exception with message M stores M, and
                // onCancelled shows M.
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                // Nothing is stored for unexpected exceptions, so onCancelled falls back to the
                // general error message.
                Common.logException(e);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            try {
                // Once the fragment's view is gone, the result is dropped and no UI is touched.
                if (getView() == null) {
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));
                mRefreshLayout.setRefreshing(false);

                Common.hideProgressDialog(getActivity());
                // No catch in doInBackground sets the timeout code. When it is present, the user
                // is logged out instead of shown an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // General error response from server.
                    if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        // Success replaces any record loaded earlier.
                        mResAdvocacy = mWebService.getResidentAdvocacyAdvocacy();
                    }
                }

                // Both the error branch and the success branch fall through to here. If the first
                // load failed, mResAdvocacy is still null and the error shown above stays.
                if (mResAdvocacy != null && mResAdvocacy.hasProfile() && !mIsEditing) {
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every
                    // back-stack entry. Step three then replaces this fragment without being added
                    // to the back stack.
                    mResAdvocacy.setInViewMode(true);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction transaction;
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container_activity_blank_content, PropertyResAdvocacyStepThreeFragment.newInstance(mResAdvocacy));
                        transaction.commit();

                    }
                } else if (mResAdvocacy != null) {
                    // Neither editing nor profiled, so the list is shown on this step.
                    updateUI();
                }
            } catch (Exception e) {
                // Any failure while applying the result becomes a general error dialog, which
                // onAsyncTaskFailed shows only while the view exists.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (isAdded() && mGetInfoTask == this) {
                    Common.hideProgressDialog(getActivity());
                    // A certificate failure offers a retry through a fresh task, because an
                    // AsyncTask instance can run only once. A stored server message is shown as is;
                    // the cancellation from onStop shows nothing, since onStart loads again. Any
                    // other cancellation falls to the general-error path. The check skips it once
                    // the fragment is detached or a newer task has replaced this one.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // An AsyncTask can execute only once, so the retry builds a new task
                            // and makes it current.
                            mGetInfoTask = new ResAdvocacyGetTask();
                            mGetInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else if (!mRestartGetInfo) {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Clears the refresh spinner and progress dialog and shows errorMessage, only while the
         * view still exists.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                    Common.createInformationDialog(getActivity(), "", errorMessage);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Saves the shared record with active set to false. On success the user is thanked and the
     * activity closes.
     */
    private class ResAdvocacyDeclineTask extends AsyncTask<Void, Void, Void> {
        private final PropertyResAdvocacySaveWs mWebService;

        public ResAdvocacyDeclineTask() {
            super();
            mWebService = new PropertyResAdvocacySaveWs();
        }

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The flag is changed on the shared mResAdvocacy before the save, so it stays
                // false even if the save throws.
                mResAdvocacy.setActive(false);
                mWebService.updateResAdvocacy(getActivity(), mResAdvocacy);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            try {
                if (getView() == null) {
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // General error response from server.
                    if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        // The Done button on the confirmation finishes the host activity, which
                        // leaves the flow.
                        Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.thank_you)), getString(R.string.res_advocacy_decline_success), null, true, null, null, getString(R.string.done),
                                view -> getActivity().finish());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Only isAdded is checked here, so any cancelled decline task that is still
                // attached reports its error.
                if (isAdded()) {
                    Common.hideProgressDialog(getActivity());
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry runs a new decline task, which sets the record inactive again
                        // before saving.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mDeclineTask = new ResAdvocacyDeclineTask();
                            mDeclineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        // Reached for unexpected exceptions and for the cancellation from onStop,
                        // since this task keeps no restart flag.
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Same as the load task's handler, but with no refresh spinner to clear.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    Common.createInformationDialog(getActivity(), "", errorMessage);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Rows read directly from mResAdvocacy's FAQ list on every bind. getItemCount returns 0 while
     * the record or its list is null, so the adapter can be attached before any data arrives.
     */
    public class ViewAdapter extends RecyclerView.Adapter<PropertyResAdvocacyStepOneFragment.ViewAdapter.FAQView> {

        @Override
        public FAQView onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_property_faq, parent, false);
            return new FAQView(view);
        }

        @Override
        public void onBindViewHolder(final FAQView holder, final int position) {
            final PropertyFAQ faq = mResAdvocacy.getFAQs().get(position);
            // Answers are treated as HTML markup, and questions as plain text.
            holder.mAnswerLabel.setText(Html.fromHtml(faq.getAnswer()));
            holder.mQuestionLabel.setText(faq.getQuestion());
            // The toggle state lives only in the view. A rebind resets it by the row 0 rule below.
            holder.mItemView.setOnClickListener(view -> {
                holder.mAnswerLabel.setVisibility(holder.mAnswerLabel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            });
            // Example: the first bind of position 0 opens its answer and sets the flag. Scrolling
            // row 0 away and back, or a notifyDataSetChanged, binds it collapsed until the flag is
            // cleared.
            if (position == 0 && !mHasExpandedFirstFAQ) {
                holder.mAnswerLabel.setVisibility(View.VISIBLE);
                mHasExpandedFirstFAQ = true;
            } else {
                holder.mAnswerLabel.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mResAdvocacy == null || mResAdvocacy.getFAQs() == null ? 0 : mResAdvocacy.getFAQs().size();
        }

        /**
         * Holds the row view, used as the tap target, and its question and answer labels, looked
         * up once by id.
         */
        class FAQView extends RecyclerView.ViewHolder {
            public final View mItemView;
            public final TextView mQuestionLabel;
            public final TextView mAnswerLabel;

            FAQView(final LinearLayout itemView) {
                super(itemView);
                this.mItemView = itemView;
                mQuestionLabel = itemView.findViewById(R.id.lbl_view_property_faq_question);
                mAnswerLabel = itemView.findViewById(R.id.lbl_view_property_faq_answer);
            }
        }
    }
}
