/*
 * Sends one authorized guest's details, access schedule and vehicles to the server as a
 * SetResidentGuest request. setAuthorizedGuest flattens the AuthorizedGuest into name-value pairs,
 * passes them through setUsernamePassword and posts them with httpPost. It then runs any non-empty
 * reply through a SAX parse with this object as handler. The class keeps no fields of its own
 * between calls.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ConciergeAuthorizedGuestSetWs extends WebServiceUtil {

    public void setAuthorizedGuest(Activity activity, AuthorizedGuest authorizedGuest) throws Exception {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "SetResidentGuest"));
        nameValuePairs.add(new NameValuePair("GuestId", Integer.toString(authorizedGuest.getGuestId())));
        nameValuePairs.add(new NameValuePair("PropertyId", authorizedGuest.getPropertyId()));
        nameValuePairs.add(new NameValuePair("UnitId", authorizedGuest.getUnitId()));
        nameValuePairs.add(new NameValuePair("FirstName", authorizedGuest.getFirstName()));
        nameValuePairs.add(new NameValuePair("LastName", authorizedGuest.getLastName()));
        nameValuePairs.add(new NameValuePair("Relation", authorizedGuest.getRelation()));
        // Flags are sent as "1" for true and "0" for false throughout the request.
        nameValuePairs.add(new NameValuePair("ShouldAnnounceGuest", authorizedGuest.shouldAnnounceGuest() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsAuthorizedForKey", authorizedGuest.isAuthorizedForKey() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsAuthorizedForLockoutAssist", authorizedGuest.isAuthorizedForLockoutAssist() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("HasKey", authorizedGuest.hasKey() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("RecurSchedId", Integer.toString(authorizedGuest.getRecurringScheduledId())));
        // Dates go out as M/d/yyyy with Locale.US, the pattern ConciergeAuthorizedGuestListGetWs
        // uses to read them back.
        nameValuePairs.add(new NameValuePair("AccessStartDate", Formatter.fromCalendarToString(authorizedGuest.getStartDate(), "M/d/yyyy", Locale.US)));
        nameValuePairs.add(new NameValuePair("AccessEndDate", Formatter.fromCalendarToString(authorizedGuest.getEndDate(), "M/d/yyyy", Locale.US)));
        nameValuePairs.add(new NameValuePair("IsInactive", authorizedGuest.isInactive() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsAccessBlocked", authorizedGuest.isBlocked() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Notes", authorizedGuest.getNotes()));
        nameValuePairs.add(new NameValuePair("Email", authorizedGuest.getEmail()));
        nameValuePairs.add(new NameValuePair("Phone", authorizedGuest.getPhone()));

        // The photo is sent only when the guest reports an updated image that is non-null and
        // non-empty, so an unchanged photo adds no ProfilePhoto pair.
        if (authorizedGuest.didUpdateImage() && authorizedGuest.getImage() != null &&
                authorizedGuest.getImage().length() > 0) {
            nameValuePairs.add(new NameValuePair("ProfilePhoto", authorizedGuest.getImage()));
        }

        int recurType;
        // Recurrence is sent as a number: Weekly as 1, Monthly as 2, Yearly as 3, and every other
        // recur type as 0.
        switch (authorizedGuest.getRecurType()) {
            case Weekly:
                recurType = 1;
                break;
            case Monthly:
                recurType = 2;
                break;
            case Yearly:
                recurType = 3;
                break;
            default:
                recurType = 0;
                break;
        }
        nameValuePairs.add(new NameValuePair("RecurType", Integer.toString(recurType)));
        // Frequency, the seven day flags, and the monthly and yearly fields are added whatever
        // RecurType is, so every request carries the full set.
        nameValuePairs.add(new NameValuePair("Frequency", Integer.toString(authorizedGuest.getFrequency())));
        nameValuePairs.add(new NameValuePair("Monday", authorizedGuest.isMondaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Tuesday", authorizedGuest.isTuesdaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Wednesday", authorizedGuest.isWednesdaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Thursday", authorizedGuest.isThursdaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Friday", authorizedGuest.isFridaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Saturday", authorizedGuest.isSaturdaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Sunday", authorizedGuest.isSundaySelected() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("Occurrence", Integer.toString(authorizedGuest.getOccurrence())));
        nameValuePairs.add(new NameValuePair("DayOfMonth", Integer.toString(authorizedGuest.getDayOfMonth())));
        nameValuePairs.add(new NameValuePair("WeekDayOfMonth", Integer.toString(authorizedGuest.getWeekDayOfMonth())));
        // Weekday values are turned into numbers by Formatter.getDayOfWeekIndex before sending.
        nameValuePairs.add(new NameValuePair("WeekDay", Integer.toString(Formatter.getDayOfWeekIndex(authorizedGuest.getWeekDay()))));
        nameValuePairs.add(new NameValuePair("YearPattern", Integer.toString(authorizedGuest.getYearPattern())));
        nameValuePairs.add(new NameValuePair("YearDayOfMonth", Integer.toString(authorizedGuest.getYearDayOfMonth())));
        nameValuePairs.add(new NameValuePair("MonthOfYear", Integer.toString(authorizedGuest.getMonthOfYear())));
        nameValuePairs.add(new NameValuePair("YearWeekOfMonth", Integer.toString(authorizedGuest.getYearWeekOfMonth())));
        nameValuePairs.add(new NameValuePair("YearDayOfWeek", Integer.toString(Formatter.getDayOfWeekIndex(authorizedGuest.getYearDayOfWeek()))));

        // VehicleCount is the full list size, including vehicles skipped below.
        nameValuePairs.add(new NameValuePair("VehicleCount", Integer.toString(authorizedGuest.getVehicles().size())));
        // Pair names carry each vehicle's position in the list, so indexes follow list order even
        // when entries are left out.
        for (int i = 0; i < authorizedGuest.getVehicles().size(); i++) {
            Vehicle vehicle = authorizedGuest.getVehicles().get(i);
            // A vehicle is skipped only when its id is 0 and it is marked deleted; a deleted
            // vehicle with a non-zero id is still sent, with Deleted "1". For example, with three
            // vehicles where the second has id 0 and is deleted, VehicleCount is 3 and only the
            // Vehicle0 and Vehicle2 pairs are sent.
            if (vehicle.getVehicleId() != 0 || !vehicle.isDeleted()) {
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Deleted", vehicle.isDeleted() ? "1" : "0"));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Id", Long.toString(vehicle.getVehicleId())));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Make", vehicle.getMake()));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Model", vehicle.getModel()));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Color", vehicle.getColor()));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Year", Integer.toString(vehicle.getYear())));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "State", vehicle.getLicensePlateState()));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Plate", vehicle.getLicensePlateNumber()));
                nameValuePairs.add(new NameValuePair("Vehicle" + Integer.toString(i) + "Permit", vehicle.getPermit()));
            }
        }
        String response = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

        // An empty reply skips parsing; any parse exception reaches the caller through the throws
        // clause.
        if (response.length() > 0) {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness gives the handler methods non-empty localName values.
            saxParserFactory.setNamespaceAware(true);

            SAXParser saxParser = saxParserFactory.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
