/*
 * Shows the signed-in resident's authorized guests in a swipe-to-refresh list that a background
 * task loads through a web service. The task's post-execute step copies the guests, the state list
 * and a custom narrative into shared fields, switches between the list, empty and error views,
 * notifies the adapter and rebuilds the options menu. The adapter reads mGuests directly and
 * groups rows by first letter. The add button and row taps replace this fragment with edit or
 * detail screens, passing mStates and this fragment as target. The edit callbacks set flags and
 * pop the back stack, and the next onActivityCreated reloads when a flag is set.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAuthorizedGuestListGetWs;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A {@link Fragment} subclass that displays the list of Authorized Guests for the currently logged
 * in user.
 */
public class ConciergeAuthorizedGuestsFragment extends Fragment
        implements ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback
{
    /** The Fragment name, used as a unique identifier during Fragment transactions. */
    public static final String FRAGMENT_NAME = "concierge_authorized_guest_list";

    /**
     * State names from the last successful load, handed to the edit and detail fragments; stays
     * empty until a load succeeds.
     */
    private final ArrayList<String> mStates = new ArrayList<>();
    /**
     * Backing list for the adapter, cleared at the start of every post-execute, so a failed load
     * leaves the list empty.
     */
    private final ArrayList<AuthorizedGuest> mGuests = new ArrayList<>();
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Tracks the only running load; every path that starts a load cancels the previous one first.
     */
    private GuestGetTask mGuestGetTask;
    /**
     * Set when onStop cancels a load that had not finished, so that onStart loads again.
     */
    private boolean mReloadOnStart = false;
    /**
     * Set by the edit callbacks while this fragment is on the back stack, then read and reset in
     * onActivityCreated to force a reload.
     */
    private boolean mDidEditGuests = false;
    private boolean mDidCreateNewGuest = false;
    /**
     * Starts empty so the info menu item stays hidden until a load supplies a narrative; it is
     * overwritten on every post-execute, including failed ones.
     */
    private String mCustomNarrative = "";
    private ConciergeAuthorizedGuestListAdapter mConciergeAuthorizedGuestListAdapter;

    // Required empty public constructor.
    public ConciergeAuthorizedGuestsFragment() { }

    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment ConciergeAuthorizedGuestsFragment.
     */
    public static ConciergeAuthorizedGuestsFragment newInstance()
    {
        return new ConciergeAuthorizedGuestsFragment();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never called, and the info item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_concierge_authorized_guests, container, false);

        mRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_fragment_concierge_authorized_guests);

        // Cancels any load still running before starting a new one, so two tasks never write into
        // mGuests at once.
        mRefreshLayout.setOnRefreshListener(() ->
        {
            if (mGuestGetTask != null)
            {
                mGuestGetTask.cancel(true);
                mGuestGetTask = null;
            }

            mGuestGetTask = new GuestGetTask();
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // A new adapter is made for each new view, but it reads the fragment's mGuests, so data
        // loaded earlier survives the view being rebuilt.
        mConciergeAuthorizedGuestListAdapter = new ConciergeAuthorizedGuestListAdapter();
        RecyclerView mRecyclerView = (RecyclerView)rootView.findViewById(R.id.list_fragment_concierge_authorized_guests);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setSmoothScrollbarEnabled(true);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mConciergeAuthorizedGuestListAdapter);

        View btnAdd = rootView.findViewById(R.id.btn_fragment_concierge_authorized_guests_add);
        // Tapping add opens the edit screen straight away through onRevealAnimationCompleted.
        btnAdd.setOnClickListener(view -> onRevealAnimationCompleted());

        if (btnAdd.getBackground() != null)
        {
            // SRC_IN replaces the background's colour with the secondary colour while keeping its
            // shape; the null check skips buttons with no background.
            btnAdd.getBackground().setColorFilter(ColorManager.getInstance().getColor(getContext(),R.color.secondary), PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // The reload runs on first display (empty list), after an edit or creation, or whenever
        // the last load returned zero guests. Example: a resident with no guests opens a guest,
        // goes back, and the list reloads again because mGuests.size() is still 0.
        if (mDidCreateNewGuest || mDidEditGuests || mGuests.size() == 0)
        {
            // The snackbar is shown before the reload starts, so the confirmation appears even
            // while the progress dialog is up.
            if (mDidCreateNewGuest && getView() != null)
            {
                Snackbar.make(getView(), getString(R.string.concierge_guest_created), Snackbar.LENGTH_LONG).show();
            }

            // The flags are reset before the load starts, so the next view rebuild doesn't reload
            // again unless a callback sets them once more.
            mDidEditGuests = false;
            mDidCreateNewGuest = false;

            if (mGuestGetTask != null)
            {
                mGuestGetTask.cancel(true);
                mGuestGetTask = null;
            }

            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (mConciergeAuthorizedGuestListAdapter != null)
        {
            // Guests are already loaded and unchanged, so the new adapter is only told to bind
            // them.
            mConciergeAuthorizedGuestListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        // A non-empty title string in the arguments overrides the default menu title; a missing,
        // null or empty value falls back to it.
        if (getArguments() != null &&
            getArguments().containsKey("bundle_key_fragment_title") &&
            getArguments().getString("bundle_key_fragment_title") != null &&
            !getArguments().getString("bundle_key_fragment_title").isEmpty())
        {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else
        {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_authorized_guests));
        }

        // The cast requires the host to be an AppCompatActivity and throws otherwise.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // This flag is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        if (getView() != null)
        {
            // The overlay is hidden on every resume, so returning from another screen always
            // clears it.
            getView().findViewById(R.id.section_fragment_concierge_authorized_guests_overlay).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (mReloadOnStart && mGuestGetTask == null)
        {
            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        mReloadOnStart = false;
    }

    @Override
    public void onStop()
    {
        try
        {
            // Cancelling leads the task to onCancelled, not onPostExecute. A load that had not
            // finished is started again by onStart.
            if (mGuestGetTask != null)
            {
                mReloadOnStart = mGuestGetTask.getStatus() != AsyncTask.Status.FINISHED;
                mGuestGetTask.cancel(true);
                mGuestGetTask = null;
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
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        // Only the info item can be visible, and only when a narrative was loaded; any other item
        // in the menu is always hidden.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getItemId() == R.id.action_info)
            {
                menu.getItem(i).setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
            }
            else
            {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.action_info)
        {
            // The item is consumed even when the narrative is empty, so nothing else handles it.
            if (mCustomNarrative != null && mCustomNarrative.length() > 0)
            {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens Add fragment
     */
    private void onRevealAnimationCompleted()
    {
        // Clearing the transitions makes the swap to the edit screen and the later return happen
        // without animation.
        setExitTransition(null);
        setReenterTransition(null);

        // A null first argument asks the edit fragment for a new guest. mStates is still empty if
        // no load has succeeded yet.
        ConciergeAuthorizedGuestEditFragment newFragment = ConciergeAuthorizedGuestEditFragment.newInstance(null, mStates);
        // Setting the target lets the edit fragment reach this fragment and its
        // ConciergeAuthorizedGuestEditCallback methods.
        newFragment.setTargetFragment(this, 0);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, newFragment, "concierge_authorized_guest_edit");
        transaction.addToBackStack("concierge_authorized_guest_edit");
        transaction.commit();
    }

    @Override
    public void onAuthorizedGuestEditCompleted()
    {
        mDidEditGuests = true;
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry. So a path of
        // list, detail, edit returns straight to this list, where the flag triggers a reload.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onAuthorizedGuestCreated()
    {
        mDidCreateNewGuest = true;
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * An asynchronous task that loads the list of authorized guest for the currently logged in user.
     */
    private class GuestGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task has its own web service, so error codes, messages and results never carry over
         * from an earlier run.
         */
        private final ConciergeAuthorizedGuestListGetWs mWebService = new ConciergeAuthorizedGuestListGetWs();

        @Override
        protected void onPreExecute()
        {
            // A swipe refresh already shows its own spinner, so the list is hidden and the
            // progress dialog shown only for loads not started by a swipe.
            if (getView() != null && (mRefreshLayout == null || !mRefreshLayout.isRefreshing()))
            {
                getView().findViewById(R.id.list_fragment_concierge_authorized_guests).setVisibility(View.GONE);
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            // Every failure path calls cancel(true), so onCancelled runs instead of onPostExecute.
            // A resident error saves its message, a certificate error saves CERTIFICATE_ERROR, and
            // anything else is only logged.
            try
            {
                mWebService.getAuthorizedGuestList(getActivity());
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException rcce)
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
        protected void onPostExecute(final Void result)
        {
            try
            {
                // A null view means the view was destroyed while loading, so the result is dropped
                // without touching any widget.
                if (getView() == null)
                {
                    return;
                }

                if (mRefreshLayout != null)
                {
                    mRefreshLayout.setRefreshing(false);
                }

                getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_error).setVisibility(View.GONE);
                Common.hideProgressDialog(getActivity());

                mGuests.clear();
                mCustomNarrative = mWebService.getCustomNarrative();

                // A timeout is checked before the error message, so it logs the user out instead
                // of showing text, even if a message was also set.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0)
                {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else
                {
                    mGuests.addAll(mWebService.getAuthorizedGuests());
                    // States are replaced only on success, so a failed load keeps the states from
                    // the last good load.
                    mStates.clear();
                    mStates.addAll(mWebService.getStates());

                    // Zero guests shows the empty label in place of the list. Otherwise the list
                    // is shown and the empty label hidden, while the error label was already
                    // hidden above.
                    if (mGuests.size() == 0)
                    {
                        getView().findViewById(R.id.list_fragment_concierge_authorized_guests).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_error).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_no_guest).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        getView().findViewById(R.id.list_fragment_concierge_authorized_guests).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_no_guest).setVisibility(View.GONE);
                    }
                }

                if (mConciergeAuthorizedGuestListAdapter != null)
                {
                    mConciergeAuthorizedGuestListAdapter.notifyDataSetChanged();
                }

                // Rebuilding the menu reruns onPrepareOptionsMenu, which shows or hides the info
                // item from the narrative just loaded.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    getActivity().invalidateOptionsMenu();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                // Any exception while applying the result falls back to the general error through
                // the same path as a failed load.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // Cancellation can come from onStop or from a newer load after the fragment is
                // detached, so widgets and dialogs are touched only while it is added, and only
                // for the current load.
                if (isAdded() && mGuestGetTask == this)
                {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        // A certificate error offers a dialog whose callback starts a fresh load
                        // and stores it as the current task.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                        {
                            mGuestGetTask = new GuestGetTask();
                            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else
                    {
                        // A cancel with a saved error message shows that message; every other
                        // failure shows the general message here.
                        onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0
                                ? mWebService.getErrorMessage()
                                : getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        private void onAsyncTaskFailed(final String errorMessage)
        {
            try
            {
                if (getView() != null)
                {
                    // mRefreshLayout is set in onCreateView, so it is non-null whenever getView()
                    // is.
                    mRefreshLayout.setRefreshing(false);
                    getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_no_guest).setVisibility(View.GONE);
                    Common.hideProgressDialog(getActivity());

                    // When the list is hidden (first load, empty result, or a non-swipe load in
                    // progress) the error goes into the inline label. When the list is visible it
                    // goes into a snackbar over the existing rows.
                    if (getView().findViewById(R.id.list_fragment_concierge_authorized_guests).getVisibility() == View.GONE)
                    {
                        TextView tvError = (TextView)getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_error);
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(errorMessage);
                    }
                    else
                    {
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * An Adapter that creates the views, one for each Authorized Guests.
     */
    private class ConciergeAuthorizedGuestListAdapter extends RecyclerView.Adapter<ConciergeAuthorizedGuestListAdapter.ConciergeAuthorizedGuestViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return mGuests.size();
        }

        @Override
        public ConciergeAuthorizedGuestViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType)
        {
            LayoutInflater mLayoutInflater = LayoutInflater.from(viewGroup.getContext());
            View itemView = mLayoutInflater.inflate(R.layout.list_item_simple, viewGroup, false);
            return new ConciergeAuthorizedGuestViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ConciergeAuthorizedGuestViewHolder viewHolder, final int position)
        {
            // The header shows only on the first guest of each first letter, and the separator
            // only between guests sharing a letter, compared in upper case. Example: "Alice",
            // "adam", "Bob" gives header A and a separator on row 0, no header and no separator on
            // row 1, and header B on row 2. The adapter does not sort, so grouping relies on the
            // order the web service returns.
            final AuthorizedGuest c = mGuests.get(position);
            AuthorizedGuest p = null;
            AuthorizedGuest n = null;

            if (position > 0)
            {
                p = mGuests.get(position - 1);
            }

            if (position + 1 < mGuests.size())
            {
                n = mGuests.get(position + 1);
            }

            boolean isSameLetterWithPrevious = p != null && p.getFullName() != null && p.getFullName().length() > 0
                    && c != null && c.getFullName() != null && c.getFullName().length() > 0
                    && p.getFullName().toUpperCase(Locale.US).charAt(0) == c.getFullName().toUpperCase(Locale.US).charAt(0);

            boolean isSameLetterWithNext = n != null && n.getFullName() != null && n.getFullName().length() > 0
                    && c != null && c.getFullName() != null && c.getFullName().length() > 0
                    && n.getFullName().toUpperCase(Locale.US).charAt(0) == c.getFullName().toUpperCase(Locale.US).charAt(0);

            viewHolder.getHeader().setVisibility(isSameLetterWithPrevious ? View.GONE : View.VISIBLE);
            viewHolder.getHeader().setText(c != null && c.getFullName() != null && c.getFullName().length() > 0
                    ? Character.toString(c.getFullName().toUpperCase(Locale.US).charAt(0))
                    : "");
            viewHolder.getSeparator().setVisibility(isSameLetterWithNext ? View.VISIBLE : View.GONE);
            viewHolder.getTitle().setText(c != null ? c.getFullName() : "'");
            // Inactive guests use the c_light_x1 colour, all others c_light_x3.
            viewHolder.getTitle().setTextColor(c != null && c.isInactive()
                    ? ColorManager.getInstance().getColor(getContext(), R.color.c_light_x1)
                    : ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3));
            viewHolder.getDetail().setText(c != null ? c.getRelation() : "");

            // Fixed content descriptions are set only when Common.IS_QA is true.
            if (Common.IS_QA)
            {
                viewHolder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                viewHolder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
            }

            // The row captures its guest c, so the detail fragment opens for the guest bound to
            // that row, or id 0 if c is null. It gets mStates and this fragment as target, and it
            // is committed under this list's FRAGMENT_NAME tag.
            viewHolder.getItemView().setOnClickListener(view ->
            {
                ConciergeAuthorizedGuestFragment newFragment = ConciergeAuthorizedGuestFragment.newInstance(c != null ? c.getGuestId() : 0, mStates);
                newFragment.setTargetFragment(ConciergeAuthorizedGuestsFragment.this, 0);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, newFragment, ConciergeAuthorizedGuestsFragment.FRAGMENT_NAME);
                transaction.addToBackStack("concierge_authorized_guest");
                transaction.commit();
            });
        }

        /**
         * Holds the views of one list_item_simple row, found once at creation and reused on every
         * bind.
         */
        class ConciergeAuthorizedGuestViewHolder extends RecyclerView.ViewHolder
        {
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;
            private View mItemView;
            private View mSeparator;

            View getItemView()
            {
                return mItemView;
            }

            TextView getHeader()
            {
                return mHeader;
            }

            TextView getTitle()
            {
                return mTitle;
            }

            TextView getDetail()
            {
                return mDetail;
            }

            View getSeparator()
            {
                return mSeparator;
            }

            ConciergeAuthorizedGuestViewHolder(final View v)
            {
                super(v);

                mItemView = v;
                mHeader = (TextView)v.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = (TextView)v.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = (TextView)v.findViewById(R.id.lbl_list_item_simple_detail);
                mSeparator = v.findViewById(R.id.view_list_item_simple_separator);
            }
        }
    }
}
