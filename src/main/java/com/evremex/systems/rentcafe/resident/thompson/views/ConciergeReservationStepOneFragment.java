/*
 * Shows the reservable amenities as a list of buttons and marks the first step of the concierge
 * reservation flow. onActivityCreated draws the step header and starts an AsyncTask that fetches
 * amenities, overbook reasons and an optional narrative through a web service. Pull-to-refresh
 * restarts the same task, and onStop cancels it. Results land in two shared lists that the adapter
 * reads directly, so each load clears and refills them before notifying the adapter. Tapping an
 * amenity replaces this fragment with ConciergeReservationOptionsFragment, handing it the amenity
 * and the current overbook reasons.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationAmenity;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationAmenityListGetWs;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class ConciergeReservationStepOneFragment extends Fragment {
    /**
     * Cleared and refilled on each successful load, then passed to the options fragment when an
     * amenity is tapped.
     */
    private final ArrayList<String> mOverbookReasons = new ArrayList<>();
    /**
     * Backing list for ViewAdapter; it is changed only in onPostExecute on the main thread and is
     * always followed by notifyDataSetChanged.
     */
    private final ArrayList<ReservationAmenity> mAmenities = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Only one load is tracked; every place that starts a new task cancels the held one first, so
     * only the newest task's result reaches the lists.
     */
    private ReservationAmenityListGetTask mAmenityListTask;
    /**
     * Set when onStop interrupts a running load, so the next start loads again.
     */
    private boolean mReloadOnStart;

    // region CONSTRUCTORS

    public ConciergeReservationStepOneFragment() {
        // Required empty public constructor
    }

    // endregion

    // region FRAGMENT EVENT HANDLERS

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_concierge_reservation_step_one, container, false);

        this.mRecyclerView = view.findViewById(R.id.recycler_fragment_reservation_step_one_amenities);
        // The adapter is attached before any data arrives and reports zero items until the first
        // load fills mAmenities.
        this.mRecyclerView.setAdapter(new ViewAdapter());
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(
                getContext(), RecyclerView.VERTICAL, false
        ));

        // When Common.IS_QA is set, the header detail label gets an id string as its content
        // description.
        if (Common.IS_QA) {
            view.findViewById(R.id.lbl_fragment_reservation_step_one_detail)
                    .setContentDescription(
                            getString(R.string.acc_id_general_header_detail)
                    );
        }

        this.mRefreshLayout = view.findViewById(R.id.refresh_fragment_reservation_step_one_container);
        // Pull-to-refresh cancels any running load and starts a fresh one; because the refresh
        // spinner is already showing, onPreExecute skips the progress dialog for this load.
        this.mRefreshLayout.setOnRefreshListener(() -> {
            if (this.mAmenityListTask != null) {
                this.mAmenityListTask.cancel(true);
            }

            this.mAmenityListTask = new ReservationAmenityListGetTask();
            this.mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(
                getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Concierge.name()
        );

        if (getActivity() != null) {
            final RelativeLayout headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);
            if (headerContainer != null) {
                // The header is rebuilt on every call: existing children are removed and a new
                // PaymentStepView is added, with index 0 marking the amenity step.
                final PaymentStepView view = new PaymentStepView(getContext());
                view.setLabels(new String[]{
                        getString(R.string.concierge_reservation_amenity).toUpperCase(),
                        getString(R.string.concierge_reservation_options),
                        getString(R.string.concierge_reservation_verify)});

                // ADD VIEW TO HEADER CONTAINER
                headerContainer.removeAllViews();
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                headerContainer.addView(view, layoutParams);

                final int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                view.setPadding(padding, padding, padding, padding);

                view.setSelectedIndex(0);
            }
        }

        // Starts the initial load, cancelling any task still held from an earlier call.
        if (this.mAmenityListTask != null) {
            this.mAmenityListTask.cancel(true);
        }

        this.mAmenityListTask = new ReservationAmenityListGetTask();
        this.mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a custom title only when the arguments carry a non-empty string under this key;
        // otherwise the activity title is left as it is.
        if (getArguments() != null
                && getArguments().containsKey("bundle_key_fragment_title")
                && getArguments().getString("bundle_key_fragment_title") != null
                && !getArguments().getString("bundle_key_fragment_title").isEmpty()
        ) {
            Common.setCustomTitle(
                    getActivity(), getArguments().getString("bundle_key_fragment_title"), false
            );
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // restart a load interrupted by the last stop
        if (this.mReloadOnStart) {
            this.mReloadOnStart = false;
            if (this.mAmenityListTask == null) {
                this.mAmenityListTask = new ReservationAmenityListGetTask();
                this.mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling here keeps results from being applied after the fragment stops, because a
        // cancelled AsyncTask calls onCancelled instead of onPostExecute. A load stopped midway is
        // started again by onStart. Any exception is logged so super.onStop still runs.
        try {
            if (this.mAmenityListTask != null) {
                this.mAmenityListTask.cancel(true);
                if (this.mAmenityListTask.getStatus() != AsyncTask.Status.FINISHED) {
                    this.mReloadOnStart = true;
                    this.mAmenityListTask = null;
                }
            }
        } catch (final Exception exception) {
            Common.logException(exception);
        }

        super.onStop();
    }

    // endregion

    // region ASYNC TASKS

    private class ReservationAmenityListGetTask extends AsyncTask<Void, Void, Void> {
        private final ConciergeReservationAmenityListGetWs mWebService = new ConciergeReservationAmenityListGetWs();

        @Override
        protected void onPreExecute() {
            if (ConciergeReservationStepOneFragment.this.getView() != null) {
                ConciergeReservationStepOneFragment.this.getView()
                        .announceForAccessibility(getString(R.string.loading_content));
            }

            // The progress dialog appears only for loads not started by pull-to-refresh, since
            // that gesture already shows its own indicator.
            if (!ConciergeReservationStepOneFragment.this.mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(ConciergeReservationStepOneFragment.this.getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                // Runs off the main thread; results stay inside mWebService until onPostExecute
                // reads them.
                this.mWebService.getReservationAmenityList(getActivity());
            } catch (final RentCafeResidentException exception) {
                this.mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            } catch (final RentCafeCertificateException exception) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (final Exception exception) {
                Common.logException(exception);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // With no view the task stops here, before it touches the lists or the adapter.
                if (ConciergeReservationStepOneFragment.this.getView() != null) {
                    ConciergeReservationStepOneFragment.this.getView()
                            .announceForAccessibility(getString(R.string.loading_finished));
                } else {
                    return;
                }

                ConciergeReservationStepOneFragment.this.mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(ConciergeReservationStepOneFragment.this.getActivity());

                // Clearing first means every error path below leaves an empty list once the
                // adapter is notified.
                ConciergeReservationStepOneFragment.this.mAmenities.clear();

                // A timeout logs the user out instead of showing any data.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(ConciergeReservationStepOneFragment.this.getActivity());
                } else {
                    // A non-empty error message counts as failure unless it contains the
                    // no-resources text; that case falls through like a success, and the screen
                    // shows whatever amenities the service returned.
                    if (this.mWebService.getErrorMessage().length() > 0 && !this.mWebService.getErrorMessage().contains("No Resources exist for given input values.")) {
                        onAsyncTaskFailed(this.mWebService.getErrorMessage());
                    } else {
                        ConciergeReservationStepOneFragment.this.mAmenities.addAll(this.mWebService.getAmenities());

                        ConciergeReservationStepOneFragment.this.mOverbookReasons.clear();
                        ConciergeReservationStepOneFragment.this.mOverbookReasons.addAll(this.mWebService.getOverbookReasons());

                        if (ConciergeReservationStepOneFragment.this.getView() != null) {
                            final BottomMenuBar bottomNav = ConciergeReservationStepOneFragment.this.getView()
                                    .findViewById(R.id.bmb_fragment_concierge_reservation_step_one);
                            // The bottom bar is shown only for a non-empty custom narrative and
                            // hidden otherwise, so a refresh that loses the narrative also hides
                            // the bar.
                            if (this.mWebService.getCustomNarrative() != null
                                    && this.mWebService.getCustomNarrative().length() > 0) {

                                bottomNav.setVisibility(View.VISIBLE);
                                bottomNav.setNarrativeText(Formatter.formatCustomNarrative(this.mWebService.getCustomNarrative()));
                            } else {
                                bottomNav.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The adapter is notified on every path, including errors, so the cleared list is
                // always reflected on screen.
                if (ConciergeReservationStepOneFragment.this.mRecyclerView.getAdapter() != null) {
                    ConciergeReservationStepOneFragment.this.mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                if (ConciergeReservationStepOneFragment.this.getActivity() != null &&
                        !ConciergeReservationStepOneFragment.this.getActivity().isFinishing()) {

                    // Lets the activity rebuild its options menu after the data changes, unless it
                    // is already finishing.
                    ConciergeReservationStepOneFragment.this.getActivity().invalidateOptionsMenu();
                }
            } catch (final Exception exception) {
                Common.logException(exception);
                // An exception while applying results goes through the same cleanup as a reported
                // error.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Does nothing once the fragment is detached, since getActivity and getString
                // below need an attached fragment.
                if (!ConciergeReservationStepOneFragment.this.isAdded()) {
                    return;
                }

                Common.hideProgressDialog(ConciergeReservationStepOneFragment.this.getActivity());

                // A certificate error shows a dialog whose callback starts a new load task. Every
                // other cancellation, including one triggered by onStop or by a refresh, takes the
                // failure path, with the saved message when there is one.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common
                            .getInvalidCertificateAlertDialog(
                                    ConciergeReservationStepOneFragment.this.getActivity(),
                                    () -> {
                                        ConciergeReservationStepOneFragment.this.mAmenityListTask = new ReservationAmenityListGetTask();
                                        ConciergeReservationStepOneFragment.this.mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                            )
                            .show();
                } else {
                    onAsyncTaskFailed(this.mWebService.getErrorMessage().length() > 0
                            ? this.mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                }
            } catch (final Exception exception) {
                Common.logException(exception);
            }
        }

        /**
         * Stops the refresh indicator, hides the progress dialog and, for the current task while
         * the fragment is resumed, shows the error message, but only while the fragment still has
         * a view; any exception is logged.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (ConciergeReservationStepOneFragment.this.getView() != null) {
                    ConciergeReservationStepOneFragment.this.mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(ConciergeReservationStepOneFragment.this.getActivity());
                    if (ConciergeReservationStepOneFragment.this.isResumed()
                            && ConciergeReservationStepOneFragment.this.mAmenityListTask == this
                            && errorMessage != null && !errorMessage.isEmpty()) {
                        Toast.makeText(ConciergeReservationStepOneFragment.this.getContext(),
                                errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (final Exception exception) {
                Common.logException(exception);
            }
        }
    }

    // endregion

    private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            // Each row is a bare full-width LinearLayout; the Holder constructor adds the actual
            // Button to it.
            final LinearLayout layout = new LinearLayout(getContext());

            final LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            );
            layout.setLayoutParams(layoutParams);

            return new Holder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewAdapter.Holder holder, final int position) {
            // The position indexes mAmenities directly, so that list must never change without a
            // matching notify call.
            final ReservationAmenity amenity = mAmenities.get(position);
            holder.mButton.setText(amenity.getAmenityName());

            // When Common.IS_QA is set, each row button gets a content description formatted with
            // its position.
            if (Common.IS_QA) {
                holder.mButton.setContentDescription(String.format(
                        getString(R.string.acc_id_general_list_cell_title), position
                ));
            }

            // The listener captures this row's amenity and is replaced whenever the holder is
            // rebound to another position.
            holder.mButton.setOnClickListener(view -> {
                // Navigation happens only inside BlankActivity, whose content container is the
                // replace target.
                if (!(getActivity() instanceof BlankActivity)) {
                    return;
                }

                // Marks the tapped button as selected before the fragment is replaced.
                view.setSelected(true);

                final FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.container_activity_blank_content,
                        ConciergeReservationOptionsFragment.newInstance(amenity, mOverbookReasons));
                transaction.addToBackStack(null);
                transaction.commit();
            });
        }

        @Override
        public int getItemCount() {
            // Equals the size of mAmenities, so the list stays empty until a load succeeds.
            return mAmenities.size();
        }

        private class Holder extends RecyclerView.ViewHolder {
            /**
             * Created once per holder and reused across rebinds; only its text, content
             * description and click listener change per position.
             */
            Button mButton;

            Holder(final LinearLayout container) {
                super(container);

                this.mButton = new Button(getActivity());
                this.mButton.setBackground(ContextCompat.getDrawable(
                        getActivity(), R.drawable.background_border_solid_gray
                ));
                this.mButton.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3));
                this.mButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                this.mButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                this.mButton.setSelected(false);

                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The fixed height from the large button dimension overrides the WRAP_CONTENT
                // given above.
                layoutParams.height = (int) getResources().getDimension(R.dimen.button_height_large);
                final int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                // Margins go on the left, top and right but not the bottom, so consecutive rows
                // are spaced by the top margin alone.
                layoutParams.setMargins(padding, padding, padding, 0);

                container.addView(this.mButton, layoutParams);
            }
        }
    }
}
