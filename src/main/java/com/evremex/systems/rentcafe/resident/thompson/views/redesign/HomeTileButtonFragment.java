/*
 * Builds the home screen's tile area: an optional banner, an optional rebook section and a
 * two-column RecyclerView grid of navigation tiles. onCreateView reads the resident profile, wires
 * the banner and rebook clicks, and fills the grid from getGridLinks. OnEvent later takes tile
 * data or custom pages pushed by HomeActivity and rebuilds the adapter each time. Each tile is a
 * GridLink, and every tap goes through navToLink, which opens a contact picker, a review dialog, a
 * raw intent (possibly behind a third-party warning) or an activity with the profile attached.
 * Calling a contact may need the CALL_PHONE permission, so the number is held in a field across
 * the request and dialled from onRequestPermissionsResult.
 */
package com.evremex.systems.rentcafe.resident.thompson.views.redesign;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.thompson.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentService;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyContactUsEmailComposeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyEventsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives menu, custom-page and payment events from HomeActivity through OnEvent and turns them
 * into a grid of tiles.
 */
public class HomeTileButtonFragment extends Fragment implements HomeActivity.HomeActivityListener
{
    public static final String FRAGMENT_NAME = "fragment_home_tile_button";

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
     * must use this same value.
     */
    private static final int                      PERMISSION_REQUEST_CODE_CALL_PHONE = 0;
    /**
     * Set in onCreateView; OnEvent returns early while it is still null, so events that arrive
     * before the view exists are dropped.
     */
    private RecyclerView                          mRecycler;
    /**
     * Menu items that drive the grid; it starts empty, so getGridLinks falls back to the default
     * tile set until OnEvent supplies data.
     */
    private ArrayList<MenuItemData>               mTileData                          = new ArrayList<>();
    /**
     * Pages used to resolve CustomPage and ItemOfInterest tiles by object pointer; every OnEvent
     * rebuild reads the current list, so whichever of tiles or pages arrives second refreshes the
     * grid with both.
     */
    private ArrayList<CustomPage>                 mCustomPages                       = new ArrayList<>();
    /**
     * Holds the chosen contact's number while the permission request is pending, because the grant
     * arrives in a separate callback.
     */
    private String                                mPhoneNumberToCall;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public HomeTileButtonFragment()
    {
    }

    /**
     * Replaces the list reference; callers must rebuild the adapter afterwards for the change to
     * show.
     */
    private void setCustomPages(ArrayList<CustomPage> customPages)
    {
        mCustomPages = customPages;
    }

