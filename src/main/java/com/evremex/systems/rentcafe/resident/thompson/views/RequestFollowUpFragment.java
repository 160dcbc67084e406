/*
 * Shows the follow-up history of one request in a list and lets the user post a new follow-up to
 * it. newInstance stores the request and a maintenance flag in the arguments, and onCreate reads
 * them back. Once the activity exists, updateFollowUps starts FollowUpGetTask, which clears the
 * shared mFollowUps list, fetches from the web service on a pool thread and refills the list that
 * RequestViewAdapter reads. Sending goes through sendFollowUpMessage into FollowUpSetTask, and its
 * success path calls updateFollowUps to reload. Any failure in the background cancels the task, so
 * onCancelled handles it (certificate retry or general error), and onStop cancels both tasks.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestFollowUp;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestFollowUpGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestFollowUpSetWs;

import java.util.ArrayList;

public class RequestFollowUpFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate; the maintenance flag is
     * later passed to the add-follow-up web call.
     */
    static final String BUNDLE_KEY_REQUEST = "bundle_key_request";
    static final String BUNDLE_KEY_IS_MAINTENANCE = "bundle_key_is_maintenance_request";

    /**
     * Backing list for RequestViewAdapter, shared with FollowUpGetTask, which clears it before
     * loading and appends the fetched items afterwards; the empty label and list visibility are
     * derived from its size.
     */
    private final ArrayList<RequestFollowUp> mFollowUps = new ArrayList<>();
    private Request mRequest;
    private boolean mIsMaintenanceRequest;
    private TextView mEmptyMessageLabel;
    private RecyclerView mRecyclerView;
    private BottomMenuBar mBottomMenu;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayout mInputSection;
    private EditText mInputField;
    /**
     * Holds the latest task of each kind so a new load or send can cancel the previous one and
     * onStop can cancel whatever is still running.
     */
    private FollowUpGetTask mFollowUpGetTask;
    private FollowUpSetTask mFollowUpSetTask;

    public RequestFollowUpFragment() {}

    /**
     * When request is null its key is left out of the bundle, and onCreate then falls back to an
     * empty Request.
     */
    public static RequestFollowUpFragment newInstance(Request request, boolean isMaintenanceRequest) {
        RequestFollowUpFragment fragment = new RequestFollowUpFragment();
        Bundle args = new Bundle();
        if (request != null) {
            args.putSerializable(BUNDLE_KEY_REQUEST, request);
        }
        args.putBoolean(BUNDLE_KEY_IS_MAINTENANCE, isMaintenanceRequest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_REQUEST)) {
                mRequest = (Request) getArguments().getSerializable(BUNDLE_KEY_REQUEST);
            }
            mIsMaintenanceRequest = getArguments().getBoolean(BUNDLE_KEY_IS_MAINTENANCE);
        }
        // Ensures mRequest is never null, because both tasks dereference it in doInBackground.
        if (mRequest == null) {
            mRequest = new Request();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_follow_up, container, false);

        // Initialize RecyclerView
        mRecyclerView = view.findViewById(R.id.list_fragment_request_follow_up);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(new RequestViewAdapter());

        // Initialize other items
        mEmptyMessageLabel = view.findViewById(R.id.lbl_fragment_request_follow_up_empty);
        mEmptyMessageLabel.setText(getString(R.string.wo_follow_up_empty));
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_request_follow_up);
        // Pull-to-refresh reuses the normal load; because the refresh spinner is already showing,
        // onPreExecute skips the progress dialog in that case.
        mRefreshLayout.setOnRefreshListener(this::updateFollowUps);

        // Reply button
        mBottomMenu = view.findViewById(R.id.bottom_menu_bar_fragment_request_follow_up);
        mBottomMenu.setVisibility(View.VISIBLE);
        mBottomMenu.showActionButton();
        mBottomMenu.getActionButton().show();
        mBottomMenu.getActionButton().setVisibility(View.VISIBLE);
        mBottomMenu.getActionButton().setImageResource(R.drawable.ic_reply);
        mBottomMenu.getActionButton().setContentDescription(getString(R.string.property_bb_reply));
        // Tapping reply hides the whole bottom bar and opens the input section; the bar comes back
        // when the field is closed or a message is sent.
        mBottomMenu.getActionButton().setOnClickListener(v -> {
            showFollowUpField();
            mBottomMenu.setVisibility(View.GONE);
            mBottomMenu.hideActionButton();
        });

        // User Input Section
        mInputSection = view.findViewById(R.id.section_fragment_request_follow_up_message);
        mInputField = view.findViewById(R.id.txt_fragment_request_follow_up_message);
        // On the keyboard's send action, text that is blank after trimming closes the input and
        // restores the bottom bar instead of sending; returning false leaves the action to the
        // default editor handling as well.
        mInputField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (mInputField.getText().toString().trim().length() != 0) {
                    sendFollowUpMessage();
                } else {
                    hideFollowUpField();
                    mBottomMenu.showActionButton();
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            }
            return false;
        });

        // Send Input Button
        ImageView mSendFollowUpButton = view.findViewById(R.id.btn_fragment_request_follow_up_message_send);
        mSendFollowUpButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        // Same rule as the keyboard send action, so whitespace-only input such as "   " never
        // starts a send.
        mSendFollowUpButton.setOnClickListener(v -> {
            if (mInputField.getText().toString().trim().length() != 0) {
                sendFollowUpMessage();
            } else {
                hideFollowUpField();
                mBottomMenu.showActionButton();
                mBottomMenu.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());
        // The first load is started here, after onCreateView has set the list, refresh layout and
        // empty label that the task callbacks use.
        updateFollowUps();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.wo_follow_up).toUpperCase());
    }

    @Override
    public void onStop() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a stopped
        // screen does not get the normal result handling.
        try {
            if (mFollowUpGetTask != null)
                mFollowUpGetTask.cancel(true);
            if (mFollowUpSetTask != null)
                mFollowUpSetTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    private void showFollowUpField() {
        mBottomMenu.hideActionButton();
        mInputSection.setVisibility(View.VISIBLE);
        mInputField.requestFocus();
        Common.showSoftKeyboard(getActivity());
    }

    private void hideFollowUpField() {
        mBottomMenu.getActionButton().show();
        mInputSection.setVisibility(View.GONE);
        Common.hideSoftKeyboard(getActivity());
    }

    /**
     * The text is sent untrimmed; callers have already rejected blank input. The text is read
     * before the field is cleared, so "  hi " is sent with its spaces. The bottom bar is restored
     * whether or not a send started.
     */
    private void sendFollowUpMessage() {
        hideFollowUpField();
        if (mInputField != null) {
            if (mInputField.getText() != null && mInputField.getText().toString().length() > 0) {
                // Only one send is kept in flight; starting a new one cancels the previous task.
                if (mFollowUpSetTask != null) {
                    mFollowUpSetTask.cancel(true);
                }
                mFollowUpSetTask = new FollowUpSetTask(mInputField.getText().toString());
                mFollowUpSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            mInputField.setText("");
        }
        mBottomMenu.showActionButton();
        mBottomMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Cancelling the previous load means its onPostExecute never runs, so a superseded load cannot
     * append its items after the new load has cleared the list.
     */
    private void updateFollowUps() {
        if (mFollowUpGetTask != null) {
            mFollowUpGetTask.cancel(true);
        }
        mFollowUpGetTask = new FollowUpGetTask();
        mFollowUpGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class RequestViewAdapter extends RecyclerView.Adapter<RequestViewAdapter.RequestViewHolder> {
        @NonNull
        @Override
        public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RequestViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_request_follow_up, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
            // Positions index straight into mFollowUps, whose size getItemCount reports, so the
            // list and the count always come from the same collection.
            RequestFollowUp followUp = mFollowUps.get(position);
            // The date is formatted with the device-localized long date pattern.
            holder.getDateTextView().setText(Formatter.fromCalendarToString(followUp.getDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity())));
            holder.getContentTextView().setText(followUp.getContent());
        }

        @Override
        public int getItemCount() {
            return mFollowUps.size();
        }

        class RequestViewHolder extends RecyclerView.ViewHolder {

            private final TextView mDateTextView;
            private final TextView mContentTextView;

            TextView getDateTextView() {
                return mDateTextView;
            }

            TextView getContentTextView() {
                return mContentTextView;
            }

            RequestViewHolder(View itemView) {
                super(itemView);
                mDateTextView = itemView.findViewById(R.id.lbl_list_item_request_follow_up_date);
                mContentTextView = itemView.findViewById(R.id.lbl_list_item_request_follow_up_content);
            }
        }
    }

    /**
     * Loads the follow-ups of mRequest; its web service object carries the result, error message
     * and error code from doInBackground to the main-thread callbacks.
     */
    private class FollowUpGetTask extends AsyncTask<Void, Void, Void> {

        private final RequestFollowUpGetWs mWebService = new RequestFollowUpGetWs();

        FollowUpGetTask() {}

        @Override
        protected void onPreExecute() {
            // Clearing here, before the request runs, leaves the list empty during loading and
            // after a failure, when onAsyncTaskFailed then shows the empty label.
            mFollowUps.clear();
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
                mRecyclerView.getAdapter().notifyDataSetChanged();
            if (getView() != null)
                getView().announceForAccessibility(getString(R.string.loading_content));
            // The blocking progress dialog appears only for loads not started by pull-to-refresh.
            if (getActivity() instanceof CommonActivity && !mRefreshLayout.isRefreshing())
                ((CommonActivity) getActivity()).showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The request code is parsed as a long; a code that is not a number throws
                // NumberFormatException, which the last catch logs before cancelling.
                mWebService.getRequestFollowUps(getActivity(), Long.parseLong(mRequest.getCode()));
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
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
                // If the view is already destroyed there is nothing to update, so the result is
                // dropped.
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));
                mRefreshLayout.setRefreshing(false);

                // A timeout logs the user out; otherwise a non-empty error message is shown as a
                // toast through onAsyncTaskFailed and the list stays empty.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                    return;
                }

                // A null or empty result adds nothing, which leads to the empty-message branch
                // below.
                if (mWebService.getFollowUps() != null && mWebService.getFollowUps().size() > 0) {
                    mFollowUps.addAll(mWebService.getFollowUps());
                }

                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                if (mRecyclerView != null) {
                    // For example, 0 items hides the list and shows the empty label, and 3 items
                    // do the reverse.
                    mRecyclerView.setVisibility((mFollowUps.size() == 0 ? View.GONE : View.VISIBLE));
                }
                mEmptyMessageLabel.setVisibility((mFollowUps.size() == 0 ? View.VISIBLE : View.GONE));
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // isAdded guards against touching the activity or resources after the fragment has
                // been detached.
                if (RequestFollowUpFragment.this.isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry creates a new task, because an AsyncTask instance can be
                        // executed only once, and stores it so onStop and updateFollowUps can
                        // still cancel it.
                        Common.getInvalidCertificateAlertDialog(RequestFollowUpFragment.this.getActivity(), () -> {
                            mFollowUpGetTask = new FollowUpGetTask();
                            mFollowUpGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Restores the UI after a failed load: it stops both progress indicators, sets visibility
         * from the current list size and shows a toast only for a non-empty message.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                if (getView() == null)
                    return;
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);
                mRecyclerView.setVisibility((mFollowUps.size() == 0 ? View.GONE : View.VISIBLE));
                mEmptyMessageLabel.setVisibility((mFollowUps.size() == 0 ? View.VISIBLE : View.GONE));
                if (message != null && message.length() > 0) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Posts one follow-up text for mRequest; on success it triggers a reload of the history
     * instead of adding the entry locally.
     */
    private class FollowUpSetTask extends AsyncTask<Void, Void, Void> {

        private final RequestFollowUpSetWs mWebService = new RequestFollowUpSetWs();

        /**
         * Kept so the certificate-error retry in onCancelled resends exactly the same text.
         */
        private final String mContent;

        FollowUpSetTask(final String content) {
            mContent = content;
        }

        @Override
        protected void onPreExecute() {
            if (getView() != null)
                getView().announceForAccessibility(getString(R.string.loading_content));
            if (getActivity() instanceof CommonActivity && !mRefreshLayout.isRefreshing())
                ((CommonActivity) getActivity()).showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The whole request and the maintenance flag are passed along with the text,
                // unlike the load, which sends only the parsed code.
                mWebService.addFollowUp(getActivity(), mRequest, mIsMaintenanceRequest, mContent);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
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
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));
                mRefreshLayout.setRefreshing(false);

                // A timeout logs out; a service error message is shown in an information dialog
                // rather than a toast, after the progress indicators are cleared.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed();
                    Common.createInformationDialog(RequestFollowUpFragment.this.getActivity(), "", mWebService.getErrorMessage());
                    return;
                }

                // Reload history
                updateFollowUps();
                Snackbar.make(getView(), getString(R.string.wo_follow_up_success), Snackbar.LENGTH_SHORT).show();
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (RequestFollowUpFragment.this.isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(RequestFollowUpFragment.this.getActivity(), () -> {
                            // The retry builds a new task with the same content, since a finished
                            // AsyncTask cannot be restarted.
                            mFollowUpSetTask = new FollowUpSetTask(mContent);
                            mFollowUpSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Unlike the load task's handler, this only stops the progress indicators; the list and
         * its visibility are left untouched.
         */
        private void onAsyncTaskFailed() {
            try {
                if (getView() == null)
                    return;
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
