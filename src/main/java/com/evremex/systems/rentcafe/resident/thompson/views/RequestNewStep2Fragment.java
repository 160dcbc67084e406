/*
 * Shows the second step of a new request: the request's description as read-only text, its
 * recommendations, and Cancel and Continue buttons. Continue hands the same request and type to
 * RequestNewStep3Fragment and swaps it into the content container. Cancel (through the
 * confirm-dialog callback) and the close menu item (only when recommendations exist) both start
 * LogWoTask, which sends the request through RequestLogWs on a background thread. When the log
 * succeeds, it starts MaintenanceRequestHistoryTask, which reloads the request history, copies its
 * flags into the resident profile, refreshes the host's work-order list and leaves this step.
 * Either task, when cancelled after an error, shows a certificate dialog with a retry or a
 * Snackbar.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestHistoryWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestLogWs;

public class RequestNewStep2Fragment extends Fragment {

  /**
   * Holds the enum's name() rather than the enum itself, so onCreate turns it back with valueOf
   * and a name outside Common.RequestType throws IllegalArgumentException.
   */
  public static final String BUNDLE_KEY_REQUEST_TYPE = "argument_fragment_type";
  static final String FRAGMENT_NAME = "fragment_name_request_new_step_2";
  private static final String BUNDLE_KEY_EDITED_REQUEST = "bundle_key_edited_request";
  private FormEditText mBriefDescriptionEditText;
  /**
   * Kept so a new log run can cancel the previous one; LogWoTask.onCancelled also compares itself
   * with this field to tell whether it is still the current run.
   */
  private LogWoTask mLogWoTask;
  private MaintenanceRequestHistoryTask mMaintenanceRequestHistoryTask;
  /**
   * Never null once onCreate has run, because a missing argument is replaced with an empty
   * Request.
   */
  private Request mEditedRequest;
  /**
   * Used when the arguments carry no type.
   */
  private Common.RequestType mRequestType = Common.RequestType.Maintenance;
  private Button mContinueButton;
  private Button mCancelButton;

  /**
   * A null requestType throws NullPointerException at name(); a null editedRequest is allowed and
   * becomes a new Request in onCreate.
   */
  public static RequestNewStep2Fragment newInstance(Request editedRequest, Common.RequestType requestType) {
    RequestNewStep2Fragment fragment = new RequestNewStep2Fragment();

    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_KEY_REQUEST_TYPE, requestType.name());
    bundle.putSerializable(BUNDLE_KEY_EDITED_REQUEST, editedRequest);

    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed so onOptionsItemSelected receives the action_close item.
    setHasOptionsMenu(true);

    if (this.getArguments() != null) {
      if (this.getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
        mRequestType =
            Common.RequestType.valueOf(this.getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
      }

      if (this.getArguments().containsKey(BUNDLE_KEY_EDITED_REQUEST)) {
        mEditedRequest = (Request) this.getArguments().getSerializable(BUNDLE_KEY_EDITED_REQUEST);
      }
    }

    // Covers a missing key and a null value stored by newInstance, so every later call on
    // mEditedRequest has an object to use.
    if (mEditedRequest == null) {
      mEditedRequest = new Request();
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout's root must be a ScrollView, or this cast throws ClassCastException.
    ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_request_new_step2, container, false);

    TextView titleTextView = view.findViewById(R.id.lbl_fragment_request_new_step2_title);
    titleTextView.setTextColor(
        ColorManager.getInstance().getColor(getContext(), R.color.secondary));
    titleTextView.setText(getString(R.string.wo_new));

    TextView subheaderTextView = view.findViewById(R.id.lbl_fragment_request_new_step2_subheader);
    subheaderTextView.setText(this.getString(R.string.wo_new_message));

    mBriefDescriptionEditText =
        view.findViewById(R.id.txt_fragment_request_new_step2_description);
    // Sets up the text for wrapping, multi-line display that grows from 1 to 20 lines with
    // vertical scrolling, with a Done key on the keyboard.
    mBriefDescriptionEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
    mBriefDescriptionEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    mBriefDescriptionEditText.getEditText().setHorizontallyScrolling(false);
    mBriefDescriptionEditText.getEditText().setMinLines(1);
    mBriefDescriptionEditText.getEditText().setMaxLines(20);
    mBriefDescriptionEditText.getEditText().setVerticalScrollBarEnabled(true);
    mBriefDescriptionEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
    // Disabled on both the inner EditText and its FormEditText wrapper, and made non-focusable, so
    // the description can be read but not edited.
    mBriefDescriptionEditText.getEditText().setEnabled(false);
    mBriefDescriptionEditText
        .getEditText()
        .setTextColor(
            ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
    // updateUI sets this value again on every resume.
    mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
    mBriefDescriptionEditText.setEnabled(false);
    mBriefDescriptionEditText.setFocusable(false);
    mBriefDescriptionEditText.setFocusableInTouchMode(false);
    mBriefDescriptionEditText.setVisibility(View.VISIBLE);

    TextView recommendationsTextView =
        view.findViewById(R.id.lbl_fragment_request_new_step2_recommendations);
    recommendationsTextView.setText(mEditedRequest.getRecommendations());

    mCancelButton = view.findViewById(R.id.btn_fragment_request_new_step2_cancel);
    mCancelButton.setOnClickListener(
        v -> Common.showConfirmCancelDialog(getContext(), saveButton -> {
          if (mLogWoTask != null) {
            mLogWoTask.cancel(true);
          }

          mLogWoTask = new LogWoTask();
          mLogWoTask.executeOnExecutor(
              AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }));
    mCancelButton.setVisibility(View.VISIBLE);
    mCancelButton.setEnabled(true);

    mContinueButton = view.findViewById(R.id.btn_fragment_request_new_step2_next);
    mContinueButton.setOnClickListener(
        v -> {
          RequestNewStep3Fragment step3Fragment =
              RequestNewStep3Fragment.newInstance(mEditedRequest, mRequestType);

          // popBackStack is only queued, so it runs before the transaction committed below. The
          // transaction then removes this fragment and puts step 3 in the content container.
          getActivity().getSupportFragmentManager().popBackStack();

          FragmentTransaction fragmentTransaction =
              getActivity().getSupportFragmentManager().beginTransaction();
          fragmentTransaction.remove(this);
          fragmentTransaction.replace(R.id.container_activity_common_content, step3Fragment);
          fragmentTransaction.commit();
        });
    // mutate() gives this button its own drawable state, so the colour filter does not tint other
    // views that share the same background drawable.
    mContinueButton
        .getBackground()
        .mutate()
        .setColorFilter(
            ColorManager.getInstance().getColor(getContext(), R.color.secondary),
            PorterDuff.Mode.SRC_IN);
    mContinueButton.setVisibility(View.VISIBLE);
    mContinueButton.setEnabled(true);

    // Only when Common.IS_QA is true do these views get content descriptions from the acc_id
    // string resources.
    if (Common.IS_QA) {
      titleTextView.setContentDescription(
          this.getString(R.string.acc_id_general_header_title));
      subheaderTextView.setContentDescription(
          this.getString(R.string.acc_id_general_header_detail));
      mBriefDescriptionEditText.setContentDescription(
          this.getString(R.string.acc_id_wo_description));
      mContinueButton.setContentDescription(this.getString(R.string.acc_id_submit));
    }

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Common.logAnalyticContentView(
        this.getActivity(),
        this.getClass().getSimpleName(),
        Common.AnalyticsContentType.WorkOrder.name());

    if (this.getActivity() instanceof CommonActivity) {
      CommonActivity activity = (CommonActivity) this.getActivity();

      // The view pager stays visible only for Maintenance requests, while the top tabs and the
      // bottom menu bar are hidden for every type.
      activity.setViewPagerVisibility(
          mRequestType == Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);

      View topMenuBar = activity.findViewById(R.id.tabs_activity_common_header);
      topMenuBar.setVisibility(View.GONE);

      activity.getBottomMenuBar().setVisibility(View.GONE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every return to this screen, not only on first display.
    Common.checkUserInactivity(this.getActivity());
    // LeasingOffice gets wo_office_request as the title and every other type gets menu_wo_new,
    // upper-cased with the default locale.
    Common.setCustomTitle(
        this.getActivity(),
        this.getString(
                mRequestType == Common.RequestType.LeasingOffice
                    ? R.string.wo_office_request
                    : R.string.menu_wo_new)
            .toUpperCase());

    updateUI();

    // Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
    AppCompatActivity activity = (AppCompatActivity) this.getActivity();
    ActionBar ab = activity.getSupportActionBar();

    if (ab != null) {
      ab.setBackgroundDrawable(
          new ColorDrawable(
              ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
      ab.setDisplayShowTitleEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
    }

    if (this.getActivity() instanceof CommonActivity) {
      if (this.getView() != null) {
        final CommonActivity a = (CommonActivity) this.getActivity();
        // Back-confirmation stays on while this step is showing; MaintenanceRequestHistoryTask
        // turns it off before it calls onBackPressed.
        a.setNeedsBackConfirm(true);
        a.getBottomMenuBar().setVisibility(View.GONE);
        a.getBottomMenuBar().getActionButton().setVisibility(View.GONE);

        a.getBottomMenuBar().hideActionButton();

        try {
          View rightBar = a.findViewById(R.id.container_activity_common_bottom_menu_bar);
          final View button = this.getView().findViewById(R.id.btn_fragment_maintenance_request_submit);

          // Makes accessibility services move to the bottom menu bar after the submit button.
          // setTraversalAfter exists only from API 22 (LOLLIPOP_MR1), hence the version check.
          rightBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
              super.onInitializeAccessibilityNodeInfo(host, info);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                info.setTraversalAfter(button);
              }
            }
          });
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Closing sends a log only when the request has non-empty recommendations. The item is always
    // passed on to super, so this method never consumes it itself.
    if (id == R.id.action_close) {
      if ((mEditedRequest.getRecommendations() != null)
          && !mEditedRequest.getRecommendations().isEmpty()) {
        if (mLogWoTask != null) {
          mLogWoTask.cancel(true);
        }

        mLogWoTask = new LogWoTask();
        mLogWoTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      }
    }

    return super.onOptionsItemSelected(item);
  }

  private void updateUI() {
    try {
      // Failures here are logged rather than thrown, so onResume still goes on to set up the
      // action bar.
      mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
    } catch (Exception ex) {
      Common.logException(ex);
    }
  }

  /**
   * Returns null when the host is not a CommonActivity; both tasks ignore the returned dialog.
   */
  public Dialog showLoadingDialog() {
    return (this.getActivity() instanceof CommonActivity)
        ? ((CommonActivity) this.getActivity()).showProgressDialog(true)
        : null;
  }

  private class LogWoTask extends AsyncTask<Void, Void, Void> {
    private final RequestLogWs mWebService = new RequestLogWs();

    @Override
    protected void onPreExecute() {
      try {
        showLoadingDialog();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Void doInBackground(Void... params) {
      // Every failure records what it can on mWebService and calls cancel(true), so AsyncTask
      // calls onCancelled instead of onPostExecute. The first catch stores the exception message,
      // the second the certificate error code, and the third only logs.
      try {
        mWebService.logRequest(getActivity(), mEditedRequest);
      } catch (RentCafeResidentException e) {
        mWebService.setErrorMessage(e.getMessage());
        cancel(true);
      } catch (RentCafeCertificateException ce) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        this.cancel(true);
      } catch (Exception ex) {
        Common.logException(ex);
        cancel(true);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      try {
        // Reached only after a log without errors. The dialog is hidden here and shown again by
        // the history task's onPreExecute.
        Common.hideProgressDialog(getActivity());

        // The history refresh starts whether or not logging succeeded, because LogWoTask's
        // onPostExecute only runs when the log task was not cancelled; a failed log (cancel(true))
        // skips this refresh entirely, and onCancelled hides the progress dialog and shows the
        // error.
        mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
        mMaintenanceRequestHistoryTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    @Override
    protected void onCancelled() {
      try {
        // Nothing is shown once detached, or for a log that a newer one has replaced.
        if (!isAdded() || getView() == null || mLogWoTask != LogWoTask.this) return;
        // A certificate error opens an alert whose callback starts a fresh LogWoTask and stores it
        // in mLogWoTask, so the retry counts as the current run. Other errors show the server's
        // message when it is non-empty, and otherwise the generic err_msg_general text.
        Common.hideProgressDialog(getActivity());
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                mLogWoTask = new LogWoTask();
                mLogWoTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
              })
              .show();
        } else {
          Snackbar.make(getView(), mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
        }
      } catch (Exception ex) {
        Common.logException(ex);
      }
    }
  }

  /**
   * Reloads the work-order history once a log succeeds and applies the result to the resident
   * profile and the host's list.
   */
  private class MaintenanceRequestHistoryTask extends AsyncTask<Void, Void, Void> {
    private final RequestHistoryWs mWebService = new RequestHistoryWs();

    @Override
    protected void onPreExecute() {
      try {
        showLoadingDialog();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Void doInBackground(Void... params) {
      try {
        mWebService.getMaintenanceRequests(getActivity(), true);
      } catch (RentCafeResidentException e) {
        mWebService.setErrorMessage(e.getMessage());
        cancel(true);
      } catch (RentCafeCertificateException ce) {
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch (Exception ex) {
        Common.logException(ex);
        cancel(true);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      try {
        Common.hideProgressDialog(getActivity());

        // A TIMEOUT_ERROR code left on the web service logs the user out; any other code is
        // treated as a usable response.
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          Common.timeoutLogout(getActivity());
        } else {
          // Marks the history load as completed and copies the add, attachment, priority,
          // access-instruction and follow-up flags from the response into the cached profile.
          ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
          residentProfile.setIsWorkOrderHistoryTaskCompleted(true);
          residentProfile.setCanAddWorkOrder(mWebService.canAddWorkOrder());
          residentProfile.setCanAddWorkOrderAttachment(mWebService.canAddWorkOrderAttachment());
          residentProfile.setShouldShowWorkOrderPriority(mWebService.shouldShowPriority());
          residentProfile.setShouldShowWorkOrderAccessInstruction(
              mWebService.shouldShowAccessInstruction());
          residentProfile.setShouldShowWorkOrderFollowUp(mWebService.shouldShowFollowUp());

          if (getActivity() instanceof CommonActivity) {
            CommonActivity activity = (CommonActivity) getActivity();
            // Back-confirmation is cleared before onBackPressed below. The list is refreshed here
            // only when a second tab exists, after selecting that tab.
            activity.setNeedsBackConfirm(false);
            if (activity.getTabLayout().getTabAt(1) != null) {
              activity.getTabLayout().getTabAt(1).select();
              activity.updateAllWorkOrderList(mWebService.getRequests());
            }
          }

          // Leaves this step through the host's normal back handling.
          if (getActivity() != null) getActivity().onBackPressed();

          // Runs after the back press and refreshes the list again, even when the host has no
          // second tab.
          if (getActivity() instanceof CommonActivity) {
            CommonActivity activity = (CommonActivity) getActivity();
            activity.setNeedsBackConfirm(false);
            activity.updateAllWorkOrderList(mWebService.getRequests());
          }
        }
      } catch (Exception ex) {
        Common.logException(ex);
      }
    }

    @Override
    protected void onCancelled() {
      try {
        // Only attachment is checked, so the certificate dialog can appear even without a view.
        // The Snackbar branch also needs getView() to be non-null, and the dialog's retry stores a
        // fresh history task in mMaintenanceRequestHistoryTask.
        if (!isAdded()) return;
        Common.hideProgressDialog(getActivity());
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
                mMaintenanceRequestHistoryTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
              })
              .show();
        } else if (getView() != null) {
          Snackbar.make(getView(), mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
        }
      } catch (Exception ex) {
        Common.logException(ex);
      }
    }
  }
}
