/*
 * Shows one full-screen promotion for another app, picked from a list fetched from a server.
 * onCreate wires the buttons and scales them to the screen. When the device is online, it starts
 * LinkDownloader, which posts the table name as JSON, parses the returned entries, lets
 * tryToShowHousingAd choose an app that is not installed, and downloads its large picture. The
 * chosen entry is kept in mCurrentData, which onPostExecute and both click handlers read. If
 * nothing can be shown or the request fails, the activity closes itself.
 */
package com.dralavia.christmassongs.housing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.christmassongs.MainMenu;
import com.dralavia.christmassongs.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HousingAd extends Activity {

    public final static int WAITING_TIME = 10000;
    public static final int HOUSING_RATE = 4;

    public static String URL_LINK = "https://www.games-catalog.example/php/more_games_DB.php";

    public final static String PICTURE_LINK_TAG = "picture_url";
    public final static String LARGE_PICTURE_LINK_TAG = "large_picture_url";
    public final static String WEB_URL_LINK_TAG = "web_url";
    public static final String APP_NAME_TAG = "game_name";
    public static final String TABLE_NAME_TAG = "table_name";
    public static final String PROBABILITY_TAG = "probability";

    public static final String HOUSING_TABLE_NAME = "com_dralavia_christmassongs";

    /**
     * Stays true unless doInBackground hits an error. onCancelled uses it to tell a failure, which
     * shows an error toast, from a plain cancel when nothing can be shown.
     */
    private boolean mDownloaded;
    private LinkDownloader mLinkDownloader;

    /**
     * Set only by tryToShowHousingAd. It stays null until an app is chosen, so the install
     * listener does nothing before then.
     */
    private HousingData mCurrentData;

    private ProgressDialog mProgressDialog;

    public final static String MORE_GAMES_TAG = "game_images";
    private ImageView mBigImage;
    private TextView mAppNameTxtView;

    private Button mHousingInstallBtn;
    private Button mHousingCloseBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloaded = true;
        setContentView(R.layout.activity_housing_ad_layout);
        mHousingCloseBtn = findViewById(R.id.housingCloseBtn);
        mHousingCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Shared by the install button and the large image, so tapping either one opens the chosen
        // app's web link.
        View.OnClickListener install_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentData != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mCurrentData.mWebUrl));
                    startActivity(intent);
                }
            }
        };

        mHousingInstallBtn = findViewById(R.id.housingInstallBtn);
        mHousingInstallBtn.setOnClickListener(install_listener);

        // adjust() reads both buttons' layout params, so it must run after both findViewById calls
        // above.
        adjust();

        mBigImage = findViewById(R.id.housingImage);

        mAppNameTxtView = findViewById(R.id.housingAppName);


        mBigImage.setOnClickListener(install_listener);

        // Creating the downloader also builds mProgressDialog, so it must happen before the
        // offline branch below dismisses that dialog.
        mLinkDownloader = new LinkDownloader();
        if(MainMenu.isOnline(HousingAd.this)) {
            mLinkDownloader.execute();
        } else {
            mProgressDialog.dismiss();
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scales button height and side margins from a 480 by 800 reference layout to the visible
     * window. For a 1080 by 1920 frame the ratios are 2.25 and 2.4. That gives a height of 150
     * times 2.4 = 360 px and margins of (int)(30 times 2.25) = 67 px on each side.
     */
    private void adjust() {
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        LinearLayout.LayoutParams closeBtnParams = (LinearLayout.LayoutParams)mHousingCloseBtn.getLayoutParams();
        LinearLayout.LayoutParams installBtnParams = (LinearLayout.LayoutParams)mHousingInstallBtn.getLayoutParams();
        int screenWidth = r.width();
        int screenHeight = r.height();

        int btnWidth = screenWidth / 3;

        final float WIDTH = 480;
        final float HEIGHT = 800;
        final float CLOSE_BTN_W = 70;
        final float CLOSE_BTN_H = 150;
        final float BTN_HORTICAL_MARGIN = 30;

        float SCREEN_HEIGHT_RATIO = screenHeight / HEIGHT;
        float SCREEN_WIDTH_RATIO = screenWidth / WIDTH;

        float buttonWidth = CLOSE_BTN_W * SCREEN_WIDTH_RATIO;
        float buttonHeight = CLOSE_BTN_H * SCREEN_HEIGHT_RATIO;
        int margin = (int)(BTN_HORTICAL_MARGIN * SCREEN_WIDTH_RATIO);

        closeBtnParams.height = (int)buttonHeight;
        installBtnParams.height = (int)buttonHeight;

        closeBtnParams.setMargins(margin, 0, margin, 0);
        installBtnParams.setMargins(margin, 0, margin, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the whole server exchange: it posts the request, picks an entry and returns the decoded
     * large picture. It returns null when nothing is chosen or an error occurs.
     */
    private class LinkDownloader extends AsyncTask<Void, Void, Bitmap> {

        private HttpURLConnection mConnection;

        /**
         * Runs on the creating thread, here onCreate's UI thread, so this is where the progress
         * dialog is built and shown. openConnection only prepares the connection object and sends
         * nothing yet.
         */
        public LinkDownloader() {

            mProgressDialog = new ProgressDialog(HousingAd.this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.loading) + getString(R.string.please_wait));
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d("LOG__", "cancelled");
                    dialog.dismiss();
                    // Cancelling the dialog with Back closes the whole activity, not just the
                    // dialog.
                    finish();
                }
            });
            mProgressDialog.setCancelable(true);
            if(!isFinishing())
                mProgressDialog.show();

            try {
                mConnection = (HttpURLConnection) new URL(URL_LINK).openConnection();
                Log.d("URL_URL", URL_LINK);
                // Enabling output makes HttpURLConnection send a request body, which turns the
                // default GET into a POST.
                mConnection.setDoOutput(true);
            } catch (IOException e) {
                finish();
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                JSONObject object = new JSONObject();
                // The body is a single JSON object naming the table whose entries the server
                // should return.
                object.put(TABLE_NAME_TAG, HOUSING_TABLE_NAME);
                Log.i("JSON__" ,object.toString());

                OutputStream outputStream = mConnection.getOutputStream();

                outputStream.write(object.toString().getBytes());
                outputStream.flush();
                outputStream.close();

                String s;
                String json_received = "";


                BufferedReader br = new BufferedReader(
                        new InputStreamReader(mConnection.getInputStream()));
                while ((s = br.readLine()) != null) {
                    json_received += s;
                }
                br.close();
                Log.d("LOG__json" ,json_received);
                JSONObject jsonObject = new JSONObject(json_received);
                JSONArray array = jsonObject.getJSONArray(MORE_GAMES_TAG);
                // Each array element must have all five keys. A missing key throws JSONException
                // and a non-numeric probability throws NumberFormatException; both end in the
                // catch below.
                HousingData[] housingData = new HousingData[array.length()];
                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    housingData[i] = new HousingData();
                    housingData[i].mSmallImageLink = obj.getString(PICTURE_LINK_TAG).trim();
                    housingData[i].mLargeImageLink = obj.getString(LARGE_PICTURE_LINK_TAG).trim();
                    housingData[i].mWebUrl = obj.getString(WEB_URL_LINK_TAG).trim();
                    housingData[i].mAppName = obj.getString(APP_NAME_TAG).trim();
                    housingData[i].mProbability = Integer.parseInt(obj.getString(PROBABILITY_TAG).trim());
                    Log.d("HOUSING", "Probability = " + housingData[i].mProbability);
                }

                HousingData dataToShow = tryToShowHousingAd(housingData);
                if(dataToShow == null) {
                    mProgressDialog.dismiss();
                    HousingAd.this.finish();
                    // cancel(true) routes the result to onCancelled instead of onPostExecute.
                    // mDownloaded is still true, so no error toast is shown.
                    this.cancel(true);
                    return null;
                }

                mConnection = (HttpURLConnection) new URL(dataToShow.mLargeImageLink).openConnection();
                InputStream inputStream = mConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException | JSONException | NumberFormatException e) {
                // Marking the download as failed makes onCancelled show the server error toast and
                // close the activity.
                mDownloaded = false;
                this.cancel(true);
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A non-null bitmap means tryToShowHousingAd returned an entry, so mCurrentData is set
            // here.
            if(bitmap != null) {
                mBigImage.setImageBitmap(bitmap);
                mAppNameTxtView.setTextColor(Color.WHITE);
                mAppNameTxtView.setText(mCurrentData.mAppName);
            }
            if(mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only the error path clears mDownloaded, so the cancel for the no-candidate case
            // above closes without a toast.
            if(!mDownloaded) {
                mLinkDownloader.cancel(true);
                Toast.makeText(HousingAd.this.getApplicationContext(), getString(R.string.server_some_error), Toast.LENGTH_LONG).show();
                HousingAd.this.finish();
            }
        }
    }

    /**
     * Picks one app that is not installed, with a chance proportional to its probability weight,
     * and stores it in mCurrentData. For uninstalled weights 5, 2 and 3, the sum is 10 and the
     * list sorts to 2, 3, 5. A draw of 4 passes 2, then is exceeded at running total 5, so the
     * weight-3 entry is chosen. Returns null when no app is missing or their weights add to zero.
     */
    private HousingData tryToShowHousingAd(HousingData ... d) {
        ArrayList<HousingData> uninstalledApps = new ArrayList<>();
        int sum = 0;
        for(HousingData data : d) {
            // The package name is the text after the first '=', so a link ending in
            // ?id=com.example.app yields com.example.app. With no '=' in the link, the whole link
            // is used.
            String candidatePackageName = data.mWebUrl.substring(data.mWebUrl.indexOf('=') + 1).trim();

            PackageManager packageManager = getPackageManager();
            try {
                packageManager.getPackageInfo(candidatePackageName,
                        PackageManager.GET_ACTIVITIES);

                //If installed, no need of showing housing ad
            } catch (PackageManager.NameNotFoundException e) {
                //Not found, it means application is not  installed, so, showing ad will be the best option
                sum += data.mProbability;
                uninstalledApps.add(data);
            }
        }
        if (sum != 0) {
            // The draw lies in 0 to sum minus 1, so with positive weights the running total always
            // passes it before the loop ends.
            int probability  = (int)(Math.random() * sum);
            // Sorting does not change each entry's chance; it only fixes the order in which the
            // weight ranges are laid out.
            Collections.sort(uninstalledApps, new Comparator<HousingData>() {
                @Override
                public int compare(HousingData lhs, HousingData rhs) {
                    return lhs.mProbability - rhs.mProbability;
                }
            });

            int accumulated = 0;
            for (HousingData data : uninstalledApps) {
                accumulated += data.mProbability;
                if (accumulated > probability) {
                    mCurrentData = data;
                    break;
                }
            }
            return mCurrentData;
        }
        return null;
    }
}
