/*
 * Fetches a resident's profile by posting a GetProfile request and parsing the XML reply with SAX,
 * using this object as the handler. Call getProfile first. It replaces the Resident, posts the
 * request and feeds the response to the parser, which calls endElement once per closing tag.
 * endElement matches the element's local name without regard to case. It copies the inherited
 * mCurrentValue into the Resident, its address and its four vehicles, or into the edit flag and
 * custom narrative. The getters then expose what the last parse filled in, and elements absent
 * from the reply leave their defaults.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Resident;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileGetWs extends WebServiceUtil {

	/**
	 * Replaced in getProfile before each request. The parser mutates this same instance, so
	 * getResident returns the live object and should be read after getProfile returns.
	 */
	private Resident mResident = new Resident();
	/**
	 * Stays false unless an IsProfileEditAllowed element arrives.
	 */
	private boolean mCanEditProfile = false;
	/**
	 * Holds the decoded CustomNarrative text and stays empty until that element is parsed.
	 */
	private String mCustomNarrative = "";
	
	public Resident getResident() {
		return mResident;
	}
	
	public boolean canEditProfile() {
		return mCanEditProfile;
	}
	
	public String getCustomNarrative() {
		return mCustomNarrative;
	}
	
	/**
	 * Each closing tag is tested against a chain of case-insensitive comparisons on the local
	 * name, and the first match wins. Elements that match nothing are ignored. super.endElement is
	 * called before any field is set, and mCurrentValue is read as the element's text.
	 */
	@Override
	/**
	 * SAX Programming method
	 * Stores the value of each finished element on the resident profile
	 */
	public void endElement(String uri, String name, String qName) throws SAXException {
		super.endElement(uri, name, qName);
		
		// ResId, PropId and UnitId are stored exactly as received, with no decoding or trimming.
		if(name.equalsIgnoreCase("ResId")) {
			mResident.setResidentId(mCurrentValue);
		} else if(name.equalsIgnoreCase("PropId")) {
			mResident.setPropertyId(mCurrentValue);
		} else if(name.equalsIgnoreCase("UnitId")) {
			mResident.setUnitId(mCurrentValue);
		} else if(name.equalsIgnoreCase("UnitCode")) {
			try {
				// URL-decoding runs first, turning "+" into a space and %XX escapes into
				// characters, so "A%26amp%3BB" becomes "A&amp;B" before Common.fromHtml handles
				// the entities. A malformed escape such as "%zz" throws, and the field is set to
				// "".
				mResident.setUnitCode(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				mResident.setUnitCode("");
			}
		} else if(name.equalsIgnoreCase("DueDay")) {
			try {
				// Non-digits are stripped before parsing, so "15th" becomes 15, and a sign is lost
				// too, so "-5" gives 5. An empty result, or one too large for an int, throws
				// NumberFormatException and stores 0.
				mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
				mResident.setDueDay(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mResident.setDueDay(0);
			}
		} else if(name.equalsIgnoreCase("LastName")) {
			try {
				// Uses the same URL-then-HTML decoding as UnitCode. Any failure stores "" rather
				// than leaving an earlier name in place.
				mResident.setLastName(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				mResident.setLastName("");
			}
		} else if(name.equalsIgnoreCase("FirstName")) {
			try {
				mResident.setFirstName(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				mResident.setFirstName("");
			}
		} else if(name.equalsIgnoreCase("LeaseFrom")) {
			mResident.setLeaseFromDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		} else if(name.equalsIgnoreCase("LeaseTo")) {
			mResident.setLeaseToDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		} else if(name.equalsIgnoreCase("Addr1")) {
			// Address, email and phone fields are stored as received, without the decoding applied
			// to names.
			mResident.getAddress().setAddressLine1(mCurrentValue);
		} else if(name.equalsIgnoreCase("Addr2")) {
			mResident.getAddress().setAddressLine2(mCurrentValue);
		} else if(name.equalsIgnoreCase("City")) {
			mResident.getAddress().setCity(mCurrentValue);
		} else if(name.equalsIgnoreCase("State")) {
			mResident.getAddress().setState(mCurrentValue);
		} else if(name.equalsIgnoreCase("ZipCode")) {
			mResident.getAddress().setZipCode(mCurrentValue);
		} else if(name.equalsIgnoreCase("Email")) {
			mResident.setEmail(mCurrentValue);
		} else if(name.equalsIgnoreCase("Ph0")) {
			mResident.setPhone1(mCurrentValue);
		} else if(name.equalsIgnoreCase("Ph1")) {
			mResident.setPhone2(mCurrentValue);
		} else if(name.equalsIgnoreCase("Ph2")) {
			mResident.setPhone3(mCurrentValue);
		} else if(name.equalsIgnoreCase("Ph0Label")) {
			mResident.setPhoneLabel1(mCurrentValue);
		} else if(name.equalsIgnoreCase("Ph1Label")) {
			mResident.setPhoneLabel2(mCurrentValue);
		} else if(name.equalsIgnoreCase("Ph2Label")) {
			mResident.setPhoneLabel3(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoType1")) {
			// Vehicle slots 1 to 4 are chosen by the tag's trailing digit, and AutoType fills the
			// make.
			mResident.getVehicle1().setMake(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoModel1")) {
			mResident.getVehicle1().setModel(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoColor1")) {
			mResident.getVehicle1().setColor(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoYear1")) {
			try {
				// A year that is not a plain integer, such as "" or "2015 " with a trailing space,
				// stores 0.
				mResident.getVehicle1().setYear(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mResident.getVehicle1().setYear(0);
			}
		} else if(name.equalsIgnoreCase("AutoLicense1")) {
			mResident.getVehicle1().setLicensePlateNumber(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoState1")) {
			mResident.getVehicle1().setLicensePlateState(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoType2")) {
			mResident.getVehicle2().setMake(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoModel2")) {
			mResident.getVehicle2().setModel(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoColor2")) {
			mResident.getVehicle2().setColor(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoYear2")) {
			try {
				mResident.getVehicle2().setYear(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mResident.getVehicle2().setYear(0);
			}
		} else if(name.equalsIgnoreCase("AutoLicense2")) {
			mResident.getVehicle2().setLicensePlateNumber(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoState2")) {
			mResident.getVehicle2().setLicensePlateState(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoType3")) {
			mResident.getVehicle3().setMake(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoModel3")) {
			mResident.getVehicle3().setModel(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoColor3")) {
			mResident.getVehicle3().setColor(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoYear3")) {
			try {
				mResident.getVehicle3().setYear(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mResident.getVehicle3().setYear(0);
			}
		} else if(name.equalsIgnoreCase("AutoLicense3")) {
			mResident.getVehicle3().setLicensePlateNumber(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoState3")) {
			mResident.getVehicle3().setLicensePlateState(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoType4")) {
			mResident.getVehicle4().setMake(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoModel4")) {
			mResident.getVehicle4().setModel(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoColor4")) {
			mResident.getVehicle4().setColor(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoYear4")) {
			try {
				mResident.getVehicle4().setYear(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mResident.getVehicle4().setYear(0);
			}
		} else if(name.equalsIgnoreCase("AutoLicense4")) {
			mResident.getVehicle4().setLicensePlateNumber(mCurrentValue);
		} else if(name.equalsIgnoreCase("AutoState4")) {
			mResident.getVehicle4().setLicensePlateState(mCurrentValue);
		} else if(name.equalsIgnoreCase("IsProfileEditAllowed")) {
			// Boolean.parseBoolean treats only "true", in any case, as true, so "1" or "yes"
			// leaves editing off.
			mCanEditProfile = Boolean.parseBoolean(mCurrentValue);
		}else if(name.equalsIgnoreCase("SMSOptInStatus")) {			
			try {
				// Any parse failure, including an empty value, stores 0.
				mResident.setSMSOptInStatus(Integer.parseInt(mCurrentValue));
			} catch (Exception e) {
				mResident.setSMSOptInStatus(0);
			}
		} else if(name.equalsIgnoreCase("SMSPhoneNumber")) {
			mResident.setSMSPhoneNumber(mCurrentValue);
		} else if(name.equalsIgnoreCase("IsOptOutOfSMS")) {
			// Receiving this element at all un-hides the SMS option. The opt-out flag is set only
			// for "1" or "-1", so "0", "true" or "" count as not opted out.
			mResident.setHideSMSOption(false);
			mResident.setIsOptOutOfSMS(mCurrentValue.equalsIgnoreCase("1") || mCurrentValue.equalsIgnoreCase("-1"));
		} else if(name.equalsIgnoreCase("PreferredMoC")) {
			try {
				// Starts as Undefine, so an integer outside 0 to 3, such as 7, is stored as
				// Undefine. A non-integer throws before the setter runs, and the resident's
				// earlier value remains.
				Common.ProfilePreferredMethodOfContact preferredMMC 
				= Common.ProfilePreferredMethodOfContact.Undefine;
				
				switch(Integer.parseInt(mCurrentValue)) {
				case 0:
					preferredMMC = Common.ProfilePreferredMethodOfContact.None;
					break;
				case 1:
					preferredMMC = Common.ProfilePreferredMethodOfContact.Call;
					break;
				case 2:
					preferredMMC = Common.ProfilePreferredMethodOfContact.Text;
					break;
				case 3:
					preferredMMC = Common.ProfilePreferredMethodOfContact.Email;
					break;
				}
				
				mResident.setPreferredMoC(preferredMMC);
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		} else if(name.equalsIgnoreCase("CustomNarrative")) {
			try {
				// This field and the edit flag are the only values kept outside the Resident.
				// Decoding matches UnitCode, and a failure clears the narrative to "".
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		} else if(name.equalsIgnoreCase("WallDisplayName")) {
			mResident.setWallDisplayName(mCurrentValue);
		} else if(name.equalsIgnoreCase("WallDigestEmailType")) {
			try {
				// Values 0, 1 and 2 map to None, Daily and Weekly. Any other integer leaves the
				// digest unchanged, and a parse failure is only logged.
				int value = Integer.parseInt(mCurrentValue);
				if (value == 0) {
					mResident.setPMEmailDigest(Common.ProfilePMEmailDigest.None);
				} else if (value == 1) {
					mResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Daily);
				} else if (value == 2) {
					mResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Weekly);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(name.equalsIgnoreCase("bAllowPMsFromWall")) {
			try {
				// Any nonzero integer counts as true, so "-1" and "2" both allow messages. Text
				// such as "true" fails to parse and stores false.
				mResident.setAllowPMsFromWall(Integer.parseInt(mCurrentValue) == 0 ? false : true);
			} catch (Exception e) {
				mResident.setAllowPMsFromWall(false);
			}
		} else if(name.equalsIgnoreCase("bSubscribeToEmails")) {
			try {
				// Follows the same rule: nonzero means subscribed, and unparseable text means
				// false.
				mResident.setSubscribeToEmails(Integer.parseInt(mCurrentValue) == 0 ? false : true);
			} catch (Exception e) {
				mResident.setSubscribeToEmails(false);
			}
		} else if(name.equalsIgnoreCase("bSubscribeToVoiceCalls")) {
			// Read as "true"/"false" or as 1/0, the form SetProfile sends it in.
			mResident.setSubscribeToVoiceCalls(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("TotalLeaseCharges")) {
			
		}else if(name.equalsIgnoreCase("IsUBProperty")) {
			// This flag and the notification, hide and enable flags below go through
			// Formatter.fromStringToBoolean. The few read with Boolean.parseBoolean accept only
			// "true".
			mResident.setIsUBProperty(Formatter.fromStringToBoolean(mCurrentValue));
		}else if(name.equalsIgnoreCase("UtilityTenant_StatementType")) {
			// Codes 10, 20 and 30 map to Paper, eBillAndPaper and eBill. Any other integer, or a
			// parse failure, leaves Unknown, which is still stored because the setter sits outside
			// the try.
			Common.ProfileUBStatementType statementType = Common.ProfileUBStatementType.Unknown;
			try {
				if (Integer.parseInt(mCurrentValue) == 10) {
					statementType = Common.ProfileUBStatementType.Paper;
				} else if (Integer.parseInt(mCurrentValue) == 20) {
					statementType = Common.ProfileUBStatementType.eBillAndPaper;
				} else if (Integer.parseInt(mCurrentValue) == 30) {
					statementType = Common.ProfileUBStatementType.eBill;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mResident.setUBStatementType(statementType);
		}else if(name.equalsIgnoreCase("UBPropertyDefaultStatementType")) {
			// Uses the same code mapping and Unknown fallback as the tenant's statement type,
			// stored as the property default instead.
			Common.ProfileUBStatementType statementType = Common.ProfileUBStatementType.Unknown;
			try {
				if (Integer.parseInt(mCurrentValue) == 10) {
					statementType = Common.ProfileUBStatementType.Paper;
				} else if (Integer.parseInt(mCurrentValue) == 20) {
					statementType = Common.ProfileUBStatementType.eBillAndPaper;
				} else if (Integer.parseInt(mCurrentValue) == 30) {
					statementType = Common.ProfileUBStatementType.eBill;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mResident.setUBStatementTypeDefault(statementType);
		} else if(name.equalsIgnoreCase("HasChangedUBStatementType")) {
			// Only "true", in any case, yields true here. "1" gives false.
			mResident.setHasChangedUBStatementType(Boolean.parseBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("ShowUBRefundType")) {
			mResident.setShowUBRefundType(Boolean.parseBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("UBRefundType")) {
			// CreditToLedger is the starting value, so 0, any positive integer and unparseable
			// text all end as CreditToLedger. Only a negative integer such as -1 selects
			// ElectronicRefund.
			Common.ProfileUBRefundType ubRefundType = Common.ProfileUBRefundType.CreditToLedger;
			try {
				if (Integer.parseInt(mCurrentValue) == 0) {
					ubRefundType = Common.ProfileUBRefundType.CreditToLedger;
				} else if (Integer.parseInt(mCurrentValue) < 0) {
					ubRefundType = Common.ProfileUBRefundType.ElectronicRefund;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mResident.setUBRefundType(ubRefundType);
		} else if(name.equalsIgnoreCase("bSubscribeToAnnouncements")) {
			mResident.setSubscribeToAnnouncementNotification(Formatter.fromStringToBoolean(mCurrentValue));
		}else if(name.equalsIgnoreCase("bSubscribeToEvents")) {
			mResident.setSubscribeToEventsNotification(Formatter.fromStringToBoolean(mCurrentValue));
		}else if(name.equalsIgnoreCase("bSubscribeToWallPosts")) {
			mResident.setSubscribeToBulletinBoardNotification(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("ProfileURL")) {			
			try {
				// Decoded like UnitCode, but a failure only prints the trace and keeps whatever
				// URL was set before.
				mResident.setProfileUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  else if(name.equalsIgnoreCase("DisableLeaseInfo")) {
			mResident.setHideLeaseInfo(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("DisableVehicleInfo")) {
			mResident.setHideVehicleInfo(Formatter.fromStringToBoolean(mCurrentValue));			
			Common.getWhiteLabelCompany();
		} else if(name.equalsIgnoreCase("EnableEarlyMoveOut")) {
			mResident.setEarlyMoveOutEnabled(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("EnableUnitTransfer")) {
			mResident.setUnitTransferEnabled(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("EnableWaitlistOffer")) {
			mResident.setWaitlistOfferEnabled(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("EnableManageOccupants")) {
			mResident.setManageOccupantsEnabled(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("HideLeaseTerms")) {
			mResident.setHideLeaseTerm(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("ShowCustomTables")) {
			mResident.setShowCustomTables(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("NickName")) {
			mResident.setNickName(mCurrentValue);
		} else if(name.equalsIgnoreCase("ShowY1OptIn")) {
			// Unlike most flags, this one is read with Boolean.parseBoolean, so "1" gives false.
			mResident.setEnableY1OptIn(Boolean.parseBoolean(mCurrentValue));
		} else if(name.equalsIgnoreCase("Y1ProfileUrl")) {			
			try {
				// Uses the same decoding as ProfileURL, and a failure keeps the earlier URL.
				mResident.setY1ProfileUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(name.equalsIgnoreCase("AgreeToREMarketingSMS")) {
			try {
				// Stored as the raw integer, with 0 on any parse failure. AgreeToREMarketingEmail
				// below follows the same rule.
				mResident.setAgreeToRSMarketingSMS(Integer.parseInt(mCurrentValue));
			} catch (Exception e) {
				mResident.setAgreeToRSMarketingSMS(0);
			}
		} else if(name.equalsIgnoreCase("AgreeToREMarketingEmail")) {
			try {
				mResident.setAgreeToRSMarketingEmail(Integer.parseInt(mCurrentValue));
			} catch (Exception e) {
				mResident.setAgreeToRSMarketingEmail(0);
			}
		}
	}
	
	/**
	 * Retrieves the Profile from the RentCafe API
	 * @throws Exception 
	 */
	public void getProfile(Activity activity) throws Exception {
		// A fresh Resident per call keeps fields from an earlier profile out of this one.
		// mCanEditProfile and mCustomNarrative are not reset, so they keep earlier values unless
		// the new reply contains their elements.
		mResident = new Resident();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The requestType value names the GetProfile operation. The list then passes through
		// setUsernamePassword before httpPost sends it.
		params.add(new NameValuePair("requestType", "GetProfile"));
		
		String xml = httpPost(activity, setUsernamePassword(activity, params));
		// An empty reply skips parsing and leaves the new, empty Resident.
		if(xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser supply the local names that endElement
			// compares. Without it the local name may arrive empty, and no field would match.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			InputSource inStream = new InputSource(new StringReader(xml));
			// Passing this object as the handler routes every closing tag to endElement. Parse
			// errors propagate out of getProfile.
			sp.parse(inStream, this);
		}
	}
	
}
