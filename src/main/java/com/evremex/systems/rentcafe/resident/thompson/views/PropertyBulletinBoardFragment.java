/*
 * Loads a property's bulletin board posts on a background task and shows them in a list. Each post
 * has its date, initials, category, photos, status and action buttons. After each successful load,
 * mUnfilteredList holds every fetched post that passes the message limit or the resident filter,
 * and mFilteredList holds the subset matching the chosen category, which is all the adapter reads.
 * A load starts from onCreateView, pull-to-refresh, refreshWebData or onResume when mNeedsRefresh
 * is set, and it always cancels and replaces the single task kept in mBulletinBoardGetTask. Under
 * HomeActivity the fragment uses a compact list, a spinner icon and navigation links; under
 * CommonActivity it uses a progress dialog and fragment transactions.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardMessage;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.thompson.utils.BulletinBoardBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.thompson.webservices.BulletinBoardGetWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The host calls the WebserviceActor methods (refreshWebData, onCancelWebData) after onCreateView
 * registers this fragment with addWebserviceActor, and the ActionButtonListener method when its
 * action button is pressed.
 */
public class PropertyBulletinBoardFragment extends Fragment implements
        CommonActivity.WebserviceActor, CommonActivity.ActionButtonListener {


    // PUBLIC STATIC VARIABLES
    public static final String FRAGMENT_NAME = "fragment_bulletin_board";
    /**
     * onCreate reads this as an int. A missing key gives 0, which means no limit; a positive value
     * caps the posts kept, disables pull-to-refresh and shows the "see all" link.
     */
    public static final String BUNDLE_KEY_MESSAGE_LIMIT = "argument_message_limit";
    /**
     * When true, the title label is shown and taps on posts open screens through HomeActivity
     * links instead of local fragment transactions; the progress dialog is also skipped during
     * loads.
     */
    public static final String BUNDLE_KEY_SHOW_TITLE = "bundle_key_show_title";
    /**
     * When true, a load keeps only posts whose poster id equals the current resident profile's id,
     * and the message limit is not applied.
     */
    static final String BUNDLE_KEY_FILTER_BY_RESIDENT = "argument_filter_by_resident";

    // PRIVATE VARIABLES
    private RecyclerView mRecyclerView;
    /**
     * Created once in onCreate and attached again to whichever RecyclerView each onCreateView
     * picks, so it outlives view recreation.
     */
    private BoardAdapter mPropertyBulletinBoardListAdapter;
    private TextView mMessageTextView;
    private ImageView mNewPostIcon;
    private ImageView mLoadingIcon;
    /**
     * The single current load; every start cancels the old task before assigning a new one, and
     * onCancelled compares against this field to tell the current task from a superseded one.
     */
    private PropertyBulletinBoardGetTask mBulletinBoardGetTask;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Refilled only after a successful load; it is the source that every category filter pass
     * copies from.
     */
    private final ArrayList<BulletinBoardPost> mUnfilteredList = new ArrayList<>();
    /**
     * The list the adapter binds from; rebuilt from mUnfilteredList by the sort dialog and by
     * onCategoryUpdated, and reset to a full copy after each load.
     */
    private final ArrayList<BulletinBoardPost> mFilteredList = new ArrayList<>();
    /**
     * Category map from the web service; its values fill the filter dialog, it is handed to the
     * new-post, edit and post screens, and the sort item is shown only when it is non-empty.
     */
    private final HashMap<String, String> mCategories = new HashMap<>();
    /**
     * Zero means no limit; for example, a limit of 3 with 10 fetched posts keeps the first 3.
     */
    private int mMessageLimit = 0;
    private boolean showTitle = false;
    private boolean showOnlyResidentPosts = false;
    /**
     * Adapter position to scroll to, or -1 for none; it is used once after the next load or
     * category update and then reset to -1, so later refreshes keep the user's scroll position.
     */
    private int mPassedItemId = -1;
    /**
     * Sent to the host in WebDataChanged and cleared right after the first successful load, so
     * only that first notification carries true.
     */
    private boolean mIsFirstLoad = true;
    /**
     * Set by refreshWebData and by onStop when a load was cut off, and cleared only by a
     * successful load; onResume starts a new load while it is true, so an interrupted or failed
     * refresh is retried.
     */
    private boolean mNeedsRefresh = false;
    /**
     * Current category filter; an empty string means no filter, and choosing "All" in the dialog
     * stores an empty string.
     */
    private String mFilterListBy = "";
    /**
     * Receives this fragment; it is registered in onStart for the "bulletin_board_broadcast"
     * action and unregistered in onStop.
     */
    private final BulletinBoardBroadcastReceiver mBroadcastReceiver = new BulletinBoardBroadcastReceiver(this);


    // INHERITED METHODS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's menu callbacks (onCreateOptionsMenu, onPrepareOptionsMenu
        // and onOptionsItemSelected) would not run, and the category sort item would never appear.
        setHasOptionsMenu(true);
        mPropertyBulletinBoardListAdapter = new BoardAdapter();

        // Initialize arguments
        final Bundle argumentsBundle = getArguments();
        if (argumentsBundle != null) {
            // getInt returns 0 when the key is absent, which leaves the list unlimited.
            mMessageLimit = argumentsBundle.getInt(BUNDLE_KEY_MESSAGE_LIMIT);
            showTitle = argumentsBundle.containsKey(BUNDLE_KEY_SHOW_TITLE) && argumentsBundle.getBoolean(BUNDLE_KEY_SHOW_TITLE);
            showOnlyResidentPosts = argumentsBundle.containsKey(BUNDLE_KEY_FILTER_BY_RESIDENT) && argumentsBundle.getBoolean(BUNDLE_KEY_FILTER_BY_RESIDENT);
            // The -1 fallback matches the "no scroll target" sentinel checked after loads.
            mPassedItemId = argumentsBundle.containsKey("bundle_key_common_item_id") ? argumentsBundle.getInt("bundle_key_common_item_id") : -1;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);
        // Registering lets the host call refreshWebData and onCancelWebData on this fragment.
        if (getActivity() instanceof CommonActivity) {
            ((CommonActivity) getActivity()).addWebserviceActor(this);
        }

        // Set the see all logo color
        final ImageView seeAllLogo = rootView.findViewById(R.id.img_fragment_bulletin_board_see_all_icon);
        // SRC_IN replaces the icon's pixels with the tertiary color while keeping its alpha.
        seeAllLogo.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);

        final RecyclerView homeRecyclerView = rootView.findViewById(R.id.container_fragment_bulletin_board_content_small);
        final View horizontalScrollView = rootView.findViewById(R.id.container_fragment_bulletin_board_content_home);
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        mLoadingIcon = rootView.findViewById(R.id.loading_fragment_bulletin_board_view_spinner);
        mNewPostIcon = rootView.findViewById(R.id.img_fragment_bulletin_board_view_new_post);
        if (Common.IS_QA) {
            mNewPostIcon.setContentDescription(getString(R.string.acc_id_bulletin_board_new_post));
        }
        mRecyclerView = rootView.findViewById(R.id.container_fragment_bulletin_board_content);
        mMessageTextView = rootView.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);


        // Under HomeActivity, the compact list replaces the main one. Reassigning mRecyclerView
        // makes every later use (adapter, scrolling, visibility changes after a load) target the
        // compact list, and hiding the refresh layout removes pull-to-refresh there.
        if (getActivity() instanceof HomeActivity) {
            horizontalScrollView.setVisibility(View.VISIBLE);

            homeRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.GONE);

            mRecyclerView = homeRecyclerView;
        }

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mPropertyBulletinBoardListAdapter);

        // The fragment instance, and with it the task field, survives view recreation, so an older
        // load may still be running. Cancelling it before the field is reassigned makes its
        // onCancelled see it is no longer current and show nothing.
        if (mBulletinBoardGetTask != null) {
            mBulletinBoardGetTask.cancel(true);
        }
        mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
        // THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        final View titleView = rootView.findViewById(R.id.lbl_fragment_bulletin_board_view_title);
        titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        // Pull-to-refresh uses the same cancel-and-replace pattern. Because the layout is already
        // refreshing, onPreExecute skips the progress dialog, and onPostExecute or
        // onAsyncTaskFailed stops the spinner.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (mBulletinBoardGetTask != null) {
                mBulletinBoardGetTask.cancel(true);
            }
            mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
            mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // In limited mode the board is embedded in another screen: refresh is off, nested
        // scrolling is off so the parent scrolls the list, and "see all" opens the full board.
        if (mMessageLimit > 0) {
            mRefreshLayout.setEnabled(false);
            mRecyclerView.setNestedScrollingEnabled(false);
            final View seeAllContainer = rootView.findViewById(R.id.container_fragment_bulletin_board_see_all);
            seeAllContainer.setVisibility(View.VISIBLE);
            // Opens the full board through a HomeActivity link with activity type 2 and no limit
            // arguments; outside HomeActivity the tap does nothing.
            seeAllContainer.setOnClickListener(v -> {
                if (getActivity() instanceof HomeActivity) {
                    final Bundle seeAllBundle = new Bundle();
                    seeAllBundle.putInt("bundle_key_common_activity_type", 2);
                    final CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(getString(R.string.property_bb_see_all),
                            CommonActivity.class, seeAllBundle, null, "");
                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                }
            });
        }

        // Only acts under HomeActivity, where it opens the new-post fragment directly inside a
        // CommonActivity with the categories and reply set to false. Under CommonActivity, new
        // posts start from onActionButtonPressed instead.
        mNewPostIcon.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                final Bundle newPostBundle = new Bundle();
                newPostBundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                newPostBundle.putBoolean("bundle_key_bb_initiate_reply", false);
                final Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_common_activity_type", 2);
                bundle.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                bundle.putParcelable("bundle_straight_to_fragment_args", newPostBundle);
                final CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(getString(R.string.property_bb_new),
                        CommonActivity.class, bundle, null, "");
                ((HomeActivity) getActivity()).onMenuItemClicked(link);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs a content view for analytics under this class's simple name and the Property
        // content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check for user inactivity
        Common.checkUserInactivity(getActivity());

        // Without showTitle, the fragment sets the activity title, preferring a non-empty
        // "bundle_key_fragment_title" argument over the upper-cased default board name. With
        // showTitle, only that explicit argument is applied, and otherwise the host's title stays.
        if (!showTitle) {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            } else {
                Common.setCustomTitle(getActivity(), getString(R.string.menu_property_bulletin_board).toUpperCase());
            }
        } else {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            }
        }

        // Gives the host's bottom action button a content description, using the QA id string in
        // QA builds.
        if (getView() != null) {
            if (getActivity() instanceof CommonActivity) {
                ((CommonActivity) getActivity()).getBottomMenuBar().getActionButton()
                        .setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_new : R.string.property_bb_new_acc));
            }
        }

        // Reloads when a refresh was requested or when onStop cut off a load; the flag stays set
        // until a load succeeds.
        if (getView() != null) {
            if (mNeedsRefresh) {
                if (mBulletinBoardGetTask != null) {
                    mBulletinBoardGetTask.cancel(true);
                }
                mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
                mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors are swallowed so a failed receiver setup does not stop the fragment
        // from starting. The receiver is unregistered in onStop.
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; the action
            // matches the broadcast that the sort dialog sends.
            ContextCompat.registerReceiver(getActivity(), mBroadcastReceiver, new IntentFilter("bulletin_board_broadcast"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The in-flight load is cancelled when the fragment stops. The task is let go, so its
     * onCancelled shows no error, and a load cut off here is run again by onResume.
     */
    @Override
    public void onStop() {
        try {
            if (mBulletinBoardGetTask != null) {
                // The OR keeps an earlier pending request. For example, stopping while a load is
                // running sets the flag to true, and stopping after it finished leaves the flag as
                // it was.
                mNeedsRefresh |= mBulletinBoardGetTask.getStatus() != AsyncTask.Status.FINISHED;
                mBulletinBoardGetTask.cancel(true);
                mBulletinBoardGetTask = null;
            }
            // Unregistration sits in the same try block, so a failure here or in cancelling is
            // only logged and super.onStop still runs.
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the sort menu; onPrepareOptionsMenu decides which of its items are visible.
        inflater.inflate(R.menu.sort, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The sort item is tinted tertiary while a filter is active, and is shown only under
        // CommonActivity once categories are loaded. Every item other than sort and action_hidden
        // is hidden; action_hidden is shown only when sort is hidden.
        boolean menuVisible = false;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_sort) {
                final Drawable icon = item.getIcon();
                DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), mFilterListBy != null && mFilterListBy.length() > 0 ? R.color.tertiary : R.color.c_text_color_base));

                menuVisible = getActivity() instanceof CommonActivity && mCategories != null && mCategories.size() > 0;

                item.setVisible(menuVisible);
            } else if (item.getItemId() != R.id.action_hidden) {
                item.setVisible(false);
            }
        }

        if (!menuVisible) {
            if (menu.findItem(R.id.action_hidden) != null) {
                menu.findItem(R.id.action_hidden).setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button behaves like back.
        if (item.getItemId() == android.R.id.home) {

            getActivity().onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_sort) {
            if (mCategories != null && mCategories.size() > 0) {
                // "All" is put first. The other names follow the HashMap's iteration order, so
                // they are not sorted.
                final ArrayList<String> categories = new ArrayList<>(mCategories.values());
                categories.add(0, getString(R.string.all));

                // An empty filter preselects "All" in the dialog.
                String selectedCategory = mFilterListBy;
                if (mFilterListBy == null || mFilterListBy.length() == 0) {
                    selectedCategory = getString(R.string.all);
                }
                final IconActionDropDown dialog = new IconActionDropDown(getActivity());
                dialog.setVisibility(View.GONE);
                dialog.setTitle(getString(R.string.filter_by));
                dialog.setOptions(categories);
                dialog.selectOption(selectedCategory);
                dialog.setOnOptionSelectedListener((view, category, position) -> {
                    // Picking "All" (any case) stores an empty filter. The broadcast then carries
                    // that value, and setPackage limits delivery to this app.
                    mFilterListBy = category;
                    if (category.compareToIgnoreCase(getString(R.string.all)) == 0) {
                        mFilterListBy = "";
                    }
                    final Intent intent = new Intent();
                    intent.setAction("bulletin_board_broadcast");
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("bundle_key_bulletin_board_category", mFilterListBy);
                    getActivity().sendBroadcast(intent);

                    // Same rule as onCategoryUpdated: an empty or "All" filter keeps every post;
                    // otherwise only posts whose category equals the filter, ignoring case, are
                    // kept. For example, a filter of "Events" keeps a post in "events", and posts
                    // with no category are dropped.
                    mFilteredList.clear();
                    for (final BulletinBoardPost post : mUnfilteredList) {
                        if (mFilterListBy == null || mFilterListBy.length() == 0 || mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 || (post.getCategoryName() != null && post.getCategoryName().compareToIgnoreCase(mFilterListBy) == 0)) {
                            mFilteredList.add(post);
                        }
                    }
                    if (mRecyclerView != null) {
                        if (mRecyclerView.getAdapter() != null) {
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }

                    // Chooses the empty-state text: the filtered variant when a category is
                    // active, the plain one otherwise.
                    final boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;

                    mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
                    mMessageTextView.setText(getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));

                    // Rebuilding the menu runs onPrepareOptionsMenu again, so the sort icon's tint
                    // matches the new filter.
                    getActivity().invalidateOptionsMenu();
                });
                dialog.showOptionsDialog();
            }
        }

        // Returns the superclass result even after handling sort, so other listeners can still see
        // the item.
        return super.onOptionsItemSelected(item);
    }


    // WEBSERVICE ACTOR METHODS

    /**
     * Calls the web service to refresh the adapter data
     */
    @Override
    public void refreshWebData() {
        // The flag is set before loading. If this load is cut off or fails, the next onResume
        // tries again.
        mNeedsRefresh = true;
        if (mBulletinBoardGetTask != null) {
            mBulletinBoardGetTask.cancel(true);
        }
        mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
        mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Method called when webservice call cannot proceed
     *
     * Hides the progress dialog and sends user back
     */
    @Override
    public void onCancelWebData() {
        // Only a CommonActivity host is sent back; other hosts are left as they are.
        if (getActivity() instanceof CommonActivity) {
            Common.hideProgressDialog(getActivity());
            getActivity().onBackPressed();
        }
    }

    // INTERFACE IMPLEMENTATION METHODS

    @Override
    public void onActionButtonPressed() {
        // Opens the new-post fragment with a null post and the current categories and sets this
        // fragment as its target. The replace is added to the back stack so back returns here; the
        // four animations are, in order, enter, exit, pop-enter and pop-exit.
        if (getActivity() != null) {
            final BulletinBoardPost post = null;
            final Fragment fragment = PropertyBulletinBoardPostNewFragment.newInstance(post, mCategories);
            fragment.setTargetFragment(this, 0);

            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
            transaction.replace(R.id.container_activity_common_content, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }


    // PUBLIC FACING VOID METHODS
    public void onCategoryUpdated(@Nullable String category) {
        // A null category clears the filter. The whole update sits in try because it can arrive
        // when views are gone, and failures are only printed.
        try {
            // Set filter by category
            mFilterListBy = category == null ? "" : category;
            mFilteredList.clear();

            // Update filter list
            for (final BulletinBoardPost post : mUnfilteredList) {
                // Example: a filter of "Maintenance" keeps posts in "maintenance" and
                // "MAINTENANCE" but drops uncategorized posts; "" or "All" keeps every post.
                if (mFilterListBy == null || mFilterListBy.length() == 0 || mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 || (post.getCategoryName() != null && post.getCategoryName().compareToIgnoreCase(mFilterListBy) == 0)) {
                    mFilteredList.add(post);
                }
            }

            // Updating the ui
            final boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;
            mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
            mMessageTextView.setText(getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));
            if (mPropertyBulletinBoardListAdapter != null) {
                mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
                // Requesting layout lets the list re-measure after its item count changes.
                mRecyclerView.requestLayout();

                // A pending scroll target is used once and then reset, so a later category change
                // does not jump back to it.
                if (mPassedItemId != -1) {
                    // Scroll to the passed item position
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(mPassedItemId, 0);
                    mPassedItemId = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // PRIVATE VOID METHODS
    private void WebDataChanged() {
        // Hands the host a bundle with type "BulletinBoard", the unfiltered posts and the
        // first-load flag; only a CommonActivity host receives it.
        final Bundle bundle = new Bundle();
        bundle.putString("type", "BulletinBoard");
        bundle.putSerializable("posts", mUnfilteredList);
        bundle.putBoolean("isFirstLoad", mIsFirstLoad);
        if (this.getActivity() instanceof CommonActivity) {
            ((CommonActivity) this.getActivity()).WebDataChanged(bundle);
        }
    }


    // SUBCLASSES
    protected class BoardAdapter extends RecyclerView.Adapter<BoardAdapter.BoardPost> {
        // PRIVATE MEMBERS
        SparseArray<ImageSwiperAdapter> mPhotoCache = new SparseArray<>();

        @Override
        @NonNull
        public BoardPost onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cast in the holder's constructor requires the post layout's root to be a
            // LinearLayout.
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_bulletin_board_post, parent, false);
            return new BoardPost((LinearLayout) view);
        }

        @Override
        public int getItemCount() {
            // Besides giving the count, this call shows or hides the empty-state label, because
            // RecyclerView calls it whenever it lays out. For example, filtering down to zero
            // posts shows the filtered empty text here.
            final int numberItem = mFilteredList.size();

            if (getView() != null) {
                final TextView messages = getView().findViewById(R.id.lbl_fragment_bulletin_board_view_messages);
                if (numberItem == 0) {
                    messages.setVisibility(View.VISIBLE);
                    final boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;
                    messages.setText(isFiltered ? getString(R.string.property_bb_empty_filtered) : getString(R.string.property_bb_empty));
                } else {
                    messages.setVisibility(View.GONE);
                }
            }

            return numberItem;
        }

        @Override
        public void onBindViewHolder(@NonNull final BoardPost holder, final int position) {
            // A post without a creation date is shown with the current date.
            final BulletinBoardPost post = mFilteredList.get(position);
            final Date creationDate = post.getCreatedDate() != null ? post.getCreatedDate().getTime() : new Date();
            holder.mDateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(creationDate));
            final String posterName = post.getPosterName();
            // Initials come from the first and last words of the trimmed name. For example, "Ana
            // Maria Lopez" gives "AL" and "cher" gives "C". A blank name splits to a single empty
            // word and gives empty initials, and repeated spaces produce empty middle words, which
            // are never used.
            final String[] nameArray = posterName.trim().split(" ");
            String initials = "";
            if (nameArray.length >= 2) {
                String initialOne = nameArray[0].trim();
                if (initialOne.length() > 0) {
                    initialOne = Character.toString(initialOne.charAt(0));
                }
                String initialTwo = nameArray[nameArray.length - 1].trim();
                if (initialTwo.length() > 0) {
                    initialTwo = Character.toString(initialTwo.charAt(0));
                }
                initials = initialOne + initialTwo;
            } else if (nameArray.length >= 1) {
                initials = nameArray[0].trim();
                if (initials.length() > 0) {
                    initials = Character.toString(initials.charAt(0));
                }
            }
            holder.mInitialsLabel.setText(initials.toUpperCase());
            holder.mNameLabel.setText(posterName);
            holder.mMessageLabel.setText(post.getMessage());
            // The reply count is the number of comments attached to the post.
            holder.mReplyCountLabel.setText(String.valueOf(post.getComments().size()));

            // The category label is hidden for a null or empty category, but its text is still
            // set.
            holder.mCategoryLabel.setVisibility(post.getCategoryName() != null && post.getCategoryName().length() > 0 ? View.VISIBLE : View.GONE);
            holder.mCategoryLabel.setText(post.getCategoryName());

            // Add images to image pager
            if (post.getPhotos().size() > 0) {
                // The pager gets the post's photo URLs in order; an adapter already stored at this
                // position in mPhotoCache is reused instead of building one.
                holder.photoSection.setVisibility(View.VISIBLE);
                final ArrayList<String> photoUrls = new ArrayList<>();
                for (final Photo photo : post.getPhotos()) {
                    photoUrls.add(photo.getPhotoUrl());
                }

                ImageSwiperAdapter swiperAdapter = null;
                try {
                    swiperAdapter = mPhotoCache.get(position);
                } catch (Exception e) {
                }

                if (swiperAdapter == null) {
                    swiperAdapter = new ImageSwiperAdapter(photoUrls, PropertyBulletinBoardFragment.this.getString(R.string.property_bb_photo));
                }
                // The fragment reference is given to the photo adapter only when showTitle is
                // false.
                if (!showTitle) {
                    swiperAdapter.setFragment(PropertyBulletinBoardFragment.this);
                }

                holder.photoSection.setAdapter(swiperAdapter);
            } else {
                holder.photoSection.setVisibility(View.GONE);
            }

            // Both branches open the post screen with reply initiation set. With showTitle the
            // screen goes through a HomeActivity link; otherwise it replaces the common content
            // container with back-stack support.
            holder.mReplyButton.setOnClickListener(v -> {
                if (showTitle) {
                    // Show in home activity
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    bundle.putBoolean("bundle_key_bb_initiate_reply", true);
                    final Bundle keyBundle = new Bundle();
                    keyBundle.putInt("bundle_key_common_activity_type", 2);
                    keyBundle.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostFragment.class.getCanonicalName());
                    keyBundle.putParcelable("bundle_straight_to_fragment_args", bundle);
                    final CustomNavigationView.GridLink link = new CustomNavigationView.GridLink("View Post",
                            CommonActivity.class, keyBundle, null, "");
                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    bundle.putBoolean("bundle_key_bb_initiate_reply", true);
                    final PropertyBulletinBoardPostFragment propertyBulletinBoardPostFragment = new PropertyBulletinBoardPostFragment();
                    propertyBulletinBoardPostFragment.setArguments(bundle);
                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    transaction.replace(R.id.container_activity_common_content, propertyBulletinBoardPostFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // Edit only acts on posts denied by a moderator, the status for which updateWithStatus
            // shows the edit button. It sends the post under the edited-post key so the new-post
            // screen can reopen it.
            holder.mEditButton.setOnClickListener(v -> {
                if (post.getStatus() == Common.BulletinBoardStatus.DELETED_BY_MODERATOR) {
                    if (getActivity() instanceof HomeActivity) {
                        // Show in home activity
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                        bundle.putSerializable("bundle_key_edited_bulletin_board_post", post);
                        final Bundle keyBundle = new Bundle();
                        keyBundle.putInt("bundle_key_common_activity_type", 2);
                        keyBundle.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                        keyBundle.putParcelable("bundle_straight_to_fragment_args", bundle);
                        final CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(getString(R.string.property_bb_new),
                                CommonActivity.class, keyBundle, null, "");
                        ((HomeActivity) getActivity()).onMenuItemClicked(link);
                    } else {
                        final Fragment fragment = PropertyBulletinBoardPostNewFragment.newInstance(post, mCategories);
                        fragment.setTargetFragment(PropertyBulletinBoardFragment.this, 0);

                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container_activity_common_content, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });

            // Tapping anywhere on the post opens the same post screen as reply, but without the
            // initiate-reply flag.
            holder.mContainer.setOnClickListener(v -> {
                if (showTitle) {
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    final Bundle keyBundle = new Bundle();
                    keyBundle.putInt("bundle_key_common_activity_type", 2);
                    keyBundle.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostFragment.class.getCanonicalName());
                    keyBundle.putParcelable("bundle_straight_to_fragment_args", bundle);
                    final CustomNavigationView.GridLink link = new CustomNavigationView.GridLink("View Post",
                            CommonActivity.class, keyBundle, null, "");
                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    final PropertyBulletinBoardPostFragment propertyBulletinBoardPostFragment = new PropertyBulletinBoardPostFragment();
                    propertyBulletinBoardPostFragment.setArguments(bundle);
                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    transaction.replace(R.id.container_activity_common_content, propertyBulletinBoardPostFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // The direct-message button appears only for approved posts that allow direct
            // messages; the click handler checks the same condition again.
            holder.mMessageButton.setVisibility(post.getStatus() == Common.BulletinBoardStatus.APPROVED && post.isAllowDirectMessage() ? View.VISIBLE : View.GONE);
            holder.mMessageButton.setOnClickListener(v -> {
                if (post.getStatus() == Common.BulletinBoardStatus.APPROVED && post.isAllowDirectMessage()) {
                    // The message carries only the poster's name and encrypted id, which the
                    // message screen starts from.
                    final BulletinBoardMessage message = new BulletinBoardMessage();
                    message.setAuthorFirstName(post.getPosterName());
                    message.setAuthorPmUserExIdEncrypted(post.getPosterPmUserExIdEncrypted());
                    // Under HomeActivity the message screen opens in a separate BlankActivity,
                    // with the start fragment name, a title naming the poster, the resident
                    // profile and the message arguments. Otherwise it replaces the common content
                    // container.
                    if (getActivity() instanceof HomeActivity) {
                        // Show in home activity
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_bulletin_board_message", message);
                        final Bundle keyBundle = new Bundle();
                        keyBundle.putString("bundle_key_start_with_fragment_name", PropertyBulletinBoardMessageFragment.class.getCanonicalName());
                        keyBundle.putString("bundle_key_fragment_title", PropertyBulletinBoardFragment.this.getContext().getString(R.string.property_bb_message_title, post.getPosterName()));
                        keyBundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        keyBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
                        final Intent intent = new Intent(getActivity(), BlankActivity.class);
                        intent.putExtras(keyBundle);
                        PropertyBulletinBoardFragment.this.startActivity(intent);
                    } else {
                        final Fragment fragment = PropertyBulletinBoardMessageFragment.newInstance(message);
                        fragment.setTargetFragment(PropertyBulletinBoardFragment.this.getTargetFragment(), 0);

                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.container_activity_common_content, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });
            // This runs after the message button's visibility is set at bind time, so pending and
            // denied statuses override it to GONE.
            holder.updateWithStatus(post.getStatus());

            // A screen reader reads the whole post as one announcement. It gives the poster, the
            // full date and the message, then the pending or denied notice, or else the comment
            // count, or an invitation to comment when there are none.
            androidx.core.view.ViewCompat.setAccessibilityDelegate(holder.mContainer, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(v, info);

                    final StringBuilder builder = new StringBuilder();
                    builder.append(getString(R.string.property_bb_acc, posterName, DateFormat.getDateInstance(DateFormat.FULL).format(creationDate), post.getMessage()));
                    switch (post.getStatus()) {
                        case PENDING_APPROVAL:
                            builder.append(getString(R.string.property_bb_pending_approval));
                            break;
                        case DELETED_BY_MODERATOR:
                            builder.append(getString(R.string.property_bb_denied_by_moderator));
                            break;
                        default:
                            if (post.getComments() != null && post.getComments().size() > 0) {
                                builder.append(getString(R.string.property_bb_comments_acc, post.getComments().size()));
                            } else {
                                builder.append(getString(R.string.property_bb_comments_add_acc));
                            }
                            break;
                    }

                    info.setText(builder.toString());
                }
            });

            // QA builds give each label a content description with the adapter position filled in.
            // Other builds keep the individual labels from taking screen-reader focus, since the
            // container's announcement already covers them.
            try {
                if (Common.IS_QA) {
                    holder.mNameLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_name), position));
                    holder.mDateLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_date), position));
                    holder.mMessageLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_message), position));
                    holder.mReplyButton.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_reply), position));
                    holder.mReplyCountLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comments), position));
                    holder.mContainer.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_container), position));
                } else {
                    // Remove name, date, message, and reply number from accessibility
                    androidx.core.view.ViewCompat.setScreenReaderFocusable(holder.mNameLabel, false);
                    // Together with the name label above, this removes date, message and reply
                    // count from screen-reader focus.
                    androidx.core.view.ViewCompat.setScreenReaderFocusable(holder.mDateLabel, false);
                    androidx.core.view.ViewCompat.setScreenReaderFocusable(holder.mMessageLabel, false);
                    androidx.core.view.ViewCompat.setScreenReaderFocusable(holder.mReplyCountLabel, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the views of one post row; the views are looked up once per inflated row and
         * reused across binds.
         */
        class BoardPost extends RecyclerView.ViewHolder {
            // PRIVATE MEMBERS
            private final View mContainer;
            private final TextView mInitialsLabel;
            private final TextView mNameLabel;
            private final TextView mDateLabel;
            private final TextView mMessageLabel;
            private final TextView mReplyCountLabel;
            private final TextView mStatusLabel;
            private final TextView mCategoryLabel;
            private final ViewPager photoSection;
            private final View mButtonSection;
            private final View mReplyButton;
            private final View mEditButton;
            private final View mCommentButton;
            private final View mStatusSection;
            private final View mMessageButton;

            // CONSTRUCTOR
            BoardPost(LinearLayout v) {
                super(v);

                mContainer = v;
                mInitialsLabel = v.findViewById(R.id.icon_view_bulletin_board_post_profile);
                mNameLabel = v.findViewById(R.id.lbl_view_bullet_board_post_name);
                mDateLabel = v.findViewById(R.id.lbl_view_bullet_board_post_date);
                mMessageLabel = v.findViewById(R.id.lbl_view_bulletin_board_post_content);
                mReplyCountLabel = v.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
                mStatusLabel = v.findViewById(R.id.lbl_view_bulletin_board_post_status);
                mCategoryLabel = v.findViewById(R.id.lbl_view_bullet_board_post_category);
                // Lets the user select and copy the post text.
                mMessageLabel.setTextIsSelectable(true);

                final ImageView commentsIcon = v.findViewById(R.id.icon_view_bulletin_board_post_comments);
                // The comment, reply and edit icons are tinted with the secondary color.
                commentsIcon.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                final ImageView replyIcon = v.findViewById(R.id.img_view_bulletin_board_post_reply);
                replyIcon.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                final ImageView editIcon = v.findViewById(R.id.img_view_bulletin_board_post_edit);
                editIcon.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                photoSection = v.findViewById(R.id.pager_view_bullet_board_post_images);
                mButtonSection = v.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
                mReplyButton = v.findViewById(R.id.container_view_bulletin_board_post_reply);
                mEditButton = v.findViewById(R.id.container_view_bulletin_board_post_edit);
                mCommentButton = v.findViewById(R.id.container_view_bulletin_board_post_message_count);
                mStatusSection = v.findViewById(R.id.container_view_bulletin_board_post_status);
                mMessageButton = v.findViewById(R.id.btn_view_bulletin_board_post_message);

                // Adds a click action labelled "select" to the reply button's accessibility info.
                mReplyButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(final View v, final AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(v, info);
                        info.getActionList().add(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "select"));
                    }
                });
            }

            // PRIVATE VOID METHODS

            /**
             * Adjusts the layout depending on the status of the post.
             *
             * If post is pending: Shows status message and hides editing options
             * If post was denied: Shows deny message and editing options
             * Otherwise: Hides status section
             *
             * @param status is the supplied status from post
             */
            void updateWithStatus(Common.BulletinBoardStatus status) {
                // updateWithStatus runs on every bind, so each case must set the sections it
                // controls, because recycled rows keep the previous post's visibility.
                switch (status) {
                    case PENDING_APPROVAL:
                        mStatusSection.setVisibility(View.VISIBLE);
                        mEditButton.setVisibility(View.GONE);

                        mStatusLabel.setText(getString(R.string.property_bb_pending_approval));
                        mButtonSection.setVisibility(View.GONE);
                        mMessageButton.setVisibility(View.GONE);
                        break;
                    case DELETED_BY_MODERATOR:
                        mStatusSection.setVisibility(View.VISIBLE);
                        mEditButton.setVisibility(View.VISIBLE);
                        mStatusLabel.setText(getString(R.string.property_bb_denied_by_moderator));
                        mButtonSection.setVisibility(View.GONE);
                        mMessageButton.setVisibility(View.GONE);
                        break;
                    // Approved and other statuses leave the edit and message buttons as they are;
                    // the message button was already set at bind time.
                    default:
                        mStatusSection.setVisibility(View.GONE);
                        mButtonSection.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * AsyncTask Used for Retrieving and Adding Posts To List
     */
    private class PropertyBulletinBoardGetTask extends AsyncTask<Void, Void, Void> {

        // PRIVATE MEMBERS
        private final BulletinBoardGetWs mWebService = new BulletinBoardGetWs();

        // INHERITED METHODS
        @Override
        protected void onPreExecute() {
            // Announces loading. The progress dialog appears only when showTitle is false, under
            // CommonActivity, and when pull-to-refresh is not already showing its spinner. Under
            // HomeActivity a spinning loading icon replaces the new-post icon.
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }

            if (!showTitle && getActivity() instanceof CommonActivity) {
                if (!mRefreshLayout.isRefreshing()) {
                    ((CommonActivity) getActivity()).showProgressDialog(true);
                }
            }

            if (getActivity() instanceof HomeActivity) {
                mLoadingIcon.setVisibility(View.VISIBLE);
                mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
                if(Common.IS_QA){
                    mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
                }

                mNewPostIcon.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each failure stores its reason on the web service object and calls cancel(true).
                // AsyncTask then runs onCancelled instead of onPostExecute, which decides between
                // the certificate dialog and the general error.
                mWebService.getBulletinBoard(getActivity());
            } catch (RentCafeResidentException r) {
                mWebService.setErrorMessage(r.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException r) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Hides the progress dialog that onPreExecute showed in the same non-showTitle case.
            if (!showTitle) {
                Common.hideProgressDialog(getActivity());
            }

            // Restores the new-post icon and stops the spinner under HomeActivity.
            if (getActivity() instanceof HomeActivity) {
                mLoadingIcon.clearAnimation();
                mLoadingIcon.setVisibility(View.GONE);

                mNewPostIcon.setVisibility(View.VISIBLE);
            }

            // getView() can be null here if the view was destroyed; the resulting exception is
            // caught below, logged, and reported only while the fragment is still attached.
            try {
                getView().announceForAccessibility(getActivity().getString(R.string.loading_finished));

                // Clear all lists
                mFilteredList.clear();
                // The lists are cleared before the result is checked, so a timeout or error leaves
                // the board empty rather than showing old posts.
                mUnfilteredList.clear();
                mCategories.clear();

                // A timeout logs the user out. An empty error message means success, and only
                // success clears mNeedsRefresh.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    mNeedsRefresh = false;
                    // Set categories
                    mCategories.putAll(mWebService.getCategories());

                    // Add posts depending on resident filter
                    if (showOnlyResidentPosts) {
                        // Only the resident's own posts are kept, compared by poster id against
                        // the stored resident profile, and no message limit is applied.
                        for (BulletinBoardPost post : mWebService.getPosts()) {
                            if (post.getPosterPmUserExId() == Common.getResidentProfile(getActivity()).getPmUserExId()) {
                                mUnfilteredList.add(post);
                            }
                        }
                    } else {
                        // With a limit, the end index is the smaller of the limit and the post
                        // count. For example, a limit of 5 with 2 posts keeps both, and a limit of
                        // 3 with 10 posts keeps the first 3.
                        if (mMessageLimit == 0) {
                            mUnfilteredList.addAll(mWebService.getPosts());
                        } else {
                            if (mWebService.getPosts().size() > 0) {
                                // subList gives a view of the web service's list; addAll copies
                                // its elements into mUnfilteredList.
                                mUnfilteredList.addAll(mWebService.getPosts().subList(0, mMessageLimit < mWebService.getPosts().size() ? mMessageLimit : mWebService.getPosts().size()));
                            }
                        }
                    }
                    // After a load, the filtered list starts as a full copy of the unfiltered
                    // list.
                    mFilteredList.addAll(mUnfilteredList);

                    // Stops the refresh spinner and hides the list when nothing was loaded; the
                    // empty-state text depends on whether a category filter is active.
                    if (getView() != null) {
                        mRefreshLayout.setRefreshing(false);
                        if (mUnfilteredList.size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                            mRecyclerView.requestLayout();
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                        final boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;
                        mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
                        mMessageTextView.setText(getActivity().getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));
                    }

                    // The host is notified before the first-load flag is cleared, so only the
                    // first successful load reports true.
                    WebDataChanged();
                    mIsFirstLoad = false;
                    // Now that categories are known, rebuilding the menu can reveal the sort item.
                    getActivity().invalidateOptionsMenu();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // Notifies the adapter after both success and error, so cleared lists are redrawn
                // empty. A pending scroll target is then used once and reset.
                if (mPropertyBulletinBoardListAdapter != null) {
                    mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
                    mRecyclerView.requestLayout();

                    if (mPassedItemId != -1) {
                        // Scroll to the passed item position
                        final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(mPassedItemId, 0);
                        mPassedItemId = -1;
                    }

                }
            } catch (Exception e) {
                Common.logException(e);
                // The error is reported only while the activity is alive and the fragment is
                // attached, because onAsyncTaskFailed needs the view and activity.
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    onAsyncTaskFailed(getActivity().getString(R.string.err_msg_general));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A task cancelled deliberately, from onStop, a refresh or a reload, is no longer the
            // current one and shows nothing. A failed load shows the general error unless the
            // certificate code is set.
            try {
                if (isAdded() && mBulletinBoardGetTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry callback starts a fresh task and makes it current, so a later
                        // failure of the retry is reported again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
                            mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getActivity().getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        // PRIVATE METHODS
        private void onAsyncTaskFailed(final String message) {
            // Does nothing once the view is gone. Under HomeActivity it only restores the icons
            // and shows no message. Under CommonActivity it hides the dialog, shows the message
            // and finishes the activity.
            try {
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    if (getActivity() instanceof HomeActivity) {
                        mLoadingIcon.clearAnimation();
                        mLoadingIcon.setVisibility(View.GONE);

                        mNewPostIcon.setVisibility(View.VISIBLE);
                    } else if (getActivity() instanceof CommonActivity) {
                        Common.hideProgressDialog(getActivity());
                        Common.showErrorMessage(getContext(), message);
                        getActivity().finish();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

    }

}
