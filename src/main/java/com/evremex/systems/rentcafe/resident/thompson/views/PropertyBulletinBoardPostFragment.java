/*
 * Shows one bulletin board post and its comments in a list and lets the resident reply to it.
 * Arguments supply the post, a categories map and a flag to open the reply field at once. When the
 * host is a CommonActivity, onCreateView takes over its bottom bar, giving the action button a
 * reply icon, and registers a web-service listener. A reply goes from sendReply to CommentSetTask
 * to the web service; on success the task asks the activity to refresh its web data. When a
 * "BulletinBoard" bundle reaches onDataLoaded, mPost is swapped for the post with the same id and
 * the list is redrawn, with the post at position 0 and comment i at position i + 1.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardComment;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardMessage;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.thompson.webservices.BulletinBoardCommentSetWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Also acts as the host's action-button listener, so pressing the bottom bar's action button opens
 * the reply field through onActionButtonPressed.
 */
public class PropertyBulletinBoardPostFragment extends Fragment implements CommonActivity.ActionButtonListener {

	/**
	 * Argument key for the serialized BulletinBoardPost to show; if it is absent or null, onCreate
	 * triggers the host's back handling.
	 */
	static final String BUNDLE_KEY_BULLETIN_BOARD_POST = "bundle_key_bulletin_board_post";
	/**
	 * Argument key for the categories map; this fragment only forwards the map to
	 * PropertyBulletinBoardPostNewFragment.
	 */
	static final String BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES = "bundle_key_bulletin_board_categories";
	/**
	 * Argument key for a boolean; when true, onResume opens the reply field once.
	 */
	static final String BUNDLE_KEY_INITIATE_REPLY = "bundle_key_bb_initiate_reply";

	private BottomMenuBar mBottomMenu;
	/**
	 * The post shown by the adapter, which reads it on every bind and count, so replacing it in
	 * onDataLoaded changes what the list shows.
	 */
	private BulletinBoardPost mPost = null;
	private LinearLayout mInputSection;
	private EditText mInputField;

	/**
	 * Never null once onCreate has run, because a missing map is replaced by an empty one.
	 */
	private HashMap<String, String> mCategories;

	protected RecyclerView mRecyclerView;
	private BoardAdapter mPropertyBulletinBoardListAdapter;
	/**
	 * Cleared in onResume after the first use, so a later resume does not reopen the reply field.
	 */
	private boolean mStartWithReply = false;

