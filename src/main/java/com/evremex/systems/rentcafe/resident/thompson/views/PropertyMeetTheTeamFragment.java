/*
 * Loads the property's team members from a web service on a background task and lists each with
 * name, title, biography and a downloaded thumbnail. refreshTeamMembers, called on first creation
 * and by pull-to-refresh, cancels any running GetTeamMembersTask and records the new one in
 * mGetTeamMembersTask, which the task's onCancelled compares against itself. A successful load
 * clears and refills mTeamMembers, the list the adapter reads directly, then shows an empty
 * message when nothing came back. Thrown errors cancel the task, and onCancelled then offers a
 * retry dialog for certificate errors or a general error snackbar otherwise.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.TeamMember;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyMeetTheTeamGetWs;

import java.util.ArrayList;

public class PropertyMeetTheTeamFragment extends Fragment implements BlankActivity.WebServiceListener {
    public static final String FRAGMENT_NAME = "property_meet_the_team";

    /**
     * Backing list for ViewAdapter, changed only on the main thread in onPostExecute; each change
     * is followed by notifyDataSetChanged because getItemCount and onBindViewHolder read it
     * directly.
     */
    private ArrayList<TeamMember> mTeamMembers;
    private TextView mMessageView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The most recently started load; onCancelled compares itself to this field to ignore a task
     * that a newer refresh replaced.
     */
    private GetTeamMembersTask mGetTeamMembersTask;

    /*****************************************************************************************
     *                        Overridden Android Fragment Methods
     *****************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before onCreateView creates the adapter, so getItemCount never reads null.
        mTeamMembers = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen reuses the bulletin board layout, so the refresh container, list and message
        // label are found by that layout's ids; renaming them there breaks these lookups.
        View rootView = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        // A pull starts a load while the spinner is already on, which makes onPreExecute skip the
        // progress dialog.
        mRefreshLayout.setOnRefreshListener(this::refreshTeamMembers);

        mRecyclerView = rootView.findViewById(R.id.container_fragment_bulletin_board_content);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mMessageView = rootView.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
        // The first load runs here rather than in onCreateView because the task passes getActivity
        // to the request and to the progress dialog.
        refreshTeamMembers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty "bundle_key_fragment_title" argument wins over the default team menu string,
        // while a missing, null or empty value falls back; the title is re-applied on each resume.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_property_meet_the_team));
        }
    }

    /*****************************************************************************************
     *                 WebServiceListener Interface Methods Implementation
     *****************************************************************************************/
    @Override
    public void refreshRequest() {
        // Not used
    }

    @Override
    public void onCancelRequest() {
        if (getActivity() != null) {
            // Cancelling the request backs out of the screen through the activity.
            getActivity().onBackPressed();
        }
    }

    /*****************************************************************************************
     *                                    Private Methods
     *****************************************************************************************/
    private void refreshTeamMembers() {
        // Kill the AsyncTask if it is already running
        if (mGetTeamMembersTask != null) {
            mGetTeamMembersTask.cancel(true);
        }

        // Stored before the old task's onCancelled is delivered, since that callback is posted to
        // the main thread after this method returns; the old task then fails the identity check
        // and stays quiet.
        mGetTeamMembersTask = new GetTeamMembersTask();
        mGetTeamMembersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*****************************************************************************************
     *                                  AsyncTask Class
     *****************************************************************************************/
    private class GetTeamMembersTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service object per task, so error codes and messages never carry over between
         * requests.
         */
        private final PropertyMeetTheTeamGetWs mWebService = new PropertyMeetTheTeamGetWs();

        /*****************************************************************************************
         *                               Asynchronous Task Methods
         *****************************************************************************************/
        @Override
        protected void onPreExecute() {
            // On the first load the spinner is off, so the blocking dialog shows; on a pull the
            // spinner already signals progress.
            if (getView() != null && !mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.getTeamMembers(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // cancel(true) inside doInBackground makes AsyncTask deliver onCancelled instead
                // of onPostExecute, so thrown errors are reported there and onPostExecute handles
                // only requests that returned normally.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A destroyed view means the result is dropped, since the widget fields refer to
                // the old view hierarchy.
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
                // Clearing before the outcome is checked means a failed refresh shows an empty
                // list, not the previous members.
                mTeamMembers.clear();
                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                // A timeout is handled first and logs the user out instead of showing data or a
                // message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // Success in retrieving the list of team members
                    mTeamMembers.addAll(mWebService.getTeamMembers());
                    if (mRecyclerView != null &&  mRecyclerView.getAdapter() != null) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    // For example, three members returned hides the message and shows three rows,
                    // while none returned shows the empty-team text.
                    if (mTeamMembers.size() == 0) {
                        mMessageView.setVisibility(View.VISIBLE);
                        mMessageView.setText(getString(R.string.property_meet_the_team_empty));
                    } else {
                        mMessageView.setVisibility(View.GONE);
                    }
                } else {
                    // Error returned by the API
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                // Unhandled exception occurred
                Common.logException(e);
                // Any exception above, including from the web service getters, ends in the general
                // error.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Only while attached, since the dialog and strings need the activity; a task
                // replaced by a newer refresh leaves the screen to that refresh.
                if (isAdded() && mGetTeamMembersTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry callback starts a new task and records it directly, making it
                        // the current one that later callbacks compare against.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetTeamMembersTask = new GetTeamMembersTask();
                            mGetTeamMembersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Reached when the request failed, so the general error shows.
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                // Unhandled exception occurred
                Common.logException(e);
            }

        }

        /*****************************************************************************************
         *                               Private Class Methods
         *****************************************************************************************/
        private void onAsyncTaskFailed(String message) {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());

                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                    // The label is revealed only for an empty list and keeps whatever text it last
                    // held; after onPostExecute's clear a failed refresh always reveals it.
                    if (mTeamMembers != null && mTeamMembers.size() == 0) {
                        mMessageView.setVisibility(View.VISIBLE);
                    }

                    // Stops the pull spinner so another pull is possible.
                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /*****************************************************************************************
     *                         RecyclerView ViewAdapter Classes
     *****************************************************************************************/
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.TeamMemberView> {
        /*****************************************************************************************
         *                             Overridden ViewAdapter Methods
         *****************************************************************************************/
        @NonNull
        @Override
        public TeamMemberView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The cast requires the root of view_meet_the_team to be a LinearLayout, matching
            // TeamMemberView's constructor.
            LinearLayout itemViewLayout = (LinearLayout) inflater.inflate(R.layout.view_meet_the_team, parent, false);
            TeamMemberView teamMemberView = new TeamMemberView(itemViewLayout);
            return teamMemberView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onBindViewHolder(@NonNull TeamMemberView holder, final int position) {
            TeamMember member = mTeamMembers.get(position);

            holder.mNameLabel.setText(member.getName());
            holder.mTitleLabel.setText(member.getTitle());
            holder.mBiographyLabel.setText(member.getBiography());

            // The member id becomes the image view's tag and, below, the task's unique id, with
            // the unique id check turned on; both must be set from the same value.
            holder.mProfileImageView.setTag(member.getMemberId());
            // Hidden at every bind, so a recycled row starts without the previous member's photo.
            holder.mProfileImageView.setVisibility(View.GONE);

            // Only when Common.IS_QA is set do title and biography get position-based content
            // descriptions; for example, the row at position 2 gets both format strings filled
            // with 2.
            if (Common.IS_QA) {
                holder.mTitleLabel.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.mBiographyLabel.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // Let's download the thumbnail image
            Common.FetchImageFromUrlTask task = new Common.FetchImageFromUrlTask(member.getThumbnailUrl(), holder.mProfileImageView);
            task.setCheckImageViewValidityUsingProperty(false);
            task.setCheckImageViewValidityUsingUniqueId(true);
            task.setUniqueId(member.getMemberId());
            task.setPlaceholderImage(false);
            task.setHideImageViewOnCancel(true);
            // A fresh download starts on every bind, including rebinds after notifyDataSetChanged,
            // and runs on the shared thread pool alongside the list load.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the backing list, so it matches only after
            // notifyDataSetChanged follows each change.
            return mTeamMembers.size();
        }

        /*****************************************************************************************
         *                               RecyclerView ViewHolder Class
         *****************************************************************************************/
        class TeamMemberView extends RecyclerView.ViewHolder {
            final ImageView mProfileImageView;
            final TextView mNameLabel;
            final TextView mTitleLabel;
            final TextView mEmailLabel;
            final TextView mBiographyLabel;

            TeamMemberView(final LinearLayout layout) {
                super(layout);

                mProfileImageView = layout.findViewById(R.id.img_view_meet_the_team);
                mNameLabel = layout.findViewById(R.id.lbl_view_meet_the_team_name);
                mTitleLabel = layout.findViewById(R.id.lbl_view_meet_the_team_title);
                mEmailLabel = layout.findViewById(R.id.lbl_view_meet_the_team_email);
                // The biography label is found by the bulletin board post content id, so
                // view_meet_the_team must define a view with that id.
                mBiographyLabel = layout.findViewById(R.id.lbl_view_bulletin_board_post_content);
            }
        }
    }
}
