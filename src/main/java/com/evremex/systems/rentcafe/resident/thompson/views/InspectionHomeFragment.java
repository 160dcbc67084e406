/*
 * Shows a resident's move-in or move-out inspection as a list of headers, lets the resident open a
 * header, batch-mark headers, or go on to sign and submit or view the stored signature. Loading
 * begins with an info request, run on activity creation and on pull-to-refresh, whose result picks
 * one path: a submitted inspection is fetched, followed by one attachment download per photo id;
 * an in-progress form is read from the local tables, or a template is downloaded when none is
 * stored; otherwise the empty label is shown. All paths fill the shared mInspectionForm, which
 * drives the adapter, header text and submit button, and each change is written back through the
 * four local tables. Background failures call cancel(true), so each task's onCancelled reports the
 * error or offers a certificate retry, and onStop cancels every running task.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionDetailTable;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionHeaderTable;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionPhotoTable;
import com.evremex.systems.rentcafe.resident.thompson.data.InspectionTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionAttachmentGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionTemplateGetWs;

import java.util.ArrayList;
import java.util.Locale;

public class InspectionHomeFragment extends Fragment
{
	// region > Members & Variables
	static final String FRAGMENT_NAME = "fragment_inspection_home";

	/**
	 * Each task is kept so that starting a new run of the same kind, or onStop, can cancel the one
	 * still running.
	 */
	private InspectionInfoGetTask mInfoGetTask;
	private InspectionTemplateGetTask mTemplateGetTask;
	private InspectionSubmittedGetTask mSubmittedGetTask;
	/**
	 * Reads mInspectionForm directly for its count and rows, so every place that replaces or edits
	 * the form calls notifyDataSetChanged on it.
	 */
	private InspectionListAdapter mListAdapter;
	/**
	 * Set from the info response and copied onto each form returned by the template and submitted
	 * requests.
	 */
	private Common.InspectionType mInspectionType;
	/**
	 * The single model for the list, header labels, submit button and local save; it stays null
	 * until a task or the local read assigns it.
	 */
	private InspectionForm mInspectionForm;

	private View mContentSection;
	private SwipeRefreshLayout mRefreshLayout;
	private BottomMenuBar mBottomMenuBar;
	private View mProgressBar;
	private TextView mErrorLabel;
	private TextView mEmptyLabel;
	private View mSelectAllButton;
	private Button mSubmitButton;
	/**
	 * Toggled by the select-all button. While true, tapping a row toggles that header's selection,
	 * and the submit button applies a batch value instead of going to signing.
	 */
	private boolean mIsInSelectionMode = false;
	/**
	 * Taken from the info response and copied onto the form just before the terms screen opens.
	 */
	private String mSignatureCustomNarrative = "";
	/**
	 * Server id of the inspection in progress, where 0 means none known. It is set from the info
	 * response, the stored form or the template, sent with the template request, and stamped onto
	 * the form on save when positive.
	 */
	private long mInProgressInspectionId=0;

	/**
	 * Holds one task per photo being downloaded for a submitted inspection. The progress bar is
	 * hidden only when this list empties, and onStop cancels everything still in it.
	 */
	private final ArrayList<InspectionAttachmentGetTask> mAttachmentGetTasks = new ArrayList<>();
	// endregion

	// region > Fragment Life Cycle
	public static InspectionHomeFragment newInstance()
	{
		return new InspectionHomeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_inspection_home, container, false);

		// Bottom menu bar
		mBottomMenuBar = view.findViewById(R.id.bmb_fragment_inspection_home);
		// The bar's action button is never used on this screen; the bar itself is later either
		// given the home narrative or hidden.
		mBottomMenuBar.getActionButton().setVisibility(View.GONE);

		// Content section
		mContentSection = view.findViewById(R.id.section_fragment_inspection_home_content);
		mProgressBar = view.findViewById(R.id.progressbar_fragment_inspection_home);
		mErrorLabel = view.findViewById(R.id.lbl_fragment_inspection_home_error);
		mEmptyLabel = view.findViewById(R.id.lbl_fragment_inspection_home_empty);

		// Swipe refresh layout
		mRefreshLayout = view.findViewById(R.id.refresh_fragment_inspection_home);
		// Pull-to-refresh reruns the whole info request. Once a stored or template form is shown,
		// the layout is disabled (see the info and template tasks), which ends pull-to-refresh for
		// that view.
		mRefreshLayout.setOnRefreshListener(this::getInspectionInfo);

		// Buttons
		mSubmitButton = view.findViewById(R.id.btn_fragment_inspection_home_submit);
		// mutate() gives this button its own drawable state, so the SRC_IN tint does not carry
		// over to other views that share the same background.
		mSubmitButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		if (Common.IS_QA)
		{
			mSubmitButton.setContentDescription(getString(R.string.acc_id_submit));
		}
		// The button stays clickable while dimmed to 0.4. updateSubmitButton raises the alpha once
		// the form is ready, and onSubmitButtonClicked explains by dialog what is still missing.
		mSubmitButton.setEnabled(true);
		mSubmitButton.setAlpha(0.4f);
		mSubmitButton.setOnClickListener(v -> onSubmitButtonClicked());
		mSelectAllButton = view.findViewById(R.id.btn_fragment_inspection_home_select_all);
		mSelectAllButton.setOnClickListener(v -> onSelectButtonClicked());

		// Recycler view
		mListAdapter = new InspectionListAdapter();
		RecyclerView recyclerView = view.findViewById(R.id.list_fragment_inspection_home);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setSmoothScrollbarEnabled(true);
		linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setVerticalScrollBarEnabled(true);
		recyclerView.setAdapter(mListAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Common.hideSoftKeyboard(getActivity());
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());

		// Starts the load chain described above; mInfoGetTask is replaced, and any earlier task
		// cancelled, through getInspectionInfo.
		getInspectionInfo();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Common.checkUserInactivity(getActivity());

		// A non-empty "bundle_key_fragment_title" argument overrides the default title; a missing,
		// null or empty value falls back to the inspection string.
		if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
		{
			Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
		}
		else
		{
			Common.setCustomTitle(getActivity(), getString(R.string.inspection));
		}

		Window window = getActivity().getWindow();
		// setStatusBarColor has an effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set on
		// the window.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(),R.color.background_dark_content));

		// Brings the label and alpha up to date when the user returns from another screen; it does
		// nothing while no form is loaded.
		updateSubmitButton();
	}

	@Override
	public void onStop()
	{
		// The try/catch keeps a failure while cancelling from skipping super.onStop.
		try
		{
			if (mInfoGetTask != null)
			{
				mInfoGetTask.cancel(true);
			}
			if (mTemplateGetTask != null)
			{
				mTemplateGetTask.cancel(true);
			}
			if (mSubmittedGetTask != null)
			{
				mSubmittedGetTask.cancel(true);
			}
			for (InspectionAttachmentGetTask task : mAttachmentGetTasks)
			{
				task.cancel(true);
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
		super.onStop();
	}
	// endregion

	// region > Private Methods
	private void getInspectionInfo()
	{
		// Cancelling the previous task means AsyncTask calls its onCancelled instead of its
		// onPostExecute.
		if (mInfoGetTask != null)
		{
			mInfoGetTask.cancel(true);
		}
		mInfoGetTask = new InspectionInfoGetTask();
		// THREAD_POOL_EXECUTOR lets this task run alongside the others rather than queuing behind
		// them on the default serial executor.
		mInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reports a failure in one of two ways depending on what the user already sees. If the content
	 * section was never shown (GONE), the error label takes its place with the message; otherwise
	 * the loaded content stays and the message appears as a long Snackbar. It returns early when
	 * the view is gone or the fragment is detached, because every step touches views.
	 */
	private void onAsyncTaskFailed(String errorMessage)
	{
		try
		{

			if (getView() == null || !isAdded())
			{
				return;
			}
			mRefreshLayout.setRefreshing(false);
			mProgressBar.setVisibility(View.GONE);
			if (mContentSection.getVisibility() == View.GONE)
			{
				mErrorLabel.setVisibility(View.VISIBLE);
				mErrorLabel.setText(errorMessage);
			}
			else
			{
				mErrorLabel.setVisibility(View.GONE);
				Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
	}

	/**
	 * Picks the title and subheader from the form's type and whether it has a submit date; for any
	 * other type, Unknown included, both labels are set empty. An unsubmitted move-in message
	 * includes the property name from the stored resident profile. Select-all is offered only
	 * while the form is unsubmitted.
	 */
	private void updateTableHeader()
	{
		if (getView() == null || mInspectionForm == null)
		{
			return;
		}
		String title = "";
		String detail = "";

		if (mInspectionForm.getType() == Common.InspectionType.MoveIn)
		{
			title = getString(R.string.inspection_title_move_in);
			if (mInspectionForm.getDateSubmitted() == null)
			{
				ResidentProfile profile = Common.getResidentProfile(getActivity());
				detail = getString(R.string.inspection_message_move_in, profile.getPropertyName());
			}
			else
			{
				detail = getString(R.string.inspection_message_move_in_submitted);
			}
		}
		else if (mInspectionForm.getType() == Common.InspectionType.MoveOut)
		{
			title = getString(R.string.inspection_title_move_out);
			if (mInspectionForm.getDateSubmitted() == null)
			{
				detail = getString(R.string.inspection_message_move_out);
			}
			else
			{
				detail = getString(R.string.inspection_message_move_out_submitted);
			}
		}

		TextView titleLabel = getView().findViewById(R.id.lbl_fragment_inspection_home_header);
		titleLabel.setText(title);
		TextView detailLabel = getView().findViewById(R.id.lbl_fragment_inspection_home_subheader);
		detailLabel.setText(detail);

		mSelectAllButton.setVisibility(mInspectionForm.getDateSubmitted() == null ? View.VISIBLE : View.GONE);
	}

	/**
	 * In selection mode the button reads as the batch action and is visible only while at least
	 * one header is selected; for example, with three headers and none selected it is GONE.
	 * Outside selection mode it is always visible: an unsubmitted form shows the sign-and-submit
	 * label, dimmed until every detail has a value, and a submitted form shows the
	 * review-signature label.
	 */
	private void updateSubmitButton()
	{
		if (getView() == null || !isAdded() || mInspectionForm == null)
		{
			return;
		}
		try
		{
			if (mIsInSelectionMode)
			{
				mSubmitButton.setAlpha(1.0f);
				mSubmitButton.setText(getString(R.string.inspection_batch));
				boolean isAnySelected = false;
				for (InspectionHeader header : mInspectionForm.getHeaders())
				{
					if (header.isSelected())
					{
						isAnySelected = true;
						break;
					}
				}
				mSubmitButton.setVisibility(isAnySelected ? View.VISIBLE : View.GONE);
			}
			else
			{
				if (mInspectionForm.getDateSubmitted() == null)
				{
					mSubmitButton.setAlpha(!areAllDetailsCompleted() ? 0.4f : 1.0f);
					mSubmitButton.setText(getString(R.string.inspection_sign_submit));
				}
				else
				{
					mSubmitButton.setAlpha(1.0f);
					mSubmitButton.setText(getString(R.string.inspection_review_signature));
				}
				mSubmitButton.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
	}

	/**
	 * Returns true only when every detail of every header has a non-empty value. A null form
	 * counts as complete, and if an exception is caught, the value reached so far is returned.
	 */
	private boolean areAllDetailsCompleted()
	{
		boolean isCompleted = true;
		try
		{
			if (mInspectionForm != null)
			{
				for (InspectionHeader header : mInspectionForm.getHeaders())
				{
					for (InspectionDetail detail : header.getDetails())
					{
						if (detail.getValue() == null || detail.getValue().length() == 0)
						{
							isCompleted = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
		return isCompleted;
	}

	/**
	 * Replaces the shared form with one edited elsewhere, then refreshes the rows, button and
	 * header and writes it to the local tables; a null form is ignored.
	 */
	void onInspectionFormUpdated(InspectionForm updatedForm)
	{
		if (updatedForm != null)
		{
			mInspectionForm = updatedForm;
			mListAdapter.notifyDataSetChanged();
			updateSubmitButton();
			updateTableHeader();
			saveInspectionForm();
		}
	}

	private void onSubmitButtonClicked()
	{
		// Batch path: the confirmation text switches to the overwrite variant as soon as any
		// selected header has a detail whose value is "0", because confirming writes "1" into
		// every detail of every selected header.
		if (mIsInSelectionMode)
		{
			String message = getString(R.string.inspection_batch_confirm);
			boolean isOverwrite = false;
			for (InspectionHeader header : mInspectionForm.getHeaders())
			{
				if (header.isSelected())
				{
					for (InspectionDetail detail : header.getDetails())
					{
						if (detail.getValue() != null && detail.getValue().length() > 0 && detail.getValue().equalsIgnoreCase("0"))
						{
							isOverwrite = true;
							break;
						}
					}
					if (isOverwrite)
					{
						message = getString(R.string.inspection_batch_confirm_overwrite);
						break;
					}
				}
			}
			Common.createWarningDialog(getActivity(), message, "", getString(R.string.yes), getString(android.R.string.cancel),
					(dialog, which) -> {
						for (InspectionHeader header : mInspectionForm.getHeaders())
						{
							if (header.isSelected())
							{
								for (InspectionDetail detail : header.getDetails())
								{
									detail.setValue("1");
								}
							}
						}
						// Leaves selection mode, which also clears every header's selection, and
						// then persists the batch values.
						onSelectButtonClicked();
						saveInspectionForm();
					},
					(dialog, which) -> dialog.dismiss());
		}
		else
		{

			// Unsubmitted path: the scan stops at the first problem it finds, either an empty
			// value or a "0" value lacking a note or at least one photo. Because it stops early,
			// the order of items decides which dialog appears. Example: header 1 has a "0" detail
			// with no note and header 2 has an empty detail; the scan stops at header 1, the
			// populated flag is still true, and the missing-note dialog is shown.
			if (mInspectionForm.getDateSubmitted() == null)
			{
				boolean areAllDetailsCompletedWithNote = true;
				boolean areAllDetailsPopulated = true;
				for (InspectionHeader header : mInspectionForm.getHeaders())
				{
					for (InspectionDetail detail : header.getDetails())
					{
						if (detail.getValue() == null || detail.getValue().length() == 0)
						{
							areAllDetailsPopulated = false;
							break;
						}
						else if (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0") && (
								detail.getNote() == null || detail.getNote()
										.length() == 0 || detail.getPhotos() == null || detail.getPhotos()
										.size() == 0))
						{
							areAllDetailsCompletedWithNote = false;
							break;
						}
					}
					if (!areAllDetailsCompletedWithNote || !areAllDetailsPopulated)
					{
						break;
					}
				}
				if (!areAllDetailsPopulated)
				{
					Common.createInformationDialog(getActivity(), getString(R.string.inspection_submit_unreviewed_items_title), getString(R.string.inspection_submit_unreviewed_items_message));
				}
				else if (!areAllDetailsCompletedWithNote)
				{
					Common.createInformationDialog(getActivity(), getString(R.string.inspection_submit_missing_note_title), getString(R.string.inspection_submit_missing_note_message));
				}
				else
				{
					// The signature narrative from the info response travels on the form to the
					// terms screen, which is added over the container and put on the back stack so
					// Back returns here.
					mInspectionForm.setCustomNarrative(mSignatureCustomNarrative);
					InspectionTermsFragment nextFragment = InspectionTermsFragment.newInstance(mInspectionForm);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.add(R.id.container_activity_blank_content, nextFragment, "fragment_inspection_terms");
					transaction.addToBackStack("fragment_inspection_terms");
					transaction.commit();
				}
			}
			else if (mInspectionForm.getSignatureImage() != null && mInspectionForm.getSignatureImage().length() > 0)
			{
				Photo signature = new Photo();
				signature.setCaption(getString(R.string.signature));
				signature.setPhotoUrl(null);
				signature.setEncodedPhotoString(mInspectionForm.getSignatureImage());
				signature.setIsNew(false);
				ArrayList<Photo> photos = new ArrayList<>();
				photos.add(signature);
				PhotoFragment nextFragment = PhotoFragment.newInstance(photos, 0);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(R.id.container_activity_blank_content, nextFragment, "bulletin_board_photo_fragment");
				transaction.addToBackStack("bulletin_board_photo_fragment");
				transaction.commit();
			}
		}
	}

	/**
	 * Only unsubmitted forms can enter selection mode. Every header is deselected both on entering
	 * and on leaving, so each batch starts from an empty selection; the rows then redraw to show
	 * or hide their check images.
	 */
	private void onSelectButtonClicked()
	{
		try
		{
			if (mInspectionForm.getDateSubmitted() == null)
			{
				for (InspectionHeader header : mInspectionForm.getHeaders())
				{
					header.setSelected(false);
				}
				mIsInSelectionMode = !mIsInSelectionMode;
				updateSubmitButton();

				mListAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
	}
	
	/**
	 * Reads the form stored under the profile's PmUserExResXRefId (parsed as a long), then
	 * rebuilds its children level by level. Headers are read by form id, details by header id and
	 * photos by detail id. Each list is cleared before it is filled, so the stored rows replace
	 * whatever the form object held. Each table is opened just for its query and closed right
	 * after it.
	 */
	private void getSavedInspectionForm()
	{
		ResidentProfile profile = Common.getResidentProfile(getActivity());
		InspectionTable inspectionTable = new InspectionTable(getActivity());
		inspectionTable.open();
		mInspectionForm = inspectionTable.getForm(Long.parseLong(profile.getPmUserExResXRefId()));
		// A stored form that was already submitted (kept when it was viewed) is not the one in
		// progress, so it counts as none.
		if (mInspectionForm != null && mInspectionForm.getDateSubmitted() != null)
			mInspectionForm = null;
		// Replaces the id taken from the info response; it becomes 0 when no usable stored form
		// exists.
		mInProgressInspectionId=mInspectionForm!=null?mInspectionForm.getInProgressInspectionId():0;
		inspectionTable.close();
		// Children are loaded only for a form with a positive id; otherwise the form is kept with
		// whatever lists it already had.
		if(mInspectionForm!=null && mInspectionForm.getFormId()>0)
		{

			InspectionHeaderTable inspectionHeaderTable = new InspectionHeaderTable(getActivity());
			inspectionHeaderTable.open();
			mInspectionForm.getHeaders().clear();
			mInspectionForm.getHeaders().addAll(inspectionHeaderTable.getHeaders(mInspectionForm.getFormId()));
			inspectionHeaderTable.close();
			for(InspectionHeader header:mInspectionForm.getHeaders())
			{
				InspectionDetailTable inspectionDetailTable= new InspectionDetailTable(getActivity());
				inspectionDetailTable.open();
				header.getDetails().clear();
				header.getDetails().addAll(inspectionDetailTable.getDetails(header.getHeaderId()));
				inspectionDetailTable.close();
				for(InspectionDetail detail:header.getDetails())
				{
					InspectionPhotoTable inspectionPhotoTable= new InspectionPhotoTable(getActivity());
					inspectionPhotoTable.open();
					detail.getPhotos().clear();
					detail.getPhotos().addAll(inspectionPhotoTable.getPhotos(detail.getDetailId()));
					inspectionPhotoTable.close();
				}
			}
		}
	}

	/**
	 * Writes the form top-down, in the same order getSavedInspectionForm reads it back: the form
	 * row under the profile key, then headers under the form id, details under each header id and
	 * photos under each detail id.
	 */
	private void saveInspectionForm()
	{
		ResidentProfile profile = Common.getResidentProfile(getActivity());

		// Makes sure the saved form carries the in-progress id even when the form came from a
		// source that lacked it.
		if(mInProgressInspectionId>0 && mInspectionForm!=null)
		{
			mInspectionForm.setInProgressInspectionId(mInProgressInspectionId);
		}
		InspectionTable inspectionTable = new InspectionTable(getActivity());
		inspectionTable.open();
		inspectionTable.insertForm(Long.parseLong(profile.getPmUserExResXRefId()),mInspectionForm);
		inspectionTable.close();
		// Child rows are written only when both the form and its header list are non-null.
		if(mInspectionForm!=null && mInspectionForm.getHeaders()!=null)
		{

			InspectionHeaderTable inspectionHeaderTable = new InspectionHeaderTable(getActivity());
			inspectionHeaderTable.open();
			inspectionHeaderTable.insertHeaders(mInspectionForm.getFormId(),mInspectionForm.getHeaders());
			inspectionHeaderTable.close();
			for(InspectionHeader header:mInspectionForm.getHeaders())
			{
				InspectionDetailTable inspectionDetailTable= new InspectionDetailTable(getActivity());
				inspectionDetailTable.open();
				inspectionDetailTable.insertDetails(header.getHeaderId(),header.getDetails());
				inspectionDetailTable.close();
				for(InspectionDetail detail:header.getDetails())
				{
					InspectionPhotoTable inspectionPhotoTable= new InspectionPhotoTable(getActivity());
					inspectionPhotoTable.open();
					inspectionPhotoTable.insertPhotos(detail.getDetailId(),detail.getPhotos());
					inspectionPhotoTable.close();
				}
			}
		}

	}
	// endregion

	// region > Inspection List Adapter
	private class InspectionListAdapter extends RecyclerView.Adapter<InspectionListAdapter.InspectionHeaderViewHolder>
	{
		@Override
		public int getItemCount()
		{
			// One row per header of the shared form.
			return mInspectionForm.getHeaders().size();
		}

		@NonNull
		@Override
		public InspectionHeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inspection_header, parent, false);
			return new InspectionHeaderViewHolder(contentView);
		}

		@Override
		public void onBindViewHolder(@NonNull final InspectionHeaderViewHolder viewHolder, final int position)
		{
			// The row's state comes from how many details have a non-empty value. None of a
			// non-empty list gives Start, some gives Resume, and all gives Completed. A header
			// with zero details matches the Completed case, since 0 equals its size of 0. Example:
			// 2 of 5 filled gives Resume in the tertiary color and a progress text built from 2
			// and 5.
			final InspectionHeader header = mInspectionForm.getHeaders().get(position);
			String buttonText = "";
			int buttonColor = 0;
			int completedDetails = 0;
			for (InspectionDetail detail : header.getDetails())
			{
				if (detail.getValue() != null && detail.getValue().length() > 0)
				{
					completedDetails++;
				}
			}

			if (completedDetails == 0 && header.getDetails() != null && header.getDetails().size() > 0)
			{
				buttonText = getString(R.string.start);
				buttonColor = ContextCompat.getColor(getActivity(), R.color.background_dark_content);
			}
			else if (completedDetails > 0 && completedDetails < header.getDetails().size())
			{
				buttonText = getString(R.string.resume);
				buttonColor = ContextCompat.getColor(getActivity(), R.color.tertiary);
			}
			else if (completedDetails == header.getDetails().size())
			{
				buttonText = getString(R.string.completed);
				buttonColor = ContextCompat.getColor(getActivity(), R.color.green);
			}
			viewHolder.getActionButton().setText(buttonText);
			viewHolder.updateActionButtonColor(buttonColor);
			// Locale.US keeps the row number in ASCII digits; position 2 gives the prefix "3. ".
			viewHolder.getTitleView().setText(String.format(Locale.US, "%d. %s", (position + 1), header.getHeaderTitle()));
			viewHolder.getDetailView().setText(getString(R.string.inspection_progress, completedDetails, header.getDetails().size()));
			viewHolder.getSelectImageView().setVisibility(mIsInSelectionMode ? View.VISIBLE : View.GONE);
			viewHolder.getSelectImageView().setImageDrawable(header.isSelected() ? ContextCompat.getDrawable(getContext(), R.drawable.ic_confirm_big) : null);

			// The click listener captures this bind's header and position. In selection mode a tap
			// flips the header's flag and redraws the check image, its tint and its border in
			// place; the border value passed is 0 when selected and 1 otherwise. After that the
			// submit button is recomputed. Outside selection mode a tap opens the detail screen
			// for this position, with this fragment registered as its target.
			viewHolder.getContentView().setOnClickListener(view -> {
				if (mIsInSelectionMode)
				{
					header.setSelected(!header.isSelected());
					viewHolder.getSelectImageView().setImageDrawable(header.isSelected() ? ContextCompat.getDrawable(getContext(), R.drawable.ic_confirm_big) : null);
					viewHolder.getSelectImageView().setColorFilter(header.isSelected() ? ContextCompat.getColor(getActivity(), R.color.c_light_x3) : 0);
					Common.updateDrawableBorderColor(viewHolder.getSelectImageView(), header.isSelected() ? 0 : 1, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
					updateSubmitButton();
				}
				else
				{
					InspectionDetailFragment nextFragment = InspectionDetailFragment.newInstance(mInspectionForm, position);
					nextFragment.setTargetFragment(InspectionHomeFragment.this, 0);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.add(R.id.container_activity_blank_content, nextFragment, "fragment_inspection_detail");
					transaction.addToBackStack("fragment_inspection_detail");
					transaction.commit();
				}
			});
		}

		/**
		 * Caches the row's views. The constructor applies the default action background color and
		 * a border value of 1, which onBindViewHolder and the click handler then adjust.
		 */
		class InspectionHeaderViewHolder extends RecyclerView.ViewHolder
		{
			private final View mContentView;
			private final TextView mTitle;
			private final TextView mDetail;
			private final TextView mActionButton;
			private final ImageView mSelectImageView;

			View getContentView()
			{
				return mContentView;
			}

			ImageView getSelectImageView()
			{
				return mSelectImageView;
			}

			TextView getActionButton()
			{
				return mActionButton;
			}

			TextView getTitleView()
			{
				return mTitle;
			}

			TextView getDetailView()
			{
				return mDetail;
			}

			void updateActionButtonColor(int color)
			{
				Common.updateDrawableBackgroundColor(mActionButton, color);
			}

			InspectionHeaderViewHolder(final View contentView)
			{
				super(contentView);
				mContentView = contentView;
				mTitle = contentView.findViewById(R.id.lbl_list_item_inspection_header_title);
				mDetail = contentView.findViewById(R.id.lbl_list_item_inspection_header_detail);
				if (Common.IS_QA)
				{
					mTitle.setContentDescription(getString(R.string.acc_id_general_list_cell_title));
					mDetail.setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
				}
				mActionButton = contentView.findViewById(R.id.btn_list_item_inspection_header_action);
				Common.updateDrawableBackgroundColor(mActionButton, ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
				mSelectImageView = contentView.findViewById(R.id.btn_list_item_inspection_header_select);
				Common.updateDrawableBorderColor(mSelectImageView, 1, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
			}
		}
	}
	// endregion

	// region > Inspection Info Get Task
	private class InspectionInfoGetTask extends AsyncTask<Void, Void, Void>
	{
		private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();

		@Override
		protected void onPreExecute()
		{
			try
			{
				// During a pull-refresh the layout shows its own spinner and the current content
				// stays visible; only a fresh load swaps the content for the progress bar.
				if (getView() != null && !mRefreshLayout.isRefreshing())
				{
					mContentSection.setVisibility(View.GONE);
					mEmptyLabel.setVisibility(View.GONE);
					mErrorLabel.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{e.printStackTrace();
			}
	
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			try
			{
				// The web service object keeps both the result and any error state, and
				// onPostExecute and onCancelled read them back.
				mWebService.getInspectionFormInfo(getActivity());
			}
			catch (RentCafeResidentException rce)
			{
				mWebService.setErrorMessage(rce.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException rcce)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{

			try
			{
				if (getView() == null)
				{
					return;
				}
				mRefreshLayout.setRefreshing(false);
				// This file never sets TIMEOUT_ERROR itself; that code can only come from the
				// service, and it logs the user out.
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
					
					// Stored before the branch so that the template request and the terms screen
					// can use them later.
					mInProgressInspectionId=mWebService.getInProgressInspectionId();
					mSignatureCustomNarrative = mWebService.getSignatureCustomNarrative();

					String customNarrative = mWebService.getHomeCustomNarrative();
					if (customNarrative != null && customNarrative.length() > 0)
					{
						mBottomMenuBar.setNarrativeText(customNarrative);
						mBottomMenuBar.showNarrativeDialog();
					}
					else
					{
						mBottomMenuBar.setVisibility(View.GONE);
					}


					// && binds tighter than ||, so the second branch is taken for a positive
					// in-progress id even with an Unknown type, or for a known type with property
					// or company setup. Example: type Unknown, in-progress flag set, id 5 gives
					// the stored or template path; the same type with only setup flags gives the
					// empty label. Submitted inspections are checked first and need a known type.
					mInspectionType = mWebService.getFormType();
					if (mInspectionType != Common.InspectionType.Unknown && (mWebService.hasSubmittedProperty() || mWebService.hasSubmittedCompany()))
					{
						if (mSubmittedGetTask != null)
						{
							mSubmittedGetTask.cancel(true);
						}
						mSubmittedGetTask = new InspectionSubmittedGetTask();
						mSubmittedGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else if((mWebService.hasInProgressInspection() && mWebService.getInProgressInspectionId()>0)|| mInspectionType != Common.InspectionType.Unknown && (mWebService.hasPropertySetup() || mWebService.hasCompanySetup()))
					{
						// A form in progress saved on the phone wins when it has at least one
						// header. Only an absent or header-less one triggers a template download.
						getSavedInspectionForm();
						if(mInspectionForm==null || mInspectionForm.getHeaders().size()==0)
						{
							if (mTemplateGetTask != null)
							{
								mTemplateGetTask.cancel(true);
							}
							mTemplateGetTask = new InspectionTemplateGetTask();
							mTemplateGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
						{
							// A usable stored form is shown straight away, and pull-to-refresh is
							// disabled from here on.
							mContentSection.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.GONE);
							mErrorLabel.setVisibility(View.GONE);
							mEmptyLabel.setVisibility(View.GONE);
							mRefreshLayout.setEnabled(false);
							mListAdapter.notifyDataSetChanged();
							updateTableHeader();
							updateSubmitButton();
						}
					}
					else
					{
						// No submitted inspection, no form in progress and no setup, so only the
						// empty label is shown.
						mContentSection.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.GONE);
						mErrorLabel.setVisibility(View.GONE);
						mEmptyLabel.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
				// Any exception while updating the UI is logged and shown as the general error.
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled()
		{

			try
			{
				// Only CERTIFICATE_ERROR gets a retry dialog, whose callback starts a fresh info
				// task. Every other cancellation, including one that recorded a message, shows the
				// general error string.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
				{
					Common.getInvalidCertificateAlertDialog(getActivity(),
							() -> {
								mInfoGetTask = new InspectionInfoGetTask();
								mInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}).show();
				}
				else
				{
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
		}
	}
	// endregion

	// region > Inspection Template Get Task
	private class InspectionTemplateGetTask extends AsyncTask<Void, Void, Void>
	{
		private final InspectionTemplateGetWs mWebService = new InspectionTemplateGetWs();

		@Override
		protected void onPreExecute()
		{

			try
			{
				if (getView() != null && !mRefreshLayout.isRefreshing())
				{
					mContentSection.setVisibility(View.GONE);
					mEmptyLabel.setVisibility(View.GONE);
					mErrorLabel.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{e.printStackTrace();
			}
	
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			try
			{
				// Sends the known in-progress id, or 0 when none is known at this point.
				mWebService.getInspectionTemplate(getActivity(), mInProgressInspectionId);
			}
			catch (RentCafeResidentException rce)
			{
				mWebService.setErrorMessage(rce.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException rcce)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{

			try
			{
				if (getView() == null)
				{
					return;
				}
				mRefreshLayout.setRefreshing(false);
				mProgressBar.setVisibility(View.GONE);
				mErrorLabel.setVisibility(View.GONE);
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
					mInspectionForm = mWebService.getInspectionForm();
					if (mInspectionForm != null)
					{
						mInspectionForm.setType(mInspectionType);
						// The template's in-progress id is used only when neither the info
						// response nor a stored form supplied one.
						if(mInProgressInspectionId<=0)
						{
							mInProgressInspectionId = mInspectionForm.getInProgressInspectionId();
						}
					}
					// A null form or one with no headers shows the empty label instead of the
					// list.
					boolean isEmpty = mInspectionForm == null || mInspectionForm.getHeaders() == null || mInspectionForm.getHeaders().size() == 0;
					mContentSection.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
					mEmptyLabel.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
					mErrorLabel.setVisibility(View.GONE);
					updateTableHeader();
					updateSubmitButton();
					// Saving right away means the next info load finds this form locally and skips
					// the template download, as long as it has at least one header.
					saveInspectionForm();
					mListAdapter.notifyDataSetChanged();
					mRefreshLayout.setEnabled(false);
				}
				if (mListAdapter != null)
				{
					mListAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled()
		{

			try
			{
				// Same rule as the info task: a certificate error offers a retry that starts a new
				// template task, and anything else shows the general error.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
				{
					Common.getInvalidCertificateAlertDialog(getActivity(),
															() -> {
																mTemplateGetTask = new InspectionTemplateGetTask();
																mTemplateGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
															}).show();
				}
				else
				{
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
		}
	}
	// endregion

	// region > Inspection Submitted Get Task
	private class InspectionSubmittedGetTask extends AsyncTask<Void, Void, Void>
	{
		private final InspectionGetWs mWebService = new InspectionGetWs();

		@Override
		protected void onPreExecute()
		{

			try
			{
				if (getView() != null && !mRefreshLayout.isRefreshing())
				{
					mContentSection.setVisibility(View.GONE);
					mEmptyLabel.setVisibility(View.GONE);
					mErrorLabel.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{e.printStackTrace();
			}
	
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			try
			{
				// Asks for the submitted inspection of the type reported by the info request.
				mWebService.getSubmittedInspection(getActivity(), mInspectionType);
			}
			catch (RentCafeResidentException rce)
			{
				mWebService.setErrorMessage(rce.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException rcce)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{

			try
			{
				if (getView() == null)
				{
					return;
				}
				mRefreshLayout.setRefreshing(false);
				mErrorLabel.setVisibility(View.GONE);
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
				{
					mProgressBar.setVisibility(View.GONE);
					Common.timeoutLogout(getActivity());
				}
				else if (mWebService.getErrorMessage().length() > 0)
				{
					mProgressBar.setVisibility(View.GONE);
					onAsyncTaskFailed(mWebService.getErrorMessage());
				}
				else
				{
					mInspectionForm = mWebService.getInspectionForm();
					if (mInspectionForm != null)
						mInspectionForm.setType(mInspectionType);
					boolean isEmpty = mInspectionForm == null || mInspectionForm.getHeaders() == null || mInspectionForm.getHeaders().size() == 0;
					mContentSection.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
					mEmptyLabel.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
					mErrorLabel.setVisibility(View.GONE);
					mListAdapter.notifyDataSetChanged();
					updateTableHeader();
					updateSubmitButton();
					saveInspectionForm();
					// The list is reset before this run's downloads are queued, so its size counts
					// only these tasks; earlier tasks are dropped from the list without being
					// cancelled here.
					mAttachmentGetTasks.clear();
					// An empty form iterates an empty list, so no download starts.
					for (InspectionHeader header : isEmpty ? new ArrayList<InspectionHeader>() : mInspectionForm.getHeaders())
					{
						for (InspectionDetail detail : header.getDetails())
						{
							for (String photoId : detail.getPhotoIds())
							{
								photoId = photoId.trim();
								// Only ids that trim to a positive number start a download. A
								// non-numeric id makes Long.parseLong throw NumberFormatException,
								// which the outer catch turns into the general error.
								if (photoId != null && photoId.length() > 0 && Long.parseLong(photoId) > 0)
								{
									// Each download is tied to its detail id, and the result is
									// attached to that detail when it arrives.
									InspectionAttachmentGetTask attachmentGetTask = new InspectionAttachmentGetTask(photoId, 0, detail.getDetailId(), false);
									mAttachmentGetTasks.add(attachmentGetTask);
									attachmentGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					}
					// With downloads pending, the progress bar stays until the last one finishes
					// in InspectionAttachmentGetTask; with none, it is hidden now.
					if (mAttachmentGetTasks.size() == 0)
					{
						mProgressBar.setVisibility(View.GONE);
					}
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				// Certificate errors get the same retry dialog as the other tasks; anything else
				// shows the general error.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
				{
					Common.getInvalidCertificateAlertDialog(getActivity(),
															() -> {
																mSubmittedGetTask = new InspectionSubmittedGetTask();
																mSubmittedGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
															}).show();
				}
				else
				{
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
		}
	}
	// endregion

	// region > Inspection Attachment Get Task
	private class InspectionAttachmentGetTask extends AsyncTask<Void, Void, Void>
	{
		private final InspectionAttachmentGetWs mWebService = new InspectionAttachmentGetWs();
		private final String mAttachmentId;
		private final long mFormId;
		private final long mDetailId;
		private final boolean mIsSignature;

		InspectionAttachmentGetTask(final String attachmentId, final long formId, final long detailId, final boolean isSignature)
		{
			mAttachmentId = attachmentId;
			mFormId = formId;
			mDetailId = detailId;
			mIsSignature = isSignature;
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			try
			{
				// The id was already checked as positive when this task was queued; it is parsed
				// again here for the request.
				long id = Long.parseLong(mAttachmentId);
				mWebService.getInspectionAttachment(getActivity(), id);
			}
			catch (RentCafeResidentException rce)
			{
				mWebService.setErrorMessage(rce.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException rcce)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{

			try
			{
				if (getView() == null)
				{
					return;
				}
				mRefreshLayout.setRefreshing(false);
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
					// Appends the downloaded photo to the first detail whose id matches and stops
					// at that match; if no detail matches, the photo is dropped.
					boolean isDone = false;
					for (InspectionHeader header : mInspectionForm.getHeaders())
					{
						for (InspectionDetail detail : header.getDetails())
						{
							if (detail.getDetailId() == mDetailId)
							{
								detail.getPhotos().add(mWebService.getAttachmentData());
								isDone = true;
								break;
							}
						}
						if (isDone)
						{
							break;
						}
					}
					// Each successful download removes its own task. When the last one is removed,
					// the progress bar is hidden and the list is shown and refreshed with all the
					// added photos.
					mAttachmentGetTasks.remove(this);
					if (mAttachmentGetTasks.size() == 0)
					{
						mProgressBar.setVisibility(View.GONE);
						mContentSection.setVisibility(View.VISIBLE);
						mEmptyLabel.setVisibility(View.GONE);
						mErrorLabel.setVisibility(View.GONE);
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled()
		{

			try
			{
				// Unlike the other tasks, there is no certificate retry here; every cancellation,
				// including the ones from onStop, shows the general error.
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
		}
	}
	// endregion
}
