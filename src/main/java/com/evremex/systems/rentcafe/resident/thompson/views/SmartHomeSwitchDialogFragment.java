/*
 * Shows one smart-home switch as a full-screen dialog whose slider the user drags to turn the
 * device on or off. The device comes in through the arguments bundle, and each redraw goes through
 * updateDeviceView, which builds the slider's touch handling from the device's status. A release
 * that changes the status is stored on the device at once, then sent 800 ms later by
 * UpdateStateTask on the thread pool. The target fragment, when it implements
 * Common.SmartHomeDeviceCallback, is asked to refresh the device, gets the updated device for its
 * grid, and has its background refresh paused while an update runs. Handler, runnable, task and
 * touch owner are fields shared by the UI thread and the task callbacks.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeDeviceStateSetWs;

public class SmartHomeSwitchDialogFragment extends DialogFragment {
    public static final String FRAGMENT_NAME = "fragment_smart_home_switch_dialog";

    private static final String BUNDLE_KEY_SWITCH = "bundle_key_smart_switch";

    /**
     * The update currently in flight; onCancelled compares itself with this field to tell a
     * superseded task from a failed one.
     */
    private UpdateStateTask mUpdateStateTask;
    /**
     * The view that owns the current gesture, set on down and cleared on release, so a touch on
     * another view is ignored meanwhile.
     */
    private View mActiveView;
    private SmartHomeDevice mDevice;
    /**
     * Handler and runnable of the pending delayed update, kept so the next slider release can
     * remove a pending post before posting its own.
     */
    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;

    public SmartHomeDevice getDevice() {
        return mDevice;
    }

    /**
     * Stores the device in the arguments bundle by serialization, so onCreate reads it back from
     * there and not from this call.
     */
    public static SmartHomeSwitchDialogFragment newInstance(SmartHomeDevice sw) {
        SmartHomeSwitchDialogFragment fragment = new SmartHomeSwitchDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_SWITCH, sw);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to an empty SmartHomeDevice when the arguments are missing, so later code can
        // read mDevice without a null check.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SWITCH) != null) {
            mDevice = (SmartHomeDevice)getArguments().getSerializable(BUNDLE_KEY_SWITCH);
        }

        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        // Keeps this instance, with its device, handler and running task, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // No title bar and a transparent window, so only the inflated layout shows; back cancels,
        // but a touch outside does not.
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_smart_home_switch, container, false);

        // The blurred backdrop dismisses explicitly, since outside touches are turned off in
        // onCreateDialog.
        root.findViewById(R.id.section_smart_home_switch_blur).setOnClickListener(view -> dismiss());
        root.findViewById(R.id.img_smart_home_switch_hide).setOnClickListener(view -> dismiss());
        root.findViewById(R.id.btn_smart_home_switch_refresh).setOnClickListener(view -> {
            refreshDevice();
        });

        ProgressBar progressBar = root.findViewById(R.id.progressbar_fragment_smart_home_switch);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Opens the settings screen in the activity's content container with this dialog's target
        // passed on, pushes it on the back stack so back returns to the list, then closes the
        // dialog.
        root.findViewById(R.id.btn_smart_home_switch_settings).setOnClickListener(view -> {
            SmartHomeDeviceSettingsFragment fragment = SmartHomeDeviceSettingsFragment.newInstance(mDevice);
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            transaction.addToBackStack("fragment_smart_home_lock_settings");

            transaction.commit();
            dismiss();
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dlg = getDialog();
        if (dlg != null) {
            // Stretches the window to the full screen, since the default dialog window wraps its
            // content.
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (getView() != null) {
            // The slider sizes come from slideSection.getWidth(), which is 0 until layout has run,
            // so the first draw waits for a global layout pass; the listener removes itself and
            // runs once.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateDeviceView();
                }
            });
        }
    }

    /**
     * Debounces updates: a pending post is removed, then a new one runs after 800 ms, cancelling
     * any running task and starting a fresh one. So only the last change within that window is
     * sent.
     */
    private void updateDeviceState() {
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }

        mUpdateRunnable = () -> {
            if (mUpdateStateTask != null) {
                mUpdateStateTask.cancel(true);
            }

            mUpdateStateTask = new UpdateStateTask();
            mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };
        mUpdateHandler = new Handler();

        mUpdateHandler.postDelayed(mUpdateRunnable, 800);
    }

    /**
     * Reports an error only while the view exists, hiding the progress dialog and showing a
     * snackbar; an exception while reporting is only logged.
     */
    private void onAsyncTaskFailed(@NonNull String errMsg) {
        try {
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errMsg, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Hands the device to the target fragment to reload; nothing happens when the target does not
     * implement the callback.
     */
    private void refreshDevice() {
        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
            ((Common.SmartHomeDeviceCallback)getTargetFragment()).refreshDevice(mDevice);
        }
    }

    /**
     * Lets the target push a fresh device back in; it replaces mDevice and redraws at once.
     */
    void updateDeviceView(@NonNull SmartHomeDevice newDevice) {
        mDevice = newDevice;
        updateDeviceView();
    }

    /**
     * Rebuilds every view state from mDevice; returns when there is no view, so calls before
     * onCreateView or after destroy do nothing.
     */
    private void updateDeviceView() {
        if (getView() == null) {
            return;
        }

        TextView titleLabel = getView().findViewById(R.id.lbl_smart_home_switch_name);
        titleLabel.setText(getString(R.string.iot_switch));

        View slideSection = getView().findViewById(R.id.section_fragment_smart_home_switch_swipe);
        View slideHandle = getView().findViewById(R.id.view_fragment_smart_home_switch_swipe);
        TextView titleStatusLabel = getView().findViewById(R.id.lbl_smart_home_switch_status);

        ImageView lockImage = getView().findViewById(R.id.img_smart_home_switch_status);
        ProgressBar progressBar = getView().findViewById(R.id.progressbar_fragment_smart_home_switch);

        Common.setDrawableBackgroundColor(getContext(), slideSection, R.color.background_dark_clickable);

        slideHandle.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
        slideHandle.setAlpha(0.5f);

        ViewGroup.LayoutParams slideHandleParams = slideHandle.getLayoutParams();
        // The handle covers half the track: On puts it at x equal to half the width, Off at 0. A
        // 600 px track gets a 300 px handle, placed at x 300 for On.
        slideHandleParams.width =  (int)(slideSection.getWidth() * 0.5);
        slideHandle.setLayoutParams(slideHandleParams);

        final View.OnClickListener updateListener = view -> {
            refreshDevice();
        };

        // Built again on every redraw, so newX starts at 0 each time and keeps the last down or
        // move position across events of one gesture.
        final View.OnTouchListener slideListener = new View.OnTouchListener() {
            float newX = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    if (getView() == null) {
                        return false;
                    } else if (mDevice == null) {
                        return false;
                    } else if (mActiveView != null && mActiveView != view) {
                        return false;
                    }

                    // Masking drops the pointer index bits, so the pointer down and up actions
                    // match their cases.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_HOVER_EXIT:
                            mActiveView = null;

                            // Snap the handle to whichever side it was released nearer to
                            Common.SmartHomeDeviceStatus newStatus;
                            // A release left of 30% of the track width snaps to Off, and anything
                            // else snaps to On. On a 600 px track, a release at x < 180 means Off.
                            if (newX < (slideSection.getWidth() * 0.3)) {
                                titleStatusLabel.setText(getString(R.string.iot_device_status_off));

                                newStatus = Common.SmartHomeDeviceStatus.Off;
                                slideHandle.setX(0);
                            } else {
                                titleStatusLabel.setText(getString(R.string.iot_device_status_on));

                                newStatus = Common.SmartHomeDeviceStatus.On;
                                slideHandle.setX((int)(slideSection.getWidth() * 0.5));
                            }

                            // Releasing on the side it already shows just snaps the handle back
                            // and sends nothing.
                            if (newStatus != mDevice.getDeviceStatus()) {
                                mDevice.setDeviceStatus(newStatus);

                                // Touch and click handling are taken off until the next redraw, so
                                // no new drag can start while the change waits to be sent.
                                slideSection.setOnClickListener(null);
                                slideSection.setOnTouchListener(null);

                                updateDeviceState();
                            }

                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_DOWN:
                            mActiveView = view;
                            newX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            newX = event.getX();
                            // While dragging, the handle follows the finger only inside the left
                            // half of the track, from x 0 up to half the width, so it never slides
                            // past the On position.
                            if (newX < (slideSection.getWidth() * 0.5) && newX >= 0) {
                                slideHandle.setX(newX);
                            }
                            return true;
                    }
                } catch (Exception ex) {
                    Common.logException(ex);
                }

                return false;
            }
        };

        // While loading, the slider takes no input and both the inline spinner and the activity
        // progress dialog are shown; the other branch hides both.
        if (mDevice.isLoading()) {
            titleStatusLabel.setText(getString(R.string.loading_now));
            lockImage.setImageResource(0);

            progressBar.setVisibility(View.VISIBLE);

            slideSection.setOnClickListener(null);
            slideSection.setOnTouchListener(null);

            Common.showProgressDialog(getActivity());
        } else {
            progressBar.setVisibility(View.GONE);
            Common.hideProgressDialog(getActivity());

            switch (mDevice.getDeviceStatus()) {
                // With Unknown status the slider cannot be dragged; a tap on the track asks the
                // target to refresh the device.
                case Unknown:
                    titleStatusLabel.setText(getString(R.string.iot_lock_status_unknown));
                    Common.updateDrawableBackgroundColor(lockImage, ContextCompat.getColor(getActivity(), R.color.red));
                    lockImage.setImageResource(R.drawable.ic_unknown);

                    slideHandle.setX(0);

                    slideSection.setOnClickListener(updateListener);
                    slideSection.setOnTouchListener(null);

                    break;
                // On and Off share the same touch listener; they differ only in label, icon and
                // the handle's start position.
                case On:
                    titleStatusLabel.setText(getString(R.string.iot_device_status_on));
                    Common.updateDrawableBackgroundColor(lockImage, ContextCompat.getColor(getActivity(), R.color.green));
                    lockImage.setImageResource(R.drawable.ic_lights_on);

                    slideHandle.setX((int)(slideSection.getWidth() * 0.5));

                    slideSection.setOnClickListener(null);
                    slideSection.setOnTouchListener(slideListener);

                    break;
                case Off:
                    titleStatusLabel.setText(getString(R.string.iot_device_status_off));
                    Common.updateDrawableBackgroundColor(lockImage, ContextCompat.getColor(getActivity(), R.color.green));
                    lockImage.setImageResource(R.drawable.ic_lights_off);

                    slideHandle.setX(0);

                    slideSection.setOnClickListener(null);
                    slideSection.setOnTouchListener(slideListener);

                    break;
            }
        }
    }

    private class UpdateStateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task has its own web service object, so the error code and message read in the
         * callbacks belong to this attempt only.
         */
        private final SmartHomeDeviceStateSetWs mWebService = new SmartHomeDeviceStateSetWs();

        @Override
        protected void onPreExecute() {
            // Pausing the target's background refresh here stops it from reloading the device
            // while the new state is being sent.
            Common.showProgressDialog(getActivity());

            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                ((Common.SmartHomeDeviceCallback)getTargetFragment()).deactivateBackgroundRefresh();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Sends mDevice, whose status was already set on release, so the request carries
                // the chosen On or Off.
                mWebService.updateDeviceInfo(getActivity(), mDevice);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // The error is recorded before cancelling. cancel(true) makes the framework call
                // onCancelled instead of onPostExecute, and onCancelled reads the error code to
                // choose between the certificate dialog and the error message.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                // No message or code is recorded here, so onCancelled falls back to the general
                // error message when the service holds none.
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The task can finish after the activity is finishing or the view is gone. In that
                // case nothing is touched but the target's background refresh, paused in
                // onPreExecute.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    if (getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                        ((Common.SmartHomeDeviceCallback)getTargetFragment()).activateBackgroundRefresh();
                    }
                    return;
                }

                Common.hideProgressDialog(getActivity());
                // A timeout logs the user out. An empty error message counts as success and
                // redraws. Any other message is shown, and the target is asked to reload the
                // device.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    updateDeviceView();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                    refreshDevice();
                }

                // Matches the deactivateBackgroundRefresh call in onPreExecute. Background refresh
                // stays off only while this update is in flight. This runs after success and after
                // failure. onCancelled reactivates it when the task is cancelled.
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                    ((Common.SmartHomeDeviceCallback)getTargetFragment()).updateGridView(mDevice);
                    ((Common.SmartHomeDeviceCallback)getTargetFragment()).activateBackgroundRefresh();
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            // A task replaced by a newer update was cancelled on purpose and reports nothing.
            if (mUpdateStateTask != this) {
                return;
            }
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // On a certificate error the alert's callback retries by starting a new task
                    // and storing it in mUpdateStateTask, so that retry's own cancellation is not
                    // taken as superseded.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mUpdateStateTask = new UpdateStateTask();
                        mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    String errMsg = mWebService.getErrorMessage();
                    // Uses the service's message when there is one, else the general error text.
                    onAsyncTaskFailed(errMsg != null && errMsg.length() > 0 ? errMsg : getString(R.string.err_msg_general));
                }

                // The slider takes touches again; the restarted background refresh re-reads the
                // device, since a refresh now would fail the same way and leave it loading.
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                    ((Common.SmartHomeDeviceCallback)getTargetFragment()).activateBackgroundRefresh();
                }
                // Redraws from mDevice, which still holds the status set on release, and attaches
                // the slider listener again for On or Off.
                updateDeviceView();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
