/*
 * Loads scanned check deposit records through a web service and shows them in a swipe-to-refresh
 * list, opening a check's review screen when its row is tapped. updateCheckDeposits clears the
 * shared mCheckDetails list and starts a DepositSummaryGetTask. That task's onPostExecute fills
 * the list, sets a new adapter and the count label, while onCancelled handles failures. Because
 * mCheckDetails belongs to the fragment rather than its view, a view recreated on return from the
 * back stack reuses the loaded rows instead of loading again. onStop cancels an unfinished load
 * and onStart restarts it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CheckScanDepositSummaryGetWs;

import java.util.ArrayList;

public class CheckScanDepositSummaryFragment extends Fragment
{
	private RecyclerView mRecyclerView;
	/**
	 * The one load whose results the fragment accepts; null before any load starts and after
	 * onStop cancels it. Task callbacks compare themselves to this field to tell the current load
	 * from a replaced one.
	 */
	private DepositSummaryGetTask mGetCheckDepositsTask;
	/**
	 * Set when onStop cancels a load that had not finished, so that onStart loads again.
	 */
	private boolean mReloadOnStart = false;
	private SwipeRefreshLayout mRefreshLayout;
	private TextView mCountLabel;
	/**
	 * Rows the adapter reads directly; kept across view recreation, emptied when a load starts and
	 * filled only by the current load's onPostExecute.
	 */
	private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

	// no-op, provide required public constructor
	public CheckScanDepositSummaryFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_checkscan_deposit_summary, container, false);
		mRecyclerView = rootView.findViewById(R.id.recycler_fragment_checkscan_deposit_summary);
		mRecyclerView.setAdapter(new ViewAdapter());
		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(manager);
		mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_checkscan_deposit_summary);
		// Pull-to-refresh reloads the list; the task then skips the full progress dialog because
		// the swipe spinner is already showing.
		mRefreshLayout.setOnRefreshListener(this::updateCheckDeposits);
		mCountLabel = rootView.findViewById(R.id.lbl_fragment_checkscan_deposit_summary_count);
		// An empty list means nothing has been loaded yet or the last load found nothing, so a
		// load starts. Otherwise the kept rows are shown with a count text, e.g. 5 rows gives
		// "Showing 1 to 5 of 5 scanned checks".
		if (mCheckDetails.size() == 0)
		{
			updateCheckDeposits();
		}
		else
		{
			mCountLabel.setText("Showing 1 to " + mCheckDetails.size() + " of " + mCheckDetails.size() + " scanned checks");
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_checkscan_check_deposit_summary);
		Common.checkUserInactivity(getActivity());
		// The title argument is used only when it is present, non-null and non-empty; any other
		// case falls back to the default menu title.
		if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null &&
			!getArguments().getString("bundle_key_fragment_title").isEmpty())
		{
			Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
		}
		else
		{
			Common.setCustomTitle(getActivity(), getString(R.string.menu_checkscan_check_deposit_summary));
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A load cancelled in onStop is started again when the fragment returns to the screen.
		if (mReloadOnStart && mGetCheckDepositsTask == null)
		{
			updateCheckDeposits();
		}
		// Cleared in every case so a later start reloads only if another onStop sets it again.
		mReloadOnStart = false;
	}

	@Override
	public void onStop()
	{
		try
		{
			if (mGetCheckDepositsTask != null)
			{
				// Only a pending or running load needs repeating; a finished one has already
				// filled the list.
				mReloadOnStart = mGetCheckDepositsTask.getStatus() != AsyncTask.Status.FINISHED;
				mGetCheckDepositsTask.cancel(true);
				// Nulling the field makes the cancelled task's onCancelled return early and lets
				// onStart see that no load is in flight.
				mGetCheckDepositsTask = null;
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
		super.onStop();
	}

	private void updateCheckDeposits()
	{
		// Clearing first means the new load appends into an empty list; the adapter notification
		// below shows that empty list while the load runs.
		mCheckDetails.clear();
		if (mGetCheckDepositsTask != null)
		{
			// A cancelled task gets onCancelled instead of onPostExecute, and onCancelled ignores
			// it once the field points to the newer task, so an older load never appends rows.
			mGetCheckDepositsTask.cancel(true);
		}
		mGetCheckDepositsTask = new DepositSummaryGetTask();
		// The thread pool executor keeps this load from queuing behind other AsyncTasks on the
		// default serial executor.
		mGetCheckDepositsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
		{
			mRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder>
	{
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checkscan_deposits_summary, parent, false);
			return new ItemHolder(rowView);
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position)
		{
			final CheckDetail checkDetail = position >= 0 && position < mCheckDetails.size() ? mCheckDetails.get(position) : null;

			holder.mContainer.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Opens the review screen for this row's check id. The back stack entry
						// lets Back return here, where the kept rows are shown without a new load.
						Fragment fragment = CheckScanDetailReviewFragment.newInstance(checkDetail.getCheckId());

						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						transaction.replace(R.id.container_activity_blank_content, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
			);

			holder.mCheckNum.setText(checkDetail.getCheckNo());
			holder.mDate.setText(checkDetail.getDateReceived());
			holder.mAmount.setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(checkDetail.getDepositAmount()));

			// The receipt line is hidden when the check has no control number.
			if (checkDetail.getCtrlNo().length() > 0)
			{
				holder.mReceiptCtrl.setText(checkDetail.getCtrlNo());
				holder.mReceiptCtrlContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.mReceiptCtrlContainer.setVisibility(View.GONE);
			}

			// Status checks run in order: processed wins over deleted, and deleted wins over
			// failed. Failed means not deleted but with a deletion reason. For example, a check
			// that is both processed and deleted shows as processed, and one with neither flag and
			// no reason shows as submitted.
			if (checkDetail.getIsProcessed())
			{
				holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_processed));
			}
			else if (checkDetail.getIsDeleted())
			{
				holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_deleted));
			}
			else if (!checkDetail.getIsDeleted() && checkDetail.getDeletedReason().length() > 0)
			{
				holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_failed));
			}
			else
			{
				holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_submitted));
			}
		}

		@Override
		public int getItemCount()
		{
			return mCheckDetails.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0; // no need to decipher view types, just default 0
		}

		class ItemHolder extends RecyclerView.ViewHolder
		{
			View mContainer;
			TextView mDate;
			TextView mAmount;
			TextView mCheckNum;
			TextView mReceiptCtrl;
			TextView mStatus;
			LinearLayout mReceiptCtrlContainer;
			LinearLayout mStatusContainer;

			ItemHolder(View itemView)
			{
				super(itemView);
				mContainer = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_row_container);
				mDate = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_date);
				mReceiptCtrl = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_receipt);
				mStatus = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_check_status);
				mAmount = itemView.findViewById(R.id.lbl_list_item_checkscan_deposit_summary_amount);
				mCheckNum = itemView.findViewById(R.id.lbl_list_item_checkscan_deposit_summary_check_num);
				mReceiptCtrlContainer = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_receipt_container);
				mStatusContainer = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_check_status_container);
			}
		}
	}

	private class DepositSummaryGetTask extends AsyncTask<Void, Void, Void>
	{
		private final CheckScanDepositSummaryGetWs mWebService = new CheckScanDepositSummaryGetWs();

		@Override
		protected void onPreExecute()
		{
			// only show full progress dialog if our refresh layout is not refreshing
			if (!mRefreshLayout.isRefreshing())
			{
				Common.showProgressDialog(getActivity());
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				mWebService.getCheckDepositsWs(getActivity(), 0);
			}
			catch (RentCafeResidentException e)
			{
				mWebService.setErrorMessage(e.getMessage());
				// A cancelled AsyncTask skips onPostExecute, so on any failure the list and count
				// label keep whatever they showed before, and onCancelled shows the error.
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				// Only the error code is set here, not a message; onCancelled shows a dialog only
				// when the error message is non-empty.
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				// Other failures are only logged; no error message or code is set for them.
				Common.logException(e);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled()
		{
			// A load cancelled by onStop or replaced by a newer one shows nothing.
			if (getActivity() == null || mGetCheckDepositsTask != this)
			{
				return;
			}
			// Reached only for the current load after a failure, so the progress dialog from
			// onPreExecute and any swipe spinner are cleared here.
			Common.hideProgressDialog(getActivity());
			mRefreshLayout.setRefreshing(false);
			if (mWebService.getErrorMessage().length() > 0)
			{
				Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
			}
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				// Both loading indicators are cleared before the outcome is checked, so they stop
				// even on a timeout or an error.
				Common.hideProgressDialog(getActivity());
				mRefreshLayout.setRefreshing(false);
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
				{
					// A timeout error code takes precedence over any error message and logs the
					// user out.
					Common.timeoutLogout(getActivity());
				}
				else if (mWebService.getErrorMessage().length() == 0)
				{
					if (getActivity() != null && !getActivity().isFinishing())
					{
						getActivity().invalidateOptionsMenu();
					}
					if (mWebService.getCheckDetails() != null)
					{
						// Results are appended to the list that was cleared when this load
						// started; a null result leaves the list empty.
						mCheckDetails.addAll(mWebService.getCheckDetails());
					}
					// A new adapter is set after each successful load.
					mRecyclerView.setAdapter(new ViewAdapter());
					if (mCheckDetails.size() > 0)
					{
						// String.replace swaps every "0" in the template text for the count, so
						// with 12 rows a template holding one "0" reads "12" in its place.
						mCountLabel.setText(getResources().getString(R.string.checkscan_deposit_summary_count_label).replace("0", String.valueOf(mCheckDetails.size())));
					}
					else
					{
						mCountLabel.setText(getResources().getString(R.string.checkscan_no_scanned_checks_found));
					}
					mRecyclerView.getAdapter().notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				// Failures while updating views are logged rather than thrown, so any view changes
				// already made stay in place.
				Common.logException(e);
			}
		}
	}
}
