/*
 * Holds one reserved time slot for a reservation, both as start and end Calendar values and as
 * separate start and end minute counts. Each setter stores its value independently, so nothing
 * keeps the minute fields in step with the Calendars or checks that start comes before end.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class ReservationReservedTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mReservationId = 0;
    private Calendar mStartTime = null;
    private Calendar mEndTime = null;
    private int mStartTimeInMinutes = 0;
    private int mEndTimeInMinutes = 0;

    public int getReservationId() {
        return mReservationId;
    }

    public void setReservationId(int reservationId) {
        mReservationId = reservationId;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        mEndTime = endTime;
    }

    public int getStartTimeInMinutes() {
        return mStartTimeInMinutes;
    }

    public void setStartTimeInMinutes(int startTimeInMinutes) {
        mStartTimeInMinutes = startTimeInMinutes;
    }

    public int getEndTimeInMinutes() {
        return mEndTimeInMinutes;
    }

    public void setEndTimeInMinutes(int endTimeInMinutes) {
        mEndTimeInMinutes = endTimeInMinutes;
    }

    /**
     * Copies all five fields through the setters; the minute counts are independent afterwards,
     * but the start and end Calendars are shared with the original, so mutating one copy's
     * Calendar moves the other's slot too.
     */
    @Override
    public ReservationReservedTime clone() {

        ReservationReservedTime reservedTime = new ReservationReservedTime();

        reservedTime.setReservationId(getReservationId());
        reservedTime.setStartTime(getStartTime());
        reservedTime.setEndTime(getEndTime());
        reservedTime.setStartTimeInMinutes(getStartTimeInMinutes());
        reservedTime.setEndTimeInMinutes(getEndTimeInMinutes());

        return reservedTime;
    }
}
