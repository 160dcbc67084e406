/*
 * Shows the first step of a new parking permit request: a list of the resident's vehicles, then a
 * final add row, under a three-step header that marks step one. When the activity is created, two
 * background tasks start in parallel. One clears and refills the lookup lists of a shared permit
 * object. The other loads the resident profile and copies its vehicles into the list the adapter
 * reads. Tapping a row stores that vehicle, or a blank one, on the same permit and replaces the
 * content with step two. Lookup failures other than certificate errors end the activity after a
 * warning, while profile failures only stop the loading indicators.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Resident;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ParkingPermitLookUpListGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileGetWs;

import java.util.ArrayList;

public class ParkingPermitNewStep1Fragment extends Fragment {
    public static final String FRAGMENT_NAME = "parking_permit_new_step_1_fragment";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * One permit instance lives as long as the fragment: the lookup task clears and refills its
     * lists, and goToStep2 sets its vehicle and passes it to step two, so a row tapped before the
     * lookup finishes passes the permit with the lists cleared in onPreExecute.
     */
    private final ParkingPermit mPermit = new ParkingPermit();
    /**
     * Filled in profile slot order, up to four entries; the adapter shows one row per entry plus a
     * final add row, so an empty list still shows one row.
     */
    private final ArrayList<Vehicle> mVehicles = new ArrayList<>();
    /**
     * Task handles let a running task be cancelled before a new one starts; onStop and onStart
     * treat a null lookup handle as the sign that the lookup must run again.
     */
    private LookUpListGetTask mLookUpListGetTask;
    private VehicleGetTask mVehicleGetTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add options menu
        setHasOptionsMenu(true);

        // Navigation setup only runs inside CommonActivity; in any other host the bottom bar and
        // view pager are left untouched and no back listener is added.
        if (getActivity() instanceof CommonActivity) {
            final CommonActivity activity = (CommonActivity) getActivity();
            final BottomMenuBar menuBar = activity.getBottomMenuBar();

            // Hide navigation buttons
            menuBar.hideActionButton();
            activity.setViewPagerVisibility(View.GONE);

            // The listener returns true in every case; it restores the action button and view
            // pager only when exactly one back stack entry exists at the moment back is pressed,
            // and skips this when the fragment is detached or the activity is finishing.
            activity.addOnBackPressedListener(() -> {
                // Hide the soft keyboard
                Common.hideSoftKeyboard(activity);

                // Only return to normal page if this is the first page
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 1) {
                        menuBar.showActionButton();
                        activity.setViewPagerVisibility(View.VISIBLE);
                    }
                }

                return true;
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_parking_permit_new_step_1, container, false);

        // Set the adapter
        mRecyclerView = rootView.findViewById(R.id.recycler_fragment_parking_permit_new_step_one);
        // The adapter reads mVehicles directly, so it starts with only the add row until the
        // vehicle task fills the list and calls notifyDataSetChanged.
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Set refresh layout listener
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_parking_permit_new_step_one);
        // A pull reloads only the vehicles; a running vehicle task is cancelled first, so its
        // onPostExecute never runs and only the new task refills mVehicles.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (mVehicleGetTask != null) {
                mVehicleGetTask.cancel(true);
            }
            mVehicleGetTask = new VehicleGetTask();
            mVehicleGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the keyboard (in case another fragment has it open)
        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // Add the step view to the top
            final RelativeLayout header = getActivity().findViewById(R.id.container_activity_blank_header);
            // The header belongs to the host activity's layout; when it is missing no step view is
            // added, but both tasks still start below.
            if (header != null) {
                final PaymentStepView stepView = new PaymentStepView(getContext());
                // Three step labels; only the first is upper-cased, matching the selected index 0
                // set below.
                final String[] LABELS = {
                        getString(R.string.parking_manager_new_step_1).toUpperCase(),
                        getString(R.string.parking_manager_new_step_2),
                        getString(R.string.parking_manager_new_step_3)
                };
                stepView.setLabels(LABELS);
                // Clearing the header first means repeated calls leave a single step view instead
                // of stacking them.
                header.removeAllViews();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                header.addView(stepView, params);
                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                stepView.setPadding(padding, padding, padding, padding);
                stepView.setSelectedIndex(0);
            }
        }

        // Make sure there is no other running task
        if (mLookUpListGetTask != null) {
            mLookUpListGetTask.cancel(true);
        }
        // Start the asynchronous task
        mLookUpListGetTask = new LookUpListGetTask();
        mLookUpListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Make sure there is no other running task
        if (mVehicleGetTask != null) {
            mVehicleGetTask.cancel(true);
        }
        // Start the asynchronous task
        mVehicleGetTask = new VehicleGetTask();
        mVehicleGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        try {
            // The lookup handle is nulled only when cancel returns true, that is, the task had not
            // yet completed; onStart then sees null and starts a fresh lookup. A lookup that
            // already completed keeps its handle and is not rerun. The vehicle task keeps its
            // handle even when cancelled, so onStart does not restart it.
            if (mLookUpListGetTask != null && mLookUpListGetTask.cancel(true)) {
                mLookUpListGetTask = null;
            }
            if (mVehicleGetTask != null) {
                mVehicleGetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reload the look up lists if a stop interrupted them
        if (mLookUpListGetTask == null) {
            mLookUpListGetTask = new LookUpListGetTask();
            mLookUpListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

  // region Private Methods
    private void onAsyncTaskFailed(String errorMessage, boolean exitFragment) {
        // Shared failure path for both tasks. It stops the pull spinner and hides the progress
        // dialog. When exitFragment is true it also shows a warning with a single OK button whose
        // handler finishes the whole activity, not just this fragment; when it is false nothing is
        // shown to the user.
        try {
            // Make sure the fragment is still active
            if (getView() == null) {
                return;
            }

            // Hide the refresh icon in case it is showing
            mRefreshLayout.setRefreshing(false);

            // Hide the loading dialog
            Common.hideProgressDialog(getActivity());

            if (exitFragment) {
                // Show an alert message
                Common.createWarningDialog(getActivity(), "", errorMessage, getString(R.string.ok), "",
                        (dialog, which) -> {
                            // Close the current activity
                            getActivity().finish();
                        },
                        null);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Stores the chosen vehicle on the shared permit, then replaces the common content container
     * with step two and adds that to the back stack, so back returns here and the count the back
     * listener checks grows by one. Outside CommonActivity the vehicle is stored but no navigation
     * happens.
     */
    private void goToStep2(@NonNull Vehicle vehicle) {
        // Set the user's vehicle
        mPermit.setVehicle(vehicle);

        // Go to the step 2 fragment
        if (getActivity() instanceof CommonActivity) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_common_content, ParkingPermitNewStep2Fragment.newInstance(mPermit));
            transaction.addToBackStack("parking_permit_new_step_2_fragment");
            transaction.commit();
        }
    }

  // endregion Private Methods

    private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_parking_permit_vehicle, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The position equal to mVehicles.size() is the add row: with two vehicles, positions
            // 0 and 1 are vehicles and position 2 passes a new empty Vehicle to step two. Holders
            // are recycled, so each branch resets the image visibility, title gravity and detail
            // visibility that the other branch changes.
            if (position == mVehicles.size()) {
                holder.mImageSection.setVisibility(View.GONE);
                holder.mContentView.setOnClickListener(view -> goToStep2(new Vehicle()));
                holder.mTitle.setText(getString(R.string.concierge_guest_vehicles_add));
                holder.mTitle.setGravity(Gravity.CENTER);
                holder.mDetail.setVisibility(View.GONE);
                holder.mDetail.setText("");
            } else {
                final Vehicle vehicle = mVehicles.get(position);
                holder.mImageSection.setVisibility(View.VISIBLE);
                holder.mTitle.setGravity(Gravity.START);
                holder.mDetail.setVisibility(View.VISIBLE);

                // Set the click listener
                holder.mContentView.setOnClickListener(view -> goToStep2(vehicle));

                // Set the main title
                StringBuilder title = new StringBuilder();
                // Title parts are joined with single spaces and skipped when absent: year 2018,
                // make "Mk" and a null model give "2018 Mk"; a year of 0 or less is left out
                // entirely.
                if (vehicle.getYear() > 0) {
                    title.append(vehicle.getYear());
                }
                if (vehicle.getMake() != null && vehicle.getMake().length() > 0) {
                    if (title.length() > 0) {
                        title.append(" ");
                    }
                    title.append(vehicle.getMake());
                }
                if (vehicle.getModel() != null && vehicle.getModel().length() > 0) {
                    if (title.length() > 0) {
                        title.append(" ");
                    }
                    title.append(vehicle.getModel());
                }
                holder.mTitle.setText(title.toString());

                // Set the detail
                StringBuilder detail = new StringBuilder();
                // State and plate follow the same joining rule: state "TX" and number "ABC123"
                // give "TX ABC123", and with no state the detail is just the number.
                if (vehicle.getLicensePlateState() != null && vehicle.getLicensePlateState().length() > 0) {
                    detail.append(vehicle.getLicensePlateState());
                }
                if (vehicle.getLicensePlateNumber() != null && vehicle.getLicensePlateNumber().length() > 0) {
                    if (detail.length() > 0) {
                        detail.append(" ");
                    }
                    detail.append(vehicle.getLicensePlateNumber());
                }
                holder.mDetail.setText(detail.toString());
            }
        }

        @Override
        public int getItemCount() {
            // One extra for the final add row, so the count is never zero.
            return mVehicles.size() + 1;
        }

        private class Holder extends RecyclerView.ViewHolder {
            final View mContentView;
            final TextView mTitle;
            final TextView mDetail;
            final View mImageSection;

            /**
             * Colors and borders are applied once when a holder is created, not on every bind.
             */
            Holder(View view) {
                super(view);
                mContentView = view;
                mTitle = view.findViewById(R.id.lbl_list_item_parking_permit_vehicle_title);
                mDetail = view.findViewById(R.id.lbl_list_item_parking_permit_vehicle_detail);
                mImageSection = view.findViewById(R.id.section_list_item_parking_permit_vehicle_img);

                // Set the background drawables
                View circularSection = view.findViewById(R.id.container_list_item_parking_permit_vehicle_img);
                Common.updateDrawableBackgroundColor(circularSection, ContextCompat.getColor(getActivity(), R.color.primary));
                // The root background is cast to GradientDrawable; setStroke takes its width in
                // pixels, so the 4 is not scaled for screen density.
                GradientDrawable drawable = (GradientDrawable) view.getBackground();
                if (drawable != null && getActivity() != null) {
                    drawable.setStroke(4, ContextCompat.getColor(getActivity(), R.color.separator));
                    drawable.setColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
                }
            }
        }
    }

    // This asynchronous task gets all the look up lists such as zones, type, countries, etc
    private class LookUpListGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task creates its own web service object, which carries results and any error code
         * or message from the background thread to the main-thread callbacks.
         */
        private final ParkingPermitLookUpListGetWs mWebService = new ParkingPermitLookUpListGetWs();

        @Override
        protected void onPreExecute() {
            // Clear all of the values before getting them fresh again
            mPermit.getSpotTypes().clear();
            mPermit.getSpots().clear();
            mPermit.getZones().clear();
            mPermit.getPermitTypes().clear();
            mPermit.getCountries().clear();

            // Update the title so accessibility cursor knows to update
            if (getView() != null) {
                // The announcement only happens while the view exists; the lists are cleared
                // either way.
                getView().announceForAccessibility(getString(R.string.loading_content));
            }

            // Show the loading progress dialog
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Calling cancel(true) on the background thread makes AsyncTask call onCancelled
            // instead of onPostExecute, so every exception caught here is reported there.
            // onCancelled reads only the certificate error code, so a resident exception's stored
            // message is never shown and gets the generic message instead.
            try {
                // Get the look up lists from the web service
                mWebService.getLookUpLists(getActivity());

            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());

                // Cancel the task because of an error
                cancel(true);

            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                // Cancel the task because of an error
                cancel(true);

            } catch (Exception e) {
                Common.logException(e);

                // Cancel the task because of an error
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A null view means the view was destroyed during loading, so nothing is updated.
                if (getView() == null) {
                    return;
                }

                // Hide the progress dialog if the vehicle get task is not still running
                if (mVehicleGetTask == null || mVehicleGetTask.getStatus() != Status.RUNNING) {
                    getView().announceForAccessibility(getString(R.string.loading_finished));
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                }

                // Errors the web service records without throwing arrive here: a timeout code logs
                // out, a non-empty message shows a warning and closes the activity, and only an
                // error-free result copies the five lists into mPermit.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) { // Check for timeout error
                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() > 0) {
                    // Handle any error correctly
                    onAsyncTaskFailed(mWebService.getErrorMessage(), true);

                } else {
                    // Set the values in the permit object
                    mPermit.setCountries(mWebService.getCountries());
                    mPermit.setSpotTypes(mWebService.getSpotTypes());
                    mPermit.setSpots(mWebService.getSpots());
                    mPermit.setZones(mWebService.getZones());
                    mPermit.setPermitTypes(mWebService.getPermitTypes());
                }

            } catch (Exception e) {
                // Any exception while applying the results also closes the activity after the
                // generic warning.
                Common.logException(e);

                // Show a generic error and close the activity
                onAsyncTaskFailed(getString(R.string.err_msg_general), true);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Make sure this fragment is still active
                if (!isAdded()) {
                    return;
                }

                // Hide the loading dialog
                Common.hideProgressDialog(getActivity());

                // A task cancelled by onStop is no longer the current one and reports nothing
                if (mLookUpListGetTask != this) {
                    return;
                }

                // A certificate error offers a retry that starts a new lookup and stores it as the
                // current task; any other cancellation of the current task closes the activity
                // through onAsyncTaskFailed with exitFragment true.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // Let the user retry
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mLookUpListGetTask = new LookUpListGetTask();
                        mLookUpListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                } else {
                    // Handle any other  error
                    onAsyncTaskFailed(getString(R.string.err_msg_general), true);
                }

            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    // This asynchronous task gets the resident profile, which holds the vehicles
    private class VehicleGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the whole resident profile; only its four vehicle slots are used here.
         */
        private final ProfileGetWs mWebService = new ProfileGetWs();

        @Override
        protected void onPreExecute() {
            // Show the loading progress dialog
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // As in the lookup task, each caught exception cancels the task, so onCancelled, not
            // onPostExecute, handles it.
            try {
                // Get the resident profile from the web service
                mWebService.getProfile(getActivity());

            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());

                // Cancel the task because of an error
                cancel(true);

            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                // Cancel the task because of an error
                cancel(true);

            } catch (Exception e) {
                Common.logException(e);

                // Cancel the task because of an error
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A null view means the view was destroyed during loading, so mVehicles and the
                // adapter are left unchanged.
                if (getView() == null) {
                    return;
                }

                // Update the title so accessibility cursor knows
                getView().announceForAccessibility(getString(R.string.loading_finished));

                // Hide the refresh icon in case it is showing
                mRefreshLayout.setRefreshing(false);

                // Hide the loading dialog
                Common.hideProgressDialog(getActivity());

                // The list is cleared before the error checks, so after a timeout or error message
                // only the add row remains.
                mVehicles.clear();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) { // Check for timeout error
                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() > 0) {
                    // Handle any error correctly
                    onAsyncTaskFailed(mWebService.getErrorMessage(), false);

                } else {
                    // Only slots with a non-empty make are shown, in slot order: slot 1 with make
                    // "Mk", slot 2 null and slot 3 with an empty make give one vehicle row plus
                    // the add row.
                    Resident resident = mWebService.getResident();
                    if (resident != null) {
                        // Add any vehicles to the list
                        if (resident.getVehicle1() != null && resident.getVehicle1().getMake() != null && resident.getVehicle1().getMake().length() > 0) {
                            mVehicles.add(resident.getVehicle1());
                        }
                        if (resident.getVehicle2() != null && resident.getVehicle2().getMake() != null && resident.getVehicle2().getMake().length() > 0) {
                            mVehicles.add(resident.getVehicle2());
                        }
                        if (resident.getVehicle3() != null && resident.getVehicle3().getMake() != null && resident.getVehicle3().getMake().length() > 0) {
                            mVehicles.add(resident.getVehicle3());
                        }
                        if (resident.getVehicle4() != null && resident.getVehicle4().getMake() != null && resident.getVehicle4().getMake().length() > 0) {
                            mVehicles.add(resident.getVehicle4());
                        }
                    }
                }
                // The adapter is notified after every outcome, including errors, so the list
                // always matches the cleared or refilled mVehicles.
                if (mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                // Rebuilds the options menu enabled in onCreate once vehicles are loaded, unless
                // the activity is closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception e) {
                Common.logException(e);

                // Show a generic error
                onAsyncTaskFailed(getString(R.string.err_msg_general), false);
            }
        }

        @Override
        protected void onCancelled() {
            // Any cancelled vehicle task ends up here, including one cancelled by a pull or by
            // onStop, as there is no check against the current handle.
            try {
                // Make sure this fragment is still active
                if (!isAdded()) {
                    return;
                }

                // Hide the loading dialog
                Common.hideProgressDialog(getActivity());

                // A certificate error offers a retry that starts and stores a new vehicle task.
                // Any other cancellation calls onAsyncTaskFailed with exitFragment false, which
                // only hides the spinner and progress dialog, so vehicle failures never close the
                // activity.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // Let the user retry
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mVehicleGetTask = new VehicleGetTask();
                        mVehicleGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                } else {
                    // Handle any other  error
                    onAsyncTaskFailed(getString(R.string.err_msg_general), false);
                }

            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
