/*
 * Shows the details of one concierge reservation and lets the resident pay for it, sign it,
 * reschedule it or cancel it. onCreate restores the Reservation from the fragment arguments, and
 * onCreateView fills one labelled row per field and wires up the pay and sign buttons.
 * onPrepareOptionsMenu shows the edit and cancel actions only when the reservation's status and
 * cancel-by date allow them. Paying replaces this fragment in the host container, while signing
 * and rescheduling each start a new BlankActivity. Cancelling runs CancelReservationTask after a
 * confirmation dialog, and the outcome goes to the target fragment through
 * ConciergeReservationEditCallback; if the task finishes while the fragment is stopped, its result
 * is replayed from onStart.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationCancelWs;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * This fragment is used to show detail of reservation.
 */
public class ConciergeReservationFragment extends Fragment {

    /**
     * Implemented by the target fragment. onReservationEdited fires from onActivityResult after a
     * successful reschedule, and onReservationCanceled fires once CancelReservationTask succeeds.
     */
    interface ConciergeReservationEditCallback {
        void onReservationEdited();
        void onReservationCanceled();
    }

    public static final String FRAGMENT_NAME = "concierge_reservation";
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    private Reservation mReservation;
    /**
     * Holds the most recently started cancel task. It is replaced on each confirmed cancel and on
     * a certificate-error retry, so it never refers to more than one task.
     */
    private CancelReservationTask mCancelReservationTask;
    /**
     * mIsStopped is true between onStop and onStart; a cancellation that ends meanwhile is kept
     * in mFinishedCancelTask and its outcome is shown by onStart.
     */
    private boolean mIsStopped = false;
    private CancelReservationTask mFinishedCancelTask;

    /**
     * The reservation is stored as a Serializable argument, so onCreate can read it back after the
     * system recreates the fragment.
     */
    public static ConciergeReservationFragment newInstance(Reservation reservation) {
        final ConciergeReservationFragment fragment = new ConciergeReservationFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);

