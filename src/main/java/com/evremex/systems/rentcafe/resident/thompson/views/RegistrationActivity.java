/*
 * Runs the property-search step of resident registration: a step indicator, a fragment container
 * holding the property list, and an action bar with a country flag and a search view. A submitted
 * query comes back as an ACTION_SEARCH intent, and handleIntent turns it into a PropertySearchTask
 * on the thread pool. The task shows a modal loading dialog, calls the web service with the query
 * and the stored country, then passes the results to the RegistrationPropertyListFragment in the
 * container. mPropertySearchTask holds the latest task, and starting a new one cancels the
 * previous. Picking a country stores it through Common and rebuilds the menu so the flag and
 * description match.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationPropertySearchWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil;

/**
 * Screens hosted in the container reach back through the package-private accessors and the public
 * enableSearch, getStepView and startWebserviceForSingleProperty methods.
 */
public class RegistrationActivity extends AppCompatActivity {
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    /**
     * Latest search task only; both handleIntent and startWebserviceForSingleProperty cancel it
     * before replacing it, so a stale request cannot overwrite newer results.
     */
    private PropertySearchTask mPropertySearchTask;
    /**
     * Built once per activity instance and tied to it; registered in onStart and unregistered in
     * onStop, so it only receives broadcasts while the screen is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(RegistrationActivity.this);
    private PaymentStepView mStepView;

    /**
     * Package-private so registration fragments can reach the search item; it is null until
     * onCreateOptionsMenu has run.
     */
    MenuItem getSearchMenuItem() {
        return mSearchMenuItem;
    }

    /**
     * Same lifetime as the menu item above: null before the options menu is created, then the
     * action view pulled from that item.
     */
    SearchView getSearchView() {
        return mSearchView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //activate search
        handleIntent(getIntent());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mStepView = findViewById(R.id.psv_activity_registration_steps);
        // Three stages in order (search, register, verify); the labels are upper-cased with the
        // device's default locale.
        mStepView.setLabels(new String[]{getString(R.string.registration_search).toUpperCase(), getString(R.string.registration_register).toUpperCase(), getString(R.string.registration_verify).toUpperCase()});

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            RegistrationPropertyListFragment registrationPropertyListFragment = RegistrationPropertyListFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_registration, registrationPropertyListFragment, "registration_property_list");
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The action string must match the one the app's broadcasters use, or the receiver never
        // fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    public void onResume() {
        super.onResume();

        //check for internet connection
        if (!WebServiceUtil.hasNetworkConnectivity(this)) {
            Common.createInformationDialog(this, "", getString(R.string.system_no_internet));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search submissions relaunch this activity with ACTION_SEARCH; when the existing instance
        // receives them here, they go through the same handling as a launch intent.
        handleIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_registration, menu);

        // icon and licenseCountry keep their defaults (US flag, empty name) when the stored
        // country matches none of the cases below.
        MenuItem item;
        String description = "";
        int icon = R.drawable.ic_action_flag_us;

        String licenseCountry = "";

