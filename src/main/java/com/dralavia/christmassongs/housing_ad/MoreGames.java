/*
 * Shows a full-screen grid of other apps to install, fetched from a server. onCreate stores the
 * screen size in SizeUtil, sizes the three-column grid and starts UrlLoader with the device
 * language. UrlLoader posts a JSON request and keeps entries whose language matches or is
 * "no_locale" and whose package is not installed. It downloads each kept icon, then sorts the list
 * by probability and hands it to ImageAdapter. A spinner dialog covers the load; cancelling it
 * closes the activity, and a load error shows a toast and closes it too. Tapping a cell opens that
 * entry's web link.
 */
package com.dralavia.christmassongs.housing_ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGames extends Activity {
    private static final int COLUMN_COUNT = 3;
    /**
     * Side length in pixels of each square cell, set by adjustGridView from the screen width and
     * read by ImageAdapter.setParams; being static, it holds whatever the last adjustGridView call
     * stored.
     */
    private static int DEFAULT_IMAGE_SIZE;

    private GridView mGridView;

    private int mSpacing;

    public String mPackageName;

    private ProgressDialog mProgressDialog;

    /**
     * Starts true and is cleared only when loading fails, so onCancelled can tell a load error
     * from a plain cancel and only then shows the error toast.
     */
    private boolean mDownloaded = true;

    /**
     * Scaled text size for cell titles, set by adjust and applied to each title in
     * ImageAdapter.getView.
     */
    private float textSize;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_games_layout);

        mPackageName = getPackageName();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // This has to come before adjust, because the SizeUtil.relative calls throw
        // NotInitializedException until a screen size is stored.
        SizeUtil.initScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.rootLayout).setBackgroundColor(Color.rgb(17, 57, 66));

        mGridView = findViewById(R.id.imageGridView);

        adjustGridView();

        Locale locale;
        String lang;

        // From API 24 the configuration holds a locale list, and the first entry is the user's
        // primary locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        // The language code, such as "en", is compared with each entry's language field in the
        // server response.
        lang = locale.getLanguage();
        UrlLoader urlLoader = new UrlLoader(lang);
        urlLoader.execute();

        // Running after execute is still in time: onPostExecute runs on this main thread, so it
        // cannot run before onCreate returns and textSize is set before any cell is built.
        adjust();
    }

    /**
     * Sizes the title bar and logo as percentages of the screen and scales the title text; on a
     * 1920-pixel-high screen the bar gets 13 percent, 249.6 truncated to 249 pixels.
     */
    private void adjust() {
        // Title Logo
        ((LinearLayout.LayoutParams) findViewById(R.id.titleLogoLayout).getLayoutParams()).height = SizeUtil.relativeH(13);
        findViewById(R.id.titleLogo).setBackgroundResource(R.drawable.dralavia_logo);
        LinearLayout.LayoutParams titleLogoParams = (LinearLayout.LayoutParams) findViewById(R.id.titleLogo).getLayoutParams();
        titleLogoParams.width = SizeUtil.relativeW(30);
        titleLogoParams.height = SizeUtil.relativeH(8);
        titleLogoParams.topMargin = SizeUtil.relativeH(3);

        textSize = SizeUtil.getTextSize(getWindowManager(), 14);
    }

    @SuppressLint("NewApi")
    private void adjustGridView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            mSpacing = 1;
        } else {
            mSpacing = mGridView.getHorizontalSpacing();
        }

        // Integer division; a 1080-pixel width gives 360-pixel cells.
        DEFAULT_IMAGE_SIZE = screenWidth / COLUMN_COUNT;

        // This replaces the value chosen above with the pixels left after the cells: a 1000-pixel
        // width gives 333-pixel cells and a remainder of 1.
        mSpacing = screenWidth - DEFAULT_IMAGE_SIZE * COLUMN_COUNT;

        mGridView.setNumColumns(COLUMN_COUNT);
    }

    /**
     * A NameNotFoundException from the lookup means the package is absent; doInBackground uses
     * this to leave installed apps out of the grid.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // super finishes the activity, and the dialog is dismissed as well so it is not left
        // showing.
        super.onBackPressed();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Runs the request and icon downloads off the main thread and returns the filtered list, or
     * null after an error.
     */
    private class UrlLoader extends AsyncTask<Void, Void, ArrayList<HousingData>> {
        private HttpURLConnection mConnection;

        private String mLang;

        public UrlLoader(String lang) {
            this.mLang = lang;

            // The dialog is built and shown in the constructor, which runs on the main thread when
            // onCreate creates the task.
            mProgressDialog = new ProgressDialog(MoreGames.this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading_game_list));
            // Cancelling the dialog, for example with back, leaves the activity entirely.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    dialog.dismiss();
                    finish();
                }
            });
            mProgressDialog.show();

            try {
                // Opening the connection only prepares it; the request goes out when
                // doInBackground writes to it.
                mConnection = (HttpURLConnection) new URL(HousingConstants.URL_LINK).openConnection();
                // Allows writing a request body, which makes HttpURLConnection send a POST.
                mConnection.setDoOutput(true);
            } catch (IOException e) {
                // Marks the load as failed and requests cancellation so onCancelled can report the
                // error.
                mDownloaded = false;
                this.cancel(true);
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<HousingData> doInBackground(Void... params) {
            try {
                JSONObject jsonParam = new JSONObject();
                // The request body is a single JSON object naming the table to read.
                jsonParam.put(HousingConstants.TABLE_NAME_TAG, HousingConstants.HOUSING_TABLE_NAME);

                Log.i("JSON__", jsonParam.toString());

                OutputStream os = mConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes());
                os.flush();
                os.close();

                String data = "";
                String tmp;
                // Reads the whole response line by line; the line breaks are dropped, which JSON
                // parsing does not need.
                BufferedReader in = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));

                while ((tmp = in.readLine()) != null) data += tmp;
                in.close();

                Log.d("LOG__json", data);

                JSONObject object = new JSONObject(data);
                JSONArray array = object.getJSONArray(HousingConstants.MORE_GAMES_TAG);

                ArrayList<HousingData> dataList = new ArrayList<HousingData>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject appObject = array.getJSONObject(i);
                    // getString throws JSONException if an entry lacks this field, which ends the
                    // whole load.
                    String lang = appObject.getString(HousingConstants.HOUSING_LANG_TAG).trim();

                    // For device language "de", entries tagged "de" or "no_locale" are kept and
                    // all others skipped.
                    if (lang.equals(mLang) || lang.equals("no_locale")) {
                        String url = appObject.getString(HousingConstants.WEB_URL_LINK_TAG).trim();
                        // the package name follows the '=' in the store URL
                        String packageName = url.substring(url.indexOf('=') + 1).trim();

                        // With no '=' in the URL, indexOf gives -1 and the whole URL is used as
                        // the package name.
                        if (!isAppInstalled(packageName)) {
                            HousingData houseData = new HousingData();
                            houseData.mSmallImageLink = appObject.getString(HousingConstants.PICTURE_LINK_TAG).trim();
                            houseData.mLargeImageLink = appObject.getString(HousingConstants.LARGE_PICTURE_LINK_TAG).trim();
                            houseData.mWebUrl = url;
                            houseData.mAppName = appObject.getString(HousingConstants.APP_NAME_TAG).trim();
                            // A probability that is not an integer throws NumberFormatException,
                            // which aborts the whole load below.
                            houseData.mProbability = Integer.parseInt(appObject.getString(HousingConstants.PROBABILITY_TAG).trim());

                            // The icon is downloaded right away, so every cell has its bitmap
                            // before the grid is shown; an icon that cannot be fetched leaves its
                            // cell without an image.
                            try {
                                // Each icon opens its own connection, stored in mConnection in
                                // place of the request connection whose response was already read.
                                mConnection = (HttpURLConnection) new URL(houseData.mSmallImageLink).openConnection();
                                InputStream inputs = mConnection.getInputStream();
                                houseData.mBitmap = BitmapFactory.decodeStream(inputs);
                                inputs.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            dataList.add(houseData);
                        }
                    }
                }

                return dataList;
            } catch (IOException | JSONException | NumberFormatException e) {
                mDownloaded = false;
                this.cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<HousingData> result) {

            super.onPostExecute(result);

            // Sorts by probability, highest first: comparing an entry of 30 with one of 70 returns
            // 70 - 30 = 40, so the 70 entry goes first.
            Collections.sort(result, new Comparator<HousingData>() {
                @Override
                public int compare(HousingData data1, HousingData data2) {
                    return data2.mProbability - data1.mProbability;
                }
            });

            mGridView.setAdapter(new ImageAdapter(result));

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            // With the flag still set, the task ends quietly with no toast.
            if (!mDownloaded) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_some_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Binds each HousingData entry to a square grid cell showing its icon and app name.
     */
    private class ImageAdapter extends BaseAdapter {
        private ArrayList<HousingData> mHousingData;

        private LayoutInflater mLayoutInflater;

        public ImageAdapter(ArrayList<HousingData> dataList) {
            mHousingData = dataList;
            mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            return mHousingData.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled view is reused as is; a new cell is inflated only when none is passed in.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_element_layout, parent, false);
            }

            // Inflating with the parent gives the cell AbsListView.LayoutParams, which are reset
            // to the square cell size on every binding.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
            setParams(params);
            convertView.setLayoutParams(params);

            ImageView imageView = convertView.findViewById(R.id.appIconImageView);
            TextView appName = convertView.findViewById(R.id.appTitleTxt);
            appName.setText(mHousingData.get(position).mAppName);
            appName.setTextSize(textSize);

            imageView.setImageBitmap(mHousingData.get(position).mBitmap);

            // The listener is set on every binding, so a recycled cell opens the link for its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // ACTION_VIEW with the entry's URL lets the system choose the app that opens
                    // it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mHousingData.get(position).mWebUrl));

                    startActivity(intent);
                }
            });

            return convertView;
        }

        private void setParams(AbsListView.LayoutParams params) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            params.width = DEFAULT_IMAGE_SIZE;
            params.height = DEFAULT_IMAGE_SIZE;
        }
    }
}
