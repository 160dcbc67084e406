/*
 * Lets a resident pick when a concierge amenity reservation starts and ends, after loading the
 * open time slots for that reservation from a web service. Each onStart launches a background task
 * that fills the shared slot list, sets cost, deposit, approval and reservation mode on the shared
 * Reservation, then refreshes the grid and calls updateUI. Daily amenities show fixed check-in and
 * check-out times with a Next button that derives start and end calendars; other amenities show a
 * two-column grid of slot buttons. Either path writes the dates into the Reservation and replaces
 * this fragment with a review or payment fragment chosen by the reservation mode. updateUI reads
 * the fragment's view, so it only runs after onCreateView has built it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationAvailableTime;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationQuestion;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationAvailableTimeGetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Reservation read in onCreate is changed in place by the fetch task and by the click
 * handlers, and that same object is passed to the next fragment, so every step of this screen
 * shares one instance.
 */
public class ConciergeReservationTimeFragment extends Fragment
{
    private static final String BUNDLE_KEY_AMENITY = "bundle_key_passed_amenity";
    /**
     * Key under which newInstance stores the Reservation and onCreate reads it back.
     */
    final static String BUNDLE_KEY_RESERVATION = "bundle_key_passed_reservation";

    /**
     * Slots from the latest usable fetch; the adapter reads this list directly for its count and
     * items, so it is cleared and refilled in place and followed by notifyDataSetChanged rather
     * than reassigned.
     */
    private final ArrayList<ReservationAvailableTime> mAvailableTimeSlots = new ArrayList<>();

    private Reservation mReservation;

    private RecyclerView mRecyclerView;
    private TextView mEmptyLabel;

    /**
     * The task currently in flight, or null after onStop; onCancelled compares itself with this
     * field to decide whether its error still belongs to the visible screen.
     */
    private ReservationAvailableTimeListTask mAvailableTimeTask;

    /**
     * Serializes the reservation into the fragment arguments so it is restored together with the
     * fragment.
     */
    public static ConciergeReservationTimeFragment newInstance(final Reservation reservation)
    {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_RESERVATION, reservation);

        final ConciergeReservationTimeFragment fragment = new ConciergeReservationTimeFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing argument falls back to an empty Reservation, so the reservation itself is
        // never null in the methods below.
        if ((getArguments() != null) && (getArguments().containsKey(BUNDLE_KEY_RESERVATION)))
        {
            mReservation = (Reservation)getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        if (mReservation == null)
        {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_concierge_reservation_time, container, false);

        mEmptyLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_step_two_no_time);

        mRecyclerView = view.findViewById(R.id.recycler_fragment_reservation_step_two_view);
        mRecyclerView.setAdapter(new ViewAdapter());
        // Two columns; the parity of the position in onBindViewHolder decides which side of a cell
        // gets a right margin.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Enables onCreateOptionsMenu, which inflates the menu carrying the close action handled
        // in onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Draws the state for the current slot list before the fetch started in onStart has
        // returned.
        updateUI();

