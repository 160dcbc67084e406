/*
 * Receives a broadcast carrying a push message's category, title and body, and shows it through
 * the activity passed to the constructor. Each extra is read only when present, and a missing or
 * unreadable one keeps its default: the general category, an empty title or an empty body. If the
 * top running task belongs to this app's package, the title and body appear as a dialog. Otherwise
 * a notification is posted with the category and body, and the title goes unused.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Broadcast receiver for use with listening for push notifications while the activity is registered.
 * It shows the message as a dialog when the app is in the foreground, otherwise it posts a notification
 */

public class CloudMessageBroadcastReceiver extends BroadcastReceiver
{
    public static final String INTENT_FILTER = "current_activity_intent_filter";
    public static final String BUNDLE_KEY_MESSAGE_CATEGORY = "push_notification_message_category";
    public static final String BUNDLE_KEY_MESSAGE_TITLE = "push_notification_message_title";
    public static final String BUNDLE_KEY_MESSAGE_BODY = "push_notification_message_body";

    /**
     * Both the dialog and the notification are built on this activity, not on the context handed
     * to onReceive.
     */
    private final Activity mActivity;


    public CloudMessageBroadcastReceiver(Activity activity)
    {
        this.mActivity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Common.NotificationCategory category = Common.NotificationCategory.general;
        String title = "";
        String body = "";

        if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_CATEGORY))
        {
            try
            {
                // The name is lowercased before valueOf, so "GENERAL" becomes "general" and
                // matches the default constant; a null or unknown name throws and falls back to
                // general.
                category = Common.NotificationCategory.valueOf(intent.getExtras().getString(BUNDLE_KEY_MESSAGE_CATEGORY).toLowerCase());
            }

            catch (Exception e)
            {
                category = Common.NotificationCategory.general;
            }
        }

        if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_TITLE))
        {
            try
            {
                title = intent.getExtras().getString(BUNDLE_KEY_MESSAGE_TITLE);
            }

            catch (Exception e)
            {
                title = "";
            }
        }

        if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_BODY))
        {
            try
            {
                body = intent.getExtras().getString(BUNDLE_KEY_MESSAGE_BODY);
            }

            catch (Exception e)
            {
                body = "";
            }
        }

        if (isAppInForeground(context))
            Common.createInformationDialog(mActivity, title, body);
        else
            Common.sendNotification(mActivity, category, body);
    }


    private boolean isAppInForeground(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested; if the list comes back empty, the app
        // counts as not in the foreground.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty())
        {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            return componentInfo.getPackageName().equals(context.getPackageName());
        }

        return false;
    }
}
