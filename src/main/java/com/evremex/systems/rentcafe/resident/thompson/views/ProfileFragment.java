/*
 * Shows a resident's profile as a read-only screen and leads from it to an edit screen, several
 * web pages and two server actions. Three AsyncTask subclasses call web services off the main
 * thread. ProfileGetTask stores the loaded Resident and the edit permission in fields, and
 * onProfileUpdated copies those fields into the inflated layout. onResume chooses between
 * re-rendering the cached Resident and fetching again, using flags that the edit and web view
 * callbacks set while this fragment sits on the back stack. onStop cancels the tracked tasks, and
 * a cancelled task reports through onCancelled, which offers a retry on certificate errors and
 * otherwise shows a general error.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Resident;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileEnhancedSecurityOptInWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileSMSConfirmationSendWs;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Screens opened from here get this fragment as their target fragment. The edit callback and the
 * web view completion callback only set flags or start a reload. The layout itself is refilled
 * only by onProfileUpdated, so any new field must be written there to appear after a load.
 */
public class ProfileFragment extends Fragment implements Common.OnBackClickListener, ProfileEditFragment.ProfileEditCallback, WebViewFragment.WebViewFragmentCallback {
    /**
     * Passed to WebViewFragment.newInstance by SecurityOptInTask, together with a postback path,
     * when it opens the confirm-email page.
     */
    public static final String FRAGMENT_NAME = "profile_fragment";
    /**
     * Bound in onCreateView and used only for its narrative. ProfileGetTask writes the custom
     * narrative into it after each successful load and opens the narrative dialog when that text
     * is non-empty.
     */
    private BottomMenuBar mBottomMenuBar;


    /**
     * Last resident returned by ProfileGetTask, and null until the first successful load.
     * Rendering, menu visibility, the options dropdown and the Y1 button all read it. It lives on
     * the fragment instance, so it survives the view being destroyed and rebuilt while this
     * fragment waits on the back stack, and onResume can re-render from it without a request.
     */
    private Resident mResident;
    /**
     * The tracked profile load. Every place that stores a new task here first cancels the old one,
     * so an older response cannot overwrite a newer one. onStop cancels it as well.
     */
    private ProfileGetTask mProfileGetTask;
    /**
     * Copied from the web service on each successful load. It decides whether the edit item or the
     * hidden item is visible in onPrepareOptionsMenu, and whether choosing edit opens
     * ProfileEditFragment.
     */
    private boolean mCanEditProfile = false;
    /**
     * Set to true by onProfileEditCompleted while the edit screen is showing. onResume reads it to
     * show the updated snackbar and force a fresh load instead of the cached render, then clears
     * it. onWebViewCompleted also clears it.
     */
    private boolean mDidEditProfile = false;
    /**
     * Set from the edit callback when the email changed. ProfileGetTask shows the email snackbar
     * at the end of its next onPostExecute and then clears the flag, so the message appears once.
     */
    private boolean mShouldShowEmailChangedMessage = false;
    /**
     * Tracked SMS confirmation resend. Each tap on the resend label cancels the previous one and
     * stores a new task, and onStop cancels it.
     */
    private ResendSMSConfirmationTask mSMSConfirmationTask;

    /**
     * Tracked Y1 opt-in request. Confirming the opt-in dialog cancels any earlier request before
     * starting a new one, the certificate retry replaces it, and onStop cancels it.
     */
    private SecurityOptInTask mSecurityOptInTask;


