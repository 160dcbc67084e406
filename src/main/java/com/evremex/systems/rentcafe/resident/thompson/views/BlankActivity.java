package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

/**
 * The generic single-screen host. It starts with the fragment named in the extras
 * (bundle_key_start_with_fragment_name), whose arguments are the nested bundle
 * bundle_key_start_fragment_with_args plus the title bundle_key_fragment_title.
 */
public class BlankActivity extends AppCompatActivity implements PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback {

    /** Fragments that reload their data when asked, or stop when the progress dialog is cancelled. */
    public interface WebServiceListener {
        void refreshRequest();

        void onCancelRequest();
    }

    private ResidentProfile mProfile;

    private GuarantorResident mResident;

    private Dialog mLoadingDialog;

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    /** Keeps the changed profile and hands it back to the caller as this screen's result. */
    public void setResidentProfile(ResidentProfile profile) {
        mProfile = profile;
        Intent data = new Intent();
        data.putExtra("bundle_key_selected_profile", profile);
        setResult(RESULT_OK, data);
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.containsKey("bundle_key_selected_profile")) {
            mProfile = (ResidentProfile) extras.getSerializable("bundle_key_selected_profile");
        }
        if (extras.containsKey("bundle_key_selected_resident")) {
            mResident = (GuarantorResident) extras.getSerializable("bundle_key_selected_resident");
        }
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = extras.getString("bundle_key_fragment_title");
        Common.setCustomTitle(this, title, false);

        String fragmentName = extras.getString("bundle_key_start_with_fragment_name");
        if (savedInstanceState == null && fragmentName != null && !fragmentName.isEmpty()) {
            Bundle args = new Bundle();
            Parcelable nested = extras.getParcelable("bundle_key_start_fragment_with_args");
            if (nested instanceof Bundle) {
                args.putAll((Bundle) nested);
            }
            if (title != null && !args.containsKey("bundle_key_fragment_title")) {
                args.putString("bundle_key_fragment_title", title);
            }
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.getFragmentFactory().instantiate(getClassLoader(), fragmentName);
            fragment.setArguments(args);
            manager.beginTransaction()
                    .replace(R.id.container_activity_blank_content, fragment)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.checkUserInactivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        if (current instanceof Common.OnBackClickListener && ((Common.OnBackClickListener) current).onBackClicked()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public Dialog showProgressDialog() {
        return showProgressDialog(false);
    }

    /** Shows the loading dialog; cancelling it tells every listening fragment to stop. */
    public Dialog showProgressDialog(boolean cancellable) {
        hideProgressDialog();
        mLoadingDialog = Common.showLoadingDialog(this);
        if (mLoadingDialog != null) {
            mLoadingDialog.setCancelable(cancellable);
            if (cancellable) {
                mLoadingDialog.setOnCancelListener(dialog -> {
                    for (WebServiceListener listener : getWebServiceListeners()) {
                        listener.onCancelRequest();
                    }
                });
            }
        }
        return mLoadingDialog;
    }

    public void hideProgressDialog() {
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mLoadingDialog = null;
    }

    /** Pops every screen pushed over the starting fragment. */
    public void popToBaseFragment() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * A card or bank edit opened from an account's own screen (no target fragment) closes with
     * that screen, back to the accounts, which load again on their return.
     */
    @Override
    public void onCreditCardEditCompleted() {
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreditCardEditCancelled() {
        getSupportFragmentManager().popBackStack();
    }

    /** Asks every listening fragment to load its data again. */
    public void refreshWebserviceListeners() {
        for (WebServiceListener listener : getWebServiceListeners()) {
            listener.refreshRequest();
        }
    }

    /** Hands the rating of the finished requests back to the home screen, which shows it. */
    public void showWoRating(ArrayList<Request> requests) {
        finishWithAnnouncementType(PropertyAnnouncement.AnnouncementEventType.WoRating);
    }

    /** Hands the property review back to the home screen, which shows it. */
    public void showPropertyReview() {
        finishWithAnnouncementType(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
    }

    private void finishWithAnnouncementType(PropertyAnnouncement.AnnouncementEventType type) {
        Intent data = new Intent();
        data.putExtra("bundle_key_announcement_type", type.name());
        setResult(RESULT_OK, data);
        finish();
    }

    private ArrayList<WebServiceListener> getWebServiceListeners() {
        ArrayList<WebServiceListener> listeners = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebServiceListener) {
                listeners.add((WebServiceListener) fragment);
            }
        }
        return listeners;
    }
}
