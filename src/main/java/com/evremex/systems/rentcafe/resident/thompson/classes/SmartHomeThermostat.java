/*
 * Holds one thermostat's identity and last known readings as a plain mutable bean: string
 * identifiers and name, the owning user id, the current temperature, heat and cool set points,
 * HVAC and fan mode and state, and a loading flag. Every field starts at a non-null default (empty
 * string, zero, or an enum constant), so getters return a value even before any setter runs.
 * Setters store whatever is passed, null included, with no checks or conversion.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;

public class SmartHomeThermostat implements Serializable {

    public SmartHomeThermostat() {

    }

    private String mThermostatId = "";

    public void setThermostatId(String value) {
        mThermostatId = value;
    }

    public String getThermostatId() {
        return mThermostatId;
    }

    private String mThermostatName = "";

    public void setThermostatName(String value) {
        mThermostatName = value;
    }

    public String getThermostatName() {
        return mThermostatName;
    }

    private String mThermostatGateway = "";

    public void setThermostatGateway(String value) {
        mThermostatGateway = value;
    }

    public String getThermostatGateway() {
        return mThermostatGateway;
    }

    private String mThermostatVoyagerId = "";

    public void setThermostatVoyagerId(String value) {
        mThermostatVoyagerId = value;
    }

    public String getThermostatVoyagerId() {
        return mThermostatVoyagerId;
    }

    private String mUserId = "";

    public void setUserId(String value) {
        mUserId = value;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Zero until set, so a reading of exactly zero cannot be told apart from one that was never
     * filled in.
     */
    private double mTemperature = 0;

    public void setTemperature(double value) {
        mTemperature = value;
    }

    public double getTemperature() {
        return mTemperature;
    }

    /**
     * The heat and cool set points are stored separately and independently; nothing here keeps the
     * heat point below the cool point.
     */
    private double mHeatSetPointC = 0;

    public void setHeatSetPointC(double value) {
        mHeatSetPointC = value;
    }

    public double getHeatSetPointC() {
        return mHeatSetPointC;
    }

    private double mCoolSetPointC = 0;

    public void setCoolSetPointC(double value) {
        mCoolSetPointC = value;
    }

    public double getCoolSetPointC() {
        return mCoolSetPointC;
    }

    /**
     * Mode and state share one enum type and both start at Error, so a thermostat whose status was
     * never set reports Error rather than null.
     */
    private Common.SmartHomeThermostatHVACStatus mHVACMode = Common.SmartHomeThermostatHVACStatus.Error;

    public void setHVACMode(Common.SmartHomeThermostatHVACStatus value) {
        mHVACMode = value;
    }

    public Common.SmartHomeThermostatHVACStatus getHVACMode() {
        return mHVACMode;
    }

    private Common.SmartHomeThermostatHVACStatus mHVACState = Common.SmartHomeThermostatHVACStatus.Error;

    public void setHVACState(Common.SmartHomeThermostatHVACStatus value) {
        mHVACState = value;
    }

    public Common.SmartHomeThermostatHVACStatus getHVACState() {
        return mHVACState;
    }

    /**
     * Fan mode and fan state likewise share an enum and start at Unknown until assigned.
     */
    private Common.SmartHomeThermostatFanStatus mFanMode = Common.SmartHomeThermostatFanStatus.Unknown;

    public void setFanMode(Common.SmartHomeThermostatFanStatus value) {
        mFanMode = value;
    }

    public Common.SmartHomeThermostatFanStatus getFanMode() {
        return mFanMode;
    }

    private Common.SmartHomeThermostatFanStatus mFanState = Common.SmartHomeThermostatFanStatus.Unknown;

    public void setFanState(Common.SmartHomeThermostatFanStatus value) {
        mFanState = value;
    }

    public Common.SmartHomeThermostatFanStatus getFanState() {
        return mFanState;
    }

    /**
     * Plain flag with no logic attached here; it starts false, only changes through setIsLoading,
     * and is serialized along with the other fields because it is not transient.
     */
    private boolean mIsLoading = false;

    public void setIsLoading(boolean value) {
        mIsLoading = value;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

}
