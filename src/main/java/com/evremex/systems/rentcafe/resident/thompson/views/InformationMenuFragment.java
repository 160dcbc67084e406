/*
 * Shows a two-pane screen: a list of two entries, and a detail pane that replaces the list when an
 * entry is tapped. Each tap reads the signed-in profile and the matching argument text, then
 * passes both to showDocument, which decides between text and web page and swaps the panes.
 * onBackClicked swaps them back. The click handlers and onResume read the arguments without a null
 * check, so the fragment has to be built through newInstance.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * The entries InformationActivity offers: the terms and conditions and the privacy policy. Each
 * shows the text handed over in the arguments (a property's documents during registration), else
 * the signed-in profile's page or narrative. Back from a document returns to the entries.
 */
public class InformationMenuFragment extends Fragment implements Common.OnBackClickListener {

    private static final String ARG_TERMS = "arg_terms";
    private static final String ARG_PRIVACY = "arg_privacy";
    private static final String ARG_TITLE = "arg_title";

    /**
     * The two panes; showDocument and onBackClicked keep exactly one of them visible, and
     * onBackClicked uses the detail pane's visibility as its only state.
     */
    private View mMenuSection;
    private View mDetailSection;
    private TextView mDetailTitle;
    private TextView mDetailText;
    private WebView mDetailWeb;

    /**
     * A null or empty terms or privacy text makes that entry fall back to the profile's page or
     * narrative. A null or empty customTitle gives the action bar the terms title instead.
     */
    public static InformationMenuFragment newInstance(String terms, String privacy, String customTitle) {
        InformationMenuFragment fragment = new InformationMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TERMS, terms);
        args.putString(ARG_PRIVACY, privacy);
        args.putString(ARG_TITLE, customTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information_menu, container, false);
        mMenuSection = view.findViewById(R.id.section_fragment_information_menu_list);
        mDetailSection = view.findViewById(R.id.section_fragment_information_menu_detail);
        mDetailTitle = view.findViewById(R.id.lbl_fragment_information_menu_detail_title);
        mDetailText = view.findViewById(R.id.lbl_fragment_information_menu_detail_text);
        mDetailWeb = view.findViewById(R.id.web_fragment_information_menu_detail);

        view.findViewById(R.id.btn_fragment_information_menu_terms).setOnClickListener(v -> {
            // The profile is read at tap time rather than kept, so each tap uses whatever profile
            // is stored at that moment.
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            showDocument(getString(R.string.terms_and_conditions), getArguments().getString(ARG_TERMS),
                    profile.getTermOfServiceURL(), profile.getTermOfServiceNarrative());
        });
        view.findViewById(R.id.btn_fragment_information_menu_privacy).setOnClickListener(v -> {
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            showDocument(getString(R.string.information_privacy_policy), getArguments().getString(ARG_PRIVACY),
                    profile.getPrivacyPolicyURL(), profile.getPrivacyPolicyNarrative());
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            String title = getArguments().getString(ARG_TITLE);
            // For example, a title of "" or null shows the terms-and-conditions string.
            actionBar.setTitle(title == null || title.isEmpty() ? getString(R.string.terms_and_conditions) : title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Shows the given text, else the page at the URL, else the narrative. */
    private void showDocument(String title, String text, String url, String narrative) {
        mDetailTitle.setText(title);
        // Text wins over a page: text "<p>Hi</p>" with a URL set shows the text. Text null or
        // empty with a non-empty URL loads the page. With no text and no URL, the narrative is
        // shown.
        boolean isPage = (text == null || text.isEmpty()) && url != null && !url.isEmpty();
        if (isPage) {
            mDetailWeb.loadUrl(url);
        } else {
            // A null narrative becomes "" so fromHtml always receives a string.
            String content = text != null && !text.isEmpty() ? text : narrative == null ? "" : narrative;
            mDetailText.setText(Common.fromHtml(content));
        }
        // Both views are set on every call, so the text or page from the previous document never
        // shows through.
        mDetailText.setVisibility(isPage ? View.GONE : View.VISIBLE);
        mDetailWeb.setVisibility(isPage ? View.VISIBLE : View.GONE);
        mMenuSection.setVisibility(View.GONE);
        mDetailSection.setVisibility(View.VISIBLE);
    }

    /** InformationActivity goes back when this returns true; an open document closes first. */
    @Override
    public boolean onBackClicked() {
        // The null check covers a back press before onCreateView has run. Returning false consumes
        // this back press, so the activity stays open.
        if (mDetailSection != null && mDetailSection.getVisibility() == View.VISIBLE) {
            mDetailSection.setVisibility(View.GONE);
            mMenuSection.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }
}
