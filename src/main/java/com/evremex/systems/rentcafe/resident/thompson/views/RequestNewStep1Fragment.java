/*
 * Runs the first step of creating a new request: the user types a short description, and pressing
 * continue starts a background lookup of recommendations for that text. The draft Request in
 * mEditedRequest is built in onCreate, restored from saved state when present, updated by the text
 * watcher while the fragment is resumed, and saved again in onSaveInstanceState. When the lookup
 * returns recommendations, the draft gets the suggestions and the flow moves to step 2. When it
 * returns none, the flow skips to step 3 with the suggestion fields emptied. The host
 * CommonActivity hides its tabs and bottom bar for this screen, and it calls onCancelWebData to
 * close the progress dialog and go back. Any running lookup is cancelled in onStop.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestRecommendationsGetWs;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements WebserviceActor so the host activity can reach this screen through onCancelWebData
 * and refreshWebData once addWebserviceActor has registered it.
 */
public class RequestNewStep1Fragment extends Fragment implements CommonActivity.WebserviceActor {
    /**
     * Holds the request type as its enum constant name, written by newInstance and read back with
     * valueOf in onCreate, so the stored string must match a RequestType constant exactly.
     */
    public static final String BUNDLE_KEY_REQUEST_TYPE = "argument_fragment_type";
    /**
     * Key for the serialized draft Request that keeps typed text across recreation of the
     * fragment.
     */
    private static final String BUNDLE_KEY_EDITED_REQUEST = "bundle_key_edited_request";
    static final String FRAGMENT_NAME = "fragment_name_request_new_step_1";
    @NonNull
    private Common.RequestType mRequestType = Common.RequestType.Maintenance;
    @Nullable
    private Button mContinueButton;
    @Nullable
    private Request mEditedRequest;
    @Nullable
    private FormEditText mBriefDescriptionEditText;
    @Nullable
    private FormValidator mFormValidator = null;
    @Nullable
    private GetRecommendationsTask mRecommendationsGetTask;
    @Nullable
    private TextWatcher mBriefDescriptionWatcher;

    public RequestNewStep1Fragment() {
        // Required empty public constructor
    }

    /**
     * Stores the type by name, for example LeasingOffice is saved as the string "LeasingOffice"
     * and restored by onCreate.
     */
    public static RequestNewStep1Fragment newInstance(@NonNull Common.RequestType paramRequestType) {
        RequestNewStep1Fragment lFragment = new RequestNewStep1Fragment();
        Bundle lBundle = new Bundle();
        lBundle.putString(BUNDLE_KEY_REQUEST_TYPE, paramRequestType.name());
        lFragment.setArguments(lBundle);
        return lFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without a type argument, mRequestType keeps its Maintenance default.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
            mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
        }

