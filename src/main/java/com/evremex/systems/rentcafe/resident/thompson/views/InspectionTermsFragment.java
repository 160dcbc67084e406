/*
 * Shows the terms screen for the InspectionForm passed to newInstance. Agreeing stacks
 * InspectionSignatureFragment on the same form into the blank-activity container, and a back click
 * restores the inspection title before popping this screen. The form travels only through the
 * fragment arguments. onCreate reads the form back from the arguments and replaces a missing one
 * with an empty form.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * Shows the terms of an inspection before it is signed; agreeing opens the signature screen for
 * the form.
 */
public class InspectionTermsFragment extends Fragment implements Common.OnBackClickListener
{
    /**
     * Key under which newInstance stores the form and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";

    private InspectionForm mInspectionForm;

    public static InspectionTermsFragment newInstance(InspectionForm form)
    {
        InspectionTermsFragment fragment = new InspectionTermsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, form);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mInspectionForm = (InspectionForm) getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM);
        }
        // Falls back to an empty form so that onAgreeButtonClicked never hands null to the
        // signature screen.
        if (mInspectionForm == null)
        {
            mInspectionForm = new InspectionForm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_inspection_terms, container, false);

        Button agreeButton = view.findViewById(R.id.btn_fragment_inspection_terms_agree);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background drawable.
        agreeButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        agreeButton.setOnClickListener(v -> onAgreeButtonClicked());

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including when the signature screen is popped and this one shows
        // again, so the title is set here rather than once in onCreateView.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.inspection_terms));
    }

    @Override
    public boolean onBackClicked()
    {
        try
        {
            // The title goes back to the inspection screen's title before the pop, because the
            // screen underneath is not told that it is visible again.
            Common.setCustomTitle(getActivity(), getString(R.string.inspection));
            getFragmentManager().popBackStack();
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        // Returns true whether or not the pop succeeded; a failure is only logged.
        return true;
    }

    private void onAgreeButtonClicked()
    {
        // Returns null once the fragment is detached, so a late click does nothing.
        if (getFragmentManager() == null)
        {
            return;
        }

        InspectionSignatureFragment nextFragment = InspectionSignatureFragment.newInstance(mInspectionForm);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // add rather than replace keeps this fragment under the signature screen, so popping the
        // named back-stack entry returns here.
        transaction.add(R.id.container_activity_blank_content, nextFragment, InspectionSignatureFragment.FRAGMENT_NAME);
        transaction.addToBackStack(InspectionSignatureFragment.FRAGMENT_NAME);
        transaction.commit();
    }
}
