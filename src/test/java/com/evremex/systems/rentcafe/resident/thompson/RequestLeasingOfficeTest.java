/*
 * Robolectric tests of leasing-office requests reached from the Lease menu of a signed-in
 * resident. A request is created through the same new-request form the maintenance tests use, and
 * the history list is judged loaded when its adapter count equals the number of portal "wo" rows
 * of kind LeaseOffice for profile 501. Changes to portal flags, rows or handlers are undone in
 * finally blocks, the last test by restarting the portal.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestListFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestNewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import portal.Portal;
import portal.Row;

/** Leasing-office requests: create one from the Lease menu, then find it in the office request history. */
@RunWith(RobolectricTestRunner.class)
public class RequestLeasingOfficeTest extends RequestsBaseTest {

    /**
     * The common activity's content container, where the current request fragment is looked up.
     */
    private static final int CONTENT = R.id.container_activity_common_content;

    /**
     * Counts the portal's office requests for profile 501 on every call, so waits compare the list
     * with the server's current state; for example three LeaseOffice rows and one Maintenance row
     * give 3.
     */
    private static int officeRequests() {
        int n = 0;
        for (Row wo : portal.where("wo", "profileId", "501"))
            if (wo.s("kind").equals("LeaseOffice"))
                n++;
        return n;
    }

    @Test
    public void theAddButtonOfTheOfficeListOpensTheOfficeRequestForm() {
        // The recommendation steps are for maintenance requests only.
        flag("501", "IsUsingVirtuosoForWo", "true");
        try {
            CommonActivity history = openMenu(signInAnna(), "menu_lease_requestHistory", CommonActivity.class);
            RequestListFragment list = waitForScreen(history, CONTENT, RequestListFragment.class);
            // The list's view is null until the fragment is created; a matching item count means
            // the office requests have loaded.
            waitFor("the office requests", () -> list.getView() != null
                    && adapter(list.getView(), R.id.list_fragment_maintenance_view).getItemCount() == officeRequests());
            // The bottom menu bar's action button is the add button of this list.
            history.getBottomMenuBar().getActionButton().performClick();
            idle();
            RequestNewFragment form = waitForScreen(history, CONTENT, RequestNewFragment.class);
            // The form's type argument is spelled "LeasingOffice", while portal rows use the kind
            // "LeaseOffice".
            assertEquals("LeasingOffice", form.getArguments().getString("argument_fragment_type"));
        } finally {
            flag("501", "IsUsingVirtuosoForWo", "false");
        }
    }

    @Test
    public void createsAndListsALeasingOfficeRequest() {
        HomeActivity home = signInAnna();
        CommonActivity a = openMenu(home, "menu_lease_newRequest", CommonActivity.class);
        // Reuses the maintenance test's wait for the form's look-up lists.
        View form = RequestMaintenanceTest.newRequestForm(a);
        // The look-up lists were asked for with the office type, which is how the form gets office
        // categories such as "Parking".
        assertEquals("LeaseOffice", RequestMaintenanceTest.last("GetWOLookUpList").get("LookUpType"));
        choose(form, R.id.dd_fragment_maintenance_request_category, "Parking");
        type(form, R.id.txt_fragment_maintenance_request_problem_description, "May I get a second parking sticker?");
        // Taken just before submitting, so the wait below sees exactly one new office request.
        int before = officeRequests();
        click(form, R.id.btn_fragment_maintenance_request_submit);
        waitFor("the office request", () -> officeRequests() == before + 1);
        List<Row> all = portal.where("wo", "profileId", "501");
        // The last row of the where result is taken as the request just created.
        Row wo = all.get(all.size() - 1);
        assertEquals("LeaseOffice", wo.s("kind"));
        assertEquals("Parking", wo.s("category"));
        assertEquals("May I get a second parking sticker?", wo.s("fullDesc"));

        CommonActivity history = openMenu(home, "menu_lease_requestHistory", CommonActivity.class);
        RequestListFragment list = waitForScreen(history, CONTENT, RequestListFragment.class);
        waitFor("the office requests", () -> list.getView() != null
                && adapter(list.getView(), R.id.list_fragment_maintenance_view).getItemCount() == officeRequests());
    }

    @Test
    public void aFailedReloadOfTheOfficeListLeavesNoOldRowsShowing() {
        // A property without an office narrative: the bottom bar keeps its height through the reload.
        portal.find("woLookup", "kind", "LeaseOffice").set("narrative", "");
        try {
            CommonActivity history = openMenu(signInAnna(), "menu_lease_requestHistory", CommonActivity.class);
            RequestListFragment list = waitForScreen(history, CONTENT, RequestListFragment.class);
            RecyclerView rows = (RecyclerView) view(list.getView(), R.id.list_fragment_maintenance_view);
            // getChildCount counts the rows laid out on screen, which must equal the office
            // requests before the reload is made to fail.
            waitFor("the office rows", () -> rows.getChildCount() == officeRequests());
            // From here on every GetLeasingOfficeRequests answer fails, so the pull-to-refresh
            // below reloads into an error.
            portal.on("GetLeasingOfficeRequests", r -> {
                throw new Portal.Fail("The office requests cannot be read now.", 300);
            });
            SwipeRefreshLayout pull = (SwipeRefreshLayout) view(list.getView(), R.id.refresh_fragment_maintenance_view_container);
            PaymentBaseTest.pullToRefresh(pull);
            // The refresh spinner stopping marks the end of the failed reload; the short idle then
            // lets the list's views settle before checking them.
            waitFor("the failed reload", () -> !pull.isRefreshing());
            TestSupport.idleFor(100);
            // Passes if the list is hidden or has no rows.
            assertTrue("the old rows still show", rows.getVisibility() != View.VISIBLE || rows.getChildCount() == 0);
        } finally {
            // The portal is restarted whatever the outcome, after the failing handler and the
            // emptied narrative.
            stopPortal();
            startPortal();
        }
    }
}
