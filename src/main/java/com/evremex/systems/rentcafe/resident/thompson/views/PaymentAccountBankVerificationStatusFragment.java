/*
 * Lists bank accounts with their verification status and opens the bank account form for whichever
 * account is tapped. newInstance stores the list in the fragment arguments, and onCreate copies it
 * into mAccounts. The RecyclerView adapter reads mAccounts both for the row count and for each
 * row's content. Only onCreate changes the list, so the adapter is never notified of changes.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.util.ArrayList;

public class PaymentAccountBankVerificationStatusFragment extends Fragment {

	public static final String FRAGMENT_NAME = "payment_account_bank_verification_status";

	private static final String BUNDLE_KEY_ACCOUNTS = "bundle_key_accounts";

	/**
	 * Final and filled in place, so the adapter created in onCreateView reads the same list
	 * object. It is empty when no accounts were passed, which gives zero rows.
	 */
	private final ArrayList<BankAccount> mAccounts = new ArrayList<>();

	public static PaymentAccountBankVerificationStatusFragment newInstance(ArrayList<BankAccount> results) {
		PaymentAccountBankVerificationStatusFragment frag = new PaymentAccountBankVerificationStatusFragment();
		Bundle args = new Bundle();

		// Null or empty input stores nothing under the key, so onCreate reads null and leaves the
		// list empty. The bundle is still set in both cases, so getArguments() is not null.
		if (results != null && !results.isEmpty()) {
			args.putSerializable(BUNDLE_KEY_ACCOUNTS, results);
		}
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);

		Slide transition = new Slide();
		// The slide edge is resolved from START against the layout direction. The screen exits to
		// the left in left-to-right layouts and to the right in right-to-left ones.
		transition.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START,
				getResources().getConfiguration().getLayoutDirection()));
		transition.setDuration(300L);
		setExitTransition(transition);

		if (getArguments() != null) {
			ArrayList<BankAccount> accounts = (ArrayList<BankAccount>) getArguments().getSerializable(BUNDLE_KEY_ACCOUNTS);
			// Clearing first makes the list equal to the arguments' list instead of appending to
			// whatever it already held.
			mAccounts.clear();
			if (accounts != null && !accounts.isEmpty()) {
				mAccounts.addAll(accounts);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_payment_accounts_bank_verification_status, container, false);

		final ListAdapter listAdapter = new ListAdapter();
		final RecyclerView list = (RecyclerView) layout.findViewById(R.id.list_fragment_payment_account_bank_verification_status);
		final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		((LinearLayoutManager) layoutManager).setSmoothScrollbarEnabled(true);
		((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(layoutManager);

		list.setVerticalScrollBarEnabled(true);
		list.setAdapter(listAdapter);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.hideSoftKeyboard(getActivity());

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
	}

	@Override
	public void onResume() {
		super.onResume();

		Common.checkUserInactivity(getActivity());

		Common.setCustomTitle(getActivity(), getString(R.string.payment_account_ach_verification_status));

		Window window = getActivity().getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}

	private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
		class ViewHolder extends RecyclerView.ViewHolder {
			private final View mItemView;
			private final TextView mHeader;
			private final TextView mTitle;
			private final TextView mDetail;

			View getItemView() {
				return mItemView;
			}

			TextView getHeaderView() {
				return mHeader;
			}

			TextView getTitleView() {
				return mTitle;
			}

			TextView getDetailView() {
				return mDetail;
			}

			ViewHolder(final View itemView) {
				super(itemView);

				mItemView = itemView;
				mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
				mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
				mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);

				// Add accessibility label to title and detail, if qa.
				if (Common.IS_QA) {
					mTitle.setContentDescription(getString(R.string.acc_id_general_list_cell_title));
					mDetail.setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
				}
			}
		}

		@Override
		public int getItemCount() {
			// One row per stored account, including null entries, which bind with empty text.
			return mAccounts.size();
		}

		@Override
		public PaymentAccountBankVerificationStatusFragment.ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_simple, parent, false);

			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(PaymentAccountBankVerificationStatusFragment.ListAdapter.ViewHolder holder, int position) {

			final BankAccount account = mAccounts.get(position);

			Formatter.getLocalizedLongDateFormatPattern(getActivity());

			// The shared list_item_simple layout has a header label that this list does not use.
			holder.getHeaderView().setVisibility(View.GONE);
			// A null entry gets an empty title here and, below, an empty detail.
			holder.getTitleView().setText((account != null ? account.getAccountNumberMasked() : ""));


			String detail = "";
			if (account != null) {
				// NA is shown as verified. A status that matches none of these cases leaves the
				// detail empty.
				switch (account.getVerificationStatus()) {
					case Failed:
						detail = getString(R.string.payment_account_ach_verification_failed);
						break;
					case InProgress:
						detail = getString(R.string.payment_account_ach_verification_in_progress);
						break;
					case Locked:
						detail = getString(R.string.payment_account_ach_verification_locked);
						break;
					case NA:
						detail = getString(R.string.payment_account_ach_verification_verified);
						break;
					case NeedsVerify:
						detail = getString(R.string.payment_account_ach_verification_need_to_verify);
						break;
					case NeedsSubmission:
						detail = getString(R.string.payment_account_ach_verification_need_to_submit);
						break;
				}
			}

			holder.getDetailView().setText(detail);

			// Add accessibility label to title and detail, if qa.
			if (Common.IS_QA) {
				// The row position is passed as the format argument of the resource string, so the
				// label depends on the row's index.
				holder.getTitleView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
				holder.getDetailView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
			}

			// The listener captures this row's account, null included, and opens the form for it.
			// Unlike the dual verification screen, it always replaces into the blank-content
			// container whatever the host activity is.
			holder.getItemView().setOnClickListener(v -> {
				PaymentAccountBankFragment frag = PaymentAccountBankFragment.newInstance(account);

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.container_activity_blank_content, frag, "fragment_payment_account_bank");
				fragmentTransaction.addToBackStack("fragment_payment_account_bank");
				fragmentTransaction.commit();
			});
		}
	}
}
