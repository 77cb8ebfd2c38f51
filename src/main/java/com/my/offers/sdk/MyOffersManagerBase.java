/*
 * Keeps the SDK's shared state (API key, user id, callback type and a weak application context)
 * and drives the background work around it. init sets that state, queues an INIT action for
 * SendService together with any stored events, and starts the service. onResume and checkRewards
 * schedule reward checks on a main-thread Handler. Each check runs RequestCallback, which posts to
 * the rewards endpoint and hands a successful body to the subclass's sendReward.
 * checkImportedTasks turns stored install tasks into COMPLETE actions once their package is
 * installed.
 */
package com.my.offers.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.my.offers.sdk.Models.InstallAppTask;
import com.my.offers.sdk.Utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class MyOffersManagerBase {
    /**
     * Age in milliseconds after which an unfinished install task is dropped: 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, which is 24 hours.
     */
    public static final int EXPIRED_TIME_TASK = 1000 * 60 * 60 * 24;

    static final String ServiceAction = "send_service_start";
    //Config
    static String TAG = "MyOffers";

    //Variables
    private static boolean isDebug;
    private static String apiKey;
    static String userId;

    /**
     * Callback type; init replaces it with the stored preference, which also defaults to 1.
     */
    static int callback = 1;

    /**
     * Holds the application context rather than an activity, so a stored reference does not keep a
     * screen alive; it can still read null.
     */
    static WeakReference<Context> wrContext;

    volatile boolean wasClick = false;
    /**
     * Bound to the main looper, so messages may be sent from any thread. Messages 1 and 2 both
     * start a reward request; they differ only in the delay checkRewards gives them.
     */
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if((msg.what == 1 || msg.what == 2) && MyOffersManager.instance != null)
                new RequestCallback().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    protected MyOffersManagerBase() {
    }

    public static void onResume(Context context) {
        // Refreshed on each resume because the weak reference may have been cleared.
        wrContext = new WeakReference<>(context.getApplicationContext());
        // database work is kept off the main thread
        new Thread(){
            @Override
            public void run() {
                // Install completions are queued before the reward check is scheduled.
                MyOffersManager.instance.checkImportedTasks();
                MyOffersManager.instance.checkRewards();
            }
        }.start();
    }

    public static void onPause(){
        // Cancels pending reward checks so none fire while the host is paused.
        MyOffersManager.instance.handler.removeMessages(1);
        MyOffersManager.instance.handler.removeMessages(2);
    }

    public static void init(Context context, String apiKey, String userId) {
        Log.d(TAG, "init");
        callback = PrefManager.getCallback(context);
        MyOffersManagerBase.apiKey = apiKey;
        MyOffersManagerBase.userId = userId;
        //Сохраним контекст
        wrContext = new WeakReference<>(context.getApplicationContext());

        //проверяем пользователя
        if (userId == null || userId.isEmpty()) {
            // With no user id given, the device's ANDROID_ID is used instead.
            MyOffersManagerBase.userId = android.provider.Settings.Secure.getString(wrContext
                    .get()
                    .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        Map<String, String> params = new HashMap<>();
        // Seconds, not milliseconds: for example 12,345 ms becomes "12".
        params.put("timestamp", System.currentTimeMillis()/1000 + "");
        SendService.addAction(new BaseModel(BaseModel.RequestType.INIT, params));
        if(!SendService.isRun){
            Intent intent = new Intent(ServiceAction);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }

        // Events stored in the database are queued again, and the service is started for them even
        // when it is already running.
        List<BaseModel> actions = new DBHelper(context).getEvents();
        if(actions != null && actions.size() > 0) {
            SendService.addAction(actions);
            Intent intent = new Intent(ServiceAction);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
        MyOffersManager.instance.checkRewards();
    }

    /**
     * The preference is written only while the context is alive, but the in-memory value is always
     * updated.
     */
    protected static synchronized void setCallbackType(int type){
        if(wrContext.get() != null)
            PrefManager.setCallback(wrContext.get(), type);
        callback = type;
    }

    protected void checkRewards(){
        // After a click, two checks are scheduled, at 2 s and 30 s. Otherwise any pending 2 s
        // check is replaced, so repeated calls collapse into one check 2 s after the last call.
        if(wasClick){
            wasClick = false;

            handler.sendEmptyMessageDelayed(1, 2000);
            handler.sendEmptyMessageDelayed(2, 30000);
        }else{
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 2000);
        }
    }

    protected void checkImportedTasks(){
        final Context ctx = wrContext.get();
        // With no live context, nothing is checked and the tasks stay stored.
        if(ctx != null){
            final DBHelper db = new DBHelper(ctx);
            List<InstallAppTask> tasks = db.getTasks();
            boolean needStart = false;
            for (InstallAppTask item :
                    tasks) {
                // An installed package is reported once and its task deleted. A task older than
                // EXPIRED_TIME_TASK is deleted without a report. Any other task is kept for the
                // next check.
                if(Utils.isInstalledApp(ctx, item.packageName)){
                    Map<String, String> params = new HashMap<>();
                    params.put("package_name", item.packageName);
                    SendService.addAction(new BaseModel(BaseModel.RequestType.COMPLETE, params));
                    needStart = true;
                    db.removeTask(item);
                }else if(System.currentTimeMillis() - item.startTimestamp > EXPIRED_TIME_TASK){
                    db.removeTask(item);
                }
            }

            // The service is started only when at least one completion was queued.
            if(needStart && !SendService.isRun){
                Intent intent = new Intent(ServiceAction);
                intent.setPackage(ctx.getPackageName());
                ctx.startService(intent);
            }
        }
    }

    public static boolean isDebug(){
        return isDebug;
    }
    public static void setDebug(Boolean setDebug){
        isDebug = setDebug;
    }
    public static String getApiKey(){
        return apiKey;
    }
    public static String getUserId() {
        return userId;
    }
    /**
     * Returns a raw WeakReference, so callers must cast its referent to Context.
     */
    public static WeakReference getContextRef(){
        return wrContext;
    }

    public static void showOfferWall() {
        if (apiKey != null) {
            if(wrContext != null && wrContext.get() != null){
                Intent intent = new Intent(wrContext.get(), BMOfferWall.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                wrContext.get().startActivity(intent);
            }else {
                Log.e(TAG, "Context is missing");
            }
        } else Log.e(TAG, "Wrong parameter: apiKey");
    }

    class RequestCallback extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn = null;
            String result = null;
            try {
                String device_id = android.provider.Settings.Secure.getString(((Context) getContextRef().get())
                        .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                final URL baseURL = new URL(BuildConfig.BASE_URL + BaseModel.RequestType.REWARDS.getLink());

                conn = (HttpURLConnection) baseURL.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Form-encoded body in UTF-8. A null key or user id makes URLEncoder.encode throw,
                // which the catch below absorbs, so the result stays null.
                String data = "app_key=" + URLEncoder.encode(MyOffersManagerBase.getApiKey(), "UTF-8") +
                        "&device_id=" + URLEncoder.encode(device_id, "UTF-8") +
                        "&user_id=" + URLEncoder.encode(MyOffersManagerBase.getUserId(), "UTF-8");

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                StringBuilder sb = new StringBuilder();
                // A non-200 answer only logs the error body and returns null. A 200 answer returns
                // its lines joined without separators.
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                    // read the output from the server, which an error answer may leave out
                    if (conn.getErrorStream() != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                    }
                    Log.e(TAG, sb.toString());
                }else{
                    // read the output from the server
                    BufferedReader reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    result = sb.toString();
                }
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if(isDebug())
                Log.e(TAG, BaseModel.RequestType.REWARDS.getLink() + " answer: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread; sendReward gets only a non-null body.
            if(s != null)
                sendReward(s);
        }
    }

   /**
    * Receives the raw rewards response text on the main thread.
    */
   abstract void sendReward(String result);
}
