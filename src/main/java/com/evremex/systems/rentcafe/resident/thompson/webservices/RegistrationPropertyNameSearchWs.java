/*
 * Searches property names matching a search text and collects them from the XML reply.
 * setSearchText is called before getPropertyNames(Context, ...), which clears the list, posts the
 * request and parses the reply with this object as handler. endElement appends each Name element's
 * text, and the no-argument getPropertyNames sorts and returns the collected list.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationPropertyNameSearchWs
    extends WebServiceUtil
{
    private String mSearchText = "";
    private final ArrayList<String> mPropertyNames = new ArrayList<>();

    public void setSearchText(String s)
    {
        mSearchText = s;
    }

    /**
     * Sorts the live list in place by natural String order, which is case-sensitive, so Zeta sorts
     * before alpha.
     */
    public ArrayList<String> getPropertyNames()
    {
        Collections.sort(mPropertyNames);
        return mPropertyNames;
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

        // Names are cut to their first 30 characters and then trimmed. A 40-character name whose
        // 30th character is a space therefore ends up 29 characters or fewer, and the cut also
        // rewrites mCurrentValue.
        if(localName.equalsIgnoreCase("Name"))
        {
            //keep at most 30 characters
            if(mCurrentValue.length() > 30)
            {
                mCurrentValue = mCurrentValue.substring(0, 30);
            }

            mPropertyNames.add(mCurrentValue.trim());
        }
    }

    public void getPropertyNames(Context context, Common.WebServiceServerCountry webServiceServerCountry) throws Exception
    {
        //reset properties
        mPropertyNames.clear();

        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetPropertyNames"));
        // searchText is sent even when it is empty.
        nameValuePairs.add(new NameValuePair("searchText", mSearchText));

        // Posts to the server chosen by webServiceServerCountry without passing the pairs through
        // setUsernamePassword.
        String html = httpPost(context, webServiceServerCountry, nameValuePairs);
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
