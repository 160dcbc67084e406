package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Slide;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.NotificationHistory;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PushNotificationHistoryGetWs;

import java.util.ArrayList;
import java.util.Calendar;

public class PropertyNotificationsFragment extends Fragment
{
	public final static String FRAGMENT_NAME = "property_notifications";
	
	private SwipeRefreshLayout mRefreshLayout;
	private NotificationHistoryGetTask mHistoryTask;
	private RecyclerView mListView;
	private TextView mErrorLabel;
	private TextView mEmptyLabel;
	private View mProgressView;
	private NotificationListAdapter mListAdapter;
	private final ArrayList<NotificationHistory> mNotifications = new ArrayList<>();
	
	public PropertyNotificationsFragment()
	{
		// Required empty public constructor
	}
	
	public static PropertyNotificationsFragment newInstance()
	{
		return new PropertyNotificationsFragment();
	}
	
	@Override  public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Required so the fragment manager calls the fragment's onCreateOptionsMenu method when the activity's onCreateOptionsMenu is called.
		setHasOptionsMenu(true);
		
		Slide uxSlide = new Slide();
		// Resolves START to LEFT or RIGHT for the current layout direction, so the exit slide goes
		// toward the leading edge in both LTR and RTL layouts.
		uxSlide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
		uxSlide.setDuration(300);
		setExitTransition(uxSlide);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment.
		View rootView = inflater.inflate(R.layout.fragment_property_notifications, container, false);
		
