package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PushNotificationTokenSetWs;

/**
 * Firebase Cloud Messaging Service class, responsible for registering refreshed push tokens and
 * listening for push notifications
 *
 * Received notifications are forwarded as a local broadcast to the CloudMessageBroadcastReceiver with the
 * relevant content so that it can be displayed to the user
 *
 */
public class CloudMessagingService extends FirebaseMessagingService
{
    public static final String MESSAGE_KEY_CATEGORY = "category";

    //the pmuserexresxrefid identifies the recipient of push notifications of type individual
    private static final String MESSAGE_KEY_PMUSEREXRESXREF_ID = "pmuserexresxrefid";


    public CloudMessagingService(){}


    @Override
    public void onNewToken(String refreshedToken)
    {
        PushNotificationTokenSetWs ws = new PushNotificationTokenSetWs();

        try
        {
            // The token is stored locally only when the web service reports no error, so a failed
            // registration is attempted again at the next token refresh.
            ws.setPushNotificationToken(this, refreshedToken);

            if((ws.getErrorMessage() == null || ws.getErrorMessage().length() == 0))
            {
                SharedPreferences spPref = this.getSharedPreferences(this.getString(R.string.pref_key),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = spPref.edit();
                spEditor.putString(this.getString(R.string.pref_key_push_notification_token),
                        refreshedToken);
                spEditor.apply();
            }

        }

        catch (RentCafeResidentException ex)
        {
            ex.printStackTrace();
        }

        catch (Exception ex)
        {
            Common.logException(ex);
        }
    }


    public void onMessageReceived(RemoteMessage message)
    {
        // Data-only messages, which have no notification part, are dropped here.
        if(message == null || message.getNotification() == null)
            return;

        //recipient id of the message, empty if the message is not of type individual
        String inboundPmuserexresxrefid = "";

        //Reading the recipient id from the message data
        if(message.getData().size() > 0 && message.getData().containsKey(MESSAGE_KEY_PMUSEREXRESXREF_ID))
        {
            inboundPmuserexresxrefid = message.getData().get(MESSAGE_KEY_PMUSEREXRESXREF_ID);
        }

        // A non-empty recipient id marks the message as individual.
        boolean is_individual = inboundPmuserexresxrefid != null && inboundPmuserexresxrefid.length() > 0;

        //Reading the stored recipient id and sign-in state
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String preferencePmuserexresxrefid = prefs.getString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
        boolean userIsSignedIn = prefs.getBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);

        //Individual messages are only shown to the signed-in user they are addressed to
        boolean refreshBothLists = is_individual
                && userIsSignedIn
                && preferencePmuserexresxrefid != null
                && preferencePmuserexresxrefid.length() > 0
                && inboundPmuserexresxrefid != null
                && inboundPmuserexresxrefid.length() > 0
                && preferencePmuserexresxrefid.equalsIgnoreCase(inboundPmuserexresxrefid);

        // General messages skip the match and are always broadcast.
        if(is_individual && !refreshBothLists)
            return;

        else
        {
            //Determining notification category, default value is general if no match is found
            Common.NotificationCategory category = Common.NotificationCategory.general;

            //Reading the message data (Firebase Payload Data)
            if(message.getData().size() > 0 && message.getData().containsKey(MESSAGE_KEY_CATEGORY))
            {
                try
                {
                    String messageCategory = message.getData().get(MESSAGE_KEY_CATEGORY);
                    // Category names are lowercased to match the enum constants; an unknown value
                    // falls back to general.
                    category = Common.NotificationCategory.valueOf(messageCategory.toLowerCase());
                }

                catch(Exception ex)
                {
                    category = Common.NotificationCategory.general;
                }
            }

            //Sending the message content as a local broadcast
            Intent broadcast = new Intent(CloudMessageBroadcastReceiver.INTENT_FILTER);
            broadcast.putExtra(CloudMessageBroadcastReceiver.BUNDLE_KEY_MESSAGE_CATEGORY, category.name());
            broadcast.putExtra(CloudMessageBroadcastReceiver.BUNDLE_KEY_MESSAGE_TITLE, message.getNotification().getTitle());
            broadcast.putExtra(CloudMessageBroadcastReceiver.BUNDLE_KEY_MESSAGE_BODY, message.getNotification().getBody());
            // The broadcast is local to the app process; it is shown only if a
            // CloudMessageBroadcastReceiver is registered at the time.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
