/*
 * Shows a smart lock's guest access entries in an Active and an Inactive tab and lets the user add
 * a guest by hand or from a phone contact. onActivityCreated either starts a LogGetTask or redraws
 * the cached lists. A successful load refills mActiveLog and mInactiveLog, and
 * onTabSelectionChanged copies the selected tab's list into mGuests, which the adapter reads.
 * Guest screens are opened with this fragment as their target, and the three guest callbacks pop
 * the top back-stack entry and reload the log. All view updates run on the main thread; only the
 * web service call runs in the background.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockLogGetWs;

import java.util.ArrayList;

/**
 * Handles back presses and the guest callbacks. mGuests is the one list the adapter reads, and it
 * is rebuilt from one of the two cached logs whenever the tab changes or a load finishes.
 */
public class SmartHomeLockGuestsFragment extends Fragment implements Common.OnBackClickListener, Common.SmartHomeLockGuestCallback {
    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_guests";
    /**
     * Argument key under which newInstance stores the lock and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";

    private SwipeRefreshLayout mRefreshLayout;
    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private TextView mErrorTextView;
    private TabLayout mTabLayout;

    private GuestListAdapter mGuestAdapter;
    /**
     * The most recent load task. It is kept so updateLog can cancel the previous load and so
     * onCancelled can tell whether it is still the current task.
     */
    private SmartHomeLockGuestsFragment.LogGetTask mGetLogTask;

    private SmartHomeLock mLock;
    /**
     * Tab chosen last, where 0 is active and 1 is inactive. As a field it outlives view recreation
     * while the fragment instance lives, and both onCreateView and onResume apply it again.
     */
    private int mLastSelectedTabIndex = 0;

    /**
     * Final, so the adapter always reads the same instance. Only onTabSelectionChanged clears and
     * refills it.
     */
    private final ArrayList<SmartHomeLockGuest> mGuests = new ArrayList<>();
    /**
     * Active entries from the last successful load. Together with mInactiveLog it decides whether
     * onActivityCreated needs a network load.
     */
    private ArrayList<SmartHomeLockGuest> mActiveLog = new ArrayList<>();
    private ArrayList<SmartHomeLockGuest> mInactiveLog = new ArrayList<>();

    public SmartHomeLockGuestsFragment() {
    }

    /**
     * The lock is put into the arguments as a Serializable, so it is restored with the fragment's
     * arguments.
     */
    public static SmartHomeLockGuestsFragment newInstance(SmartHomeLock lock) {
        SmartHomeLockGuestsFragment fragment = new SmartHomeLockGuestsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty SmartHomeLock when no lock argument exists, so later calls can
        // pass mLock without null checks.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
            mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
        }
        if (mLock == null) {
            mLock = new SmartHomeLock();
        }

        // Keeps both caches non-null, which onActivityCreated and onTabSelectionChanged depend on
        // when they read sizes.
        if (mActiveLog == null) {
            mActiveLog = new ArrayList<>();
        }

