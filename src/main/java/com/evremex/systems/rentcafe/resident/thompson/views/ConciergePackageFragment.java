/*
 * Shows one concierge package as a read-only form and, for inbound packages not yet authorized,
 * lets the resident authorize contactless pickup. newInstance puts the package into the fragment
 * arguments, onCreate reads it back or falls back to an empty Package, and onCreateView fills the
 * fields from it, switching titles between delivery and drop-off wording by isInbound. The
 * authorize button starts an AuthorizePickupTask, which shows a progress dialog, calls the web
 * service off the main thread and reports through onPostExecute, or through onCancelled when it
 * cancelled itself on an error. mAuthorizePickupTask is shared by the click handler, the
 * certificate retry and onDestroy, which cancels whatever task it holds.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Package;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergePackageAuthorizePickupWs;

import java.util.Date;
import java.util.TimeZone;

public class ConciergePackageFragment extends Fragment {

    /**
     * Public name for this screen; it has the same text as the private argument key below, but the
     * two are separate constants.
     */
    public static final String FRAGMENT_NAME = "concierge_package_delivery";
    private static final String BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL = "concierge_package_delivery";

    private Package mPackage;
    /**
     * Holds the latest authorization task so it can be cancelled or replaced; it starts as an
     * instance that has never been executed.
     */
    private AuthorizePickupTask mAuthorizePickupTask = new AuthorizePickupTask();

    /**
     * The package travels as a Serializable in the arguments, so a fragment rebuilt from its
     * arguments gets the same package back.
     */
    public static ConciergePackageFragment newInstance(Package packageDetail) {
        ConciergePackageFragment fragment = new ConciergePackageFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL, packageDetail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds nothing to the options menu.
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            mPackage = (Package) getArguments().getSerializable(BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL);
        }

        // Missing arguments or a missing package leave an empty Package, so later getter calls
        // never run on a null mPackage.
        if (mPackage == null)
            mPackage = new Package();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concierge_package_delivery, container, false);

        FormEditText txtPackageId = view.findViewById(R.id.txt_fragment_concierge_package_id);
        // Inbound packages get the delivery title and outbound ones the drop-off title; the date
        // and location fields below make the same choice.
        txtPackageId.setTitle(getString(mPackage.isInbound() ? R.string.concierge_package_delivery : R.string.concierge_package_drop_offs));
        txtPackageId.setValue(String.valueOf(mPackage.getPackageId()));
        txtPackageId.setEnabled(false);
        txtPackageId.setEditable(false);

        FormEditText txtShipper = view.findViewById(R.id.txt_fragment_concierge_package_shipper);
        txtShipper.setValue(mPackage.getSource());
        txtShipper.setEnabled(false);
        txtShipper.setEditable(false);

        SpannableString barcodeTitle = new SpannableString(mPackage.getBarcode());
        // Underlines the whole barcode, from index 0 to its length, so together with the blue text
        // it reads as a link.
        barcodeTitle.setSpan(new UnderlineSpan(), 0, barcodeTitle.length(), 0);
        FormEditText txtTrackingNumber = view.findViewById(R.id.txt_fragment_concierge_package_tracking);
        txtTrackingNumber.setEnabled(false);
        txtTrackingNumber.setEditable(false);
        txtTrackingNumber.setValue(barcodeTitle);
        txtTrackingNumber.getEditText().setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.blue));

        // The click listener is attached only when there is a tracking URL; with an empty URL,
        // tapping the field does nothing.
        if (mPackage.getBarcodeTrackingURL().length() > 0) {
            txtTrackingNumber.setOnClickListener(v -> {
                Uri webpage = Uri.parse(mPackage.getBarcodeTrackingURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // Checking resolveActivity first means a device with no app for the URL just
                // ignores the tap instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            });
        }

        // Joins the localized date and time patterns with a space, giving one pattern that formats
        // both parts.
        String format = Formatter.getLocalizedDatePattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
        FormEditText txtDate = view.findViewById(R.id.txt_fragment_concierge_package_delivery_date);
        txtDate.setTitle(getString(mPackage.isInbound() ? R.string.concierge_package_delivery_date : R.string.concierge_package_drop_off_date));
        // Adds the short name of the device zone after the formatted date, daylight or standard as
        // in effect at the package's date (at the current time when the package has no date).
        txtDate.setValue(String.format("%s %s", Formatter.fromCalendarToString(mPackage.getPackageDate(), format), TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(mPackage.getPackageDate() != null ? mPackage.getPackageDate().getTime() : new Date()), TimeZone.SHORT)));
        txtDate.setEnabled(false);
        txtDate.setEditable(false);

        FormEditText txtPickupLocation = view.findViewById(R.id.txt_fragment_concierge_package_pick_up_location);
        txtPickupLocation.setTitle(getString(mPackage.isInbound() ? R.string.concierge_package_pick_up_location : R.string.concierge_package_drop_off_location));
        txtPickupLocation.setValue(mPackage.getLocation());
        txtPickupLocation.setEnabled(false);
        txtPickupLocation.setEditable(false);

        FormEditText txtNumberOfItems = view.findViewById(R.id.txt_fragment_concierge_package_number_of_items);
        txtNumberOfItems.setValue(Integer.toString(mPackage.getQuantity()));
        txtNumberOfItems.setEnabled(false);
        txtNumberOfItems.setEditable(false);

        FormEditText txtStatus = view.findViewById(R.id.txt_fragment_concierge_package_status);
        // A status of "Closed" in any letter case on an inbound package, for example "closed", is
        // shown as the picked-up label; every other status is shown as received.
        txtStatus.setValue((mPackage.isInbound() && mPackage.getStatus().equalsIgnoreCase("Closed")) ?
                getString(R.string.concierge_package_picked_up) : mPackage.getStatus());

        txtStatus.setEnabled(false);
        txtStatus.setEditable(false);

        FormEditText txtPickedUpBy = view.findViewById(R.id.txt_fragment_concierge_package_picked_up_by);
        // The picked-up-by field is visible only under that same inbound-and-closed condition.
        txtPickedUpBy.setVisibility((mPackage.isInbound() && mPackage.getStatus().equalsIgnoreCase("Closed")) ? View.VISIBLE : View.GONE);
        txtPickedUpBy.setValue(mPackage.getPickedUpBy());
        txtPickedUpBy.setEnabled(false);
        txtPickedUpBy.setEditable(false);

        FormEditText txtAuthorizedBy = view.findViewById(R.id.txt_fragment_concierge_package_authorized_by);
        FormEditText txtAuthorizedDate = view.findViewById(R.id.txt_fragment_concierge_package_authorized_date);

        // Three cases: an authorized package shows who authorized it and when; an inbound
        // unauthorized one hides those fields and sets up the authorize button; any other package
        // only hides the fields.
        if (mPackage.isAuthorizedForPickup()) {
            txtAuthorizedBy.setVisibility(View.VISIBLE);
            txtAuthorizedDate.setVisibility(View.VISIBLE);

            txtAuthorizedBy.setValue(mPackage.getAuthorizedForPickupBy());
            txtAuthorizedDate.setValue(Formatter.fromCalendarToString(mPackage.getAuthorizedForPickupDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity())));
        } else if (mPackage.isInbound()) {
            txtAuthorizedBy.setVisibility(View.GONE);
            txtAuthorizedDate.setVisibility(View.GONE);

            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            View btnAuthorizePickup = view.findViewById(R.id.btn_fragment_concierge_package_release);

            int secondaryColor = ColorManager.getInstance().getColor(getContext(), R.color.secondary);
            // mutate() gives this button its own copy of the background drawable, so the color
            // filter does not tint other views sharing that drawable.
            btnAuthorizePickup.getBackground().mutate().setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            // Contactless pickup authorization requires the feature flag and server version 13.6 or later
            btnAuthorizePickup.setVisibility((!residentProfile.isEnableConciergeContactlessPickupAuth() ||
                    !(residentProfile.getVoyagerConnectVersion() >= 13.6)) ? View.GONE : View.VISIBLE);
            // For example, a profile with the flag on and version 13.5 keeps the button hidden,
            // while 13.6 shows it.
            btnAuthorizePickup.setOnClickListener(v -> {
                // The handler checks the flag and the version again, and also skips a package
                // already authorized for pickup.
                if (!mPackage.isAuthorizedForPickup() && residentProfile.isEnableConciergeContactlessPickupAuth() &&
                        residentProfile.getVoyagerConnectVersion() >= 13.6) {
                    // Cancels the previous task first so that at most one authorization request
                    // from this screen is in flight.
                    if (mAuthorizePickupTask != null) {
                        mAuthorizePickupTask.cancel(true);
                    }

                    mAuthorizePickupTask = new AuthorizePickupTask();
                    // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    mAuthorizePickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } else {
            txtAuthorizedBy.setVisibility(View.GONE);
            txtAuthorizedDate.setVisibility(View.GONE);
        }

        // Only when Common.IS_QA is set do the six read-only fields get content descriptions from
        // the acc_id strings.
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_package_id).setContentDescription(getString(R.string.acc_id_concierge_package_id));
            view.findViewById(R.id.txt_fragment_concierge_package_shipper).setContentDescription(getString(R.string.acc_id_concierge_package_source));
            view.findViewById(R.id.txt_fragment_concierge_package_delivery_date).setContentDescription(getString(R.string.acc_id_concierge_package_date));
            view.findViewById(R.id.txt_fragment_concierge_package_pick_up_location).setContentDescription(getString(R.string.acc_id_concierge_package_location));
            view.findViewById(R.id.txt_fragment_concierge_package_number_of_items).setContentDescription(getString(R.string.acc_id_concierge_package_item_count));
            view.findViewById(R.id.txt_fragment_concierge_package_status).setContentDescription(getString(R.string.acc_id_concierge_package_status));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());

        // Logs a content view under this class's simple name with the Concierge content type.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());
        // The screen title follows the same inbound or drop-off choice as the field titles.
        Common.setCustomTitle(getActivity(), getString(mPackage.isInbound() ? R.string.concierge_package_pick_up : R.string.concierge_package_drop_off));

        Window window = getActivity().getWindow();
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onDestroy() {
        // An authorization running while the app is in the background is left to finish, so its
        // outcome shows on return. Cancelling here keeps the callbacks from running against a
        // destroyed screen. The cancel is guarded so an error there cannot block super.onDestroy().
        try {
            if (mAuthorizePickupTask != null) {
                mAuthorizePickupTask.cancel(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * An inner class, so it reads mPackage and calls the fragment's getActivity, getView and
     * isAdded directly.
     */
    private class AuthorizePickupTask extends AsyncTask<Void, Void, Void> {
        /**
         * The web service object also carries the error message and code set in doInBackground,
         * which onPostExecute and onCancelled read afterwards.
         */
        private final ConciergePackageAuthorizePickupWs webService = new ConciergePackageAuthorizePickupWs();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request; both onPostExecute and onCancelled hide
            // this dialog again.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs on a background thread with the package id; no result is returned, only the
                // error state kept on webService.
                webService.authorizeContactlessPickup(getActivity(), mPackage.getPackageId());
            } catch (RentCafeResidentException ex) {
                // A resident error keeps its message so onCancelled can show it in a Snackbar.
                webService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                webService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                // Any other failure is only logged; no message is stored, so onCancelled just
                // hides the progress dialog.
                Common.logException(ex);
                // Once cancel has been called, AsyncTask runs onCancelled instead of
                // onPostExecute, so each catch branch reports through onCancelled.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // With no view, the method returns before hiding the progress dialog or showing
                // any result.
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());

                // A timeout code logs the resident out and takes precedence over any message.
                if (webService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (webService.getErrorMessage().length() > 0 && webService.getErrorMessage().compareToIgnoreCase("true") != 0) {
                    Snackbar.make(getView(), webService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                } else {
                    Common.showConfirmationDialog(getContext(),
                            new SpannableString(getString(R.string.concierge_package_release_title)), "", null,
                            true, null, null,
                            getString(R.string.done).toUpperCase(), v -> {
                                // Pressing Done tells the target fragment that authorization
                                // succeeded, but only when it is a ConciergePackagesFragment.
                                if (getTargetFragment() != null && getTargetFragment() instanceof ConciergePackagesFragment) {
                                    ((ConciergePackagesFragment) (getTargetFragment())).onAuthorizePackageRelease();
                                }
                            });
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * A certificate failure gets a retry prompt and a saved message is shown. The retry builds a new task because an
         * AsyncTask instance can be executed only once.
         */
        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());
                // The certificate dialog is shown only while the fragment is still attached to its
                // activity.
                if (isAdded() && webService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mAuthorizePickupTask = new AuthorizePickupTask();
                        mAuthorizePickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (getView() != null && webService.getErrorMessage().length() > 0) {
                    Snackbar.make(getView(), webService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
