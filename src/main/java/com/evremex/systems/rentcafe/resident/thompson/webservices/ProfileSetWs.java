/*
 * Sends the resident's profile and four vehicle slots to the server as one SetProfile request,
 * then reads the reply for a new access token. Callers must call setResident and all four
 * setVehicle methods before profileSet, because it reads every one of them without a null check.
 * profileSet builds the name/value list, passes it through setUsernamePassword and httpPost, and
 * feeds a non-empty reply to a SAX parser with this object as the handler. endElement then copies
 * a non-blank Token value into Common.ACCESS_TOKEN.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Resident;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileSetWs extends WebServiceUtil {
	private Resident mResident;
	/**
	 * Each vehicle slot starts as null and has no fallback, so an unset slot ends profileSet with
	 * a NullPointerException before any request is sent.
	 */
	private Vehicle mVehicle1 = null;
	private Vehicle mVehicle2 = null;
	private Vehicle mVehicle3 = null;
	private Vehicle mVehicle4 = null;
	
	public ProfileSetWs() {
		super();
	}
	
	public void setResident(Resident r) {
		mResident = r;
	}
	
	public void setVehicle1(Vehicle v) {
		mVehicle1 = v;
	}
	
	public void setVehicle2(Vehicle v) {
		mVehicle2 = v;
	}
	
	public void setVehicle3(Vehicle v) {
		mVehicle3 = v;
	}
	
	public void setVehicle4(Vehicle v) {
		mVehicle4 = v;
	}
	
	public void profileSet(Activity activity) throws Exception {
		List<NameValuePair> list = new ArrayList<>();
		list.add(new NameValuePair("requestType", "SetProfile"));
		list.add(new NameValuePair("Email", mResident.getEmail()));
		list.add(new NameValuePair("Ph0", mResident.getPhone1()));
		list.add(new NameValuePair("Ph1", mResident.getPhone2()));
		list.add(new NameValuePair("Ph2", mResident.getPhone3()));
		list.add(new NameValuePair("NickName", mResident.getNickName() != null ? mResident.getNickName() : ""));
		list.add(new NameValuePair("SMSPhoneNumber", mResident.getSMSPhoneNumber()));
		// The server flag is the inverse of the stored opt-out: opted out sends "0" and otherwise
		// "1". The parameter is left out entirely when hideSMSOption is true.
		if (!mResident.hideSMSOption())
			list.add(new NameValuePair("IsOptInForSMS", mResident.isOptOutOfSMS() ? "0" : "1"));
		if (mResident.isUBProperty()) {
			// Statement types map as Paper to 10, eBillAndPaper to 20 and eBill to 30. Any other
			// value keeps 0, and the guard below then omits the parameter.
			int ubStmtType = 0;
			switch (mResident.getUBStatementType()) {
				case Paper: ubStmtType = 10; break;
				case eBill: ubStmtType = 30; break;
				case eBillAndPaper: ubStmtType = 20; break;
				default: break;
			}
			if (ubStmtType > 0)
				list.add(new NameValuePair("UtilityTenant_Selected_StatementType", Integer.toString(ubStmtType)));
			if (mResident.showUBRefundType()) {
				// Only ElectronicRefund maps to -1, and every other refund type sends 0. Unlike
				// the statement type, UBRefundType is always sent when showUBRefundType is true.
				int refundValue = 0;
				switch (mResident.getUBRefundType()) {
					case ElectronicRefund:
						refundValue = -1;
						break;
					default:
						break;
				}
				list.add(new NameValuePair("UBRefundType", Integer.toString(refundValue)));
			}
		}
		list.add(new NameValuePair("bUpdateConciergePrefEmail", mResident.shouldUpdateConciergePreferenceEmail() ? "1" : "0"));

		// The digest is Daily to "1", Weekly to "2", and anything else, null included, to the
		// default "0".
		String pmDigest = "0";
		if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily)
			pmDigest = "1";
		else if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly)
			pmDigest = "2";
		list.add(new NameValuePair("WallDigestEmailType", pmDigest));
		list.add(new NameValuePair("WallDisplayName", mResident.getWallDisplayName() != null ? mResident.getWallDisplayName() : ""));
		list.add(new NameValuePair("bSubscribeToVoiceCalls", mResident.isSubscribeToVoiceCalls() ? "1" : "0"));
		list.add(new NameValuePair("bSubscribeToEmails", mResident.isSubscribeToEmails() ? "1" : "0"));
		list.add(new NameValuePair("bAllowPMsFromWall", mResident.allowPMsFromWall() ? "1" : "0"));
		list.add(new NameValuePair("bSubscribeToAnnouncements", mResident.isSubscribeToAnnouncementNotification() ? "1" : "0"));
		list.add(new NameValuePair("bSubscribeToEvents", mResident.isSubscribeToEventsNotification() ? "1" : "0"));
		list.add(new NameValuePair("bSubscribeToBulletinBoard", mResident.isSubscribeToBulletinBoardNotification() ? "1" : "0"));
		// These two getters return ints, which are sent as plain decimal text.
		list.add(new NameValuePair("AgreeToREMarketingSMS", Integer.toString(mResident.agreeToRSMarketingSMS())));
		list.add(new NameValuePair("AgreeToREMarketingEmail", Integer.toString(mResident.agreeToRSMarketingEmail())));

		// Vehicle fields are grouped by field rather than by vehicle, with suffixes 1 to 4
		// matching the slots. The make goes out under the AutoType name.
		list.add(new NameValuePair("AutoType1", mVehicle1.getMake()));
		list.add(new NameValuePair("AutoType2", mVehicle2.getMake()));
		list.add(new NameValuePair("AutoType3", mVehicle3.getMake()));
		list.add(new NameValuePair("AutoType4", mVehicle4.getMake()));
		list.add(new NameValuePair("AutoModel1", mVehicle1.getModel()));
		list.add(new NameValuePair("AutoModel2", mVehicle2.getModel()));
		list.add(new NameValuePair("AutoModel3", mVehicle3.getModel()));
		list.add(new NameValuePair("AutoModel4", mVehicle4.getModel()));
		// The year is an int and is sent as decimal text, so an unset year goes out as whatever
		// number the Vehicle holds.
		list.add(new NameValuePair("AutoYear1", Integer.toString(mVehicle1.getYear())));
		list.add(new NameValuePair("AutoYear2", Integer.toString(mVehicle2.getYear())));
		list.add(new NameValuePair("AutoYear3", Integer.toString(mVehicle3.getYear())));
		list.add(new NameValuePair("AutoYear4", Integer.toString(mVehicle4.getYear())));
		list.add(new NameValuePair("AutoLicense1", mVehicle1.getLicensePlateNumber()));
		list.add(new NameValuePair("AutoLicense2", mVehicle2.getLicensePlateNumber()));
		list.add(new NameValuePair("AutoLicense3", mVehicle3.getLicensePlateNumber()));
		list.add(new NameValuePair("AutoLicense4", mVehicle4.getLicensePlateNumber()));
		list.add(new NameValuePair("AutoState1", mVehicle1.getLicensePlateState()));
		list.add(new NameValuePair("AutoState2", mVehicle2.getLicensePlateState()));
		list.add(new NameValuePair("AutoState3", mVehicle3.getLicensePlateState()));
		list.add(new NameValuePair("AutoState4", mVehicle4.getLicensePlateState()));
		list.add(new NameValuePair("AutoColor1", mVehicle1.getColor()));
		list.add(new NameValuePair("AutoColor2", mVehicle2.getColor()));
		list.add(new NameValuePair("AutoColor3", mVehicle3.getColor()));
		list.add(new NameValuePair("AutoColor4", mVehicle4.getColor()));
		list.add(new NameValuePair("doForcePassInParam", "1"));

		// The preferred contact method is only sent when the stored profile shows the preferred
		// method of contact and the value is not Undefine; unmapped enum values send nothing.
		if (Common.getResidentProfile(activity).shouldShowPreferredMoC() && mResident.getPreferredMoC() != Common.ProfilePreferredMethodOfContact.Undefine) {
			// Mapping is None 0, Call 1, Text 2, Email 3. The starting -1 marks "no mapping" for
			// the check below.
			int prefContactMethod = -1;
			switch (mResident.getPreferredMoC()) {
				case None: prefContactMethod = 0; break;
				case Call: prefContactMethod = 1; break;
				case Text: prefContactMethod = 2; break;
				case Email: prefContactMethod = 3; break;
				default: break;
			}
			if (prefContactMethod > -1)
				list.add(new NameValuePair("PreferredMoC", Integer.toString(prefContactMethod)));
		}
		// The reply is parsed only when it is non-empty. An empty reply leaves Common.ACCESS_TOKEN
		// untouched.
		String response = httpPost(activity, setUsernamePassword(activity, list));
		if (response.length() > 0) {
			// Parser setup and parse errors are printed and swallowed here, so profileSet still
			// returns normally. Exceptions from building or posting the request propagate to the
			// caller.
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser saxParser = factory.newSAXParser();
				InputSource source = new InputSource(new StringReader(response));
				saxParser.parse(source, this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		// The Token text is trimmed and replaces Common.ACCESS_TOKEN only when something remains,
		// so a blank or missing token keeps the previous one.
		if (localName.equalsIgnoreCase("Token") && mCurrentValue != null) {
			String token = mCurrentValue.trim();
			if (token.length() > 0)
				Common.ACCESS_TOKEN = token;
		}
	}
}
