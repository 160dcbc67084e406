/*
 * Runs the resident sign-in screen: it hosts the login fragments in one container, signs in from a
 * link whose query carries a data parameter, and hands the resulting profiles to HomeActivity.
 * onCreate picks the entry path: a link starts LoginTask, an auto-login extra shows a prefilled
 * email/password screen, and a fresh start shows LoginMainFragment. Any other link query is kept
 * in mDeepLinkParams and forwarded by onSuccessfulLogin. Every onResume restarts
 * SystemMessagesTask, which fills mMaintenanceMessages, shows them in a dialog and refreshes the
 * options menu, where they back the warnings item. The menu also shows and changes the server
 * country through Common.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SystemMaintenanceMessageGetWs;

import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {

	/**
	 * Extra flag set on the launch intent; onCreate shows the inactivity dialog, passes it to
	 * LoginMainFragment and strips it from the intent.
	 */
	public static final String BUNDLE_KEY_TIMED_OUT = "flag_key_time_out";

	/**
	 * Extra flag that makes onCreate and onNewIntent call autoLogin, which reads the user name and
	 * password from the two extras below.
	 */
	public static final String BUNDLE_KEY_AUTO_LOGIN = "bundle_key_auto_login";
	public static final String BUNDLE_KEY_AUTO_LOGIN_USERNAME = "bundle_key_auto_login_username";
	public static final String BUNDLE_KEY_AUTO_LOGIN_PASSWORD = "bundle_key_auto_login_password";
	/**
	 * onSaveInstanceState stores false under this key; onActivityResult switches the app to night
	 * mode when a returned intent sets it to true.
	 */
	public static final String BUNDLE_KEY_FORCE_NIGHT_MODE = "bundle_key_has_launched";

	/**
	 * Registered in onStart and unregistered in onStop, so it only receives local broadcasts while
	 * the activity is visible.
	 */
	private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
	/**
	 * The one maintenance-message fetch in flight; onResume cancels and replaces it, onStop
	 * cancels it.
	 */
	private SystemMessagesTask mSystemMessageTask;
	/**
	 * Final and changed in place on the UI thread by SystemMessagesTask; onCreateOptionsMenu reads
	 * its size and the warnings item lists its entries.
	 */
	private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<>();

	/**
	 * Only the dialog from the latest showProgressDialog call is kept; LoginTask uses Common's own
	 * progress dialog calls, not this field.
	 */
	private Dialog mProgressDialog;

	/**
	 * Raw query of a launch link that has no data parameter, or the auto-login intent's query;
	 * sent to HomeActivity and null when there is none.
	 */
	private String mDeepLinkParams;

	private KeyStore mKeyStore;
	/**
	 * Current link sign-in; a new link cancels it first, and LoginTask.onCancelled compares
	 * against it before hiding the progress dialog.
	 */
	private LoginTask mLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// A link can arrive as the intent's data URI or as a Uri extra stored under the
		// Intent.ACTION_VIEW key; both are read before deciding.
		Uri dataUrl = null;
		Uri externalUrl = null;
		Bundle bundle = null;
		if (getIntent() != null) {
			dataUrl = getIntent().getData();
		}

		if (getIntent() != null && getIntent().getExtras() != null) {
			externalUrl = (Uri) getIntent().getExtras().get(Intent.ACTION_VIEW);
		}

		// Order of precedence: a data parameter on the data URI, then on the extra URI, then any
		// other query on the data URI. For example "?data=abc" runs LoginTask("link", "abc"),
		// while "?page=x" only keeps "page=x" for HomeActivity.
		if (dataUrl != null && dataUrl.getQueryParameter("data") != null) {
				String data = dataUrl.getQueryParameter("data");

				// Cancelling any earlier task keeps at most one link sign-in running.
				if (mLoginTask != null) {
					mLoginTask.cancel(true);
				}

				// "link" is the method name; LoginTask later turns it into the login method type
				// passed to onSuccessfulLogin.
				mLoginTask = new LoginTask("link", data);
				mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else if (externalUrl != null && externalUrl.getQueryParameter("data") != null) {
			String data = externalUrl.getQueryParameter("data");

			if (mLoginTask != null) {
				mLoginTask.cancel(true);
			}

			mLoginTask = new LoginTask("link", data);
			mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else if (dataUrl != null && dataUrl.getQuery() != null) {
			mDeepLinkParams = dataUrl.getQuery();
		}

		// Restores night mode when the saved state carries the flag set to true.
		if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_KEY_FORCE_NIGHT_MODE)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}


		if (Common.DEBUG_WEB_VIEW) {
			// Web content debugging follows IS_QA, and is only touched when DEBUG_WEB_VIEW is set.
			WebView.setWebContentsDebuggingEnabled(Common.IS_QA);
		}

		Window window = getWindow();

		// Android applies setStatusBarColor only when the window draws the system bar backgrounds,
		// so the flag must come first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(this, R.color.background_dark_content));


		if (Common.IS_QA) {
			SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			// For QA use only
			prefsEditor.putString(getString(R.string.pref_key_net_core_url), "");
			// commit writes synchronously, so the cleared value is in place before anything below
			// reads the preferences.
			prefsEditor.commit();

		}

		// Get Colors
		ColorManager.getInstance().setColorsFromDatabase(this);

		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();

		boolean rememberMe = settings.getBoolean(getString(R.string.pref_key_remember_me), false);
		boolean isUsingFingerprint = settings.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);

		// Without remember-me or fingerprint sign-in the user counts as signed out for push
		// notifications; onSuccessfulLogin sets the flag back to true.
		if (!rememberMe && !isUsingFingerprint) {
			prefsEditor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
			prefsEditor.commit();
		}


		// Passed to LoginMainFragment so the main screen knows the session ended through
		// inactivity.
		boolean timedOut = false;

		if (getIntent() != null && getIntent().getExtras() != null) {
			bundle = getIntent().getExtras();

			// The flag is removed from the intent itself so it is read once, also across a
			// recreate.
			if (bundle.getBoolean(BUNDLE_KEY_TIMED_OUT)) {
				timedOut = true;
				// Removing the extra means a recreate, which reuses this intent, neither shows the
				// dialog again nor reports a time-out.
				getIntent().removeExtra(BUNDLE_KEY_TIMED_OUT);
				Common.createInformationDialog(this, "", getString(R.string.login_inactive));
			}
		}

		// White-label builds always use the US server; onCreateOptionsMenu also hides the country
		// item for them, so it cannot be changed.
		if (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0) {
			Common.setCountry(this, Common.WebServiceServerCountry.US);
		}

		// After a password reset the new password signs in at once.
		if (bundle != null && bundle.getBoolean(BUNDLE_KEY_AUTO_LOGIN)) {
			// autoLogin places its own fragment, so returning here skips adding LoginMainFragment.
			autoLogin(getIntent());
			return;
		}

		// A recreate restores the screens that were showing, so the main fragment is added only on
		// a fresh start; a new one would forward a returning user past the restored screen again.
		if (savedInstanceState != null) {
			return;
		}

		LoginMainFragment loginMainFragment = LoginMainFragment.newInstance(timedOut);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// The "login_main" tag lets other code find this fragment by tag; replace clears whatever
		// the container held.
		ft.replace(R.id.container_activity_login, loginMainFragment, "login_main");
		ft.commit();
	}

	/**
	 * These four helpers match DialogInterface.OnClickListener.onClick, so they can be given as
	 * method references; the two instance ones differ only in whether finish runs before or after
	 * dismiss.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void finishAndDismissDialog(DialogInterface dialog, int which) {
		finish();
		dialog.dismiss();
	}

	private static void dismissOtherDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void dismissDialogAndFinish(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}

	/*---------------------------------------------------------------------------------------
	 * Method - onStart
	 *---------------------------------------------------------------------------------------
	 */

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with unregisterReceiver in onStop; the filter action must match the one the
		// broadcasts are sent with.
		LocalBroadcastManager.getInstance(this)
			.registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restarting on each resume keeps the warnings current; cancelling first leaves only one
		// task able to write mMaintenanceMessages.
		if (mSystemMessageTask != null) {
			mSystemMessageTask.cancel(true);
		}
		mSystemMessageTask = new SystemMessagesTask();
		mSystemMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		// Empty string when no previous user was stored; the id goes to Common.clearCookies on
		// every resume.
		String pmUserExResXrefId = sharedPreferences.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
		Common.clearCookies(this, pmUserExResXrefId);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles any request and result code; HomeActivity is the only activity this class starts
		// for a result, with request code 0.
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().getBoolean(BUNDLE_KEY_FORCE_NIGHT_MODE)) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}

			// The biometric flag is forwarded only when the "login_email" fragment exists;
			// otherwise it is dropped.
			boolean hideBiometric = intent.getExtras().getBoolean("bundle_key_hide_biometric");

			if (getSupportFragmentManager().findFragmentByTag("login_email") != null) {
				LoginEmailFragment loginEmailFragment = (LoginEmailFragment)getSupportFragmentManager().findFragmentByTag("login_email");
				if (loginEmailFragment != null) {
					loginEmailFragment.setHideBiometric(hideBiometric);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always stored as false, so onCreate's night-mode branch does not fire for state saved
		// here.
		savedInstanceState.putBoolean(BUNDLE_KEY_FORCE_NIGHT_MODE, false);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/*---------------------------------------------------------------------------------------
	 * Method - onStop
	 *---------------------------------------------------------------------------------------
	 */

	@Override
	protected void onStop() {
		// The try keeps a failed cancel from skipping super.onStop and the receiver unregistering
		// below.
		try {
			if (mSystemMessageTask != null) {
				mSystemMessageTask.cancel(true);
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}

		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent still returns the launch intent and its extras.
		super.onNewIntent(intent);
		if (intent != null) {
			// Only the data URI is checked here, not the ACTION_VIEW extra, and a query without a
			// data parameter is ignored.
			if (intent.getData() != null && intent.getData().getQueryParameter("data") != null) {
				String data = intent.getData().getQueryParameter("data");


				if (mLoginTask != null) {
					mLoginTask.cancel(true);
				}

				mLoginTask = new LoginTask("link", data);
				mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else if (intent.getExtras() != null && intent.getExtras().getBoolean(BUNDLE_KEY_AUTO_LOGIN)) {
				autoLogin(intent);
			}
		}
	}

	/** Signs in with the user name and password an intent carries (after a password reset). */
	private void autoLogin(Intent intent) {
		// Replaces any earlier deep-link query with this intent's query, or null when the intent
		// has no data.
		mDeepLinkParams = intent.getData() != null ? intent.getData().getQuery() : null;

		// Callers have checked getExtras for null; a missing user name or password reaches the
		// fragment as null.
		String username = intent.getExtras().getString(BUNDLE_KEY_AUTO_LOGIN_USERNAME);
		String password = intent.getExtras().getString(BUNDLE_KEY_AUTO_LOGIN_PASSWORD);

		// Checked before the back stack is popped, to know whether a screen was showing to return
		// to.
		boolean hasScreen = getSupportFragmentManager().findFragmentById(R.id.container_activity_login) != null;
		// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the new
		// fragment sits on the root screen only.
		getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		LoginEmailPasswordFragment loginEmailPasswordFragment = LoginEmailPasswordFragment.newInstance(true, username, password, true);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.container_activity_login, loginEmailPasswordFragment, "login_email_password");
		// On a fresh start from onCreate there is no earlier screen, so no entry is added and Back
		// leaves the activity.
		if (hasScreen)
			ft.addToBackStack("login_email_password");
		ft.commit();
	}

	/*---------------------------------------------------------------------------------------
	* Method - Menu Processing
	*---------------------------------------------------------------------------------------
	*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);

		MenuItem WarningMenu = menu.findItem(R.id.action_warnings);
		// SystemMessagesTask calls invalidateOptionsMenu after loading, which reruns this method
		// and shows the item once messages exist.
		boolean isVisible = mMaintenanceMessages.size() > 0;
		WarningMenu.setVisible(isVisible);

		// Initialization
		int resourceId = R.drawable.ic_action_flag_us;
		String countryName = "";
		int position = 0;

		// Process
		Common.WebServiceServerCountry country = Common.getCountry(this);

		// Maps the server country to its flag and to its entry in R.array.countries, the same
		// index the country picker maps back. For example CANADA gives index 3, and picker
		// position 3 sets CANADA. A country not listed keeps the US flag and an empty name.
		switch (country) {
			case AUSTRIA:
				resourceId = R.drawable.ic_action_flag_aut;
				countryName = getResources().getStringArray(R.array.countries)[position + 1];
				break;
			case BELGIUM:
				resourceId = R.drawable.ic_action_flag_bel;
				countryName = getResources().getStringArray(R.array.countries)[position + 2];
				break;
			case CANADA:
				resourceId = R.drawable.ic_action_flag_ca;
				countryName = getResources().getStringArray(R.array.countries)[position + 3];
				break;
			case CHILE:
				resourceId = R.drawable.ic_action_flag_chl;
				countryName = getResources().getStringArray(R.array.countries)[position + 4];
				break;
			case COLOMBIA:
				resourceId = R.drawable.ic_action_flag_col;
				countryName = getResources().getStringArray(R.array.countries)[position + 5];
				break;
			case DENMARK:
				resourceId = R.drawable.ic_action_flag_den;
				countryName = getResources().getStringArray(R.array.countries)[position + 6];
				break;
			case FRANCE:
				resourceId = R.drawable.ic_action_flag_fr;
				countryName = getResources().getStringArray(R.array.countries)[position + 7];
				break;
			case GERMANY:
				resourceId = R.drawable.ic_action_flag_de;
				countryName = getResources().getStringArray(R.array.countries)[position + 8];
				break;
			case IRELAND:
				resourceId = R.drawable.ic_action_flag_irl;
				countryName = getResources().getStringArray(R.array.countries)[position + 10];
				break;
			case ITALY:
				resourceId = R.drawable.ic_action_flag_it;
				countryName = getResources().getStringArray(R.array.countries)[position + 11];
				break;
			case MEXICO:
				resourceId = R.drawable.ic_action_flag_mex;
				countryName = getResources().getStringArray(R.array.countries)[position + 12];
				break;
			case NETHERLANDS:
				resourceId = R.drawable.ic_action_flag_nl;
				countryName = getResources().getStringArray(R.array.countries)[position + 13];
				break;
			case POLAND:
				resourceId = R.drawable.ic_action_flag_pl;
				countryName = getResources().getStringArray(R.array.countries)[position + 14];
				break;
			case PORTUGAL:
				resourceId = R.drawable.ic_action_flag_prt;
				countryName = getResources().getStringArray(R.array.countries)[position + 15];
				break;
			case QATAR:
				resourceId = R.drawable.ic_action_flag_qa;
				countryName = getResources().getStringArray(R.array.countries)[position + 16];
				break;
			case SPAIN:
				resourceId = R.drawable.ic_action_flag_es;
				countryName = getResources().getStringArray(R.array.countries)[position + 17];
				break;
			case SWEDEN:
				resourceId = R.drawable.ic_action_flag_swe;
				countryName = getResources().getStringArray(R.array.countries)[position + 18];
				break;
			case TRINIDAD_TOBAGO:
				resourceId = R.drawable.ic_action_flag_tt;
				countryName = getResources().getStringArray(R.array.countries)[position + 19];
				break;
			case UAE:
				resourceId = R.drawable.ic_action_flag_uae;
				countryName = getResources().getStringArray(R.array.countries)[position + 20];
				break;
			case AUSTRALIA:
				resourceId = R.drawable.ic_action_flag_au;
				countryName = getResources().getStringArray(R.array.countries)[position];
				break;
			case INDIA:
				resourceId = R.drawable.ic_action_flag_in;
				countryName = getResources().getStringArray(R.array.countries)[position + 9];
				break;
			case UK:
				resourceId = R.drawable.ic_action_flag_uk;
				countryName = getResources().getStringArray(R.array.countries)[position + 21];
				break;
			case US:
				resourceId = R.drawable.ic_action_flag_us;
				countryName = getResources().getStringArray(R.array.countries)[position + 22];
				break;
		}

		// QA builds get a fixed accessibility id; other builds get a sentence with the country
		// name.
		String contentDescription = (Common.IS_QA) ? getString(R.string.acc_id_login_country) :  getString(R.string.login_select_country_acc, countryName);

		// If there is a whitelabel, don't show the country flag
		boolean hide = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;

		// Action - Select Country Flag
		MenuItem menuItem = menu.findItem(R.id.action_country);
		MenuItemCompat.setContentDescription(menuItem, contentDescription);
		menuItem.setVisible(!hide);
		menuItem.setIcon(resourceId);


		// May be null when the menu has no home item, hence the check.
		MenuItem menuHomeItem = menu.findItem(android.R.id.home);

		if (menuHomeItem != null && Common.IS_QA) {
			MenuItemCompat.setContentDescription(menuHomeItem, getString(R.string.acc_id_back));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Initialization
		String message = "";

		// Action - Home Button Selected
		if (item.getItemId() == android.R.id.home) {
			// Go Back
			onBackPressed();
			return true;
		}

		// Action - Maintenance Warning Message Was Selected
		else if (item.getItemId() == R.id.action_warnings) {
			// Builds the same text as SystemMessagesTask: a bullet before each message, a blank
			// line between messages, and literal backslash-n sequences turned into line breaks.
			// For example "A\nB" and "C" give " ● A", " B" on the next line, a blank line, then "
			// ● C".
			StringBuilder warningMessageBuilder = new StringBuilder();

			// Display Multiple Messages
			for (SystemMaintenanceMessage messageIterator : mMaintenanceMessages) {
				String systemWarningMessage = messageIterator.getMessage();

				if (warningMessageBuilder.length() > 0) {
					warningMessageBuilder.append(System.getProperty("line.separator"));
					warningMessageBuilder.append(System.getProperty("line.separator"));
				}

				//Correctly Separate New Line Characters
				systemWarningMessage = systemWarningMessage.replace("\\n", System.getProperty("line.separator"));
				// Display On New Lines
				warningMessageBuilder.append( " \u25CF " ).append(systemWarningMessage);
			}

			// Build Message
			message = warningMessageBuilder.toString();

			// Display Message
			if (!message.isEmpty()) {
				Common.createInformationDialog(this, "", message);
			}

			return true;
		}

		// Action - Country Menu Item Selected
		else if (item.getItemId() == R.id.action_country) {
			// Show Location List
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.login_select_country);

			builder.setItems(R.array.countries, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positions 0 to 22 follow R.array.countries and must stay in step with the
					// switch in onCreateOptionsMenu.
					switch (which) {
					case 0:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.AUSTRALIA);
						break;
					case 1:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.AUSTRIA);
						break;
					case 2:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.BELGIUM);
						break;
					case 3:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.CANADA);
						break;
					case 4:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.CHILE);
						break;
					case 5:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.COLOMBIA);
						break;
					case 6:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.DENMARK);
						break;
					case 7:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.FRANCE);
						break;
					case 8:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.GERMANY);
						break;
					case 9:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.INDIA);
						break;
					case 10:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.IRELAND);
						break;
					case 11:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.ITALY);
						break;
					case 12:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.MEXICO);
						break;
					case 13:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.NETHERLANDS);
						break;
					case 14:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.POLAND);
						break;
					case 15:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.PORTUGAL);
						break;
					case 16:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.QATAR);
						break;
					case 17:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.SPAIN);
						break;
					case 18:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.SWEDEN);
						break;
					case 19:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.TRINIDAD_TOBAGO);
						break;
					case 20:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.UAE);
						break;
					case 21:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.UK);
						break;
					case 22:
						Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.US);
						break;
					}

					// Redraws the flag icon; an open email/password fragment is told so it can
					// react to the new country.
					invalidateOptionsMenu();
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_login);
					if (fragment instanceof LoginEmailPasswordFragment) {
						LoginEmailPasswordFragment loginEmailPasswordFragment = (LoginEmailPasswordFragment)fragment;
						loginEmailPasswordFragment.onCountryUpdated();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*---------------------------------------------------------------------------------------
	* Method - OnSuccessfulLogin
	*---------------------------------------------------------------------------------------
	*/

	void onSuccessfulLogin(ArrayList<ResidentProfile> profiles, Common.LoginMethodType loginType) {

		// Reads the day/night preference before the editor below writes its values.
		Common.readDayNightPreference(this);
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

		prefsEditor.putBoolean(getString(R.string.pref_key_is_first_time_user), false);
		prefsEditor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), true);

		// Any method other than Password counts as an MFA session; for example a "link" sign-in
		// stores true here.
		prefsEditor.putBoolean(getString(R.string.pref_key_mfa_session), loginType != Common.LoginMethodType.Password);
		prefsEditor.putInt(getString(R.string.pref_key_login_method), Formatter.fromLoginMethodTypeToInt(loginType));

		if (loginType != Common.LoginMethodType.Password) {
			// Non-password sign-ins store an empty token.
			prefsEditor.putString(getString(R.string.pref_key_token), "");
		}



		// commit writes synchronously, so HomeActivity reads the new values.
		prefsEditor.commit();
		android.content.Intent intent = new android.content.Intent(LoginActivity.this, HomeActivity.class);
		// SINGLE_TOP reuses HomeActivity if it is already on top instead of stacking a second one.
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_key_profiles", profiles);

		// May be null when no deep-link query was stored.
		bundle.putString("bundle_key_deep_link_params", mDeepLinkParams);

		intent.putExtras(bundle);
		// Started for a result so onActivityResult receives the extras HomeActivity returns.
		startActivityForResult(intent, 0);
	}

	/*---------------------------------------------------------------------------------------
	* Method - Show Progress Dialog
	*---------------------------------------------------------------------------------------
	*/

	public Dialog showProgressDialog(boolean isCancelable) {
		// Dismissing the previous dialog first keeps only one open through this field.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Show Dialog using Common method handler
		mProgressDialog = Common.showLoadingDialog(this);

		// Set Cancelling Feature
		if (mProgressDialog != null) {
			// Common.showLoadingDialog may return null; the null check leaves the return value
			// null in that case.
			mProgressDialog.setCancelable(isCancelable);
		}

		return mProgressDialog;
	}

	/*---------------------------------------------------------------------------------------
	* Method - Hide Progress Dialog
	*---------------------------------------------------------------------------------------
	*/

	public void hideProgressDialog() {
		// The field is not cleared, so later calls dismiss the same dialog again.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Fetches system maintenance messages in the background. On any failure the task cancels
	 * itself, and as there is no onCancelled, the list and menu keep their previous state.
	 */
	private class SystemMessagesTask extends AsyncTask<Void, Void, Void> {
		private final SystemMaintenanceMessageGetWs mWebService;

		SystemMessagesTask() {
			mWebService = new SystemMaintenanceMessageGetWs();
		}

		/*---------------------------------------------------------------------------------------
		 * AsyncTask Method - doInBackground
		 *---------------------------------------------------------------------------------------
		 */

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Contact The Server
				mWebService.getSystemMaintenanceMessages(LoginActivity.this);
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				// cancel(true) makes AsyncTask skip onPostExecute, so failures never touch
				// mMaintenanceMessages.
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

		/*---------------------------------------------------------------------------------------
		 * AsyncTask Method - onPostExecute
		 *---------------------------------------------------------------------------------------
		 */

		@Override
		protected void onPostExecute(Void arg) {

			try {
				// Cleared first, so a response with an error message empties the list; the menu is
				// only refreshed on success.
				mMaintenanceMessages.clear();

				if (mWebService.getErrorMessage().length() == 0) {
					// Process Successful Results
					mMaintenanceMessages.addAll(mWebService.getMaintenanceMessages());
					invalidateOptionsMenu();
				}

				StringBuilder stringBuilder = new StringBuilder();

				// Display Multiple Messages
				if ((mMaintenanceMessages != null) && (mMaintenanceMessages.size() > 0)) {
					for (SystemMaintenanceMessage messageIterator : mMaintenanceMessages) {
						String message = messageIterator.getMessage();
						if (stringBuilder.length() > 0) {
							stringBuilder.append(System.getProperty("line.separator"));
							stringBuilder.append(System.getProperty("line.separator"));
						}

						//Correctly Separate New Line Characters
						message = message.replace("\\n", System.getProperty("line.separator"));
						// Display On New Lines
						stringBuilder.append(" \u25CF ").append(message);
					}

					Common.createInformationDialog(LoginActivity.this, "", stringBuilder.toString());
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	/**
	 * Signs in with a link payload, then decides between an error dialog and onSuccessfulLogin
	 * based on the returned profiles.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private final LoginWs mWebService;
		private final String mMfaMethod;
		private final String mMfaPayload;

		LoginTask(final String mfaMethod, final String mfaPayload) {
			mWebService = new LoginWs();
			mMfaMethod = mfaMethod;
			mMfaPayload = mfaPayload;
		}

		/*---------------------------------------------------------------------------------------
		* AsyncTask Method - onPreExecute
		*---------------------------------------------------------------------------------------
		*/

		@Override
		protected void onPreExecute() {
			// onPostExecute or onCancelled hides the dialog shown here.
			try {
				// Display Progress Dialog
				Common.showProgressDialog(LoginActivity.this);
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/*---------------------------------------------------------------------------------------
		 * AsyncTask Method - doInBackground
		 *---------------------------------------------------------------------------------------
		 */

		@Override
		protected Void doInBackground(Void... params) {


			try {
				// Contact The Server
				mWebService.loginWithMFA(LoginActivity.this, "", mMfaMethod, mMfaPayload);
			} catch (RentCafeResidentException ex) {
				// Each catch records an error message or code and then cancels, so onCancelled
				// runs instead of onPostExecute.
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (SocketTimeoutException ex) {
				// A timeout gets its own message; other unexpected errors get a general try-again
				// text and are logged.
				mWebService.setErrorMessage(getString(R.string.login_timeout));
				cancel(true);
			} catch (Exception ex) {
				mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
				Common.logException(ex);
				cancel(true);
			}

			return null;
		}

		/*---------------------------------------------------------------------------------------
		 * AsyncTask Method - onPostExecute
		 *---------------------------------------------------------------------------------------
		 */

		@Override
		protected void onPostExecute(Void arg) {
			try {
				// Hidden before the finishing check, so the dialog closes even when nothing else
				// runs.
				Common.hideProgressDialog(LoginActivity.this);

				if (isFinishing()) {
					return;
				}

				// Process Successful Results
				if (mWebService.getErrorMessage().isEmpty()) {
					// Initialization
					boolean allUsersAreInactive = true;
					boolean allUsersAreInMaintenance = true;
					boolean allUsersAreLoginDisabled = true;


					for (ResidentProfile residentProfileIterator: mWebService.getResidentProfiles()) {

						if (!residentProfileIterator.isInactive()) {
							allUsersAreInactive = false;
						}

						if (!residentProfileIterator.isPropertyInMaintenanceMode()) {
							allUsersAreInMaintenance= false;
						}

						if (!residentProfileIterator.isAppLoginDisabled()) {
							allUsersAreLoginDisabled = false;
						}
					}

					// When several states hold, login-disabled wins, then maintenance; the
					// remaining case means every profile is inactive and shows the locked message.
					if ((allUsersAreLoginDisabled) || (allUsersAreInactive) || (allUsersAreInMaintenance)) {
						if (mWebService.getResidentProfiles().isEmpty() == false) {
							if (allUsersAreLoginDisabled) {
								// The first profile's narrative is kept only if every profile's
								// narrative matches it, ignoring case. For example "Closed" and
								// "closed" keep "Closed", while "Closed" and "Upgrade" switch to
								// the login_disabled text.
								String myMaintenanceMessage = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

								for (ResidentProfile residentProfileIterator: mWebService.getResidentProfiles()) {
									if (residentProfileIterator.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(myMaintenanceMessage) == false) {
										myMaintenanceMessage = getString(R.string.login_disabled);
									}
								}
								if (!isFinishing()) {
									// Display Error

									Common.createInformationDialog(LoginActivity.this, "", myMaintenanceMessage, true);
								}
							}
							else if (allUsersAreInMaintenance) {
								// Same rule as above, with login_accounts_maintenance as the
								// fallback text.
								String myMaintenanceMessage = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

								for (ResidentProfile residentProfileIterator: mWebService.getResidentProfiles()) {
									if (residentProfileIterator.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(myMaintenanceMessage) == false) {
										myMaintenanceMessage = getString(R.string.login_accounts_maintenance);
									}
								}
								if (!isFinishing()) {
									// Display Error
									Common.createInformationDialog(LoginActivity.this, "", myMaintenanceMessage);
								}
							}
							else {
								// Display Error
								Common.createInformationDialog(LoginActivity.this, "", getString(R.string.login_accounts_locked));
							}
						}
						else {
							// Analytics
							Common.logAnalyticCustom(LoginActivity.this, Common.AnalyticsEvent.SignInFailure.name());
							if (!isFinishing()) {
								// Display Error
								Common.createInformationDialog(LoginActivity.this, "", getString(R.string.login_no_active_profile));
							}
						}
					}
					else{
						if (!isFinishing()) {
							// Analytics
							Common.logAnalyticCustom(LoginActivity.this, Common.AnalyticsEvent.SignInUsernamePassword.name());
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.EmailPassword.name());
							FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(LoginActivity.this);
							firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

							SharedPreferences settings = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = settings.edit();

							// Remember-me is turned off and the static biometric flag set before
							// handing the profiles on.
							prefsEditor.putBoolean(getString(R.string.pref_key_remember_me), false);
							prefsEditor.commit();
							Common.HIDE_BIOMETRIC_ON_LOGIN = true;

							// Begin Transition To Welcome Screen
							onSuccessfulLogin(mWebService.getResidentProfiles(), Formatter.fromStringToLoginMethodType(LoginActivity.this,  mMfaMethod));
						}
					}
				} else {

					//Analytics
					Common.logAnalyticCustom(LoginActivity.this, Common.AnalyticsEvent.SignInFailure.name());

					// Display Web Service Error
					Common.createInformationDialog(LoginActivity.this, "", mWebService.getErrorMessage());
				}
			}
			catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/*---------------------------------------------------------------------------------------
		 * AsyncTask Method - onCancelled
		 *---------------------------------------------------------------------------------------
		 */

		@Override
		protected void onCancelled() {
			try {
				// A task replaced by a newer link must not hide the newer task's progress dialog,
				// so only the current task hides it.
				if (mLoginTask == LoginTask.this) {
					Common.hideProgressDialog(LoginActivity.this);
				}

				// Clear any active preference
				Common.clearPreferences(LoginActivity.this);

				// Investigate whether the thrown Exception was caused by a certificate error
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					// An invalid or no certificate was caught.
					// Display an alert to inform the user, provide option to retry
					Common.getInvalidCertificateAlertDialog(LoginActivity.this, ()-> {
						// Retry builds a fresh task with the same method and payload and makes it
						// current, since an AsyncTask runs only once.
						mLoginTask = new LoginTask(mMfaMethod, mMfaPayload);
						mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}).show();

				} else {
					// Display Error
					Common.showErrorMessage(LoginActivity.this, getString(R.string.system_login_error));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}
}
