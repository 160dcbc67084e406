/*
 * Shows two kinds of Android dialogs on an Activity. The first is an app-rating prompt, held back
 * by a next-show timestamp and a has-rated flag kept in the package-named SharedPreferences file.
 * The second is a two-step property review, which collects star ratings per category and then a
 * title, name, email and message to send to a web service. The rating path runs from
 * showRateUsDialog to either showRatingDialog (Play in-app review, or the store page as a
 * fallback) or showFeedbackDialog (free text sent by SendFeedbackTask). The review path runs from
 * showPropertyReviewCategoryDialog, which fills a HashMap of ratings and hands it to
 * showPropertyReviewDialog, which saves it on a background AsyncTask. Each dialog is built in
 * code, shown, and then, when Common.IS_QA is set, its buttons and title get content descriptions.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.webservices.FeedbackSendWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyReviewSaveWs;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Holds only static methods and a nested task class, with no instance fields. State lives in
 * SharedPreferences and in the local views and maps captured by the dialog listeners.
 */
public class PropertyRatingReview {

	/**
	 * Local Constants
	 */
	private static final int RATE_US_WAIT_DAYS = 60;

	/**
	 * Shows the Rating Dialog.
	 * @param activity Activity
	 * @param forceShow boolean
	 */
	public static void showRateUsDialog(final Activity activity, boolean forceShow) {

		// Local Variables
		boolean showDialog = true;
		// Both flags start permissive (show true, not rated). A failure while reading the
		// next-show date therefore leaves the dialog eligible to appear.
		boolean hasRated = false;

		// Get the Shared Preference
		SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// A missing key reads as false, so on first launch the user counts as not having rated.
		hasRated = sp.getBoolean(activity.getString(R.string.pref_key_has_rated), false);

		// Create the Calendar
		Calendar calendar = Calendar.getInstance();
		// Setting the zone does not change the instant that getTime returns, so the date
		// comparison below gives the same result in any zone.
		calendar.setTimeZone(TimeZone.getDefault());

		// Get the status and check if we should show the dialog
		try {
			// Zero is the default when the key was never written, and it is treated as "no
			// next-show date stored".
			long nextShowDateMillis = sp.getLong(activity.getString(R.string.pref_key_show_next), 0);

			// Check if there is a next show date
			Date nextShowDate = null;
			// A stored value of exactly 0 is skipped, so nextShowDate stays null and does not
			// block the dialog.
			if (nextShowDateMillis != 0) nextShowDate = new Date(nextShowDateMillis);

			// The dialog is held back only while the stored date is strictly in the future. For
			// example, a date saved 50 days ago plus 60 days lies 10 days ahead, so showDialog
			// becomes false; a date that has passed lets the dialog show.
			if (nextShowDate != null && nextShowDate.after(calendar.getTime()))
				showDialog = false;

		} catch (Exception e) {
			// If reading or comparing the date throws, showDialog keeps its true value. The
			// decision then depends only on hasRated and forceShow.
			Common.logException(e);
		}

		// Check if we should show the dialog
		if (!forceShow && (hasRated || !showDialog)) return;

		// Store the next show date in the preferences
		Calendar nextDaySave = Calendar.getInstance();
		nextDaySave.setTimeZone(TimeZone.getDefault());
		nextDaySave.add(Calendar.DATE, RATE_US_WAIT_DAYS); // Add 60 days to the current time so we don't show it again for 60 days
		// The new date is written before the dialog is shown. Closing the dialog without choosing
		// either button still pushes the next automatic prompt 60 days out.
		SharedPreferences.Editor spEditor = sp.edit();
		// Stores now plus RATE_US_WAIT_DAYS in epoch milliseconds. The check above reads this
		// value on the next call.
		spEditor.putLong(activity.getString(R.string.pref_key_show_next), nextDaySave.getTimeInMillis());
		// The has-rated flag is reset to false each time the prompt is shown, even on a forced
		// show after an earlier rating. It becomes true again only when the user taps yes in the
		// rating dialog.
		spEditor.putBoolean(activity.getString(R.string.pref_key_has_rated), false);
		// apply writes the changes to memory at once and to disk in the background, so the dialog
		// is not held up by file I/O.
		spEditor.apply();

		// Initialize the Popup
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
		// A yes answer leads to the store-rating dialog. A no answer leads to the free-text
		// feedback dialog. Neither button sets a listener of its own for dismissal, so both close
		// the prompt.
		builder.setTitle(activity.getString(R.string.feedback_title));

		// Set up the Positive Button
		builder.setPositiveButton(activity.getString(R.string.feedback_yes), (dialog, which) -> showRatingDialog(activity));

		// Set up the Negative Button
		builder.setNegativeButton(activity.getString(R.string.feedback_no), (dialog, which) -> showFeedbackDialog(activity));

		// Adjust the properties
		final AlertDialog alert = builder.create();
		// The dialog must be shown before getButton is used below, because AlertDialog creates its
		// buttons only when it is shown.
		alert.show();

		// Any failure while labelling views is printed and ignored. The dialog stays visible and
		// works whether or not the labels were applied.
		try {
			// Get the accessibility IDs
			if (Common.IS_QA) {
				// Runs only when Common.IS_QA is true. It gives both buttons content descriptions
				// from string resources.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
				// Looks up the platform's internal alertTitle view by name. getIdentifier returns
				// 0 when the resource does not exist.
				int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android"); // Theme id of the title
				if (alertTitleId > 0) // > 0 means id exists
					alert.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
			}
		} catch (Exception e) {
			// Only printed to the stack trace, unlike most other failures here, which go through
			// Common.logException.
			e.printStackTrace();
		}

	}

