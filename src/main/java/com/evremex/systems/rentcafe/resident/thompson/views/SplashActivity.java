/*
 * Shows the splash layout, colours the status bar, loads stored colours into ColorManager, and
 * then runs AppInfoTask before going to login. AppInfoTask is a background refresh of the app info. It
 * fetches branding, downloads images when the server reports an update, and saves the colours and
 * image paths to AppInfoTable. Every way it can finish, whether success, error or cancellation,
 * ends in onInfoUpdated, so the login screen is always reached.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.data.AppInfoTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AppInfoGetWs;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set screen
        setContentView(R.layout.activity_splash);

        // Update status bar color
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ColorManager.getInstance().getColor(this, R.color.background_dark_content));

        // Init a color manager
        ColorManager.getInstance().setColorsFromDatabase(this);

        // Refresh the app info; the task ends in onInfoUpdated
        new AppInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onInfoUpdated() {

        // Start login
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        // Finishing the splash removes it, so going back from login does not return here.
        finish();
    }

    /**
     * Each failure records its cause on the web service object and cancels the task. AsyncTask
     * then calls onCancelled instead of onPostExecute.
     */
    private class AppInfoTask extends AsyncTask<Void, Void, Void> {

        private final AppInfoGetWs mWebService = new AppInfoGetWs();

        @Override
        protected Void doInBackground(Void... params) {

            AppInfoTable appInfo = new AppInfoTable(SplashActivity.this);
            appInfo.open();

            try {

                mWebService.getAppInfo(SplashActivity.this);

                // Images and the stored row are refreshed only when the server reports newer info.
                // Otherwise the database is left untouched.
                if (mWebService.isUpdated()) {

                    // Get images
                    mWebService.downloadImages(SplashActivity.this);

                    // Update colors
                    appInfo.updateAppInfo(appInfo.getHmy(), mWebService.getPrimaryColor(), mWebService.getSecondaryColor(), mWebService.getAccentColor(), mWebService.getLoginImageFilePath(), mWebService.getLogoImageFilePath(), mWebService.getHomeImageFilePath(), mWebService.getLastUpdated());
                }

            } catch (RentCafeResidentException exception) {

                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException exception) {

                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);

            } catch (Exception exception) {

                Common.logException(exception);
                cancel(true);

            } finally {

                // The table is closed on every path, including after cancel.
                appInfo.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {

                // Colours are reloaded from the database only when no error message was recorded.
                if (mWebService.getErrorMessage().length() == 0) {

                    ColorManager.getInstance().setColorsFromDatabase(SplashActivity.this);

                }


            } catch (Exception ex) {
                Common.logException(ex);
            } finally {
                // Runs even if reloading the colours throws, so startup always moves on to login.
                onInfoUpdated();
            }
        }

        @Override
        protected void onCancelled() {

            // After a cancellation the cached colours stay as they were, and startup still moves
            // on to login.
            onInfoUpdated();
        }
    }
}
