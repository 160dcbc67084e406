/*
 * Shows one key checkout record that is passed in as a serialized KeyActivity: code, description,
 * type, pick-up and return times, and elapsed time. The record travels in the fragment arguments,
 * is read once in onCreate, and is only displayed after that, so the screen shows the object as it
 * was when the fragment was created. onResume marks the screen title and styles the action bar and
 * status bar with the dark content colour.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.KeyActivity;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

public class ConciergeKeyFragment extends Fragment
{
    public static final  String FRAGMENT_NAME = "concierge_key";
    /**
     * The argument key under which newInstance stores the KeyActivity and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_KEY_ACTIVITY = "key_activity";

    private KeyActivity mKey;

    /**
     * The record goes into the arguments rather than a field because arguments are saved with the
     * fragment and survive when the system recreates it.
     */
    public static ConciergeKeyFragment newInstance(KeyActivity keyActivity)
    {
        ConciergeKeyFragment fragment = new ConciergeKeyFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_KEY_ACTIVITY, keyActivity);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This screen adds no options menu items.
        setHasOptionsMenu(false);

        if (getArguments() != null)
        {
            mKey = (KeyActivity) getArguments().getSerializable(BUNDLE_KEY_KEY_ACTIVITY);
        }

        // Falls back to an empty KeyActivity when no argument was supplied, so onCreateView can
        // call the getters without checking mKey for null.
        if (mKey == null)
        {
            mKey = new KeyActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_concierge_key, container, false);

        // Day-first locales get a 24-hour pattern. All others get a month-first pattern with a
        // 12-hour clock and an am/pm marker.
        final String longDateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy H:mm" : "MMM d yyyy h:mma";

        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_code)).setText(mKey.getKeyCode());
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_description)).setText(mKey.getKeyDescription());
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_type)).setText(mKey.getKeyType());

        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_pickup_date)).setText(Formatter.fromCalendarToString(mKey.getPickUpDate(), longDateFormat));
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_return_date)).setText(Formatter.fromCalendarToString(mKey.getReturnDate(), longDateFormat));

        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_elapsed_time)).setText(mKey.getElapsedTime());

        // Content descriptions for the detail fields are added only when Common.IS_QA is true.
        if (Common.IS_QA)
        {
            view.findViewById(R.id.txt_fragment_concierge_key_code).setContentDescription(getString(R.string.acc_id_concierge_key_code));
            view.findViewById(R.id.txt_fragment_concierge_key_description).setContentDescription(getString(R.string.acc_id_concierge_key_description));
            view.findViewById(R.id.txt_fragment_concierge_key_type).setContentDescription(getString(R.string.acc_id_concierge_key_type));
            view.findViewById(R.id.txt_fragment_concierge_key_pickup_date).setContentDescription(getString(R.string.acc_id_concierge_key_pickup_date));
            view.findViewById(R.id.txt_fragment_concierge_key_return_date).setContentDescription(getString(R.string.acc_id_concierge_key_return_date));
            view.findViewById(R.id.txt_fragment_concierge_key_elapsed_time).setContentDescription(getString(R.string.acc_id_concierge_key_time));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //check if need log out due to inactivity
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_key_tracking));

        //match action bar theme to content
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The support action bar may be absent, so it is styled only when present. It gets the
        // dark content background and a visible up arrow, where passing null to
        // setHomeAsUpIndicator restores the theme's default icon. Its own title is then set to
        // empty.
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        //set the status bar color
        Window window = getActivity().getWindow();
        // The status bar colour only applies with this flag set. It uses the same colour as the
        // action bar background set above.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
}