	/**
	 * Show Feedback Dialog.
	 * @param activity Activity
	 */
	private static void showFeedbackDialog(final Activity activity) {

		// The whole dialog build is inside one try. If any step throws, the error is logged and no
		// feedback dialog appears.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

			// Set the title
			builder.setTitle(activity.getString(R.string.feedback_message_title));

			// Created outside the layout code so the positive-button listener can read its text
			// when the user taps submit.
			final EditText edt = new EditText(activity);
			final TextView txtMessage = new TextView(activity);

			// Build the Layout
			LinearLayout ll  = new LinearLayout(activity);
			// The layout is a vertical stack: the explanatory text first, then the input field.
			ll.setOrientation(LinearLayout.VERTICAL);
			// The field gets margins on all four sides. The bottom margin separates it from the
			// dialog buttons.
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
			llParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
			llParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
			llParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
			// The message text has no bottom margin. The gap between text and field comes only
			// from the field's top margin.
			LinearLayout.LayoutParams txtMessageParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			txtMessageParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
			txtMessageParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
			txtMessageParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);

			// Set up the Message
			txtMessage.setLayoutParams(txtMessageParams);
			txtMessage.setText(activity.getString(R.string.feedback_message_message));
			// getDimension already returns pixels for the current density, so the size is applied
			// in raw pixel units to avoid scaling it a second time.
			txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
			// Colors come from ColorManager rather than directly from resources, in the same way
			// as the field colors below.
			txtMessage.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
			ll.addView(txtMessage);

