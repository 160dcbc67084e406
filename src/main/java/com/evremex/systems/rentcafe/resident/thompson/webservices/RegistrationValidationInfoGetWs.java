/*
 * Fetches a property's registration form rules with a GetValidationInfo request and holds the
 * parsed answer for the caller. setPropertyId comes first; getValidationInfo then posts the id and
 * parses the XML reply with this object as the SAX handler. endElement maps each known element to
 * a show flag, a validate flag, the security question list or one of two narrative strings, and
 * the getters return them. Text values are URL-decoded and converted from HTML to plain text
 * before they are stored. The context passed in is kept for the one localized replacement.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationValidationInfoGetWs extends WebServiceUtil {
    private Context mContext;
    /**
     * Sent as-is in the request; it is 0 unless setPropertyId was called first.
     */
    private int mPropertyId = 0;
    /**
     * The show and validate flags all start false and change only when the reply has the matching
     * element, so on a new instance a missing element reads as false.
     */
    private boolean mShowFirstName = false;
    private boolean mShowLastName = false;
    private boolean mShowPhoneNumber = false;
    private boolean mShowEmail = false;
    private boolean mShowDateOfBirth = false;
    private boolean mShowRegistrationCode = false;
    private boolean mShowApartmentNumber = false;
    private boolean mValidateFirstName = false;
    private boolean mValidateLastName = false;
    private boolean mValidatePhoneNumber = false;
    private boolean mValidateEmail = false;
    private boolean mValidateDateOfBirth = false;
    private boolean mValidateRegistrationCode = false;
    private boolean mValidateApartmentNumber = false;
    private boolean mValidateEitherRegistrationCodeOrPhoneNumber = false;
    /**
     * Final and returned directly by getSecurityQuestions, so callers hold the live list and see
     * it cleared by a later getValidationInfo call.
     */
    private final ArrayList<String> mSecurityQuestions = new ArrayList<String>();
    private boolean mShowEmailSignUpOption = false;
    private boolean mShowPhoneCountryPicker = false;
    /**
     * Both narratives stay empty when their element is absent or when decoding it fails.
     */
    private String mEmailSignUpNarrative = "";
    private String mCustomNarrative = "";

    public RegistrationValidationInfoGetWs() {
    }

    public void setPropertyId(int propertyId) {
        mPropertyId = propertyId;
    }

    /*
     * ************ Get Interface Methods ************
     */

    public boolean getShowFirstName() {
        return mShowFirstName;
    }

    public boolean getShowLastName() {
        return mShowLastName;
    }

    public boolean getShowPhoneNumber() {
        return mShowPhoneNumber;
    }

    public boolean getShowEmail() {
        return mShowEmail;
    }

    public boolean getShowDateOfBirth() {
        return mShowDateOfBirth;
    }

    public boolean getShowRegistrationCode() {
        return mShowRegistrationCode;
    }

    public boolean getShowApartmentNumber() {
        return mShowApartmentNumber;
    }

    public boolean getValidateFirstName() {
        return mValidateFirstName;
    }

    public boolean getValidateLastName() {
        return mValidateLastName;
    }

    public boolean getValidatePhoneNumber() {
        return mValidatePhoneNumber;
    }

    public boolean getValidateEmail() {
        return mValidateEmail;
    }

    public boolean getValidateDateOfBirth() {
        return mValidateDateOfBirth;
    }

    public boolean getValidateRegistrationCode() {
        return mValidateRegistrationCode;
    }

    public boolean getValidateApartmentNumber() {
        return mValidateApartmentNumber;
    }

    public boolean getValidateEitherRegistrationCodeOrPhoneNumber() {
        return mValidateEitherRegistrationCodeOrPhoneNumber;
    }

    public ArrayList<String> getSecurityQuestions() {
        return mSecurityQuestions;
    }

    public boolean showEmailSignUpOption() {
        return mShowEmailSignUpOption;
    }

    public boolean showPhoneCountryPicker() {
        return mShowPhoneCountryPicker;
    }

    public String getEmailSignUpNarrative() {
        return mEmailSignUpNarrative;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    /*
     * ************ XML Parsing Methods ************
     */

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Flag values go through Formatter.fromStringToBoolean, and element names match ignoring
        // case.
        if (localName.equalsIgnoreCase("ShowFirstName")) {
            mShowFirstName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowLastName")) {
            mShowLastName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowPhoneNumber")) {
            mShowPhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowEmail")) {
            mShowEmail = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowDateOfBirth")) {
            mShowDateOfBirth = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowRegistrationCode")) {
            mShowRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowApartmentNumber")) {
            mShowApartmentNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateFirstName")) {
            mValidateFirstName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateLastName")) {
            mValidateLastName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidatePhoneNumber")) {
            mValidatePhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateEmail")) {
            mValidateEmail = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateDateOfBirth")) {
            mValidateDateOfBirth = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateRegistrationCode")) {
            mValidateRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateApartmentNumber")) {
            mValidateApartmentNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateEitherRegistrationCodeOrPhoneNumber")) {
            mValidateEitherRegistrationCodeOrPhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("SecurityQuestions")) {
            // Cleared here as well as in getValidationInfo. If the reply repeats
            // SecurityQuestions, only the last element's questions remain, and a decoding failure
            // leaves the list empty.
            mSecurityQuestions.clear();
            try {
                // Decoding happens before the split, so a URL-encoded caret also becomes a
                // separator; the decoded text overwrites mCurrentValue.
                mCurrentValue = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                // The caret is escaped because split takes a regular expression; for example "Pet
                // name?^First school?" yields two questions.
                mSecurityQuestions.addAll(Arrays.asList(mCurrentValue.split("\\^")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("ShowEmailSignUpOption")) {
            mShowEmailSignUpOption = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowPhoneCountryPicker")) {
            mShowPhoneCountryPicker = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("EmailSignUpNarrative")) {
            try {
                mEmailSignUpNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mEmailSignUpNarrative = Common.fromHtml(mEmailSignUpNarrative).toString();
                // The server's stock English label, compared ignoring case, is swapped for the
                // app's localized string. With no context the label stays as received.
                if (mEmailSignUpNarrative.equalsIgnoreCase("Receive Future Marketing Messages") && mContext != null) {
                    mEmailSignUpNarrative = mContext.getString(R.string.err_msg_registration_marketing);
                }
            } catch (Exception ex) {
                // Any decoding or conversion failure blanks the narrative instead of keeping
                // partly decoded text.
                mEmailSignUpNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        }
    }

    /*
     * ************ Web Service Call Methods ************
     */

    public void getValidationInfo(Context context, Common.WebServiceServerCountry country) throws Exception {
        // Stored before the post so that endElement can use it during parsing.
        mContext = context;
        // Cleared before the request so that an empty reply, or one without SecurityQuestions,
        // gives an empty list. The flags and narratives are not reset, so a reused instance keeps
        // earlier values for elements the new reply lacks.
        mSecurityQuestions.clear();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "GetValidationInfo"));
        params.add(new NameValuePair("propertyId", Integer.toString(mPropertyId)));

        String xmlString = httpPost(context, country, params);

        // An empty reply skips parsing entirely. The parser is namespace-aware so that endElement
        // receives element names in localName.
        if(xmlString.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();          
            parser.parse(new InputSource(new StringReader(xmlString)), this);
        }
    }
}
