/*
 * Builds the side navigation drawer. A header carries switch-profile, logout and day/night
 * buttons, and below it sits an expandable two-level list of GridLink entries. Entries come from
 * server menu items when they are set: keyed items are mapped by GetLinkForKey and custom pages by
 * GetCustomPageLinkForId. With no items set, a hard-coded menu gated by ResidentProfile flags is
 * used instead. Callers set menu items, custom pages and a MenuLinkListener, then call initView,
 * which rebuilds mLinks, appends resident-service and add-on links, and installs an adapter
 * reading that same list. A tap on a leaf, or on a group without children, passes its GridLink to
 * the listener; groups with children only expand or collapse.
 */
package com.evremex.systems.rentcafe.resident.thompson.views.redesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.thompson.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentService;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanDepositSummaryFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanInstructionsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAuthorizedGuestsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAwayNoticesFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeKeysFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergePackagesFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergePreferenceFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationStepOneFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.CustomPageFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionHomeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentBalanceFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentRecentActivityFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyEventsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyFAQFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyMeetTheTeamFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyNotificationsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyRSVPsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyResAdvocacyStepOneFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PushNotificationSettingsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestNewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestNewStep1Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Custom view that displays the side navigation menu.
 */
@SuppressWarnings({"FieldCanBeLocal", "CanBeFinal", "unused", "MismatchedReadAndWriteOfArray", "Convert2Lambda", "NullableProblems", "WeakerAccess"})
public class CustomNavigationView extends RelativeLayout {
    //region -- [Constants]
    public final static String START_ACTIVITY_FOR_RESULT_CODE = "KEY_START_ACTIVITY_FOR_RESULT_CODE";
    //endregion

    //region -- [Internal Fields]
    protected Context mContext;
    // Taken from the constructor's context when that context is an Activity, or set later through
    // setActivity. Logout and night mode do nothing while it is null. The menu builders pass it to
    // Common.getResidentProfile, Translator and getString, so it must be set before initView runs.
    protected Activity mActivity = null;
    // The expandable list, created anew by every initView call and added to mListContainer.
    // collapseMenu returns early while it is still null, that is, before the first initView.
    protected ExpandableListView mView;
    // Container inside the inflated header layout that holds the list. initView empties it before
    // adding the new list, so repeated calls replace the previous list rather than stacking a
    // second one under it.
    protected LinearLayout mListContainer;
    // The inflated drawer header, added as this view's child in the constructor. It owns the
    // header buttons wired there and the switch-profile icon whose visibility initView sets for
    // HomeActivity hosts.
    protected RelativeLayout mTitle;
    //endregion

    //region -- [Data Fields]
    protected ArrayList<GridLink> mLinks;
    // Rebuilt by every initView call. Its groups are the entries of mLinks, and each group's
    // children are that entry's direct sub options; deeper levels are not shown.
    public ExpandableListAdapter mAdapter;
    //endregion

    //region -- [Interface Listeners]
    public interface MenuLinkListener {
        /**
         * Receives the tapped GridLink: a child, a group without children, or the link built by
         * the switch-profile button. The view starts nothing itself, so the implementer decides
         * how to open the link's activity class with its extras, or its intent.
         */
        void onMenuItemClicked(GridLink link);
    }

    // While null, every tap is ignored; the switch-profile button and both click listeners in
    // initView check it before calling.
    protected MenuLinkListener mMenuLinkListener = null;
    //endregion

    //region -- [Data Configuration Attributes]
    protected ArrayList<MenuItemData> mMenuItems;
    // Pages listed under the More group of the hard-coded menu, and searched by id for CustomPage
    // and ItemOfInterest server items. Both setCustomPages and getDefaultMenuLinks replace null
    // with an empty list.
    protected ArrayList<CustomPage> mCustomPages;

    // Stores the list only. The drawer changes when initView next runs; a null or empty list makes
    // getDefaultMenuLinks fall back to the hard-coded menu.
    public void setMenuItems(ArrayList<MenuItemData> menuItems) {
        mMenuItems = menuItems;
    }

    // Replaces any previous listener. Taps made before this call, or with null passed, reach no
    // one.
    public void setMenuLinkListener(MenuLinkListener listener) {
        mMenuLinkListener = listener;
    }

    // Null becomes an empty list so the custom-page lookups can test isEmpty without a null check.
    // Like setMenuItems, this only takes effect on the next initView.
    public void setCustomPages(ArrayList<CustomPage> customPages) {
        if (customPages == null) {
            customPages = new ArrayList<>();
        }
        mCustomPages = customPages;
    }
    //endregion

    //region -- [GridLink class]
    public static class GridLink {
        //region -- [Fields]
        String mTitle;
        /**
         * Activity to start for this link. It is null for groups, for links built from an intent,
         * and for entries built with a null class such as the services group, section headers and
         * the property review link.
         */
        Class<?> mActivityClass;
        /**
         * Extras for the activity. Most BlankActivity links carry
         * bundle_key_start_with_fragment_name, bundle_key_fragment_title and
         * bundle_key_start_fragment_with_args. CommonActivity links use
         * bundle_straight_to_fragment keys or bundle_key_common_activity_type. Several also carry
         * a request code under START_ACTIVITY_FOR_RESULT_CODE.
         */
        Bundle mExtras;
        /**
         * Children of the link. A non-empty list turns the link into a group that expands instead
         * of reporting taps. The two leaf constructors each create an empty mutable list, so
         * children can be added afterwards, which getDefaultMenuLinks and initView both do.
         */
        ArrayList<GridLink> mSubOptions;
        /**
         * Drawable resource id. The leaf constructors replace null or 0 with ic_circle_outline,
         * and the child renderer draws that particular icon at half size. The group constructor
         * keeps null, which makes the group renderer skip setIcon.
         */
        Integer mIcon;
        /**
         * Set only by the intent constructor. In this class those links wrap an ACTION_VIEW intent
         * for a URL opened outside the app.
         */
        Intent mIntent;
        /**
         * Accessibility text used directly in QA builds. getDefaultMenuLinks also compares it with
         * acc_id_menu_more_title to find and drop an empty More group.
         */
        String mContentDescription;
        /**
         * Together with mExternalLinkUrl, assigned straight after construction, and only on the
         * intent-based links built for external URLs in initView and GetCustomPageLinkForId. Every
         * constructor leaves these as false and null.
         */
        boolean mIsExternalLink;
        String mExternalLinkUrl;
        //endregion

        //region -- [ctor's]
        GridLink(String title, ArrayList<GridLink> subOptions, Integer icon, String contentDescription) {
            // Group constructor: it takes the sub list as given, so callers here pass a new
            // ArrayList. Unlike the other two constructors, it keeps a null icon and leaves
            // mIntent unset.
            mTitle = title;
            mSubOptions = subOptions;
            mActivityClass = null;
            mExtras = null;
            mIcon = icon;
            mContentDescription = contentDescription;
        }

        /**
         * Leaf constructor for an activity plus extras; a null icon becomes ic_circle_outline.
         * Passing null for both class and extras, as the services group and the section headers
         * do, gives an entry with nothing to open but with an empty sub list that can still
         * receive children.
         */
        public GridLink(String title, Class<?> activity, Bundle extras, Integer icon, String contentDescription) {
            mTitle = title;
            mActivityClass = activity;
            mExtras = extras;
            mSubOptions = new ArrayList<>();
            mIcon = icon;
            if (mIcon == null) {
                mIcon = R.drawable.ic_circle_outline;
            }
            mContentDescription = contentDescription;
        }

        /**
         * Leaf constructor for intent-based links. An icon of 0 becomes ic_circle_outline, and 0
         * is also what GetResourceForIconKey returns for an unknown key. Activity class and extras
         * stay null, so the intent is the link's only target.
         */
        public GridLink(String title, Intent intent, int icon, String contentDescription) {
            mTitle = title;
            mActivityClass = null;
            mExtras = null;
            mSubOptions = new ArrayList<>();
            mIcon = icon;
            if (mIcon == 0) {
                mIcon = R.drawable.ic_circle_outline;
            }
            mContentDescription = contentDescription;
            mIntent = intent;
        }
        //endregion

        //region -- [Getters]
        boolean hasOptions() {
            // True as soon as one child exists. The child and group click listeners in initView
            // use it to decide between descending into sub options or expanding, and reporting the
            // link itself.
            return !mSubOptions.isEmpty();
        }

        public String getTitle() {
            return mTitle;
        }

        public Class<?> getActivityClass() {
            return mActivityClass;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public ArrayList<GridLink> getSubOptions() {
            return mSubOptions;
        }

        public String getContentDescription() {
            return mContentDescription;
        }

        /**
         * Counts every descendant, not just direct children, by adding one for each child and then
         * that child's own subtree. Example: two children, one of which has three of its own,
         * gives 1 + (1 + 3) = 5. Callers only compare the result with zero, for the group chevron
         * and the empty-More check.
         */
        public int getChildCount() {
            int count = 0;
            for (GridLink link: this.getSubOptions()) {
                count++;
                if (link.hasOptions())
                {
                    count += link.getChildCount();
                }
            }
            return count;
        }

        public Integer getIcon() {
            return mIcon;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public boolean isExternalLink() { return mIsExternalLink; }

        public String getExternalLinkUrl() { return mExternalLinkUrl; }
        //endregion
    }
    //endregion

    //region -- [Initialization]
    public CustomNavigationView(Context context) {
        // Code construction passes no attributes; all three constructors end in the three-argument
        // one, so code and XML inflation share one setup path.
        this(context, null);
    }

    // XML inflation path, with default style attribute 0.
    public CustomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Sets up only the header and its buttons. The list itself is built in initView, which the
    // host must call after configuring the view.
    public CustomNavigationView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // A context that is not an Activity leaves mActivity null until setActivity is called. The
        // button handlers below then do nothing.
        if (context instanceof Activity) {
            mActivity = (Activity)context;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // mMenuItems is still null at this point, because no setter can run before the
        // constructor, so this builds the hard-coded menu from the resident profile. As a side
        // effect it replaces a null mCustomPages with an empty list. initView rebuilds mLinks
        // again from whatever has been set by then.
        mLinks = getDefaultMenuLinks(mMenuItems);

        // First find our inflatable references...
        mTitle = (RelativeLayout)inflater.inflate(R.layout.drawer_nav_header, this, false);
        // The header is inflated without attaching to this view and then added explicitly on the
        // next line. The container found inside it later receives the ExpandableListView from
        // initView.
        mListContainer = (LinearLayout)mTitle.findViewById(R.id.container_drawer_nav_header_list);
        addView(mTitle);

        // A positive white-label company or property id counts as white-labeled. In that case the
        // header title label is set to GONE, so it takes no space at all.
        boolean isWhiteLabeled = (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0);
        mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setVisibility(isWhiteLabeled ? GONE : VISIBLE);

        // Switch profile does not start anything itself. It builds a one-off GridLink to
        // ProfileSelectionActivity and sends it through the listener, so the same start path as a
        // menu tap applies. The extras ask for resident profiles, allow cancelling and carry the
        // HomeActivity profile-selection request code. Without a listener the tap has no effect.
        mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setOnClickListener(v -> {
            // start a results-based intent for the ProfileSelectionActivity
            Bundle bundle = new Bundle();
            bundle.putBoolean("include_res_profiles", true);
            bundle.putBoolean("bundle_key_cancellable", true);
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_PROFILE_SELECTION);
            GridLink switchLink = new GridLink(
                    "Switch Profile",
                    ProfileSelectionActivity.class,
                    bundle, null,
                    getContext().getString(R.string.acc_id_menu_button_profiles));
            if (mMenuLinkListener != null) {
                mMenuLinkListener.onMenuItemClicked(switchLink);
            }
        });

        // Set up logout button click listener...
        View logoutView = mTitle.findViewById(R.id.img_drawer_nav_header_logout);
        // In QA builds, the QA block below replaces this description with the
        // acc_id_menu_button_logout text.
        logoutView.setContentDescription(context.getString(R.string.acc_id_navigation_logout));
        // Logout goes through the activity's back handling; this view makes no sign-out call of
        // its own. With no activity set, the tap is ignored.
        logoutView.setOnClickListener( v -> {
            if (mActivity != null) {
                // Close this activity...
                mActivity.onBackPressed();
            }
        });

        // Asks to fill the parent in both directions, using compat LinearLayout params.
        LinearLayoutCompat.LayoutParams layout = new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layout);

