package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The tabbed host of the request lists (type 0 maintenance, 3 leasing office), the bulletin
 * board (type 2) and the parking permits (type 4), given by bundle_key_common_activity_type.
 * Screens opened from a list go over the tabs in container_activity_common_content.
 */
public class CommonActivity extends AppCompatActivity implements Common.BackButtonListener {

    /** Fragments that load web data, reloaded on request and stopped when loading is cancelled. */
    public interface WebserviceActor {
        void refreshWebData();

        void onCancelWebData();
    }

    /** Screens told when a list below them has loaded its data. */
    public interface WebServiceListener {
        void onDataLoaded(Bundle bundle);
    }

    /** Fragments that act on the bottom bar's action button. */
    public interface ActionButtonListener {
        void onActionButtonPressed();
    }

    private ResidentProfile mProfile;
    private GuarantorResident mResident;
    private Dialog mLoadingDialog;
    private BottomMenuBar mBottomMenuBar;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private boolean mNeedsBackConfirm = false;

    private final ArrayList<Fragment> mTabFragments = new ArrayList<>();
    private final ArrayList<String> mTabTitles = new ArrayList<>();
    private final ArrayList<Common.OnBackClickListener> mBackListeners = new ArrayList<>();
    private final ArrayList<WebserviceActor> mActors = new ArrayList<>();
    private final ArrayList<WebServiceListener> mListeners = new ArrayList<>();

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    public BottomMenuBar getBottomMenuBar() {
        return mBottomMenuBar;
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        mTabLayout = findViewById(R.id.tabs_activity_common_header);
        mViewPager = findViewById(R.id.header_activity_common_content);
        mBottomMenuBar = findViewById(R.id.bmb_activity_common);
        mBottomMenuBar.getActionButton().setOnClickListener(v -> onActionButtonClicked());

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.containsKey("bundle_key_selected_profile")) {
            mProfile = (ResidentProfile) extras.getSerializable("bundle_key_selected_profile");
        }
        if (extras.containsKey("bundle_key_selected_resident")) {
            mResident = (GuarantorResident) extras.getSerializable("bundle_key_selected_resident");
        }
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = extras.getString("bundle_key_fragment_title");
        Common.setCustomTitle(this, title, false);

        Bundle listArgs = new Bundle();
        listArgs.putString("bundle_key_fragment_title", title);
        listArgs.putString("bundle_key_fragment_list_title", extras.getString("bundle_key_fragment_list_title"));

