/*
 * Shows one authorized guest, fetched by id, as a read-only form, with an edit action that opens
 * ConciergeAuthorizedGuestEditFragment. The data is loaded in the background by GuestGetTask
 * through ConciergeAuthorizedGuestGetWs, and onAuthorizedGuestUpdated copies the result into the
 * views. A load starts in onActivityCreated, on a swipe refresh, in onStart when onStop
 * interrupted an unfinished load, and from the certificate retry dialog. Each new load first
 * cancels the task in mGuestGetTask, and onCancelled ignores tasks that are no longer current.
 * mHasCompletedAuthorizedGuestTask gates the edit menu item, and mDidEditAuthorizedGuest makes the
 * view reload once the edit screen is popped.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAuthorizedGuestGetWs;

import java.util.ArrayList;
import java.util.Locale;

public class ConciergeAuthorizedGuestFragment extends Fragment
        implements Common.OnBackClickListener, ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback {

    // Constants ///////////////////////////////////////////////////////////////////////////////////
    public static final String FRAGMENT_NAME = "concierge_authorized_guest";

    /**
     * Argument key for the guest id read in onCreate; the states list below uses its own key and
     * is stored only when non-empty.
     */
    private static final String BUNDLE_KEY_GUEST_ID = "bundle_key_guest_id";
    private static final String BUNDLE_KEY_STATES = "bundle_key_states";

    // Member Variables ////////////////////////////////////////////////////////////////////////////
    private AuthorizedGuest mGuest;
    /**
     * The one task whose result or failure is shown. Starting a new load cancels the old task and
     * replaces this reference, and onStop sets it to null, so onCancelled can tell a stale task by
     * comparing it with this field.
     */
    private GuestGetTask mGuestGetTask;
    /**
     * Set when onStop cancels a load that had not finished, so that onStart loads again.
     */
    private boolean mReloadOnStart = false;
    /**
     * Kept as a field so that onPreExecute can skip the progress dialog during a swipe refresh and
     * onPrepareOptionsMenu can hide the edit item while one runs.
     */
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Guest to load, sent to the web service in doInBackground; stays 0 when the fragment has no
     * arguments.
     */
    private int mGuestId = 0;

    /**
     * Set by onAuthorizedGuestEditCompleted and cleared whenever the edit screen is opened. When
     * the view is rebuilt after the back stack pops, onActivityCreated reloads if this is true,
     * and onBackClicked forwards the edit only if it is true.
     */
    private boolean mDidEditAuthorizedGuest = false;
    /**
     * False while a load is running and after any failure, true only after onPostExecute runs with
     * the view attached. The edit item is visible only while this is true, so the edit screen is
     * never opened before a guest has loaded.
     */
    private boolean mHasCompletedAuthorizedGuestTask = false;

    /**
     * Final list filled once from the arguments and handed unchanged to each edit fragment this
     * screen opens.
     */
    private final ArrayList<String> mStates = new ArrayList<>();

    // Constructors ////////////////////////////////////////////////////////////////////////////////
    public static ConciergeAuthorizedGuestFragment newInstance(int guestId, ArrayList<String> states) {
        // Packs the guest id and the optional states list into the arguments so that both survive
        // the fragment being recreated by the system.
        ConciergeAuthorizedGuestFragment fragment = new ConciergeAuthorizedGuestFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_GUEST_ID, guestId);
        // A null or empty list is not stored, so onCreate finds no key and mStates stays empty.
        if (states != null && !states.isEmpty()) {
            bundle.putStringArrayList(BUNDLE_KEY_STATES, states);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    // Inherited Methods ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads back the arguments written by newInstance; setHasOptionsMenu makes the framework
        // call the menu callbacks below.
        super.onCreate(savedInstanceState);

        // Let the system know that this fragment wants to modify the options menu
        setHasOptionsMenu(true);

        // Parse passed in data
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent.
            mGuestId = getArguments().getInt(BUNDLE_KEY_GUEST_ID);
            if (getArguments().containsKey(BUNDLE_KEY_STATES)) {
                ArrayList<String> states = getArguments().getStringArrayList(BUNDLE_KEY_STATES);
                if (states != null && !states.isEmpty()) {
                    // Clearing before addAll keeps the list from holding the same states twice if
                    // onCreate runs again on this instance.
                    mStates.clear();
                    mStates.addAll(states);
                }
            }
        }
    }

    /**
     * Inflates the layout and wires the swipe refresh to a new load. By the time onPreExecute runs
     * the layout is already refreshing, so no progress dialog is shown on top of the spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create and inflate the fragment's view
        View layout = inflater.inflate(R.layout.fragment_concierge_authorized_guest, container, false);

        // Initialize the refresh view
        mRefreshLayout = layout.findViewById(R.id.refresh_fragment_concierge_guest);
        mRefreshLayout.setOnRefreshListener(() -> {
            if (mGuestGetTask != null) {
                // The replaced task's onCancelled returns early because mGuestGetTask no longer
                // points at it, so a refresh never shows an error for the old request.
                mGuestGetTask.cancel(true);
            }

            mGuestGetTask = new GuestGetTask();
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Style all elements in this layout
        ColorManager.getInstance().styleAllElementsInLayout(getActivity(), layout);

        return layout;
    }

    /**
     * Runs each time the view is created, including when it is rebuilt after the edit screen is
     * popped. It loads from the network when no guest is held yet or an edit was saved, and
     * otherwise refills the new views from the guest already in memory.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Analytics
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Fetch the existing Authorized Guest details
        if (mGuest == null || (mGuest != null && mDidEditAuthorizedGuest)) {
            // Cancel any earlier load so only the task created below can update the screen.
            if (mGuestGetTask != null) {
                mGuestGetTask.cancel(true);
            }

            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Returning from the edit screen without saving reaches here: mGuest is set and the
            // flag is false, so the fresh views are filled with no network call.
            onAuthorizedGuestUpdated();
        }
    }

    /**
     * Checks for inactivity, sets the title, and colours the status bar each time the fragment
     * becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Customize the title
        Common.checkUserInactivity(getActivity());
        // The title is set on every resume because it can be changed while another fragment is on
        // screen.
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_guest));

        // Customize the status bar
        Window window = getActivity().getWindow();

        // Let the window draw the status bar background in the app's own color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor takes effect only because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added
        // on the line before.
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * Adds this fragment's menu items; their visibility is decided in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_authorized_guest, menu);
    }

    /**
     * Hides every item except action_edit. The task calls invalidateOptionsMenu when a load starts
     * and ends, so this runs again and the edit item follows the load state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            // Set item visibility based upon if it has the matching id
            switch (menuItem.getItemId()) {
                case R.id.action_edit:
                    // If the current locale is Dutch, reduce the title size
                    Locale currentLocale = Locale.getDefault();
                    // Only a Dutch default locale shrinks the edit title to 80% of its size; other
                    // locales keep the title as inflated.
                    if (currentLocale != null && currentLocale.getLanguage().equalsIgnoreCase("nl")) {
                        SpannableString title = new SpannableString(menu.getItem(i).getTitle().toString());

                        int end = title.length();
                        title.setSpan(new RelativeSizeSpan(0.8f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        menuItem.setTitle(title);
                    }

                    // Shown only after a successful load and while no swipe refresh is running.
                    // For example, during a pull to refresh isRefreshing is true, so the item is
                    // hidden even though an earlier load succeeded.
                    menuItem.setVisible(mHasCompletedAuthorizedGuestTask
                                        && mRefreshLayout != null
                                        && !mRefreshLayout.isRefreshing());

                    // Handle clicks on the custom action view
                    if (menuItem.getActionView() != null) {
                        // Clicks on a custom action view do not reach onOptionsItemSelected, so
                        // this listener repeats that method's steps to open the edit screen.
                        menuItem.getActionView().setOnClickListener(view -> {
                            // Reset the member variable that checks if the user cancelled
                            mDidEditAuthorizedGuest = false;

                            // Create a Bundle that contains this guest
                            ConciergeAuthorizedGuestEditFragment newFragment = ConciergeAuthorizedGuestEditFragment.newInstance(mGuest, mStates);
                            // The edit fragment reports back through this target by calling
                            // onAuthorizedGuestEditCompleted.
                            newFragment.setTargetFragment(this, 0);

                            // Replace fragment
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            // The back stack name matches the one onAuthorizedGuestEditCompleted
                            // pops inclusively, which removes the edit screen and brings this
                            // fragment's view back.
                            transaction.replace(R.id.container_activity_blank_content, newFragment, "concierge_authorized_guest_edit");
                            transaction.addToBackStack("concierge_authorized_guest_edit");
                            transaction.commit();
                        });
                    }
                    break;
                default:
                    menu.getItem(i).setVisible(false);
                    break;
            }
        }
    }

    /**
     * Opens the edit screen for the loaded guest when the edit item is chosen through the normal
     * menu path; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (id == R.id.action_edit) {
            // Reset the member variable that checks if the user cancelled
            mDidEditAuthorizedGuest = false;

            // Create a Bundle that contains this guest
            ConciergeAuthorizedGuestEditFragment newFragment = ConciergeAuthorizedGuestEditFragment.newInstance(mGuest, mStates);
            newFragment.setTargetFragment(this, 0);

            // Replace fragment
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, newFragment, "concierge_authorized_guest_edit");
            transaction.addToBackStack("concierge_authorized_guest_edit");
            transaction.commit();

            // Returning true marks the click as consumed so it is not passed on.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts a load that onStop interrupted. Nothing is started if a task already exists or the
     * flag is false.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The mGuestGetTask null check keeps two loads from running if another path has already
        // started one after onStop.
        if (mReloadOnStart && mGuestGetTask == null) {
            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Cleared in every case so one interrupted load triggers at most one restart.
        mReloadOnStart = false;
    }

    /**
     * Cancels any task and remembers whether it was still pending or running, so onStart can
     * restart it.
     */
    @Override
    public void onStop() {
        // Cancelling on stop keeps a finished request from updating a view that is no longer on
        // screen. That cancel also triggers onCancelled, which shows nothing for it, and a load
        // that had not finished is started again by onStart.
        try {
            if (mGuestGetTask != null) {
                // True for a PENDING or RUNNING task; a task that already delivered its result is
                // not loaded again.
                mReloadOnStart = mGuestGetTask.getStatus() != AsyncTask.Status.FINISHED;
                mGuestGetTask.cancel(true);
                // Nulling the field makes that task's onCancelled see it is no longer current and
                // return without showing an error.
                mGuestGetTask = null;
            }
        }
        catch (Exception e) {
            // Any failure here is only logged so that super.onStop still runs.
            Common.logException(e);
        }
        super.onStop();
    }

    /**
     * Copies every field of mGuest into the views and shows or hides sections by server version
     * and guest data. It can be called repeatedly: each call rebuilds the vehicle rows from
     * scratch. The resident profile is read before the view check, so the activity must still be
     * attached.
     */
    private void onAuthorizedGuestUpdated() {
        double conciergeConnectVersion = Common.getResidentProfile(getActivity()).getConciergeConnectVersion();
        // Versions below 15.4 hide the email and phone sections; for example, 15.3 hides them and
        // 15.4 shows them.
        boolean isCombinedGuests = conciergeConnectVersion < 15.4;
        // Nothing is filled when the view is gone or no guest has been loaded yet.
        if (getView() != null && mGuest != null) {
            // Fetch the localized date format
            String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());

            // Populate text boxes
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_first_name)).setText(mGuest.getFirstName());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_last_name)).setText(mGuest.getLastName());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_relation)).setText(mGuest.getRelation());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_start_date)).setText(Formatter.fromCalendarToString(mGuest.getStartDate(), dateFormat));
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_end_date)).setText(Formatter.fromCalendarToString(mGuest.getEndDate(), dateFormat));
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_notes)).setText(mGuest.getNotes());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_email)).setText(mGuest.getEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_phone)).setText(mGuest.getPhone());

            // Show/hide individual guest fields
            getView().findViewById(R.id.section_fragment_concierge_guest_email).setVisibility(isCombinedGuests ? View.GONE : View.VISIBLE);
            // Both sections follow the same version check as the email section above.
            getView().findViewById(R.id.section_fragment_concierge_guest_phone).setVisibility(isCombinedGuests ? View.GONE : View.VISIBLE);

            // Set toggle switches to their current values
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_announce_guest)).setChecked(mGuest.shouldAnnounceGuest());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_authorized_for_key)).setChecked(mGuest.isAuthorizedForKey());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_lockout_assistance)).setChecked(mGuest.isAuthorizedForLockoutAssist());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_has_key)).setChecked(mGuest.hasKey());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_guest_inactive)).setChecked(mGuest.isInactive());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_guest_access_blocked)).setChecked(mGuest.isBlocked());

            // Show/hide the image
            boolean hasImage = mGuest.getImage() != null && !mGuest.getImage().isEmpty();

            // Image
            ImageView imageView = getView().findViewById(R.id.img_fragment_concierge_guest);
            // An empty or null image string hides the image view instead of decoding it.
            imageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            // The bitmap is decoded with the display width as both target dimensions.
            if (hasImage) {
                // Fetch the display size from currently opened activity
                Display display = getActivity().getWindowManager().getDefaultDisplay();

                // Decode bitmap and assign to image view
                Bitmap bitmap = Common.decodeBitmap(getActivity(), mGuest.getImage(), display.getWidth(), display.getWidth());
                imageView.setImageBitmap(bitmap);
            }

            // Recurring Pattern
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            boolean canSeeRecurringPattern = false;
            // All three checks must pass for the recurring section to show. For example, a connect
            // version of 8.8, a version string starting with "7" and a concierge version of 1.5
            // show it, while a version string starting with "6" hides it.
            if (profile.getVoyagerConnectVersion() >= 8.8
                    && profile.getVoyagerVersion() != null && profile.getVoyagerVersion().startsWith("7")
                    && profile.getConciergeConnectVersion() >= 1.5) {
                canSeeRecurringPattern = true;
            }
            getView().findViewById(R.id.section_fragment_concierge_guest_recurring).setVisibility(canSeeRecurringPattern ? View.VISIBLE : View.GONE);

            // These stay empty when the recur type has no case below; Yearly sets no frequency
            // type because its frequency section is hidden.
            String recurringPattern = "";
            String frequencyType = "";

            View recurringWeeklyView = getView().findViewById(R.id.section_fragment_concierge_guest_recurring_pattern_weekly);
            View recurringMonthlyView = getView().findViewById(R.id.section_fragment_concierge_guest_recurring_pattern_monthly);
            View recurringYearlyView = getView().findViewById(R.id.section_fragment_concierge_guest_recurring_pattern_yearly);

            // Each case fills its own pattern text and shows only its matching sub-section. A type
            // with no case leaves the three sub-sections as they were.
            switch (mGuest.getRecurType()) {
                case Daily:
                    recurringPattern = getString(R.string.concierge_guest_recurring_daily);
                    frequencyType = getString(R.string.concierge_guest_recurring_days);

                    // Hide any recurring views
                    recurringWeeklyView.setVisibility(View.GONE);
                    recurringMonthlyView.setVisibility(View.GONE);
                    recurringYearlyView.setVisibility(View.GONE);
                    break;
                case Weekly:
                    recurringPattern = getString(R.string.concierge_guest_recurring_weekly);
                    frequencyType = getString(R.string.concierge_guest_recurring_weeks);

                    // Determine weekdays
                    ArrayList<String> days = new ArrayList<>();
                    // Days are checked in Monday to Sunday order, so the joined text always lists
                    // them in that order regardless of how they were picked.
                    if (mGuest.isMondaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_monday));
                    }
                    if (mGuest.isTuesdaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_tuesday));
                    }
                    if (mGuest.isWednesdaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_wednesday));
                    }
                    if (mGuest.isThursdaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_thursday));
                    }
                    if (mGuest.isFridaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_friday));
                    }
                    if (mGuest.isSaturdaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_saturday));
                    }
                    if (mGuest.isSundaySelected()) {
                        days.add(getString(R.string.day_of_week_abbr_sunday));
                    }

                    // Loop through each day and append to string
                    StringBuilder weekly = new StringBuilder();
                    // The separator is added only before the second and later days, so two
                    // selected days give "A, B" and no selected days leave the text empty.
                    for (String day : days) {
                        if (weekly.length() > 0) {
                            weekly.append(", ");
                        }
                        weekly.append(day);
                    }

                    // Set string to text box
                    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_weekly_recurrence)).setText(weekly.toString());

                    // Show weekly view
                    recurringWeeklyView.setVisibility(View.VISIBLE);
                    recurringMonthlyView.setVisibility(View.GONE);
                    recurringYearlyView.setVisibility(View.GONE);
                    break;
                case Monthly:
                    recurringPattern = getString(R.string.concierge_guest_recurring_monthly);
                    frequencyType = getString(R.string.concierge_guest_recurring_months);

                    StringBuilder monthly = new StringBuilder();
                    // An occurrence of 0 means a fixed day of the month, for example day 15 gives
                    // the ordinal for 15 followed by the "of the month" text. Any other value uses
                    // a weekday pattern.
                    if (mGuest.getOccurrence() == 0) {
                        // Day of Month Pattern
                        monthly.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mGuest.getDayOfMonth()));
                        monthly.append(" ").append(getString(R.string.of_the_month));
                    }
                    else {
                        // Day of Week Pattern
                        if (mGuest.getWeekDayOfMonth() < 5) {
                            monthly.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mGuest.getWeekDayOfMonth()));
                        }
                        else {
                            monthly.append(getString(R.string.concierge_guest_recurring_last));
                        }
                        monthly.append(" ").append(mGuest.getWeekDay());
                        monthly.append(" ").append(getString(R.string.of_the_month));
                    }

                    // Set String to Text Box
                    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_monthly_recurrence)).setText(monthly.toString());

                    // Show monthly view
                    recurringWeeklyView.setVisibility(View.GONE);
                    recurringMonthlyView.setVisibility(View.VISIBLE);
                    recurringYearlyView.setVisibility(View.GONE);
                    break;
                case Yearly:
                    recurringPattern = getString(R.string.concierge_guest_recurring_yearly);

                    StringBuilder yearly = new StringBuilder();
                    // Follows the same scheme as the monthly case: a pattern of 0 is a day and
                    // month, such as the ordinal for 4 followed by "of" and the month name. Any
                    // other value is a weekday, with 5 or higher shown as "last".
                    if (mGuest.getYearPattern() == 0) {
                        // Day of Month Pattern
                        yearly.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mGuest.getYearDayOfMonth()));
                        yearly.append(" ").append(getString(R.string.of));
                        yearly.append(" ").append(Formatter.getMonthString(getActivity(), mGuest.getMonthOfYear()));
                    }
                    else {
                        // Day of Week Pattern
                        if (mGuest.getYearWeekOfMonth() < 5) {
                            yearly.append(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mGuest.getYearWeekOfMonth()));
                        }
                        else {
                            yearly.append(getString(R.string.concierge_guest_recurring_last));
                        }
                        yearly.append(" ").append(mGuest.getYearDayOfWeek());
                        yearly.append(" ").append(getString(R.string.of));
                        yearly.append(" ").append(Formatter.getMonthString(getActivity(), mGuest.getMonthOfYear()));
                    }

                    // Set String to Text Box
                    ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_yearly_recurrence)).setText(yearly.toString());

                    // Show yearly view
                    recurringWeeklyView.setVisibility(View.GONE);
                    recurringMonthlyView.setVisibility(View.GONE);
                    recurringYearlyView.setVisibility(View.VISIBLE);
                    break;
            }

            // Set strings to text boxes
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_pattern)).setText(recurringPattern);

            // Hide the frequency section if recurring pattern is "Yearly"
            if (mGuest.getRecurType() == AuthorizedGuest.RecurringType.Yearly) {
                getView().findViewById(R.id.section_fragment_concierge_guest_recurring_frequency).setVisibility(View.GONE);
            }
            else {
                getView().findViewById(R.id.section_fragment_concierge_guest_recurring_frequency).setVisibility(View.VISIBLE);
            }
            ((TextView) getView().findViewById(R.id.txt_fragment_concierge_guest_recurring_frequency)).setText(" " + mGuest.getFrequency() + " ");
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_guest_recurring_frequency_type)).setText(frequencyType);

            // Show the vehicles section only if the guest has vehicles
            getView().findViewById(R.id.section_fragment_concierge_guest_vehicles).setVisibility(mGuest.getVehicles().size() > 0 ? View.VISIBLE : View.GONE);

            // Populate vehicle/permits
            LinearLayout vehicleLayout = getView().findViewById(R.id.root_fragment_concierge_guest_vehicles);
            // Clearing first keeps repeated calls, such as after a refresh, from stacking
            // duplicate rows.
            vehicleLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (Vehicle vehicle : mGuest.getVehicles()) {
                // The plate text joins state and number with a space, skipping empty parts: "TX"
                // and "ABC123" give "TX ABC123", and a number alone gives just the number.
                StringBuilder licensePlate = new StringBuilder();
                if (vehicle.getLicensePlateState() != null && !vehicle.getLicensePlateState().isEmpty()) {
                    licensePlate.append(vehicle.getLicensePlateState());
                }
                if (vehicle.getLicensePlateNumber() != null && !vehicle.getLicensePlateNumber().isEmpty()) {
                    if (licensePlate.length() > 0) {
                        licensePlate.append(" ");
                    }
                    licensePlate.append(vehicle.getLicensePlateNumber());
                }

                // The label joins year, make, model, colour and the permit in parentheses,
                // skipping empty parts and a year of 0 or less. For example, year 2019, colour
                // "Red" and permit "P1" with no make or model give "2019 Red (P1)".
                StringBuilder permitLabel = new StringBuilder();
                if (vehicle.getYear() > 0) {
                    permitLabel.append(vehicle.getYear());
                }
                if (vehicle.getMake() != null && !vehicle.getMake().isEmpty()) {
                    if (permitLabel.length() > 0) {
                        permitLabel.append(" ");
                    }
                    permitLabel.append(vehicle.getMake());
                }
                if (vehicle.getModel() != null && !vehicle.getModel().isEmpty()) {
                    if (permitLabel.length() > 0) {
                        permitLabel.append(" ");
                    }
                    permitLabel.append(vehicle.getModel());
                }
                if (vehicle.getColor() != null && !vehicle.getColor().isEmpty()) {
                    if (permitLabel.length() > 0) {
                        permitLabel.append(" ");
                    }
                    permitLabel.append(vehicle.getColor());
                }
                if (vehicle.getPermit() != null && !vehicle.getPermit().isEmpty()) {
                    if (permitLabel.length() > 0) {
                        permitLabel.append(" ");
                    }
                    permitLabel.append(String.format("(%s)", vehicle.getPermit()));
                }

                // Inflate and initialize view
                int paddingAndMargin = (int) getResources().getDimension(R.dimen.margin);
                // Inflating against vehicleLayout without attaching it gives the row
                // LinearLayout.LayoutParams, which the cast two lines down depends on.
                View vehicleRow = inflater.inflate(R.layout.list_item_edit_text, vehicleLayout, false);
                vehicleRow.setPadding(paddingAndMargin, 0, paddingAndMargin, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vehicleRow.getLayoutParams();
                // The inflated margins are cleared and replaced by the horizontal padding set just
                // above.
                layoutParams.setMargins(0, 0, 0, 0);
                vehicleRow.setLayoutParams(layoutParams);
                ((TextInputLayout) vehicleRow.findViewById(R.id.input_list_item_edit_text)).setHint(licensePlate.toString());
                TextInputEditText vehicleText = vehicleRow.findViewById(R.id.txt_list_item_edit_text);
                vehicleText.setEnabled(false);
                vehicleText.setText(permitLabel.toString());
                // Both minimum heights are cleared so the row wraps its text instead of keeping
                // the edit text's default height.
                vehicleText.setMinHeight(0);
                vehicleText.setMinimumHeight(0);

                // Rows are added in the order getVehicles returns them.
                vehicleLayout.addView(vehicleRow);
            }
        }
    }

    /**
     * Part of the edit callback contract; this screen takes no action on it.
     */
    @Override
    public void onAuthorizedGuestCreated() {
    }

    /**
     * Called by the edit fragment through setTargetFragment after a successful save. Popping the
     * back stack rebuilds this fragment's view, and because the flag is now true,
     * onActivityCreated reloads the guest instead of showing the old copy.
     */
    @Override
    public void onAuthorizedGuestEditCompleted() {
        // Remember if user made a change or not
        mDidEditAuthorizedGuest = true;

        // When an edit is completed, go back to this Fragment
        getFragmentManager().popBackStack("concierge_authorized_guest_edit", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Passes a saved edit on to whatever fragment opened this one, using the same callback
     * interface. It returns true only when the edit was forwarded, and false when nothing was
     * edited or there is no suitable target.
     */
    @Override
    public boolean onBackClicked() {
        // Let the target know that we edited this guest
        boolean handled = false;
        if (mDidEditAuthorizedGuest) {
            if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback) {
                ((ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback) getTargetFragment()).onAuthorizedGuestEditCompleted();
                handled = true;
            }
        }
        return handled;
    }

    // Private Classes /////////////////////////////////////////////////////////////////////////////
    private class GuestGetTask extends AsyncTask<Void, Void, Void> {
        // Member Variables ////////////////////////////////////////////////////////////////////////
        private final ConciergeAuthorizedGuestGetWs mWebService;

        // Constructors ////////////////////////////////////////////////////////////////////////////
        GuestGetTask() {
            // Each task gets its own web service object, so error codes and messages from one load
            // never carry over to the next.
            mWebService = new ConciergeAuthorizedGuestGetWs();
        }

        // Inherited Methods ///////////////////////////////////////////////////////////////////////
        @Override
        protected void onPreExecute() {
            // Mark the authorized guest task as being in-process
            mHasCompletedAuthorizedGuestTask = false;

            // Refresh UI
            if (!mRefreshLayout.isRefreshing()) {
                // The dialog is skipped during a swipe refresh, which shows its own spinner;
                // mRefreshLayout must already be set, so loads start only after onCreateView.
                Common.showProgressDialog(getActivity());
            }
            if (getActivity() != null) {
                // Hides the edit item while loading, since mHasCompletedAuthorizedGuestTask was
                // just cleared.
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Runs off the main thread and records failures on the web service for onCancelled to
            // report. A resident error keeps its message, a certificate error sets
            // CERTIFICATE_ERROR, and any other error is only logged, so onCancelled falls back to
            // the general message.
            try {
                // Assign parameters needed in post execute to the web service
                mWebService.setGuestId(mGuestId);

                // Call the web service to retrieve the data
                mWebService.getAuthorizedGuest(getActivity());
            }
            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // cancel(true) routes the result to onCancelled instead of onPostExecute, so the
                // error message stored here is shown by onCancelled.
                cancel(true);
            }
            catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            // Results are passed through mWebService, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Applies a finished load: a timeout logs the user out, an empty error message means
            // success, and any other message goes to onAsyncTaskFailed.
            try {
                if (getView() == null || getActivity() == null) {
                    // A task that finishes after the view is gone leaves every flag and the guest
                    // as they were.
                    return;
                }

                // Mark the authorized guest task as complete
                mHasCompletedAuthorizedGuestTask = true;

                // Refresh UI
                mRefreshLayout.setRefreshing(false);
                getActivity().invalidateOptionsMenu();
                Common.hideProgressDialog(getActivity());

                // The timeout check comes first, so a timeout logs the user out even if an error
                // message was also set.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().isEmpty()) {
                    // The guest is replaced only on success; after a failure the screen keeps the
                    // last guest it showed.
                    mGuest = mWebService.getGuest();
                    // Runs onPrepareOptionsMenu again now that the load is complete, so the edit
                    // item can appear.
                    getActivity().invalidateOptionsMenu();
                    onAuthorizedGuestUpdated();
                }
                else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
                // Any exception while applying the result shows the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Stale tasks replaced by a refresh, a reload, or onStop, and tasks finishing
                // after the fragment was removed, stop here without touching the UI.
                if (!isAdded() || mGuestGetTask != this) {
                    return;
                }

                // Reached on every cancel: a user cancel from a refresh, a swipe or onStop, which
                // return above as the task is no longer the current one, or a cancel(true) issued
                // inside doInBackground after a failure. Only a certificate
                // failure sets CERTIFICATE_ERROR, and it offers a retry that starts a fresh task.
                // Any other cancel shows the stored server message when one was set, and the
                // general error snackbar otherwise.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // Retrying assigns a new task to mGuestGetTask before starting it, so that
                    // task becomes the current one and this cancelled task stays stale.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mGuestGetTask = new GuestGetTask();
                        mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else {
                    String errorMessage = mWebService.getErrorMessage();
                    // A null or empty message falls back to the general error text.
                    onAsyncTaskFailed(errorMessage != null && !errorMessage.isEmpty() ? errorMessage : getString(R.string.err_msg_general));
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Shared failure path: it clears the completion flag so the edit item stays hidden, then
         * stops the spinner, hides the dialog and shows the message in a long snackbar. The UI
         * steps are skipped when the view is gone.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                // Mark the authorized guest task as not complete
                mHasCompletedAuthorizedGuestTask = false;

                // Refresh UI
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
