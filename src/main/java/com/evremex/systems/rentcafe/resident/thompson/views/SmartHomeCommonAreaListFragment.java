/*
 * Shows a searchable list of smart-home amenity spaces that arrive through the fragment arguments,
 * with favorites first, and opens a dialog when a space is tapped. onCreate copies the argument
 * list into a master list and a filtered copy, and the adapter only ever renders the filtered
 * copy. Each change to the search text runs the adapter's Filter. The Filter matches names against
 * the master list, rebuilds the filtered list from the matching ids and re-sorts it. Sorting is
 * applied again whenever the favorite callback fires, so favorite changes move rows.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.SmartHomeUtils;

import java.util.ArrayList;
import java.util.Collections;

public class SmartHomeCommonAreaListFragment extends Fragment implements Common.OnBackClickListener, Common.SmartHomeAmenityCallback {
    public static final String FRAGMENT_NAME = "smart_home_common_area";
    /**
     * Master list, filled once in onCreate and only read afterwards; every filter pass starts from
     * it, so narrowing a search never loses spaces.
     */
    private final ArrayList<SmartHomeAmenitySpace> mAmenitySpaces = new ArrayList<>();
    /**
     * Backing list of the adapter; publishResults clears and refills it, and sortAmenitySpaces
     * reorders it in place.
     */
    private final ArrayList<SmartHomeAmenitySpace> mFilteredAmenitySpaces = new ArrayList<>();
    private ListAdapter mListAdapter;
    /**
     * Holds the dialog opened most recently, so a later tap can dismiss it before showing a new
     * one.
     */
    private SmartHomeAmenityDialogFragment mAmenityDialogFragment;

    private static final String BUNDLE_KEY_IS_BLT_AVAILABLE = "bundle_key_brivo_available";
    private static final String BUNDLE_KEY_AMENITY_SPACES = "bundle_key_amenity_spaces";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SmartHomeCommonAreaListFragment.
     */
    public static SmartHomeCommonAreaListFragment newInstance(ArrayList<SmartHomeAmenitySpace> amenitySpaces, boolean bltAvailable) {
        SmartHomeCommonAreaListFragment fragment = new SmartHomeCommonAreaListFragment();
        Bundle args = new Bundle();
        // The list is stored as a Serializable and read back under the same key in onCreate.
        args.putSerializable(BUNDLE_KEY_AMENITY_SPACES, amenitySpaces);
        args.putBoolean(BUNDLE_KEY_IS_BLT_AVAILABLE, bltAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    public SmartHomeCommonAreaListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or an empty list leave both lists empty, so the screen shows no rows
        // until nothing else changes.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACES) != null) {
            ArrayList<SmartHomeAmenitySpace> amenitySpaceArrayList = (ArrayList<SmartHomeAmenitySpace>) getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACES);
            if (amenitySpaceArrayList != null && amenitySpaceArrayList.size() > 0) {
                mAmenitySpaces.addAll(amenitySpaceArrayList);
            }
        }

        if (mAmenitySpaces != null && mAmenitySpaces.size() > 0) {
            // The filtered list starts as a full copy, so every space is listed before anything is
            // typed.
            mFilteredAmenitySpaces.addAll(mAmenitySpaces);
            sortAmenitySpaces();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_smart_home_common_area, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        RecyclerView listView = fragmentView.findViewById(R.id.list_fragment_smart_home_common_area);
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        // The adapter is also kept in a field, because the filter and onFavoriteUpdated call
        // notifyDataSetChanged on it.
        listView.setAdapter(mListAdapter = new SmartHomeCommonAreaListFragment.ListAdapter());

        EditText filterText = fragmentView.findViewById(R.id.txt_fragment_smart_home_common_area);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Android's Filter runs performFiltering on a worker thread and publishResults on
                // the main thread, so fast typing can queue several passes.
                mListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The nearby button in the shared layout is hidden on this screen.
        fragmentView.findViewById(R.id.btn_fragment_smart_home_common_area_nearby).setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.setCustomTitle(getActivity(), getString(R.string.iot_common_area_title));

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // The cast assumes the host activity is an AppCompatActivity.
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.iot_common_area_title));
        }
    }

    @Override
    public void onFavoriteUpdated() {
        // A favorite change can move a row between the favorite and non-favorite groups and toggle
        // its star, so the list is sorted and redrawn.
        sortAmenitySpaces();
        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAmenityUpdated(SmartHomeAmenitySpace amenitySpace) {
    }

    @Override
    public void showAmenityDrawerView(SmartHomeAmenitySpace amenitySpace) {
    }

    @Override
    public void updateAmenity(SmartHomeAmenitySpace amenitySpace) {
    }

    /**
     * Sorts the filtered list in place, with favorited spaces ahead of the rest and each group
     * ordered by name using String.compareTo, which is case-sensitive. Favorite status is looked
     * up by door id on every comparison. Example: if Pool is a favorite and Gym and Roof are not,
     * the order is Pool, Gym, Roof.
     */
    public void sortAmenitySpaces() {
        if (mFilteredAmenitySpaces != null && mFilteredAmenitySpaces.size() != 0) {

            Collections.sort(mFilteredAmenitySpaces, (o1, o2) -> {
                boolean o1Favorited = SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), o1.getDoorId());
                boolean o2Favorited = SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), o2.getDoorId());

                if(o1Favorited && o2Favorited) {
                    return o1.getAmenitySpaceName().compareTo(o2.getAmenitySpaceName());
                } else if(o1Favorited && !o2Favorited) {
                    return -1;
                } else if(!o1Favorited && o2Favorited) {
                    return 1;
                } else {
                    return o1.getAmenitySpaceName().compareTo(o2.getAmenitySpaceName());
                }
            });
        }
    }

    @Override
    public boolean onBackClicked() {
        // Puts back the general smart-home title before this screen is left.
        Common.setCustomTitle(getActivity(), getString(R.string.iot));

        return false;
    }

    /**
     * Binds rows from the filtered list and supplies the text filter that rebuilds that list.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements Filterable {

        @Override
        public int getItemCount() {
            return mFilteredAmenitySpaces.size();
        }

        @Override
        public SmartHomeCommonAreaListFragment.ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_smart_home_common_area, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SmartHomeCommonAreaListFragment.ListAdapter.ViewHolder holder, int position) {
            // Positions index the filtered list, not the master list.
            final SmartHomeAmenitySpace amenitySpace = mFilteredAmenitySpaces.get(position);

            if(amenitySpace != null) {
                holder.mTitleTextView.setText(amenitySpace.getAmenitySpaceName());

                // The star is shown only for spaces stored as favorites for their door id.
                holder.mFavoriteView.setVisibility(SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), amenitySpace.getDoorId()) ? View.VISIBLE : View.GONE);

                // The detail line fills a string resource with the remote-unlock start and end
                // times, each formatted with the device's localized time pattern.
                String date = getString(R.string.iot_amenity_status_unlock_hours,
                        Formatter.fromCalendarToString(amenitySpace.getRemoteUnlockStartTime(), Formatter.getLocalizedTimeFormatPattern(getActivity())),
                        Formatter.fromCalendarToString(amenitySpace.getRemoteUnlockEndTime(), Formatter.getLocalizedTimeFormatPattern(getActivity())));

                holder.mDetailTextView.setText(date);

                holder.mItemView.setOnClickListener(view -> {
                    // A tap is ignored while the space is loading.
                    if (amenitySpace.isLoading()) {
                        return;
                    }

                    if (getFragmentManager() != null) {
                        // Only one amenity dialog is kept open: an earlier one is dismissed first.
                        if (mAmenityDialogFragment != null) {
                            mAmenityDialogFragment.dismiss();
                        }

                        mAmenityDialogFragment = SmartHomeAmenityDialogFragment.newInstance(amenitySpace);
                        // Setting this fragment as the target lets the dialog reach it.
                        mAmenityDialogFragment.setTargetFragment(SmartHomeCommonAreaListFragment.this, 0);
                        mAmenityDialogFragment.show(getFragmentManager(), "fragment_smart_home_amenity_dialog");
                    }
                });
            }
        }

        /**
         * The Filter is created on first request and reused afterwards.
         */
        private Filter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter != null) {
                return mFilter;
            }
            return mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // The match is a lowercase substring test. Empty text matches every space with
                    // a name, so clearing the box brings back the full list. Spaces whose name is
                    // null never match.
                    String filter = charSequence.toString().toLowerCase();

                    // Ids are collected rather than objects; publishResults maps them back to
                    // spaces from the master list.
                    ArrayList<String> spaceIds = new ArrayList<>();
                    for(SmartHomeAmenitySpace item : mAmenitySpaces) {
                        if(item.getAmenitySpaceName() != null && item.getAmenitySpaceName().toLowerCase().contains(filter)) {
                            spaceIds.add(item.getAmenitySpaceId());
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.count = spaceIds.size();
                    results.values = spaceIds;

                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    if (filterResults != null) {
                        // The list is cleared before it is refilled, so a search with no matches
                        // leaves it empty.
                        mFilteredAmenitySpaces.clear();

                        ArrayList<String> filteredAmenitySpaceIds = (ArrayList<String>)filterResults.values;

                        if(filteredAmenitySpaceIds != null && filteredAmenitySpaceIds.size() > 0) {
                            // The outer loop runs over the master list, so each master entry is
                            // added at most once. The ids are compared ignoring case.
                            for (SmartHomeAmenitySpace space : mAmenitySpaces) {
                                for (String spaceId : filteredAmenitySpaceIds) {
                                    if (space.getAmenitySpaceId().equalsIgnoreCase(spaceId)) {
                                        mFilteredAmenitySpaces.add(space);
                                        break;
                                    }
                                }
                            }
                        }

                        // The rebuilt list follows master-list order, so it is sorted again to
                        // keep favorites first.
                        sortAmenitySpaces();

                        if(mListAdapter != null) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
        }

        /**
         * Looks up the row's views once per inflated item, so binding does no findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final View mItemView;
            final TextView mTitleTextView;
            final TextView mDetailTextView;
            final ImageView mFavoriteView;

            ViewHolder(View itemView) {
                super(itemView);

                mItemView = itemView;
                mTitleTextView = itemView.findViewById(R.id.lbl_list_item_smart_home_common_area_title);
                mDetailTextView = itemView.findViewById(R.id.lbl_list_item_smart_home_common_area_detail);
                mFavoriteView = itemView.findViewById(R.id.img_smart_home_common_area_favorite);
            }
        }
    }
}