    /**
     * A null list is accepted here; getGridLinks then treats it like an empty one and, for
     * accounts without limited access, returns the default tiles.
     */
    private void setTileData(ArrayList<MenuItemData> tileData)
    {
        mTileData = tileData;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout's root must be a LinearLayout or this cast fails.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_home_tile_button, container, false);

        // The banner and rebook sections below check this for null before reading it.
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Banner
        ImageView rsImpactBannerView = rootView.findViewById(R.id.img_fragment_home_tile_rs_power_banner);
        // The banner shows only when the profile asks for it and supplies a non-empty URL;
        // otherwise it is GONE so it takes no space.
        if (residentProfile != null
                && residentProfile.showRsPowerBanner()
                && residentProfile.getRsPowerUrl() != null
                && !residentProfile.getRsPowerUrl().isEmpty())
        {
            rsImpactBannerView.setVisibility(View.VISIBLE);
            // The click builds a GridLink with BlankActivity as its class, so navToLink takes its
            // activity-class branch, adds the profile and starts with request code 0 because no
            // result-code key is present.
            rsImpactBannerView.setOnClickListener(view -> {

                final String title = getString(R.string.menu_rs_power);

                //region WebView Page

                Bundle args = new Bundle();
                // This inner bundle holds the web page settings and is nested inside the activity
                // extras built below.
                args.putString("bundle_key_url", residentProfile.getRsPowerUrl());
                args.putString("bundle_key_title", getString(R.string.menu_rs_power));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                Bundle extras = new Bundle();
                // Names the fragment for BlankActivity to start, as a class name string, with the
                // web settings passed along under the next key.
                extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                extras.putParcelable("bundle_key_start_fragment_with_args", args);
                extras.putString("bundle_key_fragment_title", getString(R.string.menu_rs_power));

                // The title is translated before use as the header; the icon is null because the
                // banner is not drawn as a grid tile.
                GridLink link = new GridLink(Translator.translateContent(getActivity(), title), null, BlankActivity.class, extras, getString(R.string.acc_id_menu_rs_power));

                //endregion

                navToLink(link);
            });
        }
        else
        {
            // GONE rather than INVISIBLE so the empty banner leaves no gap above the grid.
            rsImpactBannerView.setVisibility(View.GONE);
        }

        // Rebook section
        RelativeLayout rebookSectionView = rootView.findViewById(R.id.section_fragment_home_tile_rebook);
        // The section appears only when the narrative and both accept and decline URLs are all
        // non-empty.
        if (residentProfile != null
                && residentProfile.getRebookNarrative() != null
                && !residentProfile.getRebookNarrative().isEmpty()
                && residentProfile.getRebookAcceptPageUrl() != null
                && !residentProfile.getRebookAcceptPageUrl().isEmpty()
                && residentProfile.getRebookDeclinePageUrl() != null
                && !residentProfile.getRebookDeclinePageUrl().isEmpty())
        {
            final TextView textViewView = rootView.findViewById(R.id.lbl_fragment_home_tile_rebook);
            final Button acceptButtonView = rootView.findViewById(R.id.btn_fragment_home_tile_rebook);

            // The section is made visible before the optional image is decided, so text and button
            // show even without a picture.
            rebookSectionView.setVisibility(View.VISIBLE);

            final ImageView imageViewView = rootView.findViewById(R.id.img_fragment_home_tile_rebook);
            // The overlay darkens the image so the light text stays readable; it stays hidden
            // until an image has loaded.
            final View     overlayView   = rootView.findViewById(R.id.view_fragment_home_tile_rebook_overlay);

            // The image is optional; without a URL both the image and its overlay are hidden and
            // the text sits on the section's own background.
            if (residentProfile.getRebookImageUrl() != null
                    && !residentProfile.getRebookImageUrl().isEmpty())
            {
                imageViewView.setVisibility(View.VISIBLE);

                // Loads the image from the URL into imageViewView; the listener below runs once
                // loading finishes.
                Common.FetchImageFromUrlTask fetchImageFromUrlTask;
                fetchImageFromUrlTask = new Common.FetchImageFromUrlTask(residentProfile.getRebookImageUrl(), imageViewView);
                fetchImageFromUrlTask.setCheckImageViewValidityUsingProperty(false);
                fetchImageFromUrlTask.setPlaceholderImage(false);
                fetchImageFromUrlTask.setImageLoadingListener(() -> {

                    // The overlay is shown only after a picture exists, at 75% opacity on a dark
                    // colour.
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.setBackgroundColor(getResources().getColor(R.color.background_dark_clickable));
                    overlayView.setAlpha(0.75f);

                    // Order matters: the overlay is raised above the image first, then text and
                    // button above the overlay; raising the overlay last would hide the text and
                    // button.
                    overlayView.bringToFront();
                    textViewView.bringToFront();
                    acceptButtonView.bringToFront();
                });
                // Nothing loads until execute is called, after the listener is attached.
                fetchImageFromUrlTask.execute();
            }
            else
            {
                imageViewView.setVisibility(View.GONE);
                overlayView.setVisibility(View.GONE);
            }

            // Image tags are removed before HTML rendering, so "Renew <img src=x> today" becomes
            // "Renew  today" and no inline image is drawn.
            textViewView.setText(HtmlCompat.fromHtml(residentProfile.getRebookNarrative().replaceAll("<img[^>]*>", ""), HtmlCompat.FROM_HTML_MODE_LEGACY));
            textViewView.setTextColor(getResources().getColor(R.color.c_light_x2));

            // mutate gives this button its own drawable, so the SRC_IN tint does not spread to
            // other views sharing the same background resource.
            acceptButtonView.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            // The label follows the same isShowRebookContactUs test as the click handler, so the
            // text always matches the action taken.
            acceptButtonView.setText(getString(residentProfile.isShowRebookContactUs() ? R.string.menu_contact_us : R.string.more_info));
            acceptButtonView.setOnClickListener(view -> {

                if (residentProfile.isShowRebookContactUs())
                {
                    // navToLink recognises this link by comparing its header with the
                    // menu_contact_us string, and needs a non-null activity class, which
                    // BlankActivity provides.
                    navToLink(new HomeTileButtonFragment.GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)), null, BlankActivity.class, null, getString(R.string.acc_id_home_contact_us)));
                }
                else
                {
                    // Otherwise the accept page opens in a WebView hosted by BlankActivity, built
                    // the same way as the banner link.
                    final String title = getString(R.string.rebook_title);

                    //region WebView Page

                    Bundle args = new Bundle();
                    args.putString("bundle_key_url", residentProfile.getRebookAcceptPageUrl());
                    args.putString("bundle_key_title", title);
                    args.putBoolean("bundle_key_can_go_back", true);
                    args.putBoolean("bundle_key_show_cancel", false);

                    Bundle extras = new Bundle();
                    extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                    extras.putParcelable("bundle_key_start_fragment_with_args", args);
                    extras.putString("bundle_key_fragment_title", title);

                    GridLink link = new GridLink(Translator.translateContent(getActivity(), title), null, BlankActivity.class, extras, getString(R.string.acc_id_menu_rebook));

                    //endregion

                    navToLink(link);
                }
            });
        }
        else
        {
            rebookSectionView.setVisibility(View.GONE);
        }

        // RecyclerView
        mRecycler = rootView.findViewById(R.id.grid_fragment_home_tile_grid);
        // Two columns; the default tile set is padded to an even count so its last row is full.
        mRecycler.setLayoutManager(new GridLayoutManager(this.getActivity().getBaseContext(), 2));
        // The first build uses whatever mTileData holds now, normally empty, so the grid starts
        // with defaults or, for limited access, the account's services.
        TileGridAdapter adapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
        mRecycler.setAdapter(adapter);

        // disable scrolling at the RecyclerView level
        mRecycler.setNestedScrollingEnabled(false);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The super call keeps the base Fragment handling before this fragment's own code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            //region PERMISSION_REQUEST_CODE_CALL_PHONE

            case PERMISSION_REQUEST_CODE_CALL_PHONE:

                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Dials the number saved just before the permission request.
                    onHasCallPhonePermission(mPhoneNumberToCall);
                }
                break;

            //endregion
        }
    }

    /**
     * Three paths: limited-access accounts get one tile per resident service, a non-empty menu
     * list gets its resolved items plus contact us, and anything else falls back to the default
     * set. Items whose lookup returns null are skipped, and only the default set is padded to an
     * even count.
     */
    private ArrayList<GridLink> getGridLinks(final ArrayList<MenuItemData> tileData)
    {
        final ArrayList<GridLink>  gridLinks = new ArrayList<>();
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Limited access wins over any menu data, so tileData is ignored for these accounts.
        if (residentProfile.hasLimitedAccess())
        {
            // Default to the residents services for this account
            for (ResidentService residentService : residentProfile.getServices())
            {
                // Each service is turned into a link through CustomNavigationView; services with
                // no link produce no tile.
                CustomNavigationView.GridLink gridLink = CustomNavigationView.GetCustomPageLinkForRSService(getContext(), residentService, "");
                if (gridLink != null)
                {
                    // Add the grid link to the list
                    gridLinks.add(new GridLink(gridLink));
                }
            }
        }
        else if (getActivity() != null && tileData != null && !tileData.isEmpty())
        {
            for (MenuItemData item : tileData)
            {
                // CustomPage and ItemOfInterest items both resolve through the custom page list by
                // object pointer; item types other than these and Standard produce no tile.
                if (item.getType() == MenuItemData.MenuItemType.CustomPage || item.getType() == MenuItemData.MenuItemType.ItemOfInterest)
                {
                    CustomNavigationView.GridLink gridLink = CustomNavigationView.GetCustomPageLinkForId(getContext(), mCustomPages, item.getObjectPointer(), item.getIcon(), item.getCaption());
                    if (gridLink != null)
                    {
                        // Add the grid link to the list
                        gridLinks.add(new GridLink(gridLink));
                    }
                }
                else if (item.getType() == MenuItemData.MenuItemType.Standard)
                {
                    // Standard items are resolved from the item and the profile; a null result
                    // drops the tile.
                    CustomNavigationView.GridLink gridLink = CustomNavigationView.GetLinkForKey(getActivity(), residentProfile, item, true);
                    if (gridLink != null)
                    {
                        // Add the grid link to the list
                        gridLinks.add(new GridLink(gridLink));
                    }
                }
            }

            // Don't show call if they're a student housing guarantor
            if (!residentProfile.isStudentGuarantor())
            {
                // Contact us is always appended last for non-guarantors, with null extras, because
                // navToLink handles it by header rather than by its bundle.
                gridLinks.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)), ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone_call), BlankActivity.class, null, getString(R.string.acc_id_home_contact_us)));
            }
        }
        else
        {
            // A null or empty list, or a detached fragment, uses the default tiles.
            return getGridLinks();
        }

        return gridLinks;
    }

    /**
     * Builds the default tiles in fixed order: maintenance, concierge, smart home or bulletin
     * board, events, announcements and contact us, each behind a profile flag. The result is
     * padded with blank tiles: none becomes four, and for example five becomes six.
     */
    private ArrayList<GridLink> getGridLinks()
    {
        final ArrayList<GridLink> gridLinks = new ArrayList<>();

        // Returns an empty, unpadded list when detached, since every step below needs the
        // activity.
        if (getActivity() == null)
        {
            return gridLinks;
        }

        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Check if maintenance requests should be shown
        if (!residentProfile.shouldHideMaintenanceRequest())
        {
            Bundle args = new Bundle();
            args.putInt("bundle_key_common_activity_type", 0);
            // navToLink reads this key back and uses it as the startActivityForResult request
            // code, so the result returns to the activity under this code.
            args.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);

            gridLinks.add(new GridLink(
                    Translator.translateContent(getActivity(),getString(R.string.menu_wo)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_maintenance),
                    CommonActivity.class,
                    args,
                    getString(R.string.acc_id_home_maintenance)));
        }

        // Check if concierge is hidden
        if (!residentProfile.shouldHideConcierge())
        {
            Bundle args = new Bundle();
            args.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
            args.putString("bundle_key_fragment_title", getString(R.string.menu_concierge_reservation_history));
            // Same mechanism: the reservation screen's result comes back under
            // INTENT_REQUEST_CODE_CREATE_RESERVATION.
            args.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", HomeActivity.INTENT_REQUEST_CODE_CREATE_RESERVATION);

            gridLinks.add(new GridLink(
                    Translator.translateContent(getActivity(), getString(R.string.menu_concierge_reservations)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_concierge_tile),
                    BlankActivity.class,
                    args,
                    getString(R.string.acc_id_home_reservations)));
        }

        // Smart home and bulletin board are exclusive; when both flags are set only smart home is
        // shown.
        if (residentProfile.shouldShowSmartHome())
        {
            // show smart home
            Bundle    args        = new Bundle();
            args.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());
            gridLinks.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_smart_home)), ContextCompat.getDrawable(getActivity(), R.drawable.ic_smart_home), BlankActivity.class, args, getString(R.string.acc_id_home_smart_home)));
        }
        else if (residentProfile.showBulletinBoard())
        {
            // show bulletin board
            Bundle args = new Bundle();
            args.putInt("bundle_key_common_activity_type", 2);
            gridLinks.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_property_bulletin_board)), ContextCompat.getDrawable(getActivity(), R.drawable.ic_bulleting_board), CommonActivity.class, args, getString(R.string.acc_id_home_bulletin_board)));
        }

        // Don't show events if they're a student housing guarantor
        if (!residentProfile.isStudentGuarantor())
        {
            Bundle args = new Bundle();
            args.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());

            // Property events
            gridLinks.add(new GridLink(
                    Translator.translateContent(getActivity(), getString(R.string.menu_property_events)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_calendar),
                    BlankActivity.class,
                    args,
                    getString(R.string.acc_id_home_events)));

            // Announcement
            args = new Bundle();
            args.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
            // The screen title is upper-cased while the tile header keeps the translated
            // mixed-case text.
            args.putString("bundle_key_fragment_title", getString(R.string.menu_property_announcements).toUpperCase());

            gridLinks.add(new GridLink(
                    Translator.translateContent(getActivity(), getString(R.string.menu_property_announcements)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_megaphone),
                    BlankActivity.class,
                    args,
                    getString(R.string.acc_id_home_announcements)));
        }

        // Don't show call if they're a student housing guarantor
        if (!residentProfile.isStudentGuarantor())
        {
            gridLinks.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)), ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone_call), BlankActivity.class, null, getString(R.string.acc_id_home_contact_us)));
        }

        // Blank tiles have a null header, so the adapter hides their icon and text and attaches no
        // click listener; four blanks fill two empty rows.
        if (gridLinks.size() == 0)
        {
            gridLinks.add(new GridLink(null, null, null, null));
            gridLinks.add(new GridLink(null, null, null, null));
            gridLinks.add(new GridLink(null, null, null, null));
            gridLinks.add(new GridLink(null, null, null, null));
        }
        else if ((gridLinks.size() % 2) != 0)
        {
            // One blank tile completes an odd last row in the two-column grid.
            gridLinks.add(new GridLink(null, null, null, null));
        }

        return gridLinks;
    }

    /**
     * Dispatches a tapped tile in a fixed order: contact-us header, community review accessibility
     * id, intent-only links, then links with an activity class. A link matching none of these does
     * nothing. The header must be non-null, which the adapter guarantees by wiring clicks only for
     * tiles with a header.
     */
    private void navToLink(GridLink data)
    {
        if (data.getHeader().equals(getString(R.string.menu_contact_us)))
        {
            // A contact-us link without an activity class is ignored, since the email branch below
            // starts that class.
            if (data.getActivityClass() == null)
                return;

            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            // Until the resident contact task is complete the tap silently does nothing.
            if (!residentProfile.isResidentContactTaskCompleted())
                return;

            if (getActivity() == null)
                return;

            // The contact list lives on HomeActivity, so any other host ends the action here.
            if (!(getActivity() instanceof HomeActivity))
                return;

            final HomeActivity                activity         = (HomeActivity) getActivity();
            final ArrayList<ResidentContact> residentContacts = activity.mResidentContacts;

            // With no contacts an information dialog explains that contact is unavailable instead
            // of showing an empty picker.
            if (residentContacts == null || residentContacts.size() == 0)
            {
                String msg = getString(R.string.contact_us_unavailable);
                Common.createInformationDialog(activity, "", msg);
                return;
            }

            IconActionDropDown ddlContacts = new IconActionDropDown(activity);
            ddlContacts.setObjects(residentContacts);
            ddlContacts.setTitle(getString(R.string.menu_contact_us));
            ddlContacts.setOnOptionSelectedListener((view, selectedText, position) -> {

                // A contact with a phone number is called; one without is sent to the email
                // compose screen.
                if (residentContacts != null && position >= 0 && position <= residentContacts.size())
                {
                    ResidentContact residentContact = residentContacts.get(position);

                    if (residentContact.getPhoneNumber() != null && residentContact.getPhoneNumber().length() > 0)
                    {
                        if (!Common.hasCallPhonePermission(getActivity()))
                        {
                            // The number is stored before asking, because the grant is handled
                            // later in onRequestPermissionsResult.
                            mPhoneNumberToCall = residentContact.getPhoneNumber();

                            // request permission
                            requestPermissions(new String[]{ Manifest.permission.CALL_PHONE }, PERMISSION_REQUEST_CODE_CALL_PHONE);
                        }
                        else
                        {
                            onHasCallPhonePermission(residentContact.getPhoneNumber());
                        }
                    }
                    else
                    {
                        // Store the selected contact
                        Bundle argsContact = new Bundle();
                        // The chosen contact rides inside the fragment's own arguments, nested
                        // under bundle_key_start_fragment_with_args.
                        argsContact.putSerializable("bundle_key_contact", residentContact);

                        Bundle argsFragment = new Bundle();
                        argsFragment.putString("bundle_key_start_with_fragment_name", PropertyContactUsEmailComposeFragment.class.getCanonicalName());
                        argsFragment.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        argsFragment.putParcelable("bundle_key_start_fragment_with_args", argsContact);

                        // Starts the link's activity class, BlankActivity for every contact-us
                        // link built here, which hosts the compose fragment.
                        Intent intent = new Intent(getActivity(), data.getActivityClass());
                        intent.putExtras(argsFragment);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            });

            // Set the message for the dropdown
            if (activity.mCustomNarrative != null && activity.mCustomNarrative.length() > 0)
            {
                ddlContacts.setPositiveButtonTextColor(getActivity().getResources().getColor(R.color.c_light_x1));
                ddlContacts.setPositiveButtonColor(getActivity().getResources().getColor(R.color.c_dark));
                ddlContacts.setPositiveButtonText(getString(R.string.important_information));
                ddlContacts.setPositiveButtonVisibility(View.VISIBLE);
                ddlContacts.setPositiveButtonOnClickListener(v -> Common.createInformationDialog(getActivity(), "", activity.mCustomNarrative));
            }

            ddlContacts.showOptionsDialog();
        }
        else if (getString(R.string.acc_id_menu_community_review).equals(data.getAccessibilityId()))
        {
            // Review tiles are matched by accessibility id and open a dialog instead of
            // navigating.
            PropertyRatingReview.showPropertyReviewCategoryDialog(getActivity());
        }
        else if (data.getActivityClass() == null && data.getIntent() != null)
        {
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            // Internal links start at once; for external ones showThirdPartyLinkWarning is
            // consulted, and only when it returns true does the warning dialog appear, whose
            // continue button starts the same intent.
            if (!data.isExternalLink() || !Common.showThirdPartyLinkWarning(getActivity(), data.getExternalLinkUrl()))
            {
                getContext().startActivity(data.getIntent());
            }
            else
            {
                String warningTitle = residentProfile.getThirdPartyLinkDialogTitle();
                // A missing title becomes an empty string so the dialog still gets a title value.
                if (warningTitle == null || warningTitle.length() == 0)
                    warningTitle = "";

                Common.createWarningDialog(getActivity(), warningTitle, residentProfile.getThirdPartyLinkDialogMessage(),
                        residentProfile.getThirdPartyLinkContinueButtonText(),
                        residentProfile.getThirdPartyLinkCancelButtonText(),
                        (dialogInterface, i) -> getContext().startActivity(data.getIntent()),
                        (dialogInterface, i) -> dialogInterface.dismiss());
            }
        }
        else if (data.getActivityClass() != null)
        {
            Intent intent = new Intent(getActivity(), data.getActivityClass());
            Bundle argsFragment;

            // Set arguments if there are any
            if (data.getExtras() != null)
            {
                // The link's own Bundle is reused, so the profile keys are written into it again
                // on every tap.
                argsFragment = data.getExtras();
            }
            else
            {
                argsFragment = new Bundle();
            }

            // Add the resident profile to the arguments
            argsFragment.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
            // Both the profile and the guarantor resident are attached so the started screen
            // receives them with its other arguments.
            argsFragment.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));

            // Get the result code from the argsFragment
            int resultCode = 0;
            if (argsFragment.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE"))
            {
                resultCode = argsFragment.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE");
            }

            intent.putExtras(argsFragment);
            // Started from the activity, so the result is delivered to the activity rather than to
            // this fragment.
            getActivity().startActivityForResult(intent, resultCode);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void OnEvent(int eventId, Bundle eventArgs)
    {
        try
        {
            // Ignores events until onCreateView has created the grid.
            if (getActivity() == null || mRecycler == null)
                return;

            // Each handled event rebuilds a fresh adapter from the current lists, and the checks
            // are independent, so one call could match several.
            if (eventId == HomeActivity.EVENT_MENU_SET_LOADED && eventArgs != null && eventArgs.containsKey("ARG_TILE_ITEMS"))
            {
                // The serialized extra is cast to a menu item list without checking its element
                // type.
                setTileData((ArrayList<MenuItemData>) eventArgs.getSerializable("ARG_TILE_ITEMS"));
                TileGridAdapter adapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                mRecycler.setAdapter(adapter);
            }

            if (eventId == HomeActivity.EVENT_CUSTOM_PAGES_LOADED && eventArgs != null && eventArgs.containsKey("ARG_CUSTOM_PAGES"))
            {
                setCustomPages((ArrayList<CustomPage>) eventArgs.getSerializable("ARG_CUSTOM_PAGES"));
                TileGridAdapter adapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                mRecycler.setAdapter(adapter);
            }

            // Payment info carries no arguments; the grid is rebuilt so tiles that depend on the
            // profile are recomputed.
            if (eventId == HomeActivity.EVENT_PAYMENT_INFO_LOADED)
            {
                TileGridAdapter adapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                mRecycler.setAdapter(adapter);
            }
        }
        catch (Exception e)
        {
            // Any failure during the rebuild is logged and the old grid stays in place.
            Common.logException(e);
        }
    }

    /**
     * Dials through ACTION_CALL, which places the call directly and so needs CALL_PHONE. It only
     * runs while HomeActivity is attached and not finishing, and falls back to the property's
     * phone number when the given one is null or empty.
     */
    private void onHasCallPhonePermission(String phoneNumber)
    {
        if (getActivity() == null)
            return;
        if (!(getActivity() instanceof HomeActivity))
            return;
        if (getActivity().isFinishing())
            return;

        try
        {
            if (phoneNumber == null || phoneNumber.length() == 0)
                phoneNumber = Common.getResidentProfile(getActivity()).getPropertyPhoneNumber();

            // For example "5551234" becomes the URI tel:5551234.
            String telUri = "tel:" + phoneNumber;
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse(telUri));
            getActivity().startActivity(i);
        }
        catch (SecurityException ex)
        {
            // A SecurityException, such as a permission revoked after the check, is logged instead
            // of crashing the screen.
            Common.logException(ex);
        }
    }

    /**
     * One tile's data: a header, an icon and either an activity class with extras or a ready
     * intent. It is an inner class because copying a CustomNavigationView link needs the
     * fragment's activity to load the icon.
     */
    protected class GridLink
    {
        private final String mHeader;
        private final Drawable mIcon;
        private final Class<?> mActivityClass;
        private final Bundle mExtras;
        private final Intent mIntent;
        /**
         * Only the CustomNavigationView constructor sets these external-link fields; tiles built
         * here stay internal.
         */
        private boolean mIsExternalLink;
        private String mExternalLinkUrl;
        private String mAccessibilityId;

        Class<?> getActivityClass()
        {
            return mActivityClass;
        }

        String getHeader()
        {
            return mHeader;
        }

        Drawable getIcon()
        {
            return mIcon;
        }

        Bundle getExtras()
        {
            return mExtras;
        }

        String getAccessibilityId()
        {
            return mAccessibilityId;
        }

        Intent getIntent()
        {
            return mIntent;
        }

        boolean isExternalLink()
        {
            return mIsExternalLink;
        }

        String getExternalLinkUrl()
        {
            return mExternalLinkUrl;
        }

        /**
         * Links built this way have no intent, so navToLink sends them through the activity-class
         * branch; all-null arguments make a blank padding tile.
         */
        GridLink(final String header, final Drawable icon, final Class<?> activityClass, final Bundle extras)
        {
            this.mHeader = header;
            this.mIcon = icon;
            this.mActivityClass = activityClass;
            this.mExtras = extras;

            this.mIntent = null;
        }

        /**
         * The accessibility id is what navToLink matches for the review dialog and what QA builds
         * set as the tile's content description.
         */
        GridLink(final String header, final Drawable icon, final Class<?> activityClass, final Bundle extras, final String accessibilityId)
        {
            this(header, icon, activityClass, extras);

            this.mAccessibilityId = accessibilityId;
        }

        /**
         * Links built this way have no activity class, so navToLink sends them through the intent
         * branch.
         */
        GridLink(String header, Drawable icon, final Intent intent)
        {
            this.mHeader = header;
            this.mIcon = icon;
            this.mIntent = intent;

            this.mActivityClass = null;
            this.mExtras = null;
        }

        GridLink(final CustomNavigationView.GridLink gridLink)
        {
            this.mHeader = gridLink.getTitle();
            // A source link without an icon gets the circle outline drawable, so every copied tile
            // shows an icon.
            this.mIcon = ContextCompat.getDrawable(getActivity(), gridLink.getIcon() == null ? R.drawable.ic_circle_outline : gridLink.getIcon());
            this.mActivityClass = gridLink.getActivityClass();
            this.mExtras = gridLink.getExtras();
            this.mIntent = gridLink.getIntent();
            this.mIsExternalLink = gridLink.isExternalLink();
            this.mExternalLinkUrl = gridLink.mExternalLinkUrl;
            this.mAccessibilityId = gridLink.getContentDescription();
        }
    }

    /**
     * Binds each GridLink to a tile view and routes taps back to navToLink.
     */
    protected class TileGridAdapter extends RecyclerView.Adapter<TileGridAdapter.ViewHolder>
    {
        ArrayList<GridLink> mData;
        private final LayoutInflater mLayoutInflater;

        TileGridAdapter(Context context, ArrayList<GridLink> data)
        {
            this.mData = data;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = mLayoutInflater.inflate(R.layout.view_grid_tile_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Tiles with a header get a tinted icon, centred text and a click handler; headerless
            // padding tiles hide both views and get no listener.
            final GridLink data = mData.get(position);

            // Set header
            if (data.getHeader() != null)
            {
                holder.getIconImage().setImageDrawable(data.getIcon());
                // SRC_IN replaces the icon's colours with the tertiary colour while keeping its
                // shape.
                holder.getIconImage().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
                holder.getIconImage().setBackgroundColor(Color.TRANSPARENT);
                holder.getHeaderText().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.getHeaderText().setText(data.getHeader());
                holder.getHeaderText().setBackgroundColor(Color.TRANSPARENT);
                holder.getHeaderText().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
                holder.getContentView().setOnClickListener(view -> navToLink(data));

                // The content description is set only in QA builds.
                if (Common.IS_QA)
                    holder.getContentView().setContentDescription(data.getAccessibilityId());
            }
            else
            {
                holder.getIconImage().setVisibility(View.GONE);
                holder.getHeaderText().setVisibility(View.GONE);
            }

            // Every tile, blank ones included, gets the same background, so padding cells look
            // like empty tiles.
            holder.getContentView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
        }

        @Override
        public int getItemCount()
        {
            return mData.size();
        }

        /**
         * Looks up the header and icon views once per item view so binding does not search the
         * layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private final View mContentView;
            private final TextView mHeaderText;
            private final ImageView mIconImage;

            View getContentView()
            {
                return mContentView;
            }

            TextView getHeaderText()
            {
                return mHeaderText;
            }

            ImageView getIconImage()
            {
                return mIconImage;
            }

            public ViewHolder(View itemView)
            {
                super(itemView);
                mContentView = itemView;
                mHeaderText = itemView.findViewById(R.id.view_grid_tile_item_header);
                mIconImage = itemView.findViewById(R.id.view_grid_tile_item_icon);
            }
        }
    }
}
