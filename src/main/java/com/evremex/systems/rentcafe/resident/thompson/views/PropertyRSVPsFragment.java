package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RSVP;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyRSVPGetWs;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PropertyRSVPsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PropertyRSVPsFragment extends Fragment implements Common.PropertyRSVPCallback {

    public static final String FRAGMENT_NAME = "fragment_property_rsvps";

    private RSVPGetTask mGetRSVPTask;

    private RSVPAdapter mRSVPAdapter;

    private TextView mErrorTextView, mEmptyTextView;
    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    private ArrayList<RSVP> mRSVPs = new ArrayList<>();

    // Required empty public constructor
    public PropertyRSVPsFragment() { }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment PropertyRSVPsFragment.
     */
    public static PropertyRSVPsFragment newInstance() { return new PropertyRSVPsFragment(); }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment.
        View rootView = inflater.inflate(R.layout.fragment_property_rsvps, container, false);

        // Get a reference to the progress bar.
        mProgressBar = rootView.findViewById(R.id.progressbar_fragment_rsvps);

        // Get a reference to the list view.
        mRecyclerView = rootView.findViewById(R.id.list_fragment_rsvps);

        // Get a reference to the empty string.
        mEmptyTextView = rootView.findViewById(R.id.lbl_fragment_rsvps_empty);

        // Get a reference to the error string.
        mErrorTextView = rootView.findViewById(R.id.lbl_fragment_rsvps_error);

        // Get a reference to the refresh layout and add the refresh listener.
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_rsvps);
        mRefreshLayout.setOnRefreshListener(this::updateRSVPs);

        // Initialize the rsvp adapter and assign it to the recycler view.
        mRSVPAdapter = new RSVPAdapter();
        LinearLayoutManager rsvpLayoutManager = new LinearLayoutManager(getActivity());
        rsvpLayoutManager.setSmoothScrollbarEnabled(true);
        rsvpLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(rsvpLayoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mRSVPAdapter);

        // Return the inflated fragment root view.
        return rootView;
    }

    @Override
    public void onActivityCreated( final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the soft keyboard if the soft keyboard is open.
        Common.hideSoftKeyboard(getActivity());

        // Send a view analytic.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // Update the events.
        updateRSVPs();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check the user inactivity.
        Common.checkUserInactivity(getActivity());

        // Reload the events if a load was cancelled when the fragment stopped.
        if (mGetRSVPTask == null) { updateRSVPs(); }

        // Check for an override toolbar title in the bundle.
        if(getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {

            // Set the toolbar title.
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }

        else {

            // Set the toolbar title.
            Common.setCustomTitle(getActivity(), getString(R.string.property_rsvp).toUpperCase());
        }

        // Get a reference to the support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // If the action bar was successfully retrieved.
        if(actionBar != null) {

            // Set the action bar background.
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));

            // Allow the home button to be enabled.
            actionBar.setHomeButtonEnabled(true);

            // Allow the title text to be displayed.
            actionBar.setDisplayShowTitleEnabled(true);

            // Enable home back button on the app bar.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Display the home button icon.
            actionBar.setDisplayShowHomeEnabled(true);

            // Set the title to empty.
            actionBar.setTitle("");

            // Get the close drawable, mutate the drawable and tint appropriately.
            Drawable homeIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            // mutate() gives this icon its own state, so the tint does not change other users of
            // the same drawable.
            DrawableCompat.setTint(homeIcon, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));

            // Set the up drawable for the appbar.
            actionBar.setHomeAsUpIndicator(homeIcon);
        }

        // Get the window.
        Window window = getActivity().getWindow();

        // Draw the system bar background and set the status bar color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {

        // Cancel the async get task.
        try { if(mGetRSVPTask != null && mGetRSVPTask.cancel(true)) { mGetRSVPTask = null; } }
        catch (Exception e) { Common.logException(e); }

        // Allow the parent class to handle.
        super.onStop();
    }

    private void updateRSVPs() {

        // Cancel the async get task.
        if (mGetRSVPTask != null) { mGetRSVPTask.cancel(true);}

        // Initialize and execute the async get task.
        mGetRSVPTask = new RSVPGetTask();
        // THREAD_POOL_EXECUTOR lets this request run without waiting behind other AsyncTasks on
        // the default serial executor.
        mGetRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRSVPSaved() {
        // Pop back to the reservation list.
        try{
            // Popping removes the detail fragment added by the item click, and the list is then
            // reloaded to reflect the saved RSVP.
            getFragmentManager().popBackStack();
            updateRSVPs();
        }
        catch(Exception e){

            Common.logException(e);

        }
    }

    private class RSVPAdapter extends RecyclerView.Adapter<RSVPAdapter.RSVPViewHolder> {

        public RSVPAdapter() { }

        /**
         * Return the number of items in the RSVP list.
         *
         * @return size of the RSVP list.
         */
        @Override
        public int getItemCount() { return mRSVPs.size(); }

        /**
         * Create a new recycler view list item.
         *
         * @param parent The ViewGroup into which the inflated view will be added after it is bound to an adapter position.
         * @param viewType The view type of the new View.
         * @return A new reservation view holder that holds a View of the given view type.
         */
        @Override
        public RSVPViewHolder onCreateViewHolder( final ViewGroup parent, int viewType) {

            // Inflate the list item into the container, set its minimum height and return view holder.
            RSVPViewHolder rsvpViewHolder = new RSVPViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
            // Rows get a minimum height so that short items still match the large button height.
            rsvpViewHolder.getItemView().setMinimumHeight((int) getResources().getDimension(R.dimen.button_height_1_extra_large));
            return rsvpViewHolder;
        }

        /**
         * Bind the item at the given position to the holder.
         *
         * @param holder A RecyclerView.ViewHolder object.
         * @param position The int specifying the position of the child to update.
         */
        @Override
        public void onBindViewHolder(final RSVPViewHolder holder, final int position) {

            // Retrieve the item from the array, based on the index.
            final RSVP rsvp = ((position < 0 || position >= mRSVPs.size()) ? null : mRSVPs.get(position));
            // The previous item is read only to decide whether a date header is needed; the first
            // row has no previous item, so its header is always shown.
            final RSVP lastRSVP = (position > 0 && position - 1 < mRSVPs.size()) ? mRSVPs.get(position - 1) : null;

            // If the reservation was successfully retrieved from the list, populate the item and assign the navigate click.
            if(rsvp == null) { return; }

            String localizedDateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            String currentHeader = Formatter.fromCalendarToString(rsvp.getStartDate(), localizedDateFormat);
            // A missing previous item compares as an empty string, so any non-empty date for the
            // first row differs and shows its header.
            String lastHeader = lastRSVP == null ? "" : Formatter.fromCalendarToString(lastRSVP.getStartDate(), localizedDateFormat);

            // Show the date header only when the date differs from the previous item.
            if(currentHeader.compareTo(lastHeader) != 0) {
                holder.getHeader().setVisibility(View.VISIBLE);
                holder.getHeader().setText(currentHeader);
            }

            else { holder.getHeader().setVisibility(View.GONE); }

            StringBuilder detailSb = new StringBuilder();

            // The detail line starts with the same date that the header shows, followed by the
            // location on a new line when there is one. With no start date the detail is only the
            // location, and with neither it is empty.
            if(rsvp.getStartDate() != null) { detailSb.append(Formatter.fromCalendarToString(rsvp.getStartDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity()))); }
            if(rsvp.getLocation() != null && rsvp.getLocation().length() > 0) {
                if(detailSb.length() > 0) {  detailSb.append("\n");  }
                detailSb.append(rsvp.getLocation());
            }

            // Items that already have an RSVP use a different title color from those that do not.
            holder.getTitleView().setTextColor(ContextCompat.getColor(getActivity(), rsvp.hasRSVP() ? R.color.c_light_x1 : R.color.c_light_x3));
            holder.getTitleView().setText(rsvp.getName());
            holder.getDetailView().setText(detailSb);
            holder.getItemView().setOnClickListener((View view) -> {

                // Open the RSVP detail fragment on top of this list.
                PropertyRSVPFragment rsvpFragment = PropertyRSVPFragment.newInstance(rsvp);
                // The detail fragment reports back to this fragment through the target, which is
                // how onRSVPSaved gets called.
                rsvpFragment.setTargetFragment(PropertyRSVPsFragment.this, 0);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // The detail fragment is added over this list rather than replacing it, so this
                // fragment keeps its view while the detail is shown.
                fragmentTransaction.add(R.id.container_activity_blank_content, rsvpFragment, "fragment_property_rsvp");
                fragmentTransaction.addToBackStack("fragment_property_rsvp");
                fragmentTransaction.commit();
            });
        }

        /**
         * An item view holder class.
         * Includes elements of a reservation list item.
         */
        class RSVPViewHolder extends RecyclerView.ViewHolder {

            private View mItemView;
            private TextView mHeader, mTitle, mDetail;

            View getItemView() { return mItemView; }

            TextView getHeader() { return mHeader; }

            TextView getTitleView() { return mTitle; }

            TextView getDetailView() { return mDetail; }

            /**
             * The reservation view holder constructor.
             * Initializes the item view and the header, title and detail labels.
             *
             * @param itemView The item view to derive elements from.
             */
            RSVPViewHolder(final View itemView) {
                super(itemView);
                // Set the item view.
                mItemView = itemView;
                // Get a reference to the header label.
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                // Get a reference to the label.
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                // Set the layout parameters.
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Set the name field layout parameters.
                mTitle.setLayoutParams(labelParams);
                // Get a reference to the detail label.
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
                // Set the layout parameters.
                labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Set the description field layout parameters.
                mDetail.setLayoutParams(labelParams);
            }
        }
    }

    private class RSVPGetTask extends AsyncTask<Void, Void, Void> {

        private final PropertyRSVPGetWs mWebService;

        private RSVPGetTask() { mWebService = new PropertyRSVPGetWs(); }

        @Override
        protected void onPreExecute() {
            try {
                // Show the progress bar unless a pull-to-refresh is in progress.
                if( !mRefreshLayout.isRefreshing()) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try { mWebService.getRSVPEvents(getActivity()); }

            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling from the background thread makes AsyncTask call onCancelled instead
                // of onPostExecute, so every failure caught here is reported through onCancelled.
                cancel(true);
            }

            catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }

            catch (Exception e) {
                e.printStackTrace();
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the fragment view is null, return. This implies that the fragment has been destroyed and is no longer attached.
                if(getView() == null) { return; }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);

                mErrorTextView.setVisibility(View.GONE);

                // The list is cleared before the outcome is checked, so on a timeout or an error
                // the adapter is notified below with an empty list and the previous rows
                // disappear.
                mRSVPs.clear();

                // A timeout logs the user out and skips both the error label and the empty-state
                // handling.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {  Common.timeoutLogout(getActivity());  }

                else if(mWebService.getErrorMessage().length() > 0) { onAsyncTaskFailed(mWebService.getErrorMessage());  }

                else {
                    mRSVPs.addAll(mWebService.getRSVPs());

                    // Check that the reservation list does not have any items.
                    if(mRSVPs.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    }

                    else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }

                // NotifyDataSetChanged and update the reservation adapter, if valid.
                if (mRSVPAdapter != null) { mRSVPAdapter.notifyDataSetChanged(); }
            }

            catch (Exception e) {
                e.printStackTrace();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Runs instead of onPostExecute whenever the task is cancelled, both for failures in
         * doInBackground and for cancellations from updateRSVPs or onStop. In the latter case the
         * task is no longer the current one, so no error is shown.
         */
        @Override
        protected void onCancelled() {
            try {
                if (isAdded() && mGetRSVPTask == this) {
                    // On a certificate error, offer to retry the request.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // The retry replaces mGetRSVPTask so that a later updateRSVPs or
                            // onStop cancels this new task rather than the finished one.
                            mGetRSVPTask = new RSVPGetTask();
                            mGetRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else { onAsyncTaskFailed(getString(R.string.err_msg_general)); }
                }
            }

            catch (Exception e) { Common.logException(e); }
        }

        private void onAsyncTaskFailed(final String err) {
            try {
                // Only update the views while the fragment view exists.
                if(getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    // Show the error inline when the list is hidden, otherwise in a snackbar.
                    if(mRecyclerView.getVisibility() == View.GONE) {
                        mErrorTextView.setVisibility(View.VISIBLE);
                        mErrorTextView.setText(err);
                    }

                    else { Snackbar.make(getView(), err, Snackbar.LENGTH_LONG).show(); }
                }
            }

            catch (Exception e) { Common.logException(e); }
        }
    }
}
