/*
 * Shows the resident's concierge reservations in a list that can be searched by text and filtered
 * by status, and lets the resident open one reservation or start a new booking. A background task
 * fetches the reservations through the web service into mReservations. The search filter and the
 * status dropdown each rebuild mReservationsFiltered from that list, and the adapter reads only
 * mReservationsFiltered. refreshList is called from onStart, from onActivityCreated and after a
 * create-reservation result, and it cancels any running fetch before starting a new one. Detail
 * fragments opened from a row report a payment, edit or cancel through the callbacks here; these
 * set a flag and pop the back stack, so the list reloads when this view is rebuilt.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationListGetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Each detail fragment opened from a row gets this fragment as its target fragment, and the pay
 * and edit callbacks below are what it offers back.
 */
public class ConciergeReservationsFragment extends Fragment
        implements Common.ConciergeReservationPayCallback, ConciergeReservationFragment.ConciergeReservationEditCallback {

    public static final String FRAGMENT_NAME = "concierge_reservation_list";
    /**
     * Matched in onActivityResult; only a result that carries this code reloads the list.
     */
    private static final int INTENT_REQUEST_CODE_CREATE_RESERVATION = 400;

    /**
     * Full result of the last successful fetch. It is cleared at the start of every onPostExecute
     * and is the source that both the text filter and the status dropdown read from.
     */
    private final ArrayList<Reservation> mReservations = new ArrayList<>();
    /**
     * Rows the adapter actually shows. The status dropdown, the text search and a new fetch each
     * replace it wholesale, so whichever of them ran last decides what is visible; the two filters
     * never combine.
     */
    private final ArrayList<Reservation> mReservationsFiltered = new ArrayList<>();
    private ReservationAdapter mConciergeReservationListAdapter;
    /**
     * The fetch in flight, if any; kept so refreshList and onStop can cancel it.
     */
    private ReservationListGetTask mListGetTask;
    /**
     * Shared by the fetch and the status filter, each of which sets its own message; the message
     * after a fetch differs from the one after an empty filter.
     */
    private TextView mEmptyView;

    /**
     * Set by all three child callbacks so that onActivityCreated reloads the list when this view
     * is rebuilt after the back stack is popped.
     */
    private boolean mDidMakePayment = false;
    private boolean mDidCreateNewReservation = false;
    /**
     * Last status chosen in the dropdown. It is used only to preselect that option when the
     * dropdown opens again; a fresh fetch shows every reservation without reapplying it.
     */
    private Common.ReservationFilterBy mFilterBy = Common.ReservationFilterBy.All;

    public static ConciergeReservationsFragment newInstance() {

        return new ConciergeReservationsFragment();
    } /* newInstance */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);

        Slide slide = new Slide();
        // START is resolved against the current layout direction, so the page slides out to the
        // left in left-to-right layouts and to the right in right-to-left ones.
        slide.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
        slide.setDuration(300);
        setExitTransition(slide);
    } /* onCreate */

    @Override
    @UiThread
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_concierge_reservations, container, false);

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refresh_fragment_concierge_reservations);
        // Pull-to-refresh reruns the fetch; onPreExecute sees that the spinner is already showing
        // and leaves the current list on screen.
        refreshLayout.setOnRefreshListener(this::refreshList);

        mEmptyView = fragmentView.findViewById(R.id.lbl_fragment_concierge_reservations_no_reservation);

        mConciergeReservationListAdapter = new ReservationAdapter();

        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.list_fragment_concierge_reservations);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        // The adapter is bound once here and reads the fragment's lists directly, so every later
        // change only has to call notifyDataSetChanged.
        recyclerView.setAdapter(mConciergeReservationListAdapter);

        View addButton = fragmentView.findViewById(R.id.btn_fragment_concierge_reservations_add);
        addButton.setContentDescription(getString(R.string.concierge_reservation_add));
        addButton.setOnClickListener(v -> onAddReservationButtonClicked());

        EditText searchBox = (EditText) fragmentView.findViewById(R.id.txt_fragment_concierge_reservations_search);
        // Each keystroke refilters the full list by amenity name or status. Filtering runs
        // asynchronously, and publishResults replaces the shown rows when it finishes.
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mConciergeReservationListAdapter != null) {
                    mConciergeReservationListAdapter.getFilter().filter(s.toString());
                } /* if */
            } /* onTextChanged */

            @Override
            public void afterTextChanged(Editable s) {
                /* ignore */
            } /* afterTextChanged */

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* ignore */
            } /* beforeTextChanged */
        });

        return fragmentView;
    } /* onCreateView */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Reloads when a child fragment reported a change or nothing has been loaded yet. The
        // flags are cleared first so a later rebuild does not reload again. onStart also calls
        // refreshList, and the cancel-and-restart in refreshList keeps only one fetch alive.
        if (mDidCreateNewReservation || mDidMakePayment || mReservations.isEmpty()) {
            mDidMakePayment = false;
            mDidCreateNewReservation = false;
            refreshList();
        } /* if */
    } /* onActivityCreated */

    @Override
    public void onStart() {
        super.onStart();

        refreshList();
    } /* onStart */

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so that returning to the screen still goes through the app's
        // inactivity check.
        Common.checkUserInactivity(getActivity());

        // A non-empty title passed in the arguments takes priority; a missing, null or empty one
        // falls back to the default history title.
        if (getArguments() != null
                && getArguments().containsKey("bundle_key_fragment_title")
                && getArguments().getString("bundle_key_fragment_title") != null
                && !getArguments().getString("bundle_key_fragment_title").isEmpty()
        ) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_reservation_history));
        } /* if-else */

        // Hides the host activity's header container if the activity has one; the lookup returns
        // null when it does not.
        if (getView() != null && getActivity() != null) {
            View headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);
            if (headerContainer != null) {
                headerContainer.setVisibility(View.GONE);
            } /* if */
        } /* if */

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    } /* onResume */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code other than OK or CANCELED shows a general error and skips the reload. A
        // cancelled create flow still falls through and reloads the list.
        if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } /* if */

            return;
        } /* if */

        if (requestCode == INTENT_REQUEST_CODE_CREATE_RESERVATION) {
            refreshList();
        } /* if */
    } /* onActivityResult */

    @Override
    public void onStop() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no view updates
        // run after the fragment has stopped.
        try {
            if (mListGetTask != null) {
                mListGetTask.cancel(true);
                mListGetTask = null;
            } /* if */

        } catch (Exception e) {
            Common.logException(e);
        } /* catch */

        super.onStop();
    } /* onStop */

    @UiThread
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort, menu);
    } /* onCreateOptionsMenu */

    @UiThread
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item except sort, including any items the host activity may have added to
        // the same menu.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_sort) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            } /* if-else */
        } /* for */
    } /* onPrepareOptionsMenu */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            } /* if */

            return true;

        } else if (item.getItemId() == R.id.action_sort) {
            // The dropdown is never added to a layout; it is kept hidden and used only to show its
            // options dialog.
            IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setVisibility(View.GONE);
            dropDown.setTitle(getString(R.string.filter_by));
            dropDown.setOptions(new ArrayList<>(Arrays.asList(
                                                              getString(R.string.concierge_reservation_filter_all),
                                                              getString(R.string.concierge_reservation_filter_applied),
                                                              getString(R.string.concierge_reservation_filter_approved),
                                                              getString(R.string.concierge_reservation_filter_confirmed),
                                                              getString(R.string.concierge_reservation_filter_completed),
                                                              getString(R.string.concierge_reservation_filter_canceled),
                                                              getString(R.string.concierge_reservation_filter_denied),
                                                              getString(R.string.concierge_reservation_filter_waitlist)
            )));
            // Rebuilds the shown rows from the full list and discards any text-search result.
            // "All" copies every reservation. Any other option keeps only reservations whose
            // status text equals the chosen label, ignoring case: if the label reads Approved, a
            // status of APPROVED is kept but "Approved pending" is not. A reservation with a null
            // status is never kept.
            dropDown.setOnOptionSelectedListener((view, option, position) -> {
                mReservationsFiltered.clear();
                if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_all))) {
                    mFilterBy = Common.ReservationFilterBy.All;
                    mReservationsFiltered.addAll(mReservations);
                    //noinspection deprecation
                    item.getIcon().setTint(getResources().getColor(R.color.c_text_color_base));
                } else {
                    //noinspection deprecation
                    item.getIcon().setTint(getResources().getColor(R.color.tertiary));
                    // mFilterBy only remembers the choice; the rows are picked by comparing
                    // against the option text further down, not by this value.
                    if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_applied))) {
                        mFilterBy = Common.ReservationFilterBy.Applied;
                    } else if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_approved))) {
                        mFilterBy = Common.ReservationFilterBy.Approved;
                    } else if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_confirmed))) {
                        mFilterBy = Common.ReservationFilterBy.Confirmed;
                    } else if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_completed))) {
                        mFilterBy = Common.ReservationFilterBy.Completed;
                    } else if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_canceled))) {
                        mFilterBy = Common.ReservationFilterBy.Canceled;
                    } else if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_denied))) {
                        mFilterBy = Common.ReservationFilterBy.Denied;
                    } else if (option.equalsIgnoreCase(getString(R.string.concierge_reservation_filter_waitlist))) {
                        mFilterBy = Common.ReservationFilterBy.Waitlist;
                    } /* if-else */

                    for (Reservation reservation : mReservations) {
                        if (reservation.getStatus() != null && reservation.getStatus().equalsIgnoreCase(option)) {
                            mReservationsFiltered.add(reservation);
                        } /* if */
                    } /* for */
                } /* if-else */

                // An empty result shows the filter-specific empty text rather than the
                // no-reservations text used after a fetch.
                if (mReservationsFiltered.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(getString(R.string.concierge_reservation_filter_empty));
                } else {
                    mEmptyView.setVisibility(View.GONE);
                } /* if-else */

                if (mConciergeReservationListAdapter != null) {
                    mConciergeReservationListAdapter.notifyDataSetChanged();
                } /* if */
            });

            // Maps the remembered choice back to its label so the dialog opens with the current
            // filter already selected.
            String selectedFilterOption = "";
            switch (mFilterBy) {
                case All:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_all);
                    break;
                case Applied:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_applied);
                    break;
                case Approved:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_approved);
                    break;
                case Confirmed:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_confirmed);
                    break;
                case Completed:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_completed);
                    break;
                case Canceled:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_canceled);
                    break;
                case Denied:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_denied);
                    break;
                case Waitlist:
                    selectedFilterOption = getString(R.string.concierge_reservation_filter_waitlist);
                    break;
            } /* switch */

            dropDown.selectOption(selectedFilterOption);
            dropDown.showOptionsDialog();
        } /* if-else */

        // Both the sort branch and any unhandled item reach the superclass call; only the home
        // branch returns true directly.
        return super.onOptionsItemSelected(item);
    } /* onOptionsItemSelected */

    private void onAddReservationButtonClicked() {
        // The new-reservation flow starts only while the view exists and the host is a
        // BlankActivity.
        if (getView() != null && getActivity() != null && getActivity() instanceof BlankActivity) {
            onRevealAnimationCompleted();
        } /* if */
    } /* onAddReservationButtonClicked */

    private void onRevealAnimationCompleted() {
        // Starts another BlankActivity and tells it, through extras, which fragment to begin with,
        // which title to show and which resident profile to use. The request code brings the
        // result back to onActivityResult, which reloads the list.
        Intent intent = new Intent(getActivity(), BlankActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
        extras.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
        extras.putString("bundle_key_fragment_title", getString(R.string.concierge_reservation));
        intent.putExtras(extras);
        startActivityForResult(intent, INTENT_REQUEST_CODE_CREATE_RESERVATION);
        // Replaces the default activity transition with a fade.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    } /* onRevealAnimationCompleted */

    private void refreshList() {
        // Cancelling the previous task first means only the newest fetch can fill the lists; the
        // old task ends in onCancelled instead.
        if (mListGetTask != null) {
            mListGetTask.cancel(true);
        } /* if */

        mListGetTask = new ReservationListGetTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } /* refreshList */

    /* ConciergeReservationPayCallback begin */
    @Override
    public void onReservationPaid() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry and
        // returns to this list; the flag then makes onActivityCreated reload it.
        mDidMakePayment = true;

        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } /* if */
    } /* onReservationPaid */
    /* ConciergeReservationPayCallback end */

    /* ConciergeReservationEditCallback begin */

    @Override
    public void onReservationCanceled() {
        // Sets the same flag as a payment, so a cancellation also triggers a reload when this list
        // returns.
        mDidMakePayment = true;

        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } /* if */
    } /* onReservationCanceled */

    @Override
    public void onReservationEdited() {
        // An edit likewise sets the reload flag and returns to the list.
        mDidMakePayment = true;

        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } /* if */
    } /* onReservationEdited */

    /* ConciergeReservationEditCallback end */

    /* ReservationAdapter begin */
    private class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ReservationViewHolder> implements Filterable {

        /**
         * Created lazily by getFilter and reused for every keystroke.
         */
        private Filter mFilter;

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {

            // Counts the filtered rows, not the full fetch, so the list size follows whichever
            // filter ran last.
            return mReservationsFiltered.size();
        } /* getItemCount */

        @Override
        @NonNull
        public ReservationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.list_item_simple, parent, false);

            return new ReservationViewHolder(itemView);
        } /* onCreateViewHolder */

        /**
         * Called by RecyclerView to display the data at the specified position. This method should
         * update the contents of the {@link ConciergeReservationsFragment.ReservationAdapter.ReservationViewHolder#mItemView} to reflect the item at the given
         * position.
         * <p>
         * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
         * again if the position of the item changes in the data set unless the item itself is
         * invalidated or the new position cannot be determined. For this reason, you should only
         * use the <code>position</code> parameter while acquiring the related data item inside
         * this method and should not keep a copy of it. If you need the position of an item later
         * on (e.g. in a click listener), use {@link RecyclerView.ViewHolder#getAdapterPosition()} which will
         * have the updated adapter position.
         * <p>
         * Override {@link #onBindViewHolder(RecyclerView.ViewHolder, int, java.util.List)} instead if Adapter can
         * handle efficient partial bind.
         *
         * @param holder   The ViewHolder which should be updated to represent the contents of the
         *                 item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        @Override
        public void onBindViewHolder(@NonNull ReservationViewHolder holder, int position) {
            // The resident profile supplies the property time zone used for the header date; it is
            // fetched again for every bound row.
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            Reservation reservation = mReservationsFiltered.get(position);
            // Position 0 has no row above it, so it always shows a date header.
            Reservation priorReservation = null;
            if (position > 0) {
                priorReservation = mReservationsFiltered.get(position - 1);
            } /* if */

            // The header is hidden when this row starts on the same calendar day as the row above,
            // comparing both day-of-year and year. For example, two rows that start on day 45 of
            // the same year share one header, shown on the first. Grouping therefore follows the
            // order in which the web service returned the list.
            boolean isSameDay = reservation != null
                                && priorReservation != null
                                && reservation.getReservationStartDate().get(Calendar.DAY_OF_YEAR) == priorReservation.getReservationStartDate().get(Calendar.DAY_OF_YEAR)
                                && reservation.getReservationStartDate().get(Calendar.YEAR) == priorReservation.getReservationStartDate().get(Calendar.YEAR);
            holder.getHeader().setVisibility(isSameDay ? View.GONE : View.VISIBLE);
            holder.getHeader().setText(Formatter.fromCalendarToString(reservation != null ? reservation.getReservationStartDate() : null, Formatter.getLocalizedLongDateFormatPattern(getActivity()), residentProfile.getPropertyTimeZone()));

            holder.getTitle().setText(reservation != null ? reservation.getAmenityName() : "");

            // In QA builds, each cell's title and detail get an accessibility id formatted with
            // the row position. This replaces the unnumbered id set in the holder constructor.
            if (Common.IS_QA) {
                holder.getTitle().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetail().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            } /* if */

            // Whole-hour times use a shorter pattern: a 9:00 start uses "ha" and a 9:30 start uses
            // "h:mma". When the day-month-year setting applies, both cases become "H:mm", so the
            // minutes always show.
            String hourOnlyFormat = "ha";
            if (Formatter.useDMYForDateFormat(getActivity())) {
                hourOnlyFormat = "H:mm";
            } /* if */

            String amenityHourMinuteFormat = "h:mma";
            if (Formatter.useDMYForDateFormat(getActivity())) {
                amenityHourMinuteFormat = "H:mm";
            } /* if */

            // The minute test is made separately for the start and the end, so a single row can
            // mix the two patterns, for example a 9:00 start with a 10:30 end.
            String startTime = Formatter.fromCalendarToString(reservation != null ? reservation.getReservationStartDate() : null,
                                                              reservation != null && reservation.getReservationStartDate().get(Calendar.MINUTE) == 0 ? hourOnlyFormat : amenityHourMinuteFormat);
            String endTime = Formatter.fromCalendarToString(reservation != null ? reservation.getReservationEndDate() : null,
                                                            reservation != null && reservation.getReservationEndDate().get(Calendar.MINUTE) == 0 ? hourOnlyFormat : amenityHourMinuteFormat);
            // The detail text is the status on one line, followed by "start - end" on the next.
            String detail = startTime + " - " + endTime;
            if (reservation != null) {
                detail = reservation.getStatus() + "\n" + detail;
            } /* if */

            SpannableString spanDetail = new SpannableString(detail);
            if (spanDetail.length() > 0 && detail.contains(startTime + " - " + endTime)) {
                spanDetail.setSpan(new RelativeSizeSpan(1f), detail.indexOf(startTime + " - " + endTime), detail.indexOf(startTime + " - " + endTime) + (startTime + " - " + endTime).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } /* if */
            holder.getDetail().setText(spanDetail);

            // A click replaces the content container with a detail fragment for this row's
            // reservation and adds it to the back stack, so back returns here. This fragment is
            // set as its target so the detail fragment can reach this list's callbacks.
            holder.getItemView().setOnClickListener((view) -> {
                ConciergeReservationFragment conciergeReservationFragment = ConciergeReservationFragment.newInstance(reservation);
                conciergeReservationFragment.setTargetFragment(ConciergeReservationsFragment.this, 0);

                FragmentManager fragmentManager = ConciergeReservationsFragment.this.getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, conciergeReservationFragment, "concierge_reservation");
                transaction.addToBackStack("concierge_reservation");
                transaction.commit();
            });
        } /* onBindViewHolder */

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ReservationFilter();
            } /* if */

            return mFilter;
        } /* getFilter */

        /**
         * Looks up the row's views once per inflated row, so binding does not search the layout
         * again each time.
         */
        @SuppressWarnings("WeakerAccess")
        class ReservationViewHolder extends RecyclerView.ViewHolder {
            private View mItemView;
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;

            View getItemView() {
                return mItemView;
            } /* getItemView */

            TextView getHeader() {
                return mHeader;
            } /* getHeader */

            TextView getTitle() {
                return mTitle;
            } /* getTitle */

            TextView getDetail() {
                return mDetail;
            } /* getDetail */

            ReservationViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;

                mHeader = mItemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = mItemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = mItemView.findViewById(R.id.lbl_list_item_simple_detail);
                // The simple list item's separator is always hidden in this list.
                mItemView.findViewById(R.id.view_list_item_simple_separator).setVisibility(View.GONE);

                if (Common.IS_QA) {
                    mTitle.setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                    mDetail.setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
                } /* if */
            } /* ReservationViewHolder */
        } /* ReservationViewHolder */

        /**
         * Following android.widget.Filter, performFiltering runs off the UI thread and
         * publishResults runs on it.
         */
        private class ReservationFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults returnFilterResults = new FilterResults();

                // An empty or null query restores every fetched reservation. Otherwise the query
                // is trimmed and lower-cased, then matched as a substring of the amenity name or
                // the status; for example, the query " pool" matches an amenity named "Rooftop
                // Pool". The status dropdown choice is not reapplied here.
                if (constraint == null || constraint.length() == 0) {
                    returnFilterResults.values = mReservations;
                    returnFilterResults.count = mReservations.size();
                } else {
                    ArrayList<Reservation> reservationList = new ArrayList<>();
                    ArrayList<Reservation> source;
                    synchronized (mReservations) {
                        source = new ArrayList<>(mReservations);
                    } /* synchronized */
                    for (Reservation reservation : source) {
                        if (reservation.getAmenityName().toLowerCase().contains(constraint.toString().toLowerCase().trim())
                                || (reservation.getStatus() != null && reservation.getStatus().toLowerCase().contains(constraint.toString().toLowerCase().trim()))) {
                            reservationList.add(reservation);
                        } /* if */
                    } /* for */

                    returnFilterResults.values = reservationList;
                    returnFilterResults.count = reservationList.size();
                } /* if-else */

                return returnFilterResults;
            } /* performFiltering */

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Copies into the existing list instead of swapping references, because the
                // adapter always reads mReservationsFiltered. The results may be mReservations
                // itself, which is a separate object, so clearing the shown list first does not
                // empty the source.
                mReservationsFiltered.clear();
                mReservationsFiltered.addAll((ArrayList<Reservation>) results.values);
                notifyDataSetChanged();
            } /* publishResults */

        } /* ReservationFilter */

    } /* ReservationAdapter */
    /* ReservationAdapter end */

    /* ReservationListGetTask begin */
    private class ReservationListGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own web service instance, which holds the fetched reservations and any
         * error state read later in onPostExecute and onCancelled. Because an AsyncTask can run
         * only once, every fetch creates a new task.
         */
        private final ConciergeReservationListGetWs mWebService = new ConciergeReservationListGetWs();

        @Override
        @UiThread
        protected void onPreExecute() {
            // Announces loading for accessibility. During pull-to-refresh the current list stays
            // visible; otherwise the list is swapped for the progress bar and the empty text is
            // hidden.
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));

                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservations);
                if (!refreshLayout.isRefreshing()) {
                    getView().findViewById(R.id.list_fragment_concierge_reservations).setVisibility(View.GONE);
                    getView().findViewById(R.id.progressbar_fragment_concierge_reservations).setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                } /* if */
            } /* if */
        } /* onPreExecute */

        @Override
        @WorkerThread
        protected Void doInBackground(Void... params) {
            // Failures are recorded on the web service, and the task then cancels itself.
            // AsyncTask then calls onCancelled instead of onPostExecute, and only a certificate
            // error or a recorded error message is acted on there.
            try {
                mWebService.getReservationList(getActivity());

            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException e) {
                // The error code stored here is what onCancelled checks before it offers the
                // certificate dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);

            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            } /* catch */

            return null;
        } /* doInBackground */

        @Override
        @UiThread
        protected void onPostExecute(Void mVoid) {
            try {
                // The view can be gone if the fragment was torn down during the fetch; no views
                // are touched in that case.
                if (getView() == null) {
                    return;
                } /* if */

                getView().announceForAccessibility(getString(R.string.loading_finished));

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservations)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_reservations).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_reservations_error).setVisibility(View.GONE);

                // Both lists are cleared before the outcome is checked, so a reload that ends with
                // an error message leaves the list empty.
                synchronized (mReservations) {
                    mReservations.clear();
                } /* synchronized */
                mReservationsFiltered.clear();

                mWebService.getCustomNarrative();

                // A timeout logs the resident out. Otherwise, an empty error message counts as
                // success and the reservations are copied into both lists.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    synchronized (mReservations) {
                        mReservations.addAll(mWebService.getReservations());
                    } /* synchronized */
                    mReservationsFiltered.addAll(mWebService.getReservations());

                    // A successful but empty result hides the list and the error label and shows
                    // the no-reservations text.
                    if (mReservations.isEmpty()) {
                        getView().findViewById(R.id.list_fragment_concierge_reservations).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_error).setVisibility(View.GONE);

                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(getString(R.string.concierge_reservation_empty));
                    } else {
                        getView().findViewById(R.id.list_fragment_concierge_reservations).setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                    } /* if-else */

                } else {
                    // A non-empty error message from the web service is shown through the shared
                    // failure path.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } /* if */

                // Notified on every path so the adapter reflects the list whether it was cleared
                // or reloaded.
                if (mConciergeReservationListAdapter != null) {
                    mConciergeReservationListAdapter.notifyDataSetChanged();
                } /* if */

                // The menu is rebuilt after each load so onPrepareOptionsMenu runs again.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                } /* if */

            } catch (Exception e) {
                Common.logException(e);
                // Any exception while updating the views falls back to the general error text.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } /* catch */
        } /* onPostExecute */

        @Override
        @UiThread
        protected void onCancelled() {
            try {
                // A cancel from refreshList or onStop does not set a certificate error code, so
                // only a certificate failure shows the dialog, and only while the fragment is
                // attached. The dialog's action starts a fresh task and stores it in mListGetTask
                // so later refreshes can still cancel it. Another error is shown only for the
                // current task, so a task cancelled by refreshList or onStop shows none.
                if (isAdded() && mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                                                            () -> {
                                                                mListGetTask = new ReservationListGetTask();
                                                                mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            }).show();
                } else if (isAdded() && mListGetTask == this && !mWebService.getErrorMessage().isEmpty()) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } /* if-else */

            } catch (Exception e) {
                Common.logException(e);
            } /* catch */
        } /* onCancelled */

        @UiThread
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                // Nothing is updated once the view is gone.
                if (getView() == null) {
                    return;
                } /* if */

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservations)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_reservations).setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                // The error label appears only when the list view is hidden, as on a first load or
                // after an empty result. During a pull-to-refresh the list view stays visible, so
                // no message is shown there.
                if (getView().findViewById(R.id.list_fragment_concierge_reservations).getVisibility() == View.GONE) {
                    TextView errorLabelView = (TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservations_error);
                    errorLabelView.setVisibility(View.VISIBLE);
                    errorLabelView.setText(errorMessage);
                } /* if */

            } catch (Exception e) {
                Common.logException(e);
            } /* catch */
        } /* onAsyncTaskFailed */
    } /* ReservationListGetTask */
    /* ReservationListGetTask end */

}
