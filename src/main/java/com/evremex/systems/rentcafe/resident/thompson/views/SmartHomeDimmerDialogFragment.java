/*
 * Shows a full-screen dialog for switching a dimmable device on or off and picking its brightness
 * in 20-point steps by dragging across a bar. The device arrives serialized in the arguments and
 * is held in mDevice. Every control edits that same object before an UpdateStateTask sends it to
 * the web service on a pool thread. A drag release is debounced through a Handler, while the power
 * button starts a task at once, and each new task cancels the one before it. When the target
 * fragment implements Common.SmartHomeDeviceCallback, its background refresh is paused during a
 * send, it receives the result, and it handles refresh requests; drawing that needs widths waits
 * for the first layout after onStart.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeDeviceStateSetWs;

import java.text.NumberFormat;

public class SmartHomeDimmerDialogFragment extends DialogFragment {

    // region Constants

    private static final String BUNDLE_KEY_DIMMER = "bundle_key_smart_dimmer";

    public static final String FRAGMENT_NAME = "fragment_smart_home_dimmer_dialog";

    // endregion

    // region Fields

    private SmartHomeDevice mDevice;

    /**
     * Thin vertical markers that updateDividerViews places at 20, 40, 60 and 80 percent of the bar
     * width, where each brightness step's fill ends.
     */
    private View mDivider20;
    private View mDivider40;
    private View mDivider60;
    private View mDivider80;

    /**
     * Handler and runnable of the pending debounced send, kept so the next call can remove a send
     * that is still waiting.
     */
    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;

    /**
     * Most recently started send. A task is cancelled when it is replaced, and onCancelled
     * compares itself against this field to tell a replaced task from a failed one.
     */
    private UpdateStateTask mUpdateStateTask;

    // endregion

    // region Constructors

    public SmartHomeDimmerDialogFragment() {
        // Required empty public constructor
    }

    // endregion

    // region Getters / Setters

    public SmartHomeDevice getDevice() {
        return mDevice;
    }

    // endregion

    // region Override Methods

    public static SmartHomeDimmerDialogFragment newInstance(SmartHomeDevice device) {
        // Passes the device through the arguments Bundle so the framework restores it when the
        // fragment is recreated, which requires the device to be Serializable.
        SmartHomeDimmerDialogFragment fragment = new SmartHomeDimmerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DIMMER, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DIMMER) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DIMMER);
        }
        // A blank device stands in for a missing argument, so the rest of the class can
        // dereference mDevice without null checks; its status then decides which controls
        // updateDeviceView enables.
        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }
        // The retained instance keeps mDevice and the running task across configuration changes
        // instead of rebuilding them from the arguments.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before the window receives its content, so it is called here,
        // before the view from onCreateView is attached. The transparent background lets the
        // layout draw its own full-screen backdrop.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back dismisses the dialog while window-level outside taps do not; the blur section's
        // click listener calls dismiss itself.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_dimmer, container, false);

        rootView.findViewById(R.id.section_smart_home_dimmer_blur).setOnClickListener((view) -> dismiss());

        rootView.findViewById(R.id.img_smart_home_dimmer_hide).setOnClickListener((view) -> dismiss());

        rootView.findViewById(R.id.btn_smart_home_dimmer_refresh).setOnClickListener((view) -> refreshDevice());

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_fragment_smart_home_dimmer);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        RelativeLayout swipeViewSection = (RelativeLayout) rootView.findViewById(R.id.section_fragment_smart_home_dimmer_swipe);
        // All four dividers share this params object: 1 px wide and as tall as the bar. Their x
        // positions are set later, because the section has no width yet.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(1, (int) getResources().getDimension(R.dimen.button_height_large));

        // The swipe view is the filled part of the bar, and its width shows the current level.
        View swipeView = rootView.findViewById(R.id.view_fragment_smart_home_dimmer_swipe);
        swipeView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
        swipeView.setAlpha(.5f);

        mDivider20 = new View(getActivity());
        mDivider20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider20.setLayoutParams(dividerParams);
        mDivider20.setAlpha(.3f);
        swipeViewSection.addView(mDivider20);

        mDivider40 = new View(getActivity());
        mDivider40.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider40.setLayoutParams(dividerParams);
        mDivider40.setAlpha(.3f);
        swipeViewSection.addView(mDivider40);

        mDivider60 = new View(getActivity());
        mDivider60.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider60.setLayoutParams(dividerParams);
        mDivider60.setAlpha(.3f);
        swipeViewSection.addView(mDivider60);

        mDivider80 = new View(getActivity());
        mDivider80.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider80.setLayoutParams(dividerParams);
        mDivider80.setAlpha(.3f);
        swipeViewSection.addView(mDivider80);

        // The dividers were added after the swipe view and would be drawn over the fill; bringing
        // the fill to the front keeps it on top.
        swipeViewSection.bringChildToFront(swipeView);

        rootView.findViewById(R.id.btn_smart_home_dimmer_settings).setOnClickListener((view) -> {
            // The settings screen gets this dialog's own target rather than this dialog, so its
            // callbacks reach the same caller after the dismiss below.
            SmartHomeDeviceSettingsFragment fragment = SmartHomeDeviceSettingsFragment.newInstance(mDevice);
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            transaction.addToBackStack("fragment_smart_home_lock_settings");
            transaction.commit();

            dismiss();
        });

        rootView.findViewById(R.id.btn_smart_home_dimmer_power).setOnClickListener((view) -> {
            // On becomes Off and keeps its level; any other status, including Unknown, becomes On.
            // A stored level of 0 is raised to 20, so a device switched on here never has level 0.
            if (mDevice.getDeviceStatus() == Common.SmartHomeDeviceStatus.On) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Off);
            } else {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.On);
                if (mDevice.getBrightnessLevel() == 0) {
                    mDevice.setBrightnessLevel(20);
                }
            }

            // The power button sends at once, without the 800 ms debounce. The old task is
            // cancelled before the field is replaced. Its onCancelled is delivered later on the
            // main thread, so by then it no longer matches mUpdateStateTask and stays silent.
            if(mUpdateStateTask != null) {
                mUpdateStateTask.cancel(true);
            }

            mUpdateStateTask = new UpdateStateTask();
            mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog window to the full screen; the window exists by the time onStart
        // runs.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (getView() != null) {
            // Widths are zero until layout, so the divider positions and fill width are computed
            // on the first global layout pass. The listener removes itself, so this runs once per
            // onStart.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateDividerViews();
                    updateDeviceView();
                }
            });
        }
    }

    // endregion

    // region Methods

    private void updateDeviceState() {
        // Remove any pending updates
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }

        // Create a new runnable
        mUpdateRunnable = () -> {
            if (mUpdateStateTask != null) {
                mUpdateStateTask.cancel(true);
            }

            mUpdateStateTask = new UpdateStateTask();
            mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };

        // Create update handler and post the update with a delay.
        mUpdateHandler = new Handler();
        // Each call drops the previous pending runnable. With releases 300 ms apart, only one send
        // runs, 800 ms after the last release. The Handler is bound to the calling thread's
        // looper, which is the main thread here, so the task is started from the main thread.
        mUpdateHandler.postDelayed(mUpdateRunnable, 800);
    }

    /**
     * A failure message is shown only while the view exists, because Snackbar needs a view to
     * attach to. The progress dialog is hidden first, and any exception is logged rather than
     * rethrown.
     */
    private void onAsyncTaskFailed(String errorMessage) {
        try {
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Asks the target to reload this device. Nothing happens if there is no target or it does not
     * implement the callback.
     */
    private void refreshDevice() {
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                ((Common.SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
            }
        }
    }

    /**
     * Accepts fresh device data from outside this class and replaces the held object, so later
     * sends and touch handling use it, then redraws.
     */
    void updateDeviceView(SmartHomeDevice device) {
        mDevice = device;
        updateDeviceView();
    }

    /**
     * With a section width of 1000 px the markers go to x 200, 400, 600 and 800, the same edges
     * where the fill ends for levels 20 to 80. Returns early once the view is gone.
     */
    private void updateDividerViews() {
        if (getView() == null) {
            return;
        }

        View swipeViewSection = getView().findViewById(R.id.section_fragment_smart_home_dimmer_swipe);

        mDivider20.setX((int) (swipeViewSection.getWidth() * .2));
        mDivider40.setX((int) (swipeViewSection.getWidth() * .4));
        mDivider60.setX((int) (swipeViewSection.getWidth() * .6));
        mDivider80.setX((int) (swipeViewSection.getWidth() * .8));
    }

    /**
     * Redraws the dialog from mDevice and rewires the bar's listeners by state. While loading the
     * bar ignores input, Unknown turns taps into refresh requests, and Off and On enable dragging.
     */
    private void updateDeviceView() {
        if (getView() == null) {
            return;
        }

        TextView lblDeviceName = getView().findViewById(R.id.lbl_smart_home_dimmer_name);
        lblDeviceName.setText(getString(R.string.iot_dimmer));

        View btnSwipeSection = getView().findViewById(R.id.section_fragment_smart_home_dimmer_swipe);
        View btnSwipeView = getView().findViewById(R.id.view_fragment_smart_home_dimmer_swipe);
        TextView lblDeviceStatus = getView().findViewById(R.id.lbl_smart_home_dimmer_status);
        ImageView imgDeviceStatus = getView().findViewById(R.id.img_smart_home_dimmer_status);
        ProgressBar progressBar = getView().findViewById(R.id.progressbar_fragment_smart_home_dimmer);

        Common.setDrawableBackgroundColor(getContext(), btnSwipeSection, R.color.background_dark_clickable);

        View.OnClickListener refreshClickListener = (view) -> refreshDevice();

        // Drag handler for the fill. newX carries the latest finger position between events, and
        // the release branch snaps it to a step.
        View.OnTouchListener swipeListener = new View.OnTouchListener() {
            float newX = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    if (getView() == null || mDevice == null) {
                        return false;
                    }

                    // Masking strips the pointer-index bits, so multi-touch pointer down and up
                    // events match their cases.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // newX starts at the touch-down position, so a tap with no movement
                            // releases on the step under the finger.
                            newX = event.getX();
                            return false;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_HOVER_EXIT:
                            int btnWidth = 0;
                            int dimmerLevel = 0;
                            Common.SmartHomeDeviceStatus newDeviceStatus = Common.SmartHomeDeviceStatus.Unknown;

                            // On release each step owns the band within 10 percent of the width
                            // around its marker. With a width of 1000: newX 250 is below 300,
                            // giving level 20 and a fill of 200; newX 650 gives 60 and 600; newX
                            // 950 gives 100 and the full width; anything below 100 gives Off and
                            // an empty fill.
                            if (newX < btnSwipeSection.getWidth() * .1) {
                                lblDeviceStatus.setText(getString(R.string.iot_device_status_off));
                                dimmerLevel = 0;
                                newDeviceStatus = Common.SmartHomeDeviceStatus.Off;
                                btnWidth = 0;
                            } else if (newX < btnSwipeSection.getWidth() * .3) {
                                lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(20)));
                                dimmerLevel = 20;
                                newDeviceStatus = Common.SmartHomeDeviceStatus.On;
                                btnWidth = (int) (btnSwipeSection.getWidth() * .2);
                            } else if (newX < btnSwipeSection.getWidth() * .5) {
                                lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(40)));
                                dimmerLevel = 40;
                                newDeviceStatus = Common.SmartHomeDeviceStatus.On;
                                btnWidth = (int) (btnSwipeSection.getWidth() * .4);
                            } else if (newX < btnSwipeSection.getWidth() * .7) {
                                lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(60)));
                                dimmerLevel = 60;
                                newDeviceStatus = Common.SmartHomeDeviceStatus.On;
                                btnWidth = (int) (btnSwipeSection.getWidth() * .6);
                            } else if (newX < btnSwipeSection.getWidth() * .9) {
                                lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(80)));
                                dimmerLevel = 80;
                                newDeviceStatus = Common.SmartHomeDeviceStatus.On;
                                btnWidth = (int) (btnSwipeSection.getWidth() * .8);
                            } else {
                                lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(100)));
                                dimmerLevel = 100;
                                newDeviceStatus = Common.SmartHomeDeviceStatus.On;
                                btnWidth = btnSwipeSection.getWidth();
                            }

                            // The fill is set to the snapped width even when the level is
                            // unchanged, so a drag that ends on the same step snaps back to it.
                            ViewGroup.LayoutParams params = btnSwipeView.getLayoutParams();
                            params.width = btnWidth;
                            btnSwipeView.setLayoutParams(params);

                            // Only a real change is sent. The bar's listeners are removed until
                            // updateDeviceView runs again, so no further drag can edit mDevice
                            // while the debounced send is pending or running.
                            if (dimmerLevel != mDevice.getBrightnessLevel() || newDeviceStatus != mDevice.getDeviceStatus()) {
                                mDevice.setDeviceStatus(newDeviceStatus);
                                mDevice.setBrightnessLevel(dimmerLevel);

                                btnSwipeSection.setOnClickListener(null);
                                btnSwipeSection.setOnTouchListener(null);
                                btnSwipeView.setOnClickListener(null);
                                btnSwipeView.setOnTouchListener(null);

                                updateDeviceState();
                            }

                            break;

                        case MotionEvent.ACTION_MOVE:
                            // newX is stored even past the right edge, where the fill and label
                            // stop following the finger, so a release there lands in the last band
                            // and gives 100. A negative position gives an empty fill and, on
                            // release, Off.
                            newX = event.getX();

                            if (newX < btnSwipeSection.getWidth()) {
                                ViewGroup.LayoutParams newParams = btnSwipeView.getLayoutParams();
                                newParams.width = newX < 0 ? 0 : (int) newX;
                                btnSwipeView.setLayoutParams(newParams);

                                // The label preview uses the same bands as the release, so the
                                // text names the step a release would pick. Returning true keeps
                                // the move events coming.
                                if (newX < btnSwipeSection.getWidth() * .1) {
                                    lblDeviceStatus.setText(getString(R.string.iot_device_status_off));
                                } else if (newX < btnSwipeSection.getWidth() * .3) {
                                    lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(20)));
                                } else if (newX < btnSwipeSection.getWidth() * .5) {
                                    lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(40)));
                                } else if (newX < btnSwipeSection.getWidth() * .7) {
                                    lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(60)));
                                } else if (newX < btnSwipeSection.getWidth() * .9) {
                                    lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(80)));
                                } else {
                                    lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(100)));
                                }
                            }
                            return true;

                        default:
                            return false;
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }

                return false;
            }
        };

        // While the device is loading, the section loses its listeners and both the inline spinner
        // and the progress dialog show.
        if (mDevice.isLoading()) {
            lblDeviceStatus.setText(getString(R.string.loading_now));

            imgDeviceStatus.setImageResource(0);

            progressBar.setVisibility(View.VISIBLE);

            btnSwipeSection.setOnClickListener(null);
            btnSwipeSection.setOnTouchListener(null);

            Common.showProgressDialog(getActivity());
        } else {
            progressBar.setVisibility(View.GONE);

            Common.hideProgressDialog(getActivity());

            // Unknown and Off keep a 10 px sliver of fill; the On case computes its own width.
            int btnWidth = 10;
            switch (mDevice.getDeviceStatus()) {
                // Unknown: a tap on either part of the bar asks the target for a refresh, and
                // dragging is disabled.
                case Unknown:
                    lblDeviceStatus.setText(getString(R.string.iot_lock_status_unknown));
                    Common.updateDrawableBackgroundColor(imgDeviceStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgDeviceStatus.setImageResource(R.drawable.ic_unknown);

                    btnSwipeSection.setOnClickListener(refreshClickListener);
                    btnSwipeSection.setOnTouchListener(null);

                    btnSwipeView.setOnClickListener(refreshClickListener);
                    btnSwipeView.setOnTouchListener(null);
                    break;

                case Off:
                    lblDeviceStatus.setText(getString(R.string.iot_device_status_off));
                    Common.updateDrawableBackgroundColor(imgDeviceStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgDeviceStatus.setImageResource(R.drawable.ic_lights_off);

                    btnSwipeSection.setOnClickListener(null);
                    btnSwipeSection.setOnTouchListener(swipeListener);

                    btnSwipeView.setOnClickListener(null);
                    btnSwipeView.setOnTouchListener(swipeListener);
                    break;

                case On: {
                    // Formats the level as a whole number using the default locale.
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    numberFormat.setMinimumFractionDigits(0);
                    numberFormat.setMaximumFractionDigits(0);
                    lblDeviceStatus.setText(getString(R.string.iot_device_status_brightness, numberFormat.format(mDevice.getBrightnessLevel())));
                    Common.updateDrawableBackgroundColor(imgDeviceStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgDeviceStatus.setImageResource(R.drawable.ic_lights_on);

                    double percent = mDevice.getBrightnessLevel() / 100;
                    double fullWidth = btnSwipeSection.getWidth();
                    btnWidth = (int) (fullWidth * percent);

                    btnSwipeSection.setOnClickListener(null);
                    btnSwipeSection.setOnTouchListener(swipeListener);

                    btnSwipeView.setOnClickListener(null);
                    btnSwipeView.setOnTouchListener(swipeListener);
                    break;
                }
            }

            ViewGroup.LayoutParams params = btnSwipeView.getLayoutParams();
            params.width = btnWidth;
            btnSwipeView.setLayoutParams(params);
        }
    }

    // endregion

    // region Tasks

    private class UpdateStateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its web service object, whose error code and message carry the outcome
         * from the pool thread to onPostExecute or onCancelled.
         */
        private final SmartHomeDeviceStateSetWs mWebService = new SmartHomeDeviceStateSetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());

            // Background refresh on the target is paused while the update runs. It is resumed when
            // the task finishes or fails.
            if (getTargetFragment() != null) {
                if (getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                    ((Common.SmartHomeDeviceCallback) getTargetFragment()).deactivateBackgroundRefresh();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends mDevice as it stands when the task runs, so edits made before the debounce
                // fires are included. Each failure records its details and calls cancel, and
                // AsyncTask then runs onCancelled instead of onPostExecute.
                mWebService.updateDeviceInfo(getActivity(), mDevice);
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

        @Override
        protected void onPostExecute(Void val) {
            try {
                // If the screen is gone, only the target's refresh is resumed, so the pause set in
                // onPreExecute does not outlive the task.
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    Common.hideProgressDialog(getActivity());

                    // A timeout signs the user out. An empty error message means success and
                    // redraws the dialog. Any other message is shown, and the target is asked to
                    // reload the device.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0) {
                        updateDeviceView();
                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());

                        refreshDevice();
                    }

                    // In both the success and error cases, the target updates its grid from the
                    // same mDevice object and resumes its background refresh.
                    if (getTargetFragment() != null) {
                        if (getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                            ((Common.SmartHomeDeviceCallback) getTargetFragment()).updateGridView(mDevice);
                            ((Common.SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                        }
                    }
                } else if (getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                    ((Common.SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                }
            } catch (Exception e) {
                Common.logException(e);
                // A failure inside this handler still reaches the user as the generic error
                // message.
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

                // A certificate failure shows a dialog whose callback starts a fresh task for the
                // same mDevice. Other failures show the recorded message, or the generic one when
                // none was recorded.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mUpdateStateTask = new UpdateStateTask();
                        mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }

                // Resumes the target's refresh and redraws, which gives the bar its listeners back
                // after a drag release removed them.
                if (getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                    ((Common.SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                }
                updateDeviceView();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    // endregion
}
