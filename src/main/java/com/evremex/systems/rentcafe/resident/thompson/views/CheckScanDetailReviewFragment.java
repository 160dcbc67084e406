/*
 * Shows the details of one scanned check deposit. onCreate reads the check id from the arguments.
 * onCreateView binds the views and starts a background load, and that task's onPostExecute decodes
 * the Base64 front and back images, builds rotated and scaled copies for the zoom dialog, then
 * fills or hides each detail row. A horizontal swipe on the image switches between front and back,
 * and the zoom buttons enlarge whichever side is showing. onStop cancels a load that has not
 * finished and records that, so onStart launches a new one; until a load finishes, the image
 * bitmaps are null.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CheckScanDepositSummaryGetWs;

import java.util.ArrayList;
import java.util.Collections;

public class CheckScanDetailReviewFragment extends Fragment {
    /**
     * Argument key that newInstance writes and onCreate reads; the stored value must parse as an
     * int, because doInBackground passes it through Integer.parseInt.
     */
    public static final String BUNDLE_KEY_CHECK_ID = "bundle_key_check_id";
    /**
     * Minimum swipe distance
     */
    private static final int MIN_SWIPING_DISTANCE = 50;
    /**
     * Minimum swipe velocity
     */
    private static final int THRESHOLD_VELOCITY = 50;

    private GestureDetector mGestureDetector;
    private CheckDetail mCheckDetail;
    private TextView mCheckNoTv, mAmountTv, mReceiptCtrlTv, mDateReceivedTv, mCheckStatusReasonTv;
    private TextView mCheckStatusReasonLabelTv;
    private TextView mSwipeText;
    private RelativeLayout mCheckNoContainer, mAmountContainer, mReceiptCtrlContainer, mDateReceivedContainer,
            mCheckStatusReasonContainer;
    /**
     * The load in flight. Starting a new load cancels the previous one first, and onStop sets this
     * to null; onCancelled compares itself with this field so that only the current task reports
     * to the user.
     */
    private CheckScanDetailTask mGetCheckDetailTask;
    /**
     * Set when onStop cancels a load that had not finished, so that onStart loads again.
     */
    private boolean mReloadOnStart = false;

    /**
     * Filled from the web service result; only its first element becomes mCheckDetail. It is
     * cleared before every load so results from earlier loads do not pile up.
     */
    private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

    /**
     * Full-size decoded images shown inline; the gesture listener swaps between them.
     */
    private Bitmap mFrontImageDecodedByte, mBackImageDecodedByte;
    /**
     * Copies rotated by 90 degrees and scaled to the screen size minus margins, shown only in the
     * zoom dialog.
     */
    private Bitmap mZoomFrontBitmap, mZoomBackBitmap;
    private ImageView mDisplayCheckImage;

    private String mCheckId;
    /**
     * Starts true; onFling changes it, and zoomInCheckImages reads it to choose the bitmap and the
     * title.
     */
    private boolean isDisplayingFront = true;

    public CheckScanDetailReviewFragment() {
    }

    /**
     * Method to instantiate CheckScanDetailReviewFragment.
     */
    public static CheckScanDetailReviewFragment newInstance(String checkId) {
        CheckScanDetailReviewFragment fragment = new CheckScanDetailReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_CHECK_ID, checkId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key, mCheckId stays null; Integer.parseInt then throws in doInBackground,
        // and the generic catch there cancels the task.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_CHECK_ID)) {
            mCheckId = getArguments().getString(BUNDLE_KEY_CHECK_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkscan_detail_review, container, false);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.check_detail_review_container);

        mCheckNoContainer = (RelativeLayout) view.findViewById(R.id.item_check_detail_review_check_no);
        mAmountContainer = (RelativeLayout) view.findViewById(R.id.item_check_detail_review_amount);
        mReceiptCtrlContainer = (RelativeLayout) view.findViewById(R.id.item_check_detail_review_receipt_ctrl);
        mDateReceivedContainer = (RelativeLayout) view.findViewById(R.id.item_check_detail_review_date_received);
        mCheckStatusReasonContainer =
                (RelativeLayout) view.findViewById(R.id.item_check_detail_review_check_status_reason);

        mCheckNoTv = (TextView) view.findViewById(R.id.val_check_detail_review_check_no);
        mAmountTv = (TextView) view.findViewById(R.id.val_check_detail_review_amount);
        mReceiptCtrlTv = (TextView) view.findViewById(R.id.val_check_detail_review_receipt_ctrl);
        mDateReceivedTv = (TextView) view.findViewById(R.id.val_check_detail_review_date_received);
        mCheckStatusReasonLabelTv =
                (TextView) view.findViewById(R.id.lbl_check_detail_review_check_status_reason);
        mCheckStatusReasonTv = (TextView) view.findViewById(R.id.val_check_detail_review_check_status_reason);

        mSwipeText = (TextView) view.findViewById(R.id.check_detail_review_swipe_text);

        //Gesture Detector Initialization
        mGestureDetector = new GestureDetector(new GestureListener());
        mDisplayCheckImage = (ImageView) view.findViewById(R.id.check_front_image);

        // Returning true consumes the down event, so the rest of the gesture keeps reaching this
        // listener and the detector can recognise a fling.
        mDisplayCheckImage.setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            return true;
        });

        // Click listener to zoom in on image
        view.findViewById(R.id.check_detail_review_btn_zoom_check_img).setOnClickListener(v -> zoomInCheckImages());
        // Click listener to zoom in on image
        view.findViewById(R.id.check_detail_review_btn_zoom_check_txtview).setOnClickListener(v ->
                zoomInCheckImages());

        // Clearing the list keeps a recreated view from appending to old results. Cancelling the
        // previous task makes its onCancelled return early, because it is no longer
        // mGetCheckDetailTask.
        mCheckDetails.clear();
        if (mGetCheckDetailTask != null) {
            mGetCheckDetailTask.cancel(true);
        }

        mGetCheckDetailTask = new CheckScanDetailTask();
        mGetCheckDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.checkUserInactivity(getActivity());
        // Set title bar
        Common.setCustomTitle(getActivity(), getString(R.string.menu_checkscan_check_detail_review));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cancelled in onStop is started again when the fragment returns to the screen.
        if (mReloadOnStart && mGetCheckDetailTask == null) {
            mCheckDetails.clear();
            mGetCheckDetailTask = new CheckScanDetailTask();
            mGetCheckDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Reset on every start, so a later start after a completed load does not fetch again. On
        // the first start the flag is false, so this does not repeat the load begun in
        // onCreateView.
        mReloadOnStart = false;
    }

    @Override
    public void onStop() {
        try {
            if (mGetCheckDetailTask != null) {
                // Read before cancel. Stopping while the status is RUNNING sets the flag to true
                // and the next onStart reloads; once FINISHED the flag is false.
                mReloadOnStart = mGetCheckDetailTask.getStatus() != AsyncTask.Status.FINISHED;
                mGetCheckDetailTask.cancel(true);
                // With the field null, this task's onCancelled fails its identity check and shows
                // nothing, and onStart sees the null that it requires before reloading.
                mGetCheckDetailTask = null;
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    /**
     * Method to show the currently displayed check side enlarged in a dialog
     */
    private void zoomInCheckImages() {
        // The two branches differ only in the bitmap shown (mZoomFrontBitmap or mZoomBackBitmap)
        // and the dialog title.
        if (isDisplayingFront) {
            //View to display large image
            ImageView view = new ImageView(getActivity());
            view.setPadding(10, 50, 10, 0);
            view.setImageBitmap(mZoomFrontBitmap);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),
                    R.style.RedesignBaseTheme_AlertDialog);
            dialog.setTitle("Front Check Image");
            dialog.setPositiveButton("Close", (DialogInterface dialogInt, int which) -> {
                // Dismisses only while the host activity is not finishing.
                if (!getActivity().isFinishing()) {
                    dialogInt.dismiss();
                }
            });
            dialog.setView(view);
            dialog.setCancelable(true);
            dialog.create().show();
        } else {
            //View to display large image
            ImageView view = new ImageView(getActivity());
            view.setPadding(10, 50, 10, 0);
            view.setImageBitmap(mZoomBackBitmap);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),
                    R.style.RedesignBaseTheme_AlertDialog);
            dialog.setTitle("Back Check Image");
            dialog.setPositiveButton("Close", (DialogInterface dialogInt, int which) -> {
                if (!getActivity().isFinishing()) {
                    dialogInt.dismiss();
                }
            });
            dialog.setView(view);
            dialog.setCancelable(true);
            dialog.create().show();
        }
    }

    /**
     * Method to show/hide views conditionally
     */
    private void showHideViews() {
        // Each row is filled or set to GONE; nothing here makes a row visible again, so the rows
        // rely on a freshly inflated layout. The string getters are dereferenced directly, so a
        // null value throws into onPostExecute's catch.
        if (mCheckDetail.getCheckNo().length() > 0) {
            mCheckNoTv.setText(mCheckDetail.getCheckNo());
        } else {
            mCheckNoContainer.setVisibility(View.GONE);
        }

        // An amount of exactly 0 counts as absent and hides the row; the currency formatter uses
        // the app's currency code.
        if (mCheckDetail.getDepositAmount() != 0) {
            mAmountTv.setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(
                    mCheckDetail.getDepositAmount()));
        } else {
            mAmountContainer.setVisibility(View.GONE);
        }

        if (mCheckDetail.getCtrlNo().length() > 0) {
            mReceiptCtrlTv.setText(mCheckDetail.getCtrlNo());
        } else {
            mReceiptCtrlContainer.setVisibility(View.GONE);
        }

        if (mCheckDetail.getDateReceived().length() > 0) {
            mDateReceivedTv.setText(mCheckDetail.getDateReceived());
        } else {
            mDateReceivedContainer.setVisibility(View.GONE);
        }

        // Three cases: deleted shows the delete label with the reason; not deleted but with a
        // non-empty reason shows the fail label; no reason hides the row.
        if (mCheckDetail.getIsDeleted()) {
            mCheckStatusReasonLabelTv.setText(R.string.checkscan_status_reason_label_delete);
            mCheckStatusReasonTv.setText(mCheckDetail.getDeletedReason());
        } else if (!mCheckDetail.getIsDeleted() && mCheckDetail.getDeletedReason() != null
                && mCheckDetail.getDeletedReason().length() > 0) {
            mCheckStatusReasonLabelTv.setText(R.string.checkscan_status_reason_label_fail);
            mCheckStatusReasonTv.setText(mCheckDetail.getDeletedReason());
        } else {
            mCheckStatusReasonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the web call on the thread pool. The response and any error stay in mWebService, and
     * the main-thread callbacks read them from there.
     */
    private class CheckScanDetailTask extends AsyncTask<Void, Void, Void> {

        private final CheckScanDepositSummaryGetWs mWebService = new CheckScanDepositSummaryGetWs();

        @Override
        protected void onPreExecute() {
            // Paired with hideProgressDialog in onPostExecute or onCancelled.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure cancels the task, so onCancelled runs instead of onPostExecute. Only
                // a RentCafeResidentException stores a message for onCancelled to show.
                mWebService.getCheckDepositsWs(getActivity(), Integer.parseInt(mCheckId));
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, which
                // hides the progress dialog and shows the stored error.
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
        protected void onCancelled() {
            // A load cancelled by onStop or replaced by a newer one shows nothing.
            if (getActivity() == null || mGetCheckDetailTask != this) {
                return;
            }
            Common.hideProgressDialog(getActivity());
            String errorMessage = mWebService.getErrorMessage();
            // Shows the dialog only for a non-empty message and a live activity; certificate
            // failures set only an error code, so they show no dialog here.
            if (errorMessage != null && errorMessage.length() > 0 && !getActivity().isFinishing()) {
                new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog)
                        .setMessage(errorMessage)
                        .setPositiveButton("Close", (DialogInterface dialogInt, int which) -> dialogInt.dismiss())
                        .show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
                // A timeout logs the user out instead of showing the details.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // An empty error message is the success signal; any other message skips the
                    // whole display path without showing it.
                    if (mWebService.getErrorMessage().length() == 0) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().invalidateOptionsMenu();
                        }
                        if (mWebService.getCheckDetails() != null) {
                            mCheckDetails.addAll(mWebService.getCheckDetails());
                        }
                        Collections.sort(mCheckDetails, (o1, o2) -> 0);
                        // Only the first returned detail is shown. An empty result throws here,
                        // and the catch below logs it, leaving the rows as inflated.
                        mCheckDetail = mCheckDetails.get(0);

                        // The image fields hold Base64 text, not paths. decodeByteArray returns
                        // null for bytes it cannot decode, and the getWidth call on that null
                        // throws into the catch.
                        byte[] decodedString = Base64.decode(mCheckDetail.getFrontImagePath(), Base64.DEFAULT);
                        mFrontImageDecodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                                decodedString.length);
                        mDisplayCheckImage.setImageBitmap(mFrontImageDecodedByte);

                        byte[] backImageDecodedString = Base64.decode(mCheckDetail.getBackImagePath(),
                                Base64.DEFAULT);
                        mBackImageDecodedByte = BitmapFactory.decodeByteArray(backImageDecodedString, 0,
                                backImageDecodedString.length);


                        // Screen size in pixels, used only to size the zoom copies.
                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        int width = display.getWidth();
                        int height = display.getHeight();

                        Matrix matrix = new Matrix();
                        // A 90-degree rotation swaps the dimensions; for example, a 1200×600 image
                        // becomes 600×1200 before scaling.
                        matrix.postRotate(90);

                        mZoomFrontBitmap = Bitmap.createBitmap(mFrontImageDecodedByte, 0, 0,
                                mFrontImageDecodedByte.getWidth(),
                                mFrontImageDecodedByte.getHeight(), matrix,
                                true);
                        // Scaled to the screen minus 180 pixels of width and 500 of height; for
                        // example, a 1080×1920 screen gives 900×1420. A screen no larger than
                        // those margins makes this throw, which the catch logs.
                        mZoomFrontBitmap = Bitmap.createScaledBitmap(mZoomFrontBitmap, width - 180, height - 500, true);

                        mZoomBackBitmap = Bitmap.createBitmap(mBackImageDecodedByte, 0, 0,
                                mBackImageDecodedByte.getWidth(),
                                mBackImageDecodedByte.getHeight(), matrix,
                                true);
                        mZoomBackBitmap = Bitmap.createScaledBitmap(mZoomBackBitmap, width - 180, height - 500, true);

                        // The detail rows are filled last, so any image failure above also leaves
                        // them unfilled.
                        showHideViews();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }


    /**
     * A leftward swipe (down at x=400, up at x=300: 100 > 50, with speed above 50) shows the back,
     * and a rightward one shows the front. The hint text is set to prompt the opposite swipe.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (e1.getX() - e2.getX() > MIN_SWIPING_DISTANCE
                    && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
                //show back check image
                isDisplayingFront = false;
                mDisplayCheckImage.setImageBitmap(mBackImageDecodedByte);
                mSwipeText.setText(getResources().getString(R.string.checkscan_swipe_front));
            } else if (e2.getX() - e1.getX() > MIN_SWIPING_DISTANCE
                    && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
                //show front check image
                isDisplayingFront = true;
                mDisplayCheckImage.setImageBitmap(mFrontImageDecodedByte);
                mSwipeText.setText(getResources().getString(R.string.checkscan_swipe_back));
            }
            // The result is not used; the image's touch listener returns true whatever this
            // returns.
            return false;
        }
    }

}