        // Each case's index into R.array.countries must be the same index onOptionsItemSelected
        // maps back to that country, and both must follow the array's order; for example, CANADA
        // is index 3 here and index 3 of the dialog sets CANADA. Inserting a country means
        // shifting every later index in both switches.
        switch (Common.getCountry(this)) {
            case AUSTRALIA:
                icon = R.drawable.ic_action_flag_au;
                licenseCountry = getResources().getStringArray(R.array.countries)[0];
                break;
            case AUSTRIA:
                icon = R.drawable.ic_action_flag_aut;
                licenseCountry = getResources().getStringArray(R.array.countries)[1];
                break;
            case BELGIUM:
                icon = R.drawable.ic_action_flag_bel;
                licenseCountry = getResources().getStringArray(R.array.countries)[2];
                break;
            case CANADA:
                icon = R.drawable.ic_action_flag_ca;
                licenseCountry = getResources().getStringArray(R.array.countries)[3];
                break;
            case CHILE:
                icon = R.drawable.ic_action_flag_chl;
                licenseCountry = getResources().getStringArray(R.array.countries)[4];
                break;
            case COLOMBIA:
                icon = R.drawable.ic_action_flag_col;
                licenseCountry = getResources().getStringArray(R.array.countries)[5];
                break;
            case DENMARK:
                icon = R.drawable.ic_action_flag_den;
                licenseCountry = getResources().getStringArray(R.array.countries)[6];
                break;
            case FRANCE:
                icon = R.drawable.ic_action_flag_fr;
                licenseCountry = getResources().getStringArray(R.array.countries)[7];
                break;
            case GERMANY:
                icon = R.drawable.ic_action_flag_de;
                licenseCountry = getResources().getStringArray(R.array.countries)[8];
                break;
            case INDIA:
                icon = R.drawable.ic_action_flag_in;
                licenseCountry = getResources().getStringArray(R.array.countries)[9];
                break;
            case IRELAND:
                icon = R.drawable.ic_action_flag_irl;
                licenseCountry = getResources().getStringArray(R.array.countries)[10];
                break;
            case ITALY:
                icon = R.drawable.ic_action_flag_it;
                licenseCountry = getResources().getStringArray(R.array.countries)[11];
                break;
            case MEXICO:
                icon = R.drawable.ic_action_flag_mex;
                licenseCountry = getResources().getStringArray(R.array.countries)[12];
                break;
            case NETHERLANDS:
                icon = R.drawable.ic_action_flag_nl;
                licenseCountry = getResources().getStringArray(R.array.countries)[13];
                break;
            case POLAND:
                icon = R.drawable.ic_action_flag_pl;
                licenseCountry = getResources().getStringArray(R.array.countries)[14];
                break;
            case PORTUGAL:
                icon = R.drawable.ic_action_flag_prt;
                licenseCountry = getResources().getStringArray(R.array.countries)[15];
                break;
            case QATAR:
                icon = R.drawable.ic_action_flag_qa;
                licenseCountry = getResources().getStringArray(R.array.countries)[16];
                break;
            case SPAIN:
                icon = R.drawable.ic_action_flag_es;
                licenseCountry = getResources().getStringArray(R.array.countries)[17];
                break;
            case SWEDEN:
                icon = R.drawable.ic_action_flag_swe;
                licenseCountry = getResources().getStringArray(R.array.countries)[18];
                break;
            case TRINIDAD_TOBAGO:
                icon = R.drawable.ic_action_flag_tt;
                licenseCountry = getResources().getStringArray(R.array.countries)[19];
                break;
            case UAE:
                icon = R.drawable.ic_action_flag_uae;
                licenseCountry = getResources().getStringArray(R.array.countries)[20];
                break;
            case UK:
                icon = R.drawable.ic_action_flag_uk;
                licenseCountry = getResources().getStringArray(R.array.countries)[21];
                break;
            case US:
                icon = R.drawable.ic_action_flag_us;
                licenseCountry = getResources().getStringArray(R.array.countries)[22];
                break;
        }

        // QA builds get a fixed accessibility identifier instead of the localized "select country"
        // text that names the current country.
        description = Common.IS_QA ? getString(R.string.acc_id_login_country) : getString(R.string.login_select_country_acc, licenseCountry);

        //hide flag country for WL
        boolean hideCountry = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;

        item = menu.findItem(R.id.action_country);
        MenuItemCompat.setContentDescription(item, description);
        item.setVisible(!hideCountry);
        item.setIcon(icon);

        mSearchMenuItem = menu.findItem(R.id.action_search);
        // Expanded before its action view is read, so the search field is open as soon as the menu
        // appears.
        mSearchMenuItem.expandActionView();
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setBackgroundColor(ColorManager.getInstance().getColor(this, R.color.c_dark));