        Slide slideTransition = new Slide();
        // Gravity.START is resolved against the current layout direction, so the exit slide goes
        // left in left-to-right locales and right in right-to-left ones.
        slideTransition.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START,getResources().getConfiguration().getLayoutDirection()));
        slideTransition.setDuration(300L);
        this.setExitTransition(slideTransition);

        if (getArguments() != null) {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }
        // A missing or null argument falls back to an empty Reservation, so later getters never
        // run on a null mReservation.
        if (mReservation == null) {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_concierge_reservation, container, false);
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        String dateFormat;

        // The two patterns differ in day/month order and clock style. The first uses a 24-hour
        // clock, and the second uses a 12-hour clock with an AM/PM marker.
        if (Formatter.useDMYForDateFormat(getActivity())) {
            dateFormat = "d MMM yyyy H:mm";
        } else {
            dateFormat = "MMM d, yyyy h:mmaa";
        }

        TextView title = rootView.findViewById(R.id.lbl_fragment_concierge_reservation_subtitle);
            title.setText(getString(R.string.concierge_reservation)+ " #" + mReservation.getReservationId());
        TextView label = rootView.findViewById(R.id.lbl_fragment_concierge_reservation_subtitle);
            label.setTextColor(ColorManager.getInstance().getColor(getContext(),R.color.secondary));

        // Each detail row is an included list-item layout. Its label goes in
        // lbl_list_item_general_title and its value goes in lbl_list_item_general_detail.
        View mReservation_id = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_id);
        TextView mReservation_id_title = mReservation_id.findViewById(R.id.lbl_list_item_general_title);
            mReservation_id_title.setText(getString(R.string.concierge_reservation_id));
        TextView mReservation_id_value = mReservation_id.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_id_value.setText(Long.toString(mReservation.getReservationId()));

        View mReservation_status = rootView.findViewById(R.id.btn_fragment_concierge_reservation_status);
        TextView mReservation_status_title = mReservation_status.findViewById(R.id.lbl_list_item_general_title);
            mReservation_status_title.setText(getString(R.string.concierge_reservation_status));
        TextView mReservation_status_value = mReservation_status.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_status_value.setText(mReservation.getStatus());

        View mReservation_amenity = rootView.findViewById(R.id.btn_fragment_concierge_reservation_amenity);
        TextView mReservation_amenity_title = mReservation_amenity.findViewById(R.id.lbl_list_item_general_title);
            mReservation_amenity_title.setText(getString(R.string.concierge_reservation_amenity));
        TextView mReservation_amenity_value = mReservation_amenity.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_amenity_value.setText(mReservation.getAmenityName());

        View mReservation_start = rootView.findViewById(R.id.btn_fragment_concierge_reservation_start_time);
            // Rows for optional dates are hidden (GONE) when the Calendar is null. Their text is
            // still set below, but it cannot be seen.
            mReservation_start.setVisibility(mReservation.getReservationStartDate() != null ? View.VISIBLE : View.GONE);
        TextView mReservation_start_title = mReservation_start.findViewById(R.id.lbl_list_item_general_title);
            mReservation_start_title.setText(getString(R.string.concierge_reservation_start_time));
        TextView mReservation_start_value = mReservation_start.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_start_value.setText(Formatter.fromCalendarToString(mReservation.getReservationStartDate(), dateFormat)+ " ");

        View mReservation_end = rootView.findViewById(R.id.btn_fragment_concierge_reservation_end_time);
            mReservation_end.setVisibility(mReservation.getReservationEndDate() != null ? View.VISIBLE : View.GONE);
        TextView mReservation_end_title = mReservation_end.findViewById(R.id.lbl_list_item_general_title);
            mReservation_end_title.setText(getString(R.string.concierge_reservation_end_time));
        TextView mReservation_end_value = mReservation_end.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_end_value.setText(Formatter.fromCalendarToString(mReservation.getReservationEndDate(), dateFormat)+ " ");

        View mReservation_create = rootView.findViewById(R.id.btn_fragment_concierge_reservation_date_created);
            mReservation_create.setVisibility(mReservation.getCreatedDate() != null ? View.VISIBLE : View.GONE);
        TextView mReservation_create_title = mReservation_create.findViewById(R.id.lbl_list_item_general_title);
            mReservation_create_title.setText(getString(R.string.concierge_reservation_date_created));
        TextView mReservation_create_value = mReservation_create.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_create_value.setText(Formatter.fromCalendarToString(mReservation.getCreatedDate(), dateFormat)+ " ");

        View mReservation_canceled = rootView.findViewById(R.id.btn_fragment_concierge_reservation_cancel_by_date);
            mReservation_canceled.setVisibility(mReservation.getCancelByDate() != null ? View.VISIBLE : View.GONE);
        TextView mReservation_canceled_title = mReservation_canceled.findViewById(R.id.lbl_list_item_general_title);
            mReservation_canceled_title.setText(getString(R.string.concierge_reservation_cancel_by_date));
        TextView mReservation_canceled_value = mReservation_canceled.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_canceled_value.setText(Formatter.fromCalendarToString(mReservation.getCancelByDate(),dateFormat)+ " ");

        View mReservation_pay_date = rootView.findViewById(R.id.btn_fragment_concierge_reservation_pay_by_date);
            mReservation_pay_date.setVisibility(mReservation.getPayByDate() != null ? View.VISIBLE : View.GONE);
        TextView mReservation_pay_date_title = mReservation_pay_date.findViewById(R.id.lbl_list_item_general_title);
            mReservation_pay_date_title.setText(getString(R.string.concierge_reservation_pay_by_date));
        TextView mReservation_pay_date_value = mReservation_pay_date.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_pay_date_value.setText(Formatter.fromCalendarToString(mReservation.getPayByDate(),dateFormat)+ " ");

        View mReservation_approved = rootView.findViewById(R.id.btn_fragment_concierge_reservation_date_approved);
            mReservation_approved.setVisibility(mReservation.getApprovalDate() != null ? View.VISIBLE : View.GONE);
        TextView mReservation_approved_title = mReservation_approved.findViewById(R.id.lbl_list_item_general_title);
            mReservation_approved_title.setText(getString(R.string.concierge_reservation_date_approved));
        TextView mReservation_approved_value = mReservation_approved.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_approved_value.setText(Formatter.fromCalendarToString(mReservation.getApprovalDate(),dateFormat)+ " ");


        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // The currency code comes from Common and picks the NumberFormat used for both cost and
        // deposit.
        final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        View mReservation_cost = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_cost);
        TextView mReservation_cost_title = mReservation_cost.findViewById(R.id.lbl_list_item_general_title);
        mReservation_cost_title.setText(getString(R.string.concierge_reservation_cost));
        TextView mReservation_cost_value = mReservation_cost.findViewById(R.id.lbl_list_item_general_detail);
        mReservation_cost_value.setText(currencyFormatter.format(mReservation.getCost()));

        View mReservation_deposit = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_deposit);
        TextView mReservation_deposit_title = mReservation_deposit.findViewById(R.id.lbl_list_item_general_title);
        mReservation_deposit_title.setText(getString(R.string.concierge_reservation_deposit));
        TextView mReservation_deposit_value = mReservation_deposit.findViewById(R.id.lbl_list_item_general_detail);
        mReservation_deposit_value.setText(currencyFormatter.format(mReservation.getDeposit()));

        // The reason row's label depends on status, compared case-insensitively. "Canceled" gets
        // the cancel-reason label and "Denied" gets the denied-reason label. Any other status
        // leaves the label empty, and the row is hidden by the check below.
        String label_title = "";
        if ("Canceled".equalsIgnoreCase(mReservation.getStatus())) {
            label_title = getString(R.string.concierge_reservation_cancel_reason);
        } else if ("Denied".equalsIgnoreCase(mReservation.getStatus())) {
            label_title = getString(R.string.concierge_reservation_denied_reason);
        }
        View mReservation_reason = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_reason);
            mReservation_reason.setVisibility("Canceled".equalsIgnoreCase(mReservation.getStatus()) ||
                    "Denied".equalsIgnoreCase(mReservation.getStatus()) ? View.VISIBLE : View.GONE);
        TextView mReservation_reason_title = mReservation_reason.findViewById(R.id.lbl_list_item_general_title);
            mReservation_reason_title.setText(label_title);
        TextView mReservation_reason_value = mReservation_reason.findViewById(R.id.lbl_list_item_general_detail);
            mReservation_reason_value.setText(mReservation.getReason());

        View mReservation_notes = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_notes);
        TextView mReservation_notes_title = mReservation_notes.findViewById(R.id.lbl_list_item_general_title);
        mReservation_notes_title.setText(getString(R.string.notes));
        TextView notes_value = mReservation_notes.findViewById(R.id.lbl_list_item_general_detail);
        notes_value.setText(mReservation.getNotes());

        boolean isPaymentEnabled = false;
        // Payment counts as enabled only when the host is a BlankActivity whose profile is
        // non-null and has at least one of the six one-time or recurring ACH, credit card or debit
        // card flags set.
        if (getActivity() != null && getActivity() instanceof BlankActivity) {
            ResidentProfile activityProfile = ((BlankActivity) getActivity()).getResidentProfile();
            isPaymentEnabled = (activityProfile != null) && (activityProfile.isOneTimeAchEnabled() ||
                    activityProfile.isOneTimeCreditCardEnabled() || activityProfile.isOneTimeDebitCardEnabled() ||
                    activityProfile.isCreditCardPaymentEnabled() || activityProfile.isDebitCardPaymentEnabled() || activityProfile.isAchPaymentEnabled());
        }

        // The reservation's status decides whether charges may be paid. For example, with payment
        // enabled, status "Approved" or a null status gives true, while "denied" or "CANCELED"
        // gives false because the comparison ignores case.
        boolean isOpenCharges = isPaymentEnabled && (mReservation.getStatus() == null ||
                !(mReservation.getStatus().equalsIgnoreCase("Denied") || mReservation.getStatus().equalsIgnoreCase("Canceled")));

        final View pay_now_button = rootView.findViewById(R.id.btn_fragment_concierge_reservation_pay);
        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other views that share the same background resource.
        pay_now_button.getBackground().mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getContext(),R.color.secondary), PorterDuff.Mode.SRC_IN);

            // This transition name is the shared-element key that the pay transaction below uses
            // to animate the button into the pay screen.
            ViewCompat.setTransitionName(pay_now_button, getString(R.string.system_bottom_buttons_transition));
            ViewCompat.setElevation(pay_now_button, getResources().getDimension(R.dimen.elevation));
            // The pay button is shown only if the reservation reports open charges and the status
            // and payment checks above pass.
            pay_now_button.setVisibility(mReservation.hasOpenCharges() && isOpenCharges ? View.VISIBLE : View.GONE);

        pay_now_button.setAlpha(isPaymentEnabled ? 1.0f : 0.5f);
            pay_now_button.setOnClickListener(v -> {
                // The reservation is switched to PayOnly mode before it is handed to the pay
                // screen.
                mReservation.setReservationMode(Reservation.ReservationMode.PayOnly);
                ConciergeReservationPayFragment fragment = ConciergeReservationPayFragment.newInstance(mReservation);

                // The pay screen gets this fragment's own target, so its results reach the same
                // callback target as this screen's results.
                fragment.setTargetFragment(getTargetFragment(), 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.addSharedElement(pay_now_button, getString(R.string.system_bottom_buttons_transition));
                // The details view in the host's content container is replaced, and the back-stack
                // entry lets Back return to it.
                fragmentTransaction.replace(R.id.container_activity_blank_content, fragment, "concierge_reservation_pay");

                fragmentTransaction.addToBackStack("concierge_reservation_pay");
                fragmentTransaction.commit();
            });


        final View sign_doc_button = rootView.findViewById(R.id.btn_fragment_concierge_reservation_sign);
        sign_doc_button.getBackground().mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getContext(),R.color.secondary), PorterDuff.Mode.SRC_IN);

            ViewCompat.setTransitionName(sign_doc_button, getString(R.string.system_bottom_buttons_transition));
            ViewCompat.setElevation(sign_doc_button, getResources().getDimension(R.dimen.elevation));
            sign_doc_button.setVisibility(mReservation.isSignatureRequired() ? View.VISIBLE : View.GONE);
            sign_doc_button.setOnClickListener(v -> {
                // When a signature URL is configured, the reservation id is added as the
                // signreservationid query parameter, and existing parameters are kept through
                // buildUpon. For example, id 42 adds signreservationid=42. A null or empty URL is
                // passed on unchanged.
                String residentSignatureURL = residentProfile.getReservationSignatureURL();
                if (residentSignatureURL != null && !residentSignatureURL.isEmpty()) {
                    Uri uri = Uri.parse(residentSignatureURL);
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("signreservationid", Long.toString(mReservation.getReservationId()));
                    residentSignatureURL = builder.build().toString();
                }

                // These extras configure the WebViewFragment that BlankActivity starts. The same
                // URL is used both as the page to load and as the closing URL.
                Bundle data = new Bundle();
                data.putString("bundle_key_url", residentSignatureURL);
                data.putString("bundle_key_url_closing", residentSignatureURL);
                data.putString("bundle_key_title", getString(R.string.menu_doc_signing));
                data.putBoolean("bundle_key_can_go_back", true);
                data.putBoolean("bundle_key_show_cancel", false);
                data.putInt("bundle_key_closing_hit_count", 2);

                // BlankActivity is told which fragment class to start, what arguments to give it,
                // what title to show, and which resident profile to use.
                Bundle arguments = new Bundle();
                arguments.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                arguments.putParcelable("bundle_key_start_fragment_with_args", data);
                arguments.putString("bundle_key_fragment_title", getString(R.string.menu_doc_signing).toUpperCase());
                arguments.putSerializable("bundle_key_selected_profile",residentProfile);

                Intent intent = new Intent(ConciergeReservationFragment.this.getActivity(), BlankActivity.class);
                intent.putExtras(arguments);
                // The activity is started through the hosting activity rather than the fragment,
                // with request code 12.
                ConciergeReservationFragment.this.getActivity().startActivityForResult(intent, 12);
            });


        // Only in QA builds do the value labels and the pay button get content descriptions from
        // the acc_id string resources.
        if (Common.IS_QA) {
            mReservation_id.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_id));
            mReservation_status.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_status));
            mReservation_start.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_start_time));
            mReservation_end.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_end_time));
            mReservation_create.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_create_date));
            mReservation_canceled.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_canceled_date));
            mReservation_pay_date.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_pay_by_date));
            mReservation_approved.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_approved_date));
            mReservation_cost.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_cost));
            mReservation_deposit.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_deposit));
            pay_now_button.setContentDescription(getString(R.string.acc_id_submit));
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A content-view analytics event is logged with this class's simple name and the Concierge
        // content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }


    @Override
    public void onResume() {
        super.onResume();
        // The inactivity check runs on every resume, so returning to this screen after a long
        // pause goes through Common's timeout handling.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(),R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);

            // The title text is cleared here because the visible title is set separately through
            // Common.setCustomTitle above.
            actionBar.setTitle("");
        }
        Window window = getActivity().getWindow();
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, the window does not draw the status bar color
        // set on the next line.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(),R.color.background_dark_content));

    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStopped = false;

        // A cancellation that finished while the fragment was stopped is handled now. The field is
        // cleared first so the result is shown once, and because mIsStopped is false by now,
        // onPostExecute goes past its parking branch.
        if (mFinishedCancelTask != null) {
            CancelReservationTask cancelTask = mFinishedCancelTask;
            mFinishedCancelTask = null;
            cancelTask.onPostExecute(null);
        }
    }

    @Override
    public void onStop() {
        // A running cancellation is left to finish, and onStart shows its outcome.
        mIsStopped = true;
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_reservation, menu);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i += 1) {
            MenuItem menuItem = menu.getItem(i);
            if (menu.getItem(i).getItemId() == R.id.action_reservation_edit) {
                // Edit is offered only if the reservation can be rescheduled and its cancel-by
                // time is still strictly in the future. The click handler reuses the value
                // captured here.
                final boolean isVisible = mReservation.canReschedule() && mReservation.getCancelByDate() != null && (mReservation.getCancelByDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
                menuItem.setVisible(isVisible);
                if (menuItem.getActionView() != null) {
                    // Items with a custom action view do not go through onOptionsItemSelected when
                    // tapped, so their clicks are routed here as well.
                    menuItem.getActionView().setOnClickListener(v -> {
                        if (isVisible) {
                            ConciergeReservationFragment.this.onEditButtonClicked();
                        }
                    });
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_reservation_cancel) {
                // Matching is by substring on the lower-cased status. For example, any status
                // containing "completed", "denied" or "canceled" blocks cancelling, and a null
                // status also blocks it.
                final boolean isCancellableStatus = (mReservation.getStatus() != null &&
                        !mReservation.getStatus().toLowerCase().contains("completed") &&
                        !mReservation.getStatus().toLowerCase().contains("denied") &&
                        !mReservation.getStatus().toLowerCase().contains("canceled"));
                // A cancel-by time equal to now still counts as valid here, because compareTo
                // returns 0 and the check is >= 0.
                final boolean isValidCancelByDate = mReservation != null && mReservation.getCancelByDate() != null && mReservation.getCancelByDate().compareTo(Calendar.getInstance()) >= 0;
                final boolean visible = isCancellableStatus && isValidCancelByDate;
                menuItem.setVisible(visible);

                if (menuItem.getActionView() != null) {
                    menuItem.getActionView().setOnClickListener(v -> ConciergeReservationFragment.this.onCancelButtonClicked());
                }
            } else {
                menu.getItem(i).setVisible(false);
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit and cancel are handled here and return true. Any other item goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_reservation_edit) {
            onEditButtonClicked();
        } else if (id == R.id.action_reservation_cancel) {
            onCancelButtonClicked();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called when editing button is clicked.
     */
    private void onEditButtonClicked() {
        // The keyboard is hidden before leaving the screen. Then a new BlankActivity is started
        // that hosts ConciergeReservationOptionsFragment, with the reservation and the resident
        // profile as arguments.
        Common.hideSoftKeyboard(getActivity());

        Bundle info = new Bundle();
        info.putSerializable("bundle_key_passed_reservation", mReservation);

        Bundle arguments = new Bundle();
        arguments.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
        arguments.putParcelable("bundle_key_start_fragment_with_args", info);
        arguments.putString("bundle_key_start_with_fragment_name", ConciergeReservationOptionsFragment.class.getCanonicalName());
        arguments.putString("bundle_key_fragment_title", getString(R.string.concierge_reservation).toUpperCase());

        Intent myIntent = new Intent(getActivity(), BlankActivity.class);
        myIntent.putExtras(arguments);
        // Because the fragment itself starts the activity, the result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(myIntent, 0);

        // Set the animation transition
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any RESULT_OK result reaching this fragment tells
        // the target fragment that the reservation was edited.
        super.onActivityResult(requestCode, resultCode, data);
        // The reschedule screens finish with RESULT_OK once the reservation is saved.
        if (resultCode == android.app.Activity.RESULT_OK && getTargetFragment() instanceof ConciergeReservationEditCallback) {
            ((ConciergeReservationEditCallback) getTargetFragment()).onReservationEdited();
        }
    }

    /**
     * Called when cancel button is clicked.
     */
    private void onCancelButtonClicked() {
        Common.hideSoftKeyboard(getActivity());

        // A confirmation dialog with an empty title is shown. The positive button starts the
        // cancel request, and the negative button only dismisses the dialog.
        Common.createWarningDialog(
                getActivity(),
                "",
                getString(R.string.concierge_reservation_cancel_confirm),
                getString(R.string.concierge_reservation_cancel),
                getString(R.string.dismiss),
                (dialog, which) -> {
                    // Cancel any running task before starting a new one.
                    if (mCancelReservationTask != null) {
                        mCancelReservationTask.cancel(true);
                    }
                    mCancelReservationTask = new CancelReservationTask();
                    // SERIAL_EXECUTOR runs AsyncTasks one at a time in submission order.
                    mCancelReservationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                },
                (dialog, which) -> {
                    dialog.dismiss();
                });

    }


    /**
     * This task make web service call to reservation cancel API.
     */
    private class CancelReservationTask extends AsyncTask<Void, Void, Void> {
        private final ConciergeReservationCancelWs mWebService = new ConciergeReservationCancelWs();
        /**
         * The dialog is built when the task is constructed, so a task must be created while the
         * fragment has an activity.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                // The dialog cannot be dismissed by the user, so it blocks the screen until
                // onPostExecute or onCancelled closes it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {

                // The reservation id is sent to the cancel web service. Any exception below is
                // turned into state on mWebService, followed by cancel(true).
                mWebService.cancelReservation(getActivity(), mReservation.getReservationId());

            } catch (RentCafeResidentException e) {
                // A resident exception's message becomes the error text that onCancelled shows in
                // a Snackbar.
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // A certificate failure sets CERTIFICATE_ERROR, which makes onCancelled offer the
                // invalid-certificate dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // This also runs when onStart replays a parked result. In that case the dialog was
            // already dismissed, and the isShowing check skips it.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Once the view is gone, the result is dropped, because there is nowhere to show
                // it.
                if (getView() == null) {
                    return;
                }

                // While the fragment is stopped, the task parks itself in mFinishedCancelTask and
                // returns. onStart calls this method again after the fragment is visible.
                if (mIsStopped) {
                    mFinishedCancelTask = this;
                    return;
                }

                // Success means the error message is null or empty. A non-empty server message is
                // shown in a dialog, and the target is notified only when OK is tapped. With no
                // message, the target is notified at once.
                if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCancelled.name());
                    String message = mWebService.getMessage() != null && mWebService.getMessage().length() > 0 ? mWebService.getMessage() : "";

                    if (message.length() > 0) {
                        Common.createWarningDialog(
                                getActivity(),
                                "",
                                message,
                                getString(android.R.string.ok),
                                "",
                                (dialog, which) -> {
                                    if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeReservationEditCallback) {
                                        ((ConciergeReservationEditCallback) getTargetFragment()).onReservationCanceled();
                                    }
                                    dialog.dismiss();
                                },
                                null);
                    } else {
                        if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeReservationEditCallback) {
                            ((ConciergeReservationEditCallback) getTargetFragment()).onReservationCanceled();
                        }
                    }
                } else {
                    showErrorMessage(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
                // Any failure while handling the result is logged and shown as the general error
                // message.
                showErrorMessage(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The outcome is reported only while the fragment is attached, because getActivity
                // and getString need a host.
                if (ConciergeReservationFragment.this.isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Confirming the certificate dialog starts a fresh task on
                        // THREAD_POOL_EXECUTOR, because an AsyncTask instance can only be executed
                        // once.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mCancelReservationTask = new CancelReservationTask();
                            mCancelReservationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        showErrorMessage(mWebService.getErrorMessage());
                    } else {
                        showErrorMessage(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * The message is shown as a long Snackbar on the fragment's view, and nothing is shown if
         * the view is gone.
         */
        private void showErrorMessage(String message) {
            try {
                if (getView() != null) {
                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

}
