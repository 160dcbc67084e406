/*
 * Shows the first registration step, a list of properties the user picks from before moving on to
 * email entry. The hosting activity supplies results through setPropertyList, which refills a list
 * that the inner adapter reads directly and switches between the list and a hint label. Tapping a
 * row builds a UserRegistration holding that property and swaps in the email fragment. On resume
 * inside RegistrationActivity it turns on and expands the activity's search view, and each row
 * loads its photo on a background thread pool.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Property;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.util.ArrayList;

public class RegistrationPropertyListFragment extends Fragment {

	final static public String FRAGMENT_NAME = "registration_property_list";
	/**
	 * Final and changed only in place, because the adapter reads this same list object; assigning
	 * a new list here would leave the adapter showing the old one.
	 */
	private final ArrayList<Property> mPropertyList = new ArrayList<>();
	private RecyclerView mPropertyListView;
	private RegistrationPropertyListAdapter mPropertyListAdapter;

	/**
	 * Copies the caller's items instead of keeping the reference, so later changes to the argument
	 * never reach the adapter. If this runs before onCreateView, an adapter is created but left
	 * unattached, and onCreateView then replaces it with its own.
	 */
	void setPropertyList(ArrayList<Property> newPropertyList) {
		mPropertyList.clear();
		mPropertyList.addAll(newPropertyList);

		if (mPropertyListAdapter == null) {
			mPropertyListAdapter = new RegistrationPropertyListAdapter();
			if (mPropertyListView != null) {
				mPropertyListView.setAdapter(mPropertyListAdapter);
			}
		} else {
			mPropertyListAdapter.notifyDataSetChanged();
		}

		// An empty result with a live view hides the list and shows the hint. A non-empty result
		// shows the list. Without a view neither branch changes visibility.
		if (mPropertyList.size() == 0 && mPropertyListView != null &&
				getView() != null) {
			mPropertyListView.setVisibility(View.GONE);
			getView().findViewById(R.id.lbl_fragment_registration_property_list_hint).setVisibility(View.VISIBLE);
		} else if (getView() != null) {
			mPropertyListView.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.lbl_fragment_registration_property_list_hint).setVisibility(View.GONE);
		}
	}

	void onPropertySelected(Property property) {

		// A fresh UserRegistration per tap, so nothing from an earlier choice carries into the
		// email step.
		UserRegistration userRegistration = new UserRegistration();
		userRegistration.setProperty(property);

		RegistrationEmailFragment emailFragment = RegistrationEmailFragment.newInstance(userRegistration);
		FragmentManager fragmentManager = getFragmentManager();
		// The transaction is not added to the back stack. The tag given here is how the email
		// fragment can later be found by name.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container_activity_registration, emailFragment, "registration_email");
		fragmentTransaction.commit();
		FragmentActivity activity = getActivity();
		activity.setVisible(true);
	}

	public static RegistrationPropertyListFragment newInstance() {
		return new RegistrationPropertyListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View inflatedView = inflater.inflate(R.layout.fragment_registration_property_list, container, false);

		TextView propertySearchDescriptionTextView = (TextView) inflatedView.findViewById(R.id.lbl_fragment_registration_property_list_hint);
		propertySearchDescriptionTextView.setText(getString(R.string.registration_search_description_sfh));

		mPropertyListView = (RecyclerView) inflatedView.findViewById(R.id.list_fragment_registration_property_list);
		// Bind the layout manager to the recycler view ...
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setSmoothScrollbarEnabled(true);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mPropertyListView.setLayoutManager(mLayoutManager);
		mPropertyListView.setVerticalScrollBarEnabled(true);
		// The list starts hidden and the hint visible until setPropertyList receives a non-empty
		// list.
		mPropertyListView.setVisibility(View.GONE);

		// Each view creation gets a new adapter bound to the same shared list, so rows survive
		// view recreation.
		mPropertyListAdapter = new RegistrationPropertyListAdapter();
		mPropertyListView.setAdapter(mPropertyListAdapter);

		inflatedView.findViewById(R.id.lbl_fragment_registration_property_list_hint).setVisibility(View.VISIBLE);

		FragmentActivity activity = getActivity();
		if (activity instanceof RegistrationActivity) {
			// first registration step: property selection
			((RegistrationActivity) activity).getStepView().setSelectedIndex(0);
		}

		// With a positive white-label property id, the activity fetches that one property itself
		// and this whole view stays invisible rather than offering a list.
		if (Common.getWhiteLabelProperty() > 0) {
			((RegistrationActivity) getActivity()).startWebserviceForSingleProperty();
			inflatedView.setVisibility(View.INVISIBLE);
		}

		return inflatedView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		Common.hideSoftKeyboard(activity);
		Common.logAnalyticContentView(activity, this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Action bar and status bar styling is reapplied on every resume, so coming back to this
		// step restores it.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(activity, R.color.c_dark)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true); // show or hide the default home button
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
			actionBar.setTitle(getString(R.string.registration));
		}

		Window window = activity.getWindow();
		// setStatusBarColor only takes effect while the window draws the system bar backgrounds,
		// so this flag must be set first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(activity, R.color.background_dark_content));

		if (getActivity() != null && getActivity() instanceof RegistrationActivity) {
			final RegistrationActivity registrationActivity = (RegistrationActivity) getActivity();
			registrationActivity.enableSearch();
			SearchView searchView = registrationActivity.getSearchView();
			MenuItem searchMenuItem = registrationActivity.getSearchMenuItem();

			if (searchView != null) {
				// Opens the search field instead of leaving just the icon, so the user can type
				// straight away.
				searchView.onActionViewExpanded();
				if (Common.IS_QA)
					searchView.setContentDescription(getString(R.string.accessibility_id_fragment_reg_prop_search_txt_search_bar));
			}
			if (searchMenuItem != null) MenuItemCompat.expandActionView(searchMenuItem);
		}
	}

	/**
	 * Holds no data of its own: counts and binds straight from the fragment's mPropertyList.
	 */
	class RegistrationPropertyListAdapter extends RecyclerView.Adapter<RegistrationPropertyListAdapter.UserRegistrationPropertyViewHolder> {
		@Override
		public int getItemCount() {
			return mPropertyList.size();
		}

		@NonNull
		@Override
		public UserRegistrationPropertyViewHolder onCreateViewHolder(@NonNull ViewGroup Parent, int ViewItem) {
			// The inflater uses the parent's context. Inflating with attachToRoot false is
			// required, since RecyclerView adds item views itself.
			LayoutInflater adapter = LayoutInflater.from(Parent.getContext());
			return new UserRegistrationPropertyViewHolder(adapter.inflate(R.layout.list_item_property, Parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull final UserRegistrationPropertyViewHolder holder, final int position) {
			final Property property = mPropertyList.get(position);
			// A null entry binds nothing.
			if (property != null) {

				holder.getNameTextView().setText(property.getName());
				holder.getAddressTextView().setText(property.getAddress());
				String cityStateZip = Formatter.buildAddressCityLine(property.getCity(), property.getState(), property.getZipCode());

				holder.getCityStateZipTextView().setText(cityStateZip);

				ImageView imageView = holder.getImageView();
				// Holders are reused across rows, so the old image is cleared before the new fetch
				// starts. Otherwise a row could show another property's photo while loading.
				imageView.setBackgroundDrawable(null);
				imageView.setImageResource(android.R.color.transparent);
				imageView.setTag(property.getId());
				// The progress bar is handed to the fetch task below along with the image view.
				holder.getProgressBar().setVisibility(View.VISIBLE);
				try {
					Common.FetchImageFromUrlTask fetchTask = new Common.FetchImageFromUrlTask(property.getImageUrl(), imageView);
					fetchTask.setProperty(property);
					fetchTask.setProgressBar(holder.getProgressBar());
					fetchTask.setCheckImageViewValidityUsingProperty(true);
					// The thread pool executor lets several row images load at once instead of one
					// after another.
					fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The listener captures the Property itself, not the position, so it stays correct
				// if positions change after binding.
				holder.getItemView().setOnClickListener(view -> onPropertySelected(property));

				// QA builds only. Each row's ids are formatted with its position, e.g. row 3 gets
				// the name and image strings filled with 3. Row 0 also gets a fixed id for the top
				// result.
				if (Common.IS_QA) {
					holder.getNameTextView().setContentDescription(String.format(getString(R.string.acc_id_registration_property_name), position));
					imageView.setContentDescription(String.format(getString(R.string.acc_id_registration_property), position));

					if (position == 0) {
						holder.getItemView().setContentDescription(getString(R.string.accessibility_id_fragment_reg_prop_search_btn_top_property));
					}
				}
			}
		}

		/**
		 * Looks up every child view once in its constructor, so binding a recycled row only sets
		 * values.
		 */
		class UserRegistrationPropertyViewHolder extends RecyclerView.ViewHolder {

			private final View mItemView;
			private final ImageView mImageView;
			private final ProgressBar mProgressBar;
			private final TextView mNameTextView;
			private final TextView mAddressTextView;
			private final TextView mCityStateZipTextView;

			public View getItemView() {
				return mItemView;
			}

			ImageView getImageView() {
				return mImageView;
			}

			ProgressBar getProgressBar() {
				return mProgressBar;
			}

			TextView getNameTextView() {
				return mNameTextView;
			}

			TextView getAddressTextView() {
				return mAddressTextView;
			}

			TextView getCityStateZipTextView() {
				return mCityStateZipTextView;
			}

			UserRegistrationPropertyViewHolder(final View itemView) {
				super(itemView);
				mItemView = itemView;
				mImageView = itemView.findViewById(R.id.img_list_item_property_photo);
				mProgressBar = itemView.findViewById(R.id.progressbar_list_item_property_photo);
				mNameTextView = itemView.findViewById(R.id.lbl_list_item_property_name);
				mAddressTextView = itemView.findViewById(R.id.lbl_list_item_property_address);
				mCityStateZipTextView = itemView.findViewById(R.id.lbl_list_item_property_city_state_zip);
			}
		}
	}
}
