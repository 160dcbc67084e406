/*
 * Shows one smart lock in a full-screen dialog, with a battery gauge, boxes for the access code
 * and a slide control that locks or unlocks the door. The lock arrives through the fragment
 * arguments into mLock. onStart waits for the first layout before updateLockView draws it, because
 * the slider positions come from measured widths. Buttons and gestures start one of three
 * AsyncTasks that call web services off the UI thread, write the outcome back into mLock and
 * redraw; after a delay the lock and unlock tasks hand mLock to the target fragment through
 * Common.SmartHomeLockCallback. mLock is the one model shared by the drawing code, the listeners
 * and the tasks, and each task object runs only once, so every retry creates a new one.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockCodeGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockDoorWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockUnlockWs;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Retained dialog fragment whose only model is mLock. Every redraw goes through updateLockView().
 * The target fragment set by the caller receives refresh requests and is handed on to the settings
 * and guests screens.
 */
public class SmartHomeLockDialogFragment extends DialogFragment
{
    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_dialog";

    /**
     * Argument key under which newInstance stores the lock and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";

    /**
     * Passed straight to setX, so it is in pixels. It fixes the image's resting x at the left end
     * of the status section, and, after subtracting the image width as well, its resting x at the
     * right end.
     */
    private static final int STATUS_IMAGE_MARGIN = 55;

    /**
     * The lock the dialog shows. onCreate makes sure it is non-null. It is later replaced by
     * updateLockView(SmartHomeLock) and by a successful LockDoorTask, while the other code changes
     * it in place.
     */
    private SmartHomeLock mLock;

    /**
     * The latest task of each kind, kept so a new request can cancel the previous one before it
     * starts. An AsyncTask instance executes only once, so every start assigns a new object here.
     */
    private GetCodeTask mGetCodeTask;
    private LockDoorTask mLockDoorTask;
    private UnlockDoorTask mUnlockDoorTask;


    /**
     * Stores the lock as a Serializable argument so the framework can recreate the fragment with
     * it. Passing null leaves the argument empty, and onCreate then falls back to a default
     * SmartHomeLock.
     */
    public static SmartHomeLockDialogFragment newInstance(SmartHomeLock lock)
    {
        SmartHomeLockDialogFragment fragment = new SmartHomeLockDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Grab the SmartHomeLock from the arguments
        if (getArguments() != null)
        {
            // The value is fetched once to test it and again to cast it. A missing key leaves
            // mLock null for the fallback below.
            if (getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null)
            {
                mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
            }
        }

        // If no arguments were passed, default values will be used
        if (mLock == null)
        {
            // Every later method dereferences mLock without checking it, so this default keeps
            // them from seeing null.
            mLock = new SmartHomeLock();
        }

        // Retain this fragment across configuration changes
        setRetainInstance(true);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // requestFeature must run before the dialog gets its content, which is why it happens here
        // and not in onCreateView. The transparent window background lets the inflated layout,
        // including its blur section, set the whole look.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back press cancels the dialog, but touches outside it do not. Outside taps are handled
        // by the blur view's click listener instead, since onStart stretches the window over the
        // whole screen.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_smart_home_lock, container, false);

        // Blur (hide) the popup when tapping outside of the primary container
        view.findViewById(R.id.section_smart_home_lock_blur).setOnClickListener(v -> dismiss());

        // Button to hide the popup
        view.findViewById(R.id.img_smart_home_lock_hide).setOnClickListener(v -> dismiss());

        // Only asks the target fragment, when it implements Common.SmartHomeLockCallback, to
        // update mLock. Nothing on screen changes here, and without such a target the button does
        // nothing.
        view.findViewById(R.id.btn_smart_home_lock_refresh).setOnClickListener(v ->
        {
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback)
            {
                ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
            }
        });