        //Recover form from saved instance state.
        if (savedInstanceState != null && savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST) != null) {
            // A failed read or cast is only logged, and the draft is then left null so the next
            // step creates an empty one.
            try {
                mEditedRequest = (Request) savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST);
                savedInstanceState.remove(BUNDLE_KEY_EDITED_REQUEST);
            } catch (Exception lException) {
                Common.logException(lException);
            }
        }

        //Instantiate the new request if we didn't get passed one from a view state.
        if (mEditedRequest == null) {
            // Ensures a fresh draft when nothing was restored, so later code can use
            // mEditedRequest without null checks.
            mEditedRequest = new Request();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ScrollView lView = (ScrollView) inflater.inflate(R.layout.fragment_request_new_step1, container, false);
        mFormValidator = new FormValidator(getContext());

        // Setup header.
        final TextView lblFragmentTitle = lView.findViewById(R.id.lbl_fragment_request_new_step1_title);
        lblFragmentTitle.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        lblFragmentTitle.setText(getString(R.string.wo_new));

        //Setup message.
        final TextView lblFragmentDetail = lView.findViewById(R.id.lbl_fragment_request_new_step1_subheader);
        lblFragmentDetail.setText(getString(R.string.wo_new_message));

        FormControl.ValidationRule lDescriptionRequiredRule = (FormControl paramControl) ->
                paramControl.getValue() != null && paramControl.getValue().length() > 0;

        //Setup Form Validator
        mBriefDescriptionEditText = lView.findViewById(R.id.txt_fragment_request_new_step1_description);
        // Pairs the Done action with multi-line input that wraps instead of scrolling sideways and
        // grows from one to twenty visible lines.
        mBriefDescriptionEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mBriefDescriptionEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mBriefDescriptionEditText.getEditText().setHorizontallyScrolling(false);
        mBriefDescriptionEditText.getEditText().setMinLines(1);
        mBriefDescriptionEditText.getEditText().setMaxLines(20);
        mBriefDescriptionEditText.getEditText().setVerticalScrollBarEnabled(true);

        mBriefDescriptionEditText.getEditText().setEnabled(true);
        mBriefDescriptionEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // Prefills the field from the draft, which shows restored text after recreation.
        mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
        mBriefDescriptionEditText.setEnabled(true);
        mBriefDescriptionEditText.setFocusable(true);
        mBriefDescriptionEditText.setFocusableInTouchMode(true);
        mBriefDescriptionEditText.setVisibility(View.VISIBLE);
        // Clears the control's error list before checking, so repeated validations never pile up
        // duplicate messages. An empty value adds one required message and returns false, for
        // example "" gives one error, while "leaky sink" gives no errors and returns true.
        mBriefDescriptionEditText.addValidationRule((FormControl paramControl) -> {
            mBriefDescriptionEditText.getValidationErrors().clear();
            if (mBriefDescriptionEditText.getValue() == null || mBriefDescriptionEditText.getValue().length() == 0) {
                mBriefDescriptionEditText.getValidationErrors().add(getString(R.string.wo_description_required));
            }
            return paramControl.getValue() != null && paramControl.getValue().length() > 0;
        });
        mFormValidator.addControl(mBriefDescriptionEditText);

        //Setup watcher for description text.
        mBriefDescriptionWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit stores the text without angle brackets in the draft, for example
                // "<b>sink</b>" becomes "bsink/b". The visible field keeps the raw text.
                mEditedRequest.setFullDescription(s.toString().replaceAll("<", "").replaceAll(">", ""));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        //Setup continue button.
        mContinueButton = lView.findViewById(R.id.btn_fragment_request_new_step1_next);
        mContinueButton.setOnClickListener((View v) -> {
            // Only a fully valid form starts a lookup. Cancelling the previous task first means at
            // most one lookup result can move the flow forward, because a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            if (mFormValidator.validate()) {
                List<String> lErrorMessages = new ArrayList<>();

                //Abort old web service.
                if (mRecommendationsGetTask != null) {
                    mRecommendationsGetTask.cancel(true);
                }

                //Attempt to retrieve some recommendations.
                mRecommendationsGetTask = new GetRecommendationsTask();
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of waiting on the default serial executor.
                mRecommendationsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On failure, the description error is announced for accessibility and the scroll
                // view jumps to the field. The scroll is posted so it runs after the view has laid
                // out the error.
                if (!mBriefDescriptionEditText.validate()) {
                    Common.announceAccessibility(getActivity(), mBriefDescriptionEditText.getAccessibilityLabel());
                    lView.post(() -> lView.scrollTo(0, mBriefDescriptionEditText.getTop()));
                }
                mFormValidator.setValidationModeAllExcept(7, 0);
            }
        });
        // mutate gives this button its own background drawable, so the tint does not change other
        // views that share the same drawable state.
        mContinueButton.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mContinueButton.setVisibility(View.VISIBLE);
        mContinueButton.setEnabled(true);

        //Accessibility content descriptions.
        if (Common.IS_QA) {
            lblFragmentTitle.setContentDescription(getString(R.string.acc_id_general_header_title));
            lblFragmentDetail.setContentDescription(getString(R.string.acc_id_general_header_detail));
            mBriefDescriptionEditText.setContentDescription(getString(R.string.acc_id_wo_description));
            mContinueButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        return lView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());

        if (getActivity() instanceof CommonActivity) {
            CommonActivity lActivity = (CommonActivity) getActivity();
            // The view pager is shown only for Maintenance requests and hidden for any other type.
            lActivity.setViewPagerVisibility(mRequestType == Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);
            lActivity.findViewById(R.id.tabs_activity_common_header).setVisibility(View.GONE);
            // Registration is what allows the activity to call onCancelWebData on this fragment.
            lActivity.addWebserviceActor(this);
            lActivity.getBottomMenuBar().setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(),
                getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_request : R.string.menu_wo_new).toUpperCase());
        // The field is refilled before the watcher is attached, so this setValue call does not
        // feed back into the draft through afterTextChanged.
        updateUI();

        //Add description watcher
        mBriefDescriptionEditText.getEditText().addTextChangedListener(mBriefDescriptionWatcher);

        // Assumes the host is an AppCompatActivity, and the cast fails otherwise.
        ActionBar lActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (lActionBar != null) {
            lActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            lActionBar.setDisplayShowTitleEnabled(true);
            lActionBar.setDisplayHomeAsUpEnabled(true);
            lActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
        }

        if ((getActivity() instanceof CommonActivity) && getView() != null) {
            CommonActivity lActivity = (CommonActivity) getActivity();
            // Asks the activity to confirm before leaving, since an unsent draft would be lost.
            lActivity.setNeedsBackConfirm(true);
            lActivity.getBottomMenuBar().setVisibility(View.GONE);
            lActivity.getBottomMenuBar().getActionButton().setVisibility(View.GONE);
            lActivity.getBottomMenuBar().hideActionButton();

            // A failure while wiring the traversal order is only printed, so the rest of onResume
            // is not interrupted.
            try {
                View lBottomMenuContainer = lActivity.findViewById(R.id.container_activity_common_bottom_menu_bar);
                View lSendButton = getView().findViewById(R.id.btn_fragment_maintenance_request_submit);

                // Tells accessibility services to reach the bottom menu container after the send
                // button. setTraversalAfter exists only from API 22, which is why it sits behind
                // the version check.
                lBottomMenuContainer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            info.setTraversalAfter(lSendButton);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Detaches the watcher so text changes while paused do not alter the draft.
        mBriefDescriptionEditText.getEditText().removeTextChangedListener(mBriefDescriptionWatcher);
        super.onPause();
    }

    @Override
    public void onStop() {
        try {
            //Stop all work.
            if (mRecommendationsGetTask != null) {
                // A running task is cancelled here, so its result arrives in onCancelled while the
                // view may already be gone, which is why onCancelled checks getView and isAdded.
                mRecommendationsGetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //Pass form to saved instance state.
        if (getActivity() != null) {
            // The draft is saved only while attached to an activity.
            outState.putSerializable(BUNDLE_KEY_EDITED_REQUEST, mEditedRequest);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Update UI.
     */
    private void updateUI() {
        try {
            mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Nullable
    public Dialog showLoadingDialog() {
        if (getActivity() instanceof CommonActivity) {
            CommonActivity lActivity = (CommonActivity) getActivity();
            return lActivity.showProgressDialog(true);
        }
        return null;
    }

    @Override
    public void onCancelWebData() {
        if ((getActivity() instanceof CommonActivity) && (getView() != null)) {
            Common.hideProgressDialog(getActivity());
            getActivity().onBackPressed();
        }
    }

    @Override
    public void refreshWebData() {

    }

    /**
     * Runs one recommendations lookup. An AsyncTask can execute only once, so each continue tap
     * and each certificate retry creates a new instance.
     */
    private class GetRecommendationsTask extends AsyncTask<Void, Void, Void> {
        private final RequestRecommendationsGetWs mWebService;
        private final Dialog mProgressDialog;

        /**
         * Runs on the UI thread when the task is created and keeps the returned dialog, which
         * onCancelled dismisses later.
         */
        GetRecommendationsTask() {
            mWebService = new RequestRecommendationsGetWs();

            //Create dialog.
            mProgressDialog = showLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            try {
                // The continue button stays disabled until onPostExecute or onCancelled enables it
                // again, which blocks repeat taps during the lookup.
                mContinueButton.setEnabled(false);

                //Show dialog.
                showLoadingDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The text sent is the draft's bracket-stripped description, not the raw field
                // value.
                mWebService.getRecommendations(getActivity(), mEditedRequest.getFullDescription());
            } catch (RentCafeResidentException ex) {
                // Each failure records its cause on the web service object and cancels the task.
                // That sends control to onCancelled instead of onPostExecute, where the recorded
                // code decides which message appears.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) { //Certificate is untrusted or expired.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mContinueButton.setEnabled(true);
                Common.hideProgressDialog(getActivity());

                // Three outcomes follow. A timeout logs the user out. No error message with a
                // non-empty recommendation string goes to step 2. Anything else goes to step 3,
                // but only if the task is neither cancelled nor detached. For example, an empty
                // recommendation string with no error goes to step 3.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    //Logout the user.
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getRecommendations() != null && mWebService.getRecommendations().length() > 0) {
                    //We got some recommendations.
                    mEditedRequest.setUsingVirtuoso(true);
                    // Copies the recommendations and suggested priority and category into the
                    // draft, which is passed on to step 2.
                    mEditedRequest.setRecommendations(mWebService.getRecommendations());
                    mEditedRequest.setSuggestedPriority(mWebService.getSuggestedPriority());
                    mEditedRequest.setSuggestedCategory(mWebService.getSuggestedCategory());

                    // Move to the next step.
                    Fragment lNextFragment = RequestNewStep2Fragment.newInstance(mEditedRequest, mRequestType);
                    // Passes this fragment's target on to step 2 so results can still reach the
                    // fragment that opened this flow.
                    lNextFragment.setTargetFragment(getTargetFragment(), 0);
                    // Pops the current back stack entry and then swaps this fragment for step 2 in
                    // the content container. The new entry is recorded under the step 2 name so
                    // back navigation returns to it.
                    getActivity().getSupportFragmentManager().popBackStack();
                    FragmentTransaction lFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    lFragmentTransaction.remove(RequestNewStep1Fragment.this).replace(R.id.container_activity_common_content, lNextFragment);
                    lFragmentTransaction.addToBackStack("fragment_name_request_new_step_2").commit();
                } else if (!isCancelled() && !isDetached()) {
                    //We didn't get any recommendations or were unable to retrieve some.
                    //Skip right to the submit step.
                    mEditedRequest.setUsingVirtuoso(false);
                    // Empties the suggestion fields so step 3 does not receive stale values from
                    // an earlier lookup on the same draft.
                    mEditedRequest.setRecommendations("");
                    mEditedRequest.setSuggestedPriority("");
                    mEditedRequest.setSuggestedCategory("");

                    //Next fragment.
                    Fragment lNextFragment = RequestNewStep3Fragment.newInstance(mEditedRequest, mRequestType);
                    // Uses the same pop then replace order as the step 2 path, recorded under the
                    // step 3 name.
                    getActivity().getSupportFragmentManager().popBackStack();
                    FragmentTransaction lFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    lFragmentTransaction.remove(RequestNewStep1Fragment.this).replace(R.id.container_activity_common_content, lNextFragment);
                    lFragmentTransaction.addToBackStack("fragment_name_request_new_step_3").commit();
                }
            } catch (Exception ex) {
                //Treat errors as if no recommendations were retrieved. No need to block the action.
                Common.logException(ex);

                //Skip right to the submit step.
                mEditedRequest.setUsingVirtuoso(false);
                // Fills the draft exactly as the no-recommendations path does, so step 3 sees the
                // same state whichever way it was reached.
                mEditedRequest.setRecommendations("");
                mEditedRequest.setSuggestedPriority("");
                mEditedRequest.setSuggestedCategory("");

                //Next fragment.
                Fragment lNextFragment = RequestNewStep3Fragment.newInstance(mEditedRequest, mRequestType);
                // Uses the same pop, remove and replace order as above to reach step 3.
                getActivity().getSupportFragmentManager().popBackStack();
                FragmentTransaction lFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                lFragmentTransaction.remove(RequestNewStep1Fragment.this).replace(R.id.container_activity_common_content, lNextFragment);
                lFragmentTransaction.addToBackStack("fragment_name_request_new_step_3").commit();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (getView() != null && isAdded()) {
                    mContinueButton.setEnabled(true);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // For a certificate error, the dialog's callback starts a new lookup with the
                    // same draft and updates mRecommendationsGetTask, so a later onStop cancels
                    // the retry too.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            //Ignore cert error.
                            mRecommendationsGetTask = new GetRecommendationsTask();
                            // Uses the same thread pool executor as the continue tap.
                            mRecommendationsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Show user friendly error.
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
