package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationAvailableTime;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationReservedTime;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class in charge of communicating with WebServices to get a list of the
 * available time for reservations.
 * 
 */
public class ConciergeReservationAvailableTimeGetWs extends WebServiceUtil
{
	// member variables
	private Activity mActivity = null;

	private Reservation mReservation = null;

	private String mAvailableTimeString = "";

	private int mAvailableTimeInMinutes = -1;

	private ReservationReservedTime mReservedTime = null;

	private final ArrayList<ReservationAvailableTime> mAvailableTimeSlots = new ArrayList<ReservationAvailableTime>();

	private final ArrayList<ReservationReservedTime> mReservedTimes = new ArrayList<ReservationReservedTime>();

	private double mCost = 0.0;

	private double mDeposit = 0.0;

	private boolean mIsCostRequired = false;

	private boolean mIsDepositRequired = false;

	private boolean mIsDepositHeld = false;

	private boolean mIsApprovalRequired = false;

	private String mCustomStatus = "";

	private Calendar mTime = null;

	private boolean mIsReservable = false;

	private boolean mIsWaitlist = false;

	//
	// Getters/Setters
	//
	/**
	 * Set the reservation to get the available times for.
	 * 
	 * @param reservation
	 *            The reservation object.
	 */
	public void setReservation(Reservation reservation)
	{
		mReservation = reservation;
	}

	/**
	 * Get the initial cost of this reservation.
	 * 
	 * @return The cost.
	 */
	public double getCost()
	{
		return mCost;
	}

	/**
	 * Get the amount of the deposit.
	 * 
	 * @return The deposit amount.
	 */
	public double getDeposit()
	{
		return mDeposit;
	}

	/**
	 * Check if the cost is required to reserve this amenity.
	 * 
	 * @return True if a cost has to be processed; false otherwise.
	 */
	public boolean isCostRequired()
	{
		return mIsCostRequired;
	}

	/**
	 * Check if a deposit is required to reserve this amenity.
	 * 
	 * @return True if a deposit has to be posted; false otherwise.
	 */
	public boolean isDepositRequired()
	{
		return mIsDepositRequired;
	}

	/**
	 * Check if an approval is required before reserving an amenity.
	 * 
	 * @return True if the reservation requires approval.
	 */
	public boolean isApprovalRequired()
	{
		return mIsApprovalRequired;
	}

	/**
	 * Check if a deposit is held for this amenity.
	 * 
	 * @return true if the deposit is held.
	 */
	public boolean isDepositHeld()
	{
		return mIsDepositHeld;
	}

	/**
	 * Get the custom status (Description) of the reservation.
	 * 
	 * @return the status.
	 */
	public String getCustomStatus()
	{
		return mCustomStatus;
	}

	/**
	 * Get the available time list.
	 * 
	 * @return the available time table.
	 */
	public ArrayList<ReservationAvailableTime> getAvailableTime()
	{
		// suppress the start dates that are already reserved
		final ArrayList<ReservationAvailableTime> availTimes = new ArrayList<ReservationAvailableTime>();

		// loop through reservation times that are available
		for (ReservationAvailableTime av : mAvailableTimeSlots)
		{
			final Calendar start = av.getTime();

			// now check for each reserved timeslot to see if
			// it intersects
			boolean addTime = true;
			for (ReservationReservedTime re : mReservedTimes)
			{
				// make sure the reserved time is for a
				// different reservation
				if (re.getReservationId() != mReservation.getReservationId())
				{
					// The candidate slot spans the reservation's duration from its start, so a
					// slot is dropped if any part of it touches another reservation.
					final Calendar end = (Calendar) start.clone();
					end.add(Calendar.MINUTE, mReservation.getDuration());
					// A reserved entry missing either date can never block a slot.
					if (re.getEndTime() != null && re.getStartTime() != null)
					{
						// check if times intersect
						if (start.getTimeInMillis() <= re.getEndTime().getTimeInMillis()
							&& end.getTimeInMillis() >= re.getStartTime().getTimeInMillis())
						{
							// this time slot is already
							// taken
							// don't add it to the list
							addTime = false;
							break;
						}
					}
				}
			}

			// add this available time slot
			if (addTime)
			{
				availTimes.add(av);
			}
		}

		// Slots from AvailableTime and ReservableTimes elements are merged in one list, so the
		// sort restores chronological order; a comparison that throws is logged and treated as
		// equal.
		Collections.sort(availTimes, (o1, o2) -> {
			try
			{
				return o1.getTime().compareTo(o2.getTime());
			}
			catch (Exception ex)
			{
				Common.logException(ex);
			}
			return 0;
		});

		return availTimes;
	}

