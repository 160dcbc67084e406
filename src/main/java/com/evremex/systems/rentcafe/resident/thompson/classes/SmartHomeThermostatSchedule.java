/*
 * Describes one thermostat schedule slot: which period of the day it is, which weekday, a start
 * time, and heat and cool set points. clone builds a new instance field by field, and equals
 * compares all five fields. The static compareScheduleType orders slots by period and takes two
 * schedules and returns an int, so it fits a Comparator method reference. Defaults are Wake,
 * Sunday, a null start time and zero set points.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeThermostatSchedule implements Serializable {

    public SmartHomeThermostatSchedule() {

    }

    private Common.SmartHomeThermostatScheduleType mScheduleType = Common.SmartHomeThermostatScheduleType.Wake;

    public Common.SmartHomeThermostatScheduleType getScheduleType() {
        return mScheduleType;
    }

    public void setScheduleType(Common.SmartHomeThermostatScheduleType value) {
        mScheduleType = value;
    }

    private Common.DayOfWeek mDayOfWeek = Common.DayOfWeek.Sunday;

    public Common.DayOfWeek getDayOfWeek() {
        return mDayOfWeek;
    }

    public void setDayOfWeek(Common.DayOfWeek value) {
        mDayOfWeek = value;
    }

    /**
     * Null until set; equals treats two null start times as matching.
     */
    private Calendar mStartTime = null;

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar value) {
        mStartTime = value;
    }

    private double mHeatSetPointC = 0;

    public double getHeatSetPointC() {
        return mHeatSetPointC;
    }

    public void setHeatSetPointC(double value) {
        mHeatSetPointC = value;
    }

    private double mCoolSetPointC = 0;

    public double getCoolSetPointC() {
        return mCoolSetPointC;
    }

    public void setCoolSetPointC(double value) {
        mCoolSetPointC = value;
    }

    /**
     * Copies each field through the setters, but the start time is the same Calendar object, so
     * changing it through the copy also changes the original.
     */
    public SmartHomeThermostatSchedule clone() {
        SmartHomeThermostatSchedule clone = new SmartHomeThermostatSchedule();
        clone.setScheduleType(mScheduleType);
        clone.setDayOfWeek(mDayOfWeek);
        clone.setStartTime(mStartTime);
        clone.setHeatSetPointC(mHeatSetPointC);
        clone.setCoolSetPointC(mCoolSetPointC);
        return clone;
    }

    /**
     * Set points are compared with ==, so they must match exactly. Start times match when both are
     * null, or when the other's is non-null and Calendar.equals holds against this one's.
     */
    public boolean equals(Object otherObject) {
        if (this == otherObject) return true;
        if (otherObject instanceof SmartHomeThermostatSchedule) {
            SmartHomeThermostatSchedule that = (SmartHomeThermostatSchedule) otherObject;
            if (that.getScheduleType() == mScheduleType &&
                    that.getDayOfWeek() == mDayOfWeek &&
                    that.getHeatSetPointC() == mHeatSetPointC &&
                    that.getCoolSetPointC() == mCoolSetPointC &&
                    ((that.getStartTime() == null && mStartTime == null) || (that.getStartTime() != null && that.getStartTime().equals(mStartTime)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each period to a rank, Wake 0, Leave 1, Return 2 and Sleep 3, and compares the ranks. A
     * null schedule ranks -1 and so sorts before Wake. For example, Leave against Sleep compares 1
     * with 3 and returns a negative number. A non-null schedule whose type is null makes the
     * switch throw a NullPointerException.
     */
    public static int compareScheduleType(SmartHomeThermostatSchedule one, SmartHomeThermostatSchedule two) {
        // One
        int a = -1;
        if (one != null) {
            switch (one.getScheduleType()) {
                case Wake:
                    a = 0;
                    break;
                case Leave:
                    a = 1;
                    break;
                case Return:
                    a = 2;
                    break;
                case Sleep:
                    a = 3;
                    break;
            }
        }
        // Two
        int b = -1;
        if (two != null) {
            switch (two.getScheduleType()) {
                case Wake:
                    b = 0;
                    break;
                case Leave:
                    b = 1;
                    break;
                case Return:
                    b = 2;
                    break;
                case Sleep:
                    b = 3;
                    break;
            }
        }

        // Compare
        return Integer.compare(a, b);
    }

}