        int type = extras.getInt("bundle_key_common_activity_type", 0);
        if (type == 3) {
            // Leasing office requests: one list, no tabs.
            mTabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_activity_common_content, requestList(listArgs, Common.RequestType.LeasingOffice, true))
                        .commitNow();
            }
        } else {
            if (type == 2) {
                addTab(getString(R.string.property_bb_all), bulletinBoard(listArgs, false, extras));
                addTab(getString(R.string.property_bb_my), bulletinBoard(listArgs, true, extras));
            } else if (type == 4) {
                addTab(getString(R.string.parking_permits_active), parkingList(listArgs, false));
                addTab(getString(R.string.parking_permits_all), parkingList(listArgs, true));
            } else {
                addTab(getString(R.string.wo_open_requests), requestList(listArgs, Common.RequestType.Maintenance, false));
                addTab(getString(R.string.wo_all_requests), requestList(listArgs, Common.RequestType.Maintenance, true));
            }
            mViewPager.setAdapter(new TabAdapter(getSupportFragmentManager()));
            mTabLayout.setupWithViewPager(mViewPager);
        }

        if (savedInstanceState == null) {
            String straightTo = extras.getString("bundle_straight_to_fragment");
            if (straightTo != null && !straightTo.isEmpty()) {
                Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), straightTo);
                Parcelable args = extras.getParcelable("bundle_straight_to_fragment_args");
                fragment.setArguments(args instanceof Bundle ? (Bundle) args : new Bundle());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container_activity_common_content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    private void addTab(String title, Fragment fragment) {
        mTabTitles.add(title);
        mTabFragments.add(fragment);
    }

    private Fragment requestList(Bundle listArgs, Common.RequestType requestType, boolean showAll) {
        Bundle args = new Bundle(listArgs);
        args.putBoolean("bundle_key_show_all", showAll);
        args.putString("bundle_key_request_type", requestType.name());
        RequestListFragment fragment = new RequestListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment parkingList(Bundle listArgs, boolean showAll) {
        Bundle args = new Bundle(listArgs);
        args.putBoolean("bundle_key_show_all", showAll);
        ParkingPermitListFragment fragment = new ParkingPermitListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment bulletinBoard(Bundle listArgs, boolean onlyResidentPosts, Bundle extras) {
        Bundle args = new Bundle(listArgs);
        args.putBoolean("argument_filter_by_resident", onlyResidentPosts);
        if (!onlyResidentPosts && extras.containsKey("bundle_key_common_item_id")) {
            args.putInt("bundle_key_common_item_id", extras.getInt("bundle_key_common_item_id"));
        }
        PropertyBulletinBoardFragment fragment = new PropertyBulletinBoardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private class TabAdapter extends FragmentPagerAdapter {
        TabAdapter(FragmentManager manager) {
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mTabFragments.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mTabFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);
        }
    }

    /** The action button acts on the screen over the tabs, else on the selected tab. */
    private void onActionButtonClicked() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
        if (current == null && !mTabFragments.isEmpty()) {
            current = mTabFragments.get(mViewPager.getCurrentItem());
        }
        if (current instanceof ActionButtonListener) {
            ((ActionButtonListener) current).onActionButtonPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.checkUserInactivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mNeedsBackConfirm) {
            Common.showConfirmCancelDialog(this, v -> {
                mNeedsBackConfirm = false;
                goBack();
            });
        } else {
            goBack();
        }
    }

    /** Runs and drops the newest back listener; it returns false to keep the current screen. */
    private void goBack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // a screen on top that handles back itself comes first, as in BlankActivity
            Fragment top = manager.findFragmentById(R.id.container_activity_common_content);
            if (top instanceof Common.OnBackClickListener && ((Common.OnBackClickListener) top).onBackClicked()) {
                return;
            }
            if (!mBackListeners.isEmpty()) {
                Common.OnBackClickListener listener = mBackListeners.remove(mBackListeners.size() - 1);
                if (!listener.onBackClicked()) {
                    return;
                }
            }
            manager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void addOnBackPressedListener(Common.OnBackClickListener listener) {
        mBackListeners.add(listener);
    }

    public void setNeedsBackConfirm(boolean needsBackConfirm) {
        mNeedsBackConfirm = needsBackConfirm;
    }

    public void setViewPagerVisibility(int visibility) {
        mViewPager.setVisibility(visibility);
    }

    public Dialog showProgressDialog(boolean cancellable) {
        hideProgressDialog();
        mLoadingDialog = Common.showLoadingDialog(this);
        if (mLoadingDialog != null) {
            mLoadingDialog.setCancelable(cancellable);
            if (cancellable) {
                mLoadingDialog.setOnCancelListener(dialog -> {
                    for (WebserviceActor actor : liveActors()) {
                        actor.onCancelWebData();
                    }
                });
            }
        }
        return mLoadingDialog;
    }

    public void hideProgressDialog() {
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mLoadingDialog = null;
    }

    public void addWebserviceActor(WebserviceActor actor) {
        if (!mActors.contains(actor)) {
            mActors.add(actor);
        }
    }

    public void addWebServiceListener(WebServiceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeWebserviceListener(WebServiceListener listener) {
        mListeners.remove(listener);
    }

    /** Asks every loading fragment to fetch its data again. */
    public void refreshWebData() {
        for (WebserviceActor actor : liveActors()) {
            actor.refreshWebData();
        }
    }

    /** A list has loaded: tell the screens that wait for it. */
    public void WebDataChanged(Bundle bundle) {
        for (WebServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onDataLoaded(bundle);
        }
    }

    /** Gives the new request history to the list of all requests. */
    public void updateAllWorkOrderList(ArrayList<Request> requests) {
        for (Fragment fragment : mTabFragments) {
            if (fragment instanceof RequestListFragment && fragment.getArguments() != null
                    && fragment.getArguments().getBoolean("bundle_key_show_all")) {
                ((RequestListFragment) fragment).updateWorkOrderList(requests);
            }
        }
    }

    private ArrayList<WebserviceActor> liveActors() {
        ArrayList<WebserviceActor> actors = new ArrayList<>();
        for (WebserviceActor actor : mActors) {
            if (!(actor instanceof Fragment) || ((Fragment) actor).isAdded()) {
                actors.add(actor);
            }
        }
        return actors;
    }
}