	/**
	 * Reads the arguments before any view exists; the adapter is created here so that onCreateView
	 * can attach it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mPost = null;

		mPropertyBulletinBoardListAdapter = new BoardAdapter();

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(BUNDLE_KEY_INITIATE_REPLY)) {
				mStartWithReply = args.getBoolean(BUNDLE_KEY_INITIATE_REPLY);
			}
			if (args.containsKey(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES)) {
				// Unchecked cast of the serialized map, which is stored under the same key when
				// the edit path forwards it.
				mCategories = (HashMap<String, String>) args.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES);
			}
			if (args.containsKey(BUNDLE_KEY_BULLETIN_BOARD_POST)) {
				mPost = (BulletinBoardPost) args.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_POST);
			}
		}

		// Ensures the map forwarded to PropertyBulletinBoardPostNewFragment is never null.
		if (mCategories == null) {
			mCategories = new HashMap<>();
		}

		// With no post there is nothing to show, so the host's back handling is invoked.
		if (mPost == null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Inflates the layout, sets up the reply input and its send button, and attaches the adapter
	 * to the RecyclerView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);

		// mBottomMenu is assigned only here, and only when the host is a CommonActivity.
		if (getActivity() instanceof CommonActivity) {
			final CommonActivity activity = ((CommonActivity) getActivity());
			mBottomMenu = activity.getBottomMenuBar();
			// Registered here and removed in the back-press listener below or when the view is
			// destroyed.
			activity.addWebServiceListener(mDataChangedListener);
			// The action button carries a reply icon while this screen is shown; the back-press
			// listener restores the add icon and its description.
			mBottomMenu.getActionButton().setImageResource(R.drawable.ic_reply);
			mBottomMenu.getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_reply : R.string.property_bb_reply));
			// Hides the activity's view pager while the post is shown; both the pager and the
			// bottom bar are made visible again on back press.
			activity.setViewPagerVisibility(View.GONE);

			// Undoes everything set up above: shows the bottom bar and action button, shows the
			// pager, unregisters the data listener and hides the keyboard.
			activity.addOnBackPressedListener(() -> {
				mBottomMenu.showActionButton();
				mBottomMenu.setVisibility(View.VISIBLE);
				activity.setViewPagerVisibility(View.VISIBLE);
				activity.removeWebserviceListener(mDataChangedListener);
				Common.hideSoftKeyboard(activity);
				mBottomMenu.getActionButton().setImageResource(R.drawable.ic_add);
				mBottomMenu.getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_new : R.string.property_bb_new_acc));
				return true;
			});
		}

		mInputSection = (LinearLayout) view.findViewById(R.id.section_fragment_bulletin_board_post_new_comment);
		mInputField = (EditText) view.findViewById(R.id.txt_fragment_bulletin_board_post_new_comment);
		// Handles the keyboard's Send action only; other editor actions are ignored, and returning
		// false leaves the event unconsumed.
		mInputField.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_SEND) {
				// The text is trimmed first, so input of only spaces, such as "   ", closes the
				// field instead of sending.
				if (mInputField.getText().toString().trim().length() != 0) {
					sendReply();
				} else {
					hideReplyField();
					mBottomMenu.showActionButton();
					mBottomMenu.setVisibility(View.VISIBLE);
				}
			}
			return false;
		});

		ImageView sendButton = (ImageView) view.findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send);
		if (Common.IS_QA) {
			sendButton.setContentDescription(getString(R.string.acc_id_bulletin_board_reply_send));
		}
		sendButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
		// Same rule as the keyboard Send action: non-blank text is sent, blank text just closes
		// the field and brings back the bottom bar.
		sendButton.setOnClickListener(v -> {
			if (mInputField.getText().toString().trim().length() != 0) {
				sendReply();
			} else {
				hideReplyField();
				mBottomMenu.showActionButton();
				mBottomMenu.setVisibility(View.VISIBLE);
			}
		});

		// Set RecyclerView and Adapter
		mRecyclerView = (RecyclerView) view.findViewById(R.id.container_fragment_bulletin_board_content);
		// A vertical list in which the post row comes first and the comment rows follow in list
		// order.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mPropertyBulletinBoardListAdapter);

		return view;
	}

	/**
	 * Receives data bundles from the host activity while registered between onCreateView and back
	 * press or onDestroyView.
	 */
	private final CommonActivity.WebServiceListener mDataChangedListener = new CommonActivity.WebServiceListener() {
		@Override
		public void onDataLoaded(Bundle data) {

			// Only a "BulletinBoard" bundle with a non-null "posts" list can replace mPost; any
			// other bundle still redraws the list below.
			if (data != null && data.containsKey("type") && data.getString("type") != null
					&& data.getString("type").equals("BulletinBoard")
					&& data.containsKey("posts")
					&& data.getSerializable("posts") != null) {
				ArrayList<BulletinBoardPost> posts = (ArrayList<BulletinBoardPost>) data.getSerializable("posts");
				if (posts != null) {
					// Update mPost to new object with same id
					for (BulletinBoardPost p : posts) {
						// Ids are compared with ==; if no post in the list has the current id,
						// mPost keeps its old value.
						if (p.getPostId() == mPost.getPostId()) {
							mPost = p;
							break;
						}
					}
				}
			}

			// Scrolls to the last row, which is the newest comment in list order; with 3 comments
			// the count is 4 and the scroll goes to position 3.
			mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
			// If the post has no comments, the count is 1 and the scroll goes to position 0, the
			// post itself.
			mRecyclerView.getLayoutManager().scrollToPosition(mPropertyBulletinBoardListAdapter.getItemCount() - 1);
		}
	};

	/**
	 * Unregisters the listener so it is not called after the views it touches are gone; the
	 * back-press listener also removes it.
	 */
	@Override
	public void onDestroyView() {
		if (getActivity() instanceof CommonActivity) {
			((CommonActivity) getActivity()).removeWebserviceListener(mDataChangedListener);
		}
		super.onDestroyView();
	}