    /**
     * Creates the fragment without an arguments bundle. With none, getArguments() returns null, so
     * onResume uses the default profile title and the edit action passes an empty title. A caller
     * wanting a custom title has to supply a bundle with bundle_key_fragment_title.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host never calls onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment, and the edit and more items would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout and wires the listeners that do not depend on loaded data. Field values
     * are filled later by onProfileUpdated. The Y1 texts here come from mResident. On first
     * creation it is null and the section is hidden. When the view is rebuilt for an instance that
     * already loaded a resident, the section comes up with the loaded state straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Account-level settings, read once when the view is created. The privacy link below
        // captures this snapshot, so a tap uses the delete URL that existed when the view was
        // built.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_fragment_profile);
        // A pull to refresh starts a fresh ProfileGetTask. Its onPreExecute sees the layout
        // already refreshing and leaves the list on screen instead of swapping in the full-screen
        // progress bar.
        refreshLayout.setOnRefreshListener(() -> new ProfileGetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        mBottomMenuBar = (BottomMenuBar) rootView.findViewById(R.id.bmb_fragment_profile_narrative);
        // Only the narrative part of the bottom bar is used on this screen, so its action button
        // is removed from the layout flow.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Two independent conditions can show the Y1 section. An enabled opt-in selects the opt-in
        // texts. Otherwise a non-empty Y1 profile URL selects the manage texts. For example,
        // opt-in false with a URL set gives the profile title, the profile description and the
        // manage button, and opt-in false with no URL hides the section.
        boolean shouldShowYOne = mResident != null && mResident.isY1OptInEnabled();
        boolean shouldShowYOneWebsite = mResident != null && mResident.getY1ProfileUrl() != null && mResident.getY1ProfileUrl().length() > 0;
        boolean shouldShowYOneSection = shouldShowYOne || shouldShowYOneWebsite;

        // Y1
        rootView.findViewById(R.id.section_fragment_profile_y1).setVisibility(shouldShowYOneSection ? View.VISIBLE : View.GONE);
        ((TextView) rootView.findViewById(R.id.lbl_fragment_profile_y1_title)).setText(getString(shouldShowYOne ? R.string.profile_y1_title : R.string.profile_y1_profile_title));
        TextView yoneDescriptionLabel = (TextView) rootView.findViewById(R.id.lbl_fragment_profile_y1_desc);
        yoneDescriptionLabel.setText(getString(shouldShowYOne ? R.string.profile_y1_desc : R.string.profile_y1_profile_desc));
        Button yoneButton = (Button) rootView.findViewById(R.id.btn_fragment_profile_y1_learn_more);
        yoneButton.setText(getString(shouldShowYOne ? R.string.profile_y1_learn_more : R.string.profile_y1_manage));
        // mutate() gives this button its own drawable state before tinting. Without it, the color
        // filter could spread to other views that share the same background drawable.
        yoneButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // The choice is made again at click time from the current mResident. The labels are
        // refreshed by onProfileUpdated after each load, but this listener is set only once when
        // the view is created.
        yoneButton.setOnClickListener(v -> {
            boolean showY1 = mResident != null && mResident.isY1OptInEnabled();
            boolean showY1Web = mResident != null && mResident.getY1ProfileUrl() != null && mResident.getY1ProfileUrl().length() > 0;
            // A click does nothing when neither condition holds, for example before any profile
            // has loaded.
            if (!(showY1 || showY1Web)) return;

            // Opt-in takes priority over the web page when both are possible, which matches the
            // texts chosen for the labels above.
            if (showY1) {
                Common.createWarningDialog(getActivity(),
                        getString(R.string.profile_y1_title),
                        getString(R.string.profile_y1_desc_full),
                        getString(R.string.opt_in),
                        getString(R.string.cancel),
                        (d, id) -> {
                            d.dismiss();
                            // Any earlier opt-in request is cancelled before a new one starts, so
                            // only the latest result is handled. The cancelled one then reports
                            // through its own onCancelled.
                            if (mSecurityOptInTask != null) {
                                mSecurityOptInTask.cancel(true);
                            }
                            mSecurityOptInTask = new SecurityOptInTask();
                            mSecurityOptInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        },
                        (d, id) -> d.dismiss()
                );
            } else if (showY1Web) {
                // Opens the Y1 profile URL in a web view titled with the Y1 title. Setting this
                // fragment as target lets the web view call back, and onWebViewCompleted then
                // reloads the profile.
                Fragment fragment = WebViewFragment.newInstance(mResident.getY1ProfileUrl(), getString(R.string.profile_y1_title), true, true, "", Common.WebViewType.General, "", "", "");
                fragment.setTargetFragment(this, 0);


                // add rather than replace keeps this fragment's view in place beneath the web
                // view, and the back stack entry lets Back remove it. The tag
                // lease_renewal_signing is shared by every web view this screen opens.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
                transaction.addToBackStack("lease_renewal_signing");
                transaction.commit();
            }
        });

        // The info buttons only show a fixed explanatory string in a dialog with an empty title;
        // nothing on the profile changes.
        View.OnClickListener voiceInfoClick = v ->
                Common.createInformationDialog(getActivity()
                        , ""
                        , getString(R.string.profile_voice_call_subscription_notes));

        rootView.findViewById(R.id.btn_fragment_profile_voice_calls_info).setOnClickListener(voiceInfoClick);

        View.OnClickListener emailInfoClick = v ->
                Common.createInformationDialog(getActivity()
                        , ""
                        , getString(R.string.profile_email_subscription_notes));

        rootView.findViewById(R.id.btn_fragment_profile_email_info).setOnClickListener(emailInfoClick);

        // Push permission lives in system settings, so tapping this row opens this app's details
        // page in system settings instead of toggling anything here.
        rootView.findViewById(R.id.section_fragment_profile_push_notifications).setOnClickListener(v -> {
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(),
                    null);
            Intent intent = new Intent();
            intent.setAction(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(uri);

            startActivity(intent);
        });

        SwitchCompat enablePushNotifications = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_push_notification);
        // Shows the current system notification setting. onResume reads it again, because the user
        // may come back from the settings page opened above.
        enablePushNotifications.setChecked(NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // Disabled and dimmed to 70% opacity so the switch reads as status only. All seven
        // switches on this screen get this same treatment.
        enablePushNotifications.setEnabled(false);
        enablePushNotifications.setAlpha(0.7f);

        // Colors come from ColorManager rather than the theme. The thumb and track get state lists
        // so that checked and unchecked states look different.
        enablePushNotifications.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        enablePushNotifications.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        enablePushNotifications.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        enablePushNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        // Lookup strings are set as content descriptions only when Common.IS_QA is on. In other
        // builds these views keep whatever the layout defines.
        if (Common.IS_QA) {
            enablePushNotifications.setContentDescription(getString(R.string.acc_id_profile_notifications));
        }

        // Account deletion is offered only when the profile carries a non-empty delete URL. The
        // same flag decides whether the privacy label is visible at all.
        boolean deleteAccountEnabled = residentProfile.getAccountDeleteURL() != null && residentProfile.getAccountDeleteURL().length() > 0;

        String privacyText = getString(R.string.profile_privacy);
        String feedbackForm = getString(R.string.profile_privacy_feedback);

        // Finds the feedback phrase inside the privacy sentence so that only that phrase becomes a
        // link. If the phrase is absent, indexOf gives -1, the whole block below is skipped and
        // the label keeps its state from the layout.
        int feedbackIndex = privacyText.indexOf(feedbackForm);
        int feedbackEndIndex = feedbackIndex + feedbackForm.length();
        // The end may equal the text length. With a 40-character sentence and a 10-character
        // phrase starting at 30, the end is 40, and the spans still cover the phrase.
        if (feedbackIndex >= 0 && feedbackIndex < privacyText.length()
                && feedbackEndIndex >= 0 && feedbackEndIndex <= privacyText.length()
                && feedbackEndIndex > feedbackIndex) {
            Spannable spannablePrivacyText = new SpannableString(privacyText);

            // Color, underline and click span cover the same range, so the visible link and the
            // tappable area match exactly.
            spannablePrivacyText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), feedbackIndex, feedbackEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannablePrivacyText.setSpan(new UnderlineSpan(), feedbackIndex, feedbackEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            spannablePrivacyText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Taps are ignored when no delete URL exists; the label is hidden in that case
                    // as well.
                    if (!deleteAccountEnabled) return;

                    // The link phrase itself becomes the web view title, and the page loaded is
                    // the delete URL from the profile snapshot taken at view creation.
                    Fragment fragment = WebViewFragment.newInstance(residentProfile.getAccountDeleteURL(), feedbackForm, true, true, "", Common.WebViewType.General, "", "", "");


                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
                    transaction.addToBackStack("lease_renewal_signing");
                    transaction.commit();
                }
            }, feedbackIndex, feedbackEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView privacyMessage = (TextView) rootView.findViewById(R.id.lbl_fragment_profile_delete);

            privacyMessage.setVisibility(deleteAccountEnabled ? View.VISIBLE : View.GONE);
            // A TextView passes taps to a ClickableSpan only through a movement method. Without
            // this line the span would be drawn but would not respond.
            privacyMessage.setMovementMethod(LinkMovementMethodExtension.getInstance());
            privacyMessage.setText(spannablePrivacyText);
        }

        // The two marketing info buttons follow the same pattern: fixed text in a dialog with an
        // empty title.
        rootView.findViewById(R.id.btn_fragment_profile_rs_marketing_sms_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity()
                        , ""
                        , getString(R.string.profile_rs_marketing_sms_info)));
        rootView.findViewById(R.id.btn_fragment_profile_rs_marketing_email_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity()
                        , ""
                        , getString(R.string.profile_rs_marketing_email_info)));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        // Logs one content-view analytics event each time this callback runs, named by the class's
        // simple name under the Settings content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());

    }

    /**
     * Sets up the title and bars first, then decides how to get data: either re-render the cached
     * resident, or start a new load.
     */
    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());

        // A non-empty title supplied in the arguments wins. A missing key, a null value or an
        // empty string all fall back to the default profile title.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_profile));
        }

        // This action bar and status bar setup is repeated in setActionBarTitle. Keep both in step
        // when changing colors or flags.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null restores the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(null);

            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();

        // let the window draw the status bar background:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));


        // The first resume always has mResident null, so it takes the fetch branch. After an edit,
        // mDidEditProfile forces the fetch branch so that the new values come from the server
        // rather than from memory.
        if (mResident != null && !mDidEditProfile) {
            //Profile updated, mResident already exists and did not return from Edit Profile Fragment.
            onProfileUpdated();
        } else {
            // The updated snackbar appears only on the resume that follows an edit. The flag is
            // cleared right after, so later resumes take the cached branch again.
            if (mDidEditProfile && getView() != null) {
                Snackbar.make(getView(), getString(R.string.profile_edit_updated), Snackbar.LENGTH_LONG).show();
            }
            mDidEditProfile = false;

            // Cancelling the previous load before starting another keeps two loads from rendering
            // out of order.
            if (mProfileGetTask != null)
                mProfileGetTask.cancel(true);

            mProfileGetTask = new ProfileGetTask();
            mProfileGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Refresh the push notification switch, the setting may have changed in the system settings
        if (getView() != null) {
            boolean notificationState = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

            SwitchCompat switchCompat = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_push_notification);
            switchCompat.setChecked(notificationState);
        }
    }

    @Override
    public void onStop() {
        // A task cancelled here skips onPostExecute and runs onCancelled instead. That callback
        // does nothing once the fragment is no longer added.
        try {
            if (mProfileGetTask != null)
                mProfileGetTask.cancel(true);

            if (mSMSConfirmationTask != null)
                mSMSConfirmationTask.cancel(true);

            if (mSecurityOptInTask != null)
                mSecurityOptInTask.cancel(true);

        } catch (Exception ex) {
            // A failure while cancelling is logged and swallowed, so super.onStop() still runs.
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_profile, menu);

        final MenuItem item = menu.findItem(R.id.action_more);
        if (item != null && getActivity() != null) {
            // The icon is wrapped through DrawableCompat so the tint applies on all supported API
            // levels, and the wrapped drawable is set back on the item.
            final Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.c_text_color_base));

            item.setIcon(wrapDrawable);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.action_edit) {
                // For a Dutch default locale, the edit title is shrunk to 80% size across its
                // whole length.
                if (Locale.getDefault() != null && Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
                    SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
                    s.setSpan(new RelativeSizeSpan(0.80f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(s);
                }
                // Edit is visible only when the last load allowed editing. Before any load the
                // field is false, so edit stays hidden.
                item.setVisible(mCanEditProfile);
                if (Common.IS_QA) {
                    MenuItemCompat.setContentDescription(menu.getItem(i), getString(R.string.acc_id_edit));
                }
            } else if (item.getItemId() == R.id.action_more) {
                // More is visible only with a loaded resident that has at least one of four
                // features enabled. This also guards the non-null use of mResident in
                // onOptionsItemSelected.
                item.setVisible(mResident != null && (mResident.isEarlyMoveOutEnabled() || mResident.isUnitTransferEnabled() || mResident.isWaitlistOfferEnabled() || mResident.isManageOccupantsEnabled()));
            } else if (item.getItemId() == R.id.action_hidden) {
                // The hidden item is the exact inverse of edit: visible precisely when editing is
                // not allowed.
                item.setVisible(!mCanEditProfile);
            } else {
                // Any other inflated item ends up hidden, because in this branch its id can never
                // equal action_hidden.
                menu.getItem(i).setVisible(item.getItemId() == R.id.action_hidden);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            // Needs both edit permission and a fragment manager. If either is missing, the event
            // falls through to super.
            if (mCanEditProfile && getFragmentManager() != null) {
                String fragmentTitle = "";
                if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                    fragmentTitle = getArguments().getString("bundle_key_fragment_title");
                }

                // The edit screen gets the current resident and the same custom title. replace
                // takes this view off screen, and the back stack entry brings it back, where
                // onResume then sees mDidEditProfile.
                ProfileEditFragment fragment = ProfileEditFragment.newInstance(mResident, fragmentTitle);
                // The target fragment lets ProfileEditFragment reach onProfileEditCompleted on
                // this instance.
                fragment.setTargetFragment(this, 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_blank_content, fragment, "profile_edit_fragment");
                fragmentTransaction.addToBackStack("profile_edit_fragment");
                fragmentTransaction.commit();

                return true;
            }
        } else if (item.getItemId() == R.id.action_more) {
            // Options are added in a fixed order: manage occupants, then waitlist offer, then
            // early move out, each only when its feature is on. mResident is non-null here because
            // the item is only visible with a loaded resident.
            ArrayList<String> menuOptions = new ArrayList<>();

            if (mResident.isManageOccupantsEnabled()) {
                menuOptions.add(getString(R.string.profile_option_manage_occupants));
            }
            if (mResident.isWaitlistOfferEnabled()) {
                menuOptions.add(getString(R.string.profile_option_waitlist_offer));
            }
            if (mResident.isEarlyMoveOutEnabled()) {
                menuOptions.add(getString(R.string.profile_option_early_move_out));
            }

            IconActionDropDown optionsDropDown = new IconActionDropDown(getActivity());
            optionsDropDown.setVisibility(View.GONE);
            optionsDropDown.setTitle(getString(R.string.profile_options));
            optionsDropDown.setOptions(menuOptions);
            // The chosen label is mapped back to a page script. When the resident has no profile
            // URL, selecting an option does nothing.
            optionsDropDown.setOnOptionSelectedListener((view, label, position) -> {
                if (mResident != null && mResident.getProfileUrl() != null && mResident.getProfileUrl().length() > 0) {
                    String script = "";

                    // Labels are compared case-insensitively against the same strings used to
                    // build the list. Each match yields a script that clicks one page element by
                    // id; for example, the waitlist label produces a click on OfferAcceptance. An
                    // unmatched label leaves the script empty.
                    if (label.compareToIgnoreCase(getString(R.string.profile_option_manage_occupants)) == 0) {
                        script = "document.getElementById('AddRoommates').click();";
                    } else if (label.compareToIgnoreCase(getString(R.string.profile_option_waitlist_offer)) == 0) {
                        script = "document.getElementById('OfferAcceptance').click();";
                    } else if (label.compareToIgnoreCase(getString(R.string.profile_option_early_move_out)) == 0) {
                        script = "document.getElementById('NotifyMO').click();";
                    } else if (label.compareToIgnoreCase(getString(R.string.profile_option_unit_transfer)) == 0) {
                        script = "document.getElementById('UnitTransfer').click();";
                    }

                    // Opens the profile URL titled with the chosen label and carrying the script.
                    // replace, unlike the Y1 path, takes this view off screen until Back.
                    Fragment fragment = WebViewFragment.newInstance(mResident.getProfileUrl(), label, false, true, script, Common.WebViewType.General, "", "", "");
                    fragment.setTargetFragment(this, 0);


                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
                    transaction.addToBackStack("lease_renewal_signing");
                    transaction.commit();
                }
            });

            optionsDropDown.showOptionsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every section of the layout from mResident and the cached ResidentProfile, as
     * read-only inputs. It is called after each successful load, and from onResume when a resident
     * is already cached.
     */
    private void onProfileUpdated() {
        // Needs both a view and a resident, so a call before the layout exists or before the first
        // load does nothing.
        if (getView() == null || mResident == null) {
            return;
        }

        // Refresh the menu items for the loaded profile
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        // Read again on each render, so account-level flags such as the phone picker and bulletin
        // board follow the latest cached profile.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // Numbers are formatted only when the country code is null, empty, or us or ca in any
        // letter case. For example, CA formats the numbers, while GB shows them as stored.
        boolean formatPhoneNumbers = (residentProfile.getCountryCode() == null || residentProfile.getCountryCode().length() == 0 || residentProfile.getCountryCode().equalsIgnoreCase("us") || residentProfile.getCountryCode().equalsIgnoreCase("ca"));
        // Same Y1 rules as in onCreateView, applied again now that a resident has loaded. Only the
        // texts change here; the button's listener was set once in onCreateView.
        boolean showLearnMoreButton = mResident != null && mResident.isY1OptInEnabled();
        boolean showY1ProfileButton = mResident != null && mResident.getY1ProfileUrl() != null && mResident.getY1ProfileUrl().length() > 0;
        boolean showY1Section = showLearnMoreButton || showY1ProfileButton;

        // Y1
        getView().findViewById(R.id.section_fragment_profile_y1).setVisibility(showY1Section ? View.VISIBLE : View.GONE);
        ((TextView) getView().findViewById(R.id.lbl_fragment_profile_y1_title)).setText(getString(showLearnMoreButton ? R.string.profile_y1_title : R.string.profile_y1_profile_title));
        ((TextView) getView().findViewById(R.id.lbl_fragment_profile_y1_desc)).setText(getString(showLearnMoreButton ? R.string.profile_y1_desc : R.string.profile_y1_profile_desc));
        ((Button) getView().findViewById(R.id.btn_fragment_profile_y1_learn_more)).setText(getString(showLearnMoreButton ? R.string.profile_y1_learn_more : R.string.profile_y1_manage));

        // Display Name
        View displayNameEditTextView = getView().findViewById(R.id.section_fragment_profile_name);
        // The name row is hidden only when both first and last name are empty. The text joins them
        // with one space, so a missing last name leaves a trailing space.
        displayNameEditTextView.setVisibility(mResident.getFirstName().length() > 0 || mResident.getLastName().length() > 0 ? View.VISIBLE : View.GONE);
        TextInputLayout displayNameTextInputLayout = (TextInputLayout) displayNameEditTextView.findViewById(R.id.input_list_item_edit_text);
        displayNameTextInputLayout.setHint(getString(R.string.profile_name));
        TextInputEditText displayNameEditText = (TextInputEditText) displayNameEditTextView.findViewById(R.id.txt_list_item_edit_text);
        displayNameEditText.setText(mResident.getFirstName() + " " + mResident.getLastName());
        // Disabled after filling, like most inputs here, which keeps the screen display-only;
        // changes go through ProfileEditFragment.
        displayNameEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Nick Name
        View nickNameEditTextView = getView().findViewById(R.id.section_fragment_profile_nick_name);
        // The nickname row is always shown, even when the nickname is empty.
        nickNameEditTextView.setVisibility(View.VISIBLE);
        TextInputLayout nickNameTextInputLayout = (TextInputLayout) nickNameEditTextView.findViewById(R.id.input_list_item_edit_text);
        nickNameTextInputLayout.setHint(getString(R.string.profile_nick_name));
        TextInputEditText nickNameEditText = (TextInputEditText) nickNameEditTextView.findViewById(R.id.txt_list_item_edit_text);
        nickNameEditText.setText(mResident.getNickName());
        nickNameEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);


        // Resident ID
        View residentIdEditTextView = getView().findViewById(R.id.section_fragment_profile_resident_id);
        // Visibility follows the profile's showTenantCode flag, not whether a code exists. The
        // code is written into the field even when the row is hidden.
        residentIdEditTextView.setVisibility(residentProfile.showTenantCode() ? View.VISIBLE : View.GONE);
        TextInputLayout residentIdTextInputLayout = (TextInputLayout) residentIdEditTextView.findViewById(R.id.input_list_item_edit_text);
        residentIdTextInputLayout.setHint(getString(R.string.profile_resident_id));
        TextInputEditText residentIdEditText = (TextInputEditText) residentIdEditTextView.findViewById(R.id.txt_list_item_edit_text);
        residentIdEditText.setText(residentProfile.getTenantCode());
        residentIdEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);


        // Email
        View emailEditTextView = getView().findViewById(R.id.section_fragment_profile_email);
        // The email row is shown only for a non-empty email.
        emailEditTextView.setVisibility(mResident.getEmail().length() > 0 ? View.VISIBLE : View.GONE);
        TextInputLayout emailTextInputLayout = (TextInputLayout) emailEditTextView.findViewById(R.id.input_list_item_edit_text);
        emailTextInputLayout.setHint(getString(R.string.email));
        TextInputEditText emailEditText = (TextInputEditText) emailEditTextView.findViewById(R.id.txt_list_item_edit_text);
        emailEditText.setText(mResident.getEmail());
        emailEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);


        // Phone 1
        EditText phoneOneEditText;
        // With the country picker enabled, each phone uses its _new section, where a
        // CountryCodePicker holds the stored full number. Without it, the plain section shows the
        // number, formatted when formatPhoneNumbers is true. Only one of the two sections is
        // visible at a time.
        if (residentProfile.showPhoneCountryPicker()) {
            getView().findViewById(R.id.section_fragment_profile_phone_1).setVisibility(View.GONE);
            getView().findViewById(R.id.section_fragment_profile_phone_1_new).setVisibility(View.VISIBLE);
            View phoneNumberOne = getView().findViewById(R.id.section_fragment_profile_phone_1_new);
            TextInputLayout input = (TextInputLayout) phoneNumberOne.findViewById(R.id.input_fragment_profile_phone1);
            phoneOneEditText = (EditText) phoneNumberOne.findViewById(R.id.txt_fragment_profile_phone1);
            CountryCodePicker ccp = (CountryCodePicker) getView().findViewById(R.id.ccp_fragment_profile_phone1);

            phoneNumberOne.setVisibility(View.VISIBLE);
            // The label is shown capitalized, for example "hOME" becomes "Home". An empty label
            // is shown as an empty hint.
            input.setHint(mResident.getPhoneLabel1().isEmpty() ? "" : mResident.getPhoneLabel1().substring(0, 1).toUpperCase() + mResident.getPhoneLabel1().substring(1).toLowerCase());
            // The edit text is registered with the picker before setFullNumber below, so the
            // picker has a field to write the number into.
            ccp.registerCarrierNumberEditText(phoneOneEditText);
            ccp.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp.setAutoDetectedCountry(false);

            // The whole stored number is handed to the picker rather than written into the edit
            // text directly.
            ccp.setFullNumber(mResident.getPhone1());

            // Disabled like the other phone inputs, so the picker-bound field cannot be typed
            // into.
            phoneOneEditText.setEnabled(false);
        } else {
            getView().findViewById(R.id.section_fragment_profile_phone_1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.section_fragment_profile_phone_1_new).setVisibility(View.GONE);

            View phoneNumberOne = getView().findViewById(R.id.section_fragment_profile_phone_1);
            phoneNumberOne.setVisibility(View.VISIBLE);
            TextInputLayout phoneNumberOneTextInputLayout = (TextInputLayout) phoneNumberOne.findViewById(R.id.input_list_item_edit_text);
            // The plain branch uses the label exactly as stored, without the capitalization
            // applied in the picker branch.
            phoneNumberOneTextInputLayout.setHint(mResident.getPhoneLabel1());

            phoneOneEditText = (EditText) phoneNumberOne.findViewById(R.id.txt_list_item_edit_text);
            String phoneNumber = mResident.getPhone1();
            // Outside the us/ca rule the number is left as stored, digits and separators
            // unchanged.
            if (formatPhoneNumbers) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            phoneOneEditText.setText(phoneNumber);
            phoneOneEditText.setEnabled(false);
        }

        // Phone 2
        EditText phoneTwoEditText;
        // Phone 2 follows the same picker-or-plain choice and label handling as phone 1, using its
        // own section, input and picker ids.
        if (residentProfile.showPhoneCountryPicker()) {
            getView().findViewById(R.id.section_fragment_profile_phone_2).setVisibility(View.GONE);
            getView().findViewById(R.id.section_fragment_profile_phone_2_new).setVisibility(View.VISIBLE);
            View phoneNumberTwo = getView().findViewById(R.id.section_fragment_profile_phone_2_new);
            TextInputLayout input = (TextInputLayout) phoneNumberTwo.findViewById(R.id.input_fragment_profile_phone2);
            phoneTwoEditText = (EditText) phoneNumberTwo.findViewById(R.id.txt_fragment_profile_phone2);
            CountryCodePicker ccp = (CountryCodePicker) getView().findViewById(R.id.ccp_fragment_profile_phone2);

            phoneNumberTwo.setVisibility(View.VISIBLE);
            // Same capitalization as phone 1: first letter upper-cased, the rest lower-cased, and
            // an empty label stays empty.
            input.setHint(mResident.getPhoneLabel2().isEmpty() ? "" : mResident.getPhoneLabel2().substring(0, 1).toUpperCase() + mResident.getPhoneLabel2().substring(1).toLowerCase());
            ccp.registerCarrierNumberEditText(phoneTwoEditText);
            ccp.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp.setAutoDetectedCountry(false);

            ccp.setFullNumber(mResident.getPhone2());

            phoneTwoEditText.setEnabled(false);
        } else {
            getView().findViewById(R.id.section_fragment_profile_phone_2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.section_fragment_profile_phone_2_new).setVisibility(View.GONE);
            View phoneNumberTwo = getView().findViewById(R.id.section_fragment_profile_phone_2);
            phoneNumberTwo.setVisibility(View.VISIBLE);
            TextInputLayout phoneNumberTwoTextInputLayout = (TextInputLayout) phoneNumberTwo.findViewById(R.id.input_list_item_edit_text);
            phoneNumberTwoTextInputLayout.setHint(mResident.getPhoneLabel2());

            phoneTwoEditText = (EditText) phoneNumberTwo.findViewById(R.id.txt_list_item_edit_text);
            String phoneNumber = mResident.getPhone2();
            if (formatPhoneNumbers) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            phoneTwoEditText.setText(phoneNumber);
            phoneTwoEditText.setEnabled(false);
        }

        // Phone 3
        EditText phoneThreeEditText;
        // Phone 3 repeats the phone 1 pattern with its own ids.
        if (residentProfile.showPhoneCountryPicker()) {
            getView().findViewById(R.id.section_fragment_profile_phone_3).setVisibility(View.GONE);
            getView().findViewById(R.id.section_fragment_profile_phone_3_new).setVisibility(View.VISIBLE);
            View phoneNumberThree = getView().findViewById(R.id.section_fragment_profile_phone_3_new);
            TextInputLayout input = (TextInputLayout) phoneNumberThree.findViewById(R.id.input_fragment_profile_phone3);
            phoneThreeEditText = (EditText) phoneNumberThree.findViewById(R.id.txt_fragment_profile_phone3);
            CountryCodePicker ccp = (CountryCodePicker) getView().findViewById(R.id.ccp_fragment_profile_phone3);

            phoneNumberThree.setVisibility(View.VISIBLE);
            input.setHint(mResident.getPhoneLabel3().isEmpty() ? "" : mResident.getPhoneLabel3().substring(0, 1).toUpperCase() + mResident.getPhoneLabel3().substring(1).toLowerCase());
            ccp.registerCarrierNumberEditText(phoneThreeEditText);
            ccp.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp.setAutoDetectedCountry(false);

            ccp.setFullNumber(mResident.getPhone3());

            phoneThreeEditText.setEnabled(false);
        } else {
            getView().findViewById(R.id.section_fragment_profile_phone_3).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.section_fragment_profile_phone_3_new).setVisibility(View.GONE);
            View phoneNumberThree = getView().findViewById(R.id.section_fragment_profile_phone_3);
            phoneNumberThree.setVisibility(View.VISIBLE);
            TextInputLayout phoneNumberThreeTextInputLayout = (TextInputLayout) phoneNumberThree.findViewById(R.id.input_list_item_edit_text);
            phoneNumberThreeTextInputLayout.setHint(mResident.getPhoneLabel3());

            phoneThreeEditText = (EditText) phoneNumberThree.findViewById(R.id.txt_list_item_edit_text);
            String phoneNumber = mResident.getPhone3();
            if (formatPhoneNumbers) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            phoneThreeEditText.setText(phoneNumber);
            phoneThreeEditText.setEnabled(false);
        }

        // PhoneSMS
        EditText phoneSmsEditText;
        // The SMS number uses a fixed hint, not a stored label, and in either layout it is hidden
        // when the resident's hideSMSOption flag is set.
        if (residentProfile.showPhoneCountryPicker()) {

            getView().findViewById(R.id.section_fragment_profile_phone_sms).setVisibility(View.GONE);
            getView().findViewById(R.id.section_fragment_profile_phone_sms_new).setVisibility(View.VISIBLE);
            View phoneSms = getView().findViewById(R.id.section_fragment_profile_phone_sms_new);
            TextInputLayout input = (TextInputLayout) phoneSms.findViewById(R.id.input_fragment_profile_phone_sms);
            phoneSmsEditText = (EditText) phoneSms.findViewById(R.id.txt_fragment_profile_phone_sms);
            CountryCodePicker ccp = (CountryCodePicker) getView().findViewById(R.id.ccp_fragment_profile_phone_sms);

            phoneSms.setVisibility(mResident.hideSMSOption() ? View.GONE : View.VISIBLE);
            input.setHint(getString(R.string.profile_phone_sms));
            ccp.registerCarrierNumberEditText(phoneSmsEditText);
            ccp.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp.setAutoDetectedCountry(false);

            // A one-character stored value is treated as no number and shown empty. Anything
            // longer is passed to the picker unchanged.
            ccp.setFullNumber(mResident.getSMSPhoneNumber().length() == 1 ? "" : mResident.getSMSPhoneNumber());

            phoneSmsEditText.setEnabled(false);
        } else {
            getView().findViewById(R.id.section_fragment_profile_phone_sms).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.section_fragment_profile_phone_sms_new).setVisibility(View.GONE);
            View phoneSms = getView().findViewById(R.id.section_fragment_profile_phone_sms);
            phoneSms.setVisibility(mResident.hideSMSOption() ? View.GONE : View.VISIBLE);

            TextInputLayout phoneSmsTextInputLayout = (TextInputLayout) phoneSms.findViewById(R.id.input_list_item_edit_text);
            phoneSmsTextInputLayout.setHint(getString(R.string.profile_phone_sms));

            // In this branch formatting runs before the one-character check, so the check applies
            // to the formatted text.
            String phoneNumber = mResident.getSMSPhoneNumber();
            if (formatPhoneNumbers) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            phoneSmsEditText = (EditText) phoneSms.findViewById(R.id.txt_list_item_edit_text);
            phoneSmsEditText.setText(phoneNumber.length() == 1 ? "" : phoneNumber);
            phoneSmsEditText.setEnabled(false);
        }

        View smsOptionView = getView().findViewById(R.id.section_fragment_profile_sms);
        // The SMS opt-in row shares the same hide flag as the SMS number.
        smsOptionView.setVisibility(mResident.hideSMSOption() ? View.GONE : View.VISIBLE);

        SwitchCompat optInSmsSwitch = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_allow_sms);
        // Shown as opted in whenever the resident has not opted out.
        optInSmsSwitch.setChecked(!mResident.isOptOutOfSMS());
        optInSmsSwitch.setEnabled(false);
        optInSmsSwitch.setAlpha(0.7f);

        optInSmsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        optInSmsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        optInSmsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));


        View resendConfirmLabelView = getView().findViewById(R.id.lbl_fragment_profile_sms_resend_confirmation);
        // Opt-in status 1 shows the resend link and status 2 shows the confirmed label below. Any
        // other status shows neither.
        resendConfirmLabelView.setVisibility(mResident.getSMSOptInStatus() == 1 ? View.VISIBLE : View.GONE);

        // Each tap cancels a pending resend and starts a new one. On success that task reloads the
        // profile, so the status labels update.
        resendConfirmLabelView.setOnClickListener(v -> {
            if (mSMSConfirmationTask != null)
                mSMSConfirmationTask.cancel(true);

            mSMSConfirmationTask = new ResendSMSConfirmationTask();
            mSMSConfirmationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        getView().findViewById(R.id.lbl_fragment_profile_sms_confirmed).setVisibility((mResident.getSMSOptInStatus() == 2) ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.lbl_fragment_profile_sms_disclosure).setOnClickListener(view -> {
            // Uses the profile's SMS disclosure URL, or a fixed fallback address when that URL is
            // null or empty.
            String smsDisclosureUrl = residentProfile.getSMSDisclosureURL();
            if (smsDisclosureUrl == null || smsDisclosureUrl.length() == 0) {
                smsDisclosureUrl = "https://www.sms-disclosure.example";
            }

            Fragment fragment = WebViewFragment.newInstance(smsDisclosureUrl, "", true, true, "", Common.WebViewType.General, "", "", "");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
            transaction.addToBackStack("lease_renewal_signing");
            transaction.commit();
        });

        // Preferred Method of Contact
        String preferredMoC;
        // Maps the preferred contact enum to a label. Call, Text and Email get their own strings,
        // and any other value shows the none-selected text.
        switch (mResident.getPreferredMoC()) {
            default:
                preferredMoC = getString(R.string.profile_moc_none_select);
                break;

            case Call:
                preferredMoC = getString(R.string.call);
                break;

            case Text:
                preferredMoC = getString(R.string.text);
                break;

            case Email:
                preferredMoC = getString(R.string.email);
                break;
        }

        View preferredMoCEditTextView = getView().findViewById(R.id.section_fragment_profile_preferred_method_of_contact);
        // Shown only when the profile enables preferred method of contact. The label is filled
        // either way.
        preferredMoCEditTextView.setVisibility(Common.getResidentProfile(getActivity()).shouldShowPreferredMoC() ? View.VISIBLE : View.GONE);
        TextInputEditText preferredMoCEditText = (TextInputEditText) preferredMoCEditTextView.findViewById(R.id.txt_list_item_edit_text);
        preferredMoCEditText.setText(preferredMoC);
        TextInputLayout preferredMoCTextInputLayout = (TextInputLayout) preferredMoCEditTextView.findViewById(R.id.input_list_item_edit_text);
        preferredMoCTextInputLayout.setHint(getString(R.string.profile_moc));
        preferredMoCEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);


        // Bulletin Board Display Name
        View bulletinDisplayNameEditTextView = getView().findViewById(R.id.section_fragment_profile_bb_display_name);
        // The display name, email digest and PM rows share the profile's showBulletinBoard flag.
        bulletinDisplayNameEditTextView.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);
        TextInputLayout wallDisplayNameTextInputLayout = (TextInputLayout) bulletinDisplayNameEditTextView.findViewById(R.id.input_list_item_edit_text);
        wallDisplayNameTextInputLayout.setHint(getString(R.string.profile_wall_display_name));
        TextInputEditText wallDisplayNameEditText = (TextInputEditText) bulletinDisplayNameEditTextView.findViewById(R.id.txt_list_item_edit_text);
        wallDisplayNameEditText.setText(mResident.getWallDisplayName());
        bulletinDisplayNameEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // The digest text defaults to none unless the resident's digest is Daily or Weekly.
        String pmEmailDigest = getString(R.string.none);
        if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily) {
            pmEmailDigest = getString(R.string.daily);
        } else if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly) {
            pmEmailDigest = getString(R.string.weekly);
        }

        // Bulletin Board Email
        View bulletinBoardEmailEditTextView = getView().findViewById(R.id.section_fragment_profile_bb_email_notification);
        bulletinBoardEmailEditTextView.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);
        TextInputLayout pmEmailTextInputLayout = (TextInputLayout) bulletinBoardEmailEditTextView.findViewById(R.id.input_list_item_edit_text);
        pmEmailTextInputLayout.setHint(getString(R.string.profile_wall_email_option));
        TextInputEditText bulletinBoardEmailEditText = (TextInputEditText) bulletinBoardEmailEditTextView.findViewById(R.id.txt_list_item_edit_text);
        bulletinBoardEmailEditText.setText(pmEmailDigest);
        bulletinBoardEmailEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Allow resident to receive PMs from Bulletin Boards
        getView().findViewById(R.id.section_fragment_profile_all_pm_from_wall).setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);
        // Shows whether the resident allows PMs from walls; display only.
        SwitchCompat allowAllPmsSwitch = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_allow_pms_from_walls);
        allowAllPmsSwitch.setChecked(mResident.allowPMsFromWall());
        allowAllPmsSwitch.setEnabled(false);
        allowAllPmsSwitch.setAlpha(0.7f);

        allowAllPmsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        allowAllPmsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        allowAllPmsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Resident subscribing to Voice Calls from Resident Services
        SwitchCompat subscribeToVoiceCallSwitch = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_subscribe_to_voice);
        // The voice and email subscription switches mirror the resident's flags and are display
        // only, like the other switches.
        subscribeToVoiceCallSwitch.setChecked(mResident.isSubscribeToVoiceCalls());
        subscribeToVoiceCallSwitch.setEnabled(false);
        subscribeToVoiceCallSwitch.setAlpha(0.7f);
        subscribeToVoiceCallSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        subscribeToVoiceCallSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        subscribeToVoiceCallSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Resident subscribing to Emails from Resident Services
        SwitchCompat subscribeToEmailSwitch = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_email_opt_in);
        subscribeToEmailSwitch.setChecked(mResident.isSubscribeToEmails());
        subscribeToEmailSwitch.setEnabled(false);
        subscribeToEmailSwitch.setAlpha(0.7f);
        subscribeToEmailSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        subscribeToEmailSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        subscribeToEmailSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // CityLine = City, State Zip
        String cityLine = Formatter.buildAddressCityLine(mResident.getAddress().getCity(), mResident.getAddress().getState(), mResident.getAddress().getZipCode());

        // Address
        View addressEditTextView = getView().findViewById(R.id.section_fragment_profile_address);
        // Hidden only when both the first address line and the city line are empty. Otherwise two
        // lines are shown, and the first may be blank.
        addressEditTextView.setVisibility(mResident.getAddress().getAddressLine1().isEmpty() && cityLine.isEmpty() ? View.GONE : View.VISIBLE);
        TextInputLayout addressTextInputLayout = (TextInputLayout) addressEditTextView.findViewById(R.id.input_list_item_edit_text);
        addressTextInputLayout.setHint(getString(R.string.profile_address));
        TextInputEditText addressEditText = (TextInputEditText) addressEditTextView.findViewById(R.id.txt_list_item_edit_text);
        addressEditText.setText(mResident.getAddress().getAddressLine1() + "\n" + cityLine);
        addressEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // A null unit code becomes empty, and the unit row hides when the code is empty.
        String unitCode = "";
        if (residentProfile.getUnitCode() != null && !residentProfile.getUnitCode().isEmpty()) {
            unitCode = residentProfile.getUnitCode();
        }

        // Unit Code
        View unitCodeEditTextView = getView().findViewById(R.id.section_fragment_profile_unit);
        unitCodeEditTextView.setVisibility(!unitCode.isEmpty() ? View.VISIBLE : View.GONE);
        TextInputLayout unitCodeTextInputLayout = (TextInputLayout) unitCodeEditTextView.findViewById(R.id.input_list_item_edit_text);
        unitCodeTextInputLayout.setHint(getString(R.string.wo_sort_by_unit));
        TextInputEditText unitCodeEditText = (TextInputEditText) unitCodeEditTextView.findViewById(R.id.txt_list_item_edit_text);
        unitCodeEditText.setText(unitCode);
        unitCodeEditTextView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Resident Services
        // Resident agrees to receive Marketing SMS from Resident services
        SwitchCompat agreesToRSMarketingSMSSwitch = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_rs_marketing_sms);
        // Checked only when the SMS consent value is exactly 1.
        agreesToRSMarketingSMSSwitch.setChecked(mResident.agreeToRSMarketingSMS() == 1);
        agreesToRSMarketingSMSSwitch.setEnabled(false);
        agreesToRSMarketingSMSSwitch.setAlpha(0.7f);
        agreesToRSMarketingSMSSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        agreesToRSMarketingSMSSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        agreesToRSMarketingSMSSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        SwitchCompat agreesToRSMarketingEmailSwitch = (SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_rs_marketing_email);
        // Email consent shows checked for a value of 0 or 1, and unchecked for any other value.
        // This differs from the SMS switch above, where 0 shows unchecked.
        agreesToRSMarketingEmailSwitch.setChecked(mResident.agreeToRSMarketingEmail() == 0 ||
                mResident.agreeToRSMarketingEmail() == 1);
        agreesToRSMarketingEmailSwitch.setEnabled(false);
        agreesToRSMarketingEmailSwitch.setAlpha(0.7f);
        agreesToRSMarketingEmailSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        agreesToRSMarketingEmailSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        agreesToRSMarketingEmailSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));


        // Lease From
        View leaseFromView = getView().findViewById(R.id.section_fragment_profile_lease_from);
        TextInputLayout leaseFromInputLayout = (TextInputLayout) leaseFromView.findViewById(R.id.input_list_item_edit_text);
        leaseFromInputLayout.setHint(getString(R.string.profile_lease_from));
        TextInputEditText leaseFromEditText = (TextInputEditText) leaseFromView.findViewById(R.id.txt_list_item_edit_text);
        // Dates use the activity's localized pattern. The lease-from row has no visibility rule of
        // its own, while lease-to follows hideLeaseTerm.
        leaseFromEditText.setText(Formatter.fromCalendarToString(mResident.getLeaseFromDate(), Formatter.getLocalizedDatePattern(getActivity())));
        leaseFromView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Lease To
        View leaseToView = getView().findViewById(R.id.section_fragment_profile_lease_to);
        leaseToView.setVisibility(mResident.hideLeaseTerm() ? View.GONE : View.VISIBLE);
        TextInputLayout leaseToInputLayout = (TextInputLayout) leaseToView.findViewById(R.id.input_list_item_edit_text);
        leaseToInputLayout.setHint(getString(R.string.profile_lease_to));
        TextInputEditText leaseToEditText = (TextInputEditText) leaseToView.findViewById(R.id.txt_list_item_edit_text);
        leaseToEditText.setText(Formatter.fromCalendarToString(mResident.getLeaseToDate(), Formatter.getLocalizedDatePattern(getActivity())));
        leaseToView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Rent Due (UAE)
        View rentDueView = getView().findViewById(R.id.section_fragment_profile_rent_due);
        TextInputLayout rentDueInputLayout = (TextInputLayout) rentDueView.findViewById(R.id.input_list_item_edit_text);
        rentDueInputLayout.setHint(getString(R.string.profile_rent_due));
        TextInputEditText rentDueEditText = (TextInputEditText) rentDueView.findViewById(R.id.txt_list_item_edit_text);
        // A due day of 0 or less shows empty. Otherwise the text is an ordinal plus the
        // of-the-month string; for example, day 3 gives Formatter's ordinal for 3 followed by that
        // string.
        rentDueEditText.setText(mResident.getDueDay() <= 0 ? "" : Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mResident.getDueDay()) + " " + getString(R.string.of_the_month));
        // Rent due and rent appear only for the country uae, in any letter case, with a non-empty
        // rent period. Both views are filled even while hidden.
        rentDueView.setVisibility(residentProfile.getCountry() != null && residentProfile.getCountry().equalsIgnoreCase("uae") && residentProfile.getRentPeriod() != null && residentProfile.getRentPeriod().length() != 0 ? View.VISIBLE : View.GONE);
        rentDueView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Rent (UAE)
        View rentView = getView().findViewById(R.id.section_fragment_profile_rent);
        rentView.setVisibility(residentProfile.getCountry() != null && residentProfile.getCountry().equalsIgnoreCase("uae") && residentProfile.getRentPeriod() != null && residentProfile.getRentPeriod().length() > 0 ? View.VISIBLE : View.GONE);
        TextInputLayout rentInputLayout = (TextInputLayout) rentView.findViewById(R.id.input_list_item_edit_text);
        // The rent period is inserted into the hint through the format string.
        rentInputLayout.setHint(getString(R.string.profile_rent, residentProfile.getRentPeriod()));
        TextInputEditText rentEditText = (TextInputEditText) rentView.findViewById(R.id.txt_list_item_edit_text);
        // The amount is formatted with the currency code that Common returns for this activity.
        rentEditText.setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(residentProfile.getRent()));
        rentView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // Utility Billing
        View ubSection = getView().findViewById(R.id.section_fragment_profile_ub);
        // The utility billing section follows isUBProperty. Its text and hint are written only
        // when the section is visible.
        ubSection.setVisibility(mResident.isUBProperty() ? View.VISIBLE : View.GONE);

        if (mResident.isUBProperty()) {
            // When the statement type is Unknown and the resident never changed it, the default
            // type is shown instead. Once the resident has changed it, the stored type is shown
            // even if it is Unknown.
            boolean useDefaultUBType = mResident.getUBStatementType() == Common.ProfileUBStatementType.Unknown && !mResident.hasChangedUBStatementType();
            String ubTypeText = Formatter.fromUBStatementTypeToString(getContext(), useDefaultUBType ? mResident.getUBStatementTypeDefault() : mResident.getUBStatementType());

            TextInputEditText ubEditText = (TextInputEditText) ubSection.findViewById(R.id.txt_list_item_edit_text);
            ubEditText.setText(ubTypeText);

            TextInputLayout ubInputLayout = (TextInputLayout) ubSection.findViewById(R.id.input_list_item_edit_text);
            ubInputLayout.setHint(getString(R.string.profile_ub_title));
        }

        // Utility Billing - Refund Type
        View ubRefundSection = getView().findViewById(R.id.section_fragment_profile_ub_refund_type);
        // The refund type row appears, and is filled, only under showUBRefundType.
        ubRefundSection.setVisibility(mResident.showUBRefundType() ? View.VISIBLE : View.GONE);

        if (mResident.showUBRefundType()) {
            String ubRefundTypeText = Formatter.fromUBRefundTypeToString(getContext(), mResident.getUBRefundType());

            TextInputEditText ubRefundEditText = (TextInputEditText) ubRefundSection.findViewById(R.id.txt_list_item_edit_text);
            ubRefundEditText.setText(ubRefundTypeText);

            TextInputLayout ubRefundInputLayout = (TextInputLayout) ubRefundSection.findViewById(R.id.input_list_item_edit_text);
            ubRefundInputLayout.setHint(getString(R.string.profile_ub_refund_title));
        }

        // Up to four vehicle slots, any of which may be null.
        Vehicle vehicleOne = mResident.getVehicle1();
        Vehicle vehicleTwo = mResident.getVehicle2();
        Vehicle vehicleThree = mResident.getVehicle3();
        Vehicle vehicleFour = mResident.getVehicle4();

        // A vehicle counts as present when make, model, plate or color is non-empty, or its year
        // is above zero. A plate state on its own does not count.
        boolean hasVehicleOne = vehicleOne != null && (vehicleOne.getMake().length() > 0 || vehicleOne.getModel().length() > 0 || vehicleOne.getLicensePlateNumber().length() > 0 || vehicleOne.getColor().length() > 0 || vehicleOne.getYear() > 0);
        boolean hasVehicleTwo = vehicleTwo != null && (vehicleTwo.getMake().length() > 0 || vehicleTwo.getModel().length() > 0 || vehicleTwo.getLicensePlateNumber().length() > 0 || vehicleTwo.getColor().length() > 0 || vehicleTwo.getYear() > 0);
        boolean hasVehicleThree = vehicleThree != null && (vehicleThree.getMake().length() > 0 || vehicleThree.getModel().length() > 0 || vehicleThree.getLicensePlateNumber().length() > 0 || vehicleThree.getColor().length() > 0 || vehicleThree.getYear() > 0);
        boolean hasVehicleFour = vehicleFour != null && (vehicleFour.getMake().length() > 0 || vehicleFour.getModel().length() > 0 || vehicleFour.getLicensePlateNumber().length() > 0 || vehicleFour.getColor().length() > 0 || vehicleFour.getYear() > 0);

        // The lease and vehicle sections follow the resident's hide flags. The marketing consent
        // section follows the profile flag.
        getView().findViewById(R.id.section_fragment_profile_lease).setVisibility(mResident.hideLeaseInfo() ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.section_fragment_profile_vehicle).setVisibility(mResident.hideVehicleInfo() ? View.GONE : View.VISIBLE);
        // The no-vehicles label shows only when all four slots count as empty. The slot rows
        // themselves are still filled below and show blank fields.
        getView().findViewById(R.id.lbl_fragment_profile_no_vehicles).setVisibility(!hasVehicleOne && !hasVehicleTwo && !hasVehicleThree && !hasVehicleFour ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.section_fragment_profile_rs_marketing_consent).setVisibility(residentProfile.isShowRSMarketingConsent() ? View.VISIBLE : View.GONE);


        //   VEHICLE 1
        // Vehicle Make
        View vehicleOneMakeView = getView().findViewById(R.id.section_fragment_profile_vehicle_1_make);
        // Each vehicle row reads the getter again and shows empty text when the slot is null.
        TextInputLayout vehicleOneMakeInput = (TextInputLayout) vehicleOneMakeView.findViewById(R.id.input_list_item_edit_text);
        vehicleOneMakeInput.setHint(getString(R.string.profile_vehicle_make));
        TextInputEditText vehicleOneMakeEditText = (TextInputEditText) vehicleOneMakeView.findViewById(R.id.txt_list_item_edit_text);
        vehicleOneMakeEditText.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getMake());
        vehicleOneMakeView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Model
        View vehicleOneModelView = getView().findViewById(R.id.section_fragment_profile_vehicle_1_model);
        TextInputLayout vehicleOneModelInput = (TextInputLayout) vehicleOneModelView.findViewById(R.id.input_list_item_edit_text);
        vehicleOneModelInput.setHint(getString(R.string.profile_vehicle_model));
        TextInputEditText vehicleOneModelEditText = (TextInputEditText) vehicleOneModelView.findViewById(R.id.txt_list_item_edit_text);
        vehicleOneModelEditText.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getModel());
        vehicleOneModelView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Year
        View vehicleOneYearView = getView().findViewById(R.id.section_fragment_profile_vehicle_1_year);
        TextInputLayout vehicleOneYearInput = (TextInputLayout) vehicleOneYearView.findViewById(R.id.input_list_item_edit_text);
        vehicleOneYearInput.setHint(getString(R.string.profile_vehicle_year));
        TextInputEditText vehicleOneYearEditText = (TextInputEditText) vehicleOneYearView.findViewById(R.id.txt_list_item_edit_text);
        // A year of 0 shows empty instead of 0. Any other year is printed in decimal.
        vehicleOneYearEditText.setText(mResident.getVehicle1() == null || mResident.getVehicle1().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle1().getYear()));
        vehicleOneYearView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Color
        View vehicleOneColorView = getView().findViewById(R.id.section_fragment_profile_vehicle_1_color);
        TextInputLayout vehicleOneColorInput = (TextInputLayout) vehicleOneColorView.findViewById(R.id.input_list_item_edit_text);
        vehicleOneColorInput.setHint(getString(R.string.profile_vehicle_color));
        TextInputEditText vehicleOneColorEditText = (TextInputEditText) vehicleOneColorView.findViewById(R.id.txt_list_item_edit_text);
        vehicleOneColorEditText.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getColor());
        vehicleOneColorView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate Number
        View vehicleOneLicensePlateNumberView = getView().findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_number);
        TextInputLayout vehicleOneLicensePlateNumberInput = (TextInputLayout) vehicleOneLicensePlateNumberView.findViewById(R.id.input_list_item_edit_text);
        vehicleOneLicensePlateNumberInput.setHint(getString(R.string.profile_vehicle_plate));
        TextInputEditText vehicleOneLicensePlateNumberEditText = (TextInputEditText) vehicleOneLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text);
        vehicleOneLicensePlateNumberEditText.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateNumber());
        vehicleOneLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate State
        View vehicleOneLicensePlateStateView = getView().findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_state);
        TextInputLayout vehicleOneLicensePlateStateInput = (TextInputLayout) vehicleOneLicensePlateStateView.findViewById(R.id.input_list_item_edit_text);
        vehicleOneLicensePlateStateInput.setHint(getString(R.string.profile_vehicle_plate_state));
        TextInputEditText vehicleOneLicensePlateStateEditText = (TextInputEditText) vehicleOneLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text);
        vehicleOneLicensePlateStateEditText.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateState());
        vehicleOneLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);


        //   VEHICLE 2
        // Vehicle Make
        View vehicleTwoMakeView = getView().findViewById(R.id.section_fragment_profile_vehicle_2_make);
        // Vehicle 2 repeats the vehicle 1 rows for its own slot and section ids.
        TextInputLayout vehicleTwoMakeInput = (TextInputLayout) vehicleTwoMakeView.findViewById(R.id.input_list_item_edit_text);
        vehicleTwoMakeInput.setHint(getString(R.string.profile_vehicle_make));
        TextInputEditText vehicleTwoMakeEditText = (TextInputEditText) vehicleTwoMakeView.findViewById(R.id.txt_list_item_edit_text);
        vehicleTwoMakeEditText.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getMake());
        vehicleTwoMakeView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Model
        View vehicleTwoModelView = getView().findViewById(R.id.section_fragment_profile_vehicle_2_model);
        TextInputLayout vehicleTwoModelInput = (TextInputLayout) vehicleTwoModelView.findViewById(R.id.input_list_item_edit_text);
        vehicleTwoModelInput.setHint(getString(R.string.profile_vehicle_model));
        TextInputEditText vehicleTwoModelEditText = (TextInputEditText) vehicleTwoModelView.findViewById(R.id.txt_list_item_edit_text);
        vehicleTwoModelEditText.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getModel());
        vehicleTwoModelView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Year
        View vehicleTwoYearView = getView().findViewById(R.id.section_fragment_profile_vehicle_2_year);
        TextInputLayout vehicleTwoYearInput = (TextInputLayout) vehicleTwoYearView.findViewById(R.id.input_list_item_edit_text);
        vehicleTwoYearInput.setHint(getString(R.string.profile_vehicle_year));
        TextInputEditText vehicleTwoYearEditText = (TextInputEditText) vehicleTwoYearView.findViewById(R.id.txt_list_item_edit_text);
        vehicleTwoYearEditText.setText(mResident.getVehicle2() == null || mResident.getVehicle2().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle2().getYear()));
        vehicleTwoYearView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Color
        View vehicleTwoColorView = getView().findViewById(R.id.section_fragment_profile_vehicle_2_color);
        TextInputLayout vehicleTwoColorInput = (TextInputLayout) vehicleTwoColorView.findViewById(R.id.input_list_item_edit_text);
        vehicleTwoColorInput.setHint(getString(R.string.profile_vehicle_color));
        TextInputEditText vehicleTwoColorEditText = (TextInputEditText) vehicleTwoColorView.findViewById(R.id.txt_list_item_edit_text);
        vehicleTwoColorEditText.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getColor());
        vehicleTwoColorView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate Number
        View vehicleTwoLicensePlateNumberView = getView().findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_number);
        TextInputLayout vehicleTwoLicensePlateNumberInput = (TextInputLayout) vehicleTwoLicensePlateNumberView.findViewById(R.id.input_list_item_edit_text);
        vehicleTwoLicensePlateNumberInput.setHint(getString(R.string.profile_vehicle_plate));
        TextInputEditText vehicleTwoLicensePlateNumberEditText = (TextInputEditText) vehicleTwoLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text);
        vehicleTwoLicensePlateNumberEditText.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateNumber());
        vehicleTwoLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate State
        View vehicleTwoLicensePlateStateView = getView().findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_state);
        TextInputLayout vehicleTwoLicensePlateStateInput = (TextInputLayout) vehicleTwoLicensePlateStateView.findViewById(R.id.input_list_item_edit_text);
        vehicleTwoLicensePlateStateInput.setHint(getString(R.string.profile_vehicle_plate_state));
        TextInputEditText vehicleTwoLicensePlateStateEditText = (TextInputEditText) vehicleTwoLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text);
        vehicleTwoLicensePlateStateEditText.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateState());
        vehicleTwoLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);


        //   VEHICLE 3
        // Vehicle Make
        View vehicleThreeMakeView = getView().findViewById(R.id.section_fragment_profile_vehicle_3_make);
        // Vehicle 3 repeats the same rows for its own slot.
        TextInputLayout vehicleThreeMakeInput = (TextInputLayout) vehicleThreeMakeView.findViewById(R.id.input_list_item_edit_text);
        vehicleThreeMakeInput.setHint(getString(R.string.profile_vehicle_make));
        TextInputEditText vehicleThreeMakeEditText = (TextInputEditText) vehicleThreeMakeView.findViewById(R.id.txt_list_item_edit_text);
        vehicleThreeMakeEditText.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getMake());
        vehicleThreeMakeView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Model
        View vehicleThreeModelView = getView().findViewById(R.id.section_fragment_profile_vehicle_3_model);
        TextInputLayout vehicleThreeModelInput = (TextInputLayout) vehicleThreeModelView.findViewById(R.id.input_list_item_edit_text);
        vehicleThreeModelInput.setHint(getString(R.string.profile_vehicle_model));
        TextInputEditText vehicleThreeModelEditText = (TextInputEditText) vehicleThreeModelView.findViewById(R.id.txt_list_item_edit_text);
        vehicleThreeModelEditText.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getModel());
        vehicleThreeModelView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Year
        View vehicleThreeYearView = getView().findViewById(R.id.section_fragment_profile_vehicle_3_year);
        TextInputLayout vehicleThreeYearInput = (TextInputLayout) vehicleThreeYearView.findViewById(R.id.input_list_item_edit_text);
        vehicleThreeYearInput.setHint(getString(R.string.profile_vehicle_year));
        TextInputEditText vehicleThreeYearEditText = (TextInputEditText) vehicleThreeYearView.findViewById(R.id.txt_list_item_edit_text);
        vehicleThreeYearEditText.setText(mResident.getVehicle3() == null || mResident.getVehicle3().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle3().getYear()));
        vehicleThreeYearView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Color
        View vehicleThreeColorView = getView().findViewById(R.id.section_fragment_profile_vehicle_3_color);
        TextInputLayout vehicleThreeColorInput = (TextInputLayout) vehicleThreeColorView.findViewById(R.id.input_list_item_edit_text);
        vehicleThreeColorInput.setHint(getString(R.string.profile_vehicle_color));
        TextInputEditText vehicleThreeColorEditText = (TextInputEditText) vehicleThreeColorView.findViewById(R.id.txt_list_item_edit_text);
        vehicleThreeColorEditText.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getColor());
        vehicleThreeColorView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate Number
        View vehicleThreeLicensePlateNumberView = getView().findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_number);
        TextInputLayout vehicleThreeLicensePlateNumberInput = (TextInputLayout) vehicleThreeLicensePlateNumberView.findViewById(R.id.input_list_item_edit_text);
        vehicleThreeLicensePlateNumberInput.setHint(getString(R.string.profile_vehicle_plate));
        TextInputEditText vehicleThreeLicensePlateNumberEditText = (TextInputEditText) vehicleThreeLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text);
        vehicleThreeLicensePlateNumberEditText.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateNumber());
        vehicleThreeLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate State
        View vehicleThreeLicensePlateStateView = getView().findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_state);
        TextInputLayout vehicleThreeLicensePlateStateInput = (TextInputLayout) vehicleThreeLicensePlateStateView.findViewById(R.id.input_list_item_edit_text);
        vehicleThreeLicensePlateStateInput.setHint(getString(R.string.profile_vehicle_plate_state));
        TextInputEditText vehicleThreeLicensePlateStateEditText = (TextInputEditText) vehicleThreeLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text);
        vehicleThreeLicensePlateStateEditText.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateState());
        vehicleThreeLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        //   VEHICLE 4
        // Vehicle Make
        View vehicleFourMakeView = getView().findViewById(R.id.section_fragment_profile_vehicle_4_make);
        // Vehicle 4 repeats the same rows for its own slot.
        TextInputLayout vehicleFourMakeInput = (TextInputLayout) vehicleFourMakeView.findViewById(R.id.input_list_item_edit_text);
        vehicleFourMakeInput.setHint(getString(R.string.profile_vehicle_make));
        TextInputEditText vehicleFourMakeEditText = (TextInputEditText) vehicleFourMakeView.findViewById(R.id.txt_list_item_edit_text);
        vehicleFourMakeEditText.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getMake());
        vehicleFourMakeView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Model
        View vehicleFourModelView = getView().findViewById(R.id.section_fragment_profile_vehicle_4_model);
        TextInputLayout vehicleFourModelInput = (TextInputLayout) vehicleFourModelView.findViewById(R.id.input_list_item_edit_text);
        vehicleFourModelInput.setHint(getString(R.string.profile_vehicle_model));
        TextInputEditText vehicleFourModelEditText = (TextInputEditText) vehicleFourModelView.findViewById(R.id.txt_list_item_edit_text);
        vehicleFourModelEditText.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getModel());
        vehicleFourModelView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Year
        View vehicleFourYearView = getView().findViewById(R.id.section_fragment_profile_vehicle_4_year);
        TextInputLayout vehicleFourYearInput = (TextInputLayout) vehicleFourYearView.findViewById(R.id.input_list_item_edit_text);
        vehicleFourYearInput.setHint(getString(R.string.profile_vehicle_year));
        TextInputEditText vehicleFourYearEditText = (TextInputEditText) vehicleFourYearView.findViewById(R.id.txt_list_item_edit_text);
        vehicleFourYearEditText.setText(mResident.getVehicle4() == null || mResident.getVehicle4().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle4().getYear()));
        vehicleFourYearView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle Color
        View vehicleFourColorView = getView().findViewById(R.id.section_fragment_profile_vehicle_4_color);
        TextInputLayout vehicleFourColorInput = (TextInputLayout) vehicleFourColorView.findViewById(R.id.input_list_item_edit_text);
        vehicleFourColorInput.setHint(getString(R.string.profile_vehicle_color));
        TextInputEditText vehicleFourColorEditText = (TextInputEditText) vehicleFourColorView.findViewById(R.id.txt_list_item_edit_text);
        vehicleFourColorEditText.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getColor());
        vehicleFourColorView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate Number
        View vehicleFourLicensePlateNumberView = getView().findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_number);
        TextInputLayout vehicleFourLicensePlateNumberInput = (TextInputLayout) vehicleFourLicensePlateNumberView.findViewById(R.id.input_list_item_edit_text);
        vehicleFourLicensePlateNumberInput.setHint(getString(R.string.profile_vehicle_plate));
        TextInputEditText vehicleFourLicensePlateNumberEditText = (TextInputEditText) vehicleFourLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text);
        vehicleFourLicensePlateNumberEditText.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateNumber());
        vehicleFourLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
        // Vehicle License Plate State
        View vehicleFourLicensePlateStateView = getView().findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_state);
        TextInputLayout vehicleFourLicensePlateStateInput = (TextInputLayout) vehicleFourLicensePlateStateView.findViewById(R.id.input_list_item_edit_text);
        vehicleFourLicensePlateStateInput.setHint(getString(R.string.profile_vehicle_plate_state));
        TextInputEditText vehicleFourLicensePlateStateEditText = (TextInputEditText) vehicleFourLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text);
        vehicleFourLicensePlateStateEditText.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateState());
        vehicleFourLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

        // QA-only lookup strings. The phone ids go on whichever EditText the picker branch chose
        // above, so they work in both layouts. For most other fields, both the container and its
        // inner text input get an id.
        if (Common.IS_QA) {
            displayNameEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_name));
            residentIdEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_resident_id));
            emailEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_email));

            phoneOneEditText.setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_1));
            phoneTwoEditText.setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_2));
            phoneThreeEditText.setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_3));
            phoneSmsEditText.setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_sms));
            optInSmsSwitch.setContentDescription(getString(R.string.acc_id_profile_sms_option));

            preferredMoCEditTextView.setContentDescription(getString(R.string.acc_id_profile_pmoc));
            leaseFromView.setContentDescription(getString(R.string.acc_id_profile_lease_from));
            addressEditTextView.setContentDescription(getString(R.string.acc_id_profile_address));
            leaseToView.setContentDescription(getString(R.string.acc_id_profile_lease_to));
            rentDueView.setContentDescription(getString(R.string.acc_id_profile_rent_due));
            rentView.setContentDescription(getString(R.string.acc_id_profile_rent));

            preferredMoCEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_pmoc));
            addressEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_address));
            leaseFromView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_lease_from));
            leaseToView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_lease_to));
            rentDueView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_rent_due));
            rentView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_rent));

            bulletinDisplayNameEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_display_name));
            bulletinBoardEmailEditTextView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_email_option));
            allowAllPmsSwitch.setContentDescription(getString(R.string.acc_id_profile_bulletin_board_pm));
            subscribeToVoiceCallSwitch.setContentDescription(getString(R.string.acc_id_profile_subscribe_voice_call));
            subscribeToEmailSwitch.setContentDescription(getString(R.string.acc_id_profile_subscribe_email));

            vehicleOneMakeView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_make));
            vehicleOneModelView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_model));
            vehicleOneYearView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_year));
            vehicleOneColorView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_color));
            vehicleOneLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_plate));
            vehicleOneLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_1_state));

            vehicleTwoMakeView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_make));
            vehicleTwoModelView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_model));
            vehicleTwoYearView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_year));
            vehicleTwoColorView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_color));
            vehicleTwoLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_plate));
            vehicleTwoLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_2_state));

            vehicleThreeMakeView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_make));
            vehicleThreeModelView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_model));
            vehicleThreeYearView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_year));
            vehicleThreeColorView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_color));
            vehicleThreeLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_plate));
            vehicleThreeLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_3_state));

            vehicleFourMakeView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_make));
            vehicleFourModelView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_model));
            vehicleFourYearView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_year));
            vehicleFourColorView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_color));
            vehicleFourLicensePlateNumberView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_plate));
            vehicleFourLicensePlateStateView.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_4_state));

            vehicleOneMakeView.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_make));
            vehicleOneModelView.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_model));
            vehicleOneYearView.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_year));
            vehicleOneColorView.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_color));
            vehicleOneLicensePlateNumberView.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_plate));
            vehicleOneLicensePlateStateView.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_state));

            vehicleTwoMakeView.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_make));
            vehicleTwoModelView.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_model));
            vehicleTwoYearView.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_year));
            vehicleTwoColorView.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_color));
            vehicleTwoLicensePlateNumberView.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_plate));
            vehicleTwoLicensePlateStateView.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_state));

            vehicleThreeMakeView.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_make));
            vehicleThreeModelView.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_model));
            vehicleThreeYearView.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_year));
            vehicleThreeColorView.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_color));
            vehicleThreeLicensePlateNumberView.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_plate));
            vehicleThreeLicensePlateStateView.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_state));

            vehicleFourMakeView.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_make));
            vehicleFourModelView.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_model));
            vehicleFourYearView.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_year));
            vehicleFourColorView.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_color));
            vehicleFourLicensePlateNumberView.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_plate));
            vehicleFourLicensePlateStateView.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_state));
        }
    }

    /**
     * Shared error ending for all three tasks. It stops the refresh spinner, brings the list back
     * and hides the full-screen progress bar before deciding whether to show the message.
     */
    private void onAsyncTaskFailed(String errorMessage) {
        try {
            if (getView() != null) {
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_profile);
                refreshLayout.setRefreshing(false);
                refreshLayout.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);


                // The error text is shown only while the main section is GONE; otherwise the
                // message is not displayed.
                if (getView().findViewById(R.id.section_fragment_profile_main).getVisibility() == View.GONE) {
                    TextView profileErrorMessage = (TextView) getView().findViewById(R.id.lbl_fragment_profile_error);
                    profileErrorMessage.setVisibility(View.VISIBLE);
                    profileErrorMessage.setText(errorMessage);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, since this runs inside task callbacks.
            Common.logException(ex);
        }
    }

    @Override
    public void onProfileEditCompleted(boolean updatedEmail) {
        mShouldShowEmailChangedMessage = updatedEmail;
        mDidEditProfile = true;
    }

    @Override
    public void setActionBarTitle() {
        Common.setCustomTitle(getActivity(), getString(R.string.menu_profile));

        // Resets ActionBar back to Profile page in parent Fragment.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);

            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();

        // let the window draw the status bar background:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onWebViewCompleted() {
        mDidEditProfile = false;

        if (mProfileGetTask != null)
            mProfileGetTask.cancel(true);

        mProfileGetTask = new ProfileGetTask();
        mProfileGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    /**
     * Sends the Y1 opt-in request behind a progress dialog. On success, the service's
     * confirm-email URL opens in a web view that targets this fragment, so finishing that page
     * reloads the profile.
     */
    private class SecurityOptInTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web service object per task holds the result and error fields, which onPostExecute
         * and onCancelled read on the main thread.
         */
        private final ProfileEnhancedSecurityOptInWs mWebService = new ProfileEnhancedSecurityOptInWs();


        @Override
        protected void onPreExecute() {
            try {
                // The progress dialog is shown only when a view exists. onPostExecute and
                // onCancelled hide it.
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading));
                    Common.showProgressDialog(getActivity());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each failure is recorded on the web service and then cancel(true) is called, so
                // AsyncTask runs onCancelled instead of onPostExecute. Resident errors keep their
                // message, certificate errors set CERTIFICATE_ERROR, and any other exception is
                // only logged.
                mWebService.optInToEnhancedSecurity(getActivity());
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

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Nothing is updated once the view is gone, and the progress dialog is left as is.
                if (getView() == null) {
                    return;
                }
                getView().announceForAccessibility(getString(R.string.loading_finished));

                Common.hideProgressDialog(getActivity());

                // A timeout logs the user out, and takes precedence over a message. A non-empty
                // message becomes a long toast. Otherwise the result is checked for a URL.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Toast.makeText(getActivity(), mWebService.getErrorMessage(), Toast.LENGTH_LONG).show();
                } else {
                    if (mWebService.getConfirmEmailUrl() != null && mWebService.getConfirmEmailUrl().length() != 0) {
                        // Passes FRAGMENT_NAME and a postback path to the web view along with the
                        // URL. add keeps the profile view beneath it.
                        Fragment fragment = WebViewFragment.newInstance(mWebService.getConfirmEmailUrl(), getString(R.string.profile_y1_title), true, true, "", Common.WebViewType.General, "", FRAGMENT_NAME, "/MobileResidentEvremexOnePostback.aspx");
                        fragment.setTargetFragment(ProfileFragment.this, 0);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
                        transaction.addToBackStack("lease_renewal_signing");
                        transaction.commit();
                    } else {
                        // A result with no error and no URL still shows the try-again toast.
                        Toast.makeText(getActivity(), getString(R.string.err_msg_general_try_again), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);

                // A failure while handling the result falls back to the shared error display with
                // the general message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }


        @Override
        protected void onCancelled() {
            try {
                // getActivity() and getString need an attached fragment, so a detached one returns
                // here.
                if (!isAdded()) {
                    return;
                }

                // The progress dialog from onPreExecute is hidden on each cancel path that gets
                // past the attach check.
                Common.hideProgressDialog(getActivity());

                // A certificate error shows a dialog whose callback starts and stores a fresh
                // task. Any other cancel shows the general error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSecurityOptInTask = new SecurityOptInTask();
                        mSecurityOptInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

    }

    /**
     * Asks the server to resend the SMS confirmation while the full-screen progress bar replaces
     * the list. On success it reloads the profile, so the opt-in status labels change.
     */
    private class ResendSMSConfirmationTask extends AsyncTask<Void, Void, Void> {
        private final ProfileSMSConfirmationSendWs mWebService = new ProfileSMSConfirmationSendWs();


        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading_content));
                    // Unlike ProfileGetTask, this always swaps to the progress bar, whatever the
                    // pull-to-refresh state.
                    getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Same error handling as SecurityOptInTask: record the failure on the web service,
                // then cancel so that onCancelled runs.
                mWebService.resendSMSConfirmation(getActivity());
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

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null) {
                    return;
                }
                getView().announceForAccessibility(getString(R.string.loading_finished));
                // The layout is restored before the result is checked, so every outcome that
                // reaches here leaves the list visible. onAsyncTaskFailed may then show the error
                // label.
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_profile);
                refreshLayout.setRefreshing(false);
                refreshLayout.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);

                getView().findViewById(R.id.lbl_fragment_profile_error).setVisibility(View.GONE);
                getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.VISIBLE);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // A successful resend triggers a fresh profile load, replacing any load
                    // already in progress.
                    if (mProfileGetTask != null)
                        mProfileGetTask.cancel(true);

                    mProfileGetTask = new ProfileGetTask();
                    mProfileGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception ex) {
                Common.logException(ex);

                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }


        @Override
        protected void onCancelled() {
            try {
                if (!isAdded()) {
                    return;
                }

                // A certificate error offers a retry that creates a new tracked resend task. Other
                // cancels use the shared error display.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSMSConfirmationTask = new ResendSMSConfirmationTask();
                        mSMSConfirmationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

    }

    /**
     * Loads the profile, stores the result in mResident and mCanEditProfile, and renders it.
     * Started from onResume, pull to refresh, onWebViewCompleted, a successful SMS resend and the
     * certificate retry.
     */
    private class ProfileGetTask extends AsyncTask<Void, Void, Void> {
        private final ProfileGetWs mWebService = new ProfileGetWs();


        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading_content));
                    // When pull to refresh is already spinning, the list stays on screen.
                    // Otherwise the full-screen progress bar replaces it until onPostExecute or
                    // onAsyncTaskFailed brings the list back.
                    if (!((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_profile)).isRefreshing()) {
                        getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.GONE);
                    }

                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a pool thread. Results stay inside mWebService until onPostExecute reads
                // them on the main thread.
                mWebService.getProfile(getActivity());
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

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null) {
                    return;
                }
                getView().announceForAccessibility(getString(R.string.loading_finished));
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_profile);
                refreshLayout.setRefreshing(false);
                refreshLayout.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);

                getView().findViewById(R.id.lbl_fragment_profile_error).setVisibility(View.GONE);
                getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.VISIBLE);

                // A timeout logs out, a non-empty error message goes to the shared error display,
                // and only the remaining case stores and renders data.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // The narrative starts empty and takes the formatted custom narrative when the
                    // service returned a non-empty one.
                    String customNarrative = "";
                    if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0) {
                        customNarrative = Formatter.formatCustomNarrative(mWebService.getCustomNarrative());
                    }

                    if (mWebService.getResident().isUnitTransferEnabled()) {
                        customNarrative += Formatter.formatCustomNarrative(getString(R.string.profile_unit_transfer_disabled));
                    }

                    // The bar always receives the text, even when empty, so an old narrative is
                    // cleared. The dialog opens only for non-empty text, and it does so on every
                    // successful load.
                    mBottomMenuBar.setNarrativeText(customNarrative);
                    if (customNarrative != null && customNarrative.length() > 0) {
                        mBottomMenuBar.showNarrativeDialog();
                    }

                    // The fields are set before invalidateOptionsMenu, so onPrepareOptionsMenu
                    // sees the new permission and features.
                    mResident = mWebService.getResident();
                    mCanEditProfile = mWebService.canEditProfile();
                    // Refresh the menu items for the loaded profile
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }

                    onProfileUpdated();
                }

                // Runs after any branch above that did not throw, including the error branches.
                // The email snackbar therefore appears at the first post-execute after an email
                // edit, and stays until the user taps OK.
                if (mShouldShowEmailChangedMessage && getView() != null) {
                    mShouldShowEmailChangedMessage = false; //Want to show snackbar once and if user returns to Profile Detail Page we do not notify
                    Snackbar snackbar = Snackbar.make(getView(), getString(R.string.profile_edit_updated_email), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(android.R.string.ok), v -> snackbar.dismiss());
                    snackbar.show();
                }
            } catch (Exception ex) {
                Common.logException(ex);

                // A rendering failure is logged, and the shared error display shows the general
                // message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }


        @Override
        protected void onCancelled() {
            try {
                if (!isAdded()) {
                    return;
                }

                // The certificate retry stores a new task without cancelling, because this task's
                // doInBackground has already returned.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mProfileGetTask = new ProfileGetTask();
                        mProfileGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

    }
}