        //edittext
        AutoCompleteTextView theTextArea = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (theTextArea != null) {
            if (Common.IS_QA) {
                theTextArea.setContentDescription(getString(R.string.acc_id_registration_search));
            }
            theTextArea.setTextColor(ContextCompat.getColor(this, R.color.c_light_x2));
            theTextArea.setHintTextColor(ColorManager.getInstance().getColor(this, R.color.c_light_x3));
        }

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        getComponentName();
        // Uses the searchable configuration declared for this activity, so submitted queries are
        // sent back here as ACTION_SEARCH intents.
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        mSearchView.setSearchableInfo(info);
        mSearchView.setOnSearchClickListener(v -> Common.hideSoftKeyboard(RegistrationActivity.this));
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter's item is a cursor positioned on the tapped row; suggest_text_1 is
                // the standard suggestion text column.
                Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
                String query = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
                // Passing true submits the query at once, which leads to the search intent and a
                // new PropertySearchTask.
                mSearchView.setQuery(query, true);
                Common.hideSoftKeyboard(RegistrationActivity.this);
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                // Same as a click: selecting a suggestion with keys or a trackball submits it
                // right away.
                Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
                String query = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
                mSearchView.setQuery(query, true);
                Common.hideSoftKeyboard(RegistrationActivity.this);
                return true;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //hide keyboard
                Common.hideSoftKeyboard(RegistrationActivity.this);
                // Collapsing here makes room for the results; the task's onPreExecute collapses it
                // again in case the search started another way.
                mSearchMenuItem.collapseActionView();

