/*
 * Asks the server how a given username may sign in and keeps the answer on this instance.
 * verifyUsername clears the stored access token and a saved verification-code preference, then
 * posts a VerifyUsername request with the email. It feeds any non-empty reply to a namespace-aware
 * SAX parser with this object as the handler. endElement maps each known element to a field, and
 * the getters expose those fields once the call returns. Because the results live in fields, they
 * mean something only after verifyUsername has run on the same instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Acts as both the request sender and the SAX handler. The inherited mCurrentValue supplies each
 * element's text to endElement.
 */
public class LoginVerifyUsernameWs extends WebServiceUtil {

    // XML element #1:   IsUsingY1
    // XML element #2:   Y1LoginUrl
    // XML element #3:   isUsingOTPSMS
    // XML element #4:   isUsingOTPEmail
    // XML element #5:   isUsingLink
    // XML element #6:   isUsingGoogle
    // XML element #7:   isUsingMicrosoft
    // XML element #8:   isUsingApple
    // XML element #9:   PhoneNumMasked
    // XML element #10:  SupportMessage

    private boolean mIsUsingEvremexOne = false;
    /**
     * Every flag starts false and every string starts empty, so an element missing from the reply
     * reads as false or empty rather than null.
     */
    private boolean mIsUsingOTPSMS = false;
    private boolean mIsUsingOTPEmail = false;
    private boolean mIsUsingLink = false;
    private boolean mIsUsingGoogle = false;
    private boolean mIsUsingMicrosoft = false;
    private boolean mIsUsingApple = false;
    private String mY1LoginUrl = "";
    private String mMaskedPhoneNumber = "";
    private String mSupportMessage = "";

    public boolean isUsingEvremexOne() {
        return mIsUsingEvremexOne;
    }

    public String getY1LoginUrl() {
        return mY1LoginUrl;
    }

    public boolean isUsingOTPSMS() {
        return mIsUsingOTPSMS;
    }

    public boolean isUsingOTPEmail() {
        return mIsUsingOTPEmail;
    }

    public boolean isUsingLink() {
        return mIsUsingLink;
    }

    public boolean isUsingGoogle() {
        return mIsUsingGoogle;
    }

    public boolean isUsingMicrosoft() {
        return mIsUsingMicrosoft;
    }

    public boolean isUsingApple() {
        return mIsUsingApple;
    }

    public String getMaskedPhoneNumber() {
        return mMaskedPhoneNumber;
    }

    public String getSupportMessage() {
        return mSupportMessage;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Names are matched case-insensitively on localName, which the parser fills because
        // verifyUsername turns namespace awareness on. Boolean.parseBoolean gives true only for
        // the text true, in any case, so null, empty or 1 all become false.
        if (localName.equalsIgnoreCase("IsUsingY1")) {
            mIsUsingEvremexOne = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Y1LoginUrl")) {
            // A failure while decoding the URL is printed and swallowed, so mY1LoginUrl keeps the
            // empty value that verifyUsername set before the request.
            try {
                mY1LoginUrl = Common.decodeXmlString(mCurrentValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("isUsingOTPSMS")) {
            mIsUsingOTPSMS = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingOTPEmail")) {
            mIsUsingOTPEmail = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingLink")) {
            mIsUsingLink = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingGoogle")) {
            mIsUsingGoogle = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingMicrosoft")) {
            mIsUsingMicrosoft = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("isUsingApple")) {
            mIsUsingApple = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("PhoneNumMasked")) {
            // Keeps only the digits, so a value such as (***) ***-1234 becomes 1234, and null or
            // empty becomes an empty string.
            mMaskedPhoneNumber = mCurrentValue == null || mCurrentValue.isEmpty() ? "" : mCurrentValue.replaceAll("\\D+", "");
        } else if (localName.equalsIgnoreCase("SupportMessage")) {
            // The message is decoded first and then trimmed, so surrounding whitespace never
            // reaches callers.
            mSupportMessage = Common.decodeXmlString(mCurrentValue);
            mSupportMessage = mSupportMessage.trim();
        }
    }

    public void verifyUsername(final Context context, final String email) throws Exception {
        // A null context ends the call with no request and no reset, leaving every field as it
        // was.
        if (context == null)
            return;

        // Only the token and these two fields are reset here. The other flags and strings keep
        // values from any earlier call on this instance until the new reply sets them.
        Common.ACCESS_TOKEN = "";
        mIsUsingEvremexOne = false;
        mY1LoginUrl = "";

        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // commit writes the preference synchronously, so the false value is stored before the
        // network request starts.
        editor.putBoolean(context.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "VerifyUsername"));
        nameValuePairs.add(new NameValuePair("Email", email));

        String response = httpPost(context, nameValuePairs);
        // An empty reply skips parsing and leaves the reset values in place. A parse error
        // propagates out of this method as an exception.
        if (!response.isEmpty()) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            InputSource src = new InputSource(new StringReader(response));
            xmlParser.parse(src, this);
        }
    }
}
