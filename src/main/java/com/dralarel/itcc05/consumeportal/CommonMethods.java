/*
 * Static helpers the screens share: a connectivity check, a private preferences file holding the
 * last consumer the gateway answered, a date string, JPEG-to-base64 encoding and a background POST
 * of a meter photo. saveConsumer fills the file and the getters read it back by key, so every
 * getter returns "" until a consumer has been saved. A photo goes through convertBitmapToBase64
 * first, and that string is handed to UploadImageTask as its second parameter, with the file name
 * first.
 */
package com.dralarel.itcc05.consumeportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.dralarel.itcc05.consumeportal.webservice.RetrofitClientInstance;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

public class CommonMethods {
    /**
     * One file serves the writer and every reader; its keys are whatever names the gateway's JSON
     * used, so a getter finds a value only if its key string matches that name exactly.
     */
    private static final String PREFS_NAME = "fetched_consumer";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network at all getActiveNetworkInfo gives null, which counts as offline here, as
        // does a network that exists but is not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // Keeps the consumer that the gateway answered, under the gateway's own keys.
    public static void saveConsumer(Context context, JSONObject consumer) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Every value is stored as a string through optString, so numbers come back as their text;
        // the editor never clears the file, so keys absent from this object keep what an earlier
        // consumer left.
        for (Iterator<String> keys = consumer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, consumer.optString(key));
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after already sees the new values.
        editor.apply();
    }

    /**
     * A key never saved gives "" rather than null, so callers can compare or concatenate without a
     * null check.
     */
    private static String get(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getCA(Context context) { return get(context, "VKONTO"); }
    public static String getInsatalltion(Context context) { return get(context, "ANLAGE"); }
    public static String getMeterNo(Context context) { return get(context, "MTR_NO"); }
    public static String getEQUNR(Context context) { return get(context, "EQUNR"); }
    public static String getMAKE(Context context) { return get(context, "MAKE"); }
    public static String getNAME(Context context) { return get(context, "NAME"); }
    public static String getMOB(Context context) { return get(context, "MOB"); }
    public static String getWMOB(Context context) { return get(context, "WMOB"); }
    public static String getREGISTER(Context context) { return get(context, "REGISTER"); }
    public static String getPREVKWH(Context context) { return get(context, "PREVKWH"); }
    public static String getPREVKVAH(Context context) { return get(context, "PREVKVAH"); }
    public static String getPREVDATE(Context context) { return get(context, "PREVDATE"); }
    public static String getSANLOAD_KW(Context context) { return get(context, "SANLOAD_KW"); }
    public static String getSANLOAD_KVA(Context context) { return get(context, "SANLOAD_KVA"); }
    public static String getWAPOTSTAT(Context context) { return get(context, "WAPOTSTAT"); }
    public static String getPB(Context context) { return get(context, "PB"); }
    public static String getEMAIL(Context context) { return get(context, "EMAIL"); }

    /**
     * Day, month and four-digit year with no separators, eight digits in all, from the device
     * clock and time zone; the test builds the expected photo file name from this, so it must stay
     * in step with how uploads are named.
     */
    public static String getDateFolder() {
        return new SimpleDateFormat("ddMMyyyy").format(Calendar.getInstance().getTime());
    }

    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; NO_WRAP keeps the base64 on one line, with no newlines inside the
        // JSON string it goes into.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // Posts the meter photo (file name, base64 image) to the photo upload of the meter-reading service.
    public static class UploadImageTask extends AsyncTask<String, Void, Integer> {
        public UploadImageTask(Context context) {
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject();
                // params[0] is the file name and params[1] the base64 image; called with fewer
                // than two, the index error is caught below and the result is -1.
                body.put("FileName", params[0]);
                body.put("Image", params[1]);
                byte[] buffer = body.toString().getBytes(StandardCharsets.UTF_8);

                // BASE_URL ends with "/", so plain appending yields a path on the same host as the
                // Retrofit calls.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(RetrofitClientInstance.BASE_URL + "UploadImage").openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Must be set before getOutputStream, which is what lets the request carry a body.
                urlConnection.setDoOutput(true);
                OutputStream outStream = urlConnection.getOutputStream();
                outStream.write(buffer);
                outStream.close();
                // getResponseCode sends the request and blocks until the status line arrives; that
                // HTTP status becomes the task's result.
                return urlConnection.getResponseCode();
            } catch (Exception e) {
                // Any failure, from building the JSON through connecting or writing, is logged and
                // turned into -1, a value no HTTP status takes.
                Log.e("UploadImageTask", "Upload failed", e);
                return -1;
            }
        }
    }
}
