/*
 * Shows the last review step for creating or rescheduling a concierge amenity reservation, and
 * sends it to the server. newInstance passes the reservation as a serializable argument, and
 * onSaveInstanceState keeps it when the fragment is recreated. onCreateView fills read-only rows
 * for the amenity, start and end dates, cost and deposit. When hosted in BlankActivity, it reuses
 * or creates a three-step header and marks this step. The reserve button starts
 * ReservationCreateTask, whose web service object carries the call's error state to onPostExecute
 * or onCancelled, which then log out, show a dialog, offer a certificate retry, or confirm and
 * finish the activity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationCreateWs;

import java.text.NumberFormat;

/**
 * Reads all its data from one Reservation and, while a submission runs, holds one task at a time
 * in mCreateTask, so a new press or onDestroy can cancel the previous task.
 */
public class ConciergeReservationNewReviewFragment extends Fragment
{
    //#region Fields
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    public static final String FRAGMENT_NAME = "concierge_reservation_new_review";

    //Controls
    private PaymentStepView mStepView;

    //Fields
    private Reservation mReservation;

    //Tasks
    private ReservationCreateTask mCreateTask;
    //#endregion

    //#region Initialization
    public static ConciergeReservationNewReviewFragment newInstance(Reservation reservation)
    {
        // The reservation goes into the arguments Bundle rather than a field, so the framework can
        // restore it when it recreates the fragment; onCreate reads it back under the same key.
        ConciergeReservationNewReviewFragment myFragment = new ConciergeReservationNewReviewFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        myFragment.setArguments(args);

        return myFragment;
    }
    //#endregion

    //#region Fragment Creation
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses the layout direction to turn START into an absolute edge, so the exit slide leaves
        // toward the left in left-to-right layouts and toward the right in right-to-left ones,
        // over 300 ms.
        Slide slide = new Slide();
        slide.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
        slide.setDuration(300);
        setExitTransition(slide);

        // Takes the reservation from the arguments first. Saved state, when it holds one,
        // overrides it, because that is the copy onSaveInstanceState stored most recently.
        if(getArguments() != null)
            mReservation = (Reservation)getArguments().getSerializable(BUNDLE_KEY_RESERVATION);

