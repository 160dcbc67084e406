/*
 * Completes user registration with a phone number and verification code, sending the account
 * details held in a UserRegistration and reading any error messages from the XML reply.
 * setUserRegistration is called before registerUser, which builds the request from it, posts it to
 * the chosen server and parses the reply with this object as handler. endElement stores
 * RegistrationError and EmailError text, which callers read afterwards through the two getters.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationRegisterUserVerificationCodeWs
    extends WebServiceUtil
{
    /**
     * registerUser reads this and its getProperty() directly, so both must be set before the call.
     */
    private UserRegistration mUserRegistration;
    /**
     * Both error fields start empty and are overwritten only when the matching element closes. A
     * value from an earlier call therefore remains if a later reply omits that element.
     */
    private String mRegistrationRegisterError = "";
    private String mRegistrationEmailError = "";

    public void setUserRegistration(UserRegistration userRegistration)
    {
        mUserRegistration = userRegistration;
    }

    public String getRegistrationRegisterError()
    {
        return mRegistrationRegisterError;
    }

    public String getRegistrationEmailError()
    {
        return mRegistrationEmailError;
    }

    @Override
    public void startElement(final String uri, final String localName,
        final String qName, final Attributes attrs) throws SAXException
    {
        super.startElement(uri, localName, qName, attrs);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        super.endElement(uri, localName, qName);

        if(localName.equalsIgnoreCase("RegistrationError"))
        {
            mRegistrationRegisterError = mCurrentValue;
        }
        else if(localName.equalsIgnoreCase("EmailError"))
        {
            mRegistrationEmailError = mCurrentValue;
        }
    }

    public void registerUser(Context context, Common.WebServiceServerCountry webServiceServerCountry, String phoneNumber, String verificationCode) throws Exception
    {
        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "RegisterWithVerificationCode"));

        //phone number
        nameValuePairs.add(new NameValuePair("PhoneNumber", phoneNumber));

        // verification code
        nameValuePairs.add(new NameValuePair("VerificationCode", verificationCode));

        //conductor property
        nameValuePairs.add(
            new NameValuePair("PropertyId",
                Integer.toString(mUserRegistration.getProperty().getId())));
        // Property and company ids go out as decimal strings, e.g. 42 is sent as the text 42.
        nameValuePairs.add(
            new NameValuePair("CompanyId",
                Integer.toString(mUserRegistration.getProperty().getCompanyId())));

        //conductor user
        nameValuePairs.add(new NameValuePair("Email", mUserRegistration.getEmail()));
        nameValuePairs.add(new NameValuePair("Password", mUserRegistration.getPassword()));
        nameValuePairs.add(
            new NameValuePair("SecurityQuestion", mUserRegistration.getSecurityQuestion()));
        nameValuePairs.add(
            new NameValuePair("SecurityAnswer", mUserRegistration.getSecurityAnswer()));
        // The email consent key is sent only when the property shows the email sign-up option,
        // with the value true or false from Boolean.toString; otherwise the key is absent from the
        // request.
        if(mUserRegistration.getProperty().getShowEmailSignUpOption())
        {
            nameValuePairs.add(new NameValuePair("AgreeToReceiveEmails",
                java.lang.Boolean.toString(mUserRegistration.hasAgreedToReceiveEmails())));
        }

        // Posts to the server chosen by webServiceServerCountry without passing the pairs through
        // setUsernamePassword.
        String html = httpPost(context, webServiceServerCountry, nameValuePairs);
        // An empty reply skips parsing, leaving both error fields as they were.
        if(html.length() > 0)
        {
            //create parser
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();

            //parse xml and load data on self
            InputSource inputSource = new InputSource(new StringReader(html));
            saxP.parse(inputSource, this);
        }
    }
}
