/*
 * Shows one smart-home device as a rounded card: a name, a status icon and text, a spinner while
 * loading and, for locks only, a five-segment battery gauge with a percentage. Callers pass in
 * either a lock or a thermostat through its setter. Each setter stores the object and immediately
 * redraws every widget through updateView. When both are set the lock wins, and the thermostat is
 * ignored until the lock is set back to null.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.text.DecimalFormat;
import java.util.Locale;

public class SmartHomeDeviceView extends LinearLayout {

    private TextView mDeviceNameTextView;
    private TextView mDeviceStatusTextView;
    private ProgressBar mProgressBar;
    private ImageView mDeviceStatusImageView;

    /**
     * Five battery segments, filled from mBatteryStatus0 upward; updateView colours the lit ones
     * and paints the rest dark gray.
     */
    private View mBatteryStatus0;
    private View mBatteryStatus1;
    private View mBatteryStatus2;
    private View mBatteryStatus3;
    private View mBatteryStatus4;
    private TextView mBatteryStatusTextView;

    /**
     * Container of the gauge and percentage text. It is shown for a lock and hidden with INVISIBLE
     * for a thermostat, so it keeps its space in the layout either way.
     */
    private View mBatterySection;

    private SmartHomeLock mSmartLock;

    /**
     * Replaces the displayed lock and redraws at once. Passing null makes the same redraw fall
     * back to a thermostat if one is set. If neither is set, the widgets keep whatever they last
     * showed.
     */
    public void setSmartLock(SmartHomeLock smartLock) {
        mSmartLock = smartLock;
        updateView();
    }

    private SmartHomeThermostat mThermostat;

    /**
     * Stores the thermostat and redraws, but the thermostat only appears while no lock is set,
     * because updateView checks the lock first.
     */
    public void setThermostat(SmartHomeThermostat thermostat) {
        mThermostat = thermostat;
        updateView();
    }

    public SmartHomeDeviceView(Context context) {
        this(context, null);
    }

    public SmartHomeDeviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so every instance becomes a vertical LinearLayout holding
     * view_smart_home_device and caches its child views. The findViewById calls below depend on
     * the inflate having run first.
     */
    public SmartHomeDeviceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(LinearLayout.VERTICAL);

        // Inflate the standard layout
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this layout.
        inflater.inflate(R.layout.view_smart_home_device, this);

        mDeviceNameTextView = findViewById(R.id.lbl_smart_home_device_name);
        mDeviceStatusTextView = findViewById(R.id.lbl_smart_home_device_status);
        mBatteryStatusTextView = findViewById(R.id.lbl_smart_home_device_battery_status);
        mProgressBar = findViewById(R.id.progressbar_smart_home_device);
        mDeviceStatusImageView = findViewById(R.id.img_smart_home_device_status);

        mBatteryStatus0 = findViewById(R.id.img_smart_home_device_battery_0);
        mBatteryStatus1 = findViewById(R.id.img_smart_home_device_battery_1);
        mBatteryStatus2 = findViewById(R.id.img_smart_home_device_battery_2);
        mBatteryStatus3 = findViewById(R.id.img_smart_home_device_battery_3);
        mBatteryStatus4 = findViewById(R.id.img_smart_home_device_battery_4);
        mBatterySection = findViewById(R.id.section_smart_home_device_battery);

        // Styled attributes are obtained and released without reading any values
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
        attributes.recycle();
    }

    /**
     * Called when this view is itself inflated from XML, after its children are added. An instance
     * created with new in code does not get here, so it has no rounded background unless
     * setBackground is called.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_button_rounded_solid));
    }

    /**
     * Rewrites every widget from the current device on each call rather than tracking changes, so
     * repeated calls are harmless. The lock takes priority over the thermostat, and when neither
     * is set the method returns without touching anything.
     */
    private void updateView() {
        if (mSmartLock != null) {
            mDeviceNameTextView.setText(getContext().getString(R.string.iot_lock));
            mBatterySection.setVisibility(View.VISIBLE);
            // The "#" pattern has no fraction digits, so the percentage is rounded to a whole
            // number; for example 45.6 shows as 46%. The %% in the format string prints a literal
            // percent sign.
            mBatteryStatusTextView.setText(String.format(Locale.US, "%s%%", new DecimalFormat("#").format(mSmartLock.getBatteryStatus())));

            // Exactly 0 has its own branch, so an empty battery shows all five segments dark
            // instead of one red one. Each later branch lights one more segment per 20 points:
            // 45.6 fails < 20 and < 40, passes < 60, and lights segments 0 to 2 in yellow.
            // Anything at or above 80, including values over 100, lights all five green. A
            // negative value lands in the < 20 branch with one red segment.
            if (mSmartLock.getBatteryStatus() == 0d) {
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus0, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus1, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus2, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus4, R.color.gray_dark);
            } else if (mSmartLock.getBatteryStatus() < 20d) {
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus0, Common.getIntFromRGB(255, 0, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus1, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus2, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus4, R.color.gray_dark);
            } else if (mSmartLock.getBatteryStatus() < 40d) {
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus0, Common.getIntFromRGB(255, 140, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus1, Common.getIntFromRGB(255, 140, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus2, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus4, R.color.gray_dark);
            } else if (mSmartLock.getBatteryStatus() < 60d) {
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus0, Common.getIntFromRGB(255, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus1, Common.getIntFromRGB(255, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus2, Common.getIntFromRGB(255, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus3, R.color.gray_dark);
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus4, R.color.gray_dark);
            } else if (mSmartLock.getBatteryStatus() < 80d) {
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus0, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus1, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus2, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus3, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus4, R.color.gray_dark);
            } else {
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus0, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus1, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus2, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus3, Common.getIntFromRGB(0, 255, 0));
                Common.setDrawableBackgroundColor(getContext(), mBatteryStatus4, Common.getIntFromRGB(0, 255, 0));
            }

            // While loading, the spinner shows, the icon is cleared to null and the text reads the
            // loading string. The else branch hides the spinner again, so every non-loading redraw
            // removes it.
            if (mSmartLock.isLoading()) {
                Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                mDeviceStatusImageView.setImageDrawable(null);
                mDeviceStatusTextView.setText(getContext().getString(R.string.loading_now));
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                // The switch has no default, so a lock status outside these four leaves the
                // previous text and icon in place. Locking is drawn the same as Locked apart from
                // its text.
                switch (mSmartLock.getLockStatus()) {
                    case Locked:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_lock_status_locked));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_locked));
                        break;
                    case Locking:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_lock_status_locking));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_locked));
                        break;
                    case Unlocked:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.red);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_lock_status_unlocked));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_unlocked));
                        break;
                    case Unknown:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.red);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_lock_status_unknown));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_unknown));
                        break;
                }
            }
        } else if (mThermostat != null) {
            mDeviceNameTextView.setText(getContext().getString(R.string.iot_thermostat));
            // INVISIBLE rather than GONE keeps the battery section's space. Any battery text set
            // earlier for a lock stays in the hidden views.
            mBatterySection.setVisibility(View.INVISIBLE);

            if (mThermostat.isLoading()) {
                Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                mDeviceStatusImageView.setImageDrawable(null);
                mDeviceStatusTextView.setText(getContext().getString(R.string.loading_now));
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                // As with the lock there is no default branch, so an HVAC mode not listed keeps
                // the previous status. Error reuses the lock's unknown-status string and icon.
                switch (mThermostat.getHVACMode()) {
                    case Error:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.red);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_lock_status_unknown));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_unknown));
                        break;
                    case Off:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                        // With the HVAC mode off, the fan mode picks only the text; both paths
                        // show the same power icon.
                        if (mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On) {
                            mDeviceStatusTextView.setText(getContext().getString(R.string.iot_thermostat_status_fan_on));
                            mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power));
                        } else {
                            mDeviceStatusTextView.setText(getContext().getString(R.string.iot_thermostat_status_off));
                            mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power));
                        }
                        break;
                    case Heat:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.red);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_thermostat_status_heating));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_thermostat_heat));
                        break;
                    case Cool:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_thermostat_status_cooling));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_thermostat_cool));
                        break;
                    case Auto:
                        Common.setDrawableBackgroundColor(getContext(), mDeviceStatusImageView, R.color.green);
                        mDeviceStatusTextView.setText(getContext().getString(R.string.iot_thermostat_status_auto));
                        mDeviceStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power));
                        break;
                }
            }
        }
    }

    /**
     * Overload that takes a drawable resource id and resolves it against this view's context
     * before passing it to the framework setBackground.
     */
    public void setBackground(int resId) {
        setBackground(ContextCompat.getDrawable(getContext(), resId));
    }
}
