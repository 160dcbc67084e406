/*
 * Fetches the resident's saved bank accounts, credit and debit cards, and the payment-page
 * settings by posting a "GetPayAccount" request, then parses the XML reply with SAX, using this
 * object as the handler. getPaymentAccounts stores the Activity, posts the request and feeds the
 * reply to startElement and endElement. startElement opens a fresh BankAccount, CreditCardAccount
 * or BankAccountVerifyFAQ for each record element, and clears the matching list when a container
 * element opens. endElement copies each leaf element's text into whichever record is open, or into
 * a page-level field, and on the record's closing tag appends the record to a list and drops the
 * pointer. Callers read the results through the getters after getPaymentAccounts returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccountVerifyFAQ;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.PaymentBankAccountType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.PaymentBankVerificationStatus;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.PaymentType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parse state lives in fields across calls, and the lists are cleared only when their container
 * element opens. If the same instance is reused and a reply lacks, for example, a BankAccounts
 * element, the lists keep the previous results.
 */
public class PaymentAccountsGetWs extends WebServiceUtil
{
	/**
	 * Receives records closed by BankAccount, LockedBankAccount, UnverifiedBankAccount and
	 * UnverifiedNotInPortalBankAccount, in document order.
	 */
	private final ArrayList<BankAccount> mBankAccounts = new ArrayList<BankAccount>();
	
	/**
	 * The bank record currently open. It is non-null only between a bank record's start and end
	 * tags, and every bank leaf handler skips when it is null, so bank fields outside a record are
	 * ignored.
	 */
	private BankAccount mBankAccount;
	
	/**
	 * Filled only from BankAccountVerificationStatus elements, never from the records that feed
	 * mBankAccounts.
	 */
	private final ArrayList<BankAccount> mBankAccountVerificationStatus = new ArrayList<BankAccount>();

	/**
	 * The CreditCard close handler sorts each card into this list or mDebitCardAccounts by its
	 * PaymentType.
	 */
	private final ArrayList<CreditCardAccount> mCreditCardAccounts = new ArrayList<CreditCardAccount>();
	private final ArrayList<CreditCardAccount> mDebitCardAccounts = new ArrayList<CreditCardAccount>();
	
	/**
	 * The card currently open, set by a CreditCard start tag and nulled at its end tag.
	 */
	private CreditCardAccount mCreditCardAccount;
	
	/**
	 * Stays null unless the profile version check in the WIPSNumber handler passes.
	 */
	private String mWIPSNumber;
	
	private String mWIPSProvider;
	/**
	 * Starts as "" so the getter returns "" when the element is absent. A decoding failure leaves
	 * the previous value.
	 */
	private String mWIPSUrl = "";
	
	/**
	 * Reset to "" when decoding fails, so it is never null.
	 */
	private String mCustomNarrative = "";
	
	/**
	 * Set with Boolean.parseBoolean, so only the text "true" in any letter case yields true.
	 */
	private boolean mIsUsingVerification = false;
	
	private boolean mIsUsingFinicity = false;
	/**
	 * The FinicityError, FinicityMessage and FinicityWarning texts are stored with HTML removed
	 * and line breaks kept as "\n".
	 */
	private String mFinicityErrorMessage = "";
	private final ArrayList<String> mFinicityMessages = new ArrayList<String>();
	private final ArrayList<String> mFinicityWarnings = new ArrayList<String>();
	
	/**
	 * Needed for profile lookups and translation during parsing. It is assigned in
	 * getPaymentAccounts before the parse starts.
	 */
	private Activity mActivity;

	private boolean mIsVPUnderMaintenance;
	
	private boolean mIsPaymentUnderMaintenance;

	private boolean mIsCardPaymentUnderMaintenance;
	
	private boolean mCanAddBankAccountForRefund;
	
	/**
	 * Reset to 0 on each getPaymentAccounts call. It is parsed with no fallback, so non-numeric
	 * text throws NumberFormatException out of the parse.
	 */
	private int mMaxVerifyAttempts = 0;
	
	private String mVPMaintenanceMessage;

