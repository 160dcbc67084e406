/*
 * Hosts the password-reset flow in one container view and picks the screen to show from the intent
 * it was started with. An intent without data shows the email-entry fragment. A data URI with a
 * non-empty "key" query parameter opens the new-password fragment with that code, and any other
 * URI only shows an invalid-link dialog. Back and up presses are first offered to the current
 * fragment through Common.OnBackClickListener, then pop the back stack or finish. The options menu
 * shows the stored server country's flag and lets the user pick another country, rebuilding the
 * menu after each pick.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Hears local broadcasts sent to "current_activity_intent_filter". It is registered in onStart
     * and unregistered in onStop, so it only receives them while the activity is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Window window = getWindow();

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to the window to change status bar color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Uses the dark content background from ColorManager, the same color the fragments set
        // again in their own onResume.
        window.setStatusBarColor(ColorManager.getInstance().getColor(this, R.color.background_dark_content));

        // Only a fresh launch routes the intent here. After recreation the fragment manager
        // restores the fragment that was shown, and replacing it would throw that restored screen
        // away.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Also called directly from onCreate, so a first launch and an intent delivered to a running
     * instance go through the same routing. Each fragment branch replaces whatever is in the
     * container and does not add to the back stack.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // No URI means the flow starts at the email step, tagged with its FRAGMENT_NAME so it can
        // be found by tag.
        if (intent == null || intent.getData() == null) {
            ForgotPasswordEmailFragment fragment = ForgotPasswordEmailFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.container_activity_forgot_password, fragment, ForgotPasswordEmailFragment.FRAGMENT_NAME);
            transaction.commit();
        } else {
            // For a URI ending in ?key=abc123 the code is "abc123". A URI with no key gives null
            // and "key=" with no value gives an empty string, and both fall through to the dialog
            // below.
            String code = intent.getData().getQueryParameter("key");

            if (code == null || code.length() <= 0) {
                // The dialog has an empty title. The container is left untouched, so on a fresh
                // launch with a bad link no fragment sits behind it.
                Common.createInformationDialog(this, "", getString(R.string.forgot_password_invalid_link));
            } else {
                // The code travels to the new-password screen through newInstance. That screen is
                // tagged with a literal rather than a FRAGMENT_NAME constant.
                ForgotPasswordNewPasswordFragment fragment = ForgotPasswordNewPasswordFragment.newInstance(code);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.container_activity_forgot_password, fragment, "user_forgot_password_new_password");
                transaction.commit();
            }
        }
    }

    /**
     * Inflates the menu and sets the country item's icon to the flag of the stored server country.
     * It runs again after invalidateOptionsMenu, which is how a pick in the country dialog
     * refreshes the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int flag;

        Common.WebServiceServerCountry country = Common.getCountry(this);
        getMenuInflater().inflate(R.menu.activity_forgot_password, menu);

        switch (country) {
            // The default label shares the US branch, so any country without its own case shows
            // the US flag, and flag is always assigned before use.
            case US:
            default:
                flag = R.drawable.ic_action_flag_us;
                break;
            case UK:
                flag = R.drawable.ic_action_flag_uk;
                break;
            case AUSTRALIA:
                flag = R.drawable.ic_action_flag_au;
                break;
            case CANADA:
                flag = R.drawable.ic_action_flag_ca;
                break;
            case FRANCE:
                flag = R.drawable.ic_action_flag_fr;
                break;
            case INDIA:
                flag = R.drawable.ic_action_flag_in;
                break;
            case AUSTRIA:
                flag = R.drawable.ic_action_flag_aut;
                break;
            case BELGIUM:
                flag = R.drawable.ic_action_flag_bel;
                break;
            case COLOMBIA:
                flag = R.drawable.ic_action_flag_col;
                break;
            case DENMARK:
                flag = R.drawable.ic_action_flag_den;
                break;
            case GERMANY:
                flag = R.drawable.ic_action_flag_de;
                break;
            case IRELAND:
                flag = R.drawable.ic_action_flag_irl;
                break;
            case ITALY:
                flag = R.drawable.ic_action_flag_it;
                break;
            case CHILE:
                flag = R.drawable.ic_action_flag_chl;
                break;
            case MEXICO:
                flag = R.drawable.ic_action_flag_mex;
                break;
            case NETHERLANDS:
                flag = R.drawable.ic_action_flag_nl;
                break;
            case POLAND:
                flag = R.drawable.ic_action_flag_pl;
                break;
            case PORTUGAL:
                flag = R.drawable.ic_action_flag_prt;
                break;
            case SPAIN:
                flag = R.drawable.ic_action_flag_es;
                break;
            case SWEDEN:
                flag = R.drawable.ic_action_flag_swe;
                break;
            case TRINIDAD_TOBAGO:
                flag = R.drawable.ic_action_flag_tt;
                break;
            case UAE:
                flag = R.drawable.ic_action_flag_uae;
                break;
            case QATAR:
                flag = R.drawable.ic_action_flag_qa;
                break;
        }

        // A white-label company or property id above zero hides the country item, so the country
        // cannot be changed from this screen.
        boolean isWhiteLabel = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;

        MenuItem menuItem = menu.findItem(R.id.action_country);
        menuItem.setVisible(!isWhiteLabel);
        menuItem.setIcon(flag);

        return true;
    }

    /**
     * The up arrow hides the keyboard and then goes through onBackPressed. This gives the current
     * fragment's onBackClicked the same chance to consume it as the hardware back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Common.hideSoftKeyboard(this);
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_country) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_select_country);
            // which is the zero-based row in R.array.countries, so these cases must follow that
            // array's order exactly. For example, tapping the 22nd row gives which 21 and stores
            // UK. A row with no case leaves the stored country unchanged.
            builder.setItems(R.array.countries, (dialog, which) -> {
                switch (which) {
                    case 0:
                        Common.setCountry(this, Common.WebServiceServerCountry.AUSTRALIA);
                        break;
                    case 1:
                        Common.setCountry(this, Common.WebServiceServerCountry.AUSTRIA);
                        break;
                    case 2:
                        Common.setCountry(this, Common.WebServiceServerCountry.BELGIUM);
                        break;
                    case 3:
                        Common.setCountry(this, Common.WebServiceServerCountry.CANADA);
                        break;
                    case 4:
                        Common.setCountry(this, Common.WebServiceServerCountry.CHILE);
                        break;
                    case 5:
                        Common.setCountry(this, Common.WebServiceServerCountry.COLOMBIA);
                        break;
                    case 6:
                        Common.setCountry(this, Common.WebServiceServerCountry.DENMARK);
                        break;
                    case 7:
                        Common.setCountry(this, Common.WebServiceServerCountry.FRANCE);
                        break;
                    case 8:
                        Common.setCountry(this, Common.WebServiceServerCountry.GERMANY);
                        break;
                    case 9:
                        Common.setCountry(this, Common.WebServiceServerCountry.INDIA);
                        break;
                    case 10:
                        Common.setCountry(this, Common.WebServiceServerCountry.IRELAND);
                        break;
                    case 11:
                        Common.setCountry(this, Common.WebServiceServerCountry.ITALY);
                        break;
                    case 12:
                        Common.setCountry(this, Common.WebServiceServerCountry.MEXICO);
                        break;
                    case 13:
                        Common.setCountry(this, Common.WebServiceServerCountry.NETHERLANDS);
                        break;
                    case 14:
                        Common.setCountry(this, Common.WebServiceServerCountry.POLAND);
                        break;
                    case 15:
                        Common.setCountry(this, Common.WebServiceServerCountry.PORTUGAL);
                        break;
                    case 16:
                        Common.setCountry(this, Common.WebServiceServerCountry.QATAR);
                        break;
                    case 17:
                        Common.setCountry(this, Common.WebServiceServerCountry.SPAIN);
                        break;
                    case 18:
                        Common.setCountry(this, Common.WebServiceServerCountry.SWEDEN);
                        break;
                    case 19:
                        Common.setCountry(this, Common.WebServiceServerCountry.TRINIDAD_TOBAGO);
                        break;
                    case 20:
                        Common.setCountry(this, Common.WebServiceServerCountry.UAE);
                        break;
                    case 21:
                        Common.setCountry(this, Common.WebServiceServerCountry.UK);
                        break;
                    case 22:
                        Common.setCountry(this, Common.WebServiceServerCountry.US);
                        break;
                }

                // Runs after every pick, even an unmatched one, so onCreateOptionsMenu re-reads
                // the country and swaps the flag icon.
                invalidateOptionsMenu();
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment in the container may consume the press first. Otherwise a non-empty back stack
     * is popped, and an empty one finishes the activity. Fragments placed by onNewIntent are not
     * on the back stack, so a back press that reaches this point from them closes the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_forgot_password);

        // if fragment is not an instance of our interface, the system's onBackPressed will be called
        // and our snippet will be done.
        // if fragment is an instance of our interface and if is returning true, which means the backpress
        // has been handled (a dialog is shown for instance) then we do not want to call the system's
        // onBackPressed method. So go out of this method

        if (fragment instanceof Common.OnBackClickListener && ((Common.OnBackClickListener) fragment).onBackClicked()) {
            return;
        }

        // if fragment is an instance of our interface and returned false, or if fragment is not an instance
        // of our interface, then we call a normal onBackPressed

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finish();
        }
    }
}