		// Set up swipe-to-refresh.
		mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_property_notifications);
		mRefreshLayout.setOnRefreshListener(() -> {
			
			// Cancel the running task first so two tasks never both write into mNotifications and
			// the shared views.
			if (mHistoryTask != null)
			{
				// Cancel any existing task.
				mHistoryTask.cancel(true);
			}
			
			// Update all content.
			mHistoryTask = new NotificationHistoryGetTask();
			mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});
		
		// Set up the list of notifications.
		mListAdapter = new NotificationListAdapter();
		mListView = rootView.findViewById(R.id.list_fragment_property_notifications);

		LinearLayoutManager notificationsListManager = new LinearLayoutManager(getActivity());
		notificationsListManager.setSmoothScrollbarEnabled(true);
		notificationsListManager.setOrientation(LinearLayoutManager.VERTICAL);
		mListView.setLayoutManager(notificationsListManager);
		mListView.setVerticalScrollBarEnabled(true);

		mListView.setAdapter(mListAdapter);
		
		mEmptyLabel = rootView.findViewById(R.id.lbl_fragment_property_notifications_empty);
		mErrorLabel = rootView.findViewById(R.id.lbl_fragment_property_notifications_error);
		mProgressView = rootView.findViewById(R.id.progressbar_fragment_property_notifications);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Hide the keyboard, if open.
		Common.hideSoftKeyboard(getActivity());
		
		// Track in Analytics if available.
		Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
		
		// After the view is recreated, for example on return from the back stack, the fragment
		// keeps mNotifications, so a non-empty list is shown again without another request.
		if (mNotifications.size() == 0)
		{
			// Load the list if it is not already loaded.
			if (mHistoryTask != null)
			{
				// Cancel any existing task.
				mHistoryTask.cancel(true);
			}
			
			// Get notification history.
			mHistoryTask = new NotificationHistoryGetTask();
			mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Common.checkUserInactivity(getActivity());
		
		// Update the app title.
		if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
		{
			Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
		}
		else
		{
			Common.setCustomTitle(getActivity(), getString(R.string.property_notifications).toUpperCase());
		}
		
		// Set the status bar color.
		Window window = getActivity().getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}
	
	@Override
	public void onStop()
	{
		// onStop always calls super.onStop, even if cancelling the task throws.
		try
		{
			// Cancel any currently running tasks.
			if (mHistoryTask != null)
			{
				mHistoryTask.cancel(true);
			}
		}
		catch (Exception ex)
		{
			// Ignore error.
			Common.logException(ex);
		}
		
		super.onStop();
	}
	
	private class NotificationHistoryGetTask extends AsyncTask<Void, Void, Void>
	{
		private final PushNotificationHistoryGetWs mWebService;
		
		NotificationHistoryGetTask()
		{
			mWebService = new PushNotificationHistoryGetWs();
		}
		
		@Override
		protected void onPreExecute()
		{
			try
			{
				// During a pull-to-refresh the swipe spinner already shows progress, so the
				// current list stays visible and the full-screen progress bar is skipped.
				if (!mRefreshLayout.isRefreshing())
				{
					// Disable controls.
					mListView.setVisibility(View.GONE);
					mEmptyLabel.setVisibility(View.GONE);
					mProgressView.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception ex)
			{
				// Ignore error.
				ex.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Get notification history.
				mWebService.getNotificationHistory(getActivity());
			}
			catch (RentCafeResidentException ex)
			{
				mWebService.setErrorMessage(ex.getMessage());
				// cancel(true) routes the failure to onCancelled; the error code or message set
				// just before tells it which message to show.
				cancel(true);
			}
			catch (RentCafeCertificateException ex)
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
		protected void onPostExecute(Void result)
		{
			try
			{
				// onPostExecute can run after the view is destroyed; without a view the labels and
				// list must not be touched.
				if (getView() == null)
				{
					// Fragment is no longer attached to the activity.
					return;
				}
				
				// Enable controls.
				mRefreshLayout.setRefreshing(false);
				mProgressView.setVisibility(View.GONE);
				mErrorLabel.setVisibility(View.GONE);
				
				// The list is cleared before the outcome is checked, so any failure leaves the
				// list empty, and the adapter is still notified below so the RecyclerView does not
				// hold stale positions.
				mNotifications.clear();
				
				// The timeout check comes before the message check, so a timeout logs out even if
				// an error message was also set.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
				{
					// Log out after a session timeout.
					Common.timeoutLogout(getActivity());
				}
				else if (mWebService.getErrorMessage().length() > 0)
				{
					// Display the error message.
					onAsyncTaskFailed(mWebService.getErrorMessage());
				}
				else
				{
					// Load notifications.
					mNotifications.addAll(mWebService.getNotifications());
					
					if (mNotifications.size() == 0)
					{
						// Display message when there are no notifications in the history.
						mListView.setVisibility(View.GONE);
						mEmptyLabel.setVisibility(View.VISIBLE);
					}
					else
					{
						// Display notifications.
						mListView.setVisibility(View.VISIBLE);
						mEmptyLabel.setVisibility(View.GONE);
					}
				}
				
				if (mListAdapter != null)
				{
					mListAdapter.notifyDataSetChanged();
				}
				
				if (getActivity() != null && !getActivity().isFinishing())
				{
					// Rebuild the options menu.
					getActivity().invalidateOptionsMenu();
				}
			}
			catch (Exception ex)
			{
				Common.logException(ex);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}
		
		@Override
		protected void onCancelled()
		{
			try
			{
				// onCancelled also runs after the cancellations in onStop and on refresh, so a
				// fragment that is no longer added, or a task that a newer one has replaced, must
				// not touch the views or show dialogs.
				if (isAdded() && mHistoryTask == this)
				{
					// Only a certificate error offers a retry; a stored server message is shown as
					// is, and every other cancellation shows the general error.
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					{
						// Display an alert dialog.
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							
							// User has manually verified that security certificate is valid.  Try running the task again.
							mHistoryTask = new NotificationHistoryGetTask();
							mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							
						}).show();
					}
					else if (mWebService.getErrorMessage().length() > 0)
					{
						onAsyncTaskFailed(mWebService.getErrorMessage());
					}
					else
					{
						onAsyncTaskFailed(getString(R.string.err_msg_general));
					}
				}
			}
			catch (Exception ex)
			{
				// Ignore error.
				Common.logException(ex);
			}
		}
		
		private void onAsyncTaskFailed(String message)
		{
			try
			{
				if (getView() != null)
				{
					mRefreshLayout.setRefreshing(false);
					mProgressView.setVisibility(View.GONE);
					
					// A GONE list means nothing is shown, so the error fills the screen; otherwise
					// the current list stays and the message appears as a snackbar.
					if (mListView.getVisibility() == View.GONE)
					{
						// There is no content loaded so show the error label as a full-screen error.
						mErrorLabel.setVisibility(View.VISIBLE);
						mErrorLabel.setText(message);
					}
					else
					{
						Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
					}
				}
			}
			catch (Exception ex)
			{
				// Ignore error.
				Common.logException(ex);
			}
		}
	}
	
	private class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder>
	{
		class NotificationViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView mHeader;
			private final TextView mTitle;
			private final View mItemView;
			
			View getItemView()
			{
				return mItemView;
			}
			
			TextView getHeaderView()
			{
				return mHeader;
			}
			TextView getTitleView()
			{
				return mTitle;
			}

			NotificationViewHolder(final View itemView)
			{
				super(itemView);
				
				// The shared simple list item layout has a detail label that this list never uses.
				itemView.findViewById(R.id.lbl_list_item_simple_detail).setVisibility(View.GONE);
				
				mItemView = itemView;
				
				// getDimension returns pixels, so the cast to int truncates any fraction.
				itemView.setMinimumHeight((int) getResources().getDimension(R.dimen.button_height_extra_large));
				
				mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
				mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
				
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
				mTitle.setMaxLines(5);
				
				int paddingDp = 10;
				// Converts 10 dp to pixels; at a density of 2.0 this gives 20 px of top and bottom
				// padding.
				float density = getActivity().getResources().getDisplayMetrics().density;
				int paddingPixel = (int) (paddingDp * density);
				
				mTitle.setPadding(0, paddingPixel, 0, paddingPixel);
			}
		}

		@Override
		public int getItemCount()
		{
			return mNotifications.size();
		}

		@NonNull
		@Override
		public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
			return new NotificationViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull NotificationViewHolder viewHolder, int position)
		{
			final NotificationHistory history = mNotifications.get(position);
			final NotificationHistory previousHistory;
			if (position > 0)
			{
				previousHistory = mNotifications.get(position - 1);
			}
			else
			{
				previousHistory = null;
			}
			
			// Display the notification date only if it is unique (2 consecutive sections can't display the same date).
			viewHolder.getHeaderView().setVisibility(history != null && history.getDateSent() != null && previousHistory != null && previousHistory.getDateSent() != null && previousHistory.getDateSent().get(Calendar.DAY_OF_YEAR) == history.getDateSent().get(Calendar.DAY_OF_YEAR) && previousHistory.getDateSent().get(Calendar.YEAR) == history.getDateSent().get(Calendar.YEAR) ? View.GONE : View.VISIBLE);
			String longDateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
			viewHolder.getHeaderView().setText(history != null ? Formatter.fromCalendarToString(history.getDateSent(), longDateFormat) : "");
			viewHolder.getTitleView().setText(history.getMessage());
			
			if (Common.IS_QA)
			{
				// QA builds label each row by its position so automated tests can find it.
				viewHolder.getTitleView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
			}
			
			// Display an alert with the full message.
			viewHolder.getItemView().setOnClickListener(view -> Common.createInformationDialog(getActivity(), "", history.getMessage()));
		}
	}
}