	private String mPaymentMaintenanceMessage;
	
	private String mCardPaymentMaintenanceMessage;
	
	/**
	 * Cleared on the FAQs start tag. Each FAQ is added when its closing tag is reached.
	 */
	private final ArrayList<BankAccountVerifyFAQ> mFAQs = new ArrayList<BankAccountVerifyFAQ>();
	
	/**
	 * The FAQ currently open. Order, Question and Answer elements are applied only while this is
	 * non-null.
	 */
	private BankAccountVerifyFAQ mFAQ;
	
	private String mFAQTutorialVideoUrl;
	
	/**
	 * This and the next three alert strings are URL-decoded, and every line-break form is
	 * rewritten as "<br \>" before being stored.
	 */
	private String mMaxAttemptsHitAlert;
	
	private String mMaxAttemptsHitWithResetAlert;
	
	private String mResetRequestSuccess;
	
	private String mResetAlreadyRequested;
	
	private String mAttemptsNotes;
	
	private boolean mIsAddBankRecurringPaymentEnabled;
	
	/**
	 * Both dual-verification messages are URL-decoded and HTML-decoded. They become "" if decoding
	 * fails.
	 */
	private boolean mIsUsingDualVerification;
	
	private String mDualVerificationInstantMessage;
	
	private String mDualVerificationManualMessage;
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller affect this object and are
	 * wiped by the next parse's container start tag.
	 */
	public ArrayList<BankAccount> getBankAccounts()
	{
		return mBankAccounts;
	}
	
	public ArrayList<BankAccount> getBankAccountForVerificationStatus()
	{
		return mBankAccountVerificationStatus;
	}
	
	public ArrayList<CreditCardAccount> getCreditCardAccounts()
	{
		return mCreditCardAccounts;
	}
	
	public ArrayList<CreditCardAccount> getDebitCardAccounts()
	{
		return mDebitCardAccounts;
	}
	
	public String getWIPSNumber()
	{
		return mWIPSNumber;
	}
	
	public String getWIPSProvider()
	{
		return mWIPSProvider;
	}
	
