/*
 * Loads parking permits through a web service and shows them in a vertical RecyclerView with
 * pull-to-refresh and an empty-message label. PermitListTask does the fetch on the thread-pool
 * executor and then refills mPermits, the list the inner adapter reads, before switching between
 * the list and the label. Unless the show-all argument is true, only permits that are active now
 * are kept. Tapping a row opens ParkingPermitViewFragment, and the bottom bar's action button
 * opens ParkingPermitNewStep1Fragment; the button is shown while the fragment is resumed.
 * mListTask and mReloadOnStart together keep replaced or stop-cancelled tasks silent and restart
 * an interrupted load in onStart.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ParkingPermitListGetWs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements both CommonActivity callbacks: onActionButtonPressed handles the bottom bar's action
 * button, and the fragment registers itself as a web-service actor in onActivityCreated.
 */
public class ParkingPermitListFragment extends Fragment implements CommonActivity.ActionButtonListener, CommonActivity.WebserviceActor {

  // region __CHILD-DECLARATIONS
  public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {

    /**
     * Caches the row's views once per inflated row so binding does no lookups; the three
     * FormEditText fields are disabled so they act as read-only displays.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
      private final View mContentView;
      private final FormEditText mExpireEt;
      private final FormEditText mZoneEditText;
      private final FormEditText mSpaceEditText;
      private final TextView mVehicleTv;
      private final TextView mLicenseTv;
      View getContentView() { return mContentView; }
      FormEditText getExpireEt() { return mExpireEt; }
      TextView getVehicleTextView() { return mVehicleTv; }
      TextView getLicenseTextView() { return mLicenseTv; }
      FormEditText getZoneEditText() { return mZoneEditText; }
      FormEditText getSpaceEditText() { return mSpaceEditText; }

      ViewHolder(View view) {
        super(view);
        mContentView = view;
        mExpireEt = (FormEditText) view.findViewById(R.id.txt_list_item_parking_permit_expire);
        mExpireEt.setSeparatorVisible(false);
        mExpireEt.setEnabled(false);
        mZoneEditText = (FormEditText) view.findViewById(R.id.txt_list_item_parking_permit_zone);
        mZoneEditText.setSeparatorVisible(false);
        mZoneEditText.setEnabled(false);
        // getDimension already returns pixels, so the size is not scaled a second time.
        mZoneEditText.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
        mSpaceEditText = (FormEditText) view.findViewById(R.id.txt_list_item_parking_permit_space);
        mSpaceEditText.setSeparatorVisible(false);
        mSpaceEditText.setEnabled(false);
        mSpaceEditText.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
        mVehicleTv = (TextView) view.findViewById(R.id.txt_list_item_parking_permit_vehicle);
        mLicenseTv = (TextView) view.findViewById(R.id.txt_list_item_parking_permit_license);
      }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
      // passed so the row's layout params resolve.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_parking_permit, parent, false);
      return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

      // Reads the shared mPermits directly, so that list may only change on the main thread and
      // must be followed by notifyDataSetChanged, as onPostExecute does.
      final ParkingPermit permit = mPermits.get(position);
      holder.getZoneEditText().setText(permit.getZoneName());
      holder.getSpaceEditText().setText(permit.getSpotName());

      String expireDate = Formatter.fromCalendarToString(permit.getEndDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity()));
      String expireTime = Formatter.fromCalendarToString(permit.getEndDate(), Formatter.getLocalizedTimeFormatPattern(getActivity()));

      // The space goes in only when the time text is non-empty, so an empty time leaves the date
      // alone with no trailing space; otherwise the result is the date text, one space, then the
      // time text.
      expireDate = expireTime != null && expireTime.length() > 0 ? expireDate + " " : expireDate;
      String expireContent = expireDate + expireTime;
      holder.getExpireEt().setText(expireContent);

      StringBuilder sb = new StringBuilder();
      // A null vehicle is replaced by an empty Vehicle so the getters below need no null checks.
      // The year is shown only when above zero, blank parts are skipped, and a space goes in only
      // after earlier text; with year 0 and both make and model set, the line is just "make model"
      // with no leading space.
      Vehicle vhc = permit.getVehicle() != null ? permit.getVehicle() : new Vehicle();
      if (vhc.getYear() > 0)
        sb.append(vhc.getYear());
      if (vhc.getMake() != null && vhc.getMake().length() > 0) {
        if (sb.length() > 0)
          sb.append(" ");
        sb.append(vhc.getMake());
      }
      if (vhc.getModel() != null && vhc.getModel().length() > 0) {
        if (sb.length() > 0)
          sb.append(" ");
        sb.append(vhc.getModel());
      }
      holder.getVehicleTextView().setText(sb.toString());
      // The license line is built the same way: the plate state, then a space only when both parts
      // are present, then the plate number.
      sb = new StringBuilder();
      if (vhc.getLicensePlateState() != null && vhc.getLicensePlateState().length() > 0)
        sb.append(vhc.getLicensePlateState());
      if (vhc.getLicensePlateNumber() != null && vhc.getLicensePlateNumber().length() > 0) {
        if (sb.length() > 0)
          sb.append(" ");
        sb.append(vhc.getLicensePlateNumber());
      }
      holder.getLicenseTextView().setText(sb.toString());

      // getActivity is checked because the click can arrive after the fragment is detached. Adding
      // to the back stack lets Back return to this list, and the four animations cover entering,
      // leaving and both directions of the pop.
      holder.getContentView().setOnClickListener(v -> {
        if (getActivity() != null) {
          ParkingPermitViewFragment newFragment = ParkingPermitViewFragment.newInstance(permit);
          FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          ft.setCustomAnimations(R.anim.frag_slide_in_right,R.anim.frag_slide_out_left,R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
          ft.replace(R.id.container_activity_common_content, newFragment);
          ft.addToBackStack(null);
          ft.commit();
        }
      });
    }

    @Override
    public int getItemCount() {
      return mPermits.size();
    }
  }
  // endregion

  // region __GLOBAL-DEFINITIONS
  private final ArrayList<ParkingPermit> mPermits = new ArrayList<>();
  /**
   * Set once in onCreate from the arguments; false makes onPostExecute keep only active permits.
   */
  private boolean mIsShowingAll = false;
  /**
   * Argument key read in onCreate. A missing key or a false value both mean only active permits
   * are shown.
   */
  public static String BUNDLE_KEY_SHOW_ALL = "bundle_key_show_all";

  private RecyclerView mRecyclerView;
  private SwipeRefreshLayout mRefreshLayout;
  private TextView mEmptyMessageLabel;

  /**
   * The current load. onCancelled compares itself to this field, so a task that has been replaced
   * reports nothing.
   */
  private PermitListTask mListTask;
  /**
   * Set in onStop when a load had not finished. It makes onStart start a new load and makes the
   * cancelled task's onCancelled stay silent.
   */
  private boolean mReloadOnStart = false;
  // endregion

  // region __LIFECYCLE-EVENTS
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // containsKey guards the lookup, so missing arguments give false.
    mIsShowingAll = getArguments() != null && getArguments().containsKey(BUNDLE_KEY_SHOW_ALL) && getArguments().getBoolean(BUNDLE_KEY_SHOW_ALL);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_parking_permit_list, container, false);
    mRecyclerView = (RecyclerView) view.findViewById(R.id.list_fragment_parking_permit_list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    mRecyclerView.setAdapter(new ViewAdapter());

    String emptyMsg = getString(R.string.parking_manager_list_empty);
    mEmptyMessageLabel = (TextView) view.findViewById(R.id.lbl_fragment_parking_permit_list_empty);
    mEmptyMessageLabel.setText(emptyMsg);

    mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_parking_permit_list);
    // The earlier task is cancelled so its result can't overwrite the newer one. Its onCancelled
    // runs after mListTask already points to the new task, so it returns without showing an error.
    mRefreshLayout.setOnRefreshListener(() -> {
      if (mListTask != null)
        mListTask.cancel(true);
      mListTask = new PermitListTask();
      mListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    });
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.ParkingManager.name());
    // Registers as a web-service actor so that onCancelWebData can be called for this fragment.
    if (getActivity() instanceof CommonActivity)
      ((CommonActivity) getActivity()).addWebserviceActor(this);
    if (mListTask != null)
      mListTask.cancel(true);
    // Cleared before the first load because onStart runs after this. A stale true would start a
    // second task there and would also silence this task's onCancelled.
    mReloadOnStart = false;
    mListTask = new PermitListTask();
    mListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A load cancelled by onStop is started again when the fragment returns.
    if (mReloadOnStart) {
      // Cleared before restarting so a later start does not repeat the load, and so the new task's
      // onCancelled is not silenced.
      mReloadOnStart = false;
      mListTask = new PermitListTask();
      mListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, not just the first.
    Common.checkUserInactivity(getActivity());

    // A non-empty title passed under this argument key wins; otherwise the parking manager string
    // is shown in upper case.
    if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
      Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
    else
      Common.setCustomTitle(getActivity(), getString(R.string.parking_manager).toUpperCase());

    // The action button exists only on a CommonActivity's bottom bar, and there is nothing to set
    // up without a view.
    if (getView() == null || !(getActivity() instanceof CommonActivity))
      return;

    String addContentDescription = getString(R.string.accessibility_id_add);
    // In QA builds the button gets a screen-specific accessibility id in place of the generic add
    // label.
    if (Common.IS_QA)
      addContentDescription = getString(R.string.acc_id_parking_manager_add);

    BottomMenuBar bottomMenuBar = ((CommonActivity) getActivity()).getBottomMenuBar();
    // Shown here and hidden again in onPause, so the button is visible only while this screen is
    // resumed.
    bottomMenuBar.getActionButton().setVisibility(View.VISIBLE);
    bottomMenuBar.getActionButton().setContentDescription(addContentDescription);
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      if (getActivity() instanceof CommonActivity) {
        BottomMenuBar bottomMenuBar = ((CommonActivity) getActivity()).getBottomMenuBar();
        bottomMenuBar.getActionButton().setVisibility(View.GONE);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    try {
      // The load is cancelled when the fragment stops and started again in onStart. The cancelled
      // task reports nothing.
      if (mListTask != null) {
        // Only an unfinished task is marked for restart. For example, stopping mid-load sets the
        // flag, cancel triggers onCancelled, which sees the flag and returns, and onStart then
        // loads again. A FINISHED task leaves the flag false, and cancelling it has no effect.
        mReloadOnStart = mListTask.getStatus() != AsyncTask.Status.FINISHED;
        mListTask.cancel(true);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    super.onStop();
  }
  // endregion

  // region __INTERFACE-EVENTS
  @Override
  public void onActionButtonPressed() {
    if (getActivity() != null) {
      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      // Unlike a row tap, this replacement uses no custom animations; the back-stack name
      // identifies the entry.
      ft.replace(R.id.container_activity_common_content, new ParkingPermitNewStep1Fragment());
      ft.addToBackStack("parking_permit_new_step_1_fragment");
      ft.commit();
    }
  }

  @Override
  public void refreshWebData() {
  }

  @Override
  public void onCancelWebData() {
    // Hides any progress dialog and leaves the screen with a back press when the activity cancels
    // web-data work.
    if (getActivity() instanceof CommonActivity) {
      Common.hideProgressDialog(getActivity());
      getActivity().onBackPressed();
    }
  }
  // endregion

  // region __PRIVATE-METHODS
  @SuppressLint("StaticFieldLeak")
  private class PermitListTask extends AsyncTask<Void, Void, Void> {

    /**
     * Each task has its own web service instance, so results, error messages and error codes never
     * carry over between loads.
     */
    private final ParkingPermitListGetWs mWebService = new ParkingPermitListGetWs();

    @Override
    protected void onPreExecute() {
      if (getView() != null) {
        String announceMsg = getString(R.string.loading_content);
        getView().announceForAccessibility(announceMsg);
      }
      // The blocking progress dialog is skipped during a pull-to-refresh because the swipe spinner
      // already shows progress.
      if (getActivity() instanceof CommonActivity && !mRefreshLayout.isRefreshing())
        ((CommonActivity) getActivity()).showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        mWebService.getParkingPermits(getActivity());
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
    protected void onPostExecute(Void aVoid) {
      try {
        // If the view is gone, nothing can be updated and the result is dropped.
        if (getView() == null)
          return;
        Common.hideProgressDialog(getActivity());
        String announceMsg = getString(R.string.loading_finished);
        getView().announceForAccessibility(announceMsg);
        mRefreshLayout.setRefreshing(false);
        // The list is cleared before the outcome is checked, so on a timeout or a server error the
        // old permits are gone and onAsyncTaskFailed shows the empty label.
        mPermits.clear();
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
          Common.timeoutLogout(getActivity());
        else if (mWebService.getErrorMessage().length() > 0)
          onAsyncTaskFailed(mWebService.getErrorMessage());
        else {
          // NOTE: Unless showing all, only active permits are displayed
          if (mIsShowingAll)
            mPermits.addAll(mWebService.getPermits());
          else {
            ArrayList<ParkingPermit> filteredPermits = new ArrayList<>();
            for (ParkingPermit permit : mWebService.getPermits()) {
              // A permit is kept only if its status value is 1 and the current time falls within
              // its start and end dates, both ends inclusive; a null date excludes it. A permit
              // whose end time passed an hour ago is dropped.
              if (permit.getPermitStatusInt() == 1 &&
                      permit.getStartDate() != null && permit.getStartDate().getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()
                      && permit.getEndDate() != null && permit.getEndDate().getTimeInMillis() >= Calendar.getInstance().getTimeInMillis())
                filteredPermits.add(permit);
            }
            mPermits.addAll(filteredPermits);
          }
          // The adapter is told about the change only here, after mPermits is refilled. The list
          // and the empty label are then switched so that exactly one is visible.
          if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyDataSetChanged();
          if (mRecyclerView != null)
            mRecyclerView.setVisibility(mPermits.size() == 0 ? View.GONE : View.VISIBLE);
          mEmptyMessageLabel.setVisibility(mPermits.size() == 0 ? View.VISIBLE : View.GONE);
        }
      }
      catch (Exception e) {
        // Any exception while updating the screen is logged and reported with the general message
        // instead of the server's.
        Common.logException(e);
        onAsyncTaskFailed(getString(R.string.err_msg_general));
      }
    }

    @Override
    protected void onCancelled() {
      try {
        // isAdded guards against running after the fragment was detached, since the task can be
        // cancelled from onStop while the fragment is leaving.
        // A task replaced by a refresh or cancelled by onStop reports nothing.
        if (!isAdded() || mListTask != this || mReloadOnStart)
          return;
        // Stops the swipe spinner in case the load began from a pull-to-refresh.
        mRefreshLayout.setRefreshing(false);
        // Only a certificate failure offers a retry. Every other failure shows the server message
        // when one was set, or else the general error toast.
        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          // The retry task becomes mListTask, so if it also fails, its own onCancelled passes the
          // identity check and reports the error.
          Common.getInvalidCertificateAlertDialog(getActivity(), () -> { // Retry action
            mListTask = new PermitListTask();
            mListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }).show();
        }
        else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0)
          onAsyncTaskFailed(mWebService.getErrorMessage());
        else
          onAsyncTaskFailed(getString(R.string.err_msg_general));
      }
      catch (Exception e) {
        Common.logException(e);
      }
    }

    /**
     * When called from onCancelled, the previous list is still in mPermits and stays visible with
     * only a toast. When called from onPostExecute, the list was already cleared, so the empty
     * label is shown instead. An empty or null message gives no toast.
     */
    private void onAsyncTaskFailed(String errMsg) {
      try {
        if (getView() == null)
          return;
        mRefreshLayout.setRefreshing(false);
        Common.hideProgressDialog(getActivity());
        if (mPermits.size() == 0) {
          mRecyclerView.setVisibility(View.GONE);
          mEmptyMessageLabel.setVisibility(View.VISIBLE);
        }
        else {
          mRecyclerView.setVisibility(View.VISIBLE);
          mEmptyMessageLabel.setVisibility(View.GONE);
        }
        if (errMsg != null && errMsg.length() > 0)
          Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
      }
      catch (Exception e) {
        Common.logException(e);
      }
    }
  }
  // endregion
}
