/*
 * Requests the signed-in resident's payment settings from the web service and keeps the reply as
 * balances, flags and text. accountInfoGet sends a GetAccountInfo request through the inherited
 * WebServiceUtil helpers, then runs a SAX parse with this object as the handler. endElement
 * matches each closing element by local name, ignoring case, and stores its text in the matching
 * field. The getters only read those fields, so they hold server values only after accountInfoGet
 * has returned. Fields are never reset, so an element missing from a later reply leaves the
 * earlier or default value in place.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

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

public class PaymentInfoGetWs extends WebServiceUtil
{
	/**
	 * Amounts stay 0 until a parsed reply supplies a number, and text that is not a number also
	 * sets them back to 0 in endElement.
	 */
	private double mAccountBalance = 0;
	private double mBalanceDue = 0;
	private double mMonthlyAutoPayAmount = 0;
	/**
	 * Every flag starts false and becomes true only when its element's text reads true, ignoring
	 * case, because Boolean.parseBoolean returns false for any other text.
	 */
	private boolean mIsOneTimeAchEnabled = false;
	private boolean mIsOneTimeCreditCardEnabled = false;
	private boolean mIsOneTimeDebitCardEnabled = false;
	private boolean mIsRecurringAchEnabled = false;
	private boolean mIsRecurringCreditCardEnabled = false;
	private boolean mIsRecurringDebitCardEnabled = false;
	private boolean mIsThirdPartyPaymentEnabled = false;
	private boolean mIsWorldPayEnabled = false;
	private boolean mIsSagePayEnabled = false;
	private boolean mIsPayPalEnabled = false;
    private boolean mIsCCAvenueEnabled = false;
	private boolean mIsEMSPAYEnabled = false;
	private boolean mIsUAEPGSEnabled = false;
	private boolean mIsMPGSEnabled = false;
	private boolean mShouldShowRecentActivity = false;
	private boolean mIsAchPaymentEnabled = false;
	private boolean mIsCreditCardPaymentEnabled = false;
	private boolean mIsDebitCardPaymentEnabled = false;
	private boolean mCanAddBankAccount = false;
	private boolean mCanAddCreditCardAccount = false;
	private boolean mCanAddDebitCardAccount = false;
	private boolean mIsUsingPaymentManager = false;
	private boolean mIsUsingPWIO = false;
    /**
     * Both strings start empty; CustomNarrative and CurrencyCode text is URL-decoded as UTF-8 and
     * passed through Common.fromHtml before it is kept.
     */
    private String mCustomNarrative = "";
	private String mCurrencyCode = "";
	private boolean mShowBalanceDue = false;

	public PaymentInfoGetWs()
	{
	}

	public double getAccountBalance()
	{
		return mAccountBalance;
	}

	public double getMonthlyAutoPayAmount()
	{
		return mMonthlyAutoPayAmount;
	}

	public boolean isOneTimeAchEnabled()
	{
		return mIsOneTimeAchEnabled;
	}

	public boolean isOneTimeCreditCardEnabled()
	{
		return mIsOneTimeCreditCardEnabled;
	}

	public boolean isOneTimeDebitCardEnabled()
	{
		return mIsOneTimeDebitCardEnabled;
	}

	public boolean isRecurringAchEnabled()
	{
		return mIsRecurringAchEnabled;
	}

	public boolean isRecurringCreditCardEnabled()
	{
		return mIsRecurringCreditCardEnabled;
	}

	public boolean isRecurringDebitCardEnabled()
	{
		return mIsRecurringDebitCardEnabled;
	}

	public boolean isThirdPartyPaymentEnabled()
	{
		return mIsThirdPartyPaymentEnabled;
	}
	
	public boolean isWorldPayEnabled()
	{
		return mIsWorldPayEnabled;
	}
	
	public boolean isSagePayEnabled()
	{
		return mIsSagePayEnabled;
	}
	
	public boolean isPayPalEnabled()
	{
		return mIsPayPalEnabled;
	}

    public boolean isCCAvenueEnabled()
    {
        return mIsCCAvenueEnabled;
    }

	public boolean isEMSPayEnabled()
	{
		return mIsEMSPAYEnabled;
	}

	public boolean isUAEPGSEnabled()
	{
		return mIsUAEPGSEnabled;
	}

	public boolean isMPGSEnabled()
	{
		return mIsMPGSEnabled;
	}

	public boolean isAchPaymentEnabled()
	{
		return mIsAchPaymentEnabled;
	}

	public boolean isCreditCardPaymentEnabled()
	{
		return mIsCreditCardPaymentEnabled;
	}

	public boolean isDebitCardPaymentEnabled()
	{
		return mIsDebitCardPaymentEnabled;
	}
	
	public boolean shouldShowPaymentRecentActivity()
	{
		return mShouldShowRecentActivity;
	}

	public boolean canAddBankAccount()
	{
		return mCanAddBankAccount;
	}

	public boolean canAddCreditCardAccount()
	{
		return mCanAddCreditCardAccount;
	}

	public boolean canAddDebitCardAccount()
	{
		return mCanAddDebitCardAccount;
	}

	public boolean isUsingPaymentManager()
	{
		return mIsUsingPaymentManager;
	}

	public boolean isUsingPWIO()
	{
		return mIsUsingPWIO;
	}

    public String getCustomNarrative()
    {
        return mCustomNarrative;
    }

	public String getCurrencyCode()
	{
		return mCurrencyCode;
	}

	public double getBalanceDue() { return mBalanceDue; }

	public boolean showBalanceDue() { return mShowBalanceDue; }

	/**
	 * The SAX parser calls this at each closing tag, and mCurrentValue is read as that element's
	 * text once super.endElement has run. The chain compares whole local names, so BalanceDue and
	 * ShowBalanceDue fill different fields. A matching element is stored at any nesting depth, and
	 * unknown elements are ignored.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("AccountBalance"))
		{
			try
			{
                // A reply such as 1250.75 is stored as is; text that Double.parseDouble rejects
                // falls back to 0 instead of aborting the parse.
                mAccountBalance = Double.parseDouble(mCurrentValue);
			}
			catch (NumberFormatException e)
			{
				mAccountBalance = 0f;
			}
		}
		else if (localName.equalsIgnoreCase("MonthlyAutoPays"))
		{
			try
			{
				mMonthlyAutoPayAmount = Double.parseDouble(mCurrentValue);
			}
			catch (NumberFormatException e)
			{
				mMonthlyAutoPayAmount = 0f;
			}
		}
		else if (localName.equalsIgnoreCase("IsACHOneTimeAllowed"))
		{
			mIsOneTimeAchEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsACHRecurringAllowed"))
		{
			mIsRecurringAchEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsCCOneTimeAllowed"))
		{
			mIsOneTimeCreditCardEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsCCRecurringAllowed"))
		{
			mIsRecurringCreditCardEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsDBOneTimeAllowed"))
		{
			mIsOneTimeDebitCardEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsDBRecurringAllowed"))
		{
			mIsRecurringDebitCardEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsACHPaymentAllowed"))
		{
			mIsAchPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsCCPaymentAllowed"))
		{
			mIsCreditCardPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsDBPaymentAllowed"))
		{
			mIsDebitCardPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsResLedgerAllowed"))
		{
			// Unlike the other flags, this one goes through Formatter.fromStringToBoolean, so the
			// text it accepts is set by that helper rather than by Boolean.parseBoolean.
			mShouldShowRecentActivity = Formatter.fromStringToBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AllowThirdPartyPayment"))
		{
			mIsThirdPartyPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AllowWorldPayPayment"))
		{
			mIsWorldPayEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AllowSagePayPayment"))
		{
			mIsSagePayEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AllowPayPalPayment"))
		{
			mIsPayPalEnabled = Boolean.parseBoolean(mCurrentValue);
		}
        else if (localName.equalsIgnoreCase("AllowCCAvenuePayment"))
        {
            mIsCCAvenueEnabled = Boolean.parseBoolean(mCurrentValue);
        }
		else if (localName.equalsIgnoreCase("AllowEMSPayment"))
		{
			mIsEMSPAYEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AllowUAEPGSPayment"))
		{
			mIsUAEPGSEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AllowMPGSPayment"))
		{
			mIsMPGSEnabled = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CanAddNewACHAccount"))
		{
			mCanAddBankAccount = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CanAddNewCreditCardAccount"))
		{
			mCanAddCreditCardAccount = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CanAddNewDebitCardAccount"))
		{
			mCanAddDebitCardAccount = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UsePaymentManager"))
		{
			mIsUsingPaymentManager = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UsePWIO"))
		{
			mIsUsingPWIO = Boolean.parseBoolean(mCurrentValue);
		}
        else if (localName.equalsIgnoreCase("ShowBalanceDue"))
        {
			mShowBalanceDue = Boolean.parseBoolean(mCurrentValue);
		}
        else if (localName.equalsIgnoreCase("BalanceDue"))
        {
			try {
				mBalanceDue = Double.parseDouble(mCurrentValue);
			} catch(NumberFormatException e){
				mBalanceDue = 0f;
			}
		}
        else if (localName.equalsIgnoreCase("CustomNarrative"))
        {
            try
            {
                // The text is URL-decoded as UTF-8 first, so a plus sign or %20 becomes a space,
                // and then converted with Common.fromHtml. A failure in either step leaves an
                // empty narrative.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
                mCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("CurrencyCode"))
        {
            try
            {
				mCurrencyCode = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
				// Unlike the narrative, a failed decode only prints the stack trace and keeps the
				// previous currency code, which is empty unless an earlier reply set it.
				e.printStackTrace();
            }
        }
	}

	/**
	 * Gets account info from web service.
	 * @param activity	Activity.
	 * @throws Exception
	 */
	public void accountInfoGet(Activity activity) throws Exception
	{
		// set parameters
		List<NameValuePair> data = new ArrayList<>();
		// GetAccountInfo is the only request-specific parameter; setUsernamePassword builds the
		// final pair list from it.
		data.add(new NameValuePair("requestType", "GetAccountInfo"));

		// setup http post
		List<NameValuePair> nameValuePairs = WebServiceUtil.setUsernamePassword(activity, data);

		// read response
		String response = httpPost(activity, nameValuePairs);

		// An empty reply skips parsing entirely, so every field keeps its current value and no
		// error is raised.
		if (response.length() > 0)
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// Namespace awareness matters here because endElement matches on localName, which a
			// SAX parser may leave empty when namespace processing is off.
			spf.setNamespaceAware(true);

			SAXParser sp = spf.newSAXParser();

			InputSource is = new InputSource(new StringReader(response));

			// Parsing is synchronous and uses this instance as the handler, so all fields are
			// filled by the time the call returns. A malformed reply throws SAXException to the
			// caller.
			sp.parse(is, this);
		}
	}
}
