/*
 * Builds and shows a rating dialog for the first work-order request in a list: a description line
 * and a row of five star images that fill up to the one tapped. Submit sends the rating on a
 * background task through RequestRatingUpdateWs. Back on the main thread, it removes that request
 * from the caller's list and opens the dialog again for the next one, so the list is worked
 * through one dialog at a time. After the last request it thanks the user and invokes the
 * callback, while an upload error stops the chain with a toast. The stars' selected flags are the
 * state shared between the tap listeners and the submit task.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestRatingUpdateWs;

import java.util.ArrayList;

/**
 * Class for working with work order rating
 */
public class RequestRating {

    /**
     * Show rating dialog for work order
     */
    public static void showWORatingDialog (final Context context, ArrayList<Request> requestList, final Common.WorkOrderRatingCallback callback) {

        // A null or empty list shows nothing and never invokes the callback.
        if (requestList == null || requestList.size() == 0) {
            return;
        }
        // Only index 0 is shown here; later entries wait for the recursive calls made after each
        // successful submit.
        final Request thisRequest = requestList.get(0);

        // The dialog uses DialogTheme, and its body is assembled in code rather than inflated from
        // a layout.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
        dialogBuilder.setTitle(context.getString(R.string.feedback_rate_us));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The left and right margins use the same dimension as the star row below, so the text and
        // the stars share their side insets.
        descriptionParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        descriptionParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        descriptionParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

        TextView textView = new TextView(context);
        textView.setLayoutParams(descriptionParams);

        // The request's problem description is filled into the localized string's placeholder.
        String text = context.getString(R.string.wo_rating_description, thisRequest.getProblemDescription());
        textView.setText(text);

        // getDimension already returns pixels, so the size is applied as PX to avoid scaling it a
        // second time.
        float sizePixels = context.getResources().getDimension(R.dimen.txt_size_small);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        textView.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));

        layout.addView(textView);

        LinearLayout.LayoutParams starLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        starLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        starLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        starLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        starLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

        LinearLayout starLayout = new LinearLayout(context);
        starLayout.setOrientation(LinearLayout.HORIZONTAL);
        starLayout.setLayoutParams(starLayoutParams);

        layout.addView(starLayout);

        // With zero width and weight 1 on each star, the row is split equally five ways. One
        // params object is shared by all five stars, so changing it changes every star.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);

        imageParams.weight = 1;
        imageParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.elevation);

        // Each star starts as the outline drawable tinted with c_light_x3, and none is selected
        // until a tap.
        final ImageView oneStar = new ImageView(context);
        oneStar.setLayoutParams(imageParams);
        oneStar.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        starLayout.addView(oneStar);

        final ImageView twoStar = new ImageView(context);
        twoStar.setLayoutParams(imageParams);
        twoStar.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        starLayout.addView(twoStar);

        final ImageView threeStar = new ImageView(context);
        threeStar.setLayoutParams(imageParams);
        threeStar.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        starLayout.addView(threeStar);

        final ImageView fourStar = new ImageView(context);
        fourStar.setLayoutParams(imageParams);
        fourStar.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        starLayout.addView(fourStar);

        final ImageView fiveStar = new ImageView(context);
        fiveStar.setLayoutParams(imageParams);
        fiveStar.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
        fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        starLayout.addView(fiveStar);

        // Each star's listener fills stars 1 through N, outlines the rest and sets selected on
        // exactly the filled ones; submit reads the selected flags, not the drawables. Every tap
        // rewrites the whole row, so the last tap decides the rating. The same tint is reapplied
        // to all five stars, so only the drawable marks the choice visually.
        oneStar.setOnClickListener(v -> {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(false);
            threeStar.setSelected(false);
            fourStar.setSelected(false);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        // Two-star case: the first two stars become filled and selected, the last three are
        // cleared.
        twoStar.setOnClickListener(v -> {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(false);
            fourStar.setSelected(false);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        // Three-star case: stars one to three filled and selected, four and five cleared.
        threeStar.setOnClickListener(v -> {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(true);
            fourStar.setSelected(false);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        // The four-star handler is held in a variable before being attached, but it behaves like
        // the others with N equal to 4.
        View.OnClickListener onClickListener = v -> {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(true);
            fourStar.setSelected(true);
            fiveStar.setSelected(false);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        };

        fourStar.setOnClickListener(onClickListener);

        // Five-star case: every star is filled and selected, which yields the top rating.
        fiveStar.setOnClickListener(v -> {
            oneStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            twoStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            threeStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fourStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
            fiveStar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));

            oneStar.setSelected(true);
            twoStar.setSelected(true);
            threeStar.setSelected(true);
            fourStar.setSelected(true);
            fiveStar.setSelected(true);

            oneStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            twoStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            threeStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fourStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            fiveStar.setColorFilter(ContextCompat.getColor(context, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        });

        dialogBuilder.setView(layout);

        String submitLabel = context.getString(R.string.submit);
        // Each press of Submit starts a new AsyncTask on the thread pool. The upload runs off the
        // main thread, and the dialog closes as a positive button does by default.
        dialogBuilder.setPositiveButton(submitLabel, (dialog, which) ->
                new AsyncTask<Void, Void, Void>() {

                    // A fresh web service object and error slot are created for each submission,
                    // so one submit never sees another's failure.
                    private final RequestRatingUpdateWs mWebService = new RequestRatingUpdateWs();
                    private Exception mError;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The highest selected star gives the rating; with no star tapped
                            // no rating is sent.
                            int rating = fiveStar.isSelected() ? 5 : fourStar.isSelected() ? 4 : threeStar.isSelected() ? 3 : twoStar.isSelected() ? 2 : 1;
                            // This is still the request the dialog showed, because removal from
                            // the list happens only later in onPostExecute.
                            Request thisRequest = requestList.get(0);
                            // Worked case: after a tap on the third star, the flags read true,
                            // true, true, false, false, so rating is 3. Since any tap selects the
                            // first star, 3 is sent for the request at index 0.
                            if (oneStar.isSelected()) {
                                mWebService.updateRating(context, thisRequest, rating);
                            }

                        } catch (Exception e) {
                            // A failed upload is logged and kept, so the error is shown instead of
                            // moving on to the next request.
                            Common.logException(e);
                            mError = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // On error the request stays at index 0, no further dialog opens and
                            // the callback is not invoked.
                            if (mError != null) {
                                Toast.makeText(context, mError.getLocalizedMessage() != null ? mError.getLocalizedMessage() : mError.toString(), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // This runs on the main thread after the upload has finished, and it
                            // removes the head of the caller's own list, so the caller sees the
                            // list shrink.
                            requestList.remove(0);
                            if (requestList.size() > 0) {
                                // Each completed submit opens a new dialog for the new head, e.g.
                                // a list of three requests produces three dialogs in turn.
                                showWORatingDialog(context, requestList, callback);
                            } else {
                                // Reached only after the final request is removed; the callback is
                                // optional and skipped when null.
                                Toast.makeText(context, context.getString(R.string.feedback_thank_you), Toast.LENGTH_SHORT).show();
                                if (callback != null) {
                                    callback.onRatingSubmitted();
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions while showing the toast or the next dialog are printed
                            // and otherwise ignored.
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        // Cancel dismisses the dialog without touching the list or calling the callback.
        dialogBuilder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());

        final AlertDialog alertDialog = dialogBuilder.create();
        // show() must come before the block below, because the dialog's buttons and title view
        // exist only once the dialog has been created.
        alertDialog.show();

        try {
            // Under the QA flag, the buttons, title and each star get a fixed content description
            // from string resources.
            if (Common.IS_QA) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                // The platform title view's id is looked up by name in the android package; a
                // result of 0 means it was not found, and the title is left alone.
                int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");
                if (alertTitleId > 0) {
                    View view = alertDialog.findViewById(alertTitleId);
                    view.setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }

                oneStar.setContentDescription(context.getString(R.string.acc_id_wo_rating_star_1));
                twoStar.setContentDescription(context.getString(R.string.acc_id_wo_rating_star_2));
                threeStar.setContentDescription(context.getString(R.string.acc_id_wo_rating_star_3));
                fourStar.setContentDescription(context.getString(R.string.acc_id_wo_rating_star_4));
                fiveStar.setContentDescription(context.getString(R.string.acc_id_wo_rating_star_5));
            }
        } catch (Exception e) {
            // Any exception raised while labelling is printed, and the dialog stays shown.
            e.printStackTrace();
        }
    }
}