        ProgressBar progressBar = view.findViewById(R.id.progressbar_fragment_smart_home_lock);
        // Tints the indeterminate spinner white. updateLockView later moves it so it sits centered
        // over the status image.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return view;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Allow the dialog fragment to fill up the entire screen
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Add listener for when the view is finally drawn
        if (getView() != null)
        {
            // The slider positions use the widths of lockSection and imgLockStatus, which are 0
            // before layout. So the first updateLockView waits for the first global layout.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removing itself makes the listener run once; otherwise every later layout
                    // pass would redraw and reset the slider position.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateLockView();
                }
            });
        }
    }


    //=============================================================================================
    // Methods to update the lock UI
    //=============================================================================================


    void updateLockView(SmartHomeLock lock)
    {
        // Entry point for a caller holding a newer lock. It replaces the stored lock and redraws
        // the view if it exists; data of another lock is ignored.
        if (lock == null || (mLock != null && mLock.getLockId() != null && !mLock.getLockId().equals(lock.getLockId()))) {
            // When the stored lock has no id, any non-null lock is accepted. With stored id A and
            // incoming id B, the method returns here and nothing changes.
            return;
        }
        // From here on, every listener and task reads the new object through mLock.
        mLock = lock;
        updateLockView();
    }


    private void updateLockView()
    {
        // Without a view, before onCreateView or after the view is destroyed, nothing is drawn;
        // mLock still holds the state for the next call.
        if (getView() == null)
        {
            return;
        }

        ((TextView) getView().findViewById(R.id.lbl_smart_home_lock_name)).setText(getString(R.string.iot_lock));

        // Show the lock battery status
        TextView lblBatteryStatus = ((TextView) getView().findViewById(R.id.lbl_smart_home_lock_battery_status));
        // DecimalFormat("#") drops the fraction, rounding half-even, and %% adds a literal percent
        // sign, so a status of 73 shows as "73%".
        lblBatteryStatus.setText(String.format(Locale.US, "%s%%", new DecimalFormat("#").format(mLock.getBatteryStatus())));
        lblBatteryStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));

        // Update the battery indicator to show how much battery is left
        View batteryPosition0 = getView().findViewById(R.id.img_smart_home_lock_battery_0);
        View batteryPosition1 = getView().findViewById(R.id.img_smart_home_lock_battery_1);
        View batteryPosition2 = getView().findViewById(R.id.img_smart_home_lock_battery_2);
        View batteryPosition3 = getView().findViewById(R.id.img_smart_home_lock_battery_3);
        View batteryPosition4 = getView().findViewById(R.id.img_smart_home_lock_battery_4);

        // Five segments light up by band: 0 leaves all of them dark gray, below 20 lights one red,
        // below 40 two orange, below 60 three yellow, below 80 four green, and 80 or more all five
        // green. For example, 55 fails the first three tests and lights segments 0 to 2 yellow.
        if (mLock.getBatteryStatus() == 0)
        {
            Common.updateDrawableBackgroundColor(batteryPosition0, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        }
        else if (mLock.getBatteryStatus() < 20)
        {
            Common.updateDrawableBackgroundColor(batteryPosition0, Common.getIntFromRGB(255, 0, 0));
            Common.updateDrawableBackgroundColor(batteryPosition1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        }
        else if (mLock.getBatteryStatus() < 40)
        {
            Common.updateDrawableBackgroundColor(batteryPosition0, Common.getIntFromRGB(255, 140, 0));
            Common.updateDrawableBackgroundColor(batteryPosition1, Common.getIntFromRGB(255, 140, 0));
            Common.updateDrawableBackgroundColor(batteryPosition2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        }
        else if (mLock.getBatteryStatus() < 60)
        {
            Common.updateDrawableBackgroundColor(batteryPosition0, Common.getIntFromRGB(255, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition1, Common.getIntFromRGB(255, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition2, Common.getIntFromRGB(255, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryPosition4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        }
        else if (mLock.getBatteryStatus() < 80)
        {
            Common.updateDrawableBackgroundColor(batteryPosition0, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition1, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition2, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition3, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        }
        else
        {
            Common.updateDrawableBackgroundColor(batteryPosition0, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition1, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition2, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition3, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryPosition4, Common.getIntFromRGB(0, 255, 0));
        }

        // The settings screen gets the same lock and the same target fragment, so its callbacks
        // reach the fragment that opened this dialog. The dialog closes once the transaction is
        // committed.
        getView().findViewById(R.id.btn_smart_home_lock_settings).setOnClickListener(view ->
        {
            SmartHomeLockSettingsFragment fragment = SmartHomeLockSettingsFragment.newInstance(mLock);
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            fragmentTransaction.addToBackStack("fragment_smart_home_lock_settings");
            fragmentTransaction.commit();

            dismiss();
        });


        // Same hand-off as the settings button, for the guest access screen. The fragment is
        // tagged and added to the back stack under SmartHomeLockGuestsFragment.FRAGMENT_NAME.
        getView().findViewById(R.id.btn_smart_home_lock_access).setOnClickListener(view ->
        {
            SmartHomeLockGuestsFragment fragment = SmartHomeLockGuestsFragment.newInstance(mLock);
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, fragment, SmartHomeLockGuestsFragment.FRAGMENT_NAME);
            fragmentTransaction.addToBackStack(SmartHomeLockGuestsFragment.FRAGMENT_NAME);
            fragmentTransaction.commit();

            dismiss();
        });

        View btnRevealCode = getView().findViewById(R.id.btn_smart_home_lock_reveal_code);
        // The button is hidden only while the code is being shown and is non-empty. A code masked
        // with '*' still counts as non-empty in this test.
        btnRevealCode.setVisibility(mLock.isShowingCode() && mLock.getLockCode() != null && mLock.getLockCode().length() != 0 ? View.GONE : View.VISIBLE);
        btnRevealCode.setOnClickListener(view ->
        {
            // A real code already in mLock is shown locally. A null, empty or '*'-masked code has
            // to be fetched, so a GetCodeTask runs and replaces any earlier one.
            if (mLock != null && mLock.getLockCode() != null && mLock.getLockCode().length() > 0 && !mLock.getLockCode().contains("*"))
            {
                mLock.setShowingCode(true);
                updateLockCodeSection();
            }
            else
            {
                if (mGetCodeTask != null)
                {
                    mGetCodeTask.cancel(true);
                }

                mGetCodeTask = new GetCodeTask();
                // THREAD_POOL_EXECUTOR lets this request run alongside a lock or unlock task
                // instead of waiting behind it on the default serial executor.
                mGetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Rebuilt on every redraw, so the boxes follow the current showing flag and code.
        updateLockCodeSection();

        // Show the lock status
        View lockSection = getView().findViewById(R.id.section_smart_home_lock_status);
        TextView lblLockStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_lock_status);
        TextView lblLockMessage = (TextView) getView().findViewById(R.id.lbl_smart_home_lock_message);
        ImageView imgLockStatus = (ImageView) getView().findViewById(R.id.img_smart_home_lock_status);

        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_fragment_smart_home_lock);

        // On click methods (i.e. refresh)
        View.OnClickListener refreshListener = view ->
        {
            // Same request as the refresh button. The status section gets this listener only in
            // the Unknown state.
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback)
            {
                ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
            }
        };

        // On touch methods (i.e. slide to lock)
        View.OnTouchListener lockListener = new View.OnTouchListener()
        {
            // Last horizontal touch position
            float xDelta = 0f;

            @Override
            public boolean onTouch(View view, @NonNull MotionEvent event)
            {
                try
                {
                    // The gesture works only while the lock is Unlocked; in any other state the
                    // event is reported as unhandled.
                    if (getView() == null || mLock == null || mLock.getLockStatus() != Common.SmartHomeLockStatus.Unlocked)
                    {
                        return false;
                    }

                    // Masking with ACTION_MASK strips the pointer index, so multi-touch down and
                    // up actions match the cases below.
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Each new touch starts from 0, so a tap without movement can never
                            // pass the half-width test on release.
                            xDelta = 0f;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_HOVER_EXIT:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                            // Locking needs the finger released past the middle of the section.
                            // With a 1000 px section, releasing at x = 600 passes 600 > 500, while
                            // releasing at x = 400 snaps the image back.
                            if (xDelta > lockSection.getWidth() / 2.0)
                            {
                                // The state becomes Locking before the request, so this listener's
                                // own guard rejects further touches. Both listeners are also
                                // removed from the section so no second gesture can start.
                                mLock.setLockStatus(Common.SmartHomeLockStatus.Locking);
                                lblLockStatus.setText(getString(R.string.iot_lock_status_locking));
                                lblLockMessage.setText(getString(R.string.loading));

                                // Update the image view
                                imgLockStatus.setImageResource(R.drawable.ic_lock_unlocked);
                                Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.green));
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgLockStatus.getLayoutParams();
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                imgLockStatus.setLayoutParams(layoutParams);
                                lockSection.setOnClickListener(null);
                                lockSection.setOnTouchListener(null);

                                // Perform the lock action
                                if (mLockDoorTask != null)
                                {
                                    mLockDoorTask.cancel(true);
                                }

                                mLockDoorTask = new LockDoorTask();
                                mLockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else
                            {
                                // return to original x position
                                imgLockStatus.setX(STATUS_IMAGE_MARGIN);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // getX() is relative to the section the listener is attached to, so
                            // the image's x follows the finger inside the section.
                            xDelta = event.getX();
                            // The image stops following once it reaches the right resting point. A
                            // 1000 px section and a 120 px image give a limit of 1000 - 120 - 55 =
                            // 825.
                            if (xDelta < lockSection.getWidth() - imgLockStatus.getWidth() - STATUS_IMAGE_MARGIN)
                            {
                                // Move the progress bar with the image
                                int margin = (imgLockStatus.getWidth() - progressBar.getWidth()) / 2;
                                imgLockStatus.setX(xDelta);
                                // The offset (image width - spinner width) / 2 centers the spinner
                                // on the image; widths of 120 and 60 give 30 px.
                                progressBar.setX(imgLockStatus.getX() + margin);
                            }
                            return true;
                    }
                }
                catch (Exception e)
                {
                    // Any failure while dragging is logged, and the event is reported as unhandled
                    // instead of crashing the dialog.
                    Common.logException(e);
                }

                return false;
            }
        };

        // On touch methods (i.e. slide to unlock)
        View.OnTouchListener unlockListener = new View.OnTouchListener()
        {
            // Last horizontal touch position
            float xDelta = 0f;

            @Override
            public boolean onTouch(View view, @NonNull MotionEvent event)
            {
                try
                {
                    // Unlocking is offered only for a Locked lock that allows remote unlock, the
                    // same test updateLockView applies before attaching this listener.
                    if (getView() == null || mLock == null || mLock.getLockStatus() != Common.SmartHomeLockStatus.Locked || !mLock.canRemoteUnlock())
                    {
                        return false;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Starting from the full width means a tap with no movement fails the
                            // test on release, because the width is never below half of itself.
                            xDelta = lockSection.getWidth();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_HOVER_EXIT:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                            // The image starts at the right, so unlocking needs a release left of
                            // the middle. With a 1000 px section, x = 300 passes 300 < 500; abs
                            // also lets a release past the left edge, such as x = -300, count as
                            // 300.
                            if (Math.abs(xDelta) < lockSection.getWidth() / 2.0)
                            {
                                // As in the lock gesture, the Unlocking state and the removed
                                // listeners block another gesture while the request runs.
                                mLock.setLockStatus(Common.SmartHomeLockStatus.Unlocking);
                                lblLockStatus.setText(getString(R.string.iot_lock_status_unlocking));
                                lblLockMessage.setText(getString(R.string.loading));

                                // Update the image view
                                imgLockStatus.setImageResource(R.drawable.ic_lock_locked);
                                Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.green));
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgLockStatus.getLayoutParams();
                                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                imgLockStatus.setLayoutParams(layoutParams);
                                lockSection.setOnClickListener(null);
                                lockSection.setOnTouchListener(null);

                                // Perform the unlock action
                                if (mUnlockDoorTask != null)
                                {
                                    mUnlockDoorTask.cancel(true);
                                }

                                mUnlockDoorTask = new UnlockDoorTask();
                                mUnlockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else
                            {
                                // return to original x position
                                imgLockStatus.setX(lockSection.getWidth() - imgLockStatus.getWidth() - STATUS_IMAGE_MARGIN);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            xDelta = event.getX();
                            // Same right-hand limit as for locking, so dragging right moves the
                            // image no further than its resting point of 825 in the example above.
                            if (xDelta < lockSection.getWidth() - imgLockStatus.getWidth() - STATUS_IMAGE_MARGIN)
                            {
                                // Move the progress bar with the image
                                int margin = (imgLockStatus.getWidth() - progressBar.getWidth()) / 2;
                                imgLockStatus.setX(xDelta);
                                progressBar.setX(imgLockStatus.getX() + margin);
                            }
                            return true;
                    }
                }
                catch (Exception e)
                {
                    Common.logException(e);
                }

                return false;
            }
        };

        // While a request runs, the slider gives way to the spinner and is disabled, so no second
        // lock or unlock can start. The blocking progress dialog is shown as well.
        if (mLock.isLoading())
        {
            // Show the progress bar
            lblLockStatus.setText(getString(R.string.loading_now));
            lblLockMessage.setText(getString(R.string.loading));
            // Resource 0 clears the image, so only the spinner shows.
            imgLockStatus.setImageResource(0);

            progressBar.setVisibility(View.VISIBLE);

            // Disable the status section
            lockSection.setOnClickListener(null);
            lockSection.setOnTouchListener(null);

            Common.showProgressDialog(getActivity());
        }
        else
        {
            progressBar.setVisibility(View.GONE);

            // Hidden on every redraw that is not loading, so a task that clears the loading flag
            // and redraws also removes the dialog.
            Common.hideProgressDialog(getActivity());

            // Computed from the current widths, which is why the first call waits for layout in
            // onStart.
            int margin = (imgLockStatus.getWidth() - progressBar.getWidth()) / 2;

            // Each state sets the texts, the colour, the icon and the resting end of the image,
            // then picks which listener, if any, the section gets. Locking and Unlocking park the
            // image at the end it is moving to but keep the icon of the previous state.
            switch (mLock.getLockStatus())
            {
                case Unknown:
                    lblLockStatus.setText(getString(R.string.iot_lock_status_unknown));
                    lblLockMessage.setText(getString(R.string.iot_lock_status_unknown_message));

                    Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgLockStatus.setImageResource(R.drawable.ic_unknown);
                    imgLockStatus.setX(STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgLockStatus.getX() + margin);

                    // Unknown is the only state in which a tap on the section asks the target
                    // fragment to refresh.
                    lockSection.setOnClickListener(refreshListener);
                    lockSection.setOnTouchListener(null);
                    break;

                case Locked:
                    lblLockStatus.setText(getString(R.string.iot_lock_status_locked));
                    lblLockMessage.setText(getString(mLock.canRemoteUnlock() ? R.string.iot_lock_status_locked_remote_message : R.string.iot_lock_status_locked_message));

                    Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgLockStatus.setImageResource(R.drawable.ic_lock_locked);
                    // Locked rests at the right end; a 1000 px section and a 120 px image give x =
                    // 825.
                    imgLockStatus.setX(lockSection.getWidth() - imgLockStatus.getWidth() - STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgLockStatus.getX() + margin);

                    // Without remote unlock, the locked slider stays inert and the message uses
                    // the other string.
                    if (mLock.canRemoteUnlock())
                    {
                        lockSection.setOnClickListener(null);
                        lockSection.setOnTouchListener(unlockListener);
                    }
                    else
                    {
                        lockSection.setOnClickListener(null);
                        lockSection.setOnTouchListener(null);
                    }
                    break;

                case Unlocked:
                    lblLockStatus.setText(getString(R.string.iot_lock_status_unlocked));
                    lblLockMessage.setText(getString(R.string.iot_lock_status_unlocked_message));

                    Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgLockStatus.setImageResource(R.drawable.ic_lock_unlocked);
                    imgLockStatus.setX(STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgLockStatus.getX() + margin);

                    lockSection.setOnClickListener(null);
                    // Unlocked rests at the left end, and only the slide-to-lock gesture is
                    // attached.
                    lockSection.setOnTouchListener(lockListener);
                    break;

                case Locking:
                    lblLockStatus.setText(getString(R.string.iot_lock_status_locking));
                    lblLockMessage.setText(getString(R.string.loading));

                    Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgLockStatus.setImageResource(R.drawable.ic_lock_unlocked);
                    imgLockStatus.setX(lockSection.getWidth() - imgLockStatus.getWidth() - STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgLockStatus.getX() + margin);

                    lockSection.setOnClickListener(null);
                    lockSection.setOnTouchListener(null);
                    break;

                case Unlocking:
                    lblLockStatus.setText(getString(R.string.iot_lock_status_unlocking));
                    lblLockMessage.setText(getString(R.string.loading));

                    Common.updateDrawableBackgroundColor(imgLockStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgLockStatus.setImageResource(R.drawable.ic_lock_locked);
                    imgLockStatus.setX(STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgLockStatus.getX() + margin);

                    lockSection.setOnClickListener(null);
                    lockSection.setOnTouchListener(null);
                    break;
            }
        }
    }


    private void updateLockCodeSection()
    {
        try
        {
            if (mLock != null && getView() != null)
            {
                LinearLayout lockCodeSection = getView().findViewById(R.id.section_smart_home_lock_code);
                // Six asterisks are the default. They are shown whenever the code is hidden,
                // missing, empty or already masked with '*'.
                String lockCode = "******";

                if (mLock.isShowingCode() && mLock.getLockCode() != null && mLock.getLockCode().length() > 0 && !mLock.getLockCode().contains("*"))
                {
                    lockCode = mLock.getLockCode();
                }

                // Old boxes are removed first, because each call builds the row from scratch.
                lockCodeSection.removeAllViews();

                LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                // Spacers take weight 1 and boxes weight 3, so n characters give n + 1 spacers and
                // a total weight of 4n + 1. For the default six characters the total is 25, and
                // each box gets 3/25 of the width.
                spaceLayoutParams.weight = 1;

                // Add a space before each character
                for (int index = 0; index < lockCode.length(); index++)
                {
                    View view = new View(getActivity());
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setLayoutParams(spaceLayoutParams);
                    lockCodeSection.addView(view);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = 3;

                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundResource(R.drawable.background_border_solid_gray);
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x2));
                    // Each character gets its own bordered box, so the code reads as separate
                    // digits.
                    textView.setText(Character.toString(lockCode.charAt(index)));
                    lockCodeSection.addView(textView);
                }

                // Add a space at the end
                View view = new View(getActivity());
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setLayoutParams(spaceLayoutParams);
                // This trailing spacer matches the leading ones, so the row of boxes has equal
                // space on both sides.
                lockCodeSection.addView(view);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and not rethrown, so a bad code never breaks the redraw that
            // called this method.
            Common.logException(ex);
        }
    }


    /**
     * Shows an error message after a particular task is finished
     *
     * @param errorMessage Error message represented as a string
     */
    private void onAsyncTaskFailed(String errorMessage)
    {
        try
        {
            // Without a view nothing is shown, and the progress dialog is left as it is.
            if (getView() != null)
            {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }
    }


    //=============================================================================================
    // Classes used to lock/unlock the door and get the lock code
    //=============================================================================================


    private class GetCodeTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * A new service object per task carries the result, the error message and the error code
         * from the background thread to the callbacks on the UI thread.
         */
        private final SmartHomeLockCodeGetWs mWebService = new SmartHomeLockCodeGetWs();

        @Override
        protected void onPreExecute()
        {
            // Shown before the request starts; onPostExecute or onCancelled hides it again.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Runs off the UI thread. The service receives the lock, and its result is read
                // back later with getLockCode().
                mWebService.getLockCode(getActivity(), mLock);
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which is
                // how every failure here reaches the error handling. The message or error code set
                // just before tells onCancelled which dialog to show.
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                // Unexpected errors set neither field, so onCancelled shows the general error text
                // unless the service already holds a message.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // The activity or the view may be gone by the time the request finishes; nothing
                // is touched then.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                // A timeout error logs the user out instead of showing the code.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // Storing the code and the showing flag before updateLockView makes the redraw
                    // hide the reveal button and fill the boxes with the fetched characters,
                    // unless they contain '*'.
                    mLock.setLockCode(mWebService.getLockCode());
                    mLock.setShowingCode(true);
                    updateLockView();
                }
                else
                {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                // An error while applying the result falls back to the general message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                Common.hideProgressDialog(getActivity());

                // Dialogs are shown only while the fragment is attached; the progress dialog has
                // already been hidden above either way.
                if (isAdded())
                {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        // The retry builds a fresh GetCodeTask, because an AsyncTask executes only
                        // once. It is stored in mGetCodeTask so a later reveal can cancel it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                        {
                            // Try again
                            mGetCodeTask = new GetCodeTask();
                            mGetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }).show();
                    }
                    else if (mWebService.getErrorMessage().length() > 0)
                    {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                    else
                    {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }


    private class LockDoorTask extends AsyncTask<Void, Void, Void>
    {
        private final SmartHomeLockDoorWs mWebService = new SmartHomeLockDoorWs();

        @Override
        protected void onPreExecute()
        {
            // Setting loading before the redraw switches the section to the spinner and removes
            // both slide listeners before the request is sent.
            mLock.setLoading(true);
            updateLockView();
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Sends mLock as it is now: in the Locking state set by the slide gesture, with
                // loading true.
                mWebService.lockDoor(getActivity(), mLock);
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                // Each failure cancels the task, so onCancelled resets the lock to Unknown and
                // reports the error.
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // Same guard as in GetCodeTask: nothing is touched once the activity or the view
                // is gone.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // On success the service's lock replaces mLock, but nothing is redrawn here.
                    // The screen keeps its loading look, and the delayed callback below is what
                    // triggers the next update.
                    mLock = mWebService.getLock();
                    mLock.setLoading(false);
                }
                else
                {
                    // On a reported error the state becomes Unknown, whose redraw offers
                    // tap-to-refresh, and the message appears in a snackbar.
                    mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
                    mLock.setLoading(false);
                    updateLockView();

                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // Add delay to show the status for a bit, then ask the target to refresh the lock
                Runnable refreshRunnable = () ->
                {
                    Common.hideProgressDialog(getActivity());

                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback)
                    {
                        ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
                    }
                };

                // All three outcomes, timeout included, reach this point. After 2400 ms the
                // runnable hides the progress dialog and passes mLock to the target fragment's
                // updateSmartLock. Handler() binds to the looper of the UI thread that runs
                // onPostExecute.
                new Handler().postDelayed(refreshRunnable, 2400);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // The lock is reset before the error is reported so the section leaves the
                // spinner. With loading now false, the redraw also hides the progress dialog when
                // the view exists.
                mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
                mLock.setLoading(false);
                updateLockView();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    // The retry starts a new LockDoorTask with the current mLock, whose status is
                    // now Unknown rather than Locking.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                    {
                        // Try again
                        mLockDoorTask = new LockDoorTask();
                        mLockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }).show();
                }
                else
                {
                    // Every failure other than a certificate error shows only the general error
                    // text, even one that carried its own message.
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }


    private class UnlockDoorTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Besides the error fields, this service reports wasSuccessful(), and the result check
         * requires it too.
         */
        private final SmartHomeLockUnlockWs mWebService = new SmartHomeLockUnlockWs();

        @Override
        protected void onPreExecute()
        {
            // Same loading switch as in LockDoorTask: spinner on, slide listeners removed,
            // progress dialog shown.
            mLock.setLoading(true);
            updateLockView();
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Sends mLock, which the slide gesture left in the Unlocking state.
                mWebService.unlockDoor(getActivity(), mLock);
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0 && mWebService.wasSuccessful())
                {
                    mLock.setLoading(false);
                }
                else
                {
                    // A server message is shown in an information dialog with an empty title.
                    // Without one, an unsuccessful call gets the general title and the try-again
                    // text.
                    if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0)
                    {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                    else if (!mWebService.wasSuccessful())
                    {
                        Common.createInformationDialog(getActivity(), getString(R.string.err_msg_general), getString(R.string.err_msg_general_try_again));
                    }

                    // The lock then becomes Unknown and is redrawn. The same message also goes to
                    // onAsyncTaskFailed, which hides the progress dialog and shows it in a
                    // snackbar.
                    mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
                    mLock.setLoading(false);
                    updateLockView();

                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // Add delay to show the status for a bit, then ask the target to refresh the lock
                Runnable refreshRunnable = () ->
                {
                    Common.hideProgressDialog(getActivity());

                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback)
                    {
                        ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
                    }
                };

                // Every outcome ends here: 2.4 s later the progress dialog is hidden and the
                // target fragment is asked to refresh mLock.
                new Handler().postDelayed(refreshRunnable, 2400);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // Same recovery as in LockDoorTask.onCancelled: Unknown state and a redraw, then
                // either a certificate retry dialog or the general error.
                mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
                mLock.setLoading(false);
                updateLockView();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                    {
                        // Try again
                        mUnlockDoorTask = new UnlockDoorTask();
                        // The retry needs a new task instance, since the old one has already
                        // executed.
                        mUnlockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }).show();
                }
                else
                {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }
}
