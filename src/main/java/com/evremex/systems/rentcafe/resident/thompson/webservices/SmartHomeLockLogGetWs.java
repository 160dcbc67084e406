/*
 * Requests a lock's log from the web service and turns the XML reply into three lists: guests with
 * access permissions, lock activity entries and notifications. getLockLog clears all state, posts
 * the request, then parses the reply with this object as the handler. startElement opens a record
 * when its container tag starts, and endElement fills that record from each child tag and appends
 * it when the container closes. The two access-log getters then sort the shared guest list in
 * place and split it by whether each guest's access window is open right now. Results stay in the
 * instance until the next getLockLog call.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeLockLogGetWs extends WebServiceUtil
{
    /**
     * Results of the last parse. These are final, so getLockLog empties and refills the same list
     * objects. getActivities and getNotifications return these lists themselves, so a later
     * getLockLog also empties what callers already hold.
     */
    private final ArrayList<SmartHomeLockGuest> mGuests = new ArrayList<>();
    private final ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
    private final ArrayList<SmartHomeLockNotification> mNotifications = new ArrayList<>();
    /**
     * Record being built for each kind. It is non-null only between its container's start and end
     * tags, which is how child tags such as Name tell which record they belong to.
     */
    private SmartHomeLockGuest mGuest;
    private SmartHomeLockActivity mActivity;
    private SmartHomeLockNotification mNotification;



    //Public Methods--------------------------------------------------------------------------------
    public ArrayList<SmartHomeLockGuest> getActiveAccessLog()
    {
        // Sorts the shared guest list in place by the uppercased first letter of the name only. A
        // null or empty name compares as the empty string and sorts first. Collections.sort is
        // stable, so names such as Bob and bill keep their parse order relative to each other.
        Collections.sort(mGuests, (SmartHomeLockGuest p1, SmartHomeLockGuest p2) ->
        {
            String firstLetter1 = "";
            String firstLetter2 = "";
            if (p1 != null && p1.getName() != null && p1.getName().length() > 0)
                firstLetter1 = p1.getName().substring(0, 1);
            if (p2 != null && p2.getName() != null && p2.getName().length() > 0)
                firstLetter2 = p2.getName().substring(0, 1);
            return firstLetter1.toUpperCase(Locale.US).compareTo(firstLetter2.toUpperCase(Locale.US));
        });

        ArrayList<SmartHomeLockGuest> activeAccessLog = new ArrayList<>();
        // A guest is active when the Access flag is true, an end date exists and lies after now,
        // and the start date is absent or not after now. For example, with access true, a start of
        // yesterday and an end of tomorrow, the guest is active; the same guest with no end date
        // is not. The clock is read separately for each comparison.
        for (SmartHomeLockGuest guest : mGuests)
            if (guest.hasAccess() && (guest.getEndDate() != null && guest.getEndDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) && (guest.getStartDate() == null || guest.getStartDate().getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()))
                activeAccessLog.add(guest);
        return activeAccessLog;
    }

    public ArrayList<SmartHomeLockGuest> getInactiveAccessLog()
    {
        Collections.sort(mGuests, (SmartHomeLockGuest p1, SmartHomeLockGuest p2) ->
        {
            String firstLetter1 = "";
            String firstLetter2 = "";
            if (p1 != null && p1.getName() != null && p1.getName().length() > 0)
                firstLetter1 = p1.getName().substring(0, 1);
            if (p2 != null && p2.getName() != null && p2.getName().length() > 0)
                firstLetter2 = p2.getName().substring(0, 1);
            return firstLetter1.toUpperCase(Locale.US).compareTo(firstLetter2.toUpperCase(Locale.US));
        });

        // Inactive is exactly the complement of the active test in getActiveAccessLog, so between
        // them the two methods return every parsed guest once. Change the two conditions together.
        ArrayList<SmartHomeLockGuest> inactiveAccessLog = new ArrayList<>();
        for (SmartHomeLockGuest guest : mGuests)
        {
            if (guest.hasAccess() && (guest.getEndDate() != null && guest.getEndDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) && (guest.getStartDate() == null || guest.getStartDate().getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()))
                continue;
            // Changes the guest object itself, not a copy, so the cleared access flag and the
            // inactive flag stay on the shared object. Such a guest already fails the active test,
            // so a later getActiveAccessLog call still gives the same result.
            guest.setHasAccess(false);
            guest.setIsInactive(true);
            inactiveAccessLog.add(guest);
        }
        return inactiveAccessLog;
    }



    /**
     * Returns the live list, not a copy. It never holds entries whose method was Cloud.
     */
    public ArrayList<SmartHomeLockActivity> getActivities()
    {
        return mActivities;
    }

    public ArrayList<SmartHomeLockNotification> getNotifications()
    {
        return mNotifications;
    }



    //SAX Methods-----------------------------------------------------------------------------------
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        // Starting a container tag creates a fresh record and drops any unfinished record of the
        // same kind.
        if (localName.equalsIgnoreCase("AccessPermissionLog"))
            mGuest = new SmartHomeLockGuest();
        else if (localName.equalsIgnoreCase("ActivityLog"))
            mActivity = new SmartHomeLockActivity();
        else if (localName.equalsIgnoreCase("NotificationLog"))
            mNotification = new SmartHomeLockNotification();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Tags are matched by local name, ignoring case and nesting, so a child tag applies to
        // whichever records are open when it closes. Each branch reads mCurrentValue after the
        // base handler has run.
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("Name"))
        {
            // Name is shared by guest and notification records. It sets whichever of them is open,
            // or both if both are.
            if (mGuest != null)
                mGuest.setName(mCurrentValue);
            if (mNotification != null)
                mNotification.setPersonName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AccessPermissionLog"))
        {
            // Appends the finished guest, then clears mGuest so that guest tags found outside a
            // container are ignored.
            if (mGuest != null)
                mGuests.add(mGuest);
            mGuest = null;
        }
        else if (localName.equalsIgnoreCase("hMy"))
        {
            if (mGuest != null)
            {
                try
                {
                    // An empty or non-numeric hMy becomes 0 instead of ending the parse.
                    mGuest.setGuestId(Integer.parseInt(mCurrentValue));
                }
                catch (Exception ignored)
                {
                    mGuest.setGuestId(0);
                }
            }
        }
        else if (localName.equalsIgnoreCase("Type"))
        {
            if (mGuest != null)
            {
                // Type text is matched ignoring case. Any value outside these seven leaves the
                // guest's type as it was.
                if (mCurrentValue.equalsIgnoreCase("Tenant"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Tenant);
                else if (mCurrentValue.equalsIgnoreCase("Prospect"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Prospect);
                else if (mCurrentValue.equalsIgnoreCase("Vendor"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Vendor);
                else if (mCurrentValue.equalsIgnoreCase("Employee"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Employee);
                else if (mCurrentValue.equalsIgnoreCase("Visitor"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Visitor);
                else if (mCurrentValue.equalsIgnoreCase("Contractor"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Contractor);
                else if (mCurrentValue.equalsIgnoreCase("Roommate"))
                    mGuest.setType(Common.SmartHomeLockGuestType.Roommate);
            }
        }
        else if (localName.equalsIgnoreCase("Access"))
        {
            // Boolean.parseBoolean gives true only for the text true in any case. Values such as
            // yes, 1 or an empty string give false, which keeps the guest out of the active list.
            if (mGuest != null)
                mGuest.setHasAccess(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PhoneNumber"))
        {
            if (mGuest != null)
                mGuest.setPhone(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Email"))
        {
            if (mGuest != null)
                mGuest.setEmail(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("dtAccessStart"))
        {
            // Access dates use a 12-hour clock with an AM/PM marker and are read in the device's
            // default time zone.
            if (mGuest != null)
                mGuest.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm:ss aa", TimeZone.getDefault()));
        }
        else if (localName.equalsIgnoreCase("dtAccessEnd"))
        {
            if (mGuest != null)
                mGuest.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm:ss aa", TimeZone.getDefault()));
        }
        else if (localName.equalsIgnoreCase("IoTUserID"))
        {
            if (mGuest != null)
                mGuest.setUserId(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Action"))
        {
            if (mGuest != null)
                mGuest.setAction(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Status"))
        {
            if (mGuest != null)
                mGuest.setStatus(mCurrentValue);
        }

        else if (localName.equalsIgnoreCase("ActivityLog"))
        {
            // Entries whose sKey was Cloud are dropped here, so getActivities never returns them.
            // The record is cleared either way.
            if (mActivity != null && mActivity.getMethod() != Common.SmartHomeLockActivityMethod.Cloud)
                mActivities.add(mActivity);
            mActivity = null;
        }
        else if (localName.equalsIgnoreCase("sFieldState"))
        {
            if (mActivity != null)
                mActivity.setState(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PersonName"))
        {
            if (mActivity != null)
                mActivity.setPerson(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sKey"))
        {
            if (mActivity != null)
            {
                // Any sKey value other than these three leaves the method as it was.
                if (mCurrentValue.equalsIgnoreCase("Cloud"))
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Cloud);
                else if (mCurrentValue.equalsIgnoreCase("Manual"))
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Manual);
                else if (mCurrentValue.equalsIgnoreCase("Keypad"))
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Keypad);
            }
        }
        else if (localName.equalsIgnoreCase("sTime"))
        {
            if (mActivity != null)
                mActivity.setTime(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
        }

        else if (localName.equalsIgnoreCase("NotificationLog"))
        {
            // Notifications are kept without any filter, unlike activity entries.
            if (mNotification != null)
                mNotifications.add(mNotification);
            mNotification = null;
        }
        else if (localName.equalsIgnoreCase("SentDate"))
        {
            if (mNotification != null)
                mNotification.setSendDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
        }
        else if (localName.equalsIgnoreCase("IoTAccessType"))
        {
            if (mNotification != null)
            {
                // Maps the numeric code to a notification type. A code outside 0 to 19 leaves the
                // type as it was.
                int iotAccessType = Integer.parseInt(mCurrentValue);
                if (iotAccessType == 0)             //Unknown
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.Unknown);
                else if (iotAccessType == 1)        //GrantAccess
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.GrantAccess);
                else if (iotAccessType == 2)        //RevokeAccess
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RevokeAccess);
                else if (iotAccessType == 3)        //RegeneratePin
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RegeneratePin);
                else if (iotAccessType == 4)        //Reminder
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.Reminder);
                else if (iotAccessType == 5)        //Manage
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.Manage);
                else if (iotAccessType == 6)        //GrantIntimationToTenant
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.GrantIntimationToTenant);
                else if (iotAccessType == 7)        //RevokeIntimationToTenant
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RevokeIntimationToTenant);
                else if (iotAccessType == 8)        //ResendPin
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.ResendPin);
                else if (iotAccessType == 9)        //UpdateUser
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.UpdateUser);
                else if (iotAccessType == 10)       //AddNewUser
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.AddNewUser);
                else if (iotAccessType == 11)       //AddKeyholder
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.AddKeyholder);
                else if (iotAccessType == 12)       //UpdateKeyholder
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.UpdateKeyholder);
                else if (iotAccessType == 13)       //AddReservations
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.AddReservations);
                else if (iotAccessType == 14)       //DeleteReservations
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.DeleteReservations);
                else if (iotAccessType == 15)       //RescheduleReservation
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RescheduleReservation);
                else if (iotAccessType == 16)       //ResetKeyholderPin
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.ResetKeyholderPin);
                else if (iotAccessType == 17)       //ResendKeyholderPin
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.ResendKeyholderPin);
                else if (iotAccessType == 18)       //RefreshStatus
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.RefreshStatus);
                else if (iotAccessType == 19)       //GenerateLockboxPin
                    mNotification.setNotificationType(Common.SmartHomeLockNotificationType.GenerateLockboxPin);
            }
        }
        else if (localName.equalsIgnoreCase("PersonType"))
        {
            if (mNotification != null)
                mNotification.setPersonType(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("StartDate"))
        {
            if (mNotification != null)
                mNotification.setAccessStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null));
        }
        else if (localName.equalsIgnoreCase("EndDate"))
        {
            if (mNotification != null)
                mNotification.setAccessEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null));
        }
        else if (localName.equalsIgnoreCase("AgentName"))
        {
            if (mNotification != null)
                mNotification.setAgentCode(mCurrentValue);
        }
    }



    //Custom Methods--------------------------------------------------------------------------------
    public void getLockLog(Activity activity, SmartHomeLock lock) throws Exception
    {
        // Resets the open records and all three result lists, so a reused instance starts clean.
        // If the request throws or the reply is empty, nothing from an earlier lock remains.
        mGuest = null;
        mActivity = null;
        mNotification = null;
        mGuests.clear();
        mActivities.clear();
        mNotifications.clear();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("DeviceId", lock.getLockId()));
        nameValuePairs.add(new NameValuePair("requestType", "GetSmartLockLog"));
        // Keeps the list returned by setUsernamePassword in place of the one built above.
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);
        String response = httpPost(activity, nameValuePairs);

        // An empty reply skips parsing and leaves all three lists empty.
        if (response.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which every tag test in the
            // handler compares against. Without it, localName can be empty.
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(response));
            saxParser.parse(is, this);
        }
    }
}