                // Returning false lets SearchView run its default submit action of launching the
                // searchable intent; returning true would stop the search from ever reaching
                // handleIntent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False keeps the default behaviour; no searching happens while typing.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow follows the same fragment-first back handling as the hardware back key.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_country) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_select_country);
            // which is the tapped row of R.array.countries; the cases must follow the same order
            // as the index table in onCreateOptionsMenu.
            builder.setItems(R.array.countries, (dialog, which) -> {
                switch (which) {
                    case 0:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.AUSTRALIA);
                        break;
                    case 1:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.AUSTRIA);
                        break;
                    case 2:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.BELGIUM);
                        break;
                    case 3:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.CANADA);
                        break;
                    case 4:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.CHILE);
                        break;
                    case 5:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.COLOMBIA);
                        break;
                    case 6:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.DENMARK);
                        break;
                    case 7:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.FRANCE);
                        break;
                    case 8:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.GERMANY);
                        break;
                    case 9:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.INDIA);
                        break;
                    case 10:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.IRELAND);
                        break;
                    case 11:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.ITALY);
                        break;
                    case 12:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.MEXICO);
                        break;
                    case 13:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.NETHERLANDS);
                        break;
                    case 14:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.POLAND);
                        break;
                    case 15:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.PORTUGAL);
                        break;
                    case 16:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.QATAR);
                        break;
                    case 17:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.SPAIN);
                        break;
                    case 18:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.SWEDEN);
                        break;
                    case 19:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.TRINIDAD_TOBAGO);
                        break;
                    case 20:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.UAE);
                        break;
                    case 21:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.UK);
                        break;
                    case 22:
                        Common.setCountry(RegistrationActivity.this, Common.WebServiceServerCountry.US);
                        break;
                }
                // Rebuilds the menu so onCreateOptionsMenu picks the new flag icon and
                // description; property results already shown are not refreshed here.
                invalidateOptionsMenu();
            });
            builder.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets the first chance to handle back, for example to undo
        // a step inside itself.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_registration);
        // A fragment that does not implement the listener, or one that returns false, falls
        // through to the default handling below.
        if (!(fragment instanceof Common.OnBackClickListener) || !((Common.OnBackClickListener) fragment).onBackClicked()) {
            // Pops the fragment back stack when there is an entry; with an empty stack the
            // registration flow is closed.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }

    private void handleIntent(Intent intent) {
        // Intents without ACTION_SEARCH, such as a normal launch, are ignored here.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            //hide keyboard
            Common.hideSoftKeyboard(RegistrationActivity.this);

            String query = intent.getStringExtra(SearchManager.QUERY);
            // The authority must equal the suggestion provider's declared authority, and mode 1
            // must match the mode that provider was set up with, or saving the query fails.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.evremex.systems.rentcafe.resident.thompson.utils.SearchSuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);

            // cancel(true) stops the old task's onPostExecute from running, so its results never
            // replace the list for the new query.
            if (mPropertySearchTask != null)
                mPropertySearchTask.cancel(true);

            mPropertySearchTask = new PropertySearchTask(query);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Public hook for hosted fragments to show the search view; it does nothing before the menu
     * exists.
     */
    public void enableSearch() {

        if (mSearchView != null) {
            //start searching
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public PaymentStepView getStepView() {
        return mStepView;
    }

    /**
     * Runs the same search with empty search text, sending a request without a typed filter.
     */
    public void startWebserviceForSingleProperty() {
        if (mPropertySearchTask != null)
            mPropertySearchTask.cancel(true);

        mPropertySearchTask = new PropertySearchTask("");
        mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads properties off the main thread; results and error text are kept on mWebService, so
     * each task owns one web service object for its run.
     */
    private class PropertySearchTask extends AsyncTask<Void, Void, Void> {
        private final RegistrationPropertySearchWs mWebService = new RegistrationPropertySearchWs();
        private final Dialog mProgressDialog;
        private final String mSearchText;

        /**
         * Runs on the calling thread, which must be the main thread because it creates the loading
         * dialog here; the dialog is only shown later in onPreExecute.
         */
        PropertySearchTask(final String searchText) {
            mProgressDialog = Common.showLoadingDialog(RegistrationActivity.this);
            mSearchText = searchText;
        }

        @Override
        protected void onPreExecute() {
            try {
                if (mSearchView != null)
                    mSearchView.announceForAccessibility(getString(R.string.loading_content));

                if (mSearchMenuItem != null) {
                    MenuItemCompat.collapseActionView(mSearchMenuItem);
                    mSearchMenuItem.collapseActionView();
                }
                if (mSearchView != null)
                    mSearchView.onActionViewCollapsed();

                // Non-cancelable so the user cannot dismiss the dialog and act on a half-loaded
                // list; only onPostExecute or onCancelled closes it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setSearchText(mSearchText);
                // Uses the country stored at run time, so a country change made before the task
                // starts applies to this request.
                mWebService.getProperties(RegistrationActivity.this, Common.getCountry(RegistrationActivity.this));
            } catch (RentCafeResidentException e) {
                // A resident exception's message is kept on the web service, and cancel(true) then
                // routes the task to onCancelled instead of onPostExecute.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // Certificate failures are marked with a dedicated error code rather than a
                // message.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                // Any other failure is logged and also cancels the task.
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // Skips dismissing when the activity is finishing, since its window is going away.
                if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mSearchView.announceForAccessibility(getString(R.string.loading_finished));
                }

                // A non-empty error text reported by the web service is shown as a long snackbar
                // on the content root, and the list update below still runs.
                if (mWebService.getErrorMessage().length() > 0) {
                    if (findViewById(android.R.id.content) != null) {
                        Snackbar.make(findViewById(android.R.id.content), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_registration);
                // Results are dropped when another fragment has replaced the property list, for
                // example after moving to a later step.
                if (fragment instanceof RegistrationPropertyListFragment) {
                    // A white-label property skips the list and selects the first returned
                    // property directly; with an empty list get(0) throws and the catch below logs
                    // it.
                    if (Common.getWhiteLabelProperty() > 0) {
                        ((RegistrationPropertyListFragment) fragment).onPropertySelected(mWebService.getPropertyList().get(0));
                    } else {
                        ((RegistrationPropertyListFragment) fragment).setPropertyList(mWebService.getPropertyList());
                    }
                }
            } catch (Exception e) {
                // Any exception while delivering results is logged instead of crashing the screen.
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Runs after a cancel from doInBackground or from a newer search, so the loading
                // dialog is closed in either case.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (isCancelled()) {
                    return;
                }

                if (!isFinishing()) {
                    if (findViewById(android.R.id.content) != null) {
                        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                            Common.getInvalidCertificateAlertDialog(RegistrationActivity.this, () -> {
                                mPropertySearchTask = new PropertySearchTask(mSearchText);
                                mPropertySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                // Failures while closing the dialog or showing errors are logged and do not reach
                // the user.
                Common.logException(e);
            }
        }
    }
}