        // Fills the activity header with a step indicator: an existing PaymentStepView as first
        // child is reused, a header holding some other view is left alone because view stays null,
        // and an empty header gets a new indicator with three step labels.
        final RelativeLayout layout = getActivity().findViewById(R.id.container_activity_blank_header);
        if (layout != null)
        {
            PaymentStepView view = null;
            if (layout.getChildCount() > 0)
            {
                if (layout.getChildAt(0) instanceof PaymentStepView)
                {
                    view = (PaymentStepView)layout.getChildAt(0);
                }
            }
            else
            {
                view = new PaymentStepView(getContext());
                view.setLabels(new String[]{
                        getString(R.string.concierge_reservation_amenity).toUpperCase(),
                        getString(R.string.concierge_reservation_options),
                        getString(R.string.concierge_reservation_verify)
                });
                layout.removeAllViews();
                layout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                view.setPadding(padding, padding, padding, padding);
            }

            if (view != null)
            {
                // Index 1 marks the second of the three labels as the current step.
                view.setSelectedIndex(1);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Cancels any earlier task so only one fetch runs; replacing the field also makes the old
        // task's onCancelled skip its error dialog.
        if (mAvailableTimeTask != null)
        {
            mAvailableTimeTask.cancel(true);
        }

        mAvailableTimeTask = new ReservationAvailableTimeListTask();
        // The thread pool executor runs this fetch alongside other AsyncTasks instead of queueing
        // it behind them on the default serial executor.
        mAvailableTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop()
    {
        try
        {
            // Cancelling and clearing the field here means a late onCancelled finds
            // mAvailableTimeTask is not itself and shows no dialog on a stopped screen.
            if (mAvailableTimeTask != null)
            {
                mAvailableTimeTask.cancel(true);
                mAvailableTimeTask = null;
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // Supplies the menu that holds the action_close item.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Up navigation behaves like the back button and returns to the previous step on the back
        // stack.
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_close)
        {
            // Close asks for confirmation first and then finishes the whole activity, leaving the
            // reservation flow.
            Common.showConfirmCancelDialog(getContext(), v -> getActivity().finish());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses between the daily layout and the slot grid from the amenity's daily flag and the
     * slot count. In the daily branch the slot count only decides whether booking is possible; the
     * times shown come from the amenity's daily start and end strings, not from the slots.
     */
    private void updateUI()
    {
        final View containerDateTime = getView().findViewById(R.id.container_fragment_concierge_reservation_step_two_daily);
        final View containerCalendarTime = getView().findViewById(R.id.container_fragment_concierge_reservation_step_two_non_daily);
        final TextView checkInDate = getView().findViewById(R.id.lbl_fragment_reservation_step_two_check_in);
        final TextView checkOutDate = getView().findViewById(R.id.lbl_fragment_reservation_step_two_check_out);
        final Button button = getView().findViewById(R.id.btn_fragment_reservation_step_two_next);

        if (mReservation.getAmenity().isDaily())
        {
            containerCalendarTime.setVisibility(View.GONE);

            if (mAvailableTimeSlots.size() > 0)
            {
                mEmptyLabel.setVisibility(View.GONE);
                containerDateTime.setVisibility(View.VISIBLE);

                checkInDate.setVisibility(View.VISIBLE);
                checkOutDate.setVisibility(View.VISIBLE);

                checkInDate.setText(getString(R.string.concierge_reservation_check_in) + " " + mReservation.getAmenity().getDailyStartTime());
                checkOutDate.setText(getString(R.string.concierge_reservation_check_out) + " " + mReservation.getAmenity().getDailyEndTime());

                button.setAlpha(1);
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
                // mutate gives this button its own drawable state, so the tint does not spread to
                // other views sharing the same background resource.
                button.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
                // Converts the amenity's daily times into calendars on the reservation's start
                // date, stores them, then navigates to the next step.
                button.setOnClickListener(v -> {
                    if ((mReservation != null) && (mReservation.getAmenity() != null))
                    {
                        if (mReservation.getAmenity().isDaily())
                        {
                            if (mAvailableTimeSlots.size() > 0)
                            {
                                // A time string without "AM" or "am" is treated as PM.
                                final boolean isStartTimeAM = mReservation.getAmenity().getDailyStartTime().contains("AM") || mReservation.getAmenity().getDailyStartTime().contains("am");
                                final boolean isEndTimeAM = mReservation.getAmenity().getDailyEndTime().contains("AM") || mReservation.getAmenity().getDailyEndTime().contains("am");
                                // Times are read as hour, colon, two-digit minute, then meridiem:
                                // "9:05 AM" splits into "9" and "05 AM", whose first two
                                // characters give minute 5.
                                int startHourTrue = Integer.parseInt(mReservation.getAmenity().getDailyStartTime().split(":")[0]);
                                final int startHour = startHourTrue;
                                final int endHourTrue = Integer.parseInt(mReservation.getAmenity().getDailyEndTime().split(":")[0]);
                                int endHour = endHourTrue;

                                // modifiedHour is the 24-hour form used only for the ordering test
                                // below, while startHourTrue is the value handed to Calendar.HOUR;
                                // "10:30 PM" gives modifiedHour 22 and startHourTrue 10.
                                int modifiedHour = Integer.parseInt(mReservation.getAmenity().getDailyStartTime().split(":")[0]);
                                int startMinute = Integer.parseInt(mReservation.getAmenity().getDailyStartTime().split(":")[1].substring(0, 2));
                                if (isStartTimeAM)
                                {
                                    // If 12 AM then convert to 0.
                                    if (modifiedHour == 12)
                                    {
                                        modifiedHour = 0;
                                    }
                                }
                                else
                                {
                                    // If 12 PM then no change, If before then convert to 24 HR format.
                                    if (modifiedHour != 12)
                                    {
                                        modifiedHour = modifiedHour + 12;
                                    }
                                }
                                // Calendar.HOUR runs from 0 to 11, so an hour of 12 in either half
                                // becomes 0 and AM_PM supplies the half: "12:15 PM" is stored as
                                // hour 0 PM, which is 12:15.
                                if (startHour == 12)
                                {
                                    startHourTrue = 0;
                                }

                                // The end time gets the same two forms: modifiedEndHour in 24-hour
                                // terms for comparison, and endHour in the 0 to 11 range for
                                // Calendar.HOUR.
                                int modifiedEndHour = endHourTrue;
                                int endMinute = Integer.parseInt(mReservation.getAmenity().getDailyEndTime().split(":")[1].substring(0, 2));
                                if (isEndTimeAM)
                                {
                                    // If 12 AM then convert to 0.
                                    if (modifiedEndHour == 12)
                                    {
                                        modifiedEndHour = 0;
                                        endHour = 0;
                                    }
                                }
                                else
                                {
                                    // If 12 PM then no change, If before then convert to 24 HR format.
                                    if (modifiedEndHour != 12)
                                    {
                                        modifiedEndHour = modifiedEndHour + 12;
                                    }
                                }
                                if (endHourTrue == 12)
                                {
                                    endHour = 0;
                                }

                                // The start calendar begins at the current moment and has its
                                // minute, hour, half, year and day of year replaced, which puts it
                                // on the reservation start date at the daily start time.
                                Calendar calendarReserveStart = Calendar.getInstance(TimeZone.getDefault());
                                calendarReserveStart.set(Calendar.MINUTE, startMinute);
                                calendarReserveStart.set(Calendar.HOUR, startHourTrue);
                                calendarReserveStart.set(Calendar.AM_PM, isStartTimeAM ? Calendar.AM : Calendar.PM);
                                calendarReserveStart.set(Calendar.YEAR, mReservation.getReservationStartDate().get(Calendar.YEAR));

                                int dayOfYear = mReservation.getReservationStartDate().get(Calendar.DAY_OF_YEAR);
                                calendarReserveStart.set(Calendar.DAY_OF_YEAR, mReservation.getReservationStartDate().get(Calendar.DAY_OF_YEAR));

                                dayOfYear = calendarReserveStart.get(Calendar.DAY_OF_YEAR);
                                // Duration is in minutes, so only whole days are added: 2880
                                // minutes puts the end two days after the start day. Calendar is
                                // lenient by default, so a day of year past the year's last day
                                // rolls into the next year.
                                dayOfYear = dayOfYear + (mReservation.getDuration() / (60 * 24));
                                Calendar calendarReserveEnd = Calendar.getInstance();
                                calendarReserveEnd.set(Calendar.YEAR, calendarReserveStart.get(Calendar.YEAR));
                                calendarReserveEnd.set(Calendar.DAY_OF_YEAR, dayOfYear);
                                calendarReserveEnd.set(Calendar.HOUR, endHour);
                                calendarReserveEnd.set(Calendar.MINUTE, endMinute);
                                calendarReserveEnd.set(Calendar.AM_PM, isEndTimeAM ? Calendar.AM : Calendar.PM);

                                // When the end clock time is later in the day than the start (AM
                                // start with PM end, a later hour, or the same hour with a later
                                // minute), one day is taken off the end and put back if that
                                // places it before the start. For 9:00 AM to 5:00 PM with 1440
                                // minutes the end moves from next day 5 PM to the same day 5 PM;
                                // for 3:00 PM to 11:00 AM it stays next day 11 AM.
                                if (((isStartTimeAM) && (!isEndTimeAM)) ||
                                    (modifiedHour < modifiedEndHour) ||
                                    ((modifiedHour == modifiedEndHour) && (startMinute < endMinute)))
                                {
                                    calendarReserveEnd.add(Calendar.DATE, -1);
                                    if (calendarReserveStart.getTimeInMillis() > calendarReserveEnd.getTimeInMillis())
                                    {
                                        calendarReserveEnd.add(Calendar.DATE, 1);
                                    }
                                }

                                mReservation.setStartDate(calendarReserveStart);
                                mReservation.setEndDate(calendarReserveEnd);
                            }
                        }
                    }

                    // Navigation happens only inside BlankActivity; reserve-only opens the review
                    // fragment, reserve-and-pay the payment fragment, and the unnamed back-stack
                    // entry lets back return to this step.
                    if (getActivity() instanceof BlankActivity)
                    {
                        final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                        if (mReservation.getReservationMode().equals(Reservation.ReservationMode.ReserveOnly))
                        {
                            fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationNewReviewFragment.newInstance(mReservation));
                        }
                        else if (mReservation.getReservationMode().equals(Reservation.ReservationMode.ReserveAndPay))
                        {
                            fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationNewPaymentFragment.newInstance(mReservation));
                        }

                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
            }
            else
            {
                // Without slots a daily amenity cannot be booked, so the times and the Next button
                // are hidden and the empty label is shown instead.
                mEmptyLabel.setVisibility(View.VISIBLE);
                containerDateTime.setVisibility(View.GONE);

                checkInDate.setVisibility(View.GONE);
                checkOutDate.setVisibility(View.GONE);

                button.setEnabled(false);
                button.setVisibility(View.GONE);
            }
        }
        else
        {
            // Non-daily amenities show the slot grid, or the empty label when the list is empty.
            containerDateTime.setVisibility(View.GONE);
            containerCalendarTime.setVisibility((mAvailableTimeSlots.size() == 0) ? View.GONE : View.VISIBLE);
            mEmptyLabel.setVisibility((mAvailableTimeSlots.size() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Breaks a minute count into weeks, days, hours and minutes by successive division and
     * remainder, appending only non-zero units with singular or plural labels from resources. For
     * 11610 it gives 1 week (10080), 1 day (1440), 1 hour and 30 minutes, each followed by a
     * space, so the text ends in a space; 0 gives an empty string.
     */
    private String getStringForMinuteDuration(int minuteDuration)
    {
        StringBuilder stringBuilder = new StringBuilder();

        int weeks = minuteDuration / (60 * 24 * 7);
        minuteDuration = minuteDuration % (60 * 24 * 7);
        int days = minuteDuration / (60 * 24);
        minuteDuration = minuteDuration % (60 * 24);
        int hours = minuteDuration / 60;
        minuteDuration = minuteDuration % 60;
        int minutes = minuteDuration;

        if (weeks > 0)
        {
            stringBuilder.append(weeks).append(" ").append(weeks > 1 ? getString(R.string.concierge_reservation_weeks) : getString(R.string.concierge_reservation_week)).append(" ");
        }

        if (days > 0)
        {
            stringBuilder.append(days).append(" ").append(days > 1 ? getString(R.string.concierge_reservation_days) : getString(R.string.concierge_reservation_day)).append(" ");
        }

        if (hours > 0)
        {
            stringBuilder.append(hours).append(" ").append(hours > 1 ? getString(R.string.concierge_reservation_hours) : getString(R.string.concierge_reservation_hour)).append(" ");
        }

        if (minutes > 0)
        {
            stringBuilder.append(minutes).append(" ").append(minutes > 1 ? getString(R.string.concierge_reservation_minutes) : getString(R.string.concierge_reservation_minute)).append(" ");
        }

        return stringBuilder.toString();
    }

    /**
     * Binds each entry of mAvailableTimeSlots to a button showing its start and end; a tap records
     * that range on the reservation and moves to the next step.
     */
    private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Holder>
    {
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Each cell is a LinearLayout wrapper and the Holder adds the real Button to it, which
            // is why the button's layout params can be cast to LinearLayout.LayoutParams when
            // binding.
            final LinearLayout container = new LinearLayout(getContext());
            container.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new Holder(container);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position)
        {
            final ReservationAvailableTime availableTime = mAvailableTimeSlots.get(position);

            // The end is a new Calendar set from the slot's start instant plus the reservation
            // duration, so adding minutes leaves the slot's own calendar unchanged; 10:00 with 90
            // minutes shows 10:00 - 11:30.
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(availableTime.getTime().getTime());
            endTime.add(Calendar.MINUTE, mReservation.getDuration());

            final Calendar selectedTime = availableTime.getTime();

            holder.button.setText(Formatter.fromCalendarToString(selectedTime, Formatter.getLocalizedTimeFormatPattern(getActivity())) + " - " + Formatter.fromCalendarToString(endTime, Formatter.getLocalizedTimeFormatPattern(getActivity())));

            if (Common.IS_QA)
            {
                // In QA builds the position is formatted into the content description so each slot
                // button can be found by its index.
                holder.button.setContentDescription(String.format(getString(R.string.acc_id_concierge_reservation_new_available_time_title), position));
            }

            final int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.button.getLayoutParams();
            params.height = (int)getResources().getDimension(R.dimen.button_height_large);
            // Even positions form the left column with no right margin and odd positions the right
            // column with one, so the gutter between columns is a single padding: position 0 gets
            // left and top padding only, position 1 gets left, top and right.
            params.setMargins(padding, padding, (position % 2 == 1) ? padding : 0, 0);
            holder.button.setLayoutParams(params);

            holder.button.setOnClickListener(v -> {
                if ((mReservation != null) && (mReservation.getAmenity() != null))
                {
                    // An overbookable amenity needs an overbook reason before a slot is taken;
                    // without one the dialog appears and the reservation is not changed.
                    if (mReservation.getAmenity().isOverbookable() && ((mReservation.getOverbookReason() == null) || (mReservation.getOverbookReason().length() == 0)))
                    {
                        Common.createInformationDialog(getActivity(), getString(R.string.required_field), getString(R.string.concierge_reservation_overbook));
                        return;
                    }

                    // The dates are stored before any waitlist prompt, so cancelling that prompt
                    // still leaves the chosen slot on the reservation.
                    v.setSelected(true);
                    mReservation.setStartDate(selectedTime);
                    mReservation.setEndDate(endTime);

                    // A waitlist slot proceeds only after the user confirms the warning dialog,
                    // whose positive action runs the same navigation as an open slot.
                    if (availableTime.isIsWaitlist())
                    {
                        Common.createWarningDialog(getActivity(), "",
                                                   getString(R.string.concierge_reservation_unavailable),
                                                   getString(R.string.label_continue),
                                                   getString(android.R.string.cancel),
                                                   (dialog, which) ->
                                                   {
                                                       if (getActivity() instanceof BlankActivity)
                                                       {
                                                           final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                                                           if (mReservation.getReservationMode().equals(Reservation.ReservationMode.ReserveOnly))
                                                           {
                                                               fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationNewReviewFragment.newInstance(mReservation));
                                                               // Unlike the daily path, these transactions name
                                                               // their back-stack entry after the target step.
                                                               fragmentTransaction.addToBackStack("concierge_reservation_new_review");
                                                           }
                                                           else if (mReservation.getReservationMode().equals(Reservation.ReservationMode.ReserveAndPay))
                                                           {
                                                               fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationNewPaymentFragment.newInstance(mReservation));
                                                               fragmentTransaction.addToBackStack("concierge_reservation_new_payment");
                                                           }

                                                           fragmentTransaction.commit();
                                                       }
                                                   },
                                                   (dialog, which) -> dialog.dismiss());
                    }
                    else
                    {
                        if (getActivity() instanceof BlankActivity)
                        {
                            final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                            if (mReservation.getReservationMode().equals(Reservation.ReservationMode.ReserveOnly))
                            {
                                fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationNewReviewFragment.newInstance(mReservation));
                                fragmentTransaction.addToBackStack("concierge_reservation_new_review");
                            }
                            else if (mReservation.getReservationMode().equals(Reservation.ReservationMode.ReserveAndPay))
                            {
                                fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationNewPaymentFragment.newInstance(mReservation));
                                fragmentTransaction.addToBackStack("concierge_reservation_new_payment");
                            }

                            fragmentTransaction.commit();
                        }
                    }
                }
                else
                {
                    // Without a reservation or amenity the tap only shows a general try-again
                    // message.
                    Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general_try_again));
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return mAvailableTimeSlots.size();
        }

        /**
         * Creates one styled Button per cell, starting unselected; onBindViewHolder later sets its
         * height and margins for each position.
         */
        private class Holder extends RecyclerView.ViewHolder
        {
            private final Button button;

            Holder(@NonNull LinearLayout view)
            {
                super(view);

                button = new Button(getContext());
                button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_border_solid_gray));
                button.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                button.setSelected(false);

                final int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding, padding, 0, 0);

                view.addView(button, params);
            }
        }
    }

    /**
     * Fetches the available slots and pricing for mReservation. An exception in the background
     * step cancels the task, which routes the outcome to onCancelled instead of onPostExecute.
     */
    private class ReservationAvailableTimeListTask extends AsyncTask<Void, Void, Void>
    {
        private final ConciergeReservationAvailableTimeGetWs mWebService = new ConciergeReservationAvailableTimeGetWs();

        @Override
        protected void onPreExecute()
        {
            // Announces loading for accessibility and shows a progress dialog for the duration of
            // the fetch.
            if (getView() != null)
            {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }

            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... answers)
        {
            try
            {
                // The reservation is handed to the web service before the call, and the
                // reservation's showWaitlist value is passed along with it.
                mWebService.setReservation(mReservation);
                mWebService.getReservationAvailableTimeList(getActivity(), mReservation.showWaitlist());
            }
            catch (RentCafeResidentException ex)
            {
                // Each failure is stored on the web service object before cancelling, so
                // onCancelled can read the message or the certificate code from it; any other
                // exception is only logged and leaves no message.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void answers)
        {
            try
            {
                // A fragment whose view is gone has nothing to update, so the result is dropped
                // before any UI or reservation change.
                if (getView() == null)
                {
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));

                Common.hideProgressDialog(getActivity());

                // A timeout ends the session through timeoutLogout and applies no slot or
                // reservation data.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if ((mWebService.getErrorMessage() != null) &&
                        (mWebService.getErrorMessage().toLowerCase().contains("reservation must be at least") ||
                         mWebService.getErrorMessage().toLowerCase().contains("reservation cannot be more than") ||
                         mWebService.getErrorMessage().toLowerCase().contains("reservation is denied due to the maximum occupancy limit") ||
                         mWebService.getErrorMessage().toLowerCase().contains("you are not permitted to reserve this amenity") ||
                         mWebService.getErrorMessage().toLowerCase().contains("you are not allowed to reserve this amenity") ||
                         mWebService.getErrorMessage().toLowerCase().contains("resident cannot reserve this resource type") ||
                         (mWebService.getErrorMessage().equalsIgnoreCase(getString(R.string.concierge_reservation_no_available)))))
                {
                    // Messages matching these server rules, or the no-available text, are shown to
                    // the user and empty the slot list, so updateUI then shows the empty state.
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());

                    mAvailableTimeSlots.clear();
                }
                else if ((mWebService.getErrorMessage() == null) || (mWebService.getErrorMessage().length() == 0) || mWebService.getErrorMessage().toLowerCase().contains("no available time"))
                {
                    // No message, an empty one or a "no available time" one counts as a usable
                    // answer: the slots are replaced and cost, deposit and flags are copied onto
                    // the reservation. Any other message leaves both the list and the reservation
                    // as they were.
                    mAvailableTimeSlots.clear();
                    mAvailableTimeSlots.addAll(mWebService.getAvailableTime());

                    mReservation.setDeposit(mWebService.getDeposit());
                    mReservation.setCost(mWebService.getCost());
                    // Cost, deposit and hold flags only apply to a new reservation, one with id 0;
                    // for an existing reservation they are forced to false.
                    mReservation.setIsCostRequired((mReservation.getReservationId() == 0) && mWebService.isCostRequired());
                    mReservation.setIsDepositRequired((mReservation.getReservationId() == 0) && mWebService.isDepositRequired());
                    mReservation.setIsDepositHeld((mReservation.getReservationId() == 0) && mWebService.isDepositHeld());

                    mReservation.setIsApprovalRequired(mWebService.isApprovalRequired());
                    mReservation.setCustomStatus(mWebService.getCustomStatus());

                    // Payment is needed for a new reservation with a required positive cost, or a
                    // required positive deposit that is not held. Cost 0 with a required deposit
                    // of 50 that is held gives false, so the mode becomes reserve-only.
                    boolean isPaymentRequired = (mReservation.getReservationId() == 0) && ((mReservation.isCostRequired() && (mReservation.getCost() > 0)) || (mReservation.isDepositRequired() && (mReservation.getDeposit() > 0) && (!mReservation.isDepositHeld())));
                    // With an auto-deny questionnaire, the first answered question whose answer
                    // differs from its allowed answer, ignoring case, clears cost and deposit and
                    // forces reserve-only; unanswered questions and those with no allowed answer
                    // are skipped.
                    if ((mReservation.getReservationId() == 0) && (mReservation.getQuestionnaireId() > 0) && mReservation.isQuestionnaireAutoDeny() && (mReservation.getQuestionnaires() != null) && (mReservation.getQuestionnaires().size() > 0))
                    {
                        for (ReservationQuestion question : mReservation.getQuestionnaires())
                        {
                            if ((question.getAllowedAnswer() != null) && (question.getAllowedAnswer().length() > 0) &&
                                (question.getAnswer() != null) && (question.getAnswer().length() > 0) &&
                                (!question.getAllowedAnswer().equalsIgnoreCase(question.getAnswer())))
                            {
                                isPaymentRequired = false;
                                mReservation.setIsCostRequired(false);
                                mReservation.setIsDepositRequired(false);
                                mReservation.setCost(0);
                                mReservation.setDeposit(0);
                                break;
                            }
                        }
                    }

                    // The mode written here decides which fragment both click paths open next.
                    mReservation.setReservationMode(isPaymentRequired ? Reservation.ReservationMode.ReserveAndPay : Reservation.ReservationMode.ReserveOnly);
                }

                // Refreshes the grid from the updated list before updateUI toggles the containers
                // around it.
                if (mRecyclerView.getAdapter() != null)
                {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                updateUI();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                // A failure while applying the result is logged and the progress dialog is still
                // hidden, so the screen is not left behind the dialog.
                Common.hideProgressDialog(getActivity());
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // isAdded guards the dialogs below, which need an attached activity.
                if (isAdded())
                {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        // A certificate error offers a retry that starts a fresh task and stores
                        // it as the current one.
                        Common.getInvalidCertificateAlertDialog(getActivity(),
                                                                () -> {
                                                                    mAvailableTimeTask = new ReservationAvailableTimeListTask();
                                                                    mAvailableTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                }).show();
                    }
                    else
                    {
                        Common.hideProgressDialog(getActivity());

                        // A task cancelled by onStop or replaced by a newer one shows no error.
                        if ((mAvailableTimeTask == this) && (mWebService.getErrorMessage() != null) && (mWebService.getErrorMessage().length() > 0))
                        {
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Failures while showing these dialogs are printed rather than passed on.
                ex.printStackTrace();
            }
        }
    }
}
