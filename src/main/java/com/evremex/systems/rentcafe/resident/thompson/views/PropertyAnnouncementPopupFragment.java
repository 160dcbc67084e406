/*
 * Shows a resident's property announcements as swipeable pages: each page renders the
 * announcement's HTML in a WebView, a checkbox decides whether it is kept, and a button opens the
 * screen that matches its event type. When the arguments carry no list, three background tasks run
 * side by side: one fetches server announcements, one checks inspection form status, and one loads
 * work orders awaiting a rating. Their three shared completion flags decide when the progress
 * dialog closes, and the last task to finish puts the locally built inspection, rating and
 * resident advocacy pages at the front. Pressing next on the last page sends the read
 * announcements that were not kept to a hide request and finishes the activity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.thompson.data.UserPreferenceTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyAnnouncementHideWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyAnnouncementsGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestHistoryWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestRatingGetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PropertyAnnouncementPopupFragment extends Fragment {
    /**
     * Held so that a new run in onActivityCreated, or onStop, can cancel the previous fetch before
     * it writes to the shared lists.
     */
    private PropertyAnnouncementsGetTask mAnnouncementGetTask;
    private PropertyAnnouncementsHideTask mAnnouncementHideTask;
    /**
     * Backing list for the pager, which indexes it directly by position, and the adapter's count
     * is its size. It is replaced from the arguments bundle or cleared and refilled by the fetch
     * task.
     */
    private ArrayList<PropertyAnnouncement> mAnnouncements;
    /**
     * Announcements the resident chose to keep. Unchecking the box adds the current announcement
     * and checking it removes it, and hideAnnouncements skips every entry found here.
     */
    private ArrayList<PropertyAnnouncement> mKeepAnnouncements;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private CheckBox mDisableCheckbox;
    private Button mLearnMoreButton;
    private View mBottomSection;
    /**
     * JavaScript appended to each page's HTML when the profile lists at least one third-party
     * domain. It stays null otherwise, and pages then load their description unchanged.
     */
    private String mThirdPartyLinkJs;

    /**
     * One completion flag per background task, set in its onPostExecute, onCancelled or catch
     * block. Each task sets its own flag and then reads the other two. The one that finds both set
     * hides the progress dialog and, on success, adds the local pages.
     */
    private boolean mHasCompletedInspectionInfoTask;
    private boolean mHasCompletedPropertyAnnouncementsGetTask;
    private boolean mHasCompletedWorkOrderTask;

    /**
     * Set by the inspection and work order tasks and read by whichever task finishes last when it
     * decides which local pages to insert.
     */
    private boolean mShowInspectionAnnouncement;
    private boolean mShowWorkOrderAnnouncement;

    /**
     * Work orders still awaiting a rating, refilled by WorkOrderTask and handed to BlankActivity
     * when the button on the WoRating page is pressed. The reference is final, so only its
     * contents change.
     */
    private final ArrayList<Request> mUnratedRequests = new ArrayList<>();

    /**
     * A non-empty serializable list stored under this argument key is shown as is, and none of the
     * three fetch tasks run.
     */
    public static final String BUNDLE_KEY_ANNOUNCEMENTS = "bundle_key_announcements";

    private InspectionInfoTask mInspectionInfoTask;
    private WorkOrderTask mWorkOrderTask;

    /**
     * Creates both lists before the view exists, so the adapter's count and the listeners always
     * have a list to read. onActivityCreated may later swap mAnnouncements for the list from the
     * arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnnouncements = new ArrayList<>();
        mKeepAnnouncements = new ArrayList<>();
    }

    /**
     * Inflates the layout and wires the pager, the dot tabs, the next button, the keep checkbox,
     * the action button and the page change listener. All of them read mAnnouncements by the
     * pager's current index.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View rootView = layoutInflater.inflate(R.layout.fragment_property_announcement_popup, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        mPagerAdapter = new ViewAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs_fragment_property_announcement_popup_dots);
        // Links the dots to the pager, one dot per page. getPageTitle returns an empty string, so
        // the tabs carry no text.
        mTabLayout.setupWithViewPager(mViewPager);

        final View nextButton = rootView.findViewById(R.id.icon_fragment_property_announcement_popup_next);
        // Only when the IS_QA flag is set does the next button get a content description from its
        // string resource.
        if (Common.IS_QA) {
            nextButton.setContentDescription(getString(R.string.acc_id_announcement_next));
        }
        // On the last page, next ends the flow instead of moving on. For example, with three
        // announcements pages 0 and 1 advance while page 2 triggers the hide request and the
        // finish. With an empty list neither branch matches (0 < -1 and 0 < 0 are both false), so
        // nothing happens.
        nextButton.setOnClickListener(v -> {
            if (mViewPager == null || mViewPager.getCurrentItem() < 0) {
                return;
            }

            if (mViewPager.getCurrentItem() < mAnnouncements.size() - 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            } else if (mViewPager.getCurrentItem() < mAnnouncements.size()) {
                // Marking the page read here ensures hideAnnouncements includes it, because that
                // method skips every unread announcement.
                mAnnouncements.get(mViewPager.getCurrentItem()).setBeenRead(true);

                // Runs before finish because it reads the read flags and the keep list of this
                // fragment.
                hideAnnouncements();

                getActivity().finish();
            }
        });

        mBottomSection = rootView.findViewById(R.id.container_fragment_property_announcement_popup_bottom);
        mDisableCheckbox = (CheckBox) rootView.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show);
        // Keeps mKeepAnnouncements in step with the box for the current page; the membership check
        // keeps duplicates out of the list.
        mDisableCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Out-of-range indexes are ignored. When onPageSelected sets the box from the keep
            // list, this listener may fire, but it changes nothing, because the state it receives
            // already matches the list.
            if (mViewPager == null || mViewPager.getCurrentItem() < 0 || mViewPager.getCurrentItem() >= mAnnouncements.size()) {
                return;
            }

            PropertyAnnouncement announcement = mAnnouncements.get(mViewPager.getCurrentItem());

            if (isChecked) {
                mKeepAnnouncements.remove(announcement);
            } else if (!mKeepAnnouncements.contains(announcement)) {
                mKeepAnnouncements.add(announcement);
            }
        });

        mLearnMoreButton = (Button) rootView.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more);
        // mutate gives this button its own drawable state, so the secondary color filter does not
        // spread to other views sharing the same background drawable.
        mLearnMoreButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(),
                R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Opens the screen tied to the current page's event type. Event types with no case leave
        // fragment null, so pressing the button does nothing for them.
        mLearnMoreButton.setOnClickListener(v -> {
            PropertyAnnouncement announcement = null;
            if (mAnnouncements != null && mViewPager != null && mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
                announcement = mAnnouncements.get(mViewPager.getCurrentItem());
            }

            Fragment fragment = null;
            Bundle bundle = new Bundle();
            if (announcement != null) {
                // Renewal types and pending addenda open a WebViewFragment whose URL and title
                // come from the resident profile through bundle keys. The other types open their
                // own fragments with an empty or unused bundle.
                switch (announcement.getEventType()) {
                    case AutopaySetupAfterRenewal:
                        fragment = new PaymentAutopayStartFragment();
                        break;
                    case RegenerateRenewalLease:
                    case NYLeaseRenewal:
                    case PendingRenewalOffer:
                        fragment = new WebViewFragment();
                        ResidentProfile profile = Common.getResidentProfile(getActivity());
                        bundle.putString("bundle_key_url", profile.getLeaseRenewalUrl());
                        bundle.putString("bundle_key_title", getString(R.string.menu_lease_renewal));
                        bundle.putBoolean("bundle_key_force_iframe_content", true);
                        bundle.putBoolean("bundle_key_can_go_back", true);
                        bundle.putBoolean("bundle_key_show_cancel", false);
                        break;
                    case PendingAddendum:
                        fragment = new WebViewFragment();
                        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                        bundle.putString("bundle_key_url", residentProfile.getDocumentSigningUrl());
                        bundle.putString("bundle_key_title", getActivity().getString(R.string.menu_doc_signing));
                        bundle.putBoolean("bundle_key_can_go_back", true);
                        bundle.putBoolean("bundle_key_show_cancel", false);
                        break;
                    case Inspection:
                        fragment = new InspectionHomeFragment();
                        break;
                    // Rating and review screens are opened by BlankActivity itself. fragment stays
                    // null, so no transaction follows for these two types.
                    case WoRating:
                        if (getActivity() instanceof BlankActivity) {
                            ((BlankActivity) getActivity()).showWoRating(mUnratedRequests);
                        }
                        break;
                    case PropertyReview:
                        if (getActivity() instanceof BlankActivity) {
                            ((BlankActivity) getActivity()).showPropertyReview();
                        }
                        break;
                    case RSVP:
                        fragment = new PropertyRSVPsFragment();
                        // Reuses the profile variable declared in the renewal case, which is legal
                        // because every case of a switch shares one scope.
                        profile = Common.getResidentProfile(getActivity());
                        bundle.putString("bundle_key_url", profile.getLeaseRenewalUrl());
                        bundle.putString("bundle_key_title", getString(R.string.property_rsvp));
                        bundle.putBoolean("bundle_key_can_go_back", true);
                        bundle.putBoolean("bundle_key_show_cancel", false);
                        break;
                    case ResidentAdvocacy:
                        fragment = PropertyResAdvocacyStepOneFragment.newInstance();
                        break;
                    case UtilityBillDeliveryOptionChanged:
                        fragment = ProfileFragment.newInstance();
                        break;
                    case PaymentAccountSubmission:
                    case RefundPaymentSetup:
                        fragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.View, "");
                        break;

                }
            }

            // A transaction happens only when the host is BlankActivity. The new fragment replaces
            // that activity's content container and is added to the back stack, so pressing back
            // returns to the announcements.
            if (fragment != null && getActivity() instanceof BlankActivity && fragment != null) {
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_blank_content, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Recomputes the checkbox, the button and the bottom section each time the resident lands
        // on a new page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Guards against positions reported while the list is empty or shrinking.
                if (position < 0 || position >= mAnnouncements.size()) {
                    return;
                }

                PropertyAnnouncement announcement = mAnnouncements.get(position);
                // Only read announcements are sent to the hide request, so reaching a page is what
                // makes it eligible.
                announcement.setBeenRead(true);

                // The box shows checked unless the announcement is in the keep list, so a page the
                // resident never touched shows checked.
                mDisableCheckbox.setChecked(!mKeepAnnouncements.contains(announcement));
                // Opt-out-disabled announcements can be neither kept nor hidden, so their box is
                // made invisible but keeps its layout space.
                mDisableCheckbox.setVisibility(announcement.isOptOutDisabled() ? View.INVISIBLE : View.VISIBLE);

                // Announcements with their own action keep the button shown
                boolean alwaysVisible = announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.PendingAddendum ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.RSVP ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.Inspection ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.WoRating ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.PropertyReview ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission ||
                        announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy;

                // Starts as true and is narrowed per event type by the matching resident profile
                // setting. Types without a case keep true and the default label.
                boolean conditionalVisibility = true;
                PropertyAnnouncement selectedAnnouncement = mAnnouncements.get(mViewPager.getCurrentItem());
                ResidentProfile profile = Common.getResidentProfile(getActivity());
                String buttonText = getString(R.string.property_announcements_learn_more);
                switch (selectedAnnouncement.getEventType()) {
                    case AutopaySetupAfterRenewal:
                        // For example, the autopay page counts as available only when autopay is
                        // neither disabled nor hidden in the profile.
                        conditionalVisibility = !profile.shouldDisableAutopay() && !profile.shouldHideAutopay();
                        break;
                    case PendingAddendum:
                        conditionalVisibility = profile.shouldShowDocumentSigning();
                        break;
                    case Inspection:
                        buttonText = getString(R.string.menu_inspection_form).toUpperCase();
                        conditionalVisibility = profile.showInspectionForm();
                        break;
                    case NYLeaseRenewal:
                    case PendingRenewalOffer:
                    case RegenerateRenewalLease:
                        conditionalVisibility = profile.shouldShowLeaseRenewal();
                        break;
                    case PropertyReview:
                        conditionalVisibility = profile.showPropertyReview() && !profile.hasSubmittedPropertyReview();
                        buttonText = getString(R.string.property_review_title).toUpperCase();
                        break;
                    case RSVP:
                        buttonText = getString(R.string.property_rsvp);
                        break;
                    case WoRating:
                        buttonText = getString(R.string.wo_rating_rate_us).toUpperCase();
                        conditionalVisibility = profile.isUsingWorkOrderRating();
                        break;
                    case ResidentAdvocacy:
                        buttonText = getString(R.string.property_announcements_learn_more).toUpperCase();
                        conditionalVisibility = profile.showResAdvocacy() && profile.showResAdvocacyAnnouncement();
                        break;

                }
                // The button is hidden only when the type is outside the always-visible list and
                // its condition is true. For example, a server announcement type with no case
                // keeps conditionalVisibility true, is not in the list, and so ends up INVISIBLE.
                mLearnMoreButton.setVisibility(!alwaysVisible && conditionalVisibility ? View.INVISIBLE : View.VISIBLE);
                mLearnMoreButton.setText(buttonText);

                // The bottom section is hidden only when all three hold: the type is outside the
                // always-visible list, its condition is true, and opt-out is disabled. Any one of
                // them failing keeps it visible.
                mBottomSection.setVisibility(alwaysVisible || !conditionalVisibility || !announcement.isOptOutDisabled() ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }

    /**
     * Chooses the data source: the list from the arguments when present and non-empty, otherwise
     * the three background fetches. It then builds the third-party link script from the resident
     * profile.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_ANNOUNCEMENTS)) {
            // Unchecked cast, so the argument must hold an ArrayList of PropertyAnnouncement.
            mAnnouncements = (ArrayList<PropertyAnnouncement>) getArguments().getSerializable(BUNDLE_KEY_ANNOUNCEMENTS);
        }

        // A supplied list only needs a refresh. An empty or missing list starts all three tasks on
        // THREAD_POOL_EXECUTOR, which lets them run at the same time instead of one after another
        // on AsyncTask's default serial executor.
        if (mAnnouncements != null && mAnnouncements.size() != 0) {
            mPagerAdapter.notifyDataSetChanged();
            updateUI();
        } else {
            // Any earlier instance is cancelled first, so only one task of each kind writes the
            // shared lists and flags.
            if (mAnnouncementGetTask != null) {
                mAnnouncementGetTask.cancel(true);
            }
            mAnnouncementGetTask = new PropertyAnnouncementsGetTask();
            mAnnouncementGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mInspectionInfoTask != null) {
                mInspectionInfoTask.cancel(true);
            }
            mInspectionInfoTask = new InspectionInfoTask();
            mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mWorkOrderTask != null) {
                mWorkOrderTask.cancel(true);
            }
            mWorkOrderTask = new WorkOrderTask();
            mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Builds a JavaScript array body of trimmed, single-quoted domains joined by commas,
        // skipping null or blank entries. For example, [" a.com ", "", "b.org"] becomes
        // 'a.com','b.org'.
        StringBuilder thirdPartyLinkDomainsArray = new StringBuilder();
        for (String domain : profile.getThirdPartyLinkDomains()) {
            if (domain == null || domain.trim().isEmpty()) {
                continue;
            }

            if (thirdPartyLinkDomainsArray.length() > 0) {
                thirdPartyLinkDomainsArray.append(",");
            }
            thirdPartyLinkDomainsArray.append(String.format("'%s'", domain.trim()));
        }

        // Script that flags iframes and links pointing at third-party domains
        if(thirdPartyLinkDomainsArray.length() > 0) {
            // Declares the domains array that both following scripts loop over.
            final String domainList = " const domains = [" + thirdPartyLinkDomainsArray + "];";
            // Uses a jQuery-style $ to find every iframe whose src contains a listed domain. It
            // writes the profile's iframe message into a div with id dvthirdpartyiframewarning
            // just before that iframe, reusing such a div if it is already the previous sibling,
            // so repeated runs do not stack warnings.
            final String iFrameReplaceScript = " $('iframe').each(function () {" +
                    "      var src = $(this).attr('src');" +
                    "      if (src != undefined) {" +
                    "          var foundRecord = false;" +
                    "          for (let i = 0; i < domains.length; i++) {" +
                    "              if (src.includes(domains[i])) {" +
                    "                  foundRecord = true;" +
                    "                  break;" +
                    "              }" +
                    "          }" +
                    "          if (foundRecord == true) {" +
                    "              if ($(this).prev().attr('id') == 'dvthirdpartyiframewarning') {" +
                    "                  $(this).prev().html(\"" + profile.getThirdPartyLinkIFrameMessage() + "\");" +
                    "              } else {" +
                    "                  $(this).before(\"<div id='dvthirdpartyiframewarning'>" + profile.getThirdPartyLinkIFrameMessage() + "</div>\");" +
                    "             }" +
                    "         }" +
                    "      }" +
                    "  });";
            // Adds a click handler to every link whose href contains a listed domain. The handler
            // calls processResponse on window.thirdPartyLinkClick, the name under which the
            // adapter registers ThirdPartyLinkJavaScriptInterface. Matching is a plain substring
            // test, so any href containing the domain text matches.
            final String aTagReplaceScript = " $('a').each(function () {" +
                    "      var href = $(this).attr('href');" +
                    "     if (href != undefined) {" +
                    "          var foundRecord = false;" +
                    "          for (let i = 0; i < domains.length; i++) {" +
                    "              if (href.includes(domains[i])) {" +
                    "                  foundRecord = true;" +
                    "                  break;" +
                    "              }" +
                    "          }" +
                    "          if (foundRecord == true) {" +
                    "              $(this).click(function () {" +
                    "                  window.thirdPartyLinkClick.processResponse(href);" +
                    "             });" +
                    "         }" +
                    "      }" +
                    "  });";
            // Set only when at least one domain survived filtering, which is why the adapter
            // checks for null and empty before appending it.
            mThirdPartyLinkJs = domainList + iFrameReplaceScript + aTagReplaceScript;
        }
    }

    /**
     * Sets the activity title each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.setCustomTitle(getActivity(), getString(R.string.menu_property_announcements));
    }

    /**
     * Cancels the three fetch tasks so their results are not applied after the fragment stops. A
     * hide request started by the next button is left running. Exceptions from cancelling are
     * logged and do not stop super.onStop.
     */
    @Override
    public void onStop() {
        try {
            if (mAnnouncementGetTask != null) {
                mAnnouncementGetTask.cancel(true);
            }
            if (mInspectionInfoTask != null) {
                mInspectionInfoTask.cancel(true);
            }
            if (mWorkOrderTask != null) {
                mWorkOrderTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    /**
     * Called from each task's onCancelled after that task has set its flag. It hides the progress
     * dialog only when all three flags are set, and shows a long toast for a non-empty error
     * message. It does nothing once the fragment is detached.
     */
    private void onTaskCancelled(String errorMessage) {
        if (getActivity() == null) {
            return;
        }
        if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
            Common.hideProgressDialog(getActivity());
        }
        if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collects the announcements that were read, not kept and not opt-out-disabled, and sends them
     * to the hide task. Resident advocacy entries are recorded locally in preferences instead of
     * being sent.
     */
    private void hideAnnouncements() {
        ArrayList<PropertyAnnouncement> announcements = new ArrayList<>();

        for (PropertyAnnouncement a : mAnnouncements) {
            if (mKeepAnnouncements.contains(a) || !a.getBeenRead() || a.isOptOutDisabled()) {
                continue;
            }

            // Records the resident's id in a caret-separated preference string. For example,
            // "11^22" with id 33 becomes "11^22^33", and an empty string becomes "33". An id
            // already present leaves the string unchanged.
            if (a.getEventType() == PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy) {
                SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String hiddenProfilesPrefString = pref.getString(getString(R.string.pref_key_hide_res_advocacy_for_profiles), "");
                if (hiddenProfilesPrefString == null) {
                    hiddenProfilesPrefString = "";
                }

                // The caret is escaped because split takes a regular expression. An empty string
                // splits into a single empty entry, which matches no id.
                List<String> hiddenProfiles = new ArrayList<>(Arrays.asList(hiddenProfilesPrefString.split("\\^")));
                if (hiddenProfiles.contains(Common.getResidentProfile(getActivity()).getPmUserExResXRefId())) {
                    continue;
                }

                // A separator is added only between entries, so the string never starts with a
                // caret and never doubles one.
                if (hiddenProfilesPrefString.length() > 0 && !hiddenProfilesPrefString.endsWith("^")) {
                    hiddenProfilesPrefString += "^";
                }

                hiddenProfilesPrefString += Common.getResidentProfile(getActivity()).getPmUserExResXRefId();

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(getString(R.string.pref_key_hide_res_advocacy_for_profiles), hiddenProfilesPrefString);
                editor.apply();
            } else {
                announcements.add(a);
            }
        }

        // Replaces any pending hide task with a new one for this list. An empty list is still
        // passed to the task.
        if (mAnnouncementHideTask != null) {
            mAnnouncementHideTask.cancel(true);
        }
        mAnnouncementHideTask = new PropertyAnnouncementsHideTask();
        mAnnouncementHideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, announcements);
    }

    /**
     * Applies to the current page the same kind of visibility rules as onPageSelected. It also
     * hides the dots for one page or none, records last-seen data for review and rating pages,
     * marks the current page read and refreshes the pager.
     */
    private void updateUI() {
        // The dots are only ever hidden here and never shown again.
        if (mAnnouncements.size() <= 1) {
            mTabLayout.setVisibility(View.GONE);
        }

        // The checkbox is made invisible only for an in-range page with opt-out disabled. An empty
        // list leaves it visible.
        mDisableCheckbox.setVisibility(mViewPager.getCurrentItem() < mAnnouncements.size() && mAnnouncements.get(mViewPager.getCurrentItem()).isOptOutDisabled() ? View.INVISIBLE : View.VISIBLE);

        // An out-of-range index, such as 0 with an empty list, counts as always visible. The ||
        // then stops evaluation before any get call, so an empty list does not throw here.
        boolean alwaysVisible = mViewPager.getCurrentItem() >= mAnnouncements.size() || (mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.PendingAddendum ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.RSVP ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.Inspection ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.WoRating ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.PropertyReview ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission ||
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() == PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
        // Null when the index is out of range, in which case the switch is skipped and the default
        // label stays.
        PropertyAnnouncement selectedAnnouncement = mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size() ?
                mAnnouncements.get(mViewPager.getCurrentItem()) : null;
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        boolean conditionalVisibility = true;
        String buttonText = getString(R.string.property_announcements_learn_more).toUpperCase();
        if (selectedAnnouncement != null) {
            switch (selectedAnnouncement.getEventType()) {
                case AutopaySetupAfterRenewal:
                    conditionalVisibility = !profile.shouldDisableAutopay();
                    break;
                case PendingAddendum:
                    conditionalVisibility = profile.shouldShowDocumentSigning();
                    break;
                case Inspection:
                    buttonText = getString(R.string.menu_inspection_form).toUpperCase();
                    conditionalVisibility = profile.showInspectionForm();
                    break;
                case NYLeaseRenewal:
                case PendingRenewalOffer:
                case RegenerateRenewalLease:
                    conditionalVisibility = profile.shouldShowLeaseRenewal();
                    break;
                case PropertyReview:
                    buttonText = getString(R.string.property_review_title).toUpperCase();
                    conditionalVisibility = profile.showPropertyReview() && !profile.hasSubmittedPropertyReview();
                    // Showing the review page stores a seen flag, which
                    // PropertyAnnouncementsGetTask checks before adding the review page again.
                    updateLastSeenDate(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
                    break;
                case RSVP:
                    buttonText = getString(R.string.property_rsvp);
                    break;
                case WoRating:
                    buttonText = getString(R.string.wo_rating_rate_us).toUpperCase();
                    // Stores the time the rating page was shown in the resident's user preference
                    // row.
                    updateLastSeenDate(selectedAnnouncement.getEventType());
                    conditionalVisibility = true;
                    break;
                case ResidentAdvocacy:
                    conditionalVisibility = profile.showResAdvocacy() && profile.showResAdvocacyAnnouncement();
                    break;

            }
        }
        // Uses GONE, so the hidden button gives up its layout space, while onPageSelected uses
        // INVISIBLE for the same case.
        mLearnMoreButton.setVisibility(!alwaysVisible && conditionalVisibility ? View.GONE : View.VISIBLE);
        mLearnMoreButton.setText(buttonText);

        // The get call here runs only when alwaysVisible is false and conditionalVisibility is
        // true. alwaysVisible being false implies the index is in range, so the call cannot go out
        // of bounds.
        mBottomSection.setVisibility(alwaysVisible || !conditionalVisibility || !mAnnouncements.get(mViewPager.getCurrentItem()).isOptOutDisabled() ? View.VISIBLE : View.INVISIBLE);

        // Covers a page that becomes current without a selection change, such as the first page
        // shown, which the page change listener would not mark read.
        if (mViewPager.getCurrentItem() >= 0 && mAnnouncements.size() > 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
            mAnnouncements.get(mViewPager.getCurrentItem()).setBeenRead(true);
        }

        // The adapter answers POSITION_NONE, so this call rebuilds every page from the current
        // list.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores last-seen data for two event types and ignores all others. Any exception is logged
     * rather than thrown, and nothing happens once the fragment is detached.
     */
    private void updateLastSeenDate(PropertyAnnouncement.AnnouncementEventType eventType) {

        if (getActivity() == null) {
            return;
        }

        try {
            // Loads the preference row for the stored resident id, or "" when none is saved. It
            // starts a fresh row when none exists, sets the last shown date to now and writes the
            // row back. The table is opened separately for the read and for the write.
            if (eventType == PropertyAnnouncement.AnnouncementEventType.WoRating) {
                UserPreferenceTable table = new UserPreferenceTable(getActivity());
                table.open();

                SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String pmUserExResXRefId = pref.getString(getString(R.string.pref_key_pmuserexresxrefid), "");
                UserPreference preference = table.getUserPreference(pmUserExResXRefId);
                table.close();

                if (preference == null) {
                    preference = new UserPreference();
                }

                preference.setWoRatingLastShownDate(Calendar.getInstance());

                table.open();
                table.updateUserPreference(pmUserExResXRefId, preference);
                table.close();
            } else if( eventType == PropertyAnnouncement.AnnouncementEventType.PropertyReview) {
                SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), true);
                // commit writes synchronously, so the flag is stored before the next fetch reads
                // it.
                editor.commit();
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Builds one page per entry in mAnnouncements, reading the list live, so every change must be
     * followed by notifyDataSetChanged.
     */
    protected class ViewAdapter extends PagerAdapter {
        /**
         * The count follows the live list, so it changes as soon as a task clears or fills it.
         */
        @Override
        public int getCount() {
            return mAnnouncements.size();
        }

        /**
         * Removes the page's root view, which is also the object instantiateItem returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Inflates a page with the announcement title and a JavaScript-enabled WebView. The view
         * is both added to the container and returned as the page key.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PropertyAnnouncement announcement = mAnnouncements.get(position);

            ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_announcements_content, container, false);
            ((TextView) layout.findViewById(R.id.lbl_dialog_announcements_content_title)).setText(announcement.getTitle());
            WebView webView = layout.findViewById(R.id.wv_dialog_announcements_content);
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // The name registered here must match window.thirdPartyLinkClick in the link script,
            // or link clicks reach no Java code.
            webView.addJavascriptInterface(new ThirdPartyLinkJavaScriptInterface(), "thirdPartyLinkClick");
            String description = announcement.getDescription();
            // The script goes at the end of the page, so it runs once the content above it exists.
            if (mThirdPartyLinkJs != null && !mThirdPartyLinkJs.isEmpty()) {
                // The script is appended after the description so that it runs once the elements
                // it scans already exist in the page.
                description += "<script>" + mThirdPartyLinkJs + "</script>";
            }
            // Encoding the HTML as base64 and passing the base64 encoding to loadData keeps
            // characters such as # and % from being read as URL syntax. getBytes uses the platform
            // default charset.
            String base64 = Base64.encodeToString(description.getBytes(), Base64.DEFAULT);
            webView.loadData(base64, "text/html", "base64");

            container.addView(layout);
            // Sets the container's height to WRAP_CONTENT on every page creation, then asks it to
            // refresh its drawable state.
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(layoutParams);
            container.refreshDrawableState();

            return layout;
        }

        /**
         * Empty titles keep the linked dot tabs free of text.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages,
         * so pages inserted at index 0 show up correctly.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        /**
         * Pages are keyed by their own root view, matching what instantiateItem returns.
         */
        @Override
        public boolean isViewFromObject(View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Fetches the popup announcements from the server and rebuilds mAnnouncements. On any
     * exception it stores the error and cancels itself, so AsyncTask calls onCancelled instead of
     * onPostExecute.
     */
    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
        private final PropertyAnnouncementsGetWs mWebService;

        public PropertyAnnouncementsGetTask() {
            mWebService = new PropertyAnnouncementsGetWs();
        }

        /**
         * Shows the progress dialog, which the last of the three tasks to finish is responsible
         * for hiding.
         */
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        /**
         * Marks the request as being for popups before fetching. A resident exception stores its
         * message, a certificate exception stores an error code, and any other exception is
         * logged; each then cancels the task.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setIsForPopUps(true);
                mWebService.getPropertyAnnouncements(getActivity(), false);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        /**
         * Replaces the list with the server result, may append a review page, and inserts the
         * local pages when the other two tasks have already finished. It then refreshes the pager,
         * the buttons and the home screen widget.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Returns early when the view or activity is gone. The flag is then left unset, so
                // the other tasks do not see this one as complete.
                if (getView() == null || getActivity() == null) {
                    return;
                }

                mHasCompletedPropertyAnnouncementsGetTask = true;
                if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
                    Common.hideProgressDialog(getActivity());
                }

                // Both lists are cleared so the server result replaces whatever the arguments or
                // an earlier run left behind, along with any keep choices.
                mAnnouncements.clear();
                mKeepAnnouncements.clear();

                // A timeout logs the resident out. Otherwise the list is filled only when the
                // error message is empty, which assumes getErrorMessage never returns null here.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    mAnnouncements.addAll(mWebService.getAnnouncements());

                    SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    boolean hasSeen = pref.getBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), false);
                    ResidentProfile profile = Common.getResidentProfile(getActivity());
                    // The review page is appended only when both white-label values are zero or
                    // less, the profile offers a review, none has been submitted, and the seen
                    // flag is false. It is opt-out-disabled, so hideAnnouncements never sends it.
                    if (Common.getWhiteLabelCompany() <= 0 && Common.getWhiteLabelProperty() <= 0
                            && profile.showPropertyReview() &&
                            !profile.hasSubmittedPropertyReview() && !hasSeen) {

                        PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                        announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                        announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
                        announcementToAdd.setTitle(getString(R.string.property_review_title));
                        announcementToAdd.setDescription(getString(R.string.property_review_message));
                        announcementToAdd.setIsOptOutDisabled(true);
                        announcementToAdd.setAnnouncementId(1);
                        announcementToAdd.setMessageId(1);
                        mAnnouncements.add(announcementToAdd);
                    }

                    // Each local page goes in at index 0, so the later inserts end up first. The
                    // final order is advocacy, rating, inspection, then the server announcements
                    // and the review page.
                    if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
                        if (mShowInspectionAnnouncement) {
                            PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                            announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
                            announcementToAdd.setTitle(getString(R.string.menu_inspection_form));
                            announcementToAdd.setDescription(getString(R.string.inspection_announcement_message));
                            announcementToAdd.setIsOptOutDisabled(true);
                            announcementToAdd.setAnnouncementId(2);
                            announcementToAdd.setMessageId(2);
                            mAnnouncements.add(0, announcementToAdd);
                        }

                        if (mShowWorkOrderAnnouncement) {
                            String announcementMessage = getString(R.string.wo_rating_message);
                            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                            // A non-empty rating narrative from the profile replaces the default
                            // rating message.
                            if (residentProfile.getWorkOrderRatingNarrative() != null && residentProfile.getWorkOrderRatingNarrative().length() > 0) {
                                announcementMessage = residentProfile.getWorkOrderRatingNarrative();
                            }

                            PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                            announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
                            announcementToAdd.setTitle(getString(R.string.wo_rating_title));
                            announcementToAdd.setDescription(announcementMessage);
                            announcementToAdd.setIsOptOutDisabled(true);
                            announcementToAdd.setAnnouncementId(3);
                            announcementToAdd.setMessageId(3);
                            mAnnouncements.add(0, announcementToAdd);
                        }

                        if (profile.showResAdvocacyAnnouncement()) {
                            PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                            announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                            announcementToAdd.setTitle(getString(R.string.res_advocacy_announcement_title));
                            // The profile's advocacy message is used when non-null, and the string
                            // resource otherwise.
                            announcementToAdd.setDescription(profile.getResAdvocacyAnnouncementMessage() != null ?
                                    profile.getResAdvocacyAnnouncementMessage() : getString(R.string.res_advocacy_announcement_message));

                            announcementToAdd.setIsOptOutDisabled(true);
                            announcementToAdd.setAnnouncementId(4);
                            announcementToAdd.setMessageId(4);
                            mAnnouncements.add(0, announcementToAdd);
                        }
                    }

                    mPagerAdapter.notifyDataSetChanged();

                    updateUI();

                    // The home screen widget shows the first announcement, or null when the list
                    // is empty, and a refresh broadcast is then sent.
                    WidgetProvider.setAnnouncementText(getActivity(), mAnnouncements != null && mAnnouncements.size() > 0 ?
                            mAnnouncements.get(0) : null);
                    getActivity().runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(getActivity()));
                }
            } catch (Exception e) {
                Common.logException(e);
                mHasCompletedPropertyAnnouncementsGetTask = true;
            }

        }

        /**
         * Marks this task complete before onTaskCancelled checks all three flags, so the progress
         * dialog can close.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mHasCompletedPropertyAnnouncementsGetTask = true;
            onTaskCancelled(mWebService.getErrorMessage());
        }
    }

    /**
     * Asks the server whether the inspection announcement applies. It shows no progress dialog of
     * its own, but counts toward the three-way completion check.
     */
    private class InspectionInfoTask extends AsyncTask<Void, Void, Void> {
        private final InspectionInfoGetWs mWebService;

        public InspectionInfoTask() {
            mWebService = new InspectionInfoGetWs();
        }

        /**
         * Error handling matches the fetch task: the error message or code is stored and the task
         * cancels itself.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getInspectionFormInfo(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        /**
         * Stores whether to show the inspection page. If the other two tasks are done, it inserts
         * the local pages into the list the fetch task already filled.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Only the view is checked here; a missing view leaves this task's flag unset.
                if (getView() == null) {
                    return;
                }

                mHasCompletedInspectionInfoTask = true;
                if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask) {
                    Common.hideProgressDialog(getActivity());
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The page is shown only when the service asks for it, a company or property
                    // setup exists, and neither has been submitted. For example, show true,
                    // company setup true and property submitted true gives false.
                    mShowInspectionAnnouncement = mWebService.showAnnouncement() && (mWebService.hasCompanySetup() || mWebService.hasPropertySetup()) &&
                            !mWebService.hasSubmittedCompany() && !mWebService.hasSubmittedProperty();

                    // Runs only when this task finishes last, with the same insert-at-zero order
                    // as the fetch task. The review page is not added here because the fetch task
                    // already added it.
                    if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask) {
                        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

                        if (mShowInspectionAnnouncement) {
                            PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                            announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
                            announcementToAdd.setTitle(getString(R.string.menu_inspection_form));
                            announcementToAdd.setDescription(getString(R.string.inspection_announcement_message));
                            announcementToAdd.setIsOptOutDisabled(true);
                            announcementToAdd.setAnnouncementId(1);
                            announcementToAdd.setMessageId(1);
                            mAnnouncements.add(0, announcementToAdd);
                        }

                        if (mShowWorkOrderAnnouncement) {
                            String announcementMessage = getString(R.string.wo_rating_message);
                            if (residentProfile.getWorkOrderRatingNarrative() != null && residentProfile.getWorkOrderRatingNarrative().length() > 0) {
                                announcementMessage = residentProfile.getWorkOrderRatingNarrative();
                            }

                            PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                            announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
                            announcementToAdd.setTitle(getString(R.string.wo_rating_title));
                            announcementToAdd.setDescription(announcementMessage);
                            announcementToAdd.setIsOptOutDisabled(true);
                            announcementToAdd.setAnnouncementId(2);
                            announcementToAdd.setMessageId(2);
                            mAnnouncements.add(0, announcementToAdd);
                        }

                        if (residentProfile.showResAdvocacyAnnouncement()) {
                            PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                            announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                            announcementToAdd.setTitle(getString(R.string.res_advocacy_announcement_title));
                            announcementToAdd.setDescription(residentProfile.getResAdvocacyAnnouncementMessage() != null ?
                                    residentProfile.getResAdvocacyAnnouncementMessage() : getString(R.string.res_advocacy_announcement_message));

                            announcementToAdd.setIsOptOutDisabled(true);
                            announcementToAdd.setAnnouncementId(4);
                            announcementToAdd.setMessageId(4);
                            mAnnouncements.add(0, announcementToAdd);
                        }
                    }

                    // Refreshes on every success, even when no page was inserted, so the button
                    // state follows the current page.
                    mPagerAdapter.notifyDataSetChanged();

                    updateUI();
                }
            } catch (Exception e) {
                mHasCompletedInspectionInfoTask = true;
                Common.logException(e);
            }
        }

        /**
         * Marks the task complete and passes the stored error message to onTaskCancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mHasCompletedInspectionInfoTask = true;
            onTaskCancelled(mWebService.getErrorMessage());
        }
    }

    /**
     * Loads the work orders that still need a rating and decides whether the rating page is shown.
     * It also shows the progress dialog.
     */
    private class WorkOrderTask extends AsyncTask<Void, Void, Void> {
        private final RequestHistoryWs mWebService = new RequestHistoryWs();
        /**
         * The service actually used by this task; its errors and requests drive the rest of the
         * flow.
         */
        private final RequestRatingGetWs mNewWebService = new RequestRatingGetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        /**
         * Failures store the service error or code on mNewWebService and cancel the task, as in
         * the other tasks.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mNewWebService.getMaintenanceForRating(getActivity());
            } catch (RentCafeResidentException ex) {
                mNewWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mNewWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        /**
         * Sets this task's flag before any other step, hides the dialog if it finishes last, and
         * on success may insert the local pages.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedWorkOrderTask = true;
                if (mHasCompletedInspectionInfoTask && mHasCompletedPropertyAnnouncementsGetTask) {
                    Common.hideProgressDialog(getActivity());
                }

                if (mNewWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mNewWebService.getErrorMessage().length() == 0) {
                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                    // The unrated list and the show flag change only when the profile uses work
                    // order rating. Otherwise the flag keeps its earlier value, false by default.
                    if (residentProfile.isUsingWorkOrderRating()) {
                        mUnratedRequests.clear();
                        mUnratedRequests.addAll(mNewWebService.getRequests());
                        mShowWorkOrderAnnouncement = mUnratedRequests != null && mUnratedRequests.size() > 0;
                    }

                        // Only the last task to finish inserts the local pages, so they are added
                        // once per run.
                        if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedInspectionInfoTask) {

                            if (mShowInspectionAnnouncement) {
                                PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                                announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                                announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
                                announcementToAdd.setTitle(getString(R.string.menu_inspection_form));
                                announcementToAdd.setDescription(getString(R.string.inspection_announcement_message));

                                announcementToAdd.setIsOptOutDisabled(true);
                                announcementToAdd.setAnnouncementId(1);
                                announcementToAdd.setMessageId(1);
                                mAnnouncements.add(0, announcementToAdd);
                            }

                            if (mShowWorkOrderAnnouncement) {
                                String announcementMessage = getString(R.string.wo_rating_message);
                                if (residentProfile.getWorkOrderRatingNarrative() != null && residentProfile.getWorkOrderRatingNarrative().length() > 0) {
                                    announcementMessage = residentProfile.getWorkOrderRatingNarrative();
                                }

                                PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                                announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                                announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
                                announcementToAdd.setTitle(getString(R.string.wo_rating_title));
                                announcementToAdd.setDescription(announcementMessage);
                                announcementToAdd.setIsOptOutDisabled(true);
                                announcementToAdd.setAnnouncementId(2);
                                announcementToAdd.setMessageId(2);
                                mAnnouncements.add(0, announcementToAdd);
                            }

                            if (residentProfile.showResAdvocacyAnnouncement()) {
                                PropertyAnnouncement announcementToAdd = new PropertyAnnouncement();
                                announcementToAdd.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                                announcementToAdd.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                                announcementToAdd.setTitle(getString(R.string.res_advocacy_announcement_title));
                                announcementToAdd.setDescription(residentProfile.getResAdvocacyAnnouncementMessage() != null ?
                                        residentProfile.getResAdvocacyAnnouncementMessage() : getString(R.string.res_advocacy_announcement_message));

                                announcementToAdd.setIsOptOutDisabled(true);
                                announcementToAdd.setAnnouncementId(4);
                                announcementToAdd.setMessageId(4);
                                mAnnouncements.add(0, announcementToAdd);
                            }
                        }

                    // Rebuilds the pages and the button state after a successful load, whether or
                    // not pages were inserted.
                    mPagerAdapter.notifyDataSetChanged();
                    updateUI();
                }
            } catch (Exception e) {
                mHasCompletedWorkOrderTask = true;
                Common.logException(e);
            }
        }

        /**
         * Setting the flag here lets the remaining tasks close the progress dialog.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mHasCompletedWorkOrderTask = true;
            onTaskCancelled(mNewWebService.getErrorMessage());
        }
    }

    /**
     * Sends the given announcements to the hide service in the background. It defines neither
     * onPostExecute nor onCancelled, so its outcome never reaches the UI.
     */
    private class PropertyAnnouncementsHideTask extends AsyncTask<ArrayList, Void, Void> {
        private final PropertyAnnouncementHideWs mWebService;

        public PropertyAnnouncementsHideTask() {
            mWebService = new PropertyAnnouncementHideWs();
        }

        /**
         * Only the first argument is used, and nothing is sent when it is missing. Errors are
         * stored on the service and the task cancels itself.
         */
        @Override
        protected Void doInBackground(ArrayList... params) {
            try {
                if (params != null && params[0] != null) {
                    mWebService.setAnnouncements(params[0]);
                    mWebService.hidePropertyAnnouncement(getActivity());
                }
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }
    }

    /**
     * Bridge object that the WebView exposes as thirdPartyLinkClick, so the link script can call
     * into Java.
     */
    private class ThirdPartyLinkJavaScriptInterface {
        /**
         * Shows a warning dialog built from the profile's third-party link texts. A null or empty
         * title becomes an empty string. Continue opens the URL with an ACTION_VIEW intent, and
         * cancel only dismisses the dialog.
         */
        @JavascriptInterface
        public void processResponse(final String url) {
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            String dialogTitle = profile.getThirdPartyLinkDialogTitle();
            if (dialogTitle == null || dialogTitle.isEmpty()) {
                dialogTitle = "";
            }

            Common.createWarningDialog(getActivity(), dialogTitle,
                    profile.getThirdPartyLinkDialogMessage(),
                    profile.getThirdPartyLinkContinueButtonText(),
                    profile.getThirdPartyLinkCancelButtonText(),
                    (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    },
                    (dialogInterface, i) -> dialogInterface.dismiss());
        }
    }
}
