/*
 * Robolectric tests of app features outside the ordinary screens: the home-screen widget
 * refreshing by itself, how the widget's password is stored, push token registration and push
 * display, announcement pop-ups leading to a request rating or a property review, feedback after a
 * low rating, the profile photo kept in the local database, and search suggestions. All tests
 * share a portal fake started once per class; most sign in first and then check the result either
 * in the portal's rows or log, or in the views and dialogs the app shows. Results from started
 * activities are handed back by hand with receiveResult, the way a finished activity would return
 * them. The helpers at the end render the widget's rows through its RemoteViews factory, collect
 * views of one type under a root, and clear WidgetProvider's static state by reflection.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessagingService;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.SearchSuggestionProvider;
import com.evremex.systems.rentcafe.resident.thompson.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import portal.Portal;
import portal.Row;

/** The widget, push messages, feedback, the profile photo and search suggestions. */
@RunWith(RobolectricTestRunner.class)
public class FrameServicesTest {

    /**
     * Set by up() and used by every test and helper; tests read its rows and its request log.
     */
    private static Portal portal;

    /**
     * Runs once before any test of the class, so all tests and their data share this portal fake.
     */
    @BeforeClass
    public static void up() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        // Stops the shared portal after the last test of the class.
        TestSupport.stopPortal();
    }

    @Test
    public void theWidgetLoadsBalanceAnnouncementAndEventByItself() throws Exception {
        // the property's first announcement and its next event (community rows of data.txt, day 2 from today)
        LocalDate eventDay = LocalDate.now().plusDays(2);
        // Signing in stores the credentials the widget uses; the home screen is then finished so
        // the widget refresh below runs with no home screen open.
        TestSupport.signIn().finish();

        // later, with the app closed, the widget refreshes on its own from the stored sign-in
        resetWidgetState();
        // The application context is used because the widget and its rows live outside any
        // activity.
        Context context = ApplicationProvider.getApplicationContext();
        // Creating the widget with its provider class and layout triggers the provider's update,
        // which starts the widget's own fetch.
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget);
        // The portal log shows the fetch was sent; the rows are filled later, so a second wait
        // follows.
        waitFor("the widget fetch", () -> portal.log.stream().anyMatch(r -> r.type.equals("GetWidgetInfo")));
        // The balance is formatted with the app's USD currency formatter, so the comparison uses
        // the same text the widget shows.
        String balance = Formatter.getCurrencyFormatter("USD").format(FrameHomeTest.balanceOf(portal, "501"));
        // rows() renders the rows again on each poll; the wait ends when the first row's message
        // equals the balance.
        waitFor("the widget rows", () -> rows(context).get(0)[1].equals(balance));

        List<String[]> rows = rows(context);
        // Three rows in this order: balance, the first announcement, and the next event.
        assertEquals(3, rows.size());
        assertEquals(context.getString(R.string.widget_balance), rows.get(0)[0]);
        assertEquals("Water shut-off on Friday", rows.get(1)[1]);
        assertEquals("Summer barbecue by the pool", rows.get(2)[1]);
        // The event row's title must contain the event's day of month, for example "14" when the
        // event falls on the 14th.
        assertTrue(rows.get(2)[0], rows.get(2)[0].contains(String.valueOf(eventDay.getDayOfMonth())));
    }

    @Test
    public void theWidgetKeepsNoPlainPassword() {
        TestSupport.signIn().finish();
        Context context = ApplicationProvider.getApplicationContext();
        // The widget password is read from the app's preferences file in mode 0, private to the
        // app; the empty default makes a missing value fail the next check.
        String stored = context.getSharedPreferences(context.getString(R.string.pref_key), 0)
                .getString(context.getString(R.string.pref_key_password_widget), "");
        assertFalse(stored.isEmpty());
        // The stored value must not contain the plain password; the value itself is not checked
        // beyond that.
        assertFalse(stored.contains(TestSupport.ANNA_PASSWORD));
    }

    @Test
    public void aPushMessageIsShownAndTheTokenIsRegistered() {
        HomeActivity home = TestSupport.signIn();
        // create() runs the service's onCreate, so its callbacks can be called directly below.
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();

        // a new device token goes to the portal for the signed-in user
        service.onNewToken("device-token-1");
        // onNewToken's registration is checked right away, without a wait; a null here means no
        // portal row has that token.
        Row token = portal.find("pushToken", "token", "device-token-1");
        assertNotNull(token);
        // The token is tied to user 1, the signed-in resident.
        assertEquals("1", token.s("userId"));

        // a message for Anna reaches the screen on top (here as a notification: the app is not the top task)
        Bundle payload = new Bundle();
        // The gcm.n.* keys form the message's notification part as RemoteMessage reads it;
        // category and pmuserexresxrefid are plain data keys, and 501 is the signed-in resident's
        // profile.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Package");
        payload.putString("gcm.n.body", "A package is waiting at the front desk.");
        payload.putString("category", "property");
        payload.putString("pmuserexresxrefid", "501");
        service.onMessageReceived(new RemoteMessage(payload));
        idleFor(100);
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification shows, with the body from the payload as its content text.
        assertEquals(1, shown.size());
        assertEquals("A package is waiting at the front desk.", shadowOf(shown.get(0)).getContentText().toString());

        // a message for another resident is not shown
        payload.putString("pmuserexresxrefid", "502");
        // The same bundle is sent again with only the profile id changed to 502, so the id alone
        // decides whether it shows.
        service.onMessageReceived(new RemoteMessage(payload));
        idleFor(100);
        // Still one notification: the message for 502 added nothing.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void theAnnouncementPopupLeadsToRatingTheFinishedRequest() {
        // Anna has a finished, unrated request (4001): after sign-in the announcements pop up
        HomeActivity home = TestSupport.signIn();
        // The first BlankActivity started after sign-in must be the pop-up; its fragment class
        // name is carried in the bundle_key_start_with_fragment_name extra.
        Intent popupIntent = TestSupport.nextStarted(home, com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity.class);
        assertEquals(com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementPopupFragment.class.getCanonicalName(),
                popupIntent.getStringExtra("bundle_key_start_with_fragment_name"));
        com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity popup =
                Robolectric.buildActivity(com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity.class, popupIntent).setup().get();
        TestSupport.waitForFragment(popup, R.id.container_activity_blank_content,
                com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementPopupFragment.class);
        androidx.viewpager.widget.ViewPager pages = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        // Both an adapter with pages and a visible Learn more button are needed before the click
        // is meaningful.
        waitFor("the rating announcement", () -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0
                && popup.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more).getVisibility() == View.VISIBLE);

        // "Learn more" on the rating announcement hands the rating to the home screen
        TestSupport.click(popup, R.id.btn_fragment_property_announcement_popup_learn_more);
        // The click finishes the pop-up and leaves its answer as the activity result.
        assertTrue(popup.isFinishing());
        Intent answer = shadowOf(popup).getResultIntent();
        assertEquals("WoRating", answer.getStringExtra("bundle_key_announcement_type"));
        // Robolectric does not pass the result between separately built activities, so it is
        // handed to the home screen by hand.
        shadowOf(home).receiveResult(popupIntent, shadowOf(popup).getResultCode(), answer);
        idleFor(50);

        // the rating dialog names the request; four stars go to the portal
        android.app.AlertDialog rating = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first TextView under the dialog's custom view holds the request's description.
        TextView text = FrameHomeTest.find(rating.getWindow().getDecorView().findViewById(android.R.id.custom), TextView.class);
        assertTrue(text.getText().toString(), text.getText().toString().contains("The kitchen faucet drips."));
        // The star row is the second child of the text's parent; child 3 is the fourth star, which
        // gives the rating of 4 awaited below.
        android.widget.LinearLayout stars = (android.widget.LinearLayout) ((android.view.ViewGroup) text.getParent()).getChildAt(1);
        stars.getChildAt(3).performClick();
        rating.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The rating is saved in the background, so the test waits for request 4001's tenantRating
        // to become 4.
        waitFor("the rating", () -> portal.find("wo", "id", "4001").i("tenantRating") == 4);
    }

    @Test
    public void theAnnouncementPopupLeadsToReviewingTheProperty() {
        // only the general (not white-labelled) build adds the review to the pop-ups; Anna may review
        int company = com.evremex.systems.rentcafe.resident.thompson.utils.Common.getWhiteLabelCompany();
        // Company 0 selects the general build, in which the review is added to the pop-ups; the
        // old value is put back in finally.
        com.evremex.systems.rentcafe.resident.thompson.utils.Common.setWhiteLabelCompany(0);
        try {
            HomeActivity home = TestSupport.signIn();
            Intent popupIntent = TestSupport.nextStarted(home, com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity.class);
            com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity popup =
                    Robolectric.buildActivity(com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity.class, popupIntent).setup().get();
            TestSupport.waitForFragment(popup, R.id.container_activity_blank_content,
                    com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementPopupFragment.class);
            TextView action = popup.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more);
            waitFor("the review announcement", () -> action.getVisibility() == View.VISIBLE);
            // The button shows the review title in upper case, which is how this announcement is
            // recognised.
            assertEquals(home.getString(R.string.property_review_title).toUpperCase(), action.getText().toString());

            // the review button hands the review to the home screen
            action.performClick();
            Intent answer = shadowOf(popup).getResultIntent();
            assertEquals("PropertyReview", answer.getStringExtra("bundle_key_announcement_type"));
            // The pop-up's result is handed back by hand, as in the rating test.
            shadowOf(home).receiveResult(popupIntent, shadowOf(popup).getResultCode(), answer);
            idleFor(50);

            // five stars for the first category (Staff), then the review itself
            android.app.AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
            String five = home.getString(R.string.property_review_five_star);
            // The five-star image is found by its content description; findFirst picks the first
            // one in layout order, which belongs to the first category.
            views(categories.getWindow().getDecorView(), android.widget.ImageView.class).stream()
                    .filter(v -> five.equals(String.valueOf(v.getContentDescription()))).findFirst().get().performClick();
            categories.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(50);
            android.app.AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
            // A different dialog instance shows that the category dialog's positive button opened
            // the review form.
            assertTrue(review != categories);
            // Fields are taken in layout order: index 0 is the title, as the saved title check
            // confirms, and index 3 takes the review text.
            List<FormEditText> fields = views(review.getWindow().getDecorView(), FormEditText.class);
            fields.get(0).getEditText().setText("Friendly staff");
            fields.get(3).getEditText().setText("Repairs are quick and the office is kind.");
            review.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

            // The review is saved in the background; the test waits for any review row of profile
            // 501.
            waitFor("the saved review", () -> portal.find("review", "profileId", "501") != null);
            Row saved = portal.find("review", "profileId", "501");
            assertEquals("Friendly staff", saved.s("title"));
            assertEquals("5", saved.s("rating:Staff"));
            // The review carries the resident's username as its email.
            assertEquals(TestSupport.ANNA, saved.s("email"));
        } finally {
            com.evremex.systems.rentcafe.resident.thompson.utils.Common.setWhiteLabelCompany(company);
        }
    }

    @Test
    public void aLowRatingLeadsToFeedbackThatReachesTheOffice() {
        HomeActivity home = TestSupport.signIn();
        // the resident pays from the name card; the payment screen comes back successful and
        // the app asks whether the resident enjoys it
        TestSupport.click(home, R.id.btn_fragment_home_payment);
        // The payment button must start the one-time payment screen; its intent is needed to hand
        // back the result.
        Intent pay = TestSupport.nextStarted(home, com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeActivity.class);
        // A successful payment result is what makes the home screen ask whether the resident
        // enjoys the app.
        Intent result = new Intent().putExtra(HomeActivity.BUNDLE_KEY_SUCCESSFUL_PAYMENT, true);
        shadowOf(home).receiveResult(pay, Activity.RESULT_OK, result);
        idleFor(100);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        // The negative answer to the enjoyment question is the path that opens the feedback
        // dialog.
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(50);

        android.app.AlertDialog feedback = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText under the feedback dialog's decor view takes the message.
        EditText text = FrameHomeTest.find(feedback.getWindow().getDecorView(), EditText.class);
        text.setText("The lift is often out of order.");
        feedback.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Feedback is sent in the background, so the test waits until profile 501 has a feedback
        // row, then checks its text.
        waitFor("the feedback", () -> !portal.where("feedback", "profileId", "501").isEmpty());
        assertEquals("The lift is often out of order.", portal.where("feedback", "profileId", "501").get(0).s("message"));
    }

    @Test
    public void theProfilePhotoIsKeptInTheLocalDatabase() throws Exception {
        HomeActivity home = TestSupport.signIn();
        Application app = ApplicationProvider.getApplicationContext();
        // Granting the storage permission up front lets the album choice go straight to the picker
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // tap the photo, choose the album
        home.findViewById(R.id.img_fragment_home).performClick();
        idleFor(50);
        Dialog options = ShadowDialog.getLatestDialog();
        RecyclerView list = options.findViewById(R.id.recycler_dialog_drop_down_options);
        // The options list fills after the dialog shows, so the test waits for two rows; row 1 is
        // the album.
        waitFor("the options", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        // The album choice starts a chooser intent, which is the intent the result is returned
        // for.
        Intent pick = TestSupport.nextStarted(home, Intent.ACTION_CHOOSER);
        assertNotNull(pick);

        // the album hands back a picture
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The picture's size and colour are arbitrary; the PNG bytes only have to decode.
        picture.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these bytes for the content URI, so the app reads the
        // picture through the normal resolver.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The picked image comes back as the result intent's data URI, as a real picker would
        // return it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        ProfilePhotoTable table = new ProfilePhotoTable(app);
        // The table is opened and closed on each poll; the wait ends once a non-empty photo string
        // is stored under the resident's username.
        waitFor("the stored photo", () -> {
            table.open();
            String stored = table.getProfilePhoto(TestSupport.ANNA);
            table.close();
            return !stored.isEmpty();
        });
        // The initials label turns invisible once the photo shows on the name card.
        waitFor("the photo on the name card", () -> home.findViewById(R.id.lbl_fragment_home_initials).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void searchSuggestionsOfferPastSearchesAndPropertyNames() {
        Context context = ApplicationProvider.getApplicationContext();
        // Registering the provider under its authority lets the resolver query below reach it.
        Robolectric.setupContentProvider(SearchSuggestionProvider.class, SearchSuggestionProvider.AUTHORITY);
        // a search made while choosing a property is remembered
        Intent search = new Intent(context, com.evremex.systems.rentcafe.resident.thompson.views.RegistrationActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Maple Court");
        // A search intent with a query makes RegistrationActivity record "Maple Court" as a past
        // search.
        Robolectric.buildActivity(com.evremex.systems.rentcafe.resident.thompson.views.RegistrationActivity.class, search).setup();
        idleFor(200);

        // typing "Maple" in the search box asks the provider as the search view does
        Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query");
        List<String> offered = new ArrayList<>();
        // The result is read from the suggest_text_1 column, SearchManager's first text column;
        // try-with-resources closes the cursor even when an assert fails.
        try (Cursor c = context.getContentResolver().query(uri, null, " ?", new String[]{"Maple"}, null)) {
            assertNotNull(c);
            while (c.moveToNext())
                offered.add(c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
        }
        // Both a property name and the remembered search match "Maple", while a property without
        // that word is left out.
        assertTrue(offered.toString(), offered.contains("Maple Court Apartments"));
        assertTrue(offered.toString(), offered.contains("Maple Court"));
        assertFalse(offered.toString(), offered.contains("Birch Hill Residences"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Title and message of each widget row, as the widget's list shows them. */
    private static List<String[]> rows(Context context) {
        // The factory is built directly with an empty intent; onDataSetChanged loads its data
        // before getCount and getViewAt are used, as the widget host calls them.
        WidgetProvider.WidgetRemoteViewsFactory factory = new WidgetProvider.WidgetRemoteViewsFactory(context, new Intent());
        factory.onDataSetChanged();
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews rv = factory.getViewAt(i);
            // apply inflates each RemoteViews into a real view under a throwaway parent, so its
            // text can be read.
            View row = rv.apply(context, new FrameLayout(context));
            rows.add(new String[]{
                    ((TextView) row.findViewById(R.id.lbl_list_item_widget_title)).getText().toString(),
                    ((TextView) row.findViewById(R.id.lbl_list_item_widget_message)).getText().toString()});
        }
        return rows;
    }

    /** Every view of that type under root, in layout order. */
    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Pre-order depth-first: root comes before its children and children keep their order,
        // which is the layout order the review test's field indexes rely on.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root))
            out.add((T) root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((android.view.ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The widget's state lasts as long as the process; a new process starts without it. */
    private static void resetWidgetState() throws Exception {
        // The fields are static, so null is the receiver; a renamed field makes getDeclaredField
        // throw NoSuchFieldException and fails the widget test.
        for (String name : new String[]{"mHasUpdated", "mShowNeedsLogin", "mHidePaymentSection"}) {
            Field f = WidgetProvider.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // The three widget texts are cleared to null so the widget can't show values from an
        // earlier test.
        for (String name : new String[]{"mBalanceText", "mAnnouncementText", "mEventText"}) {
            Field f = WidgetProvider.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
