/*
 * Shows a horizontal, scrollable row of day cells and rebuilds every cell from mDays, mEventDates
 * and mSelectedDate whenever one of them changes. generateDays sets the days and keeps the
 * selection among them, setEventDates marks days in bold, and a tap stores the tapped day and
 * rebuilds before the listener is called. Days are matched by year and day of year only, so the
 * time of day never matters.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A horizontal strip of day cells (weekday above day number). One day is selected, today by
 * default; a tap selects another day and tells the listener. Days that have events are shown in
 * bold.
 */
public class ScrollingDateView extends HorizontalScrollView {

    /** Days shown when generateDays gets no days of its own: today and the ones after it. */
    private static final int DEFAULT_DAY_COUNT = 90;

    public interface OnDateSelectedListener {
        void onDateSelected(ScrollingDateView view);
    }

    private final LinearLayout mDaysContainer;
    private final ArrayList<Calendar> mDays = new ArrayList<>();
    private final ArrayList<Calendar> mEventDates = new ArrayList<>();
    /**
     * Field initialisers run after the superclass constructor and before the constructor body, so
     * this is set before generateDays first reads it.
     */
    private Calendar mSelectedDate = today();
    private OnDateSelectedListener mListener;

    public ScrollingDateView(Context context) {
        this(context, null);
    }

    public ScrollingDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Must exist before generateDays, whose buildCells fills it.
        mDaysContainer = new LinearLayout(context);
        mDaysContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mDaysContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        generateDays(new ArrayList<>());
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    /** The selected day at midnight; today until another day is picked. */
    public Calendar getSelectedDate() {
        // A clone, so changing the result cannot move the selection.
        return (Calendar) mSelectedDate.clone();
    }

    /** Shows the given days, or, when there are none, today and the days after it. */
    public void generateDays(ArrayList<Calendar> days) {
        mDays.clear();
        if (days == null || days.isEmpty()) {
            Calendar day = today();
            // Example: 90 days from today's midnight; add on DAY_OF_YEAR rolls over into the next
            // month or year.
            for (int i = 0; i < DEFAULT_DAY_COUNT; i++) {
                mDays.add((Calendar) day.clone());
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
        } else {
            for (Calendar c : days) {
                // Copies set to midnight, so the caller's Calendars are left unchanged.
                mDays.add(atMidnight(c));
            }
        }
        boolean selectedShown = false;
        for (Calendar c : mDays) {
            selectedShown |= sameDay(c, mSelectedDate);
        }
        // A selection not among the new days moves to the first one without calling the listener.
        // Example: today selected and the given days start tomorrow, so tomorrow becomes selected.
        if (!selectedShown) {
            mSelectedDate = (Calendar) mDays.get(0).clone();
        }
        buildCells();
    }

    /** Marks the days that have events. */
    public void setEventDates(ArrayList<Calendar> eventDates) {
        mEventDates.clear();
        if (eventDates != null) {
            // Kept with their time of day; sameDay ignores it.
            mEventDates.addAll(eventDates);
        }
        buildCells();
    }

    private void buildCells() {
        // Every cell is rebuilt on each call, so the cells always match mDays one to one.
        mDaysContainer.removeAllViews();
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        DateFormat full = DateFormat.getDateInstance(DateFormat.FULL);
        // 12dp at the sides, half that at top and bottom; at density 2 that is 24 and 12 pixels.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int selectedColor = ColorManager.getInstance().getColor(getContext(), R.color.secondary);

        for (final Calendar day : mDays) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(padding, padding / 2, padding, padding / 2);
            // Weekday above day number, e.g. "MON" over "5".
            cell.setText(weekday.format(day.getTime()).toUpperCase() + "\n" + day.get(Calendar.DAY_OF_MONTH));
            cell.setContentDescription(full.format(day.getTime()));
            boolean hasEvent = false;
            for (Calendar e : mEventDates) {
                hasEvent |= sameDay(e, day);
            }
            cell.setTypeface(null, hasEvent ? Typeface.BOLD : Typeface.NORMAL);
            boolean selected = sameDay(day, mSelectedDate);
            cell.setSelected(selected);
            if (selected) {
                cell.setTextColor(selectedColor);
            }
            cell.setOnClickListener(v -> {
                // A clone, so the selection is never the same object as an entry in mDays.
                mSelectedDate = (Calendar) day.clone();
                buildCells();
                if (mListener != null) {
                    mListener.onDateSelected(this);
                }
            });
            mDaysContainer.addView(cell);
        }
    }

    private static Calendar today() {
        return atMidnight(Calendar.getInstance());
    }

    private static Calendar atMidnight(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
