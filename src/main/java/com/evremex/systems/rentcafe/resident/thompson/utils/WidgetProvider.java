/*
 * Drives a home-screen widget that lists the account balance, the latest announcement and the next
 * event, or shows a login prompt when no stored credentials are found. Each row's text lives in
 * static fields that the public setters, the background load task and the list factory all share
 * within one process. Setters and the task change those fields and then broadcast
 * ACTION_APPWIDGET_UPDATE to this provider. onReceive then runs onUpdate, which rebuilds the
 * layout and calls notifyAppWidgetViewDataChanged so the factory re-reads the fields. The first
 * update that finds stored credentials starts the task that fetches the data.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.webservices.WidgetInfoGetWs;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Row positions are assigned in getCount; -1 marks a row that is not shown.
     */
    private static int mEventIndex = -1;
    /**
     * Stays false until data has been set or a load has started. Static fields reset when the
     * process is recreated, so the next update checks the stored credentials again.
     */
    private static boolean mHasUpdated;
    /**
     * When true, onUpdate hides the list and shows the login section instead.
     */
    private static boolean mShowNeedsLogin;
    /**
     * Read by getCount to decide whether the balance row is included.
     */
    private static boolean mHidePaymentSection;
    private static String mBalanceText;
    private static String mAnnouncementText;
    private static String mEventText;
    private static int mPaymentIndex;
    private static int mAnnouncementIndex;
    /**
     * Date shown in brackets after the event row's title; empty when there is no event.
     */
    private static String mEventTitleText = "";

    /**
     * Set if the payment section should be hidden.
     */
    public static void setHidePaymentSection(Context context, boolean hidePayment) {
        // Each setter marks the widget as having data and clears the login prompt before
        // refreshing, so a later onUpdate neither shows the prompt nor starts another load.
        mHasUpdated = true;
        mShowNeedsLogin = false;
        mHidePaymentSection = hidePayment;

        sendRefreshBroadcast(context);
    }

    /**
     * Sets the text of the payment section.
     */
    public static void setBalanceText(Context context, String currencyCode, double balance) {
        mHasUpdated = true;
        mShowNeedsLogin = false;
        // Only a positive balance is formatted with the currency; a zero or negative balance shows
        // the "no balance" text.
        mBalanceText = balance > 0 ? Formatter.getCurrencyFormatter(currencyCode).format(balance) : context.getString(R.string.widget_balance_none);

        sendRefreshBroadcast(context);
    }


    /**
     * Sets the text of the announcement section.
     */
    public static void setAnnouncementText(Context context, PropertyAnnouncement announcement) {
        mHasUpdated = true;
        mShowNeedsLogin = false;
        // Defaults to the "none" text, which the announcement's title replaces when an
        // announcement is given.
        mAnnouncementText = context.getString(R.string.widget_announcement_none);

        if (announcement != null) {
            mAnnouncementText = announcement.getTitle();
        }

        sendRefreshBroadcast(context);
    }


    /**
     * Sets the text of the event section.
     */
    public static void setEventText(Context context, PropertyEvent event) {
        mHasUpdated = true;
        mShowNeedsLogin = false;
        mEventText = context.getString(R.string.widget_event_none);

        if (event != null) {
            // The event row shows the event's description, not its title.
            mEventText = event.getDescription();
        }

        sendRefreshBroadcast(context);
    }


    /**
     * A simple way to tell the widget to refresh its content
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // The explicit component makes the broadcast reach only this provider, where onReceive
        // handles it.
        intent.setComponent(new ComponentName(context, WidgetProvider.class));
        context.sendBroadcast(intent);
    }


    /**
     * Updates widgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Build the widget layout
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            // Check if we have stored credentials.
            if (!mHasUpdated) {
                SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
                boolean rememberMe = prefs.getBoolean(context.getString(R.string.pref_key_remember_me), false);
                String storedUsername = prefs.getString(context.getString(R.string.pref_key_username_widget), "");
                String storedPassword = prefs.getString(context.getString(R.string.pref_key_password_widget), "");
                String storedPmUserExResXRefId = prefs.getString(context.getString(R.string.pref_key_pmuserexresxrefid_widget), "");

                // All three stored values must be present. If any is missing, the login prompt is
                // set and no load starts.
                if (storedUsername == null || storedUsername.length() <= 0 || storedPassword == null ||
                        storedPassword.length() <= 0 || storedPmUserExResXRefId == null || storedPmUserExResXRefId.length() <= 0) {
                    mShowNeedsLogin = true;
                } else {
                    // Set before the task starts so that other widget ids in this loop, and later
                    // updates, do not start another load.
                    mHasUpdated = true;
                    views.setViewVisibility(R.id.list_widget, View.VISIBLE);
                    views.setViewVisibility(R.id.section_widget_login, View.GONE);

                    // Uses the application context because the task outlives this call and keeps
                    // the context for its callbacks.
                    WidgetInfoTask widgetInfoTask = new WidgetInfoTask(context.getApplicationContext());
                    widgetInfoTask.execute();
                }
            }


            // The final visibility comes from the flag, which the task or a setter may have
            // changed since the last update.
            if (mShowNeedsLogin) {
                views.setViewVisibility(R.id.list_widget, View.GONE);
                views.setViewVisibility(R.id.section_widget_login, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.list_widget, View.VISIBLE);
                views.setViewVisibility(R.id.section_widget_login, View.GONE);
            }

            // Makes the list call onDataSetChanged, getCount and getViewAt again, so the rows show
            // the current field values.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_widget);

            // Tapping any row launches this intent. The fill-in intent set in getViewAt adds
            // nothing, so the intent is used as is.
            Intent appIntent = new Intent(context, LoginActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int flags = 0;

            // FLAG_IMMUTABLE exists from API 23, so older versions use only FLAG_UPDATE_CURRENT,
            // which updates the extras of an existing matching PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, flags);
            // List items in a widget cannot have their own pending intents, so the list holds this
            // template and each row supplies a fill-in intent.
            views.setPendingIntentTemplate(R.id.list_widget, appPendingIntent);

            // Set up the collection
            Intent svcIntent = new Intent(context, WidgetRemoteViewsService.class);
            // The list gets its rows from WidgetRemoteViewsService, which creates a
            // WidgetRemoteViewsFactory.
            views.setRemoteAdapter(R.id.list_widget, svcIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


    /**
     * Refresh the app widget if requested.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Handles both system updates and this class's own refresh broadcasts.
        if (intent.getAction() != null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

            // With the ids on the intent, AppWidgetProvider.onReceive in the super call also
            // passes this update to onUpdate.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.list_widget);

            onUpdate(context, appWidgetManager, ids);
        }

        super.onReceive(context, intent);
    }


    /**
     * An async task to retrieve widget information such as balance.
     */
    private static class WidgetInfoTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final WidgetInfoGetWs mWebService;

        /**
         * Constructor for the task.
         */
        public WidgetInfoTask(Context context) {
            mWebService = new WidgetInfoGetWs();
            mContext = context;
        }


        /**
         * Sets up the task.
         */
        @Override
        protected void onPreExecute() {
            // Runs synchronously inside execute, before onUpdate finishes its loop, so the rows
            // show loading text until onPostExecute or onCancelled replaces it.
            mBalanceText = mContext.getString(R.string.loading_now) + "...";
            mAnnouncementText = mContext.getString(R.string.loading_now) + "...";
            mEventText = mContext.getString(R.string.loading_now) + "...";
        }


        /**
         * Loads widget information.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A blocking network call on a worker thread. Its results stay on the web service
                // object for onPostExecute to read.
                mWebService.getWidgetInfo(mContext);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // After cancel, onPostExecute is not called; onCancelled shows the login section
                // and sends a refresh instead.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // Each failure kind records different details on the web service object, but all
                // three end in cancel and therefore in the login prompt.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }


        /**
         * Shows the login section when the load fails.
         */
        @Override
        protected void onCancelled() {
            // Sets the prompt flag first so that the refresh that follows redraws the widget with
            // the login section.
            mShowNeedsLogin = true;
            WidgetProvider.sendRefreshBroadcast(mContext);
        }


        /**
         * Updates the widget views based on the loaded info.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasUpdated = true;

                // A non-empty error message from the service is treated like a failed load and
                // shows the login prompt.
                if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                    mShowNeedsLogin = false;
                    // Unlike setBalanceText, this formats any balance, including zero.
                    mBalanceText = Formatter.getCurrencyFormatter(mWebService.getCurrencyCode()).format(mWebService.getAccountBalance());
                    mHidePaymentSection = mWebService.hidePaymentSection();

                    mAnnouncementText = mContext.getString(R.string.widget_announcement_none);

                    if (mWebService.getAnnouncement() != null) {
                        mAnnouncementText = mWebService.getAnnouncement().getTitle();
                    }

                    mEventTitleText = "";
                    mEventText = mContext.getString(R.string.widget_event_none);

                    if (mWebService.getEvent() != null) {
                        mEventText = mWebService.getEvent().getDescription();
                        // The day-month preference decides whether the bracketed date puts the day
                        // or the month first.
                        mEventTitleText = Formatter.fromCalendarToString(mWebService.getEvent().getEventDate(), Formatter.useDMYForDateFormat(mContext)? "d MMM" : "MMM d" );
                    }
                } else {
                    mShowNeedsLogin = true;
                }

                // Sent in both branches so the widget redraws with either the loaded data or the
                // prompt.
                WidgetProvider.sendRefreshBroadcast(mContext);
            } catch (Exception e) {
                // An exception here is only printed and no refresh is sent, so the widget keeps
                // showing its previous content.
                e.printStackTrace();
            }
        }
    }

    public static class WidgetRemoteViewsService extends RemoteViewsService {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // Passes the application context so the factory does not keep a reference to the
            // service.
            return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
        }
    }

    /**
     * Builds the list rows from the shared static fields and holds no row data of its own.
     */
    public static class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Context mContext;

        public WidgetRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
        }

        @Override
        public void onCreate() {
            // No need for implementation.
        }

        @Override
        public void onDataSetChanged() {
            final long identityToken = Binder.clearCallingIdentity();
            Binder.restoreCallingIdentity(identityToken);
        }

        @Override
        public void onDestroy() {
            // No need for implementation.
        }

        @Override
        public int getCount() {
            int count = 3;

            // Also assigns each row's position, which getViewAt matches against, so getCount must
            // run before getViewAt. For example, with payments hidden the announcement is row 0,
            // the event is row 1, and the payment index -1 matches no position.
            if (mHidePaymentSection) {
                count = 2;
                mPaymentIndex = -1;
                mAnnouncementIndex = 0;
                mEventIndex = 1;
            } else {
                mPaymentIndex = 0;
                mAnnouncementIndex = 1;
                mEventIndex = 2;
            }

            return count;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            if (position == -1) {
                return null;
            }

            RemoteViews parentView = new RemoteViews(mContext.getPackageName(),
                    R.layout.widget);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                    R.layout.list_item_widget);

            // An empty fill-in intent makes each row launch the template's LoginActivity intent
            // unchanged.
            rv.setOnClickFillInIntent(R.id.section_list_item_widget, new Intent());

            if (position == mPaymentIndex) {
                // Missing text falls back to the "none" string, and that fallback is also stored
                // back into the shared field.
                if (mBalanceText == null || mBalanceText.length() == 0) {
                    mBalanceText = mContext.getString(R.string.widget_balance_none);
                }

                rv.setInt(R.id.indicator_list_item_widget, "setBackgroundResource", R.color.secondary);
                rv.setTextViewText(R.id.lbl_list_item_widget_title, mContext.getString(R.string.widget_balance));
                rv.setTextViewText(R.id.lbl_list_item_widget_message, mBalanceText);
            } else if (position == mAnnouncementIndex) {
                if (mAnnouncementText == null || mAnnouncementText.length() == 0) {
                    mAnnouncementText = mContext.getString(R.string.widget_announcement_none);
                }

                rv.setInt(R.id.indicator_list_item_widget, "setBackgroundResource", R.color.primary);
                rv.setTextViewText(R.id.lbl_list_item_widget_title, mContext.getString(R.string.widget_announcement));
                rv.setTextViewText(R.id.lbl_list_item_widget_message, mAnnouncementText);
            } else if (position == mEventIndex) {
                String title;

                // With no event text, the title is left blank and the message shows the "none"
                // text.
                if (mEventText == null || mEventText.length() == 0) {
                    mEventText = mContext.getString(R.string.widget_event_none);
                    title = "";
                } else {
                    title = mContext.getString(R.string.widget_event);

                    // Adds the formatted date after the label, giving the label followed by "
                    // (date)".
                    if (mEventTitleText != null && mEventTitleText.trim().length() > 0) {
                        title += " (" + mEventTitleText + ")";
                    }
                }

                rv.setInt(R.id.indicator_list_item_widget, "setBackgroundResource", R.color.tertiary);
                rv.setTextViewText(R.id.lbl_list_item_widget_title, title);
                rv.setTextViewText(R.id.lbl_list_item_widget_message, mEventText);
            }

            // Return the remote views object.
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when
            // getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the list_item_widget layout, so there is one view type.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as a stable id because, for a given count, each position always
            // holds the same row.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