        if(savedInstanceState != null)
        {
            if(savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION) != null)
                mReservation = (Reservation)savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION);
        }

        // Falls back to an empty Reservation so mReservation is never null when onCreateView and
        // the task read it.
        if(mReservation == null)
            mReservation = new Reservation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_concierge_reservation_new_review, container, false);
        ColorManager.getInstance().styleAllElementsInLayout(getContext(), rootView.findViewById(R.id.scroll_fragment_concierge_reservation_new_review_container));

        //Step Layout Manager
        if(getActivity() instanceof BlankActivity)
        {
            RelativeLayout headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);

            // If an earlier step screen has already placed a PaymentStepView as the first child,
            // it is reused so the header stays in place across steps. Otherwise a new one is built
            // with the three step labels.
            if(headerContainer.getChildCount() > 0)
            {
                if(headerContainer.getChildAt(0) instanceof PaymentStepView)
                    mStepView = (PaymentStepView)headerContainer.getChildAt(0);
            }
            else
            {
                headerContainer.removeAllViews();

                mStepView = new PaymentStepView(getContext());
                mStepView.setLabels(new String[] { getString(R.string.concierge_reservation_amenity),
                                                   getString(R.string.concierge_reservation_options),
                                                   getString(R.string.concierge_reservation_verify) });

                // Fills the header's width and takes only the height its content needs, with the
                // home tile padding on all four sides.
                headerContainer.addView(mStepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                int defaultStepSpacing = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                mStepView.setPadding(defaultStepSpacing, defaultStepSpacing, defaultStepSpacing, defaultStepSpacing);
            }

            // Marks index 2 as the current step for this review screen, in either the reused or
            // the new header.
            mStepView.setSelectedIndex(2);
        }

        //Amenity Name
        View amenityName = rootView.findViewById(R.id.btn_fragment_concierge_reservation_new_review_amenity);
        ((TextView)amenityName.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_amenity));
        ((TextView)amenityName.findViewById(R.id.lbl_list_item_general_detail)).setText(mReservation.getAmenity().getAmenityName());

        //Start Date
        String localizedPattern = Formatter.getLocalizedDatePattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
        // Dates are formatted with the locale's date pattern, a space, then the locale's time
        // pattern, so start and end show both date and time.
        View startDate = rootView.findViewById(R.id.btn_fragment_concierge_reservation_new_review_start);
        ((TextView)startDate.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.start_date));
        ((TextView)startDate.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getStartDate(), localizedPattern));

        //End Date
        View endDate = rootView.findViewById(R.id.btn_fragment_concierge_reservation_new_review_end);
        ((TextView)endDate.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.end_date));
        ((TextView)endDate.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getEndDate(), localizedPattern));

        //Cost
        NumberFormat costFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        // Cost and deposit share one currency formatter, built from the currency code that Common
        // returns for the activity.
        View costView = rootView.findViewById(R.id.btn_fragment_concierge_reservation_new_review_cost);
        ((TextView)costView.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_cost));
        ((TextView)costView.findViewById(R.id.lbl_list_item_general_detail)).setText(costFormatter.format(mReservation.getCost()));

        //Deposit
        View depositView = rootView.findViewById(R.id.btn_fragment_concierge_reservation_new_review_deposit);
        // The deposit row shows only for a positive deposit. For example, a deposit of 0 hides it,
        // even though its title text below is still built.
        depositView.setVisibility(mReservation.getDeposit() > 0 ? View.VISIBLE : View.GONE);

        String depositText = getString(R.string.concierge_reservation_deposit);
        // The deposit title suffix is chosen in order. A held deposit shows the custom status, or
        // the generic held label when that status is null or empty. Otherwise it shows the first
        // match among deposit required, approval required, and the reservation fallback.
        if(mReservation.isDepositHeld())
        {
            if(mReservation.getCustomStatus() == null || mReservation.getCustomStatus().isEmpty())
                depositText += " (" + getString(R.string.concierge_reservation_held) + ")";
            else
                depositText += " (" + mReservation.getCustomStatus() + ")";
        }
        else
        {
            if(mReservation.isDepositRequired())
                depositText += " (" + getString(R.string.concierge_reservation_deposit_required) + ")";
            else if (mReservation.isApprovalRequired())
                depositText += " (" + getString(R.string.concierge_reservation_deposit_required_approval) + ")";
            else
                depositText += " (" + getString(R.string.concierge_reservation_deposit_required_reservation) + ")";
        }
        ((TextView)depositView.findViewById(R.id.lbl_list_item_general_title)).setText(depositText);
        ((TextView)depositView.findViewById(R.id.lbl_list_item_general_detail)).setText(costFormatter.format(mReservation.getDeposit()));

        //Charges Section
        View chargesSection = rootView.findViewById(R.id.section_fragment_concierge_reservation_new_review_charges);
        // Hides the whole charges section only when both cost and deposit are 0 or less. For
        // example, cost 0 with deposit 25 keeps it visible.
        chargesSection.setVisibility((mReservation.getCost() > 0 || mReservation.getDeposit() > 0) ? View.VISIBLE : View.GONE);

        //Reserve
        TextView btnReserve = rootView.findViewById(R.id.btn_fragment_concierge_reservation_new_review_reserve);
        // A reservation id above 0 means an existing reservation, so the button reads as
        // reschedule. An id of 0 or less reads as reserve. Either label is upper-cased.
        btnReserve.setText(getString(mReservation.getReservationId() > 0 ? R.string.concierge_reservation_reschedule : R.string.concierge_reservation_reserve).toUpperCase());
        // A new press cancels any running submission before it starts a fresh one, so mCreateTask
        // only ever refers to the latest task.
        btnReserve.setOnClickListener(view -> {
            if(mCreateTask != null)
                mCreateTask.cancel(true);

            mCreateTask = new ReservationCreateTask();
            mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        ViewCompat.setElevation(btnReserve, getResources().getDimension(R.dimen.elevation));
        // mutate() gives this button its own drawable state, so the secondary-colour tint does not
        // spread to other views that share the same background resource.
        btnReserve.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        // Content descriptions are set only in QA builds, giving each detail label and the button
        // a fixed identifier.
        if(Common.IS_QA)
        {
            //Apply Content Descriptions
            amenityName.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_amenity));
            startDate.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_start_time));
            endDate.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_end_time));
            costView.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_cost));
            depositView.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_deposit));
            btnReserve.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_reserve));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Hides the keyboard and logs one concierge content-view event under this class's simple
        // name each time the activity is created.
        super.onActivityCreated(savedInstanceState);

        //Hide Keyboard
        Common.hideSoftKeyboard(getActivity());

        //Log Analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Check User Inactivity & Hide Keyboard
        Common.hideSoftKeyboard(getActivity());
        // Runs on every resume, so inactivity is checked again whenever the user comes back to
        // this screen.
        Common.checkUserInactivity(getActivity());

        //Set Status Bar Color
        Window window = getActivity().getWindow();
        // The window must draw system bar backgrounds for setStatusBarColor on the next line to
        // take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // A reservation being created while the app is in the background is left to finish, so
            // its outcome shows on return. Cancelling here stops the result UI: the framework
            // routes a cancelled task to onCancelled, which does nothing once the fragment is no
            // longer added.
            if(mCreateTask != null)
                mCreateTask.cancel(true);
        }
        catch (Exception ex)
        {
            // Any failure while cancelling is only logged, so super.onDestroy() still runs.
            Common.logException(ex);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Stores the current reservation under the argument key, so onCreate can restore it
        // through the same lookup.
        outState.putSerializable(BUNDLE_KEY_RESERVATION, mReservation);
        super.onSaveInstanceState(outState);
    }
    //#endregion

    //#region Tasks
    private class ReservationCreateTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Both fields are built when the task is constructed on the UI thread. The web service
         * instance also carries the error code and messages from doInBackground to onPostExecute
         * or onCancelled.
         */
        private final ConciergeReservationCreateWs mWebService = new ConciergeReservationCreateWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        @Override
        protected void onPreExecute()
        {
            // The dialog cannot be dismissed by the user, so it blocks further presses until
            // onPostExecute or onCancelled dismisses it.
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            //Execute
            try
            {
                // The reservation is handed over before the call, so the request uses the
                // fragment's current mReservation.
                mWebService.setReservation(mReservation);
                mWebService.createReservation(getActivity());
            }
            catch (RentCafeResidentException ex)
            {
                // Each failure cancels the task. AsyncTask then calls onCancelled instead of
                // onPostExecute, so every error dialog for these cases comes from onCancelled.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                // Only a certificate failure records CERTIFICATE_ERROR, which is the case where
                // onCancelled offers a retry prompt.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                // Other exceptions are only logged before cancelling, so onCancelled shows
                // whatever error message the web service already holds.
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                if(mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // Outcomes are checked in order: a timeout logs the user out; a non-empty payment
                // error shows that text; a non-empty error message other than "success" (compared
                // ignoring case) shows that message. Only when none of these apply is the
                // reservation treated as created.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if(mWebService.getPaymentErrorMessage() != null && !mWebService.getPaymentErrorMessage().isEmpty())
                {
                    if(getActivity() != null)
                        Common.createInformationDialog(getActivity(), "", mWebService.getPaymentErrorMessage());
                }
                else if(!mWebService.getErrorMessage().isEmpty() && !mWebService.getErrorMessage().equalsIgnoreCase("success"))
                {
                    if(getActivity() != null)
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
                else
                {
                    //Analytic
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCreated.name());

                    // The confirmation dialog appears only under BlankActivity; other hosts just
                    // get the analytics event.
                    if(getActivity() instanceof BlankActivity)
                    {
                        // When an addendum needs signing, the dialog shows the sign prompt and its
                        // button reads as document signing; otherwise the prompt is empty and the
                        // button reads done.
                        boolean hasAddendum = mWebService.hasAddendumToSign();
                        Common.showConfirmationDialog(getContext(),
                                                      new SpannableString(mWebService.getPaymentConfirmationMessage()),
                                                      hasAddendum ? getString(R.string.concierge_reservation_sign) : "",
                                                      null,
                                                      true,
                                                      null,
                                                      null,
                                                      getString(hasAddendum ? R.string.menu_doc_signing : R.string.done),
                                                      view -> {
                
                                                          // Every confirmation press returns RESULT_OK with
                                                          // the rate-us flag and finishes the hosting
                                                          // activity, whether or not a signing screen was
                                                          // launched first.
                                                          Activity activity = getActivity();
                                                          Intent resultIntent = new Intent();
                                                          resultIntent.putExtra("bundle_key_show_rate_us", true);
                                                          if(hasAddendum)
                                                          {
                                                              // Opens a new BlankActivity whose first fragment is
                                                              // WebViewFragment, loading the signature URL. The
                                                              // same URL is also passed as the closing URL,
                                                              // together with a closing hit count of 2.
                                                              Intent myIntent = new Intent(getActivity(), BlankActivity.class);
                                                              Bundle rootArgs = new Bundle();
                                                              Bundle fragmentArgs = new Bundle();
                                                              ResidentProfile residentProfile = Common.getResidentProfile(activity);
                                                              fragmentArgs.putString("bundle_key_url", mWebService.getSignatureUrl());
                                                              fragmentArgs.putString("bundle_key_url_closing", mWebService.getSignatureUrl());
                                                              fragmentArgs.putString("bundle_key_title", activity.getString(R.string.menu_doc_signing));
                                                              fragmentArgs.putBoolean("bundle_key_can_go_back", true);
                                                              fragmentArgs.putBoolean("bundle_key_show_cancel", false);
                                                              fragmentArgs.putInt("bundle_key_closing_hit_count", 2);
                                                              rootArgs.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                                                              rootArgs.putParcelable("bundle_key_start_fragment_with_args", fragmentArgs);
                                                              rootArgs.putString("bundle_key_fragment_title", getString(R.string.menu_doc_signing).toUpperCase());
                                                              // The current resident profile goes along so the new
                                                              // activity starts with the same selected profile.
                                                              rootArgs.putSerializable("bundle_key_selected_profile", residentProfile);
                                                              myIntent.putExtras(rootArgs);
                                                              activity.startActivityForResult(myIntent, 12);
                                                          }
                
                                                          getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                                          getActivity().finish();
                                                      });
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure while showing the outcome is logged and reported with the web
                // service's error message.
                Common.logException(ex);
                if(getActivity() != null)
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // Does nothing unless the fragment is still attached to an activity, so cancelling
                // from onDestroy or after detaching shows no dialog.
                if(getActivity() != null && isAdded())
                {
                    if(mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                    // After a certificate failure, the alert's callback replaces mCreateTask with
                    // a new task and runs it, resubmitting the same reservation. Every other
                    // cancellation just shows the stored error message.
                    if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mCreateTask = new ReservationCreateTask();
                            mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            }
            catch (Exception ex)
            {
                // A failure here is only logged, because the screen may already be going away.
                Common.logException(ex);
            }
        }
    }
    //#endregion
}
