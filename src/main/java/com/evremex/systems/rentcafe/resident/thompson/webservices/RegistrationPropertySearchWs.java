/*
 * Searches properties for registration and builds a Property for each Property element in the XML
 * reply. getProperties clears previous results, posts the request and parses the reply with this
 * object as handler. startElement starts a new Property, and endElement copies each recognised
 * child element into it and appends it to mProperties when its Property element closes.
 * getPropertyList then sorts and returns that list.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;
import android.net.Uri;

import com.evremex.systems.rentcafe.resident.thompson.classes.Property;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationPropertySearchWs
    extends WebServiceUtil
{
    private String mSearchText = "";
    private final ArrayList<Property> mProperties = new ArrayList<>();
    /**
     * Property being filled while parsing; every child element writes into whichever instance was
     * last started.
     */
    private Property mProperty = new Property();

    public void setSearchText(String s)
    {
        mSearchText = s;
    }

    /**
     * Sorts the live list in place by only the first character of each name. Null entries and
     * empty or null names count as an empty string and sort first. Collections.sort is stable, so
     * Bay and Brook compare equal and keep their parsed order.
     */
    public ArrayList<Property> getPropertyList()
    {
        //sort
        //ascending
        Collections.sort(mProperties, (e1, e2) ->
        {
            String firstLetter1 = e1 != null && e1.getName() != null && e1.getName().length() > 0 ?
                e1.getName().substring(0, 1) : "";
            String firstLetter2 = e2 != null && e2.getName() != null && e2.getName().length() > 0 ?
                e2.getName().substring(0, 1) : "";
            return firstLetter1.compareTo(firstLetter2);
        });

        return mProperties;
    }

    @Override
    public void startElement(final String uri, final String localName,
        final String qName, final Attributes attrs) throws SAXException
    {
        // Matching here is case-sensitive, unlike the equalsIgnoreCase checks in endElement, so
        // only an element named exactly Property opens a new instance.
        if(localName.equals("Property"))
        {
            mProperty = new Property();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Integer fields fall back to 0 when the text is not a valid integer, e.g. an empty Id
        // gives 0.
        if(localName.equalsIgnoreCase("Id"))
        {
            try
            {
                mProperty.setId(Integer.parseInt(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setId(0);
            }
        }
        else if(localName.equalsIgnoreCase("CompanyId"))
        {
            try
            {
                mProperty.setCompanyId(Integer.parseInt(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setCompanyId(0);
            }
        }
        else if(localName.equalsIgnoreCase("CompanyName"))
        {
            mProperty.setCompanyName(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("ImageURL"))
        {
            mProperty.setImageUrl(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("Name"))
        {
            mProperty.setName(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("RentMin"))
        {
            // Rent, bed and bath bounds are parsed as doubles, so 2.5 baths is kept, and text that
            // is not a number becomes 0.00.
            try
            {
                mProperty.setRentMin(Double.parseDouble(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setRentMin(0.00d);
            }
        }
        else if(localName.equalsIgnoreCase("RentMax"))
        {
            try
            {
                mProperty.setRentMax(Double.parseDouble(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setRentMax(0.00d);
            }
        }
        else if(localName.equalsIgnoreCase("Address"))
        {
            mProperty.setAddress(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("City"))
        {
            mProperty.setCity(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("State"))
        {
            mProperty.setState(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("ZipCode"))
        {
            mProperty.setZipCode(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("Phone"))
        {
            mProperty.setPhoneNumber(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("BedMin"))
        {
            try
            {
                mProperty.setBedMin(Double.parseDouble(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setBedMin(0.00d);
            }
        }
        else if(localName.equalsIgnoreCase("BedMax"))
        {
            try
            {
                mProperty.setBedMax(Double.parseDouble(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setBedMax(0.00d);
            }
        }
        else if(localName.equalsIgnoreCase("BathMin"))
        {
            try
            {
                mProperty.setBathMin(Double.parseDouble(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setBathMin(0.00d);
            }
        }
        else if(localName.equalsIgnoreCase("BathMax"))
        {
            try
            {
                mProperty.setBathMax(Double.parseDouble(mCurrentValue));
            }
            catch(NumberFormatException e)
            {
                mProperty.setBathMax(0.00d);
            }
        }
        else if(localName.equalsIgnoreCase("TermsConditions"))
        {
            // The terms text is URL-decoded, trimmed, passed through Uri.decode and URL-decoded
            // again, so doubly encoded input such as %2520 ends as a space. It is then turned from
            // HTML into plain text with Common.fromHtml. On any failure the exception is only
            // printed and the terms stay unset.
            try
            {
                String content = URLDecoder.decode(mCurrentValue, "UTF-8").trim();
                content = Uri.decode(content);
                content = URLDecoder.decode(content, "UTF-8");
                String output = Common.fromHtml(content).toString();
                mProperty.setTermsAndConditions(output);
            }
            catch(Exception ex)
            {
                //ignore the error
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PrivacyPolicy"))
        {
            // Decoded the same way as TermsConditions, with the same print-only handling of
            // failures.
            try
            {
                String content = URLDecoder.decode(mCurrentValue, "UTF-8").trim();
                content = Uri.decode(content);
                content = URLDecoder.decode(content, "UTF-8");
                String output = Common.fromHtml(content).toString();
                mProperty.setPrivacyPolicy(output);
            }
            catch(Exception ex)
            {
                //ignore the error
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("HideSmsOptIn"))
        {
            // These flags are true only for the text true, in any letter case.
            mProperty.setHideSmsOptInOption(Boolean.parseBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("IsY1Enabled"))
        {
            mProperty.setY1Enabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("IsMFAEnabled"))
        {
            mProperty.setMFAEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("SmsOptInNarrative"))
        {
            try
            {
                // The narrative is URL-decoded once and converted from HTML. Any remaining literal
                // <br /> or <br/> tags and backslash-n sequences then become newlines.
                String content = URLDecoder.decode(mCurrentValue, "UTF-8");
                String output = Common.fromHtml(content).toString();
                output = output.replace("<br />", "\n").replace("<br/>", "\n").replace("\\n", "\n");
                mProperty.setSmsOptInNarrative(output);
            }
            catch(Exception ex)
            {
                //ignore the error
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("Property"))
        {
            // The instance is added when its Property element closes; a new one is made only when
            // the next Property opens.
            mProperties.add(mProperty);
        }
    }

    public void getProperties(Context context, Common.WebServiceServerCountry webServiceServerCountry) throws Exception
    {
        //reset properties
        mProperties.clear();
        // mProperty becomes null here, so a Property to fill exists only after the reply's first
        // Property element opens.
        mProperty = null;

        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetProperties"));

        // searchText is added only when it is non-null and non-empty, so a blank search sends just
        // the request type.
        if(mSearchText != null && mSearchText.length() > 0)
        {
            nameValuePairs.add(new NameValuePair("searchText", mSearchText));
        }

        // Posts to the server chosen by webServiceServerCountry without passing the pairs through
        // setUsernamePassword.
        String html = httpPost(context, webServiceServerCountry, nameValuePairs);
        if(html.length() > 0)
        {
            //create parser
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every element check
            // compares against.
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();

            //parse xml and load data on self
            InputSource inputSource = new InputSource(new StringReader(html));
            saxP.parse(inputSource, this);
        }
    }
}
