/*
 * Sends one POST request to the SDK's server, or queues it in the local database for later. A
 * model holds a request type, which is the endpoint path, and either a ready form-encoded body or
 * raw extra parameters. On first use, trySend builds the body from the raw parameters through
 * RequestType.getParams, checks connectivity, posts the body and records the reply. save stores
 * the path and body so that DBHelper.getEvents can rebuild the model with the second constructor.
 * A model made from raw parameters gets its body only in trySend, so trySend must run before save.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.my.offers.sdk.Utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class BaseModel {

    /**
     * Endpoint to post to; save also stores it as the event's key.
     */
    private RequestType requestType;
    /**
     * Form-encoded body of key=value pairs joined by '&'. The second constructor sets it for
     * events read back from the database; otherwise trySend fills it once and keeps it, so later
     * retries and save reuse the same text.
     */
    private String requestParams;
    /**
     * Extra pairs appended after the type's fixed fields; read only while requestParams is still
     * null.
     */
    private Map<String, String> rawParams;
    /** The body of a 200 answer, for the callers that read it. */
    String response;

    /**
     * Used for new requests. The body is built on the first trySend rather than here, so a Context
     * is needed only then.
     */
    public BaseModel(RequestType requestType, Map<String, String> rawParams) {
        this.requestType = requestType;
        this.rawParams = rawParams;
    }

    /**
     * Used to replay a stored event: the body is sent exactly as saved and rawParams stays null.
     */
    public BaseModel(RequestType requestType, String requestParams) {
        this.requestType = requestType;
        this.requestParams = requestParams;
    }

    /**
     * Returns true when the request needs no further sending: on HTTP 200 and also on HTTP 400.
     * Returns false when the device is offline (nothing is sent), on any other status, and when an
     * exception is thrown while connecting, writing or reading, because every exception is caught
     * and only printed.
     */
    public boolean trySend(Context context) {
        boolean result = false;
        // Built once: after this the body no longer follows changes to rawParams, the user id or
        // the API key.
        if (requestParams == null) {
            requestParams = requestType.getParams(context, rawParams);
        }
        // The offline check comes after the body is built, so a model saved after an offline
        // attempt still carries its body.
        if (!Utils.isOnline(context)) {
            return result;
        }
        String answer = null;
        HttpURLConnection httpURLConnection = null;
        try {
            if (BuildConfig.DEBUG || MyOffersManager.isDebug()) {
                Log.d(MyOffersManager.TAG, "request: " + BuildConfig.BASE_URL + requestType.getLink() + ", Params: " + requestParams);
            }
            URL url = new URL(BuildConfig.BASE_URL + requestType.getLink());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Timeouts in milliseconds: 10 s to wait for data, 15 s to connect.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            // Opening the output stream starts the request; the body is written as UTF-8 text and
            // no content type is set here.
            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(requestParams);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            StringBuilder stringBuilder = new StringBuilder();
            // answer is only used for the log, e.g. 'code: 200, text: {...}'; getResponseCode
            // waits until the server replies.
            answer = "code: " + httpURLConnection.getResponseCode() + ", text: ";
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line before
                // it is stored in response.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                bufferedReader.close();
                answer += stringBuilder.toString();
                // Set only on 200, so after a failed call response keeps what an earlier call on
                // this model stored, or null.
                response = stringBuilder.toString();

                result = true;
            } else {
                // an error answer may come without a body
                if (httpURLConnection.getErrorStream() != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    bufferedReader.close();
                }
                // For a status such as 500, the logged text becomes 'code: 500, text: ' followed
                // by the error body, if there is one.
                answer += stringBuilder.toString();
                Log.e(MyOffersManager.TAG, answer);
                // A rejected request is treated as handled so it is not retried
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    result = true;
                }
            }
            httpURLConnection.connect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after any caught exception, so the connection is released
            // either way.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // answer is still null here if the exception came before the status was read, and the log
        // then shows 'null'.
        if (BuildConfig.DEBUG || MyOffersManager.isDebug()) {
            Log.d(MyOffersManager.TAG, requestType.getLink() + " answer: " + answer);
        }
        return result;
    }

    /**
     * Writes the path and current body to the events table through the caller's open database,
     * which is not closed here; if the body was never built, the params column gets null.
     */
    public void save(SQLiteDatabase locDb) {
        DBHelper.saveEvent(locDb, requestType.getLink(), requestParams);
    }

    /**
     * Each constant maps to a server path, and getParams picks the fixed fields sent for that
     * path.
     */
    public enum RequestType {
        INIT("/init"),
        OFFERWALL("/get-offers"),
        REWARDS("/get-reward"),
        COMPLETE("/offer/complete"),
        DISABLE("/offer/disable"),
        INSTALL("/track");

        String link;

        RequestType(String link) {
            this.link = link;
        }

        public String getLink() {
            return link;
        }

        /**
         * Linear search by exact path: '/track' gives INSTALL. An unknown path gives null, which
         * DBHelper.getEvents passes into the model as is.
         */
        public static RequestType getRequestTypeBylink(String link) {
            for (RequestType type : RequestType.values()) {
                if (type.getLink().equals(link))
                    return type;
            }
            return null;
        }

        /**
         * Dispatches by comparing this constant's path to each known path; each of the six
         * constants has a branch. Example for REWARDS with user id 'u1' and rawParams {offer=7}:
         * 'app_key=...&device_id=...&user_id=u1&offer=7'.
         */
        public String getParams(Context context, Map<String, String> rawParams) {
            String result = null;
            if (INIT.getLink().equals(link)) {
                result = getInitParams(context, rawParams);
            } else if (OFFERWALL.getLink().equals(link)) {
                result = getOfferwallParams(context, rawParams);
            } else if (REWARDS.getLink().equals(link)) {
                result = getRewardsParams(context, rawParams);
            } else if (INSTALL.getLink().equals(link)) {
                result = getInstallParams(context, rawParams);
            } else if (COMPLETE.getLink().equals(link)) {
                result = getCompleteParams(context, rawParams);
            } else if (DISABLE.getLink().equals(link)) {
                result = getDisableParams(context, rawParams);
            }
            if (BuildConfig.DEBUG || MyOffersManager.isDebug())
                Log.d(MyOffersManager.TAG, "PARAMS: " + result);
            return result;
        }

        /**
         * Builds the longest body, used for INIT. Each field has its own try, so a failure in one
         * field, such as a null value passed to URLEncoder.encode, drops only that field and the
         * later fields are still appended. Values are URL-encoded, so spaces become '+': a model
         * named 'Pixel 7' is sent as device_model=Pixel+7.
         */
        private String getInitParams(Context context, Map<String, String> rawParams) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                stringBuilder.append("app_key=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stringBuilder.append("&package_name=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Each of the six builders sends this same ANDROID_ID setting as device_id.
                String deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                stringBuilder.append("&device_id=" + URLEncoder.encode(deviceId, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stringBuilder.append("&device_type=" + URLEncoder.encode("3", "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stringBuilder.append("&platform=" + URLEncoder.encode("1", "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Omitted entirely when no user id is set.
                if (MyOffersManager.getUserId() != null) {
                    stringBuilder.append("&user_id=" + URLEncoder.encode(MyOffersManager.getUserId(), "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stringBuilder.append("&device_manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stringBuilder.append("&device_model=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // No separator is added: release '13' is sent as 'Android13'.
                stringBuilder.append("&device_os=" + URLEncoder.encode("Android" + Build.VERSION.RELEASE, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stringBuilder.append("&sdk_version=" + URLEncoder.encode(BuildConfig.SDK_VERSION, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Flag 0 asks for no extra package data, and only versionName is used; if it is
                // null, encoding fails and app_version is left out.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                stringBuilder.append("&app_version=" + URLEncoder.encode(pInfo.versionName, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Caller pairs come last, in the map's iteration order. Only values are encoded,
                // so keys must already be URL-safe, and a key equal to a fixed field is sent
                // twice.
                if (rawParams != null && !rawParams.isEmpty()) {
                    for (String key : rawParams.keySet()) {
                        stringBuilder.append("&" + key + "=" + URLEncoder.encode(rawParams.get(key), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        /**
         * Body for OFFERWALL: app_key, device_id, package_name and, if set, user_id, then the
         * caller pairs. Unlike INIT, the pair loop sits in the outer try, so an encoding exception
         * there stops further pairs but the text built so far is still returned.
         */
        private String getOfferwallParams(Context context, Map<String, String> rawParams) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                try {
                    stringBuilder.append("app_key=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    stringBuilder.append("&device_id=" + URLEncoder.encode(deviceId, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    stringBuilder.append("&package_name=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (MyOffersManager.getUserId() != null) {
                        stringBuilder.append("&user_id=" + URLEncoder.encode(MyOffersManager.getUserId(), "UTF-8"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rawParams != null && !rawParams.isEmpty()) {
                    for (String key : rawParams.keySet()) {
                        stringBuilder.append("&" + key + "=" + URLEncoder.encode(rawParams.get(key), "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        /**
         * Same fields as the offerwall body, without package_name.
         */
        private String getRewardsParams(Context context, Map<String, String> rawParams) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                try {
                    stringBuilder.append("app_key=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    stringBuilder.append("&device_id=" + URLEncoder.encode(deviceId, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (MyOffersManager.getUserId() != null) {
                        stringBuilder.append("&user_id=" + URLEncoder.encode(MyOffersManager.getUserId(), "UTF-8"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rawParams != null && !rawParams.isEmpty()) {
                    for (String key : rawParams.keySet()) {
                        stringBuilder.append("&" + key + "=" + URLEncoder.encode(rawParams.get(key), "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        /**
         * INSTALL sends no app_key: it starts with package_name, then device_id, then the caller
         * pairs.
         */
        private String getInstallParams(Context context, Map<String, String> rawParams) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                try {
                    stringBuilder.append("package_name=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    stringBuilder.append("&device_id=" + URLEncoder.encode(deviceId, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rawParams != null && !rawParams.isEmpty()) {
                    for (String key : rawParams.keySet()) {
                        stringBuilder.append("&" + key + "=" + URLEncoder.encode(rawParams.get(key), "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        /**
         * COMPLETE sends only device_id plus the caller pairs, with no app_key or package name.
         */
        private String getCompleteParams(Context context, Map<String, String> rawParams) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                try {
                    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    stringBuilder.append("device_id=" + URLEncoder.encode(deviceId, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rawParams != null && !rawParams.isEmpty()) {
                    for (String key : rawParams.keySet()) {
                        stringBuilder.append("&" + key + "=" + URLEncoder.encode(rawParams.get(key), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        /**
         * DISABLE sends app_key and device_id, then the caller pairs.
         */
        private String getDisableParams(Context context, Map<String, String> rawParams) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                try {
                    stringBuilder.append("app_key=" + URLEncoder.encode(MyOffersManager.getApiKey(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    stringBuilder.append("&device_id=" + URLEncoder.encode(deviceId, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rawParams != null && !rawParams.isEmpty()) {
                    for (String key : rawParams.keySet()) {
                        stringBuilder.append("&" + key + "=" + URLEncoder.encode(rawParams.get(key), "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return stringBuilder.toString();
        }
    }
}