        // QA builds give both header buttons the acc_id menu-button descriptions. Other builds
        // change only the switch-profile description and keep the logout description set above.
        if (Common.IS_QA) {
            mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setContentDescription(getContext().getString(R.string.acc_id_menu_button_profiles));
            mTitle.findViewById(R.id.img_drawer_nav_header_logout).setContentDescription(getContext().getString(R.string.acc_id_menu_button_logout));
        } else {
            mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setContentDescription(getContext().getString(R.string.acc_id_navigation_profile_switch));
        }

        // Set up the night mode button click listener...
        final ImageView nightVisionButton = mTitle.findViewById(R.id.img_drawer_nav_header_night);
        // The icon shows the mode a tap switches to: ic_day while night mode is on, ic_night
        // otherwise. It is set once here, and the recreate below brings a fresh header with the
        // updated icon.
        nightVisionButton.setVisibility(VISIBLE);
        nightVisionButton.setImageResource(Common.isNightMode(mActivity) ? R.drawable.ic_day : R.drawable.ic_night);
        nightVisionButton.setContentDescription(context.getString(R.string.acc_id_navigation_theme_switch));
        // Toggling the stored mode alone does not restyle views that already exist. recreate
        // restarts the activity so the new theme is applied to all of its views, this drawer
        // included.
        nightVisionButton.setOnClickListener( v -> {
            if (mActivity != null) {
                // Toggle the theme and rebuild the activity...
                Common.toggleDayNightMode(mActivity);
                mActivity.recreate();
            }

        });
    }

    // Must run after setMenuItems, setCustomPages and setActivity, and again whenever they or the
    // profile change. Each call discards the old list view, rebuilds mLinks, appends
    // resident-service links and the add-ons link, and installs a new adapter and click listeners.
    // Those appended links exist only here, so getDefaultMenuLinks on its own does not produce
    // them.
    public void initView() {
        // Removes the list from any earlier call; otherwise each call would stack another list
        // inside the container.
        mListContainer.removeAllViews();

        // Generate the menu links
        mLinks = getDefaultMenuLinks(mMenuItems);

        // Create the list...
        mView = new ExpandableListView(mContext);
        // Removes the built-in group and child indicators, dividers and scrollbars. The group
        // renderer below draws its own chevron on each row in their place.
        mView.setGroupIndicator(null);
        mView.setChildIndicator(null);
        mView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        mView.setDividerHeight(0);
        mView.setVerticalScrollBarEnabled(false);
        mView.setHorizontalScrollBarEnabled(false);

        // The profile is dereferenced right away, so a resident profile must be available for
        // mActivity when this runs.
        ResidentProfile profile = Common.getResidentProfile(mActivity);
        // Services are added only when the list is non-null and non-empty; otherwise no services
        // group and no service links appear.
        if (profile.getServices() != null && !profile.getServices().isEmpty()) {
            // A null or empty caption from the profile falls back to "Renter Essentials" passed
            // through translateContent.
            String servicesMenuCaption = profile.getServiceMenuCaption();
            if (servicesMenuCaption == null || servicesMenuCaption.isEmpty()) {
                servicesMenuCaption = Translator.translateContent(mActivity, "Renter Essentials");
            }
            // The services group uses the activity constructor with a null class and null extras,
            // which gives the ic_lights_on icon and an empty mutable sub list. Actions with menu
            // option 1 are added to that list below.
            GridLink servicesMenu = new GridLink(servicesMenuCaption, null, null, R.drawable.ic_lights_on, servicesMenuCaption);

            // Counts every action, whether it goes to the group or to the top level. It is added
            // to mLinks.size() to number the accessibility text of each action.
            int actionCount = 0;
            for (ResidentService action : profile.getServices()) {
                GridLink residentServiceAction;
                // The in-app path applies when the display method is anything but 2 and the URL
                // passes the rc domain check. The action is then wrapped as a CustomPage that is
                // not a deep link and has the caffeine URL flag set, and is shown by
                // CustomPageFragment inside BlankActivity. Every other action, display method 2
                // included, becomes an external ACTION_VIEW link.
                if (action.getDisplayMethod() != 2 &&
                        Common.doesLinkContainRcDomain(action.getUrl())) {
                    CustomPage customPage = new CustomPage();
                    customPage.setCaption(action.getCaption());
                    customPage.setUrl(action.getUrl());
                    customPage.setIsDeepLink(false);
                    customPage.setCaffeineUrl(true);

                    Bundle extras = new Bundle();
                    // These three keys, fragment title, fragment class name and nested args, are
                    // the same set every CustomPageFragment link in this class uses. The page
                    // itself travels serialized under custom_page_detail inside the args bundle.
                    extras.putString("bundle_key_fragment_title", action.getCaption());
                    extras.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                    Bundle fragArgs = new Bundle();
                    fragArgs.putSerializable("custom_page_detail", customPage);
                    extras.putBundle("bundle_key_start_fragment_with_args", fragArgs);

                    // The accessibility number is mLinks.size() + actionCount at this moment.
                    // Example: with 6 links, a first action placed at the top level gets 6 + 0 =
                    // 6. mLinks then holds 7, so a second action gets 7 + 1 = 8.
                    residentServiceAction = new GridLink(
                            Translator.translateContent((Activity) getContext(), action.getCaption()),
                            BlankActivity.class,
                            extras,
                            R.drawable.ic_circle_outline,
                            String.format(mActivity.getString(R.string.acc_id_menu_more_item), mLinks.size() + actionCount));
                } else {
                    // External link...
                    Uri action2Uri = Uri.parse(action.getUrl());
                    // The raw action URL becomes the data of a view intent. The URL is also kept
                    // on the link a few lines below.
                    Intent intent = new Intent(Intent.ACTION_VIEW, action2Uri);
                    residentServiceAction = new GridLink(
                            Translator.translateContent((Activity) getContext(), action.getCaption()),
                            intent,
                            R.drawable.ic_circle_outline,
                            String.format(mActivity.getString(R.string.acc_id_menu_more_item), mLinks.size() + actionCount));
                    // Marks the link as external and keeps the unparsed URL next to the intent, so
                    // a caller can read the address without taking it out of the intent.
                    residentServiceAction.mIsExternalLink = true;
                    residentServiceAction.mExternalLinkUrl = action.getUrl();
                }


                // Menu option 1 puts the action inside the services group. Any other value appends
                // it at the top level, after the menu entries built so far.
                if (action.getMenuOption() == 1) { // Sub menu item
                    servicesMenu.mSubOptions.add(residentServiceAction);
                } else {
                    mLinks.add(residentServiceAction);
                }

                actionCount++;
            }

            // The group is appended after all top-level actions, even when no action had menu
            // option 1. In that case it renders without a chevron, and a tap reports it to the
            // listener as a plain link with no class, extras or intent.
            mLinks.add(servicesMenu);
        }

        // Added only when the profile has a non-empty add-ons URL. Unlike the service actions
        // above, this CustomPage is not given the caffeine URL flag.
        if (profile.getRentableItemAddOnsUrl() != null && !profile.getRentableItemAddOnsUrl().isEmpty()) {
            CustomPage customPage = new CustomPage();
            customPage.setCaption(getContext().getString(R.string.menu_add_on));
            customPage.setUrl(profile.getRentableItemAddOnsUrl());
            customPage.setIsDeepLink(false);

            Bundle extras = new Bundle();
            extras.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_add_on));
            extras.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
            Bundle fragArgs = new Bundle();
            fragArgs.putSerializable("custom_page_detail", customPage);
            extras.putBundle("bundle_key_start_fragment_with_args", fragArgs);

            // The accessibility number is mLinks.size() taken before the add, which equals the
            // index this link receives.
            GridLink addOnsLink = new GridLink(
                    Translator.translateContent((Activity) getContext(), getContext().getString(R.string.menu_add_on)),
                    BlankActivity.class,
                    extras,
                    R.drawable.ic_circle_outline,
                    String.format(mActivity.getString(R.string.acc_id_menu_more_item), mLinks.size()));

