/*
 * Shows a three-column grid of other apps, each with an icon and a title, and opens an app's web
 * link when its cell is tapped. onCreate sizes the grid from the screen width, starts UrlLoader,
 * and then computes the title text size. UrlLoader shows a spinner, posts a JSON request, parses
 * the reply into HousingData entries and downloads each icon in the background. On success,
 * ImageAdapter fills the grid from that array. On failure, a toast is shown, MainMenu is started
 * and this activity finishes.
 */
package com.dralavia.christmassongs.housing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGames extends Activity {
    private static final int COLUMN_COUNT = 3;
    private ProgressDialog mProgressDialog;
    private GridView mGridView;
    /**
     * Cell edge in pixels, set by adjustGridView and read by setParams for every cell; it is
     * static, so all instances share it.
     */
    private static int DEFAULT_IMAGE_SIZE;
    private int mSpacing;
    public String mPackageName;
    private int textSize;
    /**
     * Starts true and is set false only on a connection, parse or I/O failure; onCancelled reports
     * an error only when it is false.
     */
    private boolean mDownloaded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_games_layout);
        mPackageName = getPackageName();
        mGridView = findViewById(R.id.imageGridView);
        adjustGridView();
        // The loader's onPostExecute runs later on this same main thread, so adjust has already
        // set textSize before any cell is built.
        new UrlLoader().execute();
        adjust();

    }

    /**
     * Scales the text size by the screen's diagonal in inches against a 5.5-inch reference. For
     * example, a 1080x1920 visible frame at 480 dpi is 2.25 by 4 inches, giving a diagonal of
     * about 4.59, a ratio of about 0.83, and a text size of 11.
     */
    private void adjust() {
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        int screenWidth = r.width();
        int screenHeight = r.height();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The pixel count is divided by a float dpi, so this is float division and does not
        // truncate.
        double x = Math.pow(screenWidth/ metrics.xdpi, 2);
        double y = Math.pow(screenHeight/ metrics.ydpi, 2);
        float TEXT_SCALE_RATIO = (float) Math.sqrt(x + y) / 5.5f;
        textSize = (int) (14 * TEXT_SCALE_RATIO);
    }

    /**
     * Splits the full screen width into COLUMN_COUNT equal square cells. For example, 1080 px
     * gives cells of 360 and a spacing of 0, while 1081 px gives 360 and leaves a remainder of 1.
     */
    private void adjustGridView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
            mSpacing = 1;
        }else{
            mSpacing = mGridView.getHorizontalSpacing();
        }
        DEFAULT_IMAGE_SIZE = screenWidth/COLUMN_COUNT;
        mSpacing = screenWidth - (DEFAULT_IMAGE_SIZE*COLUMN_COUNT);
        Log.d("alala", screenWidth + " " + COLUMN_COUNT + " " + mSpacing);
        mGridView.setNumColumns(COLUMN_COUNT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The dialog may still be up if back is pressed while loading.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }
    /**
     * Its constructor runs on the creating thread, in onCreate, and only prepares the dialog and
     * the connection object. The request itself happens in doInBackground, and the result reaches
     * either onPostExecute or onCancelled.
     */
    private class UrlLoader extends AsyncTask<Void, Void, HousingData[]>{
        private HttpURLConnection mConnection;
        public UrlLoader(){
            mProgressDialog = new ProgressDialog(MoreGames.this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading_game_list) + getString(R.string.please_wait));
            // The dialog is cancelable, so backing out of it while loading closes the whole
            // screen.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    MoreGames.this.finish();
                }
            });
            mProgressDialog.show();
            try {
                // openConnection does not contact the server yet; setDoOutput makes the later
                // write send a request body.
                mConnection = (HttpURLConnection) new URL(HousingAd.URL_LINK).openConnection();
                mConnection.setDoOutput(true);
            } catch (IOException e) {
                mDownloaded = false;
                cancel(true);
                e.printStackTrace();
            }

        }

        // this method will return link of game information and icon picture's art bitmap
        @Override
        protected HousingData[] doInBackground(Void... params) {
           // Posts a single-key JSON object naming the table, then reads the whole reply into one
           // string.
           try {
                JSONObject json = new JSONObject();
                json.put(HousingAd.TABLE_NAME_TAG, HousingAd.HOUSING_TABLE_NAME);
                Log.i("JSON__", json.toString());
                OutputStream stream = mConnection.getOutputStream();
                stream.write(json.toString().getBytes());
                stream.flush();
                stream.close();
                String json_received = "";
                // return data in json format
                BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                String s;
                while ((s = reader.readLine()) != null){
                    // Lines are joined without separators, which is harmless for JSON.
                    json_received += s;
                }
                reader.close();

               Log.d("LOG__json", json_received);
               JSONObject obj = new JSONObject(json_received);
               // The reply must be an object holding an array under this key. Each element must
               // carry all five string fields, or getString throws and the whole load fails.
               JSONArray jsonArray = obj.getJSONArray(HousingAd.MORE_GAMES_TAG);
                HousingData[] datas = new HousingData[jsonArray.length()];
               for(int i = 0; i < jsonArray.length(); i++) {
                   JSONObject gameJson = jsonArray.getJSONObject(i);
                   datas[i] = new HousingData();
                   datas[i].mSmallImageLink = gameJson.getString(HousingAd.PICTURE_LINK_TAG).trim();
                   datas[i].mLargeImageLink = gameJson.getString(HousingAd.LARGE_PICTURE_LINK_TAG).trim();
                   datas[i].mWebUrl = gameJson.getString(HousingAd.WEB_URL_LINK_TAG).trim();
                   datas[i].mAppName = gameJson.getString(HousingAd.APP_NAME_TAG).trim();
                   // Probability arrives as a string; a non-numeric value throws
                   // NumberFormatException, which is caught below.
                   datas[i].mProbability = Integer.parseInt(gameJson.getString(HousingAd.PROBABILITY_TAG).trim());
                   // Reuses mConnection for each icon, one at a time on the background thread. If
                   // the icon cannot be fetched or decodeStream cannot decode the data, mBitmap
                   // stays null and the cell shows no image.
                   try {
                       mConnection = (HttpURLConnection) new URL(datas[i].mSmallImageLink).openConnection();
                       InputStream inputStream = mConnection.getInputStream();
                       datas[i].mBitmap = BitmapFactory.decodeStream(inputStream);
                       inputStream.close();
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
               }
                return datas;
            } catch (IOException | JSONException | NumberFormatException e) {
                mDownloaded = false;
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(HousingData[] imageDataList) {
            super.onPostExecute(imageDataList);
            mGridView.setAdapter(new ImageAdapter(imageDataList));
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation without a failure, with mDownloaded still true, leaves the screen as it
            // is.
            if(mDownloaded == false){
                Toast.makeText(getApplicationContext(), getString(R.string.server_some_error), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getApplicationContext(), MainMenu.class));
                mProgressDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Binds one HousingData entry per grid cell, by array position.
     */
    private class ImageAdapter extends BaseAdapter{

        private HousingData[] mHousingData;
        private LayoutInflater mLayoutInflater;
        public ImageAdapter(HousingData[] housingData) {
            mHousingData = housingData;
            mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mHousingData.length;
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
            final View view;
            // Reuses a recycled cell when the grid supplies one, inflating a new one only
            // otherwise.
            if(convertView == null){
                view = mLayoutInflater.inflate(R.layout.grid_element_layout, parent, false);
            }else{
                view = convertView;
            }

            // Params from inflating against the grid are AbsListView params; each cell is forced
            // to a square of DEFAULT_IMAGE_SIZE.
            AbsListView.LayoutParams gridParams = (AbsListView.LayoutParams) view.getLayoutParams();
            setParams(gridParams);
            view.setLayoutParams(gridParams);
            ImageView image = view.findViewById(R.id.appIconImageView);
            TextView titleTxt = view.findViewById(R.id.appTitleTxt);
            titleTxt.setText(mHousingData[position].mAppName);
            titleTxt.setTextSize(textSize);
            // A null bitmap, from a failed icon download, leaves the image empty.
            image.setImageBitmap(mHousingData[position].mBitmap);
            // The listener is set on every bind, so a recycled view opens the link for its current
            // position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the URL in whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String game_link = mHousingData[position].mWebUrl;
                    intent.setData(Uri.parse(game_link));
                    startActivity(intent);
                }
            });
            return view;
        }

        private void setParams(AbsListView.LayoutParams params){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params.width = DEFAULT_IMAGE_SIZE;
            params.height = DEFAULT_IMAGE_SIZE;
        }
    }
}
