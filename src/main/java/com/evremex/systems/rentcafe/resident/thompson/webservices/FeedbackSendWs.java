/*
 * Posts a user's feedback message to the server as a SendFeedback request with the user's
 * credentials attached. The reply that httpPost returns is not used, so callers learn of a failure
 * only through an exception.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class FeedbackSendWs extends WebServiceUtil {
	public void sendFeedback(Activity activity, final String feedbackMessage) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = null;
		nameValuePair = new NameValuePair("requestType", "SendFeedback");
		nameValuePairs.add(nameValuePair);
		nameValuePair = new NameValuePair("FeedbackMessage", feedbackMessage);
		nameValuePairs.add(nameValuePair);

		nameValuePairs = WebServiceUtil.setUsernamePassword(activity,
				nameValuePairs);
		
		httpPost(activity, nameValuePairs);
	}
}
