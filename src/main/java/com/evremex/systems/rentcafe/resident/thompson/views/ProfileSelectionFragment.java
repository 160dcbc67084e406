/*
 * Lists resident profiles in a RecyclerView, marks the current and the inactive ones, and reports
 * a tapped active profile to a callback. Profiles arrive either through the arguments from
 * newInstance or through setProfiles, and the adapter reads the shared mProfiles list by position.
 * setProfiles also fills the header with the stored username and the first profile's initials and
 * full name, which needs the view to exist. The fragment also answers back clicks from a stored
 * preference, and onResume restyles the host's action bar and status bar.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

public class ProfileSelectionFragment extends Fragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "profile_selection_fragment";

    /**
     * Same string as the literal the host activity uses for its profile extra.
     */
    private static final String BUNDLE_KEY_PROFILES = "bundle_key_profiles";

    /**
     * Shared list read by the adapter; setProfiles and onCreate replace its contents in place.
     */
    private final ArrayList<ResidentProfile> mProfiles  = new ArrayList<>();

    private ProfileSelectionCallback        mCallback;
    private ProfileSelectionListAdapter     mListAdapter;
    /**
     * The currently selected profile; while it is null, the bind code leaves the selection image
     * as laid out.
     */
    private ResidentProfile                 mProfile = null;

    @FunctionalInterface
    interface ProfileSelectionCallback {
        void onProfileSelected(ResidentProfile profile);
    }

    /**
     * Binds each profile to a row, showing a mark for the selected profile and a dimmed cancel
     * icon for an inactive one.
     */
    class ProfileSelectionListAdapter extends RecyclerView.Adapter<ProfileSelectionListAdapter.ProfileViewHolder> {
        ProfileSelectionListAdapter() {
            //
        }
        @Override
        public int getItemCount() {
            return mProfiles.size();
        }
        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile, parent, false);

            return new ProfileViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            final ResidentProfile profile = mProfiles.get(position);

            // Guarantor rows show a fixed title and an empty detail. Other rows show "property,
            // unit" and the address, e.g. property "Oak Court" with unit "101" gives "Oak Court,
            // 101".
            if (profile.isStudentGuarantor()) {
                holder.getTitle().setText(getString(R.string.guarantor));
                holder.getDetail().setText("");

            } else {
                holder.getTitle().setText(profile.getPropertyName() + ", " + profile.getUnitCode());
                holder.getDetail().setText(profile.getPropertyAddress());
            }

            holder.getItemView().setAlpha(1f);
            holder.getImage().setVisibility(holder.getDefaultVisibility());
            holder.getImage().clearColorFilter();
            holder.getImage().setImageDrawable(holder.getDefaultImage());

            if (mProfile != null) {
                // A row counts as selected only when both ids match the selected profile's.
                if ( (mProfile.getPmUserExId() == profile.getPmUserExId()) && mProfile.getPmUserExResXRefId().equals(profile.getPmUserExResXRefId())) {
                    holder.getImage().setVisibility(View.VISIBLE);
                    holder.getImage().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

                } else {
                    holder.getImage().setVisibility(View.INVISIBLE);
                }
            }

            // Taps on inactive profiles, or taps made while no callback is set, do nothing.
            holder.getItemView().setOnClickListener(view -> {
                if ((profile.isInactive() == false) && (mCallback != null)) {
                    mCallback.onProfileSelected(profile);
                }
            });

            // QA builds label each row with its position for accessibility lookup.
            if (Common.IS_QA) {
                holder.getItemView().setContentDescription(String.format(getString(R.string.acc_id_login_profile), position));
            }

            // This runs after the selection branch, so for an inactive profile its alpha of 0.4,
            // warning color and cancel icon win over the selected mark.
            if (profile.isInactive()) {
                holder.getItemView().setAlpha(0.4f);
                holder.getImage().setVisibility(View.VISIBLE);

                holder.getImage().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.warning));

                if (getActivity() != null) {
                    holder.getImage().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cancel));
                }
            }
        }

        /**
         * Caches the row's views and styles its background once when the holder is created.
         */
        class ProfileViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mTitle;
            private final TextView mDetail;
            private final ImageView mImageView;
            private final Drawable mDefaultImage;
            private final int mDefaultVisibility;

            Drawable getDefaultImage() {
                return mDefaultImage;
            }
            int getDefaultVisibility() {
                return mDefaultVisibility;
            }
            View getItemView() {
                return mItemView;
            }
            TextView getTitle() {
                return mTitle;
            }
            TextView getDetail() {
                return mDetail;
            }
            ImageView getImage() {
                return mImageView;
            }
            ProfileViewHolder(final View itemView) {
                super(itemView);

                // The click listener and the alpha act on this inner container, not on the row
                // root.
                mItemView = itemView.findViewById(R.id.container_list_item_profile);

                mTitle = (TextView)itemView.findViewById(R.id.lbl_list_item_profile_title);
                mDetail = (TextView)itemView.findViewById(R.id.lbl_list_item_profile_detail);
                mImageView = (ImageView)itemView.findViewById(R.id.img_list_item_profile_select);
                mDefaultImage = mImageView.getDrawable();
                mDefaultVisibility = mImageView.getVisibility();

                // The root background must be a GradientDrawable; it gets a 4 px separator-colored
                // stroke and a dark fill, and the step is skipped when there is no activity.
                final GradientDrawable background = (GradientDrawable)itemView.getBackground();
                if ((background != null) && (getActivity() != null)) {
                    background.setStroke(4, ContextCompat.getColor(getActivity(), R.color.separator));
                    background.setColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
                }
            }
        }
    }

    /**
     * The host calls this; without a callback, row taps are ignored.
     */
    public void setCallback(ProfileSelectionCallback callback) {
        mCallback = callback;
    }
    /**
     * Read during binding, so it shows on the next bind of each row.
     */
    public void setSelectedProfile(ResidentProfile profile) {
        mProfile = profile;
    }
    /**
     * Replaces the list; null or empty input leaves it empty and returns before the header and the
     * adapter are touched.
     */
    public void setProfiles(ArrayList<ResidentProfile> profiles) {
        mProfiles.clear();

        if ((profiles == null) || (profiles.size() == 0)) {
            return;
        }

        mProfiles.addAll(profiles);

        // The header is filled from the first profile only when the fragment's view already
        // exists.
        final ResidentProfile profile = mProfiles.get(0);

        if ((profile != null) && (getActivity() != null) && (getView() != null)) {
            // The username comes from shared preferences, with "" when none is stored.
            final String username = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_username), "");

            ((TextView)getView().findViewById(R.id.lbl_fragment_profile_selection_email_address)).setText(username);
            ((TextView)getView().findViewById(R.id.lbl_fragment_profile_selection_initials)).setText(profile.getInitials());
            ((TextView)getView().findViewById(R.id.lbl_fragment_profile_selection_full_name)).setText(profile.getFullName());
        }

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param profiles list of profiles to display
     * @return A new instance of fragment ProfileSelectionFragment.
     */
    public static ProfileSelectionFragment newInstance(ArrayList<ResidentProfile> profiles) {
        // Stores the list under BUNDLE_KEY_PROFILES, which onCreate reads back.
        final ProfileSelectionFragment fragment = new ProfileSelectionFragment();
        final Bundle bundle = new Bundle();

        bundle.putSerializable(BUNDLE_KEY_PROFILES, profiles);
        fragment.setArguments(bundle);

        return fragment;
    }
    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public ProfileSelectionFragment() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen adds no options menu items.
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            final ArrayList<ResidentProfile> profiles = (ArrayList<ResidentProfile>)getArguments().getSerializable(BUNDLE_KEY_PROFILES);

            // Clearing first keeps a repeated onCreate from adding the profiles twice.
            mProfiles.clear();
            if (profiles != null) {
                mProfiles.addAll(profiles);
            }
        }
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_profile_selection, container, false);

        final RecyclerView listView = (RecyclerView)rootView.findViewById(R.id.list_fragment_profile_selection);
        // Vertical list with smooth scrollbar sizing and a visible vertical scrollbar.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());

        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);

        if (mListAdapter == null) {
            // The adapter is created and attached on the first view creation.
            listView.setAdapter(mListAdapter = new ProfileSelectionListAdapter());

        } else {
            listView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        }

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        // Logs a Settings content view named after this class.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        if (getActivity() instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The up arrow is shown only when a host other than ProfileSelectionActivity shows
                // this fragment.
                final boolean isProfileActivity = (getActivity() != null) && (getActivity() instanceof ProfileSelectionActivity);

                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled((isProfileActivity == false));
                actionBar.setTitle(getString(R.string.login_select_account));
            }
        }

        // Gives the status bar the same dark color as the action bar.
        if (getActivity() != null) {
            final Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }
    @Override
    public boolean onBackClicked() {
        // Returns true when no activity is attached.
        boolean result = true;

        // true only while no resident cross-reference id is stored
        if (getActivity() != null) {
            final String propertyId = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_pmuserexresxrefid), "");

            // Example: a stored "" gives true; any non-empty value such as "42" gives false.
            result = (propertyId != null) && (propertyId.length() <= 0);
        }

        return result;
    }
}
