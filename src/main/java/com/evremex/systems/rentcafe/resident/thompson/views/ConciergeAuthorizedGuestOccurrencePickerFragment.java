/*
 * Shows a full-screen dialog that edits how an AuthorizedGuest's visits recur, in weekly, monthly
 * or yearly mode. onCreate reads the guest and the mode from the arguments, and onViewCreated
 * binds the views and the submit button. onResume then runs the setup for the chosen mode. Every
 * listener writes the user's choices straight into the shared mEditedGuest, so nothing is copied
 * until submit. Weekly mode toggles day flags through a RecyclerView; monthly and yearly modes
 * offer two IconActionPicker alternatives, and a check image marks the one in force. Submit closes
 * the dialog and passes the guest to the target fragment when it is a
 * ConciergeAuthorizedGuestEditFragment.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionPicker;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.util.ArrayList;
import java.util.Arrays;

public class ConciergeAuthorizedGuestOccurrencePickerFragment extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String BUNDLE_ID_EDITED_GUEST = "bundle_id_edited_guest";
    private static final String BUNDLE_ID_RECURRENCE_MODE = "bundle_id_recurrence_mode";

    /**
     * These values are also the RecyclerView view type, because getItemViewType returns
     * mFragmentMode for every row.
     */
    static final int MODE_WEEKLY = 1;
    static final int MODE_MONTHLY = 2;
    static final int MODE_YEARLY = 3;

    private RecyclerView mRecyclerView;
    /**
     * Day names for weekly mode. Index 0 to 6 is matched to Monday to Sunday by isDaySet and by
     * the toggle in onBindViewHolder, so the day_of_week_full array must keep that order.
     */
    private ArrayList<String> mDaysOfTheWeek = new ArrayList<>();
    private IconActionPicker mOptionOnePicker;
    private IconActionPicker mOptionTwoPicker;
    private LinearLayout mOtherSection;
    private ImageView mCheckImgOne;
    private ImageView mCheckImgTwo;

    /**
     * The guest that every picker listener and the weekly toggle change in place; this same
     * instance is handed to the target fragment on submit.
     */
    private AuthorizedGuest mEditedGuest;
    /**
     * Holds one of the MODE_ constants, taken from the arguments; onResume and the adapter read it
     * to choose the layout and the row count.
     */
    private Integer mFragmentMode;

    /**
     * Stores the guest as a Serializable and the mode as an int, so both come back in onCreate,
     * including after the fragment is recreated. A mode other than the three constants makes
     * onResume's default branch do nothing.
     */
    public static ConciergeAuthorizedGuestOccurrencePickerFragment newInstance(AuthorizedGuest guest, int mode) {
        Bundle args = new Bundle();

        args.putSerializable(BUNDLE_ID_EDITED_GUEST, guest);
        args.putInt(BUNDLE_ID_RECURRENCE_MODE, mode);

        ConciergeAuthorizedGuestOccurrencePickerFragment fragment = new ConciergeAuthorizedGuestOccurrencePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor so the framework can recreate the fragment; all its state comes
     * from the arguments.
     */
    public ConciergeAuthorizedGuestOccurrencePickerFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key leaves that field null.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_ID_EDITED_GUEST)) {
                mEditedGuest = (AuthorizedGuest) getArguments().getSerializable(BUNDLE_ID_EDITED_GUEST);
            }
            if (getArguments().containsKey(BUNDLE_ID_RECURRENCE_MODE)) {
                mFragmentMode = getArguments().getInt(BUNDLE_ID_RECURRENCE_MODE);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window exists only after super.onCreateDialog, so the full-screen size is set here.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_concierge_authorized_guest_occurence_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.recycler_fragment_occurrence_picker);
        mOtherSection = view.findViewById(R.id.section_fragment_occurrence_picker_other);
        mOptionOnePicker = view.findViewById(R.id.iap_fragment_occurrence_picker_option_one);
        mOptionTwoPicker = view.findViewById(R.id.iap_fragment_occurrence_picker_option_two);
        mCheckImgOne = view.findViewById(R.id.img_fragment_occurrence_picker_option_one);
        mCheckImgTwo = view.findViewById(R.id.img_fragment_occurrence_picker_option_two);

        // Both check images are tinted with the secondary color; only their visibility changes
        // later.
        mCheckImgOne.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        mCheckImgTwo.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        Button submit = view.findViewById(R.id.btn_fragment_occurrence_picker_submit);
        // mutate() gives this button its own drawable state, so the tint does not reach other
        // views that share the same background drawable.
        submit.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary),
                PorterDuff.Mode.SRC_IN);
        submit.setOnClickListener(v -> {
            // After dismissing, the title goes back to the add-guest text when the guest is null
            // or has id 0, and to the guest text otherwise. The edited guest is then returned
            // through updateEditedGuest.
            dismiss();
            if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeAuthorizedGuestEditFragment) {
                Common.setCustomTitle(getActivity(), getString(
                        mEditedGuest == null || mEditedGuest.getGuestId() == 0 ? R.string.concierge_guest_add : R.string.concierge_guest));
                ((ConciergeAuthorizedGuestEditFragment)getTargetFragment()).updateEditedGuest(mEditedGuest);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the chosen setup is rebuilt from the guest's current
        // values each time the dialog comes back into view.
        switch (mFragmentMode) {
            case MODE_WEEKLY:
                setUpForWeekly();
                break;
            case MODE_MONTHLY:
                setUpForMonthly();
                break;
            case MODE_YEARLY:
                setUpForYearly();
                break;
            default:
                break;
        }
    }

    private void setUpForWeekly() {
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest_recurring_weekly_title));

        // The adapter is attached before the day list is filled, so notifyDataSetChanged below
        // makes it pick up the seven names.
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(new ViewAdapter());

        // The list is replaced, not cleared, so repeated resumes do not stack duplicate day names.
        mDaysOfTheWeek = new ArrayList<>();
        mDaysOfTheWeek.addAll(Arrays.asList(getResources().getStringArray(R.array.day_of_week_full)));
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Only the weekly view type gets a holder, since weekly is the only mode that shows
            // this list.
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater;

            if (viewType == MODE_WEEKLY) {
                inflater = LayoutInflater.from(getActivity());
                holder = new WeeklyHolder(inflater.inflate(R.layout.list_item_weekly, parent, false));
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == MODE_WEEKLY) {
                final WeeklyHolder weeklyHolder = (WeeklyHolder) holder;
                // INVISIBLE rather than GONE keeps each row's layout the same whether its day is
                // selected or not.
                weeklyHolder.getIconView().setVisibility(isDaySet(position) ? View.VISIBLE : View.INVISIBLE);
                weeklyHolder.getIconView().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                weeklyHolder.getTextView().setText(mDaysOfTheWeek.get(position));
                weeklyHolder.getTextView().setOnClickListener(view -> {
                    // Each flag becomes (position == index) XOR its old value, so only the tapped
                    // day flips and the other six stay the same. For example, tapping position 2
                    // with Wednesday false sets Wednesday to true ^ false = true, while Monday
                    // gets false ^ old, which is unchanged.
                    if (position >= 0  && position < mDaysOfTheWeek.size()) {
                        mEditedGuest.setMondaySelected(position == 0 ^ mEditedGuest.isMondaySelected());
                        mEditedGuest.setTuesdaySelected(position == 1 ^ mEditedGuest.isTuesdaySelected());
                        mEditedGuest.setWednesdaySelected(position == 2 ^ mEditedGuest.isWednesdaySelected());
                        mEditedGuest.setThursdaySelected(position == 3 ^ mEditedGuest.isThursdaySelected());
                        mEditedGuest.setFridaySelected(position == 4 ^ mEditedGuest.isFridaySelected());
                        mEditedGuest.setSaturdaySelected(position == 5 ^ mEditedGuest.isSaturdaySelected());
                        mEditedGuest.setSundaySelected(position == 6 ^ mEditedGuest.isSundaySelected());
                    }

                    // Attaching the current adapter again makes the list rebind its rows, so each
                    // check icon reflects the new flags.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    mRecyclerView.setAdapter(adapter);
                });
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;

            // Weekly mode shows one row per day name, monthly mode reports 2, and any other mode
            // reports 0.
            if (mFragmentMode == MODE_WEEKLY)  {
                count = mDaysOfTheWeek.size();
            } else if (mFragmentMode == MODE_MONTHLY) {
                count = 2;
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            return mFragmentMode;
        }

        /**
         * Caches the title and icon views of one weekly row so binding does not look them up
         * again.
         */
        class WeeklyHolder extends RecyclerView.ViewHolder {
            private TextView mTextView;
            private ImageView mIconView;

            TextView getTextView() {
                return mTextView;
            }

            ImageView getIconView() {
                return mIconView;
            }

            WeeklyHolder(View view) {
                super(view);

                mTextView = view.findViewById(R.id.lbl_list_item_weekly_title);
                mIconView = view.findViewById(R.id.img_list_item_weekly_icon);
            }
        }
    }

    private void setUpForMonthly() {
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest_recurring_monthly_title));
        // Monthly mode uses the two picker sections and does not show the weekly list.
        mOtherSection.setVisibility(View.VISIBLE);

        // Option one gets a single column of day-of-month ordinals, which is why its listener
        // needs only selectedOptions[0].
        mOptionOnePicker.setPickerMode(0);

        final ArrayList<String> daysOfMonth = new ArrayList<>();
        int day = 1;
        // Builds 31 entries for days 1 to 31, so index i holds day i + 1. The listener recovers
        // the number with indexOf + 1; for example, the entry for day 5 sits at index 4 and gives
        // 5.
        while (day < 32) {
            daysOfMonth.add(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), day++));
        }

        mOptionOnePicker.setPickerOptions(0, daysOfMonth);
        mOptionOnePicker.setOnPickerSelectedListener((view, selectedOptions, pickerOptionsId) -> {
            if (selectedOptions.length > 0 && selectedOptions[0] != null) {
                // The occurrence is set before the checks are refreshed, so image one is shown for
                // the day-of-month choice.
                mEditedGuest.setOccurrence(0);
                setMonthlyCheckVisibility();
                mEditedGuest.setDayOfMonth(daysOfMonth.indexOf(selectedOptions[0]) + 1);
                mOptionOnePicker.setText(selectedOptions[0] + " " + getString(R.string.of_the_month));
            }
        });

        final ArrayList<String> weekNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.concierge_guest_recurring_week_of_month)));
        final ArrayList<String> days = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.day_of_week_full)));
        final ArrayList<String> abbrDays = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.day_of_week_abbr)));

        // Option two has two columns, week of month and weekday, and its listener needs both to be
        // selected.
        mOptionTwoPicker.setPickerMode(1);
        mOptionTwoPicker.setPickerOptions(0, weekNames);
        mOptionTwoPicker.setPickerOptions(1, days);
        mOptionTwoPicker.setOnPickerSelectedListener((view, selectedOptions, pickerOptionsId) -> {
            if (selectedOptions.length > 1 && selectedOptions[0] != null && selectedOptions[1] != null) {
                mEditedGuest.setOccurrence(1);
                setMonthlyCheckVisibility();
                // The week name is stored as a 1-based index. The weekday is stored as its
                // abbreviation, found at the same index as the full name, so day_of_week_full and
                // day_of_week_abbr must list the days in the same order.
                mEditedGuest.setWeekDayOfMonth(weekNames.indexOf(selectedOptions[0]) + 1);
                mEditedGuest.setWeekDay(abbrDays.get(days.indexOf(selectedOptions[1])));
                mOptionTwoPicker.setText(selectedOptions[0] + " " + selectedOptions[1] + " " + getString(R.string.of_the_month));
            }
        });

        // Selecting the initial options fires the listeners, so the stored occurrence is restored afterwards
        int occurrence = mEditedGuest.getOccurrence();
        mOptionOnePicker.setTitle(getString(R.string.concierge_guest_recurring_option_1));
        // The stored day is 1-based and the picker index is 0-based, so 1 is subtracted.
        mOptionOnePicker.selectOption(new Integer[]{mEditedGuest.getDayOfMonth() - 1});

        mOptionTwoPicker.setTitle(getString(R.string.concierge_guest_recurring_option_2));
        // If the stored weekday abbreviation is not in the list, indexOf returns -1, and the first
        // weekday is selected instead.
        int pos = abbrDays.indexOf(mEditedGuest.getWeekDay());
        mOptionTwoPicker.selectOption(new Integer[]{mEditedGuest.getWeekDayOfMonth() - 1, pos < 0 ? 0 : pos});

        mEditedGuest.setOccurrence(occurrence);
        // The checks are refreshed after the restore, because the listeners above may have
        // switched them.
        setMonthlyCheckVisibility();
    }

    private void setUpForYearly() {
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest_recurring_yearly_title));
        mOtherSection.setVisibility(View.VISIBLE);

        // In yearly mode option one has two columns, day of month and full month name.
        mOptionOnePicker.setPickerMode(1);
        final ArrayList<String> daysOfMonth = new ArrayList<>();
        int day = 1;
        while (day < 32) {
            daysOfMonth.add(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), day++));
        }
        mOptionOnePicker.setPickerOptions(0, daysOfMonth);

        final ArrayList<String> monthNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.month_of_year)));
        mOptionOnePicker.setPickerOptions(1, monthNames);
        mOptionOnePicker.setTitle(getString(R.string.concierge_guest_recurring_option_1));

        final ArrayList<String> days = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.day_of_week_full)));
        final ArrayList<String> abbrDays = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.day_of_week_abbr)));

        final ArrayList<String> weekNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.concierge_guest_recurring_week_of_month)));
        final ArrayList<String> monthAbbrNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.month_of_year_abbr)));
        // Option two has three columns: week of month, weekday and month abbreviation.
        mOptionTwoPicker.setPickerMode(2);
        mOptionTwoPicker.setTitle(getString(R.string.concierge_guest_recurring_option_2));

        mOptionTwoPicker.setPickerOptions(0, weekNames);
        mOptionTwoPicker.setPickerOptions(1, days);
        mOptionTwoPicker.setPickerOptions(2, monthAbbrNames);

        mOptionOnePicker.setOnPickerSelectedListener((view, selectedOptions, pickerOptionsId) -> {
            if (selectedOptions != null && selectedOptions.length > 1 && selectedOptions[0] != null && selectedOptions[1] != null) {
                mEditedGuest.setYearPattern(0);
                mEditedGuest.setYearDayOfMonth(daysOfMonth.indexOf(selectedOptions[0]) + 1);
                // Both yearly alternatives write the same monthOfYear field, so the listener that
                // fires last sets the month.
                mEditedGuest.setMonthOfYear(monthNames.indexOf(selectedOptions[1]) + 1);
                mOptionOnePicker.setText(selectedOptions[0] + " " + getString(R.string.of) + " " + selectedOptions[1]);
                setYearlyCheckVisibility();
            }
        });

        mOptionTwoPicker.setOnPickerSelectedListener((view, selectedOptions, pickerOptionsId) -> {
            if (selectedOptions != null && selectedOptions.length > 2 && selectedOptions[0] != null && selectedOptions[1] != null && selectedOptions[2] != null) {
                mEditedGuest.setYearPattern(1);
                mEditedGuest.setYearWeekOfMonth(weekNames.indexOf(selectedOptions[0]) + 1);
                // As in monthly mode, the weekday is stored as the abbreviation at the same index
                // as the full name.
                mEditedGuest.setYearDayOfWeek(abbrDays.get(days.indexOf(selectedOptions[1])));
                mEditedGuest.setMonthOfYear(monthAbbrNames.indexOf(selectedOptions[2]) + 1);
                // The label shows the full month name, found through the abbreviation's index, so
                // month_of_year and month_of_year_abbr must share one order.
                mOptionTwoPicker.setText(selectedOptions[0] + " " + selectedOptions[1] + " " + getString(R.string.of)
                        + " " + monthNames.get(monthAbbrNames.indexOf(selectedOptions[2])));
                setYearlyCheckVisibility();
            }
        });

        // Selecting the initial options fires the listeners, so the stored pattern is restored afterwards
        int year_pattern = mEditedGuest.getYearPattern();
        // If selecting the stored day and month throws, the first entry of each column is selected
        // instead.
        try {
            mOptionOnePicker.selectOption(new Integer[]{mEditedGuest.getYearDayOfMonth() - 1, mEditedGuest.getMonthOfYear() - 1});
        } catch (Exception e) {
            mOptionOnePicker.selectOption(new Integer[]{0, 0});
        }
        try {
            // Unlike monthly mode, the weekday index is not clamped here, so an unknown
            // abbreviation is passed as -1; any exception falls back to the catch block.
            mOptionTwoPicker.selectOption(new Integer[]{
                    mEditedGuest.getYearWeekOfMonth() - 1, abbrDays.indexOf(mEditedGuest.getYearDayOfWeek()), mEditedGuest.getMonthOfYear() - 1});
        } catch (Exception e) {
            // The fallback selection fires the listener, so the month chosen by the first picker
            // is kept.
            int month_of_year = mEditedGuest.getMonthOfYear();
            mOptionTwoPicker.selectOption(new Integer[]{0, 0, 0});
            mEditedGuest.setMonthOfYear(month_of_year);
        }

        // The listeners fired during the initial selections overwrote the pattern, so the saved
        // value is put back before the checks are refreshed.
        mEditedGuest.setYearPattern(year_pattern);
        setYearlyCheckVisibility();
    }

    /**
     * Exactly one check image is visible: image one for occurrence 0, image two for any other
     * value.
     */
    private void setMonthlyCheckVisibility() {
        mCheckImgOne.setVisibility(mEditedGuest.getOccurrence() == 0 ?  View.VISIBLE : View.INVISIBLE);
        mCheckImgTwo.setVisibility(mEditedGuest.getOccurrence() == 0 ?  View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Works the same way as the monthly checks, but keyed on the year pattern: 0 shows image one,
     * any other value shows image two.
     */
    private void setYearlyCheckVisibility() {
        mCheckImgOne.setVisibility(mEditedGuest.getYearPattern() == 0 ?  View.VISIBLE : View.INVISIBLE);
        mCheckImgTwo.setVisibility(mEditedGuest.getYearPattern() == 0 ?  View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Maps index 0 to 6 onto Monday to Sunday, in the same order the toggle uses; any other index
     * returns false.
     */
    private boolean isDaySet(int index) {
        boolean isSet = false;

        switch (index) {
            case 0:
                isSet = mEditedGuest.isMondaySelected();
                break;
            case 1:
                isSet = mEditedGuest.isTuesdaySelected();
                break;
            case 2:
                isSet = mEditedGuest.isWednesdaySelected();
                break;
            case 3:
                isSet = mEditedGuest.isThursdaySelected();
                break;
            case 4:
                isSet = mEditedGuest.isFridaySelected();
                break;
            case 5:
                isSet = mEditedGuest.isSaturdaySelected();
                break;
            case 6:
                isSet = mEditedGuest.isSundaySelected();
                break;
        }

        return isSet;
    }
}