	/**
	 * Runs the user inactivity check and logs a content view under this class's simple name.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.checkUserInactivity(getActivity());

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opening the field here, rather than in onCreate, means the views and bottom bar from
		// onCreateView already exist.
		if (mStartWithReply) {
			// Open the reply field once when requested through the arguments
			showReplyField();
			mStartWithReply = false;
		}
	}

	/**
	 * Every menu item except action_hidden is hidden while this screen is shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); ++i) {
			menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_hidden);
		}
	}

	/**
	 * Two row types from getItemViewType: type 0 is the post at position 0 and type 1 is a comment
	 * at any later position.
	 */
	protected class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each view type inflates its own layout into the matching holder class.
			switch (viewType) {
				case 0: {
					LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_post, parent, false);
					return new BoardPost(linearLayout);
				}
				case 1: {
					LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_comment, parent, false);
					return new BoardComment(linearLayout);
				}
			}

			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			switch (holder.getItemViewType()) {
				case 0:
					BoardPost postHolder = (BoardPost) holder;
					final BulletinBoardPost data = mPost;

					// Builds initials from the first and last space-separated parts, for example
					// "Ann Marie Lee" gives "AL" and "Ann" gives "A"; empty parts from repeated
					// spaces add no letter.
					String[] names = data.getPosterName().trim().split(" ");
					String initials = "";
					if (names.length >= 2) {
						String firstChar = "";
						String secondChar = "";

						String first = names[0].trim();
						String last = names[names.length - 1].trim();

						if (first.length() > 0) {
							firstChar = Character.toString(first.charAt(0));
						}

						if (last.length() > 0) {
							secondChar = Character.toString(last.charAt(0));
						}

						initials = firstChar + secondChar;
					} else if (names.length >= 1) {
						initials = names[0].trim();
						if (initials.length() > 0) {
							initials = Character.toString(initials.charAt(0));
						}
					}

					// A post without a created date is shown with the current date.
					Date date;
					if (data.getCreatedDate() != null) {
						date = data.getCreatedDate().getTime();
					} else {
						date = new Date();
					}

					postHolder.lblInitials.setText(initials.toUpperCase());
					postHolder.lblName.setText(data.getPosterName());
					postHolder.lblMessage.setText(data.getMessage());
					// Uses the default locale's FULL date style, which includes the weekday.
					postHolder.lblDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));

					String replyCountMessage;
					// The plural string is used only for more than one comment; 0 and 1 both use
					// the singular string, with the count passed as its argument.
					if (data.getComments().size() > 1) {
						replyCountMessage = getString(R.string.property_bb_comments, data.getComments().size());
					} else {
						replyCountMessage = getString(R.string.property_bb_comments_singular, data.getComments().size());
					}
					postHolder.lblReplyCount.setText(replyCountMessage);

					// Display message button if allowed and approved
					postHolder.messageButton.setVisibility(data.getStatus() == Common.BulletinBoardStatus.APPROVED && data.isAllowDirectMessage() ? View.VISIBLE : View.GONE);
					postHolder.messageButton.setOnClickListener(v -> {
						if (data.getStatus() == Common.BulletinBoardStatus.APPROVED && data.isAllowDirectMessage()) {
							BulletinBoardMessage message = new BulletinBoardMessage();
							message.setAuthorFirstName(data.getPosterName());
							message.setAuthorPmUserExIdEncrypted(data.getPosterPmUserExIdEncrypted());
							// From HomeActivity, BlankActivity is started with the message
							// fragment's name, a title and a nested bundle carrying the message;
							// otherwise the message fragment replaces this one in the same
							// container and is pushed onto the back stack.
							if (getActivity() instanceof HomeActivity) {
								Bundle b = new Bundle();
								b.putSerializable("bundle_key_bulletin_board_message", message);

								Bundle args = new Bundle();
								args.putString("bundle_key_start_with_fragment_name", PropertyBulletinBoardMessageFragment.class.getCanonicalName());
								args.putString("bundle_key_fragment_title", getContext().getString(R.string.property_bb_message_title, data.getPosterName()));
								args.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
								args.putParcelable("bundle_key_start_fragment_with_args", b);

								Intent intent = new Intent(getActivity(), BlankActivity.class);
								intent.putExtras(args);

								startActivity(intent);
							} else {
								// Create new Fragment to be placed in the activity layout
								Fragment propertyBulletinBoardMessageFragment = PropertyBulletinBoardMessageFragment.newInstance(message);
								// Passes on this fragment's own target fragment, not this
								// fragment.
								propertyBulletinBoardMessageFragment.setTargetFragment(getTargetFragment(), 0);

								// Replace whatever is in the fragment container with this fragment
								// and add the transaction to the back stack so the user can navigate back
								FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
								transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
								transaction.replace(R.id.container_activity_common_content, propertyBulletinBoardMessageFragment);
								transaction.addToBackStack(null);

								transaction.commit();
							}
						}
					});

					// In QA builds the labels get content descriptions built from the row
					// position.
					if (Common.IS_QA) {
						postHolder.lblName.setContentDescription(getString(R.string.acc_id_bulletin_board_name, position));
						postHolder.lblDate.setContentDescription(getString(R.string.acc_id_bulletin_board_date, position));
						postHolder.lblMessage.setContentDescription(getString(R.string.acc_id_bulletin_board_message, position));
						postHolder.lblReplyCount.setContentDescription(getString(R.string.acc_id_bulletin_board_comments, position));
					}

					// Collects the photo URLs; every bind gives the pager a new ImageSwiperAdapter
					// when there is at least one photo.
					ArrayList<String> images = new ArrayList<>();
					for (Photo i : data.getPhotos()) {
						images.add(i.getPhotoUrl());
					}
					// There are images; set adapter
					if (images.size() > 0) {
						postHolder.photoSection.setVisibility(View.VISIBLE);

						ImageSwiperAdapter adapter = new ImageSwiperAdapter(images, getString(R.string.property_bb_photo));
						postHolder.photoSection.setAdapter(adapter);
						// Gives the swiper adapter a reference to this fragment.
						adapter.setFragment(PropertyBulletinBoardPostFragment.this);
					} else {
						// No images; hide image section
						postHolder.photoSection.setVisibility(View.GONE);
					}

					// The click has an effect only when the post's status is DELETED_BY_MODERATOR.
					postHolder.editButton.setOnClickListener(v -> {
						if (data.getStatus() == Common.BulletinBoardStatus.DELETED_BY_MODERATOR) {
							if (getActivity() instanceof HomeActivity) {
								// On the HomeActivity path only the categories and a false reply
								// flag travel in the arguments; the other path also passes the
								// post to newInstance.
								Bundle b = new Bundle();
								b.putSerializable(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES, mCategories);
								b.putBoolean(BUNDLE_KEY_INITIATE_REPLY, false);

								Bundle args = new Bundle();
								args.putInt("bundle_key_common_activity_type", 2);
								args.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
								args.putParcelable("bundle_straight_to_fragment_args", b);

								// Opens the new-post screen through HomeActivity's menu handling,
								// as if a menu link had been chosen.
								CustomNavigationView.GridLink option = new CustomNavigationView.GridLink(getString(R.string.property_bb_new), CommonActivity.class, args, null, "");
								((HomeActivity) getActivity()).onMenuItemClicked(option);
							} else {
								// Create new Fragment to be placed in the activity layout
								Fragment propertyBulletinBoardPostNewFragment = PropertyBulletinBoardPostNewFragment.newInstance(data, mCategories);
								// Passes on this fragment's own target fragment, as the message
								// path does.
								propertyBulletinBoardPostNewFragment.setTargetFragment(getTargetFragment(), 0);

								// Replace whatever is in the fragment container with this fragment
								// and add the transaction to the backs stack so the user can navigate back
								FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
								transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
								transaction.replace(R.id.container_activity_common_content, propertyBulletinBoardPostNewFragment);
								transaction.addToBackStack(null);

								transaction.commit();
							}
						}
					});

					// Runs last because for pending and moderator-deleted posts it hides the
					// message button whose visibility was set above.
					postHolder.updateWithStatus(data.getStatus());
					break;
				case 1:
					BoardComment commentHolder = (BoardComment) holder;
					// Position 0 is the post, so comment i sits at position i + 1; for example
					// position 3 shows comment index 2.
					final BulletinBoardComment commentData = mPost.getComments().get(position - 1);

					String[] namesComment = commentData.getCommenterName().trim().split(" ");
					String initialsComment = "";

					// Takes the first letters of the first and last parts, for example "Bo Chan"
					// gives "BC"; unlike the post row, these initials are not upper-cased.
					if (namesComment.length >= 2) {
						// First letters of the first and last names
						initialsComment = namesComment[0].charAt(0) + String.valueOf(namesComment[namesComment.length - 1].charAt(0));
					} else if (namesComment.length > 0) {
						if (namesComment[0] != null && namesComment[0].length() > 0) {
							initialsComment = namesComment[0].substring(0, 1);
						}
					}

					// Prefixes the localized long date pattern with "EEEE", so the full weekday
					// name appears before the date.
					String commentDateMask = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());

					commentHolder.lblInitials.setText(initialsComment);
					commentHolder.lblName.setText(commentData.getCommenterName());
					commentHolder.lblMessage.setText(commentData.getMessage());
					commentHolder.lblDate.setText(Formatter.fromCalendarToString(commentData.getCreatedDate(), commentDateMask));
					// The pending label is shown only for comments awaiting approval.
					commentHolder.setPending(commentData.getStatus() == Common.BulletinBoardStatus.PENDING_APPROVAL);

					// Display message button if allowed and approved
					commentHolder.messageButton.setVisibility(commentData.getStatus() == Common.BulletinBoardStatus.APPROVED && commentData.isAllowDirectMessage() ? View.VISIBLE : View.GONE);
					commentHolder.messageButton.setOnClickListener(v -> {
						if (commentData.getStatus() == Common.BulletinBoardStatus.APPROVED && commentData.isAllowDirectMessage()) {
							BulletinBoardMessage message = new BulletinBoardMessage();
							message.setAuthorFirstName(commentData.getCommenterName());
							message.setAuthorPmUserExIdEncrypted(commentData.getCommenterPmUserExIdEncrypted());
							// Same two navigation paths as the post row, using the commenter's
							// name and id.
							if (getActivity() instanceof HomeActivity) {
								Bundle b = new Bundle();
								b.putSerializable("bundle_key_bulletin_board_message", message);

								Bundle args = new Bundle();
								args.putString("bundle_key_start_with_fragment_name", PropertyBulletinBoardMessageFragment.class.getCanonicalName());
								args.putString("bundle_key_fragment_title", getContext().getString(R.string.property_bb_message_title, commentData.getCommenterName()));
								args.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
								args.putParcelable("bundle_key_start_fragment_with_args", b);

								Intent intent = new Intent(getActivity(), BlankActivity.class);
								intent.putExtras(args);

								startActivity(intent);
							} else {
								// Create new Fragment to be placed in the activity layout
								Fragment propertyBulletinBoardMessageFragment = PropertyBulletinBoardMessageFragment.newInstance(message);
								propertyBulletinBoardMessageFragment.setTargetFragment(getTargetFragment(), 0);

								// Replace whatever is in the fragment container with this fragment
								// and add the transaction to the back stack so the user can navigate back
								FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
								transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
								transaction.replace(R.id.container_activity_common_content, propertyBulletinBoardMessageFragment);
								transaction.addToBackStack(null);

								transaction.commit();
							}
						}
					});

					if (Common.IS_QA) {
						// In QA builds the comment's content descriptions are formatted with its
						// row position.
						commentHolder.lblName.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_name), position));
						commentHolder.lblDate.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_date), position));
						commentHolder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_message), position));
					}
					break;
			}
		}

		@Override
		public int getItemCount() {
			// One row for the post plus one for each comment of the current mPost.
			return mPost.getComments().size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is type 0, the post, and every other position is type 1, a comment.
			return position == 0 ? 0 : 1;
		}

		/**
		 * Holds the views of the post row; updateWithStatus switches its sections by the post's
		 * status.
		 */
		class BoardPost extends RecyclerView.ViewHolder {
			View container;
			TextView lblInitials;
			TextView lblName;
			TextView lblDate;
			TextView lblMessage;
			TextView lblReplyCount;
			private TextView lblStatus;
			ViewPager photoSection;
			View buttonSection;
			View editButton;
			View commentButton;
			View statusSection;
			View messageButton;

			BoardPost(LinearLayout itemView) {
				super(itemView);

				this.container = itemView;

				lblInitials = (TextView) itemView.findViewById(R.id.icon_view_bulletin_board_post_profile);
				lblName = (TextView) itemView.findViewById(R.id.lbl_view_bullet_board_post_name);
				lblDate = (TextView) itemView.findViewById(R.id.lbl_view_bullet_board_post_date);
				lblMessage = (TextView) itemView.findViewById(R.id.lbl_view_bulletin_board_post_content);
				// Makes the post text selectable so it can be copied.
				lblMessage.setTextIsSelectable(true);
				lblReplyCount = (TextView) itemView.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
				lblStatus = (TextView) itemView.findViewById(R.id.lbl_view_bulletin_board_post_status);

				ImageView comments = itemView.findViewById(R.id.icon_view_bulletin_board_post_comments);
				// Tints the icons with the secondary color from ColorManager.
				comments.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

				ImageView reply = itemView.findViewById(R.id.img_view_bulletin_board_post_reply);
				reply.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

				ImageView edit = itemView.findViewById(R.id.img_view_bulletin_board_post_edit);
				edit.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));


				photoSection = (ViewPager) itemView.findViewById(R.id.pager_view_bullet_board_post_images);
				buttonSection = itemView.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
				editButton = itemView.findViewById(R.id.container_view_bulletin_board_post_edit);
				commentButton = itemView.findViewById(R.id.container_view_bulletin_board_post_message_count);
				statusSection = itemView.findViewById(R.id.container_view_bulletin_board_post_status);
				messageButton = itemView.findViewById(R.id.btn_view_bulletin_board_post_message);

				// hide the sub-comment/reply button
				View replyButton = itemView.findViewById(R.id.container_view_bulletin_board_post_reply);
				// The reply button inside the post row stays hidden; replies go through the bottom
				// bar action button and the input field instead.
				replyButton.setVisibility(View.GONE);
			}

			/**
			 * The default branch shows the bottom buttons and hides the status section; pending
			 * shows the pending label and hides the edit, message and bottom buttons;
			 * moderator-deleted shows the denied label and the edit button and hides the others.
			 */
			void updateWithStatus(Common.BulletinBoardStatus status) {
				switch (status) {
					default:
						statusSection.setVisibility(View.GONE);
						buttonSection.setVisibility(View.VISIBLE);
						break;
					case PENDING_APPROVAL:
						statusSection.setVisibility(View.VISIBLE);
						editButton.setVisibility(View.GONE);
						lblStatus.setText(getString(R.string.property_bb_pending_approval));
						buttonSection.setVisibility(View.GONE);
						messageButton.setVisibility(View.GONE);
						break;
					case DELETED_BY_MODERATOR:
						statusSection.setVisibility(View.VISIBLE);
						editButton.setVisibility(View.VISIBLE);
						lblStatus.setText(getString(R.string.property_bb_denied_by_moderator));
						buttonSection.setVisibility(View.GONE);
						messageButton.setVisibility(View.GONE);
						break;
				}
			}
		}

		/**
		 * Holds the views of one comment row.
		 */
		class BoardComment extends RecyclerView.ViewHolder {
			TextView lblInitials;
			TextView lblName;
			TextView lblDate;
			TextView lblMessage;
			TextView lblPending;
			View messageButton;

			BoardComment(LinearLayout itemView) {
				super(itemView);

				lblInitials = (TextView) itemView.findViewById(R.id.icon_view_bulletin_board_comment_profile);
				lblName = (TextView) itemView.findViewById(R.id.lbl_view_bullet_board_comment_name);
				lblDate = (TextView) itemView.findViewById(R.id.lbl_view_bullet_board_comment_date);
				lblMessage = (TextView) itemView.findViewById(R.id.lbl_view_bullet_board_comment_message);
				lblMessage.setTextIsSelectable(true);
				lblPending = (TextView) itemView.findViewById(R.id.lbl_view_bulletin_board_comment_pending);
				messageButton = itemView.findViewById(R.id.btn_view_bulletin_board_comment_message);
			}

			/**
			 * Shows the pending label when true and removes it from the layout when false.
			 */
			void setPending(boolean pending) {
				lblPending.setVisibility(pending ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Background task that sends a new comment on the post
	 */
	private class CommentSetTask extends AsyncTask<BulletinBoardComment, Void, Void> {

		/**
		 * Web service
		 */
		private final BulletinBoardCommentSetWs mWebService = new BulletinBoardCommentSetWs();

		/**
		 * Shows the activity's progress dialog only if the activity is present, not finishing and
		 * is a CommonActivity; any exception is only logged.
		 */
		@Override
		protected void onPreExecute() {
			try {
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (getActivity() instanceof CommonActivity) {
						((CommonActivity) getActivity()).showProgressDialog(false);
					}
				}
			} catch (Exception e) {
				// catch exception on pre-execute
				Common.logException(e);
			}
		}

		/**
		 * Sends only the first comment given. Each failure records its error on the web service or
		 * logs it, then cancels the task, so onCancelled runs instead of onPostExecute.
		 */
		@Override
		protected Void doInBackground(BulletinBoardComment... comment) {

			try {
				if (comment.length > 0) {
					mWebService.setComment(comment[0]);

					mWebService.setBulletinBoardComment(getActivity());
				}
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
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

		/**
		 * A timeout error logs the user out. An empty error message counts as success: it logs an
		 * analytics event and asks a CommonActivity to refresh its data, which leads back to
		 * onDataLoaded. Any other message is shown in a Snackbar.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				Common.hideProgressDialog(getActivity());

				// A timeout logs the user out
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyBulletinBoardCommentCreated.name());

					// update was successful
					if (getActivity() instanceof CommonActivity) {
						((CommonActivity) getActivity()).refreshWebData();
					}
				} else {
					onAsyncTaskFailed(mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				// If handling the result throws, the general error message is shown instead.
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			// The general error string is shown for every cancellation, and only while the
			// fragment is still added; the progress dialog is hidden either way.
			try {
				if (isAdded()) {
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
				Common.hideProgressDialog(getActivity());
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		/**
		 * method to handle what to do if running the AsyncTask failed
		 */
		private void onAsyncTaskFailed(String message) {
			// The Snackbar needs the fragment's view, so it is skipped once the view is gone; the
			// progress dialog is hidden in both cases.
			try {
				if (getView() != null) {
					Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
				}
				Common.hideProgressDialog(getActivity());
			} catch (Exception e) {
				//Just catch the exception
				Common.logException(e);
			}
		}
	}

	/**
	 * Hides the whole bottom bar while typing; sendReply, a blank send or back press brings it
	 * back.
	 */
	@Override
	public void onActionButtonPressed() {
		showReplyField();
		mBottomMenu.setVisibility(View.GONE);
		mBottomMenu.hideActionButton();
	}

	/**
	 * Opens the input section, focuses the field and shows the keyboard; the action button is
	 * hidden so it cannot be pressed again while typing.
	 */
	private void showReplyField() {
		mBottomMenu.hideActionButton();
		mInputSection.setVisibility(View.VISIBLE);
		mInputField.requestFocus();
		if (Common.IS_QA) {
			mInputField.setContentDescription(getString(R.string.acc_id_bulletin_board_reply_input));
		}
		Common.showSoftKeyboard(getActivity());
	}

	/**
	 * Shows the action button and closes the input and keyboard, but leaves the bottom bar's
	 * visibility to the caller.
	 */
	private void hideReplyField() {
		mBottomMenu.getActionButton().show();
		mInputSection.setVisibility(View.GONE);
		Common.hideSoftKeyboard(getActivity());
	}

	/**
	 * Callers reach this only with non-blank text, so the length check below rarely fails; the
	 * field is cleared either way and the bottom bar is shown again.
	 */
	private void sendReply() {
		hideReplyField();

		// Ensure EditText is initialized
		if (mInputField != null) {
			// If EditText has text, create new comment. else do nothing
			if (mInputField.getText() != null && mInputField.getText().toString().length() > 0) {
				// The comment carries only the post id and the untrimmed text.
				BulletinBoardComment comment = new BulletinBoardComment();
				comment.setPostId(mPost.getPostId());
				comment.setMessage(mInputField.getText().toString());

				// A new task is created for each reply because an AsyncTask instance can be
				// executed only once.
				new CommentSetTask().execute(comment);
			}

			// Clear text from EditText
			mInputField.setText("");
		}

		// Display bottom section again
		mBottomMenu.showActionButton();
		mBottomMenu.setVisibility(View.VISIBLE);
	}
}
