/*
 * Requests a thermostat's weekly schedule from the web service and parses the XML reply, with this
 * object acting as the SAX handler. getThermostatSchedule clears earlier results, posts the
 * gateway and device IDs, and passes any non-empty response to the parser. The startElement and
 * endElement callbacks then build one SmartHomeThermostatSchedule per Schedule element into
 * mSchedules, and record the State and StatusMessage values. After the request returns,
 * getSchedulesGroupByDay turns the flat list into one list per weekday, adding placeholders for
 * any of the four schedule types the reply lacked.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeThermostatScheduleGetWs extends WebServiceUtil {
    /**
     * Parsed schedules in document order. The list is cleared before each request and again
     * whenever a Schedules element opens, so only entries after the last opening Schedules tag
     * remain.
     */
    private final ArrayList<SmartHomeThermostatSchedule> mSchedules = new ArrayList<>();
    /**
     * Schedule under construction: set when a Schedule element opens and nulled when it closes.
     * The DayOfWeek and Name branches test it for null before using it.
     */
    private       SmartHomeThermostatSchedule            mSchedule;

    private boolean  mIsActive    = false;
    private String   mStatusError = "";


    /**
     * Builds fresh per-day lists on every call, but the schedule objects in them are the same
     * references held in mSchedules, so changes made through their setters change the parsed data
     * too.
     */
    public ArrayList<ArrayList<SmartHomeThermostatSchedule>> getSchedulesGroupByDay() {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> daySchedules = new ArrayList<>();

        ArrayList<SmartHomeThermostatSchedule> daySunday    = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> dayMonday    = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> dayTuesday   = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> dayWednesday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> dayThursday  = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> dayFriday    = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> daySaturday  = new ArrayList<>();

        // Entries are routed by their DayOfWeek alone, so the order of days in the XML does not
        // affect the result.
        for (SmartHomeThermostatSchedule schedule : mSchedules) {
            switch (schedule.getDayOfWeek()) {
                case Sunday   : daySunday   .add(schedule); break;
                case Monday   : dayMonday   .add(schedule); break;
                case Tuesday  : dayTuesday  .add(schedule); break;
                case Wednesday: dayWednesday.add(schedule); break;
                case Thursday : dayThursday .add(schedule); break;
                case Friday   : dayFriday   .add(schedule); break;
                case Saturday : daySaturday .add(schedule); break;
            }
        }

        // A day with no parsed entries gets all four placeholders, so every list leaving these
        // calls is non-empty. For example, a reply with only Monday Wake and Sleep yields Monday
        // [Wake, Sleep, Leave placeholder, Return placeholder] and four placeholders on every
        // other day.
        daySunday    = addEmptyThermostatSchedule(daySunday   , Common.DayOfWeek.Sunday   );
        dayMonday    = addEmptyThermostatSchedule(dayMonday   , Common.DayOfWeek.Monday   );
        dayTuesday   = addEmptyThermostatSchedule(dayTuesday  , Common.DayOfWeek.Tuesday  );
        dayWednesday = addEmptyThermostatSchedule(dayWednesday, Common.DayOfWeek.Wednesday);
        dayThursday  = addEmptyThermostatSchedule(dayThursday , Common.DayOfWeek.Thursday );
        dayFriday    = addEmptyThermostatSchedule(dayFriday   , Common.DayOfWeek.Friday   );
        daySaturday  = addEmptyThermostatSchedule(daySaturday , Common.DayOfWeek.Saturday );

        Comparator<SmartHomeThermostatSchedule> scheduleComparator = SmartHomeThermostatSchedule::compareScheduleType;

        // Because of the placeholders each size check passes, so the result always holds seven
        // lists in Sunday-to-Saturday order. Each list is sorted by compareScheduleType, and
        // Collections.sort is stable, so equal entries keep their relative order.
        if (daySunday   .size() > 0) { Collections.sort(daySunday   , scheduleComparator); daySchedules.add(daySunday   ); }
        if (dayMonday   .size() > 0) { Collections.sort(dayMonday   , scheduleComparator); daySchedules.add(dayMonday   ); }
        if (dayTuesday  .size() > 0) { Collections.sort(dayTuesday  , scheduleComparator); daySchedules.add(dayTuesday  ); }
        if (dayWednesday.size() > 0) { Collections.sort(dayWednesday, scheduleComparator); daySchedules.add(dayWednesday); }
        if (dayThursday .size() > 0) { Collections.sort(dayThursday , scheduleComparator); daySchedules.add(dayThursday ); }
        if (dayFriday   .size() > 0) { Collections.sort(dayFriday   , scheduleComparator); daySchedules.add(dayFriday   ); }
        if (daySaturday .size() > 0) { Collections.sort(daySaturday , scheduleComparator); daySchedules.add(daySaturday ); }

        return daySchedules;
    }

    /**
     * Returns a new list holding the given entries plus one placeholder for each of Wake, Leave,
     * Return and Sleep that none of them carries; the caller's list is not modified. A null input
     * is treated as empty and gets four placeholders, and duplicate types are kept as they are.
     */
    private ArrayList<SmartHomeThermostatSchedule> addEmptyThermostatSchedule(ArrayList<SmartHomeThermostatSchedule> schedules,
            Common.DayOfWeek pDayWeek) {
        if (schedules == null) schedules = new ArrayList<>();

        boolean containsWake   = false;
        boolean containsLeave  = false;
        boolean containsReturn = false;
        boolean containsSleep  = false;

        ArrayList<SmartHomeThermostatSchedule> result = new ArrayList<>(schedules);

        for (SmartHomeThermostatSchedule schedule : schedules) {
            switch (schedule.getScheduleType()) {
                case Wake  : containsWake   = true; break;
                case Leave : containsLeave  = true; break;
                case Return: containsReturn = true; break;
                case Sleep : containsSleep  = true; break;
            }
        }

        // A placeholder has both setpoints at 0 and a null start time, the same values endElement
        // stores when a start time or setpoint fails to parse, so its time and setpoints alone do
        // not set it apart from a broken entry.
        if (containsWake == false) {
            SmartHomeThermostatSchedule scheduleEmpty = new SmartHomeThermostatSchedule();
            scheduleEmpty.setCoolSetPointC          (0);
            scheduleEmpty.setHeatSetPointC          (0);
            scheduleEmpty.setStartTime              (null);
            scheduleEmpty.setDayOfWeek              (pDayWeek);
            scheduleEmpty.setScheduleType           (Common.SmartHomeThermostatScheduleType.Wake);

            result.add(scheduleEmpty);
        }

        if (containsLeave == false) {
            SmartHomeThermostatSchedule scheduleEmpty = new SmartHomeThermostatSchedule();
            scheduleEmpty.setCoolSetPointC          (0);
            scheduleEmpty.setHeatSetPointC          (0);
            scheduleEmpty.setStartTime              (null);
            scheduleEmpty.setDayOfWeek              (pDayWeek);
            scheduleEmpty.setScheduleType           (Common.SmartHomeThermostatScheduleType.Leave);

            result.add(scheduleEmpty);
        }

        if (containsReturn == false) {
            SmartHomeThermostatSchedule scheduleEmpty = new SmartHomeThermostatSchedule();
            scheduleEmpty.setCoolSetPointC          (0);
            scheduleEmpty.setHeatSetPointC          (0);
            scheduleEmpty.setStartTime              (null);
            scheduleEmpty.setDayOfWeek              (pDayWeek);
            scheduleEmpty.setScheduleType           (Common.SmartHomeThermostatScheduleType.Return);

            result.add(scheduleEmpty);
        }

        if (containsSleep == false) {
            SmartHomeThermostatSchedule scheduleEmpty = new SmartHomeThermostatSchedule();
            scheduleEmpty.setCoolSetPointC          (0);
            scheduleEmpty.setHeatSetPointC          (0);
            scheduleEmpty.setStartTime              (null);
            scheduleEmpty.setDayOfWeek              (pDayWeek);
            scheduleEmpty.setScheduleType           (Common.SmartHomeThermostatScheduleType.Sleep);

            result.add(scheduleEmpty);
        }

        return result;
    }

    public boolean  isActive                        () {return mIsActive;}
    public String   getStatusError                  () {return mStatusError;}


    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equalsIgnoreCase("Schedules")) {
            mSchedules.clear();

        } else if (localName.equalsIgnoreCase("Schedule")) {
            mSchedule = new SmartHomeThermostatSchedule();

        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase("Schedule")) {
            // The object is added only at its closing tag, after its child elements have filled in
            // its fields.
            if (mSchedule != null) mSchedules.add(mSchedule);
            mSchedule = null;

        } else if (localName.equalsIgnoreCase("DayOfWeek")) {
            // Any text other than Monday through Saturday (compared case-insensitively) falls back
            // to Sunday: "friday" gives Friday, while "Fri" or an empty value gives Sunday.
            Common.DayOfWeek dayOfWeek = Common.DayOfWeek.Sunday;
            if (mCurrentValue.equalsIgnoreCase("Monday"   )) dayOfWeek = Common.DayOfWeek.Monday;
            if (mCurrentValue.equalsIgnoreCase("Tuesday"  )) dayOfWeek = Common.DayOfWeek.Tuesday;
            if (mCurrentValue.equalsIgnoreCase("Wednesday")) dayOfWeek = Common.DayOfWeek.Wednesday;
            if (mCurrentValue.equalsIgnoreCase("Thursday" )) dayOfWeek = Common.DayOfWeek.Thursday;
            if (mCurrentValue.equalsIgnoreCase("Friday"   )) dayOfWeek = Common.DayOfWeek.Friday;
            if (mCurrentValue.equalsIgnoreCase("Saturday" )) dayOfWeek = Common.DayOfWeek.Saturday;

            if (mSchedule != null) mSchedule.setDayOfWeek(dayOfWeek);

        } else if (localName.equalsIgnoreCase("Name")) {
            // Same fallback for the schedule type: anything other than Leave, Return or Sleep
            // becomes Wake.
            Common.SmartHomeThermostatScheduleType scheduleType = Common.SmartHomeThermostatScheduleType.Wake;
            if (mCurrentValue.equalsIgnoreCase("Leave" )) scheduleType = Common.SmartHomeThermostatScheduleType.Leave;
            if (mCurrentValue.equalsIgnoreCase("Return")) scheduleType = Common.SmartHomeThermostatScheduleType.Return;
            if (mCurrentValue.equalsIgnoreCase("Sleep" )) scheduleType = Common.SmartHomeThermostatScheduleType.Sleep;

            if (mSchedule != null) mSchedule.setScheduleType(scheduleType);

        } else if (localName.equalsIgnoreCase("StartTime")) {
            try {
                // The start time is parsed with the HH:mm pattern, for example "06:30"; any
                // exception during parsing leaves it null.
                mSchedule.setStartTime(Formatter.fromStringToCalendar(mCurrentValue, "HH:mm", null));
            } catch (Exception e) {
                mSchedule.setStartTime(null);
            }

        } else if (localName.equalsIgnoreCase("HeatSetPoint")) {
            try {
                // Both setpoints are parsed as plain doubles, so "21.5" gives 21.5; any parse
                // failure stores 0.
                mSchedule.setHeatSetPointC(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mSchedule.setHeatSetPointC(0);
            }

        } else if (localName.equalsIgnoreCase("CoolSetPoint")) {
            try {
                mSchedule.setCoolSetPointC(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mSchedule.setCoolSetPointC(0);
            }

        } else if (localName.equalsIgnoreCase("State")) {
            // State and StatusMessage are read wherever they appear in the reply, not only inside
            // a Schedule, and a later occurrence overwrites an earlier one.
            mIsActive = Formatter.fromStringToBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("StatusMessage")) {
            mStatusError = mCurrentValue;

        }
    }


    /**
     * Resets results first so a failed or empty response leaves no stale schedules; isActive is
     * reset to false as well.
     */
    public void getThermostatSchedule(Activity pActivity, SmartHomeThermostat pThermostat) throws Exception {
        mStatusError = "";
        mIsActive    = false;

        mSchedules.clear();
        mSchedule = null;

        // The request names the thermostat by gateway and device ID with a requestType of
        // GetThermostatSchedule; the list passes through setUsernamePassword before httpPost sends
        // it.
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("GatewayId", pThermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId",  pThermostat.getThermostatId     ()));
        nameValuePairs.add(new NameValuePair("requestType", "GetThermostatSchedule"));

        String contents = httpPost(pActivity, setUsernamePassword(pActivity, nameValuePairs));

        // Parsing runs synchronously with this object as the handler, so the results can be read
        // as soon as the method returns; a SAX error reaches the caller as an exception.
        if (contents.length() > 0) {
            SAXParserFactory factory     = SAXParserFactory.newInstance();
            // Namespace awareness matters because the callbacks match on localName, which SAX
            // parsers may leave empty when namespace processing is off.
            factory.setNamespaceAware (true);
            SAXParser     saxParser   = factory.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(contents)), this);
        }
    }
}