        if (mInactiveLog == null) {
            mInactiveLog = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_lock_guests, container, false);
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_smart_home_lock_guests);
        mProgressBar = rootView.findViewById(R.id.progressbar_fragment_smart_home_lock_guests);
        mRecyclerView = rootView.findViewById(R.id.list_fragment_smart_home_lock_guests);
        mEmptyTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guests_empty);
        mErrorTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guests_error);
        mTabLayout = rootView.findViewById(R.id.section_fragment_smart_home_lock_guests_tab);

        // Pull-to-refresh starts a new load. onPreExecute then skips the centre spinner because
        // the refresh indicator is already showing.
        mRefreshLayout.setOnRefreshListener(this::updateLog);

        mTabLayout = rootView.findViewById(R.id.section_fragment_smart_home_lock_guests_tab);
        // Unselected tabs use the base text color at alpha 125 of 255, roughly half opacity. The
        // selected tab uses the full color.
        mTabLayout.setTabTextColors(ColorUtils.setAlphaComponent(ContextCompat.getColor(getActivity(), R.color.c_text_color_base), 125), ContextCompat.getColor(getActivity(), R.color.c_text_color_base));
        mTabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
        // The order of these two tabs fixes what each position means: 0 is active and 1 is
        // inactive. onTabSelectionChanged and onPostExecute both rely on that.
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.iot_lock_guest_active)));
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.iot_lock_guest_inactive)));
        // Selecting a tab records its index and redraws from the cached lists without a network
        // call.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mLastSelectedTabIndex = tab.getPosition();
                onTabSelectionChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Restores the saved tab. getView() is still null during onCreateView, so any redraw the
        // listener triggers returns early, and the list is drawn later from onActivityCreated.
        if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2) {
            mTabLayout.getTabAt(mLastSelectedTabIndex).select();
        }

        // The adapter reads the fragment's mGuests directly, so redraws need only
        // notifyDataSetChanged.
        mGuestAdapter = new GuestListAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mGuestAdapter);

        View addButton = rootView.findViewById(R.id.btn_fragment_smart_home_lock_guests_add);
        // The add button opens a two-option dialog: enter a guest by hand or pick one from
        // contacts.
        addButton.setOnClickListener(view -> {
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.iot_lock_guest_new_manual));
            options.add(getString(R.string.iot_lock_guest_new_contact));

            IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setOptions(options);
            dropDown.setTitle(getString(R.string.iot_lock_guest_new));
            dropDown.setOnOptionSelectedListener((optionView, selectedOption, selectedIndex) -> {
                // The index check allows 0 to 2 even though only two options exist. The branch is
                // actually chosen by comparing the option text, ignoring case, with the same
                // string resources.
                if (selectedIndex >= 0 && selectedIndex <= 2 && selectedOption != null) {
                    if (selectedOption.compareToIgnoreCase(getString(R.string.iot_lock_guest_new_manual)) == 0) {
                        // Opens a blank guest screen over the container with this fragment as
                        // target. The back-stack entry is what the guest callbacks later pop.
                        SmartHomeLockGuestFragment fragment = SmartHomeLockGuestFragment.newInstance(mLock, null);
                        fragment.setTargetFragment(SmartHomeLockGuestsFragment.this, 0);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
                        transaction.addToBackStack("fragment_smart_home_lock_guest");
                        transaction.commit();
                    } else if (selectedOption.compareToIgnoreCase(getString(R.string.iot_lock_guest_new_contact)) == 0) {
                        // Without contacts permission it asks first, and
                        // onRequestPermissionsResult opens the picker once permission is granted.
                        // With permission it opens the picker straight away.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, Common.PERMISSION_REQUEST_CODE_CONTACT);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            startActivityForResult(intent, Common.INTENT_REQUEST_CODE_CONTACT);
                        }
                    }
                }
            });
            dropDown.showOptionsDialog();
        });

        // Tints only the existing background drawable. SRC_IN keeps the drawable's shape and
        // replaces its color.
        if (addButton.getBackground() != null) {
            addButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());

        // Reloads only when both caches are empty. Returning to this fragment with cached data
        // just redraws. A load that returned no entries in either list causes a reload every time.
        if (mActiveLog.size() == 0 && mInactiveLog.size() == 0) {
            updateLog();
        } else {
            onTabSelectionChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is processed and a cancelled picker is ignored. Any other result code
        // shows the general error with code 300.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Common.INTENT_REQUEST_CODE_CONTACT) {
                try {
                    // Reads the display name and id from the first row of the picked contact. The
                    // id then keys the phone and email lookups below.
                    Uri contactUri = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    Cursor cursor = getContext().getContentResolver().query(contactUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                        // Looks up phone rows for that contact id and keeps only the first number.
                        // Phone stays an empty string when there is none.
                        Cursor pCur = getContext().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ",
                                new String[]{id}, null);

                        String phone = "";
                        if (pCur.moveToFirst()) {
                            phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        pCur.close();

                        // Reuses pCur for the email lookup, with the same first-row-only and
                        // empty-string rules.
                        pCur = getContext().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ",
                                new String[]{id}, null);

                        String email = "";
                        if (pCur.moveToFirst()) {
                            email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                        pCur.close();

                        // Builds an unsaved guest prefilled from the contact and opens the guest
                        // screen with it. Saving is left to that screen.
                        SmartHomeLockGuest guest = new SmartHomeLockGuest();
                        guest.setName(name);
                        guest.setPhone(phone);
                        guest.setEmail(email);

                        SmartHomeLockGuestFragment fragment = SmartHomeLockGuestFragment.newInstance(mLock, guest);
                        fragment.setTargetFragment(SmartHomeLockGuestsFragment.this, 0);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
                        transaction.addToBackStack("fragment_smart_home_lock_guest");
                        transaction.commit();
                    }
                    cursor.close();
                } catch (Exception ex) {
                    Common.logException(ex);
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            if (getView() != null && isAdded()) {
                try {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.iot_lock_access_permissions));

        // Restyled on every resume, including when returning from a guest screen. The cast
        // requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect while the window draws system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Selects the saved tab again, looking the tab layout up through the current view.
        if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2 && getView() != null) {
            TabLayout tabLayout = getView().findViewById(R.id.section_fragment_smart_home_lock_guests_tab);
            if (tabLayout != null) {
                tabLayout.getTabAt(mLastSelectedTabIndex).select();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Opens the contact picker only when the first result is granted. A denial does nothing.
        if (requestCode == Common.PERMISSION_REQUEST_CODE_CONTACT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(intent, Common.INTENT_REQUEST_CODE_CONTACT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.info, menu);
    }

    private void updateLog() {
        // Cancelling the old task makes its onCancelled run later on the main thread. By then
        // mGetLogTask points at the new task, so the old task's error handling returns early.
        if (mGetLogTask != null) {
            mGetLogTask.cancel(true);
        }

        mGetLogTask = new LogGetTask();
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onGuestCreated() {
        getFragmentManager().popBackStack();
        updateLog();
    }

    @Override
    public void onGuestUpdated() {
        getFragmentManager().popBackStack();
        updateLog();
    }

    @Override
    public void onGuestRevoked() {
        getFragmentManager().popBackStack();
        updateLog();
    }

    /**
     * Does nothing without a view. Otherwise it refills mGuests from the cache of the selected tab
     * and shows either the list or the empty label, always hiding the error label. With no tab
     * selected (position -1), mGuests stays empty and visibility is left unchanged.
     */
    private void onTabSelectionChanged() {
        if (getView() == null) {
            return;
        }

        mGuests.clear();

        if (mTabLayout.getSelectedTabPosition() == 0) {
            if (mActiveLog.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);
                mGuests.addAll(mActiveLog);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        } else if (mTabLayout.getSelectedTabPosition() == 1) {
            if (mInactiveLog.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);
                mGuests.addAll(mInactiveLog);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        }

        if (mGuestAdapter != null) {
            mGuestAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackClicked() {
        // Asks the target to show the lock drawer only while this fragment occupies the container
        // and the target implements SmartHomeLockCallback. It always pops the back stack and
        // reports the press as handled.
        final boolean isGuestsFragmentOnTop = getFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof SmartHomeLockGuestsFragment;
        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback && isGuestsFragmentOnTop) {
            ((Common.SmartHomeLockCallback) getTargetFragment()).showSmartLockDrawerView(mLock);
        }
        getFragmentManager().popBackStack();
        return true;
    }

    /**
     * A failed or cancelled load ends in onCancelled instead of onPostExecute, because
     * doInBackground cancels itself on every exception.
     */
    private class LogGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * A new service per task, so error state and results from one load never reach another.
         */
        private final SmartHomeLockLogGetWs mWebService;

        LogGetTask() {
            mWebService = new SmartHomeLockLogGetWs();
        }

        @Override
        protected void onPreExecute() {
            try {
                // Hides the list and shows the centre spinner only for loads not started by
                // pull-to-refresh.
                if (getView() != null && !mRefreshLayout.isRefreshing()) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getLockLog(getActivity(), mLock);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                // A timeout code logs the user out. A stored error message without a cancellation
                // is still treated as a failure, and in that case the cached lists are left as
                // they were.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // The lists are replaced only on success, so a failed load keeps the previous data.
                    mActiveLog.clear();
                    mInactiveLog.clear();
                    mActiveLog.addAll(mWebService.getActiveAccessLog());
                    mInactiveLog.addAll(mWebService.getInactiveAccessLog());

                    // Sets list or empty-label visibility from the saved tab index.
                    // onTabSelectionChanged then settles the final state from the tab layout's
                    // actual selection.
                    if ((mLastSelectedTabIndex == 0 && mActiveLog.size() == 0) || (mLastSelectedTabIndex == 1 && mInactiveLog.size() == 0)) {
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }
                // Runs after every branch that gets here, so mGuests and the adapter always match
                // the current caches and the selected tab.
                onTabSelectionChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Skips all UI work once the fragment is detached or a newer load has replaced
                // this task.
                if (!isAdded() || mGetLogTask != this) {
                    return;
                }

                // A certificate error offers a retry through the dialog, which starts a fresh
                // task. A stored error message is shown as is; any other cancellation shows the
                // general error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry in the dialog starts a fresh task and replaces mGetLogTask. The
                    // cancelled task has already finished, so nothing needs cancelling.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mGetLogTask = new LogGetTask();
                        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Stops both loading indicators. The message goes into the error label when the list is
         * hidden, and into a snackbar when rows are visible, so cached entries stay on screen.
         */
        private void onAsyncTaskFailed(String error) {
            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                if (mRecyclerView.getVisibility() == View.GONE) {
                    mErrorTextView.setVisibility(View.VISIBLE);
                    mErrorTextView.setText(error);
                } else {
                    Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Binds each guest from mGuests into a list_item_simple row with a letter header, a title,
     * dates and a separator.
     */
    private class GuestListAdapter extends RecyclerView.Adapter<GuestListAdapter.GuestViewHolder> {
        @Override
        public int getItemCount() {
            return mGuests.size();
        }

        @Override
        public void onBindViewHolder(GuestViewHolder holder, int position) {
            SmartHomeLockGuest current = mGuests.get(position);
            SmartHomeLockGuest previous = position > 0 ? mGuests.get(position - 1) : null;
            // The neighbours decide the grouping. With Adam, alan, Bob, the row for alan hides its
            // header because A and a match ignoring case, while Adam and Bob show headers.
            SmartHomeLockGuest next = position + 1 < mGuests.size() ? mGuests.get(position + 1) : null;

            // The letter header is hidden when this guest shares its initial with the previous one
            boolean isPreviousSameInitial = (current == null && previous == null) ||
                    (current != null && previous != null && ((current.getName().length() == 0 && previous.getName().length() == 0) ||
                            (current.getName().length() != 0 && previous.getName().length() != 0) && current.getName().length() > 0 && previous.getName().length() > 0 &&
                                    Character.toUpperCase(current.getName().charAt(0)) == Character.toUpperCase(previous.getName().charAt(0))));

            StringBuilder detailBuilder = new StringBuilder();
            // The default pattern gives month first and a 12-hour clock with AM/PM. The
            // day-month-year setting switches to day first and a 24-hour clock.
            String format = "MMM d yyyy, h:mma";
            if (Formatter.useDMYForDateFormat(getActivity())) {
                format = "d MMM yyyy, H:mm";
            }

            // Builds up to two detail lines, From and To, skipping whichever date is null. The
            // newline is added only when both are present.
            if (current.getStartDate() != null) {
                detailBuilder.append(String.format("From: %s", Formatter.fromCalendarToString(current.getStartDate(), format)));
            }

            if (current.getEndDate() != null) {
                if (detailBuilder.length() > 0) {
                    detailBuilder.append("\n");
                }
                detailBuilder.append(String.format("To: %s", Formatter.fromCalendarToString(current.getEndDate(), format)));
            }

            StringBuilder title = new StringBuilder();
            title.append(current.getName());

            // Pending, Retrying and Submitted statuses get the c_light_x1 title color. A Delete or
            // Add action then adds a pending note on its own line. Any other status uses
            // c_light_x3 with no note.
            if (current.getStatus().equalsIgnoreCase("Pending") || current.getStatus().equalsIgnoreCase("Retrying") || current.getStatus().equalsIgnoreCase("Submitted")) {
                holder.getTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                if (current.getAction().equalsIgnoreCase("Delete")) {
                    if (title.length() > 0) {
                        title.append("\n");
                    }
                    title.append(getString(R.string.iot_lock_guest_pending_delete));
                } else if (current.getAction().equalsIgnoreCase("Add")) {
                    if (title.length() > 0) {
                        title.append("\n");
                    }
                    title.append(getString(R.string.iot_lock_guest_pending_add));
                }
            } else {
                holder.getTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            }

            // Despite its name, this is true when the next row has a different initial or exactly
            // one of the two names is empty. For Adam, alan, Bob, that hides the separator under
            // alan and shows it under Adam and under the last row Bob.
            boolean isNextSameInitial = current != null && next != null && (current.getName().length() != 0 || next.getName().length() != 0) &&
                    (current.getName().length() == 0 || next.getName().length() == 0 || (Character.toUpperCase(current.getName().charAt(0)) != Character.toUpperCase(next.getName().charAt(0))));

            holder.getSeparator().setVisibility(isNextSameInitial ? View.GONE : View.VISIBLE);
            holder.getHeader().setVisibility(isPreviousSameInitial ? View.GONE : View.VISIBLE);
            // The header shows the raw first character, not upper-cased, or an empty string for an
            // empty name.
            holder.getHeader().setText(current.getName().length() > 0 ? Character.toString(current.getName().charAt(0)) : "");
            holder.getTitle().setText(title);
            holder.getDetail().setText(detailBuilder.toString());
            // Tapping a row opens the guest screen for that guest with this fragment as target, so
            // its callbacks reload the list.
            holder.getItemView().setOnClickListener(view -> {
                SmartHomeLockGuestFragment fragment = SmartHomeLockGuestFragment.newInstance(mLock, current);
                fragment.setTargetFragment(SmartHomeLockGuestsFragment.this, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
                transaction.addToBackStack("fragment_smart_home_lock_guest");
                transaction.commit();
            });
            // QA builds give the title and detail views content descriptions indexed by row
            // position.
            if (Common.IS_QA) {
                holder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title, position));
                holder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail, position));
            }
        }

        @Override
        public GuestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row, whatever its view type, uses the same list_item_simple layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            return new GuestViewHolder(view);
        }

        /**
         * Looks the row's child views up once per holder instead of on every bind.
         */
        class GuestViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;
            private final View mSeparator;

            View getItemView() {
                return mItemView;
            }

            TextView getHeader() {
                return mHeader;
            }

            TextView getTitle() {
                return mTitle;
            }

            TextView getDetail() {
                return mDetail;
            }

            View getSeparator() {
                return mSeparator;
            }

            GuestViewHolder(final View itemView) {
                super(itemView);
                mItemView = itemView;
                mHeader = mItemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = mItemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = mItemView.findViewById(R.id.lbl_list_item_simple_detail);
                // Fixes the detail text at 12sp, overriding any size set in the layout.
                mDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mSeparator = mItemView.findViewById(R.id.view_list_item_simple_separator);
            }
        }
    }
}
