/*
 * Sends a resident's registration details to the server as a RegisterUser request and reads the
 * outcome from the XML reply. A caller sets the UserRegistration first, then calls registerUser.
 * registerUser posts the fields and, when the reply is non-empty, parses it with this same object
 * as the SAX handler. endElement then fills the two error strings and the registration-code flag
 * that the getters return. The context passed to registerUser is kept so the registration error
 * can be translated while parsing.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationRegisterUserWs extends WebServiceUtil {
    private Context mContext;
    private UserRegistration mUserRegistration;
    /**
     * Both error strings start empty and stay so when the reply has no matching element. A
     * matching element overwrites them, so a reused instance keeps the last value received.
     */
    private String mRegistrationRegisterError = "";
    private String mRegistrationEmailError = "";
    /**
     * Set only from a UseRegistrationCode element; it stays false when the reply lacks one.
     */
    private boolean mForceRegistrationCode = false;

    public RegistrationRegisterUserWs() {
    }

    public void setUserRegistration(UserRegistration userRegistration) {
        mUserRegistration = userRegistration;
    }

    /*
     * ************ Get Interface Methods ************
     */

    public String getRegistrationRegisterError() {
        return mRegistrationRegisterError;
    }

    public String getRegistrationEmailError() {
        return mRegistrationEmailError;
    }

    public boolean shouldForceRegistrationCode() {
        return mForceRegistrationCode;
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
        // The base handler runs before the checks below, which read mCurrentValue as that call
        // leaves it.
        super.endElement(uri, localName, qName);

        // Names are compared to localName ignoring case; the namespace-aware parser set up in
        // registerUser is what fills localName in.
        if (localName.equalsIgnoreCase("RegistrationError")) {
            mRegistrationRegisterError = mCurrentValue;
            // Only the registration error is translated, using the context stored by registerUser;
            // the email error is kept as received.
            mRegistrationRegisterError = Translator.translateErrorMessage(mContext, mRegistrationRegisterError);
        } else if (localName.equalsIgnoreCase("EmailError")) {
            mRegistrationEmailError = mCurrentValue;
        } else if (localName.equalsIgnoreCase("UseRegistrationCode")) {
            mForceRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
        }
    }

    /*
     * ************ Web Service Call Methods ************
     */

    public void registerUser(Context context, Common.WebServiceServerCountry country) throws Exception {
        // Stored before the post because endElement needs it to translate errors.
        // setUserRegistration must have been called first, or the getProperty calls below throw
        // NullPointerException.
        mContext = context;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "RegisterUser"));
        params.add(new NameValuePair("PropertyId", Integer.toString(mUserRegistration.getProperty().getId())));
        params.add(new NameValuePair("CompanyId", Integer.toString(mUserRegistration.getProperty().getCompanyId())));
        params.add(new NameValuePair("FirstName", mUserRegistration.getFirstName()));
        params.add(new NameValuePair("LastName", mUserRegistration.getLastName()));
        params.add(new NameValuePair("DateOfBirth", Formatter.fromCalendarToString(mUserRegistration.getDateOfBirth(), "M/d/yyyy")));
        params.add(new NameValuePair("PhoneNumber", mUserRegistration.getPhoneNumber()));
        params.add(new NameValuePair("Email", mUserRegistration.getEmail()));
        params.add(new NameValuePair("Password", mUserRegistration.getPassword()));
        params.add(new NameValuePair("RegistrationCode", mUserRegistration.getRegistrationCode()));
        params.add(new NameValuePair("ApartmentCode", mUserRegistration.getApartmentCode()));
        params.add(new NameValuePair("SecurityQuestion", mUserRegistration.getSecurityQuestion()));
        params.add(new NameValuePair("SecurityAnswer", mUserRegistration.getSecurityAnswer()));
        params.add(new NameValuePair("AgreeToReceiveSMS", Boolean.toString(mUserRegistration.hasAgreedToSMS())));
        // AgreeToReceiveEmails is sent only when the property offers the email sign-up option and
        // is otherwise left out. AgreeToReceiveSMS is always sent, as "true" or "false".
        if (mUserRegistration.getProperty().getShowEmailSignUpOption()) {
            params.add(new NameValuePair("AgreeToReceiveEmails", Boolean.toString(mUserRegistration.hasAgreedToReceiveEmails())));
        }

        String xmlString = httpPost(context, country, params);

        // An empty reply skips parsing, leaving the error strings and the flag unchanged.
        if(xmlString.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass element names as localName, which
            // endElement matches on; without it localName can arrive empty.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();          
            parser.parse(new InputSource(new StringReader(xmlString)), this);
        }
    }
}