	public String getWIPSUrl()
	{
		return mWIPSUrl;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	public boolean isUsingVerification()
	{
		return mIsUsingVerification;
	}
	
	public boolean isUsingFinicity()
	{
		return mIsUsingFinicity;
	}
	
	public String getFinicityErrorMessage()
	{
		return mFinicityErrorMessage;
	}
	
	public ArrayList<String> getFinicityMessages()
	{
		return mFinicityMessages;
	}
	
	public ArrayList<String> getFinicityWarnings()
	{
		return mFinicityWarnings;
	}
	
	public int getMaxVerifyAttempts()
	{
		return mMaxVerifyAttempts;
	}
	
	public ArrayList<BankAccountVerifyFAQ> getFAQs()
	{
		return mFAQs;
	}
	
	public String getFAQTutorialVideoUrl()
	{
		return mFAQTutorialVideoUrl;
	}

	public String getMaxAttemptsHitAlert()
	{
		return mMaxAttemptsHitAlert;
	}

	public String getMaxAttemptsHitWithResetAlert()
	{
		return mMaxAttemptsHitWithResetAlert;
	}

	public String getResetRequestSuccess()
	{
		return mResetRequestSuccess;
	}

	public String getResetAlreadyRequested()
	{
		return mResetAlreadyRequested;
	}

	public String getAttemptsNotes()
	{
		return mAttemptsNotes;
	}
	
	public boolean isVPUnderMaintenance()
	{
		return mIsVPUnderMaintenance;
	}
	
	public String getVPMaintenanceMessage()
	{
		return mVPMaintenanceMessage;
	}
	
	public boolean isPaymentUnderMaintenance()
	{
		return mIsPaymentUnderMaintenance;
	}
	
	public boolean isCardPaymentUnderMaintenance()
	{
		return mIsCardPaymentUnderMaintenance;
	}
	
	/**
	 * An empty message, including the "" set when decoding fails, falls back to fixed text. For
	 * example, a reply whose PaymentMaintenanceMessage fails to decode makes this return "Payment
	 * is under maintenance.".
	 */
	public String getPaymentMaintenanceMessage()
	{
		if (mPaymentMaintenanceMessage == null || mPaymentMaintenanceMessage.length() == 0)
			return "Payment is under maintenance.";
		return mPaymentMaintenanceMessage;
	}

	/**
	 * Uses the same empty-or-null fallback as the payment maintenance message, with card-specific
	 * text.
	 */
	public String getCardPaymentMaintenanceMessage()
	{
		if (mCardPaymentMaintenanceMessage == null || mCardPaymentMaintenanceMessage.length() == 0)
			return "Card payment is under maintenance.";
		return mCardPaymentMaintenanceMessage;
	}
	
	public boolean canAddBankAccountForRefund()
	{
		return mCanAddBankAccountForRefund;
	}
	
	public boolean isAddBankRecurringPaymentEnabled()
	{
		return mIsAddBankRecurringPaymentEnabled;
	}
	
	public boolean isUsingDualVerification()
	{
		return mIsUsingDualVerification;
	}
	
	public String getDualVerificationInstantMessage()
	{
		return mDualVerificationInstantMessage;
	}
	
	public String getDualVerificationManualMessage()
	{
		return mDualVerificationManualMessage;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
	{
		// The base handler is called first for every element. Only local names are checked here,
		// compared case-insensitively.
		super.startElement(namespaceURI, localName, qName, attrs);
		if (localName.equalsIgnoreCase("BankAccounts"))
		{
			// A BankAccounts container resets both bank lists, so records from an earlier parse do
			// not mix with this reply's.
			mBankAccounts.clear();
			mBankAccountVerificationStatus.clear();
		}
		else if (localName.equalsIgnoreCase("BankAccount"))
		{
			mBankAccount = new BankAccount();
			// A plain BankAccount starts as NA, and a VerificationStatus child element may replace
			// this later.
			mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.NA);
		}
		else if (localName.equalsIgnoreCase("LockedBankAccount"))
		{
			mBankAccount = new BankAccount();
			// Locked is set here and set again at the closing tag, so a VerificationStatus child
			// cannot leave a locked record with another status.
			mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.Locked);
		}
		else if (localName.equalsIgnoreCase("UnverifiedBankAccount"))
		{
			// No status is set here. The record keeps BankAccount's initial status unless a
			// VerificationStatus child supplies one.
			mBankAccount = new BankAccount();
		}
		else if (localName.equalsIgnoreCase("UnverifiedNotInPortalBankAccount"))
		{
			mBankAccount = new BankAccount();
			mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.NotInPortal);
		}
		else if (localName.equalsIgnoreCase("BankAccountVerificationStatus"))
		{
			// Records opened here share the bank leaf handlers but are collected into
			// mBankAccountVerificationStatus at their closing tag.
			mBankAccount = new BankAccount();
		}
		else if (localName.equalsIgnoreCase("CreditCards"))
		{
			// One CreditCards container holds both card kinds, so both lists reset together.
			mCreditCardAccounts.clear();
			mDebitCardAccounts.clear();
		}
		else if (localName.equalsIgnoreCase("CreditCard"))
		{
			mCreditCardAccount = new CreditCardAccount();
		}
		else if (localName.equalsIgnoreCase("FAQs"))
		{
			mFAQs.clear();
		}
		else if (localName.equalsIgnoreCase("FAQ"))
		{
			// The FAQ stays open until its closing tag, which is what lets Order, Question and
			// Answer reach it.
			mFAQ = new BankAccountVerifyFAQ();
		}
		else if (localName.equalsIgnoreCase("FinicityMessages"))
		{
			mFinicityMessages.clear();
		}
		else if (localName.equalsIgnoreCase("FinicityWarnings"))
		{
			mFinicityWarnings.clear();
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		// Only the first matching branch runs. Element names shared by bank and card records, such
		// as HasAllocations, are routed by whichever record pointer is non-null.
		super.endElement(namespaceURI, localName, qName);
		if (localName.equalsIgnoreCase("IsUsingAchVerification"))
		{
			mIsUsingVerification = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("MaxVerifyAttempts"))
		{
			mMaxVerifyAttempts = Integer.parseInt(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsUsingFinicity"))
		{
			mIsUsingFinicity = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("FinicityError"))
		{
			// The three br spellings become a "---n" placeholder before stripHtml runs so the
			// breaks are not lost with the tags, then the placeholder becomes "\n". For example,
			// "A<br />B " becomes "A---nB ", passes stripHtml, then becomes "A\nB" after trim.
			String s = mCurrentValue.replace("<br />", "---n").replace("<br/>", "---n").replace("<br>", "---n");
			s = Formatter.stripHtml(s).replace("---n", "\n").trim();
			mFinicityErrorMessage = s;
		}
		else if (localName.equalsIgnoreCase("FinicityMessage"))
		{
			// Uses the same break-preserving cleanup as FinicityError, but appends, so several
			// messages accumulate in document order.
			String s = mCurrentValue.replace("<br />", "---n").replace("<br/>", "---n").replace("<br>", "---n");
			s = Formatter.stripHtml(s).replace("---n", "\n").trim();
			mFinicityMessages.add(s);
		}
		else if (localName.equalsIgnoreCase("FinicityWarning"))
		{
			// Warnings accumulate the same way. The list is cleared only by a FinicityWarnings
			// start tag.
			String s = mCurrentValue.replace("<br />", "---n").replace("<br/>", "---n").replace("<br>", "---n");
			s = Formatter.stripHtml(s).replace("---n", "\n").trim();
			mFinicityWarnings.add(s);
		}
		else if (localName.equalsIgnoreCase("AllowAddBankAccountForRefund"))
		{
			mCanAddBankAccountForRefund = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Order"))
		{
			if (mFAQ != null)
			{
				try
				{
					// Non-numeric or empty Order text falls back to 0 instead of aborting the
					// parse.
					mFAQ.setOrder(Integer.parseInt(mCurrentValue));
				}
				catch (Exception e)
				{
					mFAQ.setOrder(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("Question"))
		{
			if (mFAQ != null)
			{
				mFAQ.setQuestion(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Answer"))
		{
			if (mFAQ != null)
			{
				mFAQ.setAnswer(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("FAQ"))
		{
			// The FAQ is added only once, at its close. Nulling it afterwards makes stray Question
			// or Answer elements outside an FAQ do nothing.
			if (mFAQ != null)
				mFAQs.add(mFAQ);
			mFAQ = null;
		}
		else if (localName.equalsIgnoreCase("TutorialVideoURL"))
		{
			try
			{
				// The URL is URL-decoded first, then HTML entities are decoded. If either step
				// throws, the previous value, initially null, is kept.
				mFAQTutorialVideoUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("MaxAttemptsHitAlert"))
		{
			try
			{
		        // The URL-decoded text has each "<br \>", and each literal backslash-n pair,
		        // turned into a newline, and then every newline becomes "<br \>". So "A\nB"
		        // written as two characters ends as "A<br \>B". URLDecoder also turns "+" into a
		        // space, and malformed "%" escapes throw IllegalArgumentException, which is not
		        // caught here.
		        mCurrentValue = URLDecoder.decode(mCurrentValue, "UTF-8");
		        mCurrentValue = mCurrentValue.replace("<br \\>", "\n");
		        mCurrentValue = mCurrentValue.replace("\\n", "\n");
		        mCurrentValue = mCurrentValue.replace("\n", "<br \\>");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			mMaxAttemptsHitAlert = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("MaxAttemptsHitWithResetAlert"))
		{
			try
			{
		        // Same decoding and break normalization as MaxAttemptsHitAlert.
		        mCurrentValue = URLDecoder.decode(mCurrentValue, "UTF-8");
		        mCurrentValue = mCurrentValue.replace("<br \\>", "\n");
		        mCurrentValue = mCurrentValue.replace("\\n", "\n");
		        mCurrentValue = mCurrentValue.replace("\n", "<br \\>");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			mMaxAttemptsHitWithResetAlert = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("ResetRequestSuccess"))
		{
			try
			{
		        // Same decoding and break normalization as MaxAttemptsHitAlert.
		        mCurrentValue = URLDecoder.decode(mCurrentValue, "UTF-8");
		        mCurrentValue = mCurrentValue.replace("<br \\>", "\n");
		        mCurrentValue = mCurrentValue.replace("\\n", "\n");
		        mCurrentValue = mCurrentValue.replace("\n", "<br \\>");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			mResetRequestSuccess = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("ResetAlreadyRequested"))
		{
			try
			{
		        // Same decoding and break normalization as MaxAttemptsHitAlert.
		        mCurrentValue = URLDecoder.decode(mCurrentValue, "UTF-8");
		        mCurrentValue = mCurrentValue.replace("<br \\>", "\n");
		        mCurrentValue = mCurrentValue.replace("\\n", "\n");
		        mCurrentValue = mCurrentValue.replace("\n", "<br \\>");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			mResetAlreadyRequested = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("AttemptsNotes"))
		{
			try
			{
		        // Same decoding and break normalization as MaxAttemptsHitAlert.
		        mCurrentValue = URLDecoder.decode(mCurrentValue, "UTF-8");
		        mCurrentValue = mCurrentValue.replace("<br \\>", "\n");
		        mCurrentValue = mCurrentValue.replace("\\n", "\n");
		        mCurrentValue = mCurrentValue.replace("\n", "<br \\>");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			mAttemptsNotes = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("Id"))
		{
			if (mBankAccount != null)
			{
				try
				{
					// Non-numeric Id text stores 0. Id elements outside a bank record, for example
					// inside a CreditCard, are ignored.
					mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
				}
				catch (Exception e)
				{
					mBankAccount.setAccountId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("UnverifiedId"))
		{
			if (mBankAccount != null)
			{
				try
				{
					// The raw string is stored before the numeric parse, so a non-numeric id is
					// still kept as text while the account id falls back to 0.
					mBankAccount.setUnverifiedId(mCurrentValue);
					mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
				}
				catch (Exception e)
				{
					mBankAccount.setAccountId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("UnverifiedNotInPortalId"))
		{
			if (mBankAccount != null)
			{
				try
				{
					// Same as UnverifiedId: the text id is kept, and the numeric id falls back to
					// 0 when parsing fails.
					mBankAccount.setUnverifiedId(mCurrentValue);
					mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
				}
				catch (Exception e)
				{
					mBankAccount.setAccountId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("NameOnAcct"))
		{
			if (mBankAccount != null)
				mBankAccount.setAccountHolderName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TransitNumber"))
		{
			if (mBankAccount != null)
			{
				// One TransitNumber value fills both the routing and the transit number.
				mBankAccount.setRoutingNumber(mCurrentValue);
				mBankAccount.setTransitNumber(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("AccNumber")) // this is the unmasked number
		{
			if (mBankAccount != null)
				mBankAccount.setAccountNumberUnmasked(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AccountNumber")) // this is the masked number
		{
			if (mBankAccount != null)
				mBankAccount.setAccountNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsSavings"))
		{
			if (mBankAccount != null)
			{
				// Only the exact text "-1" means savings. Any other text, such as "1" or "true",
				// yields Checking.
				if (mCurrentValue.equals("-1"))
					mBankAccount.setAccountType(PaymentBankAccountType.Saving);
				else
					mBankAccount.setAccountType(PaymentBankAccountType.Checking);
			}
		}
		else if (localName.equalsIgnoreCase("IsDefault"))
		{
			if (mBankAccount != null)
				mBankAccount.setIsDefault(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("BankName"))
		{
			if (mBankAccount != null)
				mBankAccount.setBankName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Notes"))
		{
			if (mBankAccount != null)
				mBankAccount.setNotes(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("InstitutionNumber"))
		{
			if (mBankAccount != null)
				mBankAccount.setInstitutionNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("VerificationStatus"))
		{
			if (mBankAccount != null)
			{
				// Codes 0, 1, 2, 3, 10, 11 and 12 map to statuses. Any other number leaves the
				// status unchanged, and non-numeric text throws NumberFormatException out of the
				// parse.
				int verStatus = Integer.parseInt(mCurrentValue);
				if (verStatus == 0)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.NA);
				else if (verStatus == 1)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.InProgress);
				else if (verStatus == 2)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.NeedsVerify);
				else if (verStatus == 3)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.Failed);
				else if (verStatus == 10)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.NeedsSubmission);
				else if (verStatus == 11)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.Locked);
				else if (verStatus == 12)
					mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.NotInPortal);
			}
		}
		else if (localName.equalsIgnoreCase("RejectReason"))
		{
			if (mBankAccount != null)
				mBankAccount.setRejectReason(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("RejectReasonDetail"))
		{
			if (mBankAccount != null)
				mBankAccount.setRejectReasonDetail(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CreationDate"))
		{
			// Parsed with pattern "M/d/y". How unparseable text and the null third argument are
			// treated is decided inside Formatter.
			if (mBankAccount != null)
				mBankAccount.setCreationDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("VerificationDate"))
		{
			if (mBankAccount != null)
				mBankAccount.setVerificationDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("UnverifiedBankAccount"))
		{
			if (mBankAccount != null)
			{
				// Each closed record takes the country code from the resident profile, which is
				// looked up through mActivity, before joining mBankAccounts.
				ResidentProfile p = Common.getResidentProfile(mActivity);
				mBankAccount.setCountryCode(p.getCountryCode());
				mBankAccounts.add(mBankAccount);
				mBankAccount = null;
			}
		}
		else if (localName.equalsIgnoreCase("UnverifiedNotInPortalBankAccount"))
		{
			if (mBankAccount != null)
			{
				ResidentProfile p = Common.getResidentProfile(mActivity);
				mBankAccount.setCountryCode(p.getCountryCode());
				mBankAccounts.add(mBankAccount);
				mBankAccount = null;
			}
		}
		else if (localName.equalsIgnoreCase("BankAccountVerificationStatus"))
		{
			if (mBankAccount != null)
			{
				ResidentProfile p = Common.getResidentProfile(mActivity);
				mBankAccount.setCountryCode(p.getCountryCode());
				// This record goes to the verification-status list, not mBankAccounts.
				mBankAccountVerificationStatus.add(mBankAccount);
				mBankAccount = null;
			}
		}
		else if (localName.equalsIgnoreCase("RentCafeAccountId"))
		{
			if (mBankAccount != null)
			{
				mBankAccount.setRentCafeAccountId(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("HasAllocations"))
		{
			// A bank record takes precedence. The card is updated only when no bank record is
			// open.
			if (mBankAccount != null)
				mBankAccount.setHasAllocations(Formatter.fromStringToBoolean(mCurrentValue));
			else if (mCreditCardAccount != null)
				mCreditCardAccount.setHasAllocations(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("HasRecurringSetup"))
		{
			if (mBankAccount != null)
				mBankAccount.setHasRecurringSetup(Formatter.fromStringToBoolean(mCurrentValue));
			else if (mCreditCardAccount != null)
				mCreditCardAccount.setHasRecurringSetup(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("HasPendingPayments"))
		{
			if (mBankAccount != null)
				mBankAccount.setHasPendingPayments(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("AttemptsRemaining"))
		{
			// Parsed with no fallback, so non-numeric text aborts the parse.
			if (mBankAccount != null)
				mBankAccount.setVerifyAttemptsRemaining(Integer.parseInt(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("HasRequestedReset"))
		{
			if (mBankAccount != null)
				mBankAccount.setHasRequestedReset(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("VerifyDepositDateStart"))
		{
			if (mBankAccount != null)
				mBankAccount.setDepositDateStart(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("VerifyDepositDateEnd"))
		{
			if (mBankAccount != null)
				mBankAccount.setDepositDateEnd(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("VerifyDepositDateTimeZone"))
		{
			if (mBankAccount != null)
				mBankAccount.setDepositDateTimeZoneString(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CanRequestReset"))
		{
			if (mBankAccount != null)
				mBankAccount.setCanRequestReset(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("MandateReferencesUrl"))
		{
			if (mBankAccount != null)
			{
				try
				{
					// Decoded the same way as TutorialVideoURL. On failure the mandate URL is left
					// unset and parsing continues.
					mBankAccount.setMandateReferenceUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (localName.equalsIgnoreCase("BankAccount"))
		{
			// The closing tag of a plain BankAccount stamps the country code and appends the
			// record.
			if (mBankAccount != null)
			{
				ResidentProfile p = Common.getResidentProfile(mActivity);
				mBankAccount.setCountryCode(p.getCountryCode());
				mBankAccounts.add(mBankAccount);
				mBankAccount = null;
			}
		}
		else if (localName.equalsIgnoreCase("LockedBankAccount"))
		{
			if (mBankAccount != null)
			{
				ResidentProfile p = Common.getResidentProfile(mActivity);
				// Locked is reapplied here because a VerificationStatus child may have changed the
				// status after the start tag.
				mBankAccount.setVerificationStatus(PaymentBankVerificationStatus.Locked);
				mBankAccount.setCountryCode(p.getCountryCode());
				mBankAccounts.add(mBankAccount);
				mBankAccount = null;
				
			}
		}
		else if (localName.equalsIgnoreCase("IsVPUnderMaintenance"))
		{
			mIsVPUnderMaintenance = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("VPMaintenanceMessage"))
		{
			mVPMaintenanceMessage = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("DisablePaymentForMaintenance"))
		{
			mIsPaymentUnderMaintenance = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("DisableCardPaymentForMaintenance"))
		{
			mIsCardPaymentUnderMaintenance = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PaymentMaintenanceMessage"))
		{
			try
			{
				// URL-decode, then HTML-decode, then translate. Any exception leaves "", so
				// getPaymentMaintenanceMessage returns its default text.
				mPaymentMaintenanceMessage = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
				mPaymentMaintenanceMessage = Translator.translateContent(mActivity, mPaymentMaintenanceMessage);
			} catch (Exception e)
			{
				mPaymentMaintenanceMessage = "";
			}
		}
		else if (localName.equalsIgnoreCase("CardPaymentMaintenanceMessage"))
		{
			try
			{
				// Same pipeline and "" fallback as the payment maintenance message.
				mCardPaymentMaintenanceMessage = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
				mCardPaymentMaintenanceMessage = Translator.translateContent(mActivity, mCardPaymentMaintenanceMessage);
			} catch (Exception e)
			{
				mCardPaymentMaintenanceMessage = "";
			}
		}
		else if (localName.equalsIgnoreCase("PayerId"))
		{
			if (mCreditCardAccount != null)
			{
				try
				{
					// Card ids are parsed as long. Non-numeric text stores 0.
					mCreditCardAccount.setCardId(Long.parseLong(mCurrentValue));
				}
				catch (Exception e)
				{
					mCreditCardAccount.setCardId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("Card_Num"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.setCardNumber(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Card_Type"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.setCardAssociation(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("PaymentType"))
		{
			if (mCreditCardAccount != null)
			{
				// Only "Debit", in any letter case, marks a debit card. Any other value marks a
				// credit card.
				if (mCurrentValue.equalsIgnoreCase("Debit"))
					mCreditCardAccount.setCardType(PaymentType.DebitCard);
				else
					mCreditCardAccount.setCardType(PaymentType.CreditCard);
			}
		}
		else if (localName.equalsIgnoreCase("Payer_Name"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.setCardHolderName(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Exp_Month"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.setExpirationMonth(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Exp_Year"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.setExpirationYear(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("CVV2_Code"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.setCardCVV2Code(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Payer_Addr1"))
		{
			if (mCreditCardAccount != null)
			{
				// Address parts are written into the card's billing address object returned by
				// getBillingAddress.
				mCreditCardAccount.getBillingAddress().setAddressLine1(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Payer_Addr2"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.getBillingAddress().setAddressLine2(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Payer_City"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.getBillingAddress().setCity(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Payer_State"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.getBillingAddress().setState(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("Payer_Zip"))
		{
			if (mCreditCardAccount != null)
			{
				mCreditCardAccount.getBillingAddress().setZipCode(mCurrentValue);
			}
		}
		else if (localName.equalsIgnoreCase("PPCreditCardInfoId"))
		{
			if (mCreditCardAccount != null)
			{
				try
				{
					// Non-numeric text stores 0, as with PayerId.
					mCreditCardAccount.setPPCreditCardInfoId(Long.parseLong(mCurrentValue));
				}
				catch (Exception e)
				{
					mCreditCardAccount.setPPCreditCardInfoId(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("CreditCard"))
		{
			if (mCreditCardAccount != null)
			{
				// A card whose PaymentType element never appeared keeps CreditCardAccount's
				// initial type. It is listed only if that type is DebitCard or CreditCard, but the
				// pointer is cleared either way.
				if (mCreditCardAccount.getCardType() == PaymentType.DebitCard)
					mDebitCardAccounts.add(mCreditCardAccount);
				else if (mCreditCardAccount.getCardType() == PaymentType.CreditCard)
					mCreditCardAccounts.add(mCreditCardAccount);
				mCreditCardAccount = null;
			}
		}
		else if (localName.equalsIgnoreCase("WIPSNumber"))
		{
			ResidentProfile p = Common.getResidentProfile(mActivity);
			// The profile version is compared with 10.8 as a number. At lower versions the
			// WIPSNumber element is ignored and mWIPSNumber keeps its earlier value.
			if (p.getVoyagerConnectVersion() >= 10.8)
			{
				mWIPSNumber = mCurrentValue;
			}
		}
		else if (localName.equalsIgnoreCase("WIPSProvider"))
		{
			mWIPSProvider = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("WIPSUrl"))
		{
			try
			{
				// On a decoding failure mWIPSUrl keeps its previous value, initially "".
				mWIPSUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("EnableAddBankRecurringPayment"))
		{
			mIsAddBankRecurringPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CustomNarrative"))
		{
			try
			{
				// Decoding failure yields "" rather than null.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e)
			{
				mCustomNarrative = "";
			}
		}
		else if (localName.equalsIgnoreCase("IsUsingDualVerification"))
		{
			mIsUsingDualVerification = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("DualVerificationInstantMessages"))
		{
			try
			{
				// Instant and manual messages are read from the plural element names
				// DualVerificationInstantMessages and DualVerificationManualMessages.
				mDualVerificationInstantMessage = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e)
			{
				mDualVerificationInstantMessage = "";
			}
		}
		else if (localName.equalsIgnoreCase("DualVerificationManualMessages"))
		{
			try
			{
				mDualVerificationManualMessage = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e)
			{
				mDualVerificationManualMessage = "";
			}
		}
	}
	
	/**
	 * Must run before any getter is meaningful. Only these two fields are reset here; every other
	 * field keeps its value from an earlier call unless the reply contains its element. Errors
	 * from the post or the parser propagate to the caller.
	 */
	public void getPaymentAccounts(Activity activity) throws Exception
	{
		mActivity = activity;
		mMaxVerifyAttempts = 0;
		mIsAddBankRecurringPaymentEnabled = false;
		
		List<NameValuePair> postValueList = new ArrayList<WebServiceUtil.NameValuePair>();
		postValueList.add(new NameValuePair("requestType", "GetPayAccount"));
		// Adds the login credentials to the form values and returns the list to post.
		postValueList = WebServiceUtil.setUsernamePassword(mActivity, postValueList);
		
		String result = httpPost(mActivity, postValueList);
		// An empty reply skips parsing, so all results stay as they were before the call.
		if (result.length() > 0)
		{
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // Namespace awareness makes SAX supply localName, which every handler branch matches
	        // on.
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();

	        InputSource is = new InputSource(new StringReader(result));
	        // This object is the handler, so parsing fills its fields synchronously before
	        // getPaymentAccounts returns.
	        sp.parse(is, this);
		}
	}
}
