/*
 * Fetches the resident's autopay settings with one POST request and turns the XML reply into an
 * AutoPay object plus a separate autopay URL string. autoPayNewInfoGet resets the shared result
 * state, posts the request, then passes this object to a SAX parser as its handler. For each
 * element, startElement opens a fresh holder or empties a list. endElement takes the element's
 * text from the inherited mCurrentValue and stores it on the AutoPay or on the item being built.
 * Item holders and lists are instance fields shared across callbacks, so call autoPayNewInfoGet
 * before getAutoPay or getAutoPayUrl, and parse one response at a time per instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPendingSetup;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.Roommate;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleInfoGetWs extends WebServiceUtil {
	
	/**
	 * Needed for string resources and translation while parsing; set only by autoPayNewInfoGet, so
	 * the LateFeeDay and VariableCharge text branches rely on that call happening first.
	 */
	private Activity mActivity;

	/**
	 * Result being filled; autoPayNewInfoGet replaces it with a new AutoPay on every call, so
	 * getAutoPay returns the object from the latest request.
	 */
	private AutoPay mAutoPay = new AutoPay();
	/**
	 * Fixed charge being built; a new one is created at each FixedCharge open, and it is added to
	 * the list on close only if its id is positive.
	 */
	private AutoPayFixedCharge mFixedCharge = new AutoPayFixedCharge();
	/**
	 * The list is final and is only emptied when a FixedCharges element opens; it is handed to the
	 * AutoPay when that element closes.
	 */
	private final ArrayList<AutoPayFixedCharge> mFixedCharges = new ArrayList<AutoPayFixedCharge>();
	private AutoPayVariableCharge mVariableCharge = new AutoPayVariableCharge();
	private final ArrayList<AutoPayVariableCharge> mVariableCharges = new ArrayList<AutoPayVariableCharge>();
	/**
	 * These two strings hold the current PaymentAccount's parts until its closing tag pairs them;
	 * both are reset to "" when the account opens, so a missing part does not carry over from the
	 * previous account.
	 */
	private String mPaymentAccountMaskedForDisplay = "";
	private String mPaymentAccountMasked = "";
	/**
	 * Null until the first Roommate element opens; the roommate child branches in endElement
	 * assume they appear inside a Roommate.
	 */
	private Roommate mRoommate;
	private final ArrayList<Roommate> mRoommates = new ArrayList<Roommate>();
	/**
	 * Set to null after each PendingSetup closes, so the null checks in endElement skip
	 * pending-setup fields that arrive outside a PendingSetup element.
	 */
	private AutoPayPendingSetup mPendingSetup = new AutoPayPendingSetup();
	private final ArrayList<AutoPayPendingSetup> mPendingSetups = new ArrayList<AutoPayPendingSetup>();
	/**
	 * Taken from NewAutopayView and kept apart from the AutoPay; reset to "" on each request.
	 */
	private String mAutoPayUrl = "";

	public AutoPay getAutoPay() {
		return mAutoPay;
	}
	
	public String getAutoPayUrl()
	{
		return mAutoPayUrl;
	}

	/****************
	 * XML
	 ***************/

	@Override
	public void startElement(String targetNamespace, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The superclass handler runs first so its own per-element handling happens before the
		// resets below.
		super.startElement(targetNamespace, localName, qName, attributes);

		// Names are matched on the local name, ignoring case. Plural container tags empty their
		// list, and singular item tags create a new holder, so one item's fields never leak into
		// the next.
		if (localName.equalsIgnoreCase("FixedCharge"))
			mFixedCharge = new AutoPayFixedCharge();
		else if (localName.equalsIgnoreCase("FixedCharges"))
			mFixedCharges.clear();
		else if (localName.equalsIgnoreCase("VariableCharge"))
			mVariableCharge = new AutoPayVariableCharge();
		else if (localName.equalsIgnoreCase("VariableCharges"))
			mVariableCharges.clear();
		else if (localName.equalsIgnoreCase("PaymentAccounts"))
			mAutoPay.getPaymentAccounts().clear();
		else if (localName.equalsIgnoreCase("PaymentAccount"))
		{
			// A reset here means an account that has only one of the two masked fields is stored
			// with "" for the other.
			mPaymentAccountMaskedForDisplay = "";
			mPaymentAccountMasked = "";
		}
		else if (localName.equalsIgnoreCase("Roommates"))
			mRoommates.clear();
		else if (localName.equalsIgnoreCase("Roommate"))
			mRoommate = new Roommate();
		else if (localName.equalsIgnoreCase("PendingSetups"))
			mPendingSetups.clear();
		else if (localName.equalsIgnoreCase("PendingSetup"))
			mPendingSetup = new AutoPayPendingSetup();
	}

	/**
	 * Runs once for each closing tag and dispatches on its name through one else-if chain: the
	 * first match wins and unknown names are ignored. Numeric fields that fail to parse fall back
	 * to 0 or 0.0. Dates go through Formatter with the pattern M/d/y.
	 */
	@Override
	public void endElement(String targetNamespace, String localName, String qName) throws SAXException
	{
		super.endElement(targetNamespace, localName, qName);

		// Days are separated by carets, for example "1^15^x" becomes [1, 15]: "x" fails to parse,
		// is logged and is skipped. An empty value yields a single empty piece, which gives an
		// empty list.
		if (localName.equalsIgnoreCase("AllowedPaymentDays"))
		{
			try {
				final ArrayList<Integer> allowedPaymentDays = new ArrayList<Integer>();
				final String paymentDays[] = mCurrentValue.split("\\^");
				for (String paymentDay : paymentDays)
				{
					try {
						allowedPaymentDays.add(Integer.parseInt(paymentDay));
					} catch (Throwable e) {
						Common.logException(e);
					}
				}
				mAutoPay.setAllowedPaymentDays(allowedPaymentDays);
			} catch(Throwable e) {
				// Any failure outside the per-day parse leaves the AutoPay with its current day
				// list emptied instead of a partial one.
				final ArrayList<Integer> allowedPaymentDays = mAutoPay.getAllowedPaymentDays();
				allowedPaymentDays.clear();
			}
		}
		else if (localName.equalsIgnoreCase("LateFeeDay"))
		{
			// HTML entities are resolved first. A non-empty day is formatted into the localized
			// late-fee resource string; the server's own LateFeeWarning element is ignored below.
			final String lateFeeDay = Html.fromHtml(mCurrentValue).toString();
			if (lateFeeDay != null && !lateFeeDay.isEmpty()) {
				mAutoPay.setLateFeeWarning(mActivity.getString(R.string.payment_autopay_late_fee, lateFeeDay));
			}
		}
		else if (localName.equalsIgnoreCase("LateFeeWarning"))
			; // ignored, the warning is built from LateFeeDay
		else if (localName.equalsIgnoreCase("HasPaymentAccount"))
			mAutoPay.setHasPaymentAccount(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("PaymentAccountMaskedForDisplay"))
			mPaymentAccountMaskedForDisplay = mCurrentValue;
		else if (localName.equalsIgnoreCase("PaymentAccountMasked"))
			mPaymentAccountMasked = mCurrentValue;
		else if (localName.equalsIgnoreCase("PaymentAccount"))
			mAutoPay.addPaymentAccount(mPaymentAccountMaskedForDisplay, mPaymentAccountMasked);
		else if (localName.equalsIgnoreCase("isPartialPaymentEnabled"))
			mAutoPay.setIsPartialPaymentEnabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("isMaxAmountEnabled"))
			mAutoPay.setIsMaxAmountEnabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("ShowLeaseDates"))
		{
			// Like every flag in this chain, Boolean.parseBoolean gives true only for "true" in
			// any letter case; empty or other text gives false.
			mAutoPay.setShowLeaseDates(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("IsFortNighlyPaymentEnabled"))
			mAutoPay.setFortnightlyPaymentEnabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("disableEditAutopayEndDate"))
			mAutoPay.setAutopayEndDateEditDisabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("disableEditAutopayPayOnDay"))
			mAutoPay.setAutopayPayOnDayEditDisabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("MoveInDayOfMonth"))
		{
			try {
				// A blank or non-numeric day, for example "", stores 0 rather than keeping an
				// older value.
				mAutoPay.setMoveInDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (Exception e) {
				mAutoPay.setMoveInDayOfMonth(0);
			}
		}
		else if (localName.equalsIgnoreCase("InstallmentText"))
			mAutoPay.setInstallmentText(mCurrentValue);
		else if (localName.equalsIgnoreCase("leaseToDate"))
			mAutoPay.setLeaseToDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("NewAutopayView")) {
			try {
				// The value is URL-decoded as UTF-8 and then HTML-unescaped, for example
				// "%26amp%3B" becomes "&amp;" and then "&". On failure the URL stays as it was,
				// which is "" after the reset in autoPayNewInfoGet.
				mAutoPayUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("isPWIOMaxAmountEnabled"))
			mAutoPay.setIsPWIOMaxAmountEnabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("ShowPWIOPayment"))
			mAutoPay.setShowPWIOPayment(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("ShowPWIOAdd"))
			mAutoPay.setShowPWIOAdd(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("ShowPWIODelete"))
			mAutoPay.setShowPWIODelete(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("HasPWIOPayment"))
			mAutoPay.setHasPWIOPayment(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("RoommateHasPWIOPayment"))
			mAutoPay.setRoommateHasPWIOPayment(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("PWIOAverageMonthlyCharge"))
		{
			try {
				// The PWIO numeric fields below follow the same rule: text that fails to parse
				// stores 0.0, or 0 for the pay day.
				mAutoPay.getPWIOPayment().setAverageMonthlyCharge(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mAutoPay.getPWIOPayment().setAverageMonthlyCharge(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("PWIOSelectedAccountMasked"))
			mAutoPay.getPWIOPayment().setSelectedAccountMasked(mCurrentValue);
		else if (localName.equalsIgnoreCase("PWIOSelectedAccountUnmasked"))
			mAutoPay.getPWIOPayment().setSelectedAccountUnmasked(mCurrentValue);
		else if (localName.equalsIgnoreCase("PWIOSelectedAccountUnmaskedForDisplay"))
			mAutoPay.getPWIOPayment().setSelectedAccountUnmaskedForDisplay(mCurrentValue);
		else if (localName.equalsIgnoreCase("PWIOStartDate"))
			mAutoPay.getPWIOPayment().setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("PWIOEndDate"))
			mAutoPay.getPWIOPayment().setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("PWIOPayOnDay"))
		{
			try {
				mAutoPay.getPWIOPayment().setPayOnDay(Integer.parseInt(mCurrentValue));
			} catch (Throwable e) {
				mAutoPay.getPWIOPayment().setPayOnDay(0);
			}
		}
		else if (localName.equalsIgnoreCase("PWIOPercentage"))
		{
			try {
				mAutoPay.getPWIOPayment().setPercentage(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mAutoPay.getPWIOPayment().setPercentage(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("PWIOMaxAmount"))
		{
			try {
				mAutoPay.getPWIOPayment().setMaxAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mAutoPay.getPWIOPayment().setMaxAmount(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("PWIOByPercentageEnabled"))
			mAutoPay.getPWIOPayment().setIsByPercentageEnabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("PWIOErrorMessage"))
			mAutoPay.setPWIOWarningMessage(mCurrentValue);
		else if (localName.equalsIgnoreCase("PWIOCustomNarrative"))
		{
			try {
				// Narratives use the same decode-then-unescape steps as the autopay URL, but a
				// failure stores "" instead of leaving the old text.
				mAutoPay.setPWIOCustomNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				mAutoPay.setPWIOCustomNarrative("");
			}
		}
		else if (localName.equalsIgnoreCase("PWIOAllowPrimaryResSetup"))
			mAutoPay.getPWIOPayment().setPrimaryResSetupEnabled(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("RoommateName"))
		{
			try{
				// Decoding "Ann%20Lee" gives "Ann Lee"; if decoding fails, the name becomes "".
				mRoommate.setName(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e){
				mRoommate.setName("");
			}
		}
		else if (localName.equalsIgnoreCase("RoommateEmail"))
			mRoommate.setEmail(mCurrentValue);
		else if (localName.equalsIgnoreCase("RoommateId"))
		{
			try {
				// An id that fails to parse becomes 0, and the roommate is still added when its
				// element closes.
				mRoommate.setRoommateId(Long.parseLong(mCurrentValue));
			} catch (Throwable e) {
				mRoommate.setRoommateId(0);
			}
		}
		else if (localName.equalsIgnoreCase("RoommatePercentage"))
		{
			try {
				mRoommate.setPercentage(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mRoommate.setPercentage(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("Roommate"))
			mRoommates.add(mRoommate);
		else if (localName.equalsIgnoreCase("Roommates"))
			mAutoPay.getPWIOPayment().setRoommates(mRoommates);
		else if (localName.equalsIgnoreCase("ShowFixedAndVariableCharges"))
		{
			// The fixed and variable section flags below are plain true/false values with the same
			// parseBoolean rule as above.
			mAutoPay.setShowFixedAndVariableCharges(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("ShowFixedAndVariableAdd"))
		{
			mAutoPay.setShowFixedAndVariableAdd(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("FixedAndVariableErrorMessage"))
		{
			mAutoPay.setFixedAndVariableWarningMessage(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("HasLeaseChargesForFixedPayment"))
		{
			mAutoPay.setHasLeaseChargesForFixedPayment(Boolean.parseBoolean(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("HasExistingFixedPayments"))
		{
			mAutoPay.setHasExistingFixedPayments(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("ShowFixedAdd"))
		{
			mAutoPay.setShowFixedAdd(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("FixedChargesAmount"))
		{
			try {
				// A blank or malformed total becomes 0.0, so the AutoPay always holds a number for
				// both current and future fixed amounts.
				mAutoPay.setFixedChargesAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mAutoPay.setFixedChargesAmount(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("FixedChargesAmountFuture"))
		{
			try {
				mAutoPay.setFixedChargesAmountFuture(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mAutoPay.setFixedChargesAmountFuture(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("FixedChargesCustomNarrative"))
		{
			try {
				mAutoPay.setFixedChargesCustomNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				mAutoPay.setFixedChargesCustomNarrative("");
			}
		}
		else if (localName.equalsIgnoreCase("FixedCharges"))
			mAutoPay.setFixedCharges(mFixedCharges);
		else if (localName.equalsIgnoreCase("FixedCharge"))
		{
			// Only charges with a positive id are kept. A FixedChargeId of "abc" or a missing id
			// leaves 0, so that charge is dropped from the list.
			if (mFixedCharge.getId() > 0)
				mFixedCharges.add(mFixedCharge);
		}
		else if (localName.equalsIgnoreCase("FixedChargeId"))
		{
			try {
				// A parse failure stores 0, which makes the charge be skipped when its FixedCharge
				// element closes.
				mFixedCharge.setId(Long.parseLong(mCurrentValue));
			} catch (Throwable e) {
				mFixedCharge.setId(0);
			}
		}
		else if (localName.equalsIgnoreCase("FixedChargeSelectedAccountMasked"))
			mFixedCharge.setSelectedAccountMasked(mCurrentValue);
		else if (localName.equalsIgnoreCase("FixedChargeSelectedAccountUnmasked"))
			mFixedCharge.setSelectedAccountUnmasked(mCurrentValue);
		else if (localName.equalsIgnoreCase("FixedChargeSelectedAccountUnmaskedForDisplay"))
			mFixedCharge.setSelectedAccountUnmaskedForDisplay(mCurrentValue);
		else if (localName.equalsIgnoreCase("FixedChargeStartDate"))
			mFixedCharge.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("FixedChargeEndDate"))
			mFixedCharge.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("FixedChargePayOnDay"))
		{
			try {
				// Pay day and amount fall back to 0 and 0.0 on bad text; the charge itself is
				// still kept if its id is valid.
				mFixedCharge.setPayOnDay(Integer.parseInt(mCurrentValue));
			} catch (Throwable e) {
				mFixedCharge.setPayOnDay(0);
			}
		}
		else if (localName.equalsIgnoreCase("FixedChargeAmount"))
		{
			try {
				mFixedCharge.setAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mFixedCharge.setAmount(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("FixedChargeCanBeEdited"))
		{
			mFixedCharge.setCanBeEdited(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("HasVariableCharges"))
		{
			mAutoPay.setHasVariableCharges(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("CanEditVariableCharges"))
		{
			mAutoPay.setCanEditVariableCharges(Boolean.parseBoolean(mCurrentValue));
		}else if(localName.equalsIgnoreCase("ShowVariableAdd"))
		{
			mAutoPay.setShowVariableAdd(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("VariableChargesCustomNarrative"))
		{
			try {
				mAutoPay.setVariableChargesCustomNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				mAutoPay.setVariableChargesCustomNarrative("");
			}
		}
		else if (localName.equalsIgnoreCase("VariableCharges"))
			mAutoPay.setVariableCharges(mVariableCharges);
		else if (localName.equalsIgnoreCase("VariableCharge"))
		{
			// Variable charges are added without any id check, unlike fixed charges. A fresh
			// holder replaces the added one right away, so fields arriving before the next
			// VariableCharge opens cannot change an item already in the list.
			mVariableCharges.add(mVariableCharge);
			mVariableCharge = new AutoPayVariableCharge();
		}
		else if (localName.equalsIgnoreCase("VariableChargeChargeId"))
		{
			try {
				// The charge and payment ids become 0 on bad text, and the charge is still added
				// to the list.
				mVariableCharge.setChargeId(Long.parseLong(mCurrentValue));
			} catch (Throwable e) {
				mVariableCharge.setChargeId(0);
			}
		}
		else if (localName.equalsIgnoreCase("VariableChargePaymentId"))
		{
			try {
				mVariableCharge.setPaymentId(Long.parseLong(mCurrentValue));
			} catch (Throwable e) {
				mVariableCharge.setPaymentId(0);
			}
		}
		else if (localName.equalsIgnoreCase("VariableChargeDescription"))
		{
			// The description and the masked account both go through Translator with the stored
			// activity; the unmasked fields below are stored as received.
			mVariableCharge.setDescription(Translator.translateContent(mActivity, mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("VariableChargeSelectedAccountMasked"))
		{
			mVariableCharge.setSelectedAccountMasked(Translator.translateContent(mActivity, mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("VariableChargeSelectedAccountUnmasked"))
			mVariableCharge.setSelectedAccountUnmasked(mCurrentValue);
		else if (localName.equalsIgnoreCase("VariableChargeSelectedAccountUnmaskedForDisplay"))
			mVariableCharge.setSelectedAccountUnmaskedForDisplay(mCurrentValue);
		else if (localName.equalsIgnoreCase("VariableChargeStartDate"))
			mVariableCharge.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("VariableChargeEndDate"))
			mVariableCharge.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("VariableChargePayOnDay"))
		{
			try {
				mVariableCharge.setPayOnDay(Integer.parseInt(mCurrentValue));
			} catch (Throwable e) {
				mVariableCharge.setPayOnDay(0);
			}
		}
		else if (localName.equalsIgnoreCase("VariableChargePercent"))
		{
			try {
				// The percent is parsed as a double and then truncated by the int cast, so "12.9"
				// is stored as 12 and "-0.5" as 0.
				mVariableCharge.setPercentage((int) Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mVariableCharge.setPercentage(0);
			}
		}
		else if (localName.equalsIgnoreCase("VariableChargeMaxAmount"))
		{
			try {
				mVariableCharge.setMaxAmount(Double.parseDouble(mCurrentValue));
			} catch (Throwable e) {
				mVariableCharge.setMaxAmount(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("VariableChargeCanBeEdited"))
		{
			mVariableCharge.setCanBeEdited(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("PendingSetupAccount"))
		{
			// Every pending-setup field is guarded because mPendingSetup is null between a
			// PendingSetup close and the next open.
			if (mPendingSetup != null) {
				mPendingSetup.setAccount(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupStartDate"))
		{
			if (mPendingSetup != null) {
				mPendingSetup.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));;
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupEndDate"))
		{
			if (mPendingSetup != null) {
				mPendingSetup.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));;
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupAmount"))
		{
			if (mPendingSetup != null)
			{
				try {
					// Amount, max amount and percent fall back to 0.0, and the pay day to 0, when
					// their text does not parse.
					mPendingSetup.setAmount(Double.parseDouble(mCurrentValue));
				} catch (Exception e) {
					mPendingSetup.setAmount(0.0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupMaxAmount"))
		{
			if (mPendingSetup != null)
			{
				try {
					mPendingSetup.setMaxAmount(Double.parseDouble(mCurrentValue));
				} catch (Exception e) {
					mPendingSetup.setMaxAmount(0.0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupPercent"))
		{
			if (mPendingSetup != null)
			{
				try {
					mPendingSetup.setPercentage(Double.parseDouble(mCurrentValue));
				} catch (Exception e) {
					mPendingSetup.setPercentage(0.0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupPayOnDay"))
		{
			if (mPendingSetup != null)
			{
				try {
					mPendingSetup.setPayOnDay(Integer.parseInt(mCurrentValue));
				} catch (Exception e) {
					mPendingSetup.setPayOnDay(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetupDescription"))
		{
			if (mPendingSetup != null)
			{
				mPendingSetup.setDescription(mCurrentValue);;
			}
		}
		else if (localName.equalsIgnoreCase("PendingSetup"))
		{
			if (mPendingSetup != null)
			{
				// The finished setup is added once and the reference is then dropped, so its
				// fields cannot be overwritten before the next PendingSetup element creates a new
				// holder.
				mPendingSetups.add(mPendingSetup);
			}
			mPendingSetup = null;
		}
		else if (localName.equalsIgnoreCase("PendingSetups"))
		{
			// The list is handed over only when at least one setup was collected; with none, the
			// AutoPay keeps whatever pending setups a new AutoPay starts with.
			if (mPendingSetups != null && mPendingSetups.size() > 0)
			{
				if (mAutoPay != null)
				{
					mAutoPay.setPendingSetups(mPendingSetups);;
				}
			}
		}
	}
	
	/****************
	 * WS resource
	 ***************/

	public void autoPayNewInfoGet(final Activity activity) throws Exception
	{
		// Stored first because endElement reads mActivity while the response is being parsed.
		mActivity = activity;;
		// Every call starts from a fresh AutoPay, an empty pending list and an empty autopay URL.
		// The fixed, variable and roommate lists are cleared only when their own container
		// elements open.
		mAutoPay = new AutoPay();
		// The URL is cleared and the pending list emptied here; the fixed, variable and roommate
		// lists are instead emptied when their container tags open.
		mAutoPayUrl = "";
		mPendingSetup = new AutoPayPendingSetup();
		mPendingSetups.clear();
		
		// One parameter names the request type; setUsernamePassword receives this list before it
		// is posted.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new NameValuePair("requestType", "GetNewStyleAutoPayInfo"));

		// httpPost returns the response body as a string, and it is checked for length right
		// after.
		final String xmlResponse = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		// An empty response skips parsing, so getAutoPay returns the fresh default AutoPay and
		// getAutoPayUrl returns an empty value.
		if (xmlResponse.length() > 0)
		{
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every branch in
			// startElement and endElement matches on; without it localName can arrive empty and no
			// branch would fire.
			spf.setNamespaceAware(true);
			// the response is never expected to reference external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser saxParser = spf.newSAXParser();
			// Parsing runs synchronously with this object as handler, so the result is complete
			// when the method returns, and any parse exception propagates to the caller through
			// throws Exception.
			saxParser.parse(new InputSource(new StringReader(xmlResponse)), this);
		}
	}
}