			// Set up the Edit Text
			edt.setLayoutParams(llParams);
			edt.setHint(activity.getString(R.string.feedback_message_hint));
			edt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_default));
			edt.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x1));
			edt.setHintTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light));
			// A flat background color is used in place of the default EditText background.
			edt.setBackgroundColor(ColorManager.getInstance().getColor(activity, R.color.background_dark_clickable));
			ll.addView(edt);
			
			// Add the Layout
			builder.setView(ll);

			// Set up the positive button
			builder.setPositiveButton(activity.getString(R.string.feedback_submit), (dialog, which) -> {
				try {
					// The text is read when the button is tapped and handed to the task as is.
					// This method does no length or blank check before sending. The task runs on
					// the shared thread pool rather than the default serial executor.
					new SendFeedbackTask(activity, edt.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					// An exception that stops the task from starting is logged. The user sees no
					// message in that case, because the dialog is already closing.
					Common.logException(e);
				}
			});
			// Cancel closes the dialog and sends nothing.
			builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());

			// Adjust the properties
			final AlertDialog alert = builder.create();
			// Shown before the labelling block because getButton needs the created buttons.
			alert.show();

			// Get the accessibility IDs
			if (Common.IS_QA) {
				// These labels are applied inside the outer try, so a failure here is logged by
				// Common.logException rather than printed.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
				int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android"); // Theme id of the title
				if (alertTitleId > 0) // > 0 means id exists
					alert.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
			}

		} catch (Exception e) {
			// Catches failures from building, showing or labelling the dialog. If the failure
			// happens after show, the dialog may already be on screen.
			Common.logException(e);
		}

	}

	/**
	 * Show Rating Dialog.
	 * @param activity Activity
	 */
	private static void showRatingDialog(final Activity activity) {

		// This is the same package-named preferences file that showRateUsDialog reads, so the
		// flags written here control later automatic prompts.
		final SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// One editor is shared by the method body, which writes right away, and the yes-button
		// listener, which writes again later when tapped.
		final SharedPreferences.Editor spEditor = sp.edit();

		// Initialize the Popup
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

		// Set up the Text
		builder.setTitle(activity.getString(R.string.feedback_rate_us_title));
		// The message asks whether the user will rate the app. The yes button starts the rating
		// flow and "not now" just closes the dialog.
		builder.setMessage(activity.getString(R.string.feedback_rate_us_message));

		// Set up  the Positive Button
		builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
			// Show the Google Play Review In-App Dialog.. and if anything happens, show the normal Google Play rating dialog
			final ReviewManager manager = ReviewManagerFactory.create(activity);
			// requestReviewFlow runs asynchronously. The result arrives in the completion
			// listener, which Task delivers on the main thread by default.
			Task<ReviewInfo> request = manager.requestReviewFlow();
			// The flag update below does not wait for this listener, so the has-rated flag is
			// saved as soon as yes is tapped.
			request.addOnCompleteListener(task -> {

				// Success gives a ReviewInfo for the in-app flow. Any failure falls back to
				// opening the store listing directly.
				if (task.isSuccessful()) {
					// We got the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();
					// launchReviewFlow needs the Activity to host the review UI. Its completion
					// does not say whether a review was left.
					Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
					flow.addOnCompleteListener(flowTask -> {
						// The flow has finished. The API does not indicate whether the user
						// reviewed or not, or even whether the review dialog was shown. Thus, no
						// matter the result, we continue our app flow.

						// Show the 'Thank You'
						Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.thank_you), Snackbar.LENGTH_LONG).show();
					});
				} else {
					// Something wrong happened. Display the old version
					try {
						// The market scheme opens the store app. If no app handles it,
						// startActivity throws and the catch opens the web page for the same
						// package id instead.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					} catch (Exception e) {
						// Uses a plain web URL built from the same package name, which a browser
						// can open.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
					}
				}
			});

			// Update the preferences
			spEditor.putBoolean(activity.getString(R.string.pref_key_has_rated), true);
			// Setting the flag to true makes showRateUsDialog skip later automatic prompts, unless
			// forceShow is passed. This click always happens after the false value written below,
			// so true is the value that stays.
			spEditor.apply();
		});

		// Set up the Negative Button
		builder.setNegativeButton(activity.getString(R.string.feedback_rate_us_not_now), (dialog, which) -> dialog.cancel());

		// Store the next show date in the preferences
		Calendar nextDaySave = Calendar.getInstance();
		// Opening this dialog also pushes the next automatic prompt 60 days out. This applies even
		// when it was reached from a forced show.
		nextDaySave.setTimeZone(TimeZone.getDefault());
		nextDaySave.add(Calendar.DATE, RATE_US_WAIT_DAYS); // Add 60 days to the current time so we don't show it again for 60 days
		spEditor.putLong(activity.getString(R.string.pref_key_show_next), nextDaySave.getTimeInMillis());
		// Resets the flag while the dialog is open. If the user taps "not now" or dismisses the
		// dialog, the stored state is "not rated, next show in 60 days".
		spEditor.putBoolean(activity.getString(R.string.pref_key_has_rated), false);
		// Applies the date and the flag together, before the dialog is shown.
		spEditor.apply();

		// Adjust the properties
		final AlertDialog alert = builder.create();
		// Shown before labelling so the buttons exist for getButton.
		alert.show();

		// Label failures are printed and ignored. The rating dialog still works without them.
		try {
			// Get the accessibility IDs
			if (Common.IS_QA) {
				// Applied only when Common.IS_QA is true, with the same resource strings as the
				// other dialogs in this class.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
				// A result of 0 means the platform title view was not found, and the title is left
				// without a label.
				int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android"); // Theme id of the title
				if (alertTitleId > 0) // > 0 means id exists
					alert.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
			}
		} catch (Exception e) {
			// Printed only. The open dialog is not affected.
			e.printStackTrace();
		}
	}

	/**
	 * Feedback Send Async Task Class.
	 */
	private static class SendFeedbackTask extends AsyncTask<Void, Void, Void> {

		// Local Variables
		private final FeedbackSendWs mWebService = new FeedbackSendWs();
		/**
		 * The text entered in the feedback dialog, captured when the task was created.
		 */
		private final String mFeedbackMessage;
		/**
		 * The Activity serves both as the web-service context and as the context for the result
		 * Toast.
		 */
		private final Activity mContext;
		/**
		 * Written on the background thread and read in onPostExecute. AsyncTask makes writes in
		 * doInBackground visible to onPostExecute.
		 */
		private Exception mError;

		/**
		 * Feedback Send Async Task Class Constructor.
		 * @param context Context
		 * @param feedbackMessage String
		 */
		SendFeedbackTask(Activity context, String feedbackMessage) {
			// Must be constructed on the UI thread, as AsyncTask requires, which is true here
			// because it is built inside a dialog click listener.
			super();
			// Keeps a strong reference to the Activity until the task finishes.
			this.mContext = context;
			this.mFeedbackMessage = feedbackMessage;
		}

		/**
		 * Both exception types are kept, so a failed send shows its error in onPostExecute instead
		 * of the thank-you.
		 */
		@Override
		protected Void doInBackground(Void... voids) {
			// Send the Feedback
			try {
				// Send the feedback
				mWebService.sendFeedback(mContext, mFeedbackMessage);
			} catch(RentCafeResidentException e) {
				// Service-specific exceptions are only printed, while other exceptions are sent to
				// Common.logException. Both kinds still count as a failed send.
				e.printStackTrace();
				// A non-null mError makes onPostExecute show the error instead of the thank-you.
				mError = e;
			} catch(Exception e) {
				// Covers unexpected failures, such as runtime errors in the web-service call.
				Common.logException(e);
				mError = e;
			}

			// Return
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground returns, so it can show a Toast.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				// Only one message is ever shown: the error text, or the thank-you.
				if (mError != null) {
					// Uses the exception's localized message when there is one. Otherwise it falls
					// back to toString, which includes the class name. The long duration gives
					// time to read an error.
					Toast.makeText(mContext, mError.getLocalizedMessage() != null ? mError.getLocalizedMessage() : mError.toString(), Toast.LENGTH_LONG).show();
					// Returns early so a failed send never shows the thank-you.
					return;
				}
				// Show the 'Thank You'
				Toast.makeText(mContext, mContext.getString(R.string.feedback_thank_you), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// A failure to show the Toast, for example with a finished Activity, is printed
				// and ignored.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shows Category Rating Review Dialog.
	 * @param activity Activity
	 */
	public static void showPropertyReviewCategoryDialog(Activity activity) {

		// Get the Resident Profile
		ResidentProfile residentProfile = Common.getResidentProfile(activity);
		// Does nothing when there is no profile, when the profile turns off property reviews, or
		// when the category list is null or empty. For example, a profile with zero categories
		// shows no dialog at all.
		if (residentProfile == null || !residentProfile.showPropertyReview() || residentProfile.getPropertyReviewCategories() == null || residentProfile.getPropertyReviewCategories().size() == 0)
			return;

		// Get the margin sizes
		final int margin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
		// marginExtra pads the whole content, and margin spaces the rows inside it.
		final int marginExtra = activity.getResources().getDimensionPixelSize(R.dimen.margin_extra);

		// Initialize the Popup
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

		// Set up the Title
		builder.setTitle(activity.getString(R.string.property_review_category_title));

		// Build the Layout
		final ScrollView sv = new ScrollView(activity);
		// A vertical list: the message, then a label and a star row for each category, then the
		// error text, which is added last.
		LinearLayout llMain = new LinearLayout(activity);
		// This layout sits directly inside the ScrollView, which lets a long list of categories
		// scroll within the dialog.
		llMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		llMain.setOrientation(LinearLayout.VERTICAL);
		// The padding applies on all four sides, on top of each row's own margins.
		llMain.setPadding(marginExtra, marginExtra, marginExtra, marginExtra);
		// A ScrollView may hold only one direct child, so all rows go inside llMain.
		sv.addView(llMain);

		// Set up the Message
		LinearLayout.LayoutParams txtMessageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The explanatory text gets margins on all sides, unlike the category rows, which have no
		// top margin.
		txtMessageParams.setMargins(margin, margin, margin, margin);
		TextView txtMessage = new TextView(activity);
		txtMessage.setLayoutParams(txtMessageParams);
		txtMessage.setText(activity.getString(R.string.property_review_category_message));
		txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
		txtMessage.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
		llMain.addView(txtMessage);

		// Set up the Error Message
		LinearLayout.LayoutParams txtErrorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		txtErrorParams.setMargins(margin, margin, margin, margin);
		// Final so that every star listener can clear it and the Next button can fill it. It is
		// added to the layout only after the loop, so it sits below the last category.
		final TextView txtError = new TextView(activity);
		txtError.setLayoutParams(txtErrorParams);
		txtError.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
		// Shown in plain red rather than a ColorManager color. It stays empty until Next is tapped
		// with no ratings.
		txtError.setTextColor(Color.RED);

		// Initialize the Category Ratings HashMap
		final HashMap<String, Integer> categoryRatings = new HashMap<>();

		// Build the Categories
		for (final String category : residentProfile.getPropertyReviewCategories()) {
			// Build the Category Layout
			LinearLayout.LayoutParams txtPRCategoryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// With no top margin, each category label sits close below the previous star row.
			txtPRCategoryParams.setMargins(margin, 0, margin, margin);
			TextView txtPRCategory = new TextView(activity);
			txtPRCategory.setLayoutParams(txtPRCategoryParams);
			// The category string from the profile is shown as is. The same string is the key in
			// categoryRatings.
			txtPRCategory.setText(category);
			txtPRCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
			txtPRCategory.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
			// Centered above its row of five stars.
			txtPRCategory.setGravity(Gravity.CENTER);
			llMain.addView(txtPRCategory);

			// Build the Ratings Layout
			LinearLayout.LayoutParams llRatingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llRatingsParams.setMargins(margin, 0, margin, margin);
			// A horizontal row for one category. Each iteration builds its own row and its own
			// five stars.
			LinearLayout llRatings = new LinearLayout(activity);
			llRatings.setOrientation(LinearLayout.HORIZONTAL);
			llRatings.setLayoutParams(llRatingsParams);
			// Added right after its label, so the labels and rows alternate down the list.
			llMain.addView(llRatings);

			// Add the Images
			LinearLayout.LayoutParams imgRatingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Width 0 with weight 1 makes the five stars split the row width equally.
			imgRatingParams.weight = 1.0f;
			// One LayoutParams object is shared by all five stars, so they all get the same weight
			// and right spacing.
			imgRatingParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.elevation);

			// One Star
			final ImageView imgRatingOne = new ImageView(activity);
			imgRatingOne.setLayoutParams(imgRatingParams);
			imgRatingOne.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgRatingOne.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
			// Every star starts as an outline tinted c_light_x3. The listeners reapply the same
			// tint, so only the outline versus filled drawable shows the choice.
			imgRatingOne.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
			// Each star has its own description, so a screen reader announces the rating it stands
			// for.
			imgRatingOne.setContentDescription(activity.getString(R.string.property_review_one_star));
			llRatings.addView(imgRatingOne);

			// Two Stars
			final ImageView imgRatingTwo = new ImageView(activity);
			imgRatingTwo.setLayoutParams(imgRatingParams);
			imgRatingTwo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgRatingTwo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
			imgRatingTwo.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
			imgRatingTwo.setContentDescription(activity.getString(R.string.property_review_two_star));
			llRatings.addView(imgRatingTwo);

			// Three Stars
			final ImageView imgRatingThree = new ImageView(activity);
			imgRatingThree.setLayoutParams(imgRatingParams);
			imgRatingThree.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgRatingThree.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
			imgRatingThree.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
			imgRatingThree.setContentDescription(activity.getString(R.string.property_review_three_star));
			llRatings.addView(imgRatingThree);

			// Four Stars
			final ImageView imgRatingFour = new ImageView(activity);
			imgRatingFour.setLayoutParams(imgRatingParams);
			imgRatingFour.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgRatingFour.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
			imgRatingFour.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
			imgRatingFour.setContentDescription(activity.getString(R.string.property_review_four_star));
			llRatings.addView(imgRatingFour);

			// Five Stars
			final ImageView imgRatingFive = new ImageView(activity);
			imgRatingFive.setLayoutParams(imgRatingParams);
			imgRatingFive.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgRatingFive.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
			imgRatingFive.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
			imgRatingFive.setContentDescription(activity.getString(R.string.property_review_five_star));
			llRatings.addView(imgRatingFive);

			// Set up the Click Listeners
			imgRatingOne.setOnClickListener(v -> {
				// Tapping star N fills stars 1 to N and outlines the rest. For the first star,
				// only star one is filled.
				imgRatingOne.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingTwo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				imgRatingThree.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				imgRatingFour.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				imgRatingFive.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				// The selected state follows the same 1-to-N pattern as the drawables.
				imgRatingOne.setSelected(true);
				imgRatingTwo.setSelected(false);
				imgRatingThree.setSelected(false);
				imgRatingFour.setSelected(false);
				imgRatingFive.setSelected(false);
				// The same tint is reapplied to all five stars whatever their state.
				imgRatingOne.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingTwo.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingThree.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFour.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFive.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				// put replaces any earlier choice for this category, so the map holds only the
				// latest tap. Categories that were never tapped have no entry.
				categoryRatings.put(category, 1); // Save the rating
				// Clears the "rate at least one" error as soon as any star in any category is
				// tapped.
				txtError.setText(""); // Clear the Error Message
			});
			// The second star fills stars one and two. For example, tapping four and then two
			// leaves stars three and four as outlines again and stores 2.
			imgRatingTwo.setOnClickListener(v -> {
				// Every star's drawable is reset on each tap, so an earlier higher rating cannot
				// leave extra stars filled.
				imgRatingOne.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingTwo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingThree.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				imgRatingFour.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				imgRatingFive.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				// The first two stars are marked selected and the other three are cleared.
				imgRatingOne.setSelected(true);
				imgRatingTwo.setSelected(true);
				imgRatingThree.setSelected(false);
				imgRatingFour.setSelected(false);
				imgRatingFive.setSelected(false);
				imgRatingOne.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingTwo.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingThree.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFour.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFive.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				// Stores 2, replacing any earlier value for this category.
				categoryRatings.put(category, 2); // Save the rating
				txtError.setText(""); // Clear the Error Message
			});
			// The third star fills stars one to three and stores 3.
			imgRatingThree.setOnClickListener(v -> {
				imgRatingOne.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingTwo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingThree.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingFour.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				imgRatingFive.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				// Three selected and two cleared, matching the filled drawables.
				imgRatingOne.setSelected(true);
				imgRatingTwo.setSelected(true);
				imgRatingThree.setSelected(true);
				imgRatingFour.setSelected(false);
				imgRatingFive.setSelected(false);
				imgRatingOne.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingTwo.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingThree.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFour.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFive.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				categoryRatings.put(category, 3); // Save the rating
				txtError.setText(""); // Clear the Error Message
			});
			// The fourth star fills stars one to four and outlines only the fifth.
			imgRatingFour.setOnClickListener(v -> {
				imgRatingOne.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingTwo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingThree.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingFour.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingFive.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
				// Four selected; only the fifth is cleared.
				imgRatingOne.setSelected(true);
				imgRatingTwo.setSelected(true);
				imgRatingThree.setSelected(true);
				imgRatingFour.setSelected(true);
				imgRatingFive.setSelected(false);
				imgRatingOne.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingTwo.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingThree.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFour.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFive.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				// Stores 4 for this category.
				categoryRatings.put(category, 4); // Save the rating
				txtError.setText(""); // Clear the Error Message
			});
			// The fifth star fills all five stars and stores the highest value, 5.
			imgRatingFive.setOnClickListener(v -> {
				imgRatingOne.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingTwo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingThree.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingFour.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				imgRatingFive.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
				// All five stars are marked selected.
				imgRatingOne.setSelected(true);
				imgRatingTwo.setSelected(true);
				imgRatingThree.setSelected(true);
				imgRatingFour.setSelected(true);
				imgRatingFive.setSelected(true);
				imgRatingOne.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingTwo.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingThree.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFour.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				imgRatingFive.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
				// Stores 5 for this category.
				categoryRatings.put(category, 5); // Save the rating
				txtError.setText(""); // Clear the Error Message
			});
		}

		// Add the Error Display
		llMain.addView(txtError);

		// Add the Layout
		builder.setView(sv);

		// Set up the positive button
		builder.setPositiveButton(activity.getString(R.string.next), null);
		// Cancel throws away any ratings chosen. The map is local to this call and is passed on
		// only from the Next button.
		builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

		// Adjust the properties
		final AlertDialog alert = builder.create();

		// We need to do this to prevent dialogs from closing on click
		alert.setOnShowListener(dialog -> {
			// The button exists only once the dialog is shown, so the listener is attached here.
			// Replacing the button's click listener keeps AlertDialog from closing the dialog
			// automatically, so it can stay open to show the error.
			Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			// Each tap of Next checks the ratings gathered so far.
			b.setOnClickListener(view -> {

				// Check if we have it at least one category filled
				Boolean hasRating = false;
				// Any single rated category is enough, so a partial set of ratings passes. For
				// example, three categories with only one rated gives hasRating true.
				for (String key : categoryRatings.keySet()) {
					// Values come only from the listeners' put calls, which store 1 to 5. So any
					// entry counts, and the unboxing always has a non-null value.
					int value = categoryRatings.get(key);
					// Since stored values are 1 to 5, this test passes for the first entry found.
					if (value > 0) {
						hasRating = true;
						break;
					}
				}

				// Show/Hide the Error
				if (!hasRating) {
					// Scrolls to the bottom because the error text is the last child and may be
					// off screen in a long list.
					sv.fullScroll(ScrollView.FOCUS_DOWN);
					// The dialog stays open and the user can tap a star and try again.
					txtError.setText(activity.getString(R.string.property_review_category_error_message));
				} else {
					// Dismiss the current dialog and show the next
					alert.dismiss();

					// Go to the next dialog
					showPropertyReviewDialog(activity, categoryRatings);
				}

			});
		});
		// The OnShowListener runs during this show call, before the labelling below.
		alert.show();

		// Label failures are printed and ignored. The category dialog still works.
		try {
			// Get the accessibility IDs
			if (Common.IS_QA) {
				// Applied only when Common.IS_QA is true. The Next button's custom click listener
				// is not changed by this.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
				// If the platform title id is missing, no title label is set.
				int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android"); // Theme id of the title
				if (alertTitleId > 0) // > 0 means id exists
					alert.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
			}
		} catch (Exception e) {
			// Printed only.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the Property Review Dialog. This is the last step in the Property Review.
	 * @param context Activity
	 * @param categoryRatings HashMap
	 */
	private static void showPropertyReviewDialog(final Activity context, HashMap<String, Integer> categoryRatings) {

		// Get the Resident Profile
		final ResidentProfile residentProfile = Common.getResidentProfile(context);
		// The profile is read again and checked in the same way as in the category step. If it
		// changed in between, this step shows nothing and the ratings are dropped.
		if (residentProfile == null || !residentProfile.showPropertyReview() || residentProfile.getPropertyReviewCategories() == null || residentProfile.getPropertyReviewCategories().size() == 0)
			return;

		// Get the margin sizes
		final int margin = context.getResources().getDimensionPixelSize(R.dimen.margin);
		// Read in the same way as in the category dialog. This layout has no outer padding, so the
		// spacing comes from the fields' own margins.
		final int marginExtra = context.getResources().getDimensionPixelSize(R.dimen.margin_extra);

		// Initialize the Popup
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

		// Set up the Title
		builder.setTitle(context.getString(R.string.property_review_title));

		// Build the Layout
		final ScrollView sv = new ScrollView(context);
		// Vertical order: title, name, name hint, email, email hint, message.
		LinearLayout llMain = new LinearLayout(context);
		// Wrapped in a ScrollView so the fields and the keyboard fit on small screens.
		llMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		llMain.setOrientation(LinearLayout.VERTICAL);
		// The ScrollView's single child holds all the fields.
		sv.addView(llMain);

		// Layout parameters shared by all FormEditTexts
		LinearLayout.LayoutParams feetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Top and side margins only. The hint texts below the name and email fields add the bottom
		// spacing.
		feetParams.setMargins(margin, margin, margin, 0);

		// Set up the FormEditText for Title
		final FormEditText feetTitle = new FormEditText(context);
		// All four fields share this LayoutParams object, so changing it changes all of them.
		feetTitle.setLayoutParams(feetParams);
		feetTitle.setTitle(context.getString(R.string.property_review_message_title));
		feetTitle.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
		// Kept to one line, and the next-action key moves focus on to the name field.
		feetTitle.getEditText().setMaxLines(1);
		feetTitle.getEditText().setMinLines(1);
		feetTitle.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
		feetTitle.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
		// The flags are combined with bitwise OR, so validation runs during typing, after input
		// and on submit.
		feetTitle.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
		feetTitle.addValidationRule(v -> {
			// Validate the Title
			boolean valid = feetTitle != null && feetTitle.getValue() != null && feetTitle.getValue().trim().length() > 0;
			// An empty string clears the error once the title is valid again.
			feetTitle.getTextLayout().setError(valid ? "" : context.getString(R.string.property_review_message_title_invalid));
			return valid;
		});
		// The title field is the first child in the list.
		llMain.addView(feetTitle);

		// Set up the FormEditText for Name
		final FormEditText feetName = new FormEditText(context);
		feetName.setLayoutParams(feetParams);
		feetName.setTitle(context.getString(R.string.property_review_message_name));
		// Filled in from the profile's full name. The user can edit it or clear it.
		feetName.setValue(residentProfile.getFullName()); // Set the value from the Resident Profile
		feetName.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
		feetName.getEditText().setMaxLines(1);
		feetName.getEditText().setMinLines(1);
		feetName.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
		feetName.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
		// Never validated, so an empty name is sent as an empty string.
		feetName.setValidationMode(FormControl.VALIDATE_NEVER);
		llMain.addView(feetName);

		// Set up the Name Hint
		LinearLayout.LayoutParams txtHintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Zero top margin keeps each hint close to the field above it. The bottom margin separates
		// it from the next field.
		txtHintParams.setMargins(margin, 0, margin, margin);
		TextView txtNameHint = new TextView(context);
		// This hint explains the name field and is not a form field itself.
		txtNameHint.setLayoutParams(txtHintParams);
		txtNameHint.setText(context.getString(R.string.property_review_message_name_hint));
		txtNameHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
		txtNameHint.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
		txtNameHint.setGravity(Gravity.START);
		llMain.addView(txtNameHint);

		// Get the stored username for the Email address
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);

		// Set up the FormEditText for Email Address
		final FormEditText feetEmail = new FormEditText(context);
		feetEmail.setLayoutParams(feetParams);
		feetEmail.setTitle(context.getString(R.string.property_review_message_email));
		// Filled from the username stored in a separate preferences file named by pref_key. When
		// no username is stored, the field starts empty.
		feetEmail.setValue(pref.getString(context.getString(R.string.pref_key_username), ""));
		feetEmail.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
		feetEmail.getEditText().setMaxLines(1);
		feetEmail.getEditText().setMinLines(1);
		feetEmail.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
		feetEmail.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
		// Never validated, so an empty or non-email value is sent without being checked here.
		feetEmail.setValidationMode(FormControl.VALIDATE_NEVER);
		llMain.addView(feetEmail);

		// Set up the Email Hint
		TextView txtEmailHint = new TextView(context);
		// Reuses the hint LayoutParams from the name hint, so both hints have the same spacing.
		txtEmailHint.setLayoutParams(txtHintParams);
		txtEmailHint.setText(context.getString(R.string.property_review_message_email_hint));
		txtEmailHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
		txtEmailHint.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
		txtEmailHint.setGravity(Gravity.START);
		llMain.addView(txtEmailHint);

		// Set up the FormEditText for Message
		final FormEditText feetMessage = new FormEditText(context);
		feetMessage.setLayoutParams(feetParams);
		feetMessage.setTitle(context.getString(R.string.property_review_message_message));
		feetMessage.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
		// The message box shows 5 to 10 lines before it scrolls inside itself.
		feetMessage.getEditText().setMaxLines(10);
		feetMessage.getEditText().setMinLines(5);
		// The done action closes the keyboard, since this is the last field.
		feetMessage.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		feetMessage.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
		feetMessage.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
		// The same rule as the title: after trimming, the text must not be empty.
		feetMessage.addValidationRule(v -> {
			// Validate the Message
			boolean valid = feetMessage != null && feetMessage.getValue() != null && feetMessage.getValue().trim().length() > 0;
			// Clears the error when valid and shows the message error otherwise.
			feetMessage.getTextLayout().setError(valid ? "" : context.getString(R.string.property_review_message_message_invalid));
			return valid;
		});
		// The last child, so the message box sits directly above the buttons.
		llMain.addView(feetMessage);

		// Add the Layout
		builder.setView(sv);

		// Set up the positive button
		builder.setPositiveButton(context.getString(R.string.submit), null);
		// Cancel throws away the form and the ratings. Nothing is sent.
		builder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

		// Adjust the properties
		final AlertDialog alert = builder.create();

		// We need to do this to prevent dialogs from closing on click
		alert.setOnShowListener(dialog -> {
			// The same pattern as the category step: overriding the button's listener keeps
			// invalid input from closing the dialog.
			Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setOnClickListener(view -> {

				// The values are read and trimmed before validation. The trimmed strings are what
				// get sent.
				final String propertyReviewTitle = feetTitle.getEditText().getText().toString().trim();
				final String propertyReviewMessage = feetMessage.getEditText().getText().toString().trim();
				final String propertyReviewEmail = feetEmail.getEditText().getText().toString().trim();
				// The name and email are sent trimmed, even when empty.
				final String propertyReviewName = feetName.getEditText().getText().toString().trim();

				// Validate all of our fields
				boolean valid = feetTitle.validate() && feetMessage.validate();

				// Exit if invalid
				if (!valid) return;

				// Close this dialog
				alert.dismiss();

				// Submit the Property Review
				new AsyncTask<Void, Void, Void>() {

					// Local Variables
					private final PropertyReviewSaveWs mWebService = new PropertyReviewSaveWs();
					// The field initializer runs when the anonymous task is created on the UI
					// thread, so the ProgressDialog is built with the Activity there.
					private final ProgressDialog mProgressDialog = new ProgressDialog(context);
					private Exception mError;

					// onPreExecute runs on the UI thread before the background work starts.
					@Override
					protected void onPreExecute() {
						// Show the Progress Dialog
						mProgressDialog.setMessage(context.getString(R.string.loading));
						// Not cancelable, so the user cannot dismiss the progress dialog while the
						// save is running.
						mProgressDialog.setCancelable(false);
						// Shown after the form dialog has already been dismissed.
						mProgressDialog.show();
					}

					// The category map passed in is the same object the star listeners filled. It
					// is passed through here unchanged.
					@Override
					protected Void doInBackground(Void... params) {

						// Submit the Property Review
						try {
							// Failures are logged and kept, so the error is shown instead of the
							// confirmation toast.
							mWebService.savePropertyReview(context, propertyReviewTitle, propertyReviewName, propertyReviewEmail, propertyReviewMessage, categoryRatings);
						} catch (Exception e) {
							// Every failure is both logged and stored, so onPostExecute reports
							// it.
							Common.logException(e);
							// Visible in onPostExecute, because AsyncTask makes writes in
							// doInBackground visible there.
							mError = e;
						}

						// Return
						return null;
					}

					// Runs on the UI thread after the save returns or fails.
					@Override
					protected void onPostExecute(Void result) {
						// The Toast is shown before the progress dialog is dismissed, and both are
						// inside this try.
						try {
							// Show a 'Thank You', or the error if the save failed
							if (mError != null)
								Toast.makeText(context, mError.getLocalizedMessage() != null ? mError.getLocalizedMessage() : mError.toString(), Toast.LENGTH_LONG).show();
							else
								Toast.makeText(context, context.getString(R.string.feedback_rate_us_confirm), Toast.LENGTH_LONG).show();

							// Dismiss the Progress Dialog
							mProgressDialog.dismiss();
						} catch (Exception e) {
							// Failures while showing the result are printed and ignored.
							e.printStackTrace();
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			});
		});
		// Shown before labelling so getButton returns the created buttons.
		alert.show();

		// Label failures are printed and ignored. The form still works.
		try {
			// Get the accessibility IDs
			if (Common.IS_QA) {
				// Applied only when Common.IS_QA is true. The submit button's custom listener is
				// not changed by this.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));
				// Looks up the platform title view by name and skips it when the id is 0.
				int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android"); // Theme id of the title
				if (alertTitleId > 0) // > 0 means id exists
					alert.findViewById(alertTitleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
			}
		} catch (Exception e) {
			// Printed only.
			e.printStackTrace();
		}

	}

}
