/*
 * Shows a full-screen promotional dialog for another app, picked at random from a server list.
 * loadData stores the activity and starts LinkDownloader. That task posts a table name, keeps
 * entries matching the locale, drops apps already installed, picks one weighted by probability and
 * downloads its images off the main thread. onCreateDialog builds the views behind a loading
 * panel, and onPostExecute swaps that panel for the picture and sizes it. Tapping the picture
 * opens the chosen entry's web URL; the close button, a tap or a failed load dismisses the dialog
 * and notifies MainMenu through onHousingOrSplashClosed.
 */
package com.dralavia.christmassongs.housing_ad;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

public class HousingDialog extends DialogFragment {

    private static final String TAG = "my_debug_tag";
    private View mDialogView;
    /**
     * The running download task, kept so that closing or cancelling the dialog can stop it.
     */
    private LinkDownloader mImageLoader;
    private View mProgressLayout;
    private Dialog mDialog;
    private Drawable mDialogBackgroundDrawable;
    /**
     * Set by loadData before the task starts, because the background selection reads its
     * PackageManager.
     */
    private Activity mActivity;
    /**
     * The entry chosen by tryToShowHousingAd. While it is null, a tap on the picture only closes
     * the dialog.
     */
    private HousingData mCurrentData;

    /**
     * Stops the download before dismissing, so cancel(true) routes the task to onCancelled instead
     * of onPostExecute. It dismisses only while the host activity is not finishing, and an
     * IllegalStateException from dismiss is ignored so the callers' close steps still run.
     */
    private void prepareToDismiss() {
        if (mImageLoader != null) {
            mImageLoader.cancel(true);
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dismiss();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mImageLoader != null) {
            mImageLoader.cancel(true);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // SizeUtil receives the screen size before adjustView sizes views through it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        SizeUtil.initScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.housing_dialog_layout, null);
        System.out.println("HOUSING__");

        mDialogView.findViewById(R.id.closeButton).setBackgroundColor(8939110);
        mDialogView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("HOUSING__ clicked close button");
                ((MainMenu) getActivity()).onHousingOrSplashClosed();
                prepareToDismiss();
            }
        });
        // Opens mCurrentData's web URL in any app that can browse it, then closes. With no entry
        // chosen it only closes, and in both cases MainMenu is told the ad is finished.
        mDialogView.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentData != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(mCurrentData.mWebUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can open the link
                    }
                    prepareToDismiss();
                } else {
                    prepareToDismiss();
                }
                ((MainMenu) getActivity()).onHousingOrSplashClosed();
            }
        });
        mProgressLayout = mDialogView.findViewById(R.id.progressBarLayout);
        mDialogBackgroundDrawable = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.background);

        // The window background starts as the loading drawable and is replaced once the picture
        // arrives.
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDialog.setContentView(mDialogView);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(mDialogBackgroundDrawable);
        }
        adjustView(mDialogView);
        return mDialog;
    }

    /**
     * Starts the download; the dialog shows nothing but the loading panel until this runs.
     * mActivity is set first because the background thread uses it. myLocale must equal an entry's
     * trimmed lang value exactly for that entry to be kept.
     */
    public void loadData(String myLocale, Activity activity) {
        mActivity = activity;
        mImageLoader = new LinkDownloader(myLocale);
        mImageLoader.execute();
    }

    /**
     * Makes the close button SizeUtil.relativeValue(10) in both width and height, and sets the
     * loading label's text and size.
     */
    private void adjustView(View view) {

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.findViewById(R.id.closeButton).getLayoutParams();
        lp.width = SizeUtil.relativeValue(10);
        lp.height = SizeUtil.relativeValue(10);

        TextView txt = view.findViewById(R.id.loadingText);
        txt.setText("Loading please wait...");
        txt.setTextSize(SizeUtil.getTextSize(getActivity().getWindowManager(), 18));
    }

    @Override
    public void onResume() {
        super.onResume();
        mDialogView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("HOUSING__ clicked close button");
                ((MainMenu) getActivity()).onHousingOrSplashClosed();
                prepareToDismiss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        prepareToDismiss();
    }

    /**
     * Fits the picture to 98% of the screen width, keeping the bitmap's height/width ratio, and
     * falls back to the full screen height when the result is too tall. For example, on a 1000×800
     * screen a 500×1000 bitmap has ratio 2: width 980 gives height 1960, which exceeds 800, so the
     * width becomes 0.5×800=400 and the height 800. Without a live activity it dismisses instead.
     */
    private void setUpMainLayoutSize(Bitmap bitmap) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (mActivity != null && getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            SizeUtil.initScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDialogView.findViewById(R.id.mainLayout).getLayoutParams();
            float sw = SizeUtil.screenW();
            float sh = SizeUtil.screenH();
            float aspectRatio = bitmap.getHeight() * 1f / (bitmap.getWidth() * 1f);
            Log.d(TAG, "aspectRatioBitmap = " + aspectRatio);
            final float SIZE_IN_SCREEN = 0.98f;
            float currenWidth = SIZE_IN_SCREEN * sw;
            float currentHeight = currenWidth * aspectRatio;
            if (currentHeight > SizeUtil.screenH()) {
                float aspRev = 1f / aspectRatio;
                currenWidth = aspRev * sh;
                currentHeight = sh;
            }
            lp.width = (int) (currenWidth);
            lp.height = (int) (currentHeight);
        } else {
            dismiss();
        }
    }

    /**
     * Returns the large bitmap, or null when no candidate remains. Network, JSON and number errors
     * cancel the task, so onCancelled runs in place of onPostExecute.
     */
    private class LinkDownloader extends AsyncTask<Void, Void, Bitmap> {
        private HttpURLConnection mConnection;
        private String mLang;

        /**
         * openConnection only prepares the request. setDoOutput(true) makes HttpURLConnection send
         * the written body as a POST. If preparation fails, the dialog closes and MainMenu is
         * notified at once.
         */
        LinkDownloader(String myLocale) {
            mLang = myLocale;
            try {
                mConnection = (HttpURLConnection) new URL(HousingConstants.URL_LINK).openConnection();
                Log.d("URL_URL", HousingConstants.URL_LINK);
                mConnection.setDoOutput(true);
            } catch (IOException e) {
                prepareToDismiss();
                ((MainMenu) getActivity()).onHousingOrSplashClosed();
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            try {
                // The request body is a single table_name field naming the ad table.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put(HousingConstants.TABLE_NAME_TAG, HousingConstants.HOUSING_TABLE_NAME);
                Log.i("JSON__", jsonParam.toString());
                OutputStream os = mConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes());
                os.close();

                StringBuilder jsonResponse = new StringBuilder();
                String response;
                BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                // The reply's lines are joined without separators before JSON parsing.
                while ((response = br.readLine()) != null) {
                    jsonResponse.append(response);
                }
                br.close();
                String json = jsonResponse.toString();
                JSONObject json_object = new JSONObject(json);
                JSONArray jArray = json_object.getJSONArray(HousingConstants.MORE_GAMES_TAG);
                ArrayList<HousingData> dataArray = new ArrayList<HousingData>();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonobject = jArray.getJSONObject(i);
                    String lang = jsonobject.getString(HousingConstants.HOUSING_LANG_TAG).trim();
                    // Keeps entries tagged with this locale or with no_locale. A missing field
                    // throws JSONException and a non-numeric probability throws
                    // NumberFormatException, and either one ends the whole task.
                    if (lang.equals(mLang) || lang.equals("no_locale")) {
                        HousingData housingData = new HousingData();
                        housingData.mSmallImageLink = jsonobject.getString(HousingConstants.PICTURE_LINK_TAG).trim();
                        housingData.mLargeImageLink = jsonobject.getString(HousingConstants.LARGE_PICTURE_LINK_TAG).trim();
                        housingData.mWebUrl = jsonobject.getString(HousingConstants.WEB_URL_LINK_TAG).trim();
                        housingData.mAppName = jsonobject.getString(HousingConstants.APP_NAME_TAG).trim();
                        housingData.mProbability = Integer.parseInt(jsonobject.getString(HousingConstants.PROBABILITY_TAG).trim());
                        dataArray.add(housingData);
                    }
                }

                Log.d(TAG, "MY LOCALE " + mLang);
                // Runs on the background thread and also sets mCurrentData as a side effect.
                HousingData housingData = tryToShowHousingAd(dataArray);

                if (housingData != null) {
                    // An IOException while fetching the large image is not caught here, so it
                    // cancels the task.
                    mConnection = (HttpURLConnection) new URL(housingData.mLargeImageLink).openConnection();
                    InputStream largeStream = mConnection.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(largeStream);
                    largeStream.close();
                    // An icon that cannot be fetched leaves mBitmap null; the large image still shows.
                    try {
                        mConnection = (HttpURLConnection) new URL(housingData.mSmallImageLink).openConnection();
                        InputStream inputStream = mConnection.getInputStream();
                        Bitmap smallBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        housingData.mBitmap = smallBitmap;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return bmp;
                } else {
                    return null;
                }
            } catch (IOException | JSONException | NumberFormatException e) {
                // Cancelling from here makes AsyncTask call onCancelled rather than onPostExecute.
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);

            if (mProgressLayout == null) {
                return;
            }

            mProgressLayout.setVisibility(View.GONE);
            if (bmp == null) {
                prepareToDismiss();
                if (mActivity instanceof MainMenu) {
                    ((MainMenu) getActivity()).onHousingOrSplashClosed();
                }
            }

            if (bmp != null) {
                ((ImageView) mDialogView.findViewById(R.id.mainImage)).setImageBitmap(bmp);
                setUpMainLayoutSize(bmp);
                mDialogBackgroundDrawable = new ColorDrawable(0xff111111);
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setBackgroundDrawable(mDialogBackgroundDrawable);
                }
            }
            mProgressLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mProgressLayout != null) {
                mProgressLayout.setVisibility(View.GONE);
            }
            if (mActivity instanceof MainMenu) {
                ((MainMenu) mActivity).onHousingOrSplashClosed();
            }
        }
    }

    /**
     * Makes a weighted random pick among the apps that are not installed and returns it, or null.
     */
    private HousingData tryToShowHousingAd(ArrayList<HousingData> dataArray) {
        int sumOfProbability = 0;
        int accumulated = 0;
        ArrayList<HousingData> uninstalledApps = new ArrayList<>();
        for (HousingData data : dataArray) {
            // The package name is the web URL text after its first '=', or the whole URL if there
            // is none. A NameNotFoundException marks the app as uninstalled and adds its weight.
            String packageName = data.mWebUrl.substring(data.mWebUrl.indexOf('=') + 1).trim();
            PackageManager pm = mActivity.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                sumOfProbability += data.mProbability;
                Log.d(TAG, "HOUSING_CANDIDATE " + data.mAppName + "  " + data.mProbability);
                uninstalledApps.add(data);
            }
        }
        // An empty list, all apps installed, or weights that add up to zero all lead to null.
        if (sumOfProbability == 0) {
            return null;
        }
        // randValue lies in 0 to sum-1. Candidates, sorted ascending, are walked until the running
        // total exceeds it. With weights 1 and 3, randValue 0 picks the first (a 1 in 4 chance)
        // and 1 to 3 pick the second (3 in 4).
        int randValue = (int) (Math.random() * sumOfProbability);
        Collections.sort(uninstalledApps, new Comparator<HousingData>() {

            @Override
            public int compare(HousingData housingData, HousingData t1) {
                return housingData.mProbability - t1.mProbability;
            }
        });
        for (HousingData data : uninstalledApps) {
            accumulated += data.mProbability;
            if (accumulated > randValue) {
                mCurrentData = data;
                break;
            }
        }
        return mCurrentData;
    }
}
