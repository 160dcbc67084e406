package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.GuarantorResidentGetWs;

import java.util.ArrayList;

/**
 * Shows the residents under a guarantor account and hands a tapped resident to the hosting
 * Activity through GuarantorResidentSelectionCallback. The list is fetched when the screen resumes
 * with no residents, and it is kept across recreation through the instance state.
 */
public class GuarantorResidentSelectionFragment extends Fragment
        implements Common.OnBackClickListener {

    /**
     * Identifier for this <code>Fragment</code>.
     */
    public static final String FRAGMENT_NAME = "guarantor_resident_selection_fragment";

    /**
     * A key for storing <code>mResidents</code> in a <code>Bundle</code>.
     */
    private static final String BUNDLE_KEY_RESIDENTS = "bundle_key_residents";

    /**
     * Displays informational message.
     */
    private TextView mInfoTextView;

    /**
     * The layout that lets the user swipe down to refresh residents.
     */
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Presents the residents to the user.
     */
    private RecyclerView mListView;

    /**
     * Provides the backing data for the list.
     */
    private ListAdapter mListAdapter;

    /**
     * The currently selected and accessible resident.
     */
    private GuarantorResident mSelectedResident;

    /**
     * Accessible resident accounts underneath this guarantor account.
     */
    private final ArrayList<GuarantorResident> mResidents = new ArrayList<>();

    /**
     * @return A new instance of this <code>Fragment</code>.
     */
    public static GuarantorResidentSelectionFragment newInstance() {
        return new GuarantorResidentSelectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows this Fragment to have its options menu displayed.
        setHasOptionsMenu(true);

        // Restores residents saved by onSaveInstanceState. A missing or null list leaves
        // mResidents empty, and onResume then fetches it again.
        if (savedInstanceState != null) {
            //noinspection unchecked
            ArrayList<GuarantorResident> items
                    = (ArrayList<GuarantorResident>) savedInstanceState
                                                            .getSerializable(BUNDLE_KEY_RESIDENTS);

            // mResidents is final and shared with the adapter, so it is refilled in place and
            // never reassigned.
            mResidents.clear();
            if (items != null) {
                mResidents.addAll(items);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_guarantor_resident_selection,
                container, false);

        mInfoTextView
                = view.findViewById(R.id.lbl_fragment_guarantor_resident_selection_message);

        mRefreshLayout
                = view.findViewById(R.id.refresh_fragment_guarantor_resident_selection);
        mRefreshLayout.setOnRefreshListener(this::refreshResidents);

        mListView = view.findViewById(R.id.list_fragment_guarantor_resident_selection);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(linearLayoutManager);
        mListView.setVerticalScrollBarEnabled(true);

        // The adapter outlives the view across a back stack return. The else branch attaches the
        // existing adapter to the newly inflated RecyclerView and notifies it.
        if (mListAdapter == null) {
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        }
        else {
            mListView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        // Logs an analytics content view for this screen.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        if (getActivity() instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (bar != null) {
                // When this Fragment is hosted by GuarantorResidentSelectionActivity, the up arrow
                // is hidden, so that screen offers no up navigation.
                final boolean isGuarantorActivity = getActivity() != null &&
                        getActivity() instanceof GuarantorResidentSelectionActivity;

                bar.setBackgroundDrawable(
                        new ColorDrawable(
                                ColorManager.getInstance().getColor(getActivity(),
                                        R.color.background_dark_content)));

                bar.setDisplayShowTitleEnabled(true);
                bar.setDisplayHomeAsUpEnabled(!isGuarantorActivity);

                bar.setTitle(getString(R.string.guarantor_accounts_title));
            }

            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(
                    ColorManager.getInstance().getColor(getActivity(),
                            R.color.background_dark_content));
        }

        // Fetches only when nothing is cached. After a rotation the restored list is shown without
        // a new request.
        if (mResidents.size() == 0){
            refreshResidents();
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops onPostExecute from touching views after the Fragment stops. A cancelled
        // task runs onCancelled instead, which shows the general error.
        try {
            if (mGetTask != null) {
                mGetTask.cancel(true);
            }
        }
        catch (Exception ex){
            Common.logException(ex);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // An empty list is not saved, so a restored instance fetches again rather than showing an
        // empty screen.
        if (mResidents.size() > 0) {
            bundle.putSerializable(BUNDLE_KEY_RESIDENTS, mResidents);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Re-retrieves the residents of the guarantor account.
     */
    private void refreshResidents(){
        // Only one fetch runs at a time. An older task is cancelled so that its results cannot
        // overwrite newer ones.
        if (mGetTask != null) {
            mGetTask.cancel(true);
        }
        mGetTask = new ResidentsGetTask();
        mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* See Common.OnBackClickListener interface. */
    @Override
    public boolean onBackClicked() {
        boolean handled = true;

        // Back is blocked for a student guarantor until a resident and its property are both
        // stored as ids greater than zero. The default of 0 means nothing was chosen. When there
        // is no Activity, back is allowed.
        if ((Common.getResidentProfile(getActivity()).isStudentGuarantor())) {
            if (getActivity() != null) {
                SharedPreferences pref = getActivity()
                        .getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

                long selectedResidentId = pref.getLong(getString(
                        R.string.pref_key_guarantor_resident_id), 0L);
                long selectedProperty = pref.getLong(getString(
                        R.string.pref_key_guarantor_resident_prop_id), 0L);

                // All members of a student guarantor must select the resident first.
                handled = selectedResidentId > 0L && selectedProperty > 0L;
            }
        }

        return handled;
    }

    /**
     * The <code>Activity</code> that contains this <code>Fragment</code>
     * must implement this interface so that whenever the user selects
     * a resident they can be presented with the next screen.
     */
    interface GuarantorResidentSelectionCallback{

        /**
         * Called when the <code>Fragment</code> detects the user selects a resident.
         *
         * @param resident The resident currently selected.
         */
        void onResidentSelected(GuarantorResident resident);
    }

    /**
     * Provides the resident items to the list.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return mResidents.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolder(inflater.inflate(R.layout.list_item_profile, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final GuarantorResident resident = mResidents.get(position);
            holder.getTitle().setText(resident.getFirstName() + " " + resident.getLastName());

            holder.getDetail().setText(resident.getStatus());

            // Items are matched by both getExtHmyPerson and getPropertyId, so the check mark
            // appears only for the selected person and property.
            if (mSelectedResident != null &&
                        mSelectedResident.getExtHmyPerson() == resident.getExtHmyPerson() &&
                        mSelectedResident.getPropertyId() == resident.getPropertyId()){
                holder.getImage().setVisibility(View.VISIBLE);
                holder.getImage().setColorFilter(ColorManager.getInstance().
                        getColor(getContext(), R.color.secondary));
            }
            else {
                holder.getImage().setVisibility(View.INVISIBLE);
            }

            // The click is ignored if the host Activity does not implement
            // GuarantorResidentSelectionCallback.
            holder.getItemView().setOnClickListener(view -> {
                if (getActivity() instanceof GuarantorResidentSelectionCallback){
                    ((GuarantorResidentSelectionCallback)getActivity())
                            .onResidentSelected(resident);
                }
            });

            // In QA builds each row gets a content description built from its position, so tests
            // can locate it.
            if (Common.IS_QA) {
                final String description = String.format(getString(R.string.acc_id_guarantor_resident), position);
                holder.getItemView().setContentDescription(description);
            }
        }

        /**
         * Provides a reference to the views for each data item which is
         * later used by the <code>GuarantorResidentSelectionFragment.ListAdapter</code>.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            /** See {@link #getItemView()}. */
            private final View mItemView;

            /** See {@link #getTitle()}. */
            private final TextView mTitle;

            /** See {@link #getDetail()}. */
            private final TextView mDetail;

            /** See {@link #getImage()}. */
            private final ImageView mImageView;

            /**
             * @return The view associated with this <code>ViewHolder</code>.
             */
            View getItemView() {
                return mItemView;
            }

            /**
             * @return The title <code>TextView</code> of this <code>ViewHolder</code>.
             */
            TextView getTitle() {
                return mTitle;
            }

            /**
             * @return The detail <code>TextView</code> of this <code>ViewHolder</code>.
             */
            TextView getDetail() {
                return mDetail;
            }

            /**
             * @return The <code>ImageView</code> of this <code>ViewHolder</code>.
             */
            ImageView getImage() {
                return mImageView;
            }

            /**
             * Constructs a <code>ViewHolder</code> with the specified view.
             *
             * @param itemView View associated with this <code>ViewHolder</code>.
             */
            ViewHolder(final View itemView) {
                super(itemView);
                mItemView = itemView.findViewById(R.id.container_list_item_profile);
                mTitle = itemView.findViewById(R.id.lbl_list_item_profile_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_profile_detail);
                mImageView = itemView.findViewById(R.id.img_list_item_profile_select);

                // This assumes the row background is a GradientDrawable, otherwise the cast
                // throws. The drawable is recoloured in place, which can affect other views that
                // share the same drawable state.
                GradientDrawable drawable = (GradientDrawable) itemView.getBackground();
                if (getActivity() != null && drawable != null) {
                    drawable.setColor(ContextCompat.getColor(
                            getActivity(), R.color.background_dark_content));
                    drawable.setStroke(4, ContextCompat.getColor(
                            getActivity(), R.color.separator));
                }
            }
        }
    }

    /**
     * Retrieves the guarantor residents.
     *
     * @see GuarantorResidentGetWs
     */
    private class ResidentsGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * The web service that fetches the residents.
         */
        private final GuarantorResidentGetWs mWebService = new GuarantorResidentGetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        /**
         * Every failure cancels the task, so the result is reported through onCancelled and not
         * onPostExecute. The resident error message and the certificate code are set first, but
         * onCancelled shows only the general message.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getGuarantorResidents(getActivity());
            }
            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the view is already gone, the result is dropped and nothing is updated.
                if (getView() == null) {
                    return;
                }

                // Hide the progress dialog box.
                Common.hideProgressDialog(getActivity());

                // Hide the swipe refresh indicator.
                mRefreshLayout.setRefreshing(false);

                // Remove any residents if already fetched.
                mResidents.clear();
                mListAdapter.notifyDataSetChanged();

                // Check to see if an error occurred.
                if (mWebService
                        .getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0) {
                    // Retain all the residents available under this guarantor account.
                    mResidents.addAll(mWebService.getResidents());

                    // Check to see if a resident was previously selected.
                    GuarantorResident resident = Common.getGuarantorResident(getActivity());
                    // The stored selection must match both person and property to be restored. If
                    // nothing matches, the earlier mSelectedResident is kept.
                    if (resident != null) {
                        for (GuarantorResident item : mResidents) {
                            if (item.getExtHmyPerson() == resident.getExtHmyPerson() &&
                                        item.getPropertyId() == resident.getPropertyId()) {
                                mSelectedResident = item;
                                break;
                            }
                        }
                    }

                    // The info message is shown only when the fetch succeeded and returned no
                    // residents.
                    mInfoTextView.setVisibility(mResidents.size() > 0 ? View.GONE : View.VISIBLE);
                    mListView.setVisibility(mResidents.size() > 0 ? View.VISIBLE : View.GONE);

                    // Refresh the list of residents with the latest data.
                    mListAdapter.notifyDataSetChanged();
                }
                else {
                    // Notify the user of this error.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }

        }

        @Override
        protected void onCancelled() {
            if (mGetTask != this) {
                return;
            }
            Common.hideProgressDialog(getActivity());
            onAsyncTaskFailed(getString(R.string.err_msg_general));
        }

        /**
         * Handles a non-successful asychronous task execution.
         *
         * @param errorMessage The error message to display to the user.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
                // Null or empty messages produce no Snackbar, but the refresh indicator and
                // progress dialog are still cleared.
                if (getView() != null && errorMessage != null && errorMessage.length() > 0) {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /** See {@link ResidentsGetTask}. */
    private ResidentsGetTask mGetTask;
}
