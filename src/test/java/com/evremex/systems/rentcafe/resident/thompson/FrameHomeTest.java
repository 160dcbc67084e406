package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CustomPageFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import portal.Portal;
import portal.Row;

/** The home screen, its tiles and the drawer, from sign-in. */
@RunWith(RobolectricTestRunner.class)
public class FrameHomeTest {

    private static Portal portal;

    @BeforeClass
    public static void up() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopPortal();
    }

    @Test
    public void homeShowsTheBalanceAndTheTilesOfTheMenuSet() {
        HomeActivity home = TestSupport.signIn();

        // the name card shows the balance the portal holds for Anna
        TextView balance = home.findViewById(R.id.lbl_fragment_home_balance);
        waitFor("the balance", () -> balance.getVisibility() == View.VISIBLE && balance.getText().length() > 0);
        assertEquals(Formatter.getCurrencyFormatter("USD").format(balanceOf(portal, "501")), balance.getText().toString());
        assertEquals("Anna", ((TextView) home.findViewById(R.id.lbl_fragment_home_name)).getText().toString().split(" ")[0]);

        // the tiles are the menu items marked as tiles in the property's menu set
        Map<String, View> tiles = tiles(home);
        assertTrue(tiles.keySet().toString(), tiles.containsKey("Announcements"));
        assertTrue(tiles.keySet().toString(), tiles.containsKey("Events"));
        assertTrue(tiles.keySet().toString(), tiles.containsKey("Pet policy"));
        assertFalse("not a tile", tiles.containsKey("Recent activity"));

        // a tile opens its screen with the signed-in profile
        tiles.get("Announcements").performClick();
        Intent opened = TestSupport.nextStarted(home, BlankActivity.class);
        assertEquals(PropertyAnnouncementFragment.class.getCanonicalName(), opened.getStringExtra("bundle_key_start_with_fragment_name"));
        assertTrue(opened.hasExtra("bundle_key_selected_profile"));
        assertTrue(opened.hasExtra("bundle_key_selected_resident"));
    }

    @Test
    public void aCommunityWithoutOnlinePaymentsDoesNotLeaveTheBalanceLoading() {
        // Maple Court is not set up for online payments: the portal says so when asked for the payment settings
        Row config = portal.find("payConfig", "propertyId", "10");
        config.set("OnlinePayments", "false");
        try {
            HomeActivity home = TestSupport.signIn();
            waitFor("the payment settings", () -> home.getResidentProfile().isPaymentInfoTaskCompleted());
            // the name card stops its spinner and shows the balance label ("--": no payment settings)
            assertEquals(View.GONE, home.findViewById(R.id.img_fragment_home_balance_spinner).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.lbl_fragment_home_balance).getVisibility());
        } finally {
            config.remove("OnlinePayments");
        }
    }

    @Test
    public void theDrawerOpensEachFeatureItLists() {
        // a device with a fingerprint sensor, so the biometric sign-in is offered too
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.hardware.fingerprint.FingerprintManager.class)))
                .setIsHardwareDetected(true);
        HomeActivity home = TestSupport.signIn();
        CustomNavigationView nav = home.findViewById(R.id.cnv_activity_home_nav_view);
        // the sections of the menu set in order, then the resident services and the add-ons page
        List<String> sections = List.of("Payments", "Community", "Maintenance", "More", "Settings", "Concierge", "Check deposit",
                "Lease", "Smart home", "My documents", "Sign documents", "Inspections", "Parking", "Power", "Home internet",
                "Resident services", home.getString(R.string.menu_add_on));
        // entries that wait for the payment and inspection settings are there once the drawer is rebuilt with them
        waitFor("the whole drawer", () -> find(nav, ExpandableListView.class).getExpandableListAdapter().getGroupCount() == sections.size());
        ExpandableListView list = find(nav, ExpandableListView.class);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        List<String> groups = new ArrayList<>();
        Map<String, Intent> opened = new LinkedHashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add(title(adapter.getGroupView(g, false, null, list)));
            if (adapter.getChildrenCount(g) == 0) {
                // a leaf entry opens directly
                list.performItemClick(new View(home), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                opened.put(groups.get(g), started(home));
                continue;
            }
            list.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                String name = title(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list));
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                list.performItemClick(new View(home), flat, c);
                opened.put(name, started(home));
            }
        }
        assertEquals(sections, groups);
        // every entry of the seeded menu set is there and opens its screen;
        // the review asks for the ratings in a dialog
        for (Row m : portal.where("menuItem", "propertyId", "10"))
            if (portal.where("menuItem", "parent", m.s("hmy")).isEmpty())
                assertTrue(m.s("caption") + " is not in the drawer", opened.containsKey(m.s("caption")));
        for (Map.Entry<String, Intent> e : opened.entrySet())
            if (!e.getKey().equals("Review the property"))
                assertNotNull(e.getKey() + " opens nothing", e.getValue());

        assertEquals(PropertyAnnouncementFragment.class.getCanonicalName(),
                opened.get("Announcements").getStringExtra("bundle_key_start_with_fragment_name"));
        assertEquals(CommonActivity.class.getName(), opened.get("Request history").getComponent().getClassName());
        Intent pool = opened.get("Pool hours");
        assertEquals(CustomPageFragment.class.getCanonicalName(), pool.getStringExtra("bundle_key_start_with_fragment_name"));
        CustomPage page = (CustomPage) pool.getBundleExtra("bundle_key_start_fragment_with_args").getSerializable("custom_page_detail");
        assertEquals(portal.base() + "/page/pool-hours", page.getUrl());
    }

    @Test
    public void theResidentServicesOfTheProfileOpenTheirPages() throws Exception {
        HomeActivity home = TestSupport.signIn();
        // a service of the services section and one of its own: each opens its page outside the app
        Intent moving = TestSupport.drawer(home, "Moving help");
        assertEquals(Intent.ACTION_VIEW, moving.getAction());
        assertEquals(portal.base() + "/page/services/moving", moving.getDataString());
        Intent internet = TestSupport.drawer(home, "Home internet");
        assertEquals(Intent.ACTION_VIEW, internet.getAction());
        assertEquals(portal.base() + "/page/services/internet", internet.getDataString());
        try (java.io.InputStream page = new java.net.URL(moving.getDataString()).openStream()) {
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Book movers"));
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The activity the last drawer click started (null when none). */
    private static Intent started(HomeActivity home) {
        idleFor(50);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Balance = what is left to pay on the profile's charges less money paid ahead. */
    static double balanceOf(Portal portal, String profileId) {
        double sum = 0;
        for (Row c : portal.where("charge", "profileId", profileId))
            sum += Math.max(0, Math.round((c.d("amount") - c.d("paid")) * 100) / 100.0);
        for (Row p : portal.where("payment", "profileId", profileId))
            sum -= p.d("prepay");
        return Math.round(sum * 100) / 100.0;
    }

    /** The home tiles by their caption. */
    static Map<String, View> tiles(HomeActivity home) {
        RecyclerView grid = home.findViewById(R.id.grid_fragment_home_tile_grid);
        waitFor("the tiles", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // every tile of the grid, as the grid binds it when scrolled into view
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        Map<String, View> tiles = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView header = holder.itemView.findViewById(R.id.view_grid_tile_item_header);
            if (header != null)
                tiles.put(header.getText().toString(), holder.itemView);
        }
        return tiles;
    }

    private static String title(View row) {
        TextView t = find(row, TextView.class);
        return t == null ? "" : t.getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