            mLinks.add(addOnsLink);
        }

        ViewGroup.LayoutParams optionLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The adapter's mOptions is the same list object as mLinks, not a copy. Group positions
        // here therefore match the positions the click listeners read from mLinks.
        mAdapter = new BaseExpandableListAdapter() {
            final ArrayList<GridLink> mOptions = mLinks;

            @Override
            public int getGroupCount() {
                return mOptions.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                // Counts direct children only, unlike GridLink.getChildCount; grandchildren are
                // neither counted nor drawn.
                return mOptions.get(groupPosition).getSubOptions().size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                // Returns the group's child list rather than the GridLink itself; the click
                // listeners get the link from mLinks by position instead.
                return mOptions.get(groupPosition).getSubOptions();
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return mOptions.get(groupPosition).getSubOptions().get(childPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                // Ids are plain positions. hasStableIds is false, so the list does not treat them
                // as stable identities when the data changes.
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // A recycled row arrives with its earlier groupIcon child still attached; the tag
                // lookup further down depends on that to avoid adding a second chevron.
                if (convertView == null) {
                    convertView = new IconTextView(mContext);
                }

                GridLink mainOption = mOptions.get(groupPosition);
                IconTextView option = (IconTextView) convertView;

                // main option layout logic
                RelativeLayout layout = new RelativeLayout(getContext());
                layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                option.setHeaderText(mainOption.getTitle());
                // Groups use tile_home_padding twice horizontally and once vertically, and an icon
                // box four paddings square. Example: with a padding of 8 px, padding is 16, 8, 16,
                // 8 and the icon is 32 by 32 px.
                option.setPadding(getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2,
                        getResources().getDimensionPixelSize(R.dimen.tile_home_padding),
                        getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2,
                        getResources().getDimensionPixelSize(R.dimen.tile_home_padding));

                option.getImageView().getLayoutParams().height = (getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 4);
                option.getImageView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 4;

                option.setLayoutParams(optionLayoutParams);
                option.getImageView().setVisibility(VISIBLE);
                option.setSubTextVisible(GONE);
                option.setLinkTextVisible(GONE);

                // The selected state follows expansion, so any state-based styling on the row
                // tracks whether the group is open.
                option.setSelected(isExpanded);

                // QA builds use the fixed accessibility id stored on the link. Other builds read
                // the title, plus " expanded" or " collapsed" for groups that have children; leaf
                // rows read the title alone.
                if (Common.IS_QA) {
                    option.setContentDescription(mainOption.mContentDescription);
                } else {
                    String title = mainOption.getTitle();
                    String description = title;
                    if (mainOption.hasOptions()) {
                        // The state comes from the list itself rather than the isExpanded
                        // argument; the group click listener updates the same text when the state
                        // is about to flip.
                        description += mView.isGroupExpanded(groupPosition) ? " expanded" :  " collapsed";
                    }
                    option.setContentDescription(description);
                }

                option.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));

                // The icon is skipped when null, which only the group constructor allows;
                // otherwise it is tinted with the tertiary color.
                if (mainOption.getIcon() != null) {
                    option.setIcon(mainOption.getIcon(), ColorManager.getInstance().getColor(mContext, R.color.tertiary));
                }

                option.setBackgroundColor(Color.TRANSPARENT);

                // Group-specific addition for icon to indicate if the menu contains children.
                if (option.findViewWithTag("groupIcon") == null) {
                    LinearLayout.LayoutParams groupIconlayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    groupIconlayout.height = getResources().getDimensionPixelSize(R.dimen.icon_menu_group);
                    groupIconlayout.width = getResources().getDimensionPixelSize(R.dimen.icon_menu_group);
                    // The chevron is sized by icon_menu_group and placed at the vertical center of
                    // the trailing edge.
                    groupIconlayout.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

                    ImageView img = new ImageView(getContext());
                    img.setTag("groupIcon");

                    option.addView(img, groupIconlayout);
                }

                // Points up while the group is open and down while it is closed, tinted with
                // c_light. The drawable is fetched again on every bind, so the image always
                // matches the current state.
                Drawable dwr = ContextCompat.getDrawable(getContext(), isExpanded ? R.drawable.ic_action_up : R.drawable.ic_action_down);
                dwr.setTint(ColorManager.getInstance().getColor(getContext(), R.color.c_light));
                ((ImageView) option.findViewWithTag("groupIcon")).setImageDrawable(dwr);

                // Shown only when the link has at least one descendant. INVISIBLE, unlike GONE,
                // keeps the chevron's space reserved, so leaf rows keep the same layout as group
                // rows.
                option.findViewWithTag("groupIcon").setVisibility(mainOption.getChildCount() > 0 ? VISIBLE : INVISIBLE);

                return convertView;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Child rows are their own IconTextViews. The chevron is added only by
                // getGroupView, so child rows have none.
                if (convertView == null) {
                    convertView = new IconTextView(mContext);
                }

                GridLink option = mOptions.get(groupPosition).getSubOptions().get(childPosition);
                IconTextView sub_option = (IconTextView) convertView;

                sub_option.setHeaderText(option.getTitle());
                // Children are indented six paddings on the left against two for groups, which
                // sets them visually under their group. Example with 8 px: 48, 8, 16, 8.
                sub_option.setPadding(getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 6, //left
                        getResources().getDimensionPixelSize(R.dimen.tile_home_padding), //top
                        getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2,//right
                        getResources().getDimensionPixelSize(R.dimen.tile_home_padding));
                sub_option.getImageView().getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 4;
                sub_option.getImageView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 4;

                sub_option.getImageView().setVisibility(VISIBLE);
                sub_option.setLayoutParams(optionLayoutParams);
                sub_option.setSubTextVisible(GONE);
                sub_option.setLinkTextVisible(GONE);

                // Only QA builds set a description on child rows; other builds leave it untouched
                // here.
                if (Common.IS_QA) {
                    sub_option.setContentDescription(option.mContentDescription);
                }

                sub_option.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
                // Fallback circle icons are drawn at half size, two paddings instead of four, and
                // their vertical padding is doubled. Example with 8 px: a 16 by 16 icon and
                // padding of 48, 16, 16, 16. Any other icon keeps the 32 by 32 size set above.
                if (option.getIcon() == R.drawable.ic_circle_outline) {
                    int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                    sub_option.getImageView().getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2;
                    sub_option.getImageView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2;
                    sub_option.setPadding(padding * 6, padding * 2, padding * 2, padding * 2);
                }
                sub_option.setIcon(option.getIcon(), ColorManager.getInstance().getColor(mContext, R.color.tertiary));

                sub_option.setBackgroundColor(Color.TRANSPARENT);

                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                // Every child is selectable; a false result here would stop the child click
                // listener below from being called.
                return true;
            }

        };

        mView.setAdapter(mAdapter);
        // The link is resolved from mLinks by group position and then by child position. Returning
        // true marks the click as handled.
        mView.setOnChildClickListener( (parent, v, groupPosition, childPosition, id) -> {
            GridLink selectedLink = mLinks.get(groupPosition);

            // Descends only when the group has sub options; for a group without children the group
            // link itself is reported.
            if (childPosition >= 0 && selectedLink.hasOptions()) {
                selectedLink = selectedLink.getSubOptions().get(childPosition);
            }

            if (mMenuLinkListener != null) {
                mMenuLinkListener.onMenuItemClicked(selectedLink);
            }
            return true;
        });

        //Listview Group click Listener
        mView.setOnGroupClickListener( (parent, v, groupPosition, id) -> {
            // Groups with children return false, so ExpandableListView expands or collapses them
            // itself and the listener hears nothing. Leaf groups go to the listener and return
            // true, which consumes the click so the list does not try to expand an empty group.
            GridLink selectedLink = mLinks.get(groupPosition);
            if (selectedLink.hasOptions()) {
                String description = selectedLink.getTitle();
                // The click arrives before the list toggles, so the text states the coming state.
                // A group that is expanded now is announced as collapsed, and the reverse.
                description += parent.isGroupExpanded(groupPosition) ? " collapsed" :  " expanded";
                if (!Common.IS_QA) {
                    // Finds the on-screen row for the group: its flat list position minus the
                    // first visible position gives the child index in the list. Example: flat
                    // position 7 with first visible 3 gives child 4. getChildAt returns null for
                    // rows off screen, which the null check covers.
                    View menuItem = parent.getChildAt(
                            parent.getFlatListPosition(
                                    ExpandableListView.getPackedPositionForGroup(groupPosition))
                                    - parent.getFirstVisiblePosition());

                    if (menuItem != null) {
                        menuItem.setContentDescription(description);
                    }
                }
                return false;
            }

            if (mMenuLinkListener != null) {
                mMenuLinkListener.onMenuItemClicked(selectedLink);
            }

            return true;
        });

        // The list fills the header's container in both directions.
        mListContainer.addView(mView, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The switch-profile icon is shown only when the host is HomeActivity and it holds more
        // than one resident profile. With any other host, the visibility from the layout stays as
        // it is.
        if (mTitle != null && mActivity instanceof HomeActivity) {
            mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setVisibility(
                    ((HomeActivity)mActivity).mResidentProfiles.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    // Replaces the activity that the header buttons and menu builders use. A view built from a
    // non-Activity context needs this before initView, since initView calls getString on
    // mActivity.
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    // Looks a drawable up by name. The result is 0 for a null context, a null or empty key, or a
    // name with no matching drawable, and callers replace 0 with ic_circle_outline. A key such as
    // "ic_home.png" is cut at the extension, leaving "ic_home". split takes a regular expression,
    // in which the dot matches any character.
    public static int GetResourceForIconKey(Context context, String iconKey) {
        if (context != null && iconKey != null && !iconKey.isEmpty()) {
            String resource = iconKey;
            if (iconKey.contains(".png")) {
                resource = iconKey.split(".png")[0];
            }
            return context.getResources().getIdentifier(resource, "drawable", context.getPackageName());
        }
        return 0;
    }

    // Instance form using this view's context and mCustomPages. The Long id is unboxed into the
    // long parameter of the static form.
    public GridLink GetCustomPageLinkForId(Long id, String iconKey, String caption) {
        return GetCustomPageLinkForId(getContext(), mCustomPages, id, iconKey, caption);
    }

    // Returns the link for the first custom page whose getHmy equals id. The result is null when
    // the list is null or empty or no page matches, and getDefaultMenuLinks then drops the item
    // and all its sub items. The context is cast to Activity for translation, so it must be an
    // Activity.
    public static GridLink GetCustomPageLinkForId(Context context, ArrayList<CustomPage> customPages, long id, String iconKey, String caption) {
        GridLink pageLink = null;

        // An empty or unknown icon key yields 0 here and falls back to the circle outline.
        int icon = GetResourceForIconKey(context, iconKey);
        if (icon == 0) {
            icon = R.drawable.ic_circle_outline;
        }

        // The caption is translated once and reused as the link title and, for in-app pages, as
        // the fragment title.
        String mappedCaption = Translator.translateContent((Activity) context, caption);
        if (customPages != null && !customPages.isEmpty()) {
            CustomPage targetPage = null;
            for (int i = 0; i < customPages.size(); i++) {
                if (customPages.get(i).getHmy() == id) {
                    targetPage = customPages.get(i);
                    break;
                }
            }
            if (targetPage != null) {
                // A page opens externally when it is not a deep link, its type is not CustomPage,
                // its URL is non-empty, and the URL either contains the preview host string tested
                // here or fails the rc domain check. Example: an ItemOfInterest page pointing to
                // an outside site becomes an ACTION_VIEW link. A page of type CustomPage opens
                // in-app whatever its URL.
                if (!targetPage.isDeepLink() && targetPage.getType() != CustomPage.CustomPageType.CustomPage &&
                        targetPage.getUrl() != null && !targetPage.getUrl().isEmpty() &&
                        (targetPage.getUrl().contains("preview.rentcafe") ||
                                !Common.doesLinkContainRcDomain(targetPage.getUrl()))) {
                    // External link...
                    Uri pageUri = Uri.parse(targetPage.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, pageUri);
                    pageLink = new GridLink(
                            mappedCaption,
                            intent,
                            icon,
                            String.format(context.getString(R.string.acc_id_menu_more_item), id));
                    pageLink.mIsExternalLink = true;
                    pageLink.mExternalLinkUrl = targetPage.getUrl();
                } else {
                    Bundle extras = new Bundle();
                    // The deepLink extra is present only for deep-link pages; for other pages it
                    // is absent rather than false.
                    if (targetPage.isDeepLink()) {
                        extras.putBoolean("deepLink", true);
                    }
                    extras.putString("bundle_key_fragment_title", mappedCaption);
                    extras.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                    Bundle fragArgs = new Bundle();
                    // The whole CustomPage is passed serialized, so CustomPageFragment gets the
                    // same object that matched the id.
                    fragArgs.putSerializable("custom_page_detail", targetPage);
                    extras.putBundle("bundle_key_start_fragment_with_args", fragArgs);

                    pageLink = new GridLink(
                            mappedCaption,
                            BlankActivity.class,
                            extras,
                            icon,
                            String.format(context.getString(R.string.acc_id_menu_more_item), id));
                }
            }
        }

        return pageLink;
    }

    // Wraps a resident service action as an in-app CustomPageFragment link, with the same
    // CustomPage flags and extras as the in-app branch of initView. A null action returns null.
    public static GridLink GetCustomPageLinkForRSService(Context context, ResidentService action, String iconKey) {
        GridLink link = null;

        int icon = GetResourceForIconKey(context, iconKey);
        if (icon == 0) {
            icon = R.drawable.ic_circle_outline;
        }

        if (action != null) {
            CustomPage customPage = new CustomPage();
            customPage.setCaption(action.getCaption());
            customPage.setUrl(action.getUrl());
            customPage.setIsDeepLink(false);
            customPage.setCaffeineUrl(true);

            Bundle extras = new Bundle();
            extras.putString("bundle_key_fragment_title", action.getCaption());
            extras.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
            Bundle fragArgs = new Bundle();
            fragArgs.putSerializable("custom_page_detail", customPage);
            extras.putBundle("bundle_key_start_fragment_with_args", fragArgs);

            // The accessibility number is a random value from 0 to 9, drawn by a new Random on
            // each call.
            link = new GridLink(
                    Translator.translateContent((Activity) context, action.getCaption()),
                    BlankActivity.class,
                    extras,
                    R.drawable.ic_circle_outline,
                    String.format(context.getString(R.string.acc_id_menu_more_item), new Random().nextInt(10)));
        }

        return link;
    }

    // Maps one server menu item to a link by its key, compared ignoring case. Returns null when
    // the key is null or unknown, when the profile hides the feature, or for feedback.
    // getDefaultMenuLinks passes keyed items and Standard items here.
    public static GridLink GetLinkForKey(Context context, ResidentProfile profile, MenuItemData menuItem, boolean isRootLevel) {
        // The payment flags are computed once for every key. hidePayments holds for
        // maintenance-only portals or a hidden payment section. showPayOnce and showAutoPay also
        // need at least one one-time or recurring method enabled. Example: payments visible and
        // only third-party payment enabled gives showPayOnce true and showAutoPay false.
        boolean hidePayments = (profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection());
        boolean showPayOnce = !(profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) &&
                (profile.isThirdPartyPaymentEnabled() ||
                        profile.isOneTimeCreditCardEnabled() ||
                        profile.isOneTimeDebitCardEnabled() ||
                        profile.isOneTimeAchEnabled());
        boolean showAutoPay = !(profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) &&
                (profile.isRecurringAchEnabled() || profile.isRecurringCreditCardEnabled() || profile.isRecurringDebitCardEnabled());

        // The icon comes from the item's icon key; an unknown key falls back to the circle
        // outline.
        int icon = GetResourceForIconKey(context, menuItem.getIcon());
        if (icon == 0) {
            icon = R.drawable.ic_circle_outline;
        }

        // Items with a positive parent id get the circle outline when isRootLevel is false.
        // Callers in this class always pass false, so every such item renders with the small
        // fallback icon.
        if (!isRootLevel && menuItem.getParentId() > 0) {
            icon = R.drawable.ic_circle_outline;
        }

        // A null key returns null before any branch. An empty key matches none of the branches and
        // reaches the final return null.
        if (menuItem.getKey() == null) {
            return null;
        }

        if (menuItem.getKey().equalsIgnoreCase("menu_payments")) {
            // Each branch builds its title the same way: the server caption through
            // translateMenuItem when non-empty, otherwise a default string resource, then
            // translateContent. The Payments group returns null when payments are hidden; its
            // children come later from the item's sub items.
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_payments);
            return (hidePayments) ? null : new GridLink(Translator.translateContent((Activity) context, mappedTitle), new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_payment_title));
        } else if (menuItem.getKey().equalsIgnoreCase("menu_payments_oneTime")) {
            // One-time payment opens PaymentMakeOneTimeActivity directly, not through
            // BlankActivity, with the make-payment request code and the title under
            // bundle_key_custom_title. It returns null when payments are hidden or no one-time
            // method is enabled.
            if (!hidePayments && showPayOnce) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_payments_one_time);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                Bundle bundle = new Bundle();
                bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT);
                bundle.putString("bundle_key_custom_title", mappedTitle);

                return new GridLink(mappedTitle, PaymentMakeOneTimeActivity.class, bundle, icon, context.getString(R.string.acc_id_menu_payment_one_time_payment));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_payments_autopay")) {
            // AutoPay needs payments visible, autopay neither disabled nor hidden, and a recurring
            // method enabled. A non-empty profile autopay label replaces both the server caption
            // and the default string. The title then passes translateContent, translateCustomLabel
            // and translateContent in that order.
            if (!hidePayments && !profile.shouldDisableAutopay() && !profile.shouldHideAutopay()) {
                if (showAutoPay) {
                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_payments_auto_pay);
                    if (profile.getAutopayLabel() != null && !profile.getAutopayLabel().isEmpty()) {
                        mappedTitle = profile.getAutopayLabel();
                    }
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                    mappedTitle = Translator.translateCustomLabel(context, mappedTitle);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                    Bundle autopayBundle = new Bundle();
                    autopayBundle.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                    autopayBundle.putString("bundle_key_fragment_title", mappedTitle);
                    return new GridLink(mappedTitle, BlankActivity.class, autopayBundle, icon, context.getString(R.string.acc_id_menu_payment_autopay));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_payments_balance")) {
            // Account balance needs payments visible and charge details not hidden.
            if (!hidePayments) {
                if (profile != null && !profile.hideChargeDetails()) {
                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_payments_account_balance);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                    Bundle balanceBundle = new Bundle();
                    balanceBundle.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
                    balanceBundle.putString("bundle_key_fragment_title", mappedTitle);
                    return new GridLink(mappedTitle, BlankActivity.class, balanceBundle, icon, context.getString(R.string.acc_id_menu_payment_balance));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_payments_recentActivity")) {
            // Recent activity needs payments visible and the profile's recent-activity flag.
            if (!hidePayments) {
                if (profile.shouldShowPaymentRecentActivity()) {
                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_payments_recent_activity);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                    Bundle recentActivityBundle = new Bundle();
                    recentActivityBundle.putString("bundle_key_start_with_fragment_name", PaymentRecentActivityFragment.class.getCanonicalName());
                    recentActivityBundle.putString("bundle_key_fragment_title", mappedTitle);
                    return new GridLink(mappedTitle, BlankActivity.class, recentActivityBundle, icon, context.getString(R.string.acc_id_menu_payment_recent));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_payments_paymentAccounts")) {
            // Payment accounts depend only on payments being visible.
            if (!hidePayments) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_payments_accounts);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle accountBundle = new Bundle();
                accountBundle.putString("bundle_key_start_with_fragment_name", PaymentAccountsFragment.class.getCanonicalName());
                accountBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, accountBundle, icon, context.getString(R.string.acc_id_menu_payment_accounts));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_checkscan")) {
            // The check-scan group and both of its children depend only on isCheckScanEnabled; the
            // student guarantor flag is not checked for them.
            if(profile.isCheckScanEnabled()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_checkscan);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                return new GridLink(mappedTitle, new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_payment_checkscan));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_checkscan_scan_checks")) {
            // Scan checks opens CheckScanInstructionsFragment in BlankActivity.
            if(profile.isCheckScanEnabled()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_checkscan_scan_checks);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle scanIntroBundle = new Bundle();
                scanIntroBundle.putString("bundle_key_start_with_fragment_name", CheckScanInstructionsFragment.class.getCanonicalName());
                scanIntroBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, scanIntroBundle, icon, context.getString(R.string.acc_id_menu_checkscan_scan_checks));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_checkscan_check_deposit_summary")) {
            // Deposit summary opens CheckScanDepositSummaryFragment in BlankActivity, under the
            // same check-scan gate.
            if(profile.isCheckScanEnabled()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_checkscan_check_deposit_summary);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle scanIntroBundle = new Bundle();
                scanIntroBundle.putString("bundle_key_start_with_fragment_name", CheckScanDepositSummaryFragment.class.getCanonicalName());
                scanIntroBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, scanIntroBundle, icon, context.getString(R.string.acc_id_menu_checkscan_deposit_summary));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_maintenance")) {
            // The maintenance group is hidden when maintenance requests are hidden or the resident
            // is a student guarantor.
            if (!profile.shouldHideMaintenanceRequest() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_wo);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                return new GridLink(mappedTitle, new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_maintenance_title));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_maintenance_request")) {
            // New maintenance request: same gate as the group. It also passes the history item's
            // caption on as the list title of the request screen.
            if (!profile.shouldHideMaintenanceRequest() && !profile.isStudentGuarantor()) {
                // Obtain the title for the maintenance history menu item, if possible.
                String distanceRequestHistoryTitle = "";
                // The history caption is searched only when the context is HomeActivity. Top-level
                // items and their direct sub items are checked, and a later match replaces an
                // earlier one. The title stays empty when nothing matches or the caption is empty.
                if (context instanceof HomeActivity) {
                    ArrayList<MenuItemData> menuItems = ((HomeActivity) context).getMenuItems();
                    MenuItemData histMenuItem = null;
                    if (menuItems != null && menuItems.size() > 0) {
                        for (MenuItemData menuItemWalker : menuItems) {
                            if ("menu_maintenance_history".equalsIgnoreCase(menuItemWalker.getKey())) {
                                histMenuItem = menuItemWalker;
                            } else {
                                if (menuItemWalker.getSubItems() != null && menuItemWalker.getSubItems().size() > 0) {
                                    for (MenuItemData subItem : menuItemWalker.getSubItems()) {
                                        if ("menu_maintenance_history".equalsIgnoreCase(subItem.getKey())) {
                                            histMenuItem = subItem;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (histMenuItem != null && histMenuItem.getCaption() != null && !histMenuItem.getCaption().isEmpty()) {
                        distanceRequestHistoryTitle = Translator.translateMenuItem(context, histMenuItem.getCaption());
                    }
                }

                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_wo_new);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle newBundle = new Bundle();

                // Extra for bundle arguments...
                Bundle args = new Bundle();
                args.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
                args.putString("bundle_key_fragment_title", mappedTitle);
                args.putString("bundle_key_fragment_list_title", distanceRequestHistoryTitle);

                // The profile's work-order flow flag picks RequestNewStep1Fragment, otherwise
                // RequestNewFragment. The fragment name and its args go under the
                // bundle_straight_to_fragment keys for CommonActivity, together with the
                // work-order request code.
                newBundle.putString("bundle_straight_to_fragment",
                        profile.isUsingVirtuosoForWo() ? RequestNewStep1Fragment.class.getCanonicalName() :
                                RequestNewFragment.class.getCanonicalName());
                newBundle.putParcelable("bundle_straight_to_fragment_args", args);
                newBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);

                // Extras for backup/maintenance history style activities...
                newBundle.putString("bundle_key_fragment_title", mappedTitle);
                newBundle.putString("bundle_key_fragment_list_title", distanceRequestHistoryTitle);

                return new GridLink(mappedTitle, CommonActivity.class, newBundle, icon, context.getString(R.string.acc_id_menu_maintenance_request));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_maintenance_history")) {
            // Maintenance history opens CommonActivity without a fragment key, with the work-order
            // request code and the title as both screen and list title.
            if (!profile.shouldHideMaintenanceRequest() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_wo_history);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle historyBundle = new Bundle();
                historyBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);
                historyBundle.putString("bundle_key_fragment_title", mappedTitle);
                historyBundle.putString("bundle_key_fragment_list_title", mappedTitle);

                return new GridLink(mappedTitle, CommonActivity.class, historyBundle, icon, context.getString(R.string.acc_id_menu_maintenance_history));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community")) {
            // The community group depends only on the resident not being a student guarantor.
            if (!profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                return new GridLink(mappedTitle, new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_community_title));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_announcements")) {
            // Announcements open PropertyAnnouncementFragment in BlankActivity, with the mapped
            // title.
            if (!profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_announcements);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle announcementBundle = new Bundle();
                announcementBundle.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
                announcementBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, announcementBundle, icon, context.getString(R.string.acc_id_menu_community_announcements));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_events")) {
            // Events open PropertyEventsFragment, with the same student guarantor gate.
            if (!profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_events);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle eventBundle = new Bundle();
                eventBundle.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
                eventBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, eventBundle, icon, context.getString(R.string.acc_id_menu_community_events));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_bulletin_board")) {
            // Bulletin board needs the profile flag and no student guarantor. It opens
            // CommonActivity with activity type 2 instead of naming a fragment.
            if (profile.showBulletinBoard() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_bulletin_board);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle bulletinBundle = new Bundle();
                bulletinBundle.putInt("bundle_key_common_activity_type", 2);
                bulletinBundle.putString("bundle_key_fragment_title", mappedTitle);
                bulletinBundle.putString("bundle_key_fragment_list_title", mappedTitle);
                return new GridLink(mappedTitle, CommonActivity.class, bulletinBundle, icon, context.getString(R.string.acc_id_menu_community_bulletin_board));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_rsvp")) {
            // RSVP needs showRSVP and no student guarantor.
            if (profile.showRSVP() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_rsvp);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle rsvpBundle = new Bundle();
                rsvpBundle.putString("bundle_key_start_with_fragment_name", PropertyRSVPsFragment.class.getCanonicalName());
                rsvpBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, rsvpBundle, icon, context.getString(R.string.acc_id_menu_community_rsvp));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_notifications")) {
            // Notifications depend only on the student guarantor gate.
            if (!profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_notifications);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle notificationBundle = new Bundle();
                notificationBundle.putString("bundle_key_start_with_fragment_name", PropertyNotificationsFragment.class.getCanonicalName());
                notificationBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, notificationBundle, icon, context.getString(R.string.acc_id_menu_community_notifications));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_referrals")) {
            // Referrals need the flag, a non-empty URL and no student guarantor. The URL opens in
            // WebViewFragment inside BlankActivity with back navigation and no cancel button. The
            // web and screen titles use the default string rather than the mapped caption.
            if (profile.showResidentReferrals() && profile.getResidentReferralsUrl() != null && !profile.getResidentReferralsUrl().isEmpty()) {
                if (!profile.isStudentGuarantor()) {
                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_resident_referrals);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                    // For the Resident Referrals, we will display the web view in a Blank Activity.
                    Bundle args = new Bundle();
                    args.putString("bundle_key_url", profile.getResidentReferralsUrl());
                    args.putString("bundle_key_title", context.getString(R.string.menu_property_resident_referrals));
                    args.putBoolean("bundle_key_can_go_back", true);
                    args.putBoolean("bundle_key_show_cancel", false);

                    Bundle receivedBundle = new Bundle();
                    receivedBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                    receivedBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                    receivedBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_resident_referrals));

                    return new GridLink(mappedTitle, BlankActivity.class, receivedBundle, icon, context.getString(R.string.acc_id_menu_community_referrals));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_property_review")) {
            // Property review needs the flag and at least one review category. The link carries no
            // activity, extras or intent, only its title and description.
            if (profile.showPropertyReview() && profile.getPropertyReviewCategories() != null && !profile.getPropertyReviewCategories().isEmpty()) {
                if (!profile.isStudentGuarantor()) {
                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_review);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                    return new GridLink(mappedTitle, null, null, icon, context.getString(R.string.acc_id_menu_community_review));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_meet_team")) {
            // Meet the team depends only on showMeetTheTeam; there is no student guarantor check
            // here.
            if (profile.showMeetTheTeam()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_meet_the_team);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                Bundle rsvpBundle = new Bundle();
                rsvpBundle.putString("bundle_key_start_with_fragment_name", PropertyMeetTheTeamFragment.class.getCanonicalName());
                rsvpBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_meet_the_team));
                rsvpBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, rsvpBundle, icon, context.getString(R.string.acc_id_menu_community_meet_the_team));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_chat")) {
            // Chat needs the chat flag and a non-empty chat URL. The web view is of type WebChat,
            // with back navigation off and no cancel button.
            if (profile.isChatIQEnabled() && profile.getChatIQURL() != null && !profile.getChatIQURL().isEmpty()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_chat);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                // For the Chat, we will display the web view in a Blank Activity.
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getChatIQURL());
                args.putString("bundle_key_title", context.getString(R.string.menu_property_chat));
                args.putBoolean("bundle_key_can_go_back", false);
                args.putBoolean("bundle_key_show_cancel", false);
                args.putString("bundle_key_web_view_type", Common.WebViewType.WebChat.name());

                Bundle receivedBundle = new Bundle();
                receivedBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                receivedBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                receivedBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_chat));

                return new GridLink(mappedTitle, BlankActivity.class, receivedBundle, icon, context.getString(R.string.acc_id_menu_community_chat));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_community_faq")) {
            // FAQ has no gate: every item with this key yields a link.
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_property_faq);
            mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

            Bundle faqBundle = new Bundle();
            faqBundle.putString("bundle_key_start_with_fragment_name", PropertyFAQFragment.class.getCanonicalName());
            faqBundle.putString("bundle_key_fragment_title", mappedTitle);
            return new GridLink(mappedTitle, BlankActivity.class, faqBundle, icon, context.getString(R.string.acc_id_menu_community_faq));
        } else if (menuItem.getKey().equalsIgnoreCase("menu_resident_advocacy")) {
            // Resident advocacy needs the flag and no student guarantor. The fragment title is the
            // default string, while the menu row shows the mapped caption.
            if (profile.showResAdvocacy() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_res_advocacy);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle advocacyBundle = new Bundle();
                advocacyBundle.putString("bundle_key_start_with_fragment_name", PropertyResAdvocacyStepOneFragment.class.getCanonicalName());
                advocacyBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_res_advocacy));
                return new GridLink(mappedTitle, BlankActivity.class, advocacyBundle, icon, context.getString(R.string.acc_id_menu_community_res_advocacy));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge")) {
            // The concierge group needs concierge visible and no student guarantor. Each concierge
            // child below also checks its own hide flag plus these two.
            if (!profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                return new GridLink(mappedTitle, new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_concierge_title));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_authorizedGuests")) {
            // Authorized guests open ConciergeAuthorizedGuestsFragment.
            if (!profile.shouldHideConciergeAuthorizedGuest() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_authorized_guests);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle authGuestsBundle = new Bundle();
                authGuestsBundle.putString("bundle_key_start_with_fragment_name", ConciergeAuthorizedGuestsFragment.class.getCanonicalName());
                authGuestsBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, authGuestsBundle, icon, context.getString(R.string.acc_id_menu_concierge_authorized_guests));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_awayNotices")) {
            // Away notices open ConciergeAwayNoticesFragment.
            if (!profile.shouldHideConciergeAwayNotice() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_away_notices);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle awayNoticeBundle = new Bundle();
                awayNoticeBundle.putString("bundle_key_start_with_fragment_name", ConciergeAwayNoticesFragment.class.getCanonicalName());
                awayNoticeBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, awayNoticeBundle, icon, context.getString(R.string.acc_id_menu_concierge_away_notices));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_packageDeliveries")) {
            // Package deliveries open ConciergePackagesFragment.
            if (!profile.shouldHideConciergePackageDelivery() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_package_deliveries);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle packagesBundle = new Bundle();
                packagesBundle.putString("bundle_key_start_with_fragment_name", ConciergePackagesFragment.class.getCanonicalName());
                packagesBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, packagesBundle, icon, context.getString(R.string.acc_id_menu_concierge_packages));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_keyTrackings")) {
            // Key tracking opens ConciergeKeysFragment.
            if (!profile.shouldHideConciergeKeyTracking() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_key_trackings);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle keysBundle = new Bundle();
                keysBundle.putString("bundle_key_start_with_fragment_name", ConciergeKeysFragment.class.getCanonicalName());
                keysBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, keysBundle, icon, context.getString(R.string.acc_id_menu_concierge_key_trackings));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_preferences")) {
            // Preferences open ConciergePreferenceFragment from the concierge group; the settings
            // key further down opens the same fragment.
            if (!profile.shouldHideConciergePreferences() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_preference);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle preferenceBundle = new Bundle();
                preferenceBundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
                preferenceBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, preferenceBundle, icon, context.getString(R.string.acc_id_menu_concierge_preference));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_reservationHistory")) {
            // Reservation history and reserve amenity share the reservation hide flag. Both carry
            // the create-reservation request code.
            if (!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_reservation_history);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle reservationBundle = new Bundle();
                reservationBundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
                reservationBundle.putString("bundle_key_fragment_title", mappedTitle);
                reservationBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_CREATE_RESERVATION);

                return new GridLink(mappedTitle, BlankActivity.class, reservationBundle, icon, context.getString(R.string.acc_id_menu_concierge_reservation_history));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_reserveAmenity")) {
            // Reserve amenity starts at ConciergeReservationStepOneFragment.
            if (!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_reservation_new);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle reserveBundle = new Bundle();
                reserveBundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
                reserveBundle.putString("bundle_key_fragment_title", mappedTitle);
                reserveBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_CREATE_RESERVATION);

                return new GridLink(mappedTitle, BlankActivity.class, reserveBundle, icon, context.getString(R.string.acc_id_menu_concierge_reserve_amenity));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_lease")) {
            // A sub item without a key always keeps the lease menu visible.
            boolean hasServiceRequestMenu = false;
            // The server item's sub items are iterated directly, so this branch expects
            // getSubItems to be non-null.
            for (MenuItemData subMenuItem : menuItem.getSubItems()) {
                if (subMenuItem.getKey() == null || subMenuItem.getKey().isEmpty()) {
                    hasServiceRequestMenu = true;
                    break;
                }
            }

            // The lease group shows when a keyless sub item exists, or when service requests or
            // lease renewal are allowed outside payment-only and maintenance-only portals for
            // someone who is not a student guarantor.
            if (hasServiceRequestMenu
                    || ((profile.canAddServiceRequest() || profile.shouldShowLeaseRenewal())
                    && !profile.isPaymentOnlyPortal()
                    && !profile.isMaintenanceOnlyPortal()
                    && !profile.isStudentGuarantor())) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_lease);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
                return new GridLink(mappedTitle, new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_lease_title));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_lease_newRequest")) {
            // New office request needs canAddServiceRequest and no student guarantor. It opens
            // RequestNewFragment in CommonActivity with the LeasingOffice request type, activity
            // type 3 and the work-order request code.
            if (!profile.isStudentGuarantor() && (profile.canAddServiceRequest())) {
                String distanceRequestHistoryTitle = "";
                // Same caption search as the maintenance branch, but for
                // menu_lease_requestHistory, to title the request list.
                if (context instanceof HomeActivity) {
                    ArrayList<MenuItemData> menuItems = ((HomeActivity) context).getMenuItems();
                    MenuItemData histMenuItem = null;
                    if (menuItems != null && menuItems.size() > 0) {
                        for (MenuItemData menuItemWalker : menuItems) {
                            if ("menu_lease_requestHistory".equalsIgnoreCase(menuItemWalker.getKey())) {
                                histMenuItem = menuItemWalker;
                            } else {
                                if (menuItemWalker.getSubItems() != null && menuItemWalker.getSubItems().size() > 0) {
                                    for (MenuItemData subItem : menuItemWalker.getSubItems()) {
                                        if ("menu_lease_requestHistory".equalsIgnoreCase(subItem.getKey())) {
                                            histMenuItem = subItem;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (histMenuItem != null && histMenuItem.getCaption() != null && !histMenuItem.getCaption().isEmpty()) {
                        distanceRequestHistoryTitle = Translator.translateMenuItem(context, histMenuItem.getCaption());
                    }
                }

                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_lease_office_request_new);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle distanceRequestBundle = new Bundle();
                distanceRequestBundle.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
                distanceRequestBundle.putInt("bundle_key_common_activity_type", 3);
                distanceRequestBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);

                // Extra for bundle arguments...
                Bundle args = new Bundle();
                args.putString("argument_fragment_type", Common.RequestType.LeasingOffice.name());
                args.putString("bundle_key_fragment_title", mappedTitle);
                args.putString("bundle_key_fragment_list_title", distanceRequestHistoryTitle);
                distanceRequestBundle.putParcelable("bundle_straight_to_fragment_args", args);

                distanceRequestBundle.putString("bundle_key_fragment_title", mappedTitle);
                distanceRequestBundle.putString("bundle_key_fragment_list_title", distanceRequestHistoryTitle);

                return new GridLink(mappedTitle, CommonActivity.class, distanceRequestBundle, icon, context.getString(R.string.acc_id_menu_lease_leasing_office_request));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_lease_requestHistory")) {
            // Office request history needs canAddServiceRequest, while the hard-coded menu also
            // accepts showServiceRequestHistory. It opens CommonActivity with activity type 3.
            if (!profile.isStudentGuarantor() && (profile.canAddServiceRequest())) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_lease_office_request_history);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle distanceHistoryBundle = new Bundle();
                distanceHistoryBundle.putInt("bundle_key_common_activity_type", 3);
                distanceHistoryBundle.putString("bundle_key_fragment_title", mappedTitle);
                distanceHistoryBundle.putString("bundle_key_fragment_list_title", mappedTitle);
                return new GridLink(mappedTitle, CommonActivity.class, distanceHistoryBundle, icon, context.getString(R.string.acc_id_menu_lease_leasing_office_request_history));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_lease_renewal")) {
            // Lease renewal needs a renewal URL, the renewal flag and no student guarantor. The
            // web view forces iframe content.
            if (profile.getLeaseRenewalUrl() != null && !profile.getLeaseRenewalUrl().isEmpty()) {
                if (profile.shouldShowLeaseRenewal() && !profile.isStudentGuarantor()) {

                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_lease_renewal);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                    // For the Lease Renewal, we will display the web view in a Blank Activity.
                    Bundle args = new Bundle();
                    args.putString("bundle_key_url", profile.getLeaseRenewalUrl());
                    args.putString("bundle_key_title", context.getString(R.string.menu_lease_renewal));
                    args.putBoolean("bundle_key_force_iframe_content", true);
                    args.putBoolean("bundle_key_can_go_back", true);
                    args.putBoolean("bundle_key_show_cancel", false);

                    Bundle receivedBundle = new Bundle();
                    receivedBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                    receivedBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                    receivedBundle.putString("bundle_key_fragment_title", mappedTitle);

                    return new GridLink(mappedTitle, BlankActivity.class, receivedBundle, icon, context.getString(R.string.acc_id_menu_lease_lease_renewal));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_renters_insurance")) {
            // Renters insurance needs a URL, the insurance flag and no student guarantor; iframe
            // content is not forced.
            if (profile.getRentersInsuranceURL() != null && !profile.getRentersInsuranceURL().isEmpty()) {
                if (profile.isRentersInsuranceEnabled() && !profile.isStudentGuarantor()) {
                    String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_lease_renters_insurance);
                    mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                    Bundle args = new Bundle();
                    args.putString("bundle_key_url", profile.getRentersInsuranceURL());
                    args.putString("bundle_key_title", context.getString(R.string.menu_lease_renters_insurance));
                    args.putBoolean("bundle_key_force_iframe_content", false);
                    args.putBoolean("bundle_key_can_go_back", true);
                    args.putBoolean("bundle_key_show_cancel", false);

                    Bundle receivedBundle = new Bundle();
                    receivedBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                    receivedBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                    receivedBundle.putString("bundle_key_fragment_title", mappedTitle);

                    return new GridLink(mappedTitle, BlankActivity.class, receivedBundle, icon, context.getString(R.string.acc_id_menu_lease_renters_insurance));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_my_documents")) {
            // shouldShowDocumentSigning gates both My Documents and Sign Documents, and each also
            // needs its own non-empty URL.
            if (profile.shouldShowDocumentSigning() && profile.getMyDocumentsUrl() != null && !profile.getMyDocumentsUrl().isEmpty()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_my_documents);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle documentBundle = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getMyDocumentsUrl());
                args.putString("bundle_key_title", context.getString(R.string.menu_my_documents));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                documentBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                documentBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                documentBundle.putString("bundle_key_fragment_title", mappedTitle);

                return new GridLink(mappedTitle, BlankActivity.class, documentBundle, icon, context.getString(R.string.acc_id_menu_my_documents));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_signDocuments")) {
            // Document signing opens its URL in WebViewFragment with back navigation and no cancel
            // button.
            if (profile.shouldShowDocumentSigning() && profile.getDocumentSigningUrl() != null && !profile.getDocumentSigningUrl().isEmpty()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_doc_signing);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle documentSignBundle = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getDocumentSigningUrl());
                args.putString("bundle_key_title", context.getString(R.string.menu_doc_signing));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                documentSignBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                documentSignBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                documentSignBundle.putString("bundle_key_fragment_title", mappedTitle);

                return new GridLink(mappedTitle, BlankActivity.class, documentSignBundle, icon, context.getString(R.string.acc_id_menu_doc_signing));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_inspection")) {
            // The inspection form needs the flag and no student guarantor, and opens
            // InspectionHomeFragment.
            if (profile.showInspectionForm() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_inspection_form);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle inspectionBundle = new Bundle();
                inspectionBundle.putString("bundle_key_start_with_fragment_name", InspectionHomeFragment.class.getCanonicalName());
                inspectionBundle.putString("bundle_key_fragment_title", mappedTitle);

                return new GridLink(mappedTitle, BlankActivity.class, inspectionBundle, icon, context.getString(R.string.acc_id_menu_inspection_form));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_parking")) {
            // Parking manager needs the flag and no student guarantor. It opens CommonActivity
            // with activity type 4 and the title as both screen and list title.
            if (profile.isParkingManagerEnabled() && !profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_parking_manager);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle parkingBundle = new Bundle();
                parkingBundle.putInt("bundle_key_common_activity_type", 4);
                parkingBundle.putString("bundle_key_fragment_title", mappedTitle);
                parkingBundle.putString("bundle_key_fragment_list_title", mappedTitle);

                return new GridLink(mappedTitle, CommonActivity.class, parkingBundle, icon, context.getString(R.string.acc_id_menu_parking_manager));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_power")) {
            // The power link needs the flag and a non-empty URL, and opens that URL in a web view.
            if (profile.showRsPower() && profile.getRsPowerUrl() != null && !profile.getRsPowerUrl().isEmpty()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_rs_power);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle powerBundle = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getRsPowerUrl());
                args.putString("bundle_key_title", context.getString(R.string.menu_rs_power));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                powerBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                powerBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                powerBundle.putString("bundle_key_fragment_title", mappedTitle);

                return new GridLink(mappedTitle, BlankActivity.class, powerBundle, icon, context.getString(R.string.acc_id_menu_rs_power));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_smart_home")) {
            // Smart home depends only on shouldShowSmartHome; the hard-coded menu also excludes
            // student guarantors.
            if (profile.shouldShowSmartHome()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_smart_home);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle smartHomeBundle = new Bundle();
                smartHomeBundle.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());
                smartHomeBundle.putString("bundle_key_fragment_title", mappedTitle);

                return new GridLink(mappedTitle, BlankActivity.class, smartHomeBundle, icon, context.getString(R.string.acc_id_menu_smart_home));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_settings")) {
            // The settings group has no gate; its children come from the item's sub items.
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_settings);
            mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

            return new GridLink(mappedTitle, new ArrayList<GridLink>(), icon, context.getString(R.string.acc_id_menu_settings_title));
        } else if (menuItem.getKey().equalsIgnoreCase("menu_settings_personalInfo")) {
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_profile);
            mappedTitle = Translator.translateContent((Activity) context, mappedTitle);
            // Student guarantors get their guarantor profile URL in a web view. Everyone else gets
            // ProfileFragment with the settings request code.
            if (profile.isStudentGuarantor()) {
                Bundle profileBundle = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getGuarantorProfileUrl());
                args.putString("bundle_key_title", context.getString(R.string.menu_profile));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                profileBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                profileBundle.putParcelable("bundle_key_start_fragment_with_args", args);
                profileBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, profileBundle, icon, context.getString(R.string.acc_id_menu_settings_personal_info));
            } else {
                Bundle profileBundle = new Bundle();
                profileBundle.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
                profileBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_profile));
                profileBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_SETTINGS);
                profileBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, profileBundle, icon, context.getString(R.string.acc_id_menu_settings_personal_info));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_settings_conciergePreferences")) {
            // Concierge preferences under settings need only concierge visible, without the
            // student guarantor check of the concierge-group variant.
            if (!profile.shouldHideConcierge()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_concierge_preferences);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle conciergePrefBundle = new Bundle();
                conciergePrefBundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
                conciergePrefBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, conciergePrefBundle, icon, context.getString(R.string.acc_id_menu_settings_concierge_preference));
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_settings_termsAndConditions")) {
            // Terms and conditions open InformationActivity, with the title under
            // bundle_key_custom_title.
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.terms_and_conditions);
            mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

            Bundle informationBundle = new Bundle();
            informationBundle.putString("bundle_key_custom_title", mappedTitle);
            return new GridLink(mappedTitle, InformationActivity.class, informationBundle, icon, context.getString(R.string.acc_id_menu_settings_terms_conditions));
        } else if (menuItem.getKey().equalsIgnoreCase("menu_giveFeedback")) {
            // No menu link for feedback.
        } else if (menuItem.getKey().equalsIgnoreCase("menu_more")) {
            // The More group has no gate. getDefaultMenuLinks later removes it when no custom page
            // or other child was attached.
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_custom_pages);
            mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

            return new GridLink(mappedTitle, new ArrayList<>(), icon, context.getString(R.string.acc_id_menu_more_title));
        } else if (menuItem.getKey().equalsIgnoreCase("menu_settings_biometricsignin")) {
            String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_biometric_setup);
            mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

            // FingerprintManager as a class-based system service needs API 23. On older devices,
            // or without fingerprint hardware, this key returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);

                // Only shown when fingerprint hardware is present...
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    Bundle biometricBundle = new Bundle();
                    biometricBundle.putString("bundle_key_fragment_title", mappedTitle);
                    // The null icon becomes ic_circle_outline in the activity constructor, and the
                    // item's own icon is not used.
                    return new GridLink(mappedTitle, FingerprintActivity.class, biometricBundle, null, context.getString(R.string.acc_id_menu_settings_biometric_sign_in));
                }
            }
        } else if (menuItem.getKey().equalsIgnoreCase("menu_settings_pushnotifications")) {
            // Push notification settings depend only on the student guarantor gate; the null icon
            // falls back to the circle outline.
            if (!profile.isStudentGuarantor()) {
                String mappedTitle = (menuItem.getCaption() != null && !menuItem.getCaption().isEmpty()) ? Translator.translateMenuItem(context, menuItem.getCaption()) : context.getString(R.string.menu_push_notification);
                mappedTitle = Translator.translateContent((Activity) context, mappedTitle);

                Bundle pushBundle = new Bundle();
                pushBundle.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
                pushBundle.putString("bundle_key_fragment_title", mappedTitle);
                return new GridLink(mappedTitle, BlankActivity.class, pushBundle, null, context.getString(R.string.acc_id_menu_settings_push_notification));
            }
        }

        // Keys whose gate failed, unknown keys and the feedback key all end here with null.
        return null;
    }

    // Builds the menu from server items, two levels deep: each item's sub items become its
    // children and anything deeper is not read. Null links are left out. The method expects a
    // resident profile and non-null sub item lists.
    public ArrayList<GridLink> getDefaultMenuLinks(ArrayList<MenuItemData> menuItems) {
        if (menuItems == null || menuItems.isEmpty()) {
            return getDefaultMenuLinks();
        }

        ResidentProfile profile = Common.getResidentProfile(mActivity);

        ArrayList<GridLink> links = new ArrayList<>();
        for (MenuItemData menuItem: menuItems) {
            GridLink link;
            // Items without a key are handled by type; items with a key go straight to
            // GetLinkForKey.
            if (menuItem.getKey() == null || menuItem.getKey().isEmpty()) {
                if (menuItem.getType() == MenuItemData.MenuItemType.Standard) {
                    link = GetLinkForKey(getContext(), profile, menuItem, false);
                } else if (menuItem.getType() == MenuItemData.MenuItemType.CustomPage || menuItem.getType() == MenuItemData.MenuItemType.ItemOfInterest) {
                    // CustomPage and ItemOfInterest items are looked up in mCustomPages by object
                    // pointer. An unmatched pointer gives null, which drops the item and all its
                    // sub items.
                    link = GetCustomPageLinkForId(menuItem.getObjectPointer(), menuItem.getIcon(), menuItem.getCaption());
                } else if(menuItem.getType() == MenuItemData.MenuItemType.NewSection) {
                    // A new section becomes a header link with no target but an empty sub list, so
                    // its sub items appear as children. Its icon comes from the item, with the
                    // circle outline as fallback.
                    int icon = GetResourceForIconKey(getContext(), menuItem.getIcon());
                    if(icon == 0) {
                        icon = R.drawable.ic_circle_outline;
                    }
                    link = new GridLink(Translator.translateContent(mActivity, menuItem.getCaption()), null, null, icon, menuItem.getCaption());

                } else {
                    // Any other keyless type is built like a section but with a null icon, which
                    // the activity constructor turns into the circle outline.
                    link = new GridLink(Translator.translateContent(mActivity, menuItem.getCaption()), null, null, null, menuItem.getCaption());
                }
            } else {
                link = GetLinkForKey(getContext(), profile, menuItem, false);
            }

            if (link != null) {
                links.add(link);
            }

            // Sub items are skipped when their parent produced no link. Otherwise they attach to
            // whatever link the parent produced, so a leaf that receives children becomes a group:
            // tapping it then expands it instead of reaching the listener.
            for (MenuItemData subMenuItem : menuItem.getSubItems()) {
                GridLink subLink = null;
                if (link == null) {
                    continue;
                }
                if (subMenuItem.getKey() == null || subMenuItem.getKey().isEmpty()) {
                    if (subMenuItem.getType() == MenuItemData.MenuItemType.Standard) {
                        subLink = GetLinkForKey(getContext(), profile, subMenuItem, false);
                    } else if (subMenuItem.getType() == MenuItemData.MenuItemType.ItemOfInterest ||
                            subMenuItem.getType() == MenuItemData.MenuItemType.CustomPage) {
                        // Keyless sub custom pages pass an empty icon key and so get the circle
                        // outline. Keyless sub items of any other non-Standard type produce no
                        // link.
                        subLink = GetCustomPageLinkForId(subMenuItem.getObjectPointer(), "", subMenuItem.getCaption());
                    }
                } else {
                    subLink = GetLinkForKey(getContext(), profile, subMenuItem, false);
                }

                if (subLink != null) {
                    link.mSubOptions.add(subLink);
                }
            }
        }

        // Remove the "More" menu option if it has no children...
        boolean removeIt = false;
        // Finds the first link whose description equals the More title, ignoring case, and that
        // has no descendants, then removes it. A More group that received children is kept.
        int moreIndex = -1;
        for (int i = 0; i < links.size(); i++) {
            GridLink link = links.get(i);
            if (link.mContentDescription.equalsIgnoreCase(mActivity.getString(R.string.acc_id_menu_more_title)) &&
                    link.getChildCount() == 0) {
                removeIt = true;
                moreIndex = i;
                break;
            }
        }

        if (removeIt) {
            links.remove(moreIndex);
        }

        return links;
    }

    // Hard-coded menu, in this order: Payments, CheckScan, Maintenance, Community, Concierge,
    // Smart Home, Lease, My Documents, Document Signing, Inspection, Parking, Settings, More. Each
    // part is gated by profile flags. A profile with limited access gets an empty list.
    @SuppressWarnings("RedundantCast")
    public ArrayList<GridLink> getDefaultMenuLinks() {
        ResidentProfile profile = Common.getResidentProfile(mActivity);
        ArrayList<GridLink> links = new ArrayList<>();
        boolean isStudentGuarantor = profile.isStudentGuarantor();

        // Profiles with limited access get no menu links.
        if (profile.hasLimitedAccess()) {
            return links;
        }

        // Payments menu.
        if ((!profile.isMaintenanceOnlyPortal()) && !profile.hidePaymentSection()) {
            // The Payments group always receives the Payment Accounts child below, so once this
            // block runs it is never empty.
            String title = Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments));
            GridLink paymentLinks = new GridLink(title, new ArrayList<GridLink>(), R.drawable.ic_menu_payment, getContext().getString(R.string.acc_id_menu_payment_title));

            // The same one-time and recurring checks as in GetLinkForKey, computed again for this
            // menu.
            boolean showPayOnce = !(profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) &&
                    (profile.isThirdPartyPaymentEnabled() ||
                            profile.isOneTimeCreditCardEnabled() ||
                            profile.isOneTimeDebitCardEnabled() ||
                            profile.isOneTimeAchEnabled());
            boolean showAutoPay = !(profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) &&
                    (profile.isRecurringAchEnabled() || profile.isRecurringCreditCardEnabled() || profile.isRecurringDebitCardEnabled());

            // Make a Payment
            if (showPayOnce) {
                Bundle makeBundle = new Bundle();
                makeBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT);
                paymentLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_one_time)),
                        PaymentMakeOneTimeActivity.class,
                        makeBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_payment_one_time_payment)));
            }

            // Set up AutoPay
            if (!profile.shouldDisableAutopay()) {
                // The autopay label replaces the default title when non-empty. The title then
                // passes translateContent, translateCustomLabel, and translateContent once more
                // when the link is built.
                if (showAutoPay) {
                    String defaultTitle = getContext().getString(R.string.menu_payments_auto_pay);
                    String mappedTitle = defaultTitle;
                    if (profile.getAutopayLabel() != null && !profile.getAutopayLabel().isEmpty()) {
                        mappedTitle = profile.getAutopayLabel();
                    }
                    mappedTitle = Translator.translateContent(mActivity, mappedTitle);
                    mappedTitle = Translator.translateCustomLabel(mActivity, mappedTitle);

                    Bundle autoBundle = new Bundle();
                    autoBundle.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                    paymentLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, mappedTitle),
                            BlankActivity.class,
                            autoBundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_payment_autopay)));
                }
            }

            // Account Balance
            if (!profile.hideChargeDetails()) {
                // Account balance is listed unless charge details are hidden.
                Bundle balanceBundle = new Bundle();
                balanceBundle.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
                paymentLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_account_balance)),
                        BlankActivity.class,
                        balanceBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_payment_balance)));
            }

            // Recent Activity
            if (profile.shouldShowPaymentRecentActivity()) {
                Bundle recentActivityBundle = new Bundle();
                recentActivityBundle.putString("bundle_key_start_with_fragment_name", PaymentRecentActivityFragment.class.getCanonicalName());
                paymentLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_recent_activity)),
                        BlankActivity.class,
                        recentActivityBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_payment_recent)));
            }

            // Payment Accounts
            Bundle accountsBundle = new Bundle();
            // Payment accounts has no condition inside the Payments block.
            accountsBundle.putString("bundle_key_start_with_fragment_name", PaymentAccountsFragment.class.getCanonicalName());
            paymentLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_accounts)),
                    BlankActivity.class,
                    accountsBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_payment_accounts)));

            links.add(paymentLinks);
        }

        // CheckScan menu.
        if(profile.isCheckScanEnabled()){
            // CheckScan adds its group with both children, scan checks and deposit summary,
            // whenever the feature is enabled.
            String title = Translator.translateContent(mActivity, getContext().getString(R.string.menu_checkscan));
            GridLink checkScanLinks = new GridLink(title, new ArrayList<GridLink>(), R.drawable.ic_menu_payment, getContext().getString(R.string.acc_id_menu_checkscan_title));

            // Scan Checks
            Bundle scanIntroBundle = new Bundle();
            scanIntroBundle.putString("bundle_key_start_with_fragment_name", CheckScanInstructionsFragment.class.getCanonicalName());
            checkScanLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_checkscan_scan_checks)),
                    BlankActivity.class,
                    scanIntroBundle,
                    null,
                    getContext().getString(R.string.menu_checkscan_scan_checks)));

            // Check Deposit Summary
            Bundle scanSummaryBundle = new Bundle();
            scanSummaryBundle.putString("bundle_key_start_with_fragment_name", CheckScanDepositSummaryFragment.class.getCanonicalName());
            checkScanLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_checkscan_check_deposit_summary)),
                    BlankActivity.class,
                    scanSummaryBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_checkscan_deposit_summary)));


            links.add(checkScanLinks);
        }

        // Submit Requests
        if (!profile.shouldHideMaintenanceRequest() && !isStudentGuarantor) {
            // The new-request extras mirror the keyed maintenance request link: fragment choice by
            // the work-order flow flag, the Maintenance request type and the work-order request
            // code. Titles are not passed here.
            Bundle newBundle = new Bundle();

            Bundle args = new Bundle();
            args.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
            newBundle.putString("bundle_straight_to_fragment",
                    profile.isUsingVirtuosoForWo() ? RequestNewStep1Fragment.class.getCanonicalName() :
                            RequestNewFragment.class.getCanonicalName());
            newBundle.putParcelable("bundle_straight_to_fragment_args", args);
            newBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);

            Bundle histBundle = new Bundle();
            histBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);

            String title = Translator.translateContent(mActivity, getContext().getString(R.string.menu_wo));
            // Arrays.asList returns a fixed-size list. Copying it into an ArrayList below keeps
            // this group's sub list open to add calls, like every other group.
            List<GridLink> subOptions = Arrays.asList(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_wo_new)),
                            CommonActivity.class,
                            newBundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_maintenance_request)),
                    new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_wo_history)),
                            CommonActivity.class,
                            histBundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_maintenance_history)));

            GridLink maintenanceLinks = new GridLink(title, new ArrayList<GridLink>(subOptions), R.drawable.ic_maintenance, getContext().getString(R.string.acc_id_menu_maintenance_title));

            links.add(maintenanceLinks);
        }

        // My Community
        if (!isStudentGuarantor) {
            // Community children are added by flag. The group is added only when at least one
            // child was, although announcements, events, notifications and FAQ are always present.
            String title = Translator.translateContent(mActivity, getContext().getString(R.string.menu_property));
            GridLink propertyLinks = new GridLink(title, new ArrayList<GridLink>(), R.drawable.ic_menu_community, getContext().getString(R.string.acc_id_menu_community_title));

            // Property Announcements
            Bundle announcementBundle = new Bundle();
            announcementBundle.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
            // The announcements fragment gets its title upper-cased, while the menu row shows the
            // translated text.
            announcementBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_announcements).toUpperCase());
            propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_announcements)),
                    BlankActivity.class,
                    announcementBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_community_announcements)));

            // Property Events
            Bundle eventBundle = new Bundle();
            eventBundle.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
            propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_events)),
                    BlankActivity.class,
                    eventBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_community_events)));

            // Bulletin Board
            if (profile.showBulletinBoard()) {
                // The bulletin board opens CommonActivity with activity type 2, matching the keyed
                // link.
                Bundle bulletBundle = new Bundle();
                bulletBundle.putInt("bundle_key_common_activity_type", 2);
                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_bulletin_board)),
                        CommonActivity.class,
                        bulletBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_bulletin_board)));
            }

            // RSVP's
            if (profile.showRSVP()) {
                Bundle rsvpBundle = new Bundle();
                rsvpBundle.putString("bundle_key_start_with_fragment_name", PropertyRSVPsFragment.class.getCanonicalName());
                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_rsvp)),
                        BlankActivity.class,
                        rsvpBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_rsvp)));
            }

            // Property Notifications
            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyNotificationsFragment.class.getCanonicalName());
            propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_notifications)),
                    BlankActivity.class,
                    bundle,
                    null,
                    getContext().getString(R.string.menu_property_notifications)));

            // Resident Referrals
            if (profile.showResidentReferrals() && profile.getResidentReferralsUrl() != null && !profile.getResidentReferralsUrl().isEmpty()) {
                // Referrals need the flag and a non-empty URL, and open that URL in
                // WebViewFragment with back navigation.
                Bundle bundle_withArgs = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getResidentReferralsUrl());
                args.putString("bundle_key_title", mActivity.getString(R.string.menu_property_resident_referrals));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                bundle_withArgs.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                bundle_withArgs.putParcelable("bundle_key_start_fragment_with_args", args);
                bundle_withArgs.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_resident_referrals));

                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_resident_referrals)),
                        BlankActivity.class,
                        bundle_withArgs,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_referrals)));
            }

            // Property review
            if (profile.showPropertyReview() && profile.getPropertyReviewCategories() != null && !profile.getPropertyReviewCategories().isEmpty()) {
                // The review entry carries no activity, extras or intent; only its title and
                // description identify it.
                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_review)),
                        null,
                        null,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_review)));
            }

            // Meet the team
            if (profile.showMeetTheTeam()) {
                Bundle rsvpBundle = new Bundle();
                rsvpBundle.putString("bundle_key_start_with_fragment_name", PropertyMeetTheTeamFragment.class.getCanonicalName());
                rsvpBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_meet_the_team));
                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_meet_the_team)),
                        BlankActivity.class,
                        rsvpBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_meet_the_team)));
            }

            // Chat
            if (profile.isChatIQEnabled() && profile.getChatIQURL() != null && !profile.getChatIQURL().isEmpty()) {
                // Chat opens a WebChat web view with back navigation off.
                Bundle bundle_withArgs = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getChatIQURL());
                args.putString("bundle_key_title", getContext().getString(R.string.menu_property_chat));
                args.putBoolean("bundle_key_can_go_back", false);
                args.putBoolean("bundle_key_show_cancel", false);
                args.putString("bundle_key_web_view_type", Common.WebViewType.WebChat.name());

                bundle_withArgs.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                bundle_withArgs.putParcelable("bundle_key_start_fragment_with_args", args);
                bundle_withArgs.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_chat));

                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_chat)),
                        BlankActivity.class,
                        bundle_withArgs,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_chat)));
            }

            // FAQ
            Bundle faqBundle = new Bundle();
            faqBundle.putString("bundle_key_start_with_fragment_name", PropertyFAQFragment.class.getCanonicalName());
            faqBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_faq));
            propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_faq)),
                    BlankActivity.class,
                    faqBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_community_faq)));

            // Resident Advocacy
            if (profile.showResAdvocacy() && !profile.isStudentGuarantor()) {
                // Resident advocacy opens its first step fragment with the default title.
                Bundle resAdvocacyBundle = new Bundle();
                resAdvocacyBundle.putString("bundle_key_start_with_fragment_name", PropertyResAdvocacyStepOneFragment.class.getCanonicalName());
                resAdvocacyBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_res_advocacy));
                propertyLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_res_advocacy)),
                        BlankActivity.class,
                        resAdvocacyBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_res_advocacy)));
            }

            // if any properties has been added to the 2nd level menu list, add it to the 1st level else dont add the menu lev 1 item
            if (!propertyLinks.getSubOptions().isEmpty()) {
                links.add(propertyLinks);
            }
        }

        // Concierge
        if (!profile.shouldHideConcierge() && !isStudentGuarantor) {
            // Each concierge child has its own hide flag. The group is added only if at least one
            // child survives.
            String title = Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge));
            GridLink conciergeLinks = new GridLink(title, new ArrayList<GridLink>(), R.drawable.ic_concierge_tile, getContext().getString(R.string.acc_id_menu_concierge_title));

            // Authorized Guests
            if (!profile.shouldHideConciergeAuthorizedGuest()) {
                Bundle guestsBundle = new Bundle();
                guestsBundle.putString("bundle_key_start_with_fragment_name", ConciergeAuthorizedGuestsFragment.class.getCanonicalName());
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_authorized_guests)),
                        BlankActivity.class,
                        guestsBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_authorized_guests)));
            }

            // Away Notices
            if (!profile.shouldHideConciergeAwayNotice()) {
                Bundle facilitiesBundle = new Bundle();
                facilitiesBundle.putString("bundle_key_start_with_fragment_name", ConciergeAwayNoticesFragment.class.getCanonicalName());
                facilitiesBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_away_notices).toUpperCase());
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_away_notices)),
                        BlankActivity.class,
                        facilitiesBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_away_notices)));
            }

            // Package Deliveries
            if (!profile.shouldHideConciergePackageDelivery()) {
                Bundle packageDeliveryBundle = new Bundle();
                packageDeliveryBundle.putString("bundle_key_start_with_fragment_name", ConciergePackagesFragment.class.getCanonicalName());
                packageDeliveryBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_package_deliveries).toUpperCase());
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_package_deliveries)),
                        BlankActivity.class,
                        packageDeliveryBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_packages)));
            }

            // Key Trackings
            if (!profile.shouldHideConciergeKeyTracking()) {
                Bundle keyTrackingBundle = new Bundle();
                keyTrackingBundle.putString("bundle_key_start_with_fragment_name", ConciergeKeysFragment.class.getCanonicalName());
                keyTrackingBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_key_trackings));
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_key_trackings)),
                        BlankActivity.class,
                        keyTrackingBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_key_trackings)));
            }

            // Preferences
            if (!profile.shouldHideConciergePreferences()) {
                Bundle preferencesBundle = new Bundle();
                preferencesBundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
                preferencesBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_preferences));
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_preference)),
                        BlankActivity.class,
                        preferencesBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_preference)));
            }

            // Reservations
            if (!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge()) {
                // Reserve amenity and reservation history are added together under one condition,
                // and both carry the create-reservation request code.
                Bundle reserveAmenityBundle = new Bundle();
                reserveAmenityBundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
                reserveAmenityBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.concierge_reservation));
                reserveAmenityBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_CREATE_RESERVATION);
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_reservation_new)),
                        BlankActivity.class,
                        reserveAmenityBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_reserve_amenity)));

                Bundle historyBundle = new Bundle();
                historyBundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
                historyBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_reservation_history));
                historyBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_CREATE_RESERVATION);
                conciergeLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_reservation_history)),
                        BlankActivity.class,
                        historyBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_concierge_reservation_history)));
            }

            // An empty concierge group is left out rather than shown without children.
            if (!conciergeLinks.getSubOptions().isEmpty()) {
                links.add(conciergeLinks);
            }
        }

        // IoT or Smart Home
        if (profile.shouldShowSmartHome() && !isStudentGuarantor) {
            // Smart home is a top-level leaf titled with the iot string; it needs the flag and no
            // student guarantor.
            Bundle smartHomeBundle = new Bundle();
            smartHomeBundle.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());
            smartHomeBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.iot));
            links.add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.iot)),
                    BlankActivity.class,
                    smartHomeBundle,
                    R.drawable.ic_smart_home,
                    getContext().getString(R.string.acc_id_menu_smart_home)));
        }

        // Lease
        if ((profile.canAddServiceRequest() || profile.shouldShowLeaseRenewal()) && !profile.isPaymentOnlyPortal() && !profile.isMaintenanceOnlyPortal() && !isStudentGuarantor) {
            // The lease group needs service requests or lease renewal, a portal that is neither
            // payment-only nor maintenance-only, and no student guarantor. It is added without
            // checking whether any child was.
            String title = Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease));
            GridLink leaseLinks = new GridLink(title, new ArrayList<GridLink>(), R.drawable.ic_menu_lease, getContext().getString(R.string.acc_id_menu_lease_title));

            // New Office Request
            if (profile.canAddServiceRequest()) {
                // The new office request uses RequestNewFragment with the LeasingOffice type in
                // CommonActivity with activity type 3, without the titles the keyed link adds.
                Bundle distanceRequestBundle = new Bundle();
                distanceRequestBundle.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
                distanceRequestBundle.putInt("bundle_key_common_activity_type", 3);
                distanceRequestBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);

                // Extra for bundle arguments...
                Bundle args = new Bundle();
                args.putString("argument_fragment_type", Common.RequestType.LeasingOffice.name());
                distanceRequestBundle.putParcelable("bundle_straight_to_fragment_args", args);

                leaseLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_office_request_new)),
                        CommonActivity.class,
                        distanceRequestBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_leasing_office_request)));
            }

            // Office Request History
            if (profile.showServiceRequestHistory() || profile.canAddServiceRequest()) {
                // Request history is listed when either history display or new service requests
                // are allowed.
                Bundle distanceHistoryBundle = new Bundle();
                distanceHistoryBundle.putInt("bundle_key_common_activity_type", 3);
                leaseLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_office_request_history)),
                        CommonActivity.class,
                        distanceHistoryBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_leasing_office_request_history)));
            }

            // Lease Renewal
            if (profile.getLeaseRenewalUrl() != null && !profile.getLeaseRenewalUrl().isEmpty() && profile.shouldShowLeaseRenewal()) {
                // Lease renewal needs a URL and the flag, and forces iframe content in the web
                // view.
                Bundle bundle = new Bundle();
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getLeaseRenewalUrl());
                args.putString("bundle_key_title", getContext().getString(R.string.menu_lease_renewal));
                args.putBoolean("bundle_key_force_iframe_content", true);
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                bundle.putParcelable("bundle_key_start_fragment_with_args", args);
                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_lease_renewal));

                leaseLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_renewal)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_lease_renewal)));
            }

            // Renters Insurance
            if (profile.isRentersInsuranceEnabled() && profile.getRentersInsuranceURL() != null && !profile.getRentersInsuranceURL().isEmpty()) {
                // Renters insurance needs the flag and a URL; iframe content is not forced.
                Bundle rentersInsuranceBundle = new Bundle();
                Bundle rentersInsuranceargs = new Bundle();
                rentersInsuranceargs.putString("bundle_key_url", profile.getRentersInsuranceURL());
                rentersInsuranceargs.putString("bundle_key_title", getContext().getString(R.string.menu_lease_renters_insurance));
                rentersInsuranceargs.putBoolean("bundle_key_force_iframe_content", false);
                rentersInsuranceargs.putBoolean("bundle_key_can_go_back", true);
                rentersInsuranceargs.putBoolean("bundle_key_show_cancel", false);

                rentersInsuranceBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                rentersInsuranceBundle.putParcelable("bundle_key_start_fragment_with_args", rentersInsuranceargs);
                rentersInsuranceBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_lease_renters_insurance));

                leaseLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_renters_insurance)),
                        BlankActivity.class,
                        rentersInsuranceBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_renters_insurance)));
            }

            links.add(leaseLinks);
        }

        // My Documents
        if (profile.shouldShowDocumentSigning() &&
                profile.getMyDocumentsUrl() != null &&
                !profile.getMyDocumentsUrl().isEmpty()) {

            // My Documents is a top-level leaf with the books icon, under the document-signing
            // flag.
            Bundle bundle = new Bundle();
            Bundle args = new Bundle();
            args.putString("bundle_key_url", profile.getMyDocumentsUrl());
            args.putString("bundle_key_title", mActivity.getString(R.string.menu_my_documents));
            args.putBoolean("bundle_key_can_go_back", true);
            args.putBoolean("bundle_key_show_cancel", false);

            bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            bundle.putParcelable("bundle_key_start_fragment_with_args", args);
            bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_my_documents));

            links.add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_my_documents)),
                    BlankActivity.class,
                    bundle,
                    R.drawable.ic_books,
                    getContext().getString(R.string.acc_id_menu_my_documents)));
        }

        // Document Signing
        if (profile.shouldShowDocumentSigning() &&
                profile.getDocumentSigningUrl() != null &&
                !profile.getDocumentSigningUrl().isEmpty()) {
            // Document signing is a separate top-level leaf under the same flag, with its own URL.
            Bundle bundle = new Bundle();
            Bundle args = new Bundle();
            args.putString("bundle_key_url", profile.getDocumentSigningUrl());
            args.putString("bundle_key_title", mActivity.getString(R.string.menu_doc_signing));
            args.putBoolean("bundle_key_can_go_back", true);
            args.putBoolean("bundle_key_show_cancel", false);

            bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            bundle.putParcelable("bundle_key_start_fragment_with_args", args);
            bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_doc_signing));

            links.add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_doc_signing)),
                    BlankActivity.class,
                    bundle,
                    R.drawable.ic_menu_sign_documents,
                    getContext().getString(R.string.acc_id_menu_doc_signing)));
        }

        // Inspection form
        if (profile.showInspectionForm() && !isStudentGuarantor) {
            // The inspection form is a top-level leaf, excluded for student guarantors.
            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", InspectionHomeFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_inspection_form));

            links.add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_inspection_form)),
                    BlankActivity.class,
                    bundle,
                    R.drawable.ic_inspection,
                    getContext().getString(R.string.acc_id_menu_inspection_form)));
        }

        // Parking Manager
        if (profile.isParkingManagerEnabled() && !isStudentGuarantor) {
            // Parking manager is a top-level CommonActivity leaf with activity type 4.
            Bundle parkingBundle = new Bundle();
            parkingBundle.putInt("bundle_key_common_activity_type", 4);
            links.add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_parking_manager)),
                    CommonActivity.class,
                    parkingBundle,
                    R.drawable.ic_car,
                    getContext().getString(R.string.acc_id_menu_parking_manager)));
        }

        // Profile link for the Settings menu
        GridLink profileLink;
        // The profile link is built first because it becomes the first child of Settings. Student
        // guarantors get a web view of the guarantor profile URL, everyone else ProfileFragment
        // with the settings request code.
        if (isStudentGuarantor) {
            Bundle bundle = new Bundle();
            Bundle args = new Bundle();
            args.putString("bundle_key_url", profile.getGuarantorProfileUrl());
            args.putString("bundle_key_title", getContext().getString(R.string.menu_profile));
            args.putBoolean("bundle_key_can_go_back", true);
            args.putBoolean("bundle_key_show_cancel", false);

            bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            bundle.putParcelable("bundle_key_start_fragment_with_args", args);
            bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_profile));

            profileLink = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_profile)),
                    BlankActivity.class,
                    bundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_personal_info));
        } else {
            Bundle profileBundle = new Bundle();
            profileBundle.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
            profileBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_profile));
            profileBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, HomeActivity.INTENT_REQUEST_CODE_SETTINGS);

            profileLink = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_profile)),
                    BlankActivity.class,
                    profileBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_personal_info));
        }

        // Settings
        GridLink settingsLinks = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_settings)), new ArrayList<GridLink>(Collections.singletonList(
                profileLink)), R.drawable.ic_menu_settings, getContext().getString(R.string.acc_id_menu_settings_title));

        // Settings starts from a singletonList copied into an ArrayList. The copy matters because
        // adding to an immutable singleton list throws UnsupportedOperationException.
        if (!isStudentGuarantor) {
            Bundle notificationBundle = new Bundle();
            notificationBundle.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
            notificationBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_push_notification));
            settingsLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_push_notification)),
                    BlankActivity.class,
                    notificationBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_push_notification)));
        }

        // Biometric setup is listed on API 23 and later when fingerprint hardware is detected, and
        // passes no extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = getContext().getSystemService(FingerprintManager.class);

            // Only shown when fingerprint hardware is present...
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                settingsLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_biometric_setup)),
                        FingerprintActivity.class,
                        null,
                        null,
                        getContext().getString(R.string.acc_id_menu_settings_biometric_sign_in)));
            }
        }

        // Concierge preferences appear under Settings whenever concierge is not hidden.
        if (!profile.shouldHideConcierge()) {
            Bundle conciergePrefBundle = new Bundle();
            conciergePrefBundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
            conciergePrefBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_preferences));
            settingsLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_preferences)),
                    BlankActivity.class,
                    conciergePrefBundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_concierge_preference)));
        }

        // Terms and conditions are always listed, with no extras.
        settingsLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.terms_and_conditions)),
                InformationActivity.class,
                null,
                null,
                getContext().getString(R.string.acc_id_menu_settings_terms_conditions)));

        // Settings is added unconditionally, since it always holds at least the profile link.
        links.add(settingsLinks);

        // Custom pages
        GridLink customLinks = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_custom_pages)), new ArrayList<GridLink>(), R.drawable.ic_menu_more, getContext().getString(R.string.acc_id_menu_more_title));

        // Replaces a null field value with an empty list, so this call and later ones can use
        // mCustomPages without a null check.
        if (mCustomPages == null) {
            mCustomPages = new ArrayList<>();
        }

        // More is added only when pages exist. Every page opens in-app through CustomPageFragment
        // whatever its type or URL, unlike GetCustomPageLinkForId, which can build an external
        // intent. Accessibility numbers run 0, 1, 2 in page order.
        if (!mCustomPages.isEmpty()) {
            int count = 0;
            for (CustomPage page : mCustomPages) {
                Bundle bundle_ = new Bundle();
                if (page.isDeepLink()) {
                    bundle_.putBoolean("deepLink", true);
                }
                bundle_.putString("bundle_key_fragment_title", page.getCaption());
                bundle_.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                Bundle fragArgs = new Bundle();
                fragArgs.putSerializable("custom_page_detail", page);
                bundle_.putBundle("bundle_key_start_fragment_with_args", fragArgs);
                customLinks.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, page.getCaption()),
                        BlankActivity.class, bundle_, null, String.format(getContext().getString(R.string.acc_id_menu_more_item), count)));
                count++;
            }

            links.add(customLinks);
        }

        return links;
    }

    /**
     * Tells the navigation view that it needs to collapse itself.
     */
    public void collapseMenu() {
        // Returns early until initView has created the list. Each index of mLinks matches a group
        // of the adapter, because the adapter reads the same list.
        if (mView == null || mLinks == null) {
            return;
        }
        for (int i = 0; i < mLinks.size(); i++) {
            mView.collapseGroup(i);
        }
    }
    //endregion
}
