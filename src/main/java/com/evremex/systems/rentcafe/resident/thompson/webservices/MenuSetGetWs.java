/*
 * Fetches the user's menu set and rebuilds it two ways: a list of section headers that each hold
 * their items, and a flat list of items flagged as tiles. getMenuSet posts a GetMenuSet request
 * with credentials added by WebServiceUtil.setUsernamePassword, then parses a non-empty reply with
 * this object as the SAX handler. startElement opens a fresh MenuSet, MenuSection or MenuItem
 * object, and the leaf elements fill in mCurrentItem. endElement attaches each finished item to
 * the open section and each finished section to the list. The getters are read after getMenuSet
 * returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.MenuItemData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MenuSetGetWs extends WebServiceUtil {

    // XML element #1:   Hmy
    // XML element #2:   Caption
    // XML element #3:   Key
    // XML element #4:   hParent
    // XML element #5:   iOrder
    // XML element #6:   hThemeMenuItem
    // XML element #7:   bUseDefaultMenuSet
    // XML element #8:   iType
    // XML element #9:   Icon
    // XML element #10:  IsTile

    private ArrayList<MenuItemData> mMenuItems;
    /**
     * mMenuItems and mTiles are created together at each MenuSet start, so whenever mMenuItems is
     * non-null, mTiles is too.
     */
    private ArrayList<MenuItemData> mTiles;
    /**
     * mCurrentHeader is the section being built and mCurrentItem is the item whose leaf elements
     * are being read. Each is set back to null once it is attached.
     */
    private MenuItemData mCurrentHeader;
    private MenuItemData mCurrentItem;
    private boolean mUseDefaultMenuSet = false;

    /**
     * Returns null until a MenuSet element has been parsed, for example when the reply was empty.
     */
    public ArrayList<MenuItemData> getMenuItems() {
        return mMenuItems;
    }

    public ArrayList<MenuItemData> getTileSet() {
        return mTiles;
    }

    /**
     * Never reset by getMenuSet, so it keeps the last value any reply carried.
     */
    public boolean useDefaultMenuSet() {
        return mUseDefaultMenuSet;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // A MenuSet start discards the lists from any earlier parse, so a reply holding two
        // MenuSet elements keeps only the second.
        if (localName.equalsIgnoreCase("MenuSet")) {
            mMenuItems = new ArrayList<MenuItemData>();
            mTiles = new ArrayList<MenuItemData>();
            mCurrentHeader = null;
            mCurrentItem = null;
        } else if (localName.equalsIgnoreCase("MenuSection")) {
            mCurrentHeader = new MenuItemData();
        } else if (localName.equalsIgnoreCase("MenuItem")) {
            mCurrentItem = new MenuItemData();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("MenuSection")) {
            if (mCurrentHeader != null && mMenuItems != null) {
                mMenuItems.add(mCurrentHeader);
                mCurrentHeader = null;
            }
        } else if (localName.equalsIgnoreCase("MenuItem")) {
            if (mMenuItems != null && mCurrentItem != null) {
                // Items outside an open section are dropped, tiles included. Nothing here sets the
                // header's own Hmy, so while it is zero or less the finished item replaces the
                // header and stands as the section's entry, and later items go into its sub-items.
                if (mCurrentHeader != null) {
                    if (mCurrentHeader.getHmy() <= 0)
                        mCurrentHeader = mCurrentItem;
                    else
                        mCurrentHeader.getSubItems().add(mCurrentItem);

                    // A tile is recorded here as well as in the section tree, whether it became
                    // the header or a sub-item.
                    if (mCurrentItem.isTile())
                        mTiles.add(mCurrentItem);
                }

                mCurrentItem = null;
            }
        }

        else if (localName.equalsIgnoreCase("Hmy")) { mCurrentItem.setHmy(Long.parseLong(mCurrentValue)); }
        else if (localName.equalsIgnoreCase("Caption")) { mCurrentItem.setCaption(mCurrentValue); }
        else if (localName.equalsIgnoreCase("Key")) { mCurrentItem.setKey(mCurrentValue); }
        else if (localName.equalsIgnoreCase("iOrder")) { mCurrentItem.setOrder(Integer.parseInt(mCurrentValue)); }
        else if (localName.equalsIgnoreCase("iType")) {
            // Every leaf value is written to mCurrentItem, so leaf elements must sit inside an
            // open MenuItem. parseInt and parseLong throw NumberFormatException on non-numeric
            // text, which ends the parse. IsTile and bUseDefaultMenuSet are true only for the
            // number 1.
            int type = Integer.parseInt(mCurrentValue);
            // Codes 1, 2 and 3 map to CustomPage, ItemOfInterest and NewSection, and any other
            // number, such as 0, gives Standard.
            if (type == 1)
                mCurrentItem.setType(MenuItemData.MenuItemType.CustomPage);
            else if (type == 2)
                mCurrentItem.setType(MenuItemData.MenuItemType.ItemOfInterest);
            else if (type == 3)
                mCurrentItem.setType(MenuItemData.MenuItemType.NewSection);
            else
                mCurrentItem.setType(MenuItemData.MenuItemType.Standard);
        }
        else if (localName.equalsIgnoreCase("hParent")) { mCurrentItem.setParentId(Long.parseLong(mCurrentValue)); }
        else if (localName.equalsIgnoreCase("hThemeMenuItem")) { mCurrentItem.setObjectPointer(Long.parseLong(mCurrentValue)); }
        else if (localName.equalsIgnoreCase("IsTile")) { mCurrentItem.setIsTile(Integer.parseInt(mCurrentValue) == 1); }
        else if (localName.equalsIgnoreCase("bUseDefaultMenuSet")) { mUseDefaultMenuSet = Integer.parseInt(mCurrentValue) == 1; }
        else if (localName.equalsIgnoreCase("Icon")) {
            // The file name is compared case-insensitively, so IC_CONFIRM_DIALOG_48.PNG is also
            // swapped for ic_confirm_big.png before the icon is stored.
            if (mCurrentValue.compareToIgnoreCase("ic_confirm_dialog_48.png") == 0) mCurrentValue = "ic_confirm_big.png";
            mCurrentItem.setIcon(mCurrentValue);
        }
    }

    public void getMenuSet(final Activity activity) throws Exception {
        String cultureName = Locale.getDefault() != null ? Locale.getDefault().getISO3Language() : "";

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetMenuSet"));

        // setUsernamePassword returns the list to send, so its result replaces nameValuePairs.
        nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

        String response = this.httpPost(activity, nameValuePairs);
        // An empty reply leaves the lists as they were, which is null on a fresh instance.
        if (response.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            InputSource src = new InputSource(new StringReader(response));
            xmlParser.parse(src, this);
        }
    }
}