	//
	// Parsing
	//

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("AvailableTime"))
		{
			mAvailableTimeString = attributes.getValue("", "Time");
			try
			{
				mAvailableTimeInMinutes = Integer.parseInt(attributes.getValue("", "Minutes"));
			}
			catch (NumberFormatException ex)
			{
				mAvailableTimeInMinutes = -1;
			}
		}
		else if (localName.equalsIgnoreCase("ReservationTimes"))
		{
			mReservedTime = new ReservationReservedTime();
			try
			{
				mReservedTime.setReservationId(Integer.parseInt(attributes.getValue("", "Id")));
			}
			catch (NumberFormatException ex)
			{
				mReservedTime.setReservationId(0);
			}
		}
		else if (localName.equalsIgnoreCase("StartDate"))
		{
			final String time = attributes.getValue("", "Time");
			// StartDate and EndDate set fields on the ReservationTimes entry opened by the
			// enclosing element; outside one, mReservedTime is null.
			mReservedTime.setStartTime(Formatter.fromStringToCalendar(time, "M/d/yyyy hh:mm:ss aa", null));
			try
			{
				mReservedTime.setStartTimeInMinutes(Integer.parseInt(attributes.getValue("", "Minutes")));
			}
			catch (NumberFormatException ex)
			{
				mReservedTime.setStartTimeInMinutes(0);
			}
		}
		else if (localName.equalsIgnoreCase("EndDate"))
		{
			final String time = attributes.getValue("", "Time");
			mReservedTime.setEndTime(Formatter.fromStringToCalendar(time, "M/d/yyyy hh:mm:ss aa", null));
			try
			{
				mReservedTime.setEndTimeInMinutes(Integer.parseInt(attributes.getValue("", "Minutes")));
			}
			catch (NumberFormatException ex)
			{
				mReservedTime.setEndTimeInMinutes(0);
			}
		}
		else if (localName.equalsIgnoreCase("ReservableTimes"))
		{
			// The per-slot state is reset when each ReservableTimes element opens, so values from
			// a previous slot cannot leak into this one.
			mAvailableTimeString = "";
			mTime = null;
			mIsReservable = false;
			mIsWaitlist = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("AvailableTime"))
		{
			// Only minute offsets within one day (0 to 1439) and a non-empty time string produce a
			// slot; a missing or non-numeric Minutes value was stored as -1 and is rejected here.
			if (mAvailableTimeInMinutes >= 0 && mAvailableTimeString.length() > 0 && mAvailableTimeInMinutes < 1440)
			{
				// AvailableTime carries only a time of day, so the reservation's start date is put
				// in front, e.g. "3/5/2024" + "10:30 AM" is parsed as "M/d/yyyy hh:mm aa".
				final StringBuilder buf = new StringBuilder(Formatter.fromCalendarToString(
					mReservation.getReservationStartDate(), "M/d/yyyy"));

				// If the start date formats to an empty string, no separating space is added and
				// the time string is parsed alone.
				if (buf.length() > 0)
				{
					buf.append(" ");
				}
				buf.append(mAvailableTimeString);

				final ReservationAvailableTime time = new ReservationAvailableTime();
				time.setTime(Formatter.fromStringToCalendar(buf.toString(), "M/d/yyyy hh:mm aa", null));
				time.setIsWaitlist(false);
				mAvailableTimeSlots.add(time);
			}
		}
		else if (localName.equalsIgnoreCase("ReservationTimes"))
		{
			// The entry is stored only when its ReservationTimes element closes, and the reference
			// is cleared so later dates cannot change it.
			mReservedTimes.add(mReservedTime);
			mReservedTime = null;
		}
		else if (localName.equalsIgnoreCase("Time"))
		{
			// Unlike AvailableTime, this element carries a full date and time in the
			// "yyyy-MM-dd'T'HH:mm:ss" form.
			mTime = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null);
		}
		else if (localName.equalsIgnoreCase("IsReservable"))
		{
			mIsReservable = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsWaitlist"))
		{
			mIsWaitlist = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ReservableTimes"))
		{
			// A slot is kept only with a parsed time and when it is either reservable or open for
			// the waitlist.
			if (mTime != null && (mIsReservable || mIsWaitlist))
			{
				final ReservationAvailableTime av = new ReservationAvailableTime();
				av.setTime(mTime);
				av.setIsWaitlist(mIsWaitlist);

				mAvailableTimeSlots.add(av);
			}
			// The state is reset again after the slot closes, so a Time, IsReservable or
			// IsWaitlist element outside a slot is not attached to the next one.
			mTime = null;
			mIsReservable = false;
			mIsWaitlist = false;
		}
		else if (localName.equalsIgnoreCase("DurationMinutes"))
		{
			// not necessary
		}
		else if (localName.equalsIgnoreCase("Cost"))
		{
			try
			{
				mCost = Double.parseDouble(mCurrentValue);
			}
			catch (NumberFormatException ex)
			{
				mCost = 0.0;
			}
		}
		else if (localName.equalsIgnoreCase("Deposit"))
		{
			try
			{
				mDeposit = Double.parseDouble(mCurrentValue);
			}
			catch (NumberFormatException ex)
			{
				mDeposit = 0.0;
			}
		}
		else if (localName.equalsIgnoreCase("DepositHeld"))
		{
			mIsDepositHeld = Formatter.fromStringToBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ShowOnPortal"))
		{
			// not necessary
		}
		else if (localName.equalsIgnoreCase("CustomStatus"))
		{
			mCustomStatus = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("RequireDeposit"))
		{
			mIsDepositRequired = Formatter.fromStringToBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("RequireCost"))
		{
			mIsCostRequired = Formatter.fromStringToBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ApprovalRequired"))
		{
			mIsApprovalRequired = Formatter.fromStringToBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ErrorMessage"))
		{
			String errMessage = mCurrentValue != null ? mCurrentValue.trim() : "";

			// This particular server message is replaced by a localized string only when an
			// activity is set; otherwise the untrimmed raw value is kept.
			if (errMessage.equalsIgnoreCase("resident cannot reserve this resource type"))
			{
				if (mActivity != null)
				{
					errMessage = mActivity.getString(R.string.concierge_reservation_no_available);
				}
				else
				{
					errMessage = mCurrentValue;
				}
			}

			mErrorMessage = errMessage;
		}
	}

	/**
	 * Get the available times of the reservation's amenity.
	 * 
	 * @param act
	 *            The context of this activity.
	 * @param showWaitlist
	 *            True to also request the waitlist time slots.
	 * @throws Exception
	 *             An undetermined exception.
	 */
	public void getReservationAvailableTimeList(Activity act, boolean showWaitlist) throws Exception
	{
		// set the context
		mActivity = act;

		// Clear the list before getting that
		mAvailableTimeSlots.clear();
		// Both lists are cleared before each request, so results never mix across calls on the
		// same instance.
		mReservedTimes.clear();

		// init list for properties
		final List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();

		// add the request type to this list
		nameValuePairList.add(new NameValuePair("requestType", "GetAvailableTimesByStartDate"));

		// add resource id
		nameValuePairList.add(new NameValuePair("ResourceId", Integer.toString(mReservation.getAmenity()
			.getResourceId())));

		// add request info
		nameValuePairList.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(
			mReservation.getReservationStartDate(), "M/d/yyyy", Locale.US)));
		nameValuePairList.add(new NameValuePair("Duration", Integer.toString(mReservation.getDuration())));
		nameValuePairList.add(new NameValuePair("ShowWaitlist", showWaitlist ? "1" : "0"));

		// A null overbook reason is sent as an empty value.
		String overbookReason = mReservation.getOverbookReason() != null ? mReservation.getOverbookReason() : "";

		nameValuePairList.add(new NameValuePair("OverbookReason", overbookReason));
		nameValuePairList.add(new NameValuePair("GuestCount", Integer.toString(mReservation.getGuestCount())));

		// post the request
		final String responseString = super.httpPost(act, setUsernamePassword(act, nameValuePairList));

		// An empty response is not parsed, leaving both lists empty.
		if (responseString.length() > 0)
		{
			// instantiate the parser factory
			final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

			// enable namespace awareness
			parserFactory.setNamespaceAware(true);

			// make an instance of the SAX parser
			final SAXParser parser = parserFactory.newSAXParser();

			// parse the response
			parser.parse(new InputSource(new StringReader(responseString)), this);

		}
	}
}
