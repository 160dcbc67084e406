/*
 * Posts a redirect request for a wallet payment to the processor URL held in WalletPayInfo, then
 * judges the reply by searching its text instead of parsing it as XML. The outcome is exposed as
 * isSuccessful, the raw reply through getPpResponse, and the inherited mErrorMessage when the
 * reply has a Message element. getWalletPayRedirect resets both fields first, so the getters
 * reflect only the latest call.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class PaymentWalletPayRedirectWs extends WebServiceUtil {
    private boolean mIsSuccessful = false;
    private String mPpResponse = "";

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public String getPpResponse() {
        return mPpResponse;
    }

    public void getWalletPayRedirect(Context context, WalletPayInfo walletPayInfo) throws Exception {
        mPpResponse = "";
        mIsSuccessful = false;
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        String type = "MASTERPASSPAYMENT";
        nameValuePairs.add(new NameValuePair("PAYMENT_TYPE_FORCE", type));
        nameValuePairs.add(new NameValuePair("Platform", "android"));
        nameValuePairs.add(new NameValuePair("AppName", Common.getMasterpassAppName(context)));

        // Only non-empty entries whose key matches one of the names below, ignoring case, are
        // copied into the request under the map's own key spelling.
        for (String key : walletPayInfo.getTokenList().keySet()) {
            if (key != null && key.length() > 0) {
                String val = walletPayInfo.getTokenList().get(key);
                if (val != null && val.length() > 0) {
                    // filter out any data that we really do not need
                    if (key.equalsIgnoreCase("CompanyCode") ||
                            key.equalsIgnoreCase("KeyVersion") ||
                            key.equalsIgnoreCase("RequestToken") ||
                            key.equalsIgnoreCase("TransactionId") ||
                            key.equalsIgnoreCase("CARD_INFO_KEY") ||
                            key.equalsIgnoreCase("CARD_INFO_KEY_VERSION")
                    ) {
                        nameValuePairs.add(new NameValuePair(key, val));
                    }
                }
            }
        }
        // This post goes to walletPayInfo's processor URL with the extra false argument and
        // without setUsernamePassword. Any non-empty reply counts as success unless the Status
        // check below finds an error.
        if ((mPpResponse = httpPost(context, walletPayInfo.getPaymentProcessorUrl(), nameValuePairs, false)).length() > 0) {
            mIsSuccessful = true;
            // Only the first Status element is read, and the end tag is searched for after that
            // start tag. For example, "<Status>Error</Status>" sets success to false, while
            // "<Status>Success</Status>" keeps it true; a status with no end tag after it reads as
            // empty and also keeps it true.
            if (mPpResponse.contains("<Status>") && mPpResponse.contains("</Status>") && mPpResponse.indexOf("<Status>") < mPpResponse.length() && mPpResponse.indexOf("</Status>") < mPpResponse.length()) {
                int statusStart = mPpResponse.indexOf("<Status>") + "<Status>".length();
                int statusEnd = mPpResponse.indexOf("</Status>", statusStart);
                String status = statusEnd >= 0 ? mPpResponse.substring(statusStart, statusEnd) : "";
                mIsSuccessful = !status.toLowerCase().contains("error");
            }
            // The first Message text is copied to mErrorMessage whether or not the status was an
            // error, so a non-empty message does not by itself mean failure.
            if (mPpResponse.contains("<Message>") && mPpResponse.contains("</Message>") && mPpResponse.indexOf("<Message>") < mPpResponse.length() && mPpResponse.indexOf("</Message>") < mPpResponse.length()) {
                int messageStart = mPpResponse.indexOf("<Message>") + "<Message>".length();
                int messageEnd = mPpResponse.indexOf("</Message>", messageStart);
                if (messageEnd >= 0) {
                    mErrorMessage = mPpResponse.substring(messageStart, messageEnd);
                }
            }
        }
    }
}
