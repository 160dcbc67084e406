/*
 * Shows a full-screen dialog for one smart-home amenity space with its name, a favorite toggle and
 * a lock slider that remotely unlocks the door while the current time is inside the space's
 * remote-unlock hours. The amenity comes in through the fragment arguments, and each redraw goes
 * through updateAmenityView, which first runs only after the root view has been laid out in
 * onStart, because it positions views by their measured widths. Dragging the lock icon left past
 * half the status section starts UnlockDoorTask, which marks the amenity as loading and calls the
 * lock web service off the main thread. When that task finishes or is cancelled, it clears the
 * loading flag and redraws. The instance is retained across configuration changes, so the amenity
 * and any running task are kept.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.SmartHomeUtils;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockUnlockWs;

import java.util.Calendar;

public class SmartHomeAmenityDialogFragment extends DialogFragment {

    public static final String FRAGMENT_NAME = "fragment_smart_home_amenity_dialog";

    private static final String BUNDLE_KEY_AMENITY_SPACE = "bundle_key_amenity_space";

    /**
     * Gap in pixels between the resting lock icon and the right edge of the status section; it
     * also sets the rightmost x the icon may be dragged to.
     */
    private static final int STATUS_IMAGE_MARGIN = 55;

    /**
     * Never null after onCreate; the loading flag stored on it decides whether the status section
     * shows the progress state or the slider.
     */
    private SmartHomeAmenitySpace mAmenity;

    /**
     * Holds the most recent unlock task so a new unlock attempt can cancel the one before it.
     */
    private UnlockDoorTask mUnlockDoorTask;

    /**
     * Stores the amenity as a Serializable argument rather than a field, so the system can hand it
     * back when it recreates the fragment.
     */
    public static SmartHomeAmenityDialogFragment newInstance(SmartHomeAmenitySpace amenity) {
        SmartHomeAmenityDialogFragment fragment = new SmartHomeAmenityDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_AMENITY_SPACE, amenity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both checks are needed because the arguments may be missing or may lack the amenity key;
        // in either case mAmenity stays null until the fallback below.
        if(getArguments() != null) {
            if(getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACE) != null) {
                mAmenity = (SmartHomeAmenitySpace) getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACE);
            }
        }

        // Ensure mAmenity is not null
        mAmenity = mAmenity == null
                ? new SmartHomeAmenitySpace()
                : mAmenity;

        // Keeps this instance, with mAmenity and mUnlockDoorTask, across configuration changes
        // instead of building a new one from the arguments.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before any content is set on the window; the transparent background lets the
        // layout's own blur section cover the screen.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // Outside taps are handled by the blur section's click listener instead, since the window
        // is stretched to fill the screen in onStart.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_amenity, container, false);

        // If touch detected outside dialog, close dialog
        rootView.findViewById(R.id.section_smart_home_amenity_blur).setOnClickListener(v -> dismiss());

        // Close dialog when tapping x
        rootView.findViewById(R.id.img_smart_home_amenity_hide).setOnClickListener(v -> dismiss());

        // Set color of progress bar
        ProgressBar progressBar = rootView.findViewById(R.id.progressbar_fragment_smart_home_amenity);
        // Tints the spinner white through a colour filter on its indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Makes the dialog window fill the screen, so the layout's blur section receives taps
            // around the dialog content.
            dialog.getWindow().setLayout(width, height);
        }

        // In order to update status view, we need to know its size. We do this next
        if (getView() != null) {
            // Before the first layout pass, getWidth returns 0, so calling updateAmenityView
            // directly here would place the icon and progress bar at wrong positions.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the view is drawn only on the first layout after each
                    // onStart, not on every later layout change.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Set view now that we have a known width and height
                    updateAmenityView();
                }
            });
        }
    }

    /**
     * Shows the message as a long Snackbar on the root view; it does nothing if the view is gone,
     * and any exception is logged rather than thrown.
     */
    private void onAsyncTaskFailed(String errorMessage) {
        try {
            if (getView() != null) {
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception ex) { Common.logException(ex); }
    }

    /**
     * Updates private member mAmenity with parameter and calls updateAmenityView
     */
    void updateAmenityView(SmartHomeAmenitySpace amenity) {
        // No null check here; a null argument would fail on the first field read in
        // updateAmenityView.
        mAmenity = amenity;
        updateAmenityView();
    }

    /**
     * Updates UI elements based on data in mAmenity
     */
    private void updateAmenityView() {
        // Guard against null view
        if(getView() == null) { return; }

        TextView nameLabel = getView().findViewById(R.id.lbl_smart_home_amenity_name);
        nameLabel.setText(mAmenity.getAmenitySpaceName());

        // Favorite image button
        ImageView favoriteImage = getView().findViewById(R.id.img_smart_home_amenity_favorite);
        favoriteImage.setVisibility(View.VISIBLE);

        // Set initial favorite state and image
        boolean isFavorite = SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), mAmenity.getDoorId());
        favoriteImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                isFavorite ? R.drawable.ic_favorite_selected : R.drawable.ic_favorite));

        //noinspection Convert2MethodRef
        favoriteImage.setOnClickListener(v -> {
            // Reads the stored state again on each tap instead of using isFavorite, so repeated
            // taps keep toggling; the image is set to the opposite of the stored state before the
            // store is updated.
            boolean amenityIsFavorite = SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), mAmenity.getDoorId());
            favoriteImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    amenityIsFavorite
                            ? R.drawable.ic_favorite
                            : R.drawable.ic_favorite_selected));

            if (amenityIsFavorite) {
                SmartHomeUtils.removeAmenitySpaceFromFavorite(getActivity(), mAmenity.getDoorId());
            } else {
                SmartHomeUtils.addAmenitySpaceToFavorite(getActivity(), mAmenity.getDoorId());
            }

            // If available, alert parent fragment that favorite has been updated
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeAmenityCallback) {
                //noinspection Convert2MethodRef
                ((Common.SmartHomeAmenityCallback) getTargetFragment()).onFavoriteUpdated();
            }
        });

        // Open only when remote unlock is allowed, both times are set, the start time compares at
        // or before now and the end time at or after now.
        boolean isUnlockDoorWindowOpen = getView() != null
                && mAmenity != null
                && mAmenity.canRemoteUnlock()
                && mAmenity.getRemoteUnlockStartTime() != null
                && mAmenity.getRemoteUnlockEndTime() != null
                && (Common.compareTimeWithoutDate(mAmenity.getRemoteUnlockStartTime(), Calendar.getInstance()) <= 0)
                && (Common.compareTimeWithoutDate(mAmenity.getRemoteUnlockEndTime(), Calendar.getInstance()) >= 0);

        // Last layout in this method will handle view based on isUnlockDoorWindowOpen
        final boolean CAN_REMOTE_UNLOCK = isUnlockDoorWindowOpen;
        final View STATUS_SECTION = getView().findViewById(R.id.section_smart_home_amenity_status);
        final TextView STATUS_LABEL = getView().findViewById(R.id.lbl_smart_home_amenity_status);
        final TextView STATUS_MESSAGE_LABEL = getView().findViewById(R.id.lbl_smart_home_amenity_message);
        final ImageView STATUS_IMAGE = getView().findViewById(R.id.img_smart_home_amenity_status);
        final ProgressBar PROGRESS_BAR = getView().findViewById(R.id.progressbar_fragment_smart_home_amenity);

        // Built fresh on each redraw so it captures that redraw's CAN_REMOTE_UNLOCK value and view
        // references.
        final View.OnTouchListener UNLOCK_TOUCH_LISTENER = new View.OnTouchListener() {
            private float xDelta = 0.0f;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    // Returning false leaves the gesture unhandled when the unlock window was
                    // closed at redraw time.
                    if(!CAN_REMOTE_UNLOCK) { return false; }

                    final int ACTION = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (ACTION) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Setting xDelta to the full width on touch-down means a tap with no
                            // drag can never pass the half-width test on release.
                            xDelta = STATUS_SECTION.getWidth();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Touch move allowed anywhere in dialog
                            xDelta = event.getX();
                            // Only move the icon while it stays within the status section
                            if(xDelta < (STATUS_SECTION.getWidth() - STATUS_IMAGE.getWidth() - STATUS_IMAGE_MARGIN)) {
                                // We also need to keep the progress bar centered while sliding it
                                int progressBarOffset = (STATUS_IMAGE.getWidth() - PROGRESS_BAR.getWidth()) / 2;

                                STATUS_IMAGE.setX(xDelta);
                                PROGRESS_BAR.setX(STATUS_IMAGE.getX() + progressBarOffset);
                            }
                            // Only move events are reported as consumed; the other cases fall
                            // through to return false.
                            return true;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_HOVER_EXIT:
                            // Uses the last drag position. With a 600-wide section, releasing at x
                            // = 200 passes 200 < 300 and starts the unlock, while releasing at 350
                            // snaps the icon back.
                            if (Math.abs(xDelta) < (STATUS_SECTION.getWidth() / 2.0)) {
                                mAmenity.setIsLoading(true);
                                STATUS_LABEL.setText(getString(R.string.iot_lock_status_unlocking));
                                STATUS_MESSAGE_LABEL.setText(getString(R.string.loading));
                                STATUS_IMAGE.setImageResource(R.drawable.ic_lock_locked);
                                Common.updateDrawableBackgroundColor(STATUS_IMAGE, ContextCompat.getColor(getActivity(), R.color.green));

                                // Move lock icon to left hand side
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) STATUS_IMAGE.getLayoutParams();
                                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                STATUS_IMAGE.setLayoutParams(layoutParams);

                                // Both listeners are cleared so further drags cannot start a
                                // second unlock while this one runs.
                                STATUS_SECTION.setOnClickListener(null);
                                STATUS_SECTION.setOnTouchListener(null);

                                // An AsyncTask instance can be executed only once, so each attempt
                                // needs a new task; the thread pool lets it run without waiting
                                // behind other serial tasks.
                                if (mUnlockDoorTask != null) { mUnlockDoorTask.cancel(true); }
                                mUnlockDoorTask = new UnlockDoorTask();
                                mUnlockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                // reset draggable position
                                STATUS_IMAGE.setX(STATUS_SECTION.getWidth() - STATUS_IMAGE.getWidth() - STATUS_IMAGE_MARGIN);
                            }
                            break;
                    }
                } catch(Exception ex) {
                    Common.logException(ex);
                }

                return false;
            }
        };

        // While loading, the lock image is cleared and the spinner takes its place, and touch
        // input is removed so the slider cannot be used.
        if(mAmenity.isLoading()) {
            STATUS_LABEL.setText(getString(R.string.loading_now));
            STATUS_MESSAGE_LABEL.setText(getString(R.string.loading));
            STATUS_IMAGE.setImageResource(0);

            PROGRESS_BAR.setVisibility(View.VISIBLE);

            STATUS_SECTION.setOnClickListener(null);
            STATUS_SECTION.setOnTouchListener(null);
        } else {
            // Set progress bar visibility to gone
            PROGRESS_BAR.setVisibility(View.GONE);

            // set message for inactive unlocking status
            String message = isUnlockDoorWindowOpen
                    ? getString(R.string.iot_amenity_status_locked_message)
                    : mAmenity.canRemoteUnlock()
                    ? getString(R.string.iot_amenity_status_unlock_hours_unavailable)
                    : getString(R.string.iot_amenity_status_unlock_unavailable);

            // Centers the spinner on the icon; for example, with a 120-wide icon and a 60-wide bar
            // the offset is (120 - 60) / 2 = 30.
            int progressImageOffset = (STATUS_IMAGE.getWidth() - PROGRESS_BAR.getWidth()) / 2;

            // The unlock hours are formatted with the device's localized time pattern; the label
            // is empty when remote unlock is not allowed.
            STATUS_LABEL.setText(mAmenity.canRemoteUnlock()
                    ? getString(R.string.iot_amenity_status_unlock_hours,
                    com.evremex.systems.rentcafe.resident.thompson.utils.Formatter.fromCalendarToString(mAmenity.getRemoteUnlockStartTime(), com.evremex.systems.rentcafe.resident.thompson.utils.Formatter.getLocalizedTimeFormatPattern(getActivity())),
                    com.evremex.systems.rentcafe.resident.thompson.utils.Formatter.fromCalendarToString(mAmenity.getRemoteUnlockEndTime(), com.evremex.systems.rentcafe.resident.thompson.utils.Formatter.getLocalizedTimeFormatPattern(getActivity()))) : "");
            STATUS_MESSAGE_LABEL.setText(message);
            Common.updateDrawableBackgroundColor(STATUS_IMAGE, ContextCompat.getColor(getActivity(), isUnlockDoorWindowOpen ? R.color.green : R.color.gray));
            STATUS_IMAGE.setImageResource(R.drawable.ic_lock_locked);
            // Rests the icon at the right edge minus the margin, which is the same point the drag
            // handler resets to.
            STATUS_IMAGE.setX(STATUS_SECTION.getWidth() - STATUS_IMAGE.getWidth() - STATUS_IMAGE_MARGIN);
            PROGRESS_BAR.setX(STATUS_IMAGE.getX() + progressImageOffset);

            // setOnClickListener with null still makes the section clickable, so it keeps
            // receiving the rest of a gesture even though the touch listener returns false for
            // touch-down.
            if (isUnlockDoorWindowOpen) {
                STATUS_SECTION.setOnClickListener(null);
                STATUS_SECTION.setOnTouchListener(UNLOCK_TOUCH_LISTENER);
            } else {
                STATUS_SECTION.setOnClickListener(null);
                STATUS_SECTION.setOnTouchListener(null);
            }
        }
    }

    /**
     * UnlockDoorTask class will remotely unlock the door for the target amenity space
     */
    private class UnlockDoorTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web-service object per task; it carries the error message, error code and success
         * flag from the background step to the UI callbacks.
         */
        private final SmartHomeLockUnlockWs mWebService = new SmartHomeLockUnlockWs();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the dialog switches to its progress
            // state right away.
            mAmenity.setIsLoading(true);
            updateAmenityView();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a worker thread. Each failure records its details on the web service and
                // cancels the task, so onCancelled runs instead of onPostExecute.
                mWebService.unlockDoor(getActivity(), mAmenity);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the activity has been closed while this task was running, just return
                if(getActivity() == null || getActivity().isFinishing() || getView() == null) { return; }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // A timeout error logs the user out instead of resetting the dialog.
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty() && mWebService.wasSuccessful()) {
                    // Reset status after successful unlock
                    mAmenity.setIsLoading(false);
                    updateAmenityView();
                } else {
                    // Show error
                    if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                        // A server-supplied message is shown with an empty title. Only when there
                        // is no message and the call did not succeed is a general error used.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    } else if (!mWebService.wasSuccessful()) {
                        Common.createInformationDialog(getActivity(),
                                getString(R.string.err_msg_general),
                                getString(R.string.err_msg_general_try_again));
                    }

                    // Reset status to initial state
                    mAmenity.setIsLoading(false);
                    // Returning to the non-loading state restores the slider, so the user can try
                    // again.
                    updateAmenityView();

                    // Show the failure message
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // Delayed check of the target fragment after 2.4 seconds
                Runnable runnable = () -> {
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeAmenityCallback) {
                    }
                };
                new Handler().postDelayed(runnable, 2400L);
            } catch (Exception ex) {
                com.evremex.systems.rentcafe.resident.thompson.utils.Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Reset status to initial state so the slider becomes usable again
                mAmenity.setIsLoading(false);
                updateAmenityView();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The certificate dialog's action starts a new task, because this cancelled
                    // instance cannot be executed again.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mUnlockDoorTask = new UnlockDoorTask();
                        mUnlockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Any cancellation other than a certificate error only shows the general error
                    // Snackbar; a server message recorded in doInBackground is not shown here.
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
