/*
 * Sends a complete weekly thermostat schedule to the web service in one form post, then parses any
 * reply with this object as the SAX handler. setThermostatSchedule flattens per-day lists, shaped
 * like those getSchedulesGroupByDay returns, into three fields per entry keyed by day and schedule
 * type. It then appends the active flag and the thermostat's identifiers.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SmartHomeThermostatScheduleSetWs extends WebServiceUtil {
    /**
     * The outer list's grouping is not used beyond iteration: each entry yields its own keys, so
     * two entries with the same day and type produce duplicate keys in the post.
     */
    public void setThermostatSchedule(Activity pActivity, SmartHomeThermostat pThermostat, boolean pIsActive,
            ArrayList<ArrayList<SmartHomeThermostatSchedule>> pSchedule) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        for (ArrayList<SmartHomeThermostatSchedule> schedulesList : pSchedule) {
            for (SmartHomeThermostatSchedule schedule : schedulesList) {
                // The key prefix is the day name followed by the type name, so a Monday Wake entry
                // posts MondayWakeStartTime, MondayWakeHeatSetPoint and MondayWakeCoolSetPoint.
                StringBuilder postDayName = new StringBuilder();

                switch (schedule.getDayOfWeek()) {
                    case Sunday   : postDayName.append("Sunday")   ; break;
                    case Monday   : postDayName.append("Monday")   ; break;
                    case Tuesday  : postDayName.append("Tuesday")  ; break;
                    case Wednesday: postDayName.append("Wednesday"); break;
                    case Thursday : postDayName.append("Thursday") ; break;
                    case Friday   : postDayName.append("Friday")   ; break;
                    case Saturday : postDayName.append("Saturday") ; break;
                }

                switch (schedule.getScheduleType()) {
                    case Wake  : postDayName.append("Wake");  break;
                    case Leave : postDayName.append("Leave"); break;
                    case Return: postDayName.append("Return");break;
                    case Sleep : postDayName.append("Sleep"); break;
                }

                // The start time is sent as HH:mm under Locale.US. Setpoints go through
                // Double.toString, so 21.5 is sent as "21.5" and a placeholder's 0 as "0.0".
                nameValuePairs.add(new NameValuePair(postDayName.toString() + "StartTime",
                        Formatter.fromCalendarToString(schedule.getStartTime(), "HH:mm", Locale.US)));
                nameValuePairs.add(new NameValuePair(postDayName.toString() + "HeatSetPoint",
                        Double.toString(schedule.getHeatSetPointC ())));
                nameValuePairs.add(new NameValuePair(postDayName.toString() + "CoolSetPoint",
                        Double.toString(schedule.getCoolSetPointC ())));
            }
        }

        // These fields follow all the schedule fields; the active flag is encoded as "1" or "0".
        nameValuePairs.add(new NameValuePair("IsScheduleActive", (pIsActive ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("GatewayId", pThermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId",  pThermostat.getThermostatId     ()));
        nameValuePairs.add(new NameValuePair("requestType", "SetThermostatSchedule"));

        String contents = httpPost(pActivity, setUsernamePassword(pActivity, nameValuePairs));

        // This class declares no SAX callbacks of its own, so a non-empty reply is handled by
        // those it inherits.
        if (contents.length() > 0) {
            SAXParserFactory factory     = SAXParserFactory.newInstance();
            factory.setNamespaceAware (true);
            SAXParser     saxParser   = factory.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(contents)), this);
        }
    }
}
