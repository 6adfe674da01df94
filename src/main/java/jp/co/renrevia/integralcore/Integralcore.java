/*
 * Collects device and app details and sends them as GET query strings to a measurement endpoint.
 * It also fetches questionnaire data from, or posts it to, a second endpoint, with the network
 * work done in AsyncTask background tasks. Every public entry point first calls doInit, which
 * reads settings once from the integralcore.json asset into static fields that later requests
 * read. Measurement DTOs pass through a bounded shared queue and leave it only after a successful
 * send. Questionnaire calls build a QuestionnaireDto, let the caller's function adjust it, run one
 * HTTP exchange with retries and hand the result to the caller's callback, while device
 * identifiers and a server-issued checksum persist as one-line files under the app's files
 * directory.
 */
package jp.co.renrevia.integralcore;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.renrevia.integralcore.dtos.IntegralcoreMeasureDto;
import jp.co.renrevia.integralcore.dtos.QuestionnaireDto;
import jp.co.renrevia.integralcore.enums.DEVICE_TYPE;
import jp.co.renrevia.integralcore.enums.OS_TYPE;
import jp.co.renrevia.integralcore.enums.REQUEST_TYPE;
import jp.co.renrevia.integralcore.interfaces.IntegralcoreFunction;
import jp.co.renrevia.integralcore.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Integralcore {
    private static String TAG = "integralcore";
    /**
     * Name of the asset that doInit reads; if the asset is missing, doInit returns false, so no
     * task is started by any send or questionnaire call.
     */
    private static String CONFIG = "integralcore.json";
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection takes them, and are applied anew to
     * every attempt of every request; doInit can replace them from connect-timeout and
     * read-timeout.
     */
    private static int connectTimeout = 1000;
    private static int readTimeout = 1000;
    /**
     * Total number of attempts per request, not extra retries: each loop counts from 0 to
     * retryCount - 1, so the default 3 means one try plus two retries, and 0 would make no request
     * at all and leave a measure entry queued.
     */
    private static int retryCount = 3;
    /**
     * Capacity of the measure queue: a new DTO is offered only while fewer than this many are
     * pending, so with the default 10 and ten unsent entries an eleventh measurement is dropped.
     */
    private static int queueLength = 10;
    /**
     * Defaults for the two endpoints, each replaced by doInit from measure-url or dmgr-url. The
     * measure URL is copied into each DTO when it is built, while questionnaire requests read
     * dmgrUrl directly when they run.
     */
    private static String measureUrl = "https://measure.analytics.example/measure";
    private static String dmgrUrl = "https://measure.analytics.example/dmgr";
    /**
     * Required setting with no default: doInit fails until the config supplies site-hash, and the
     * value goes out as siteHash on measurements and as ish on questionnaire requests.
     */
    private static String siteHash = null;
    /**
     * Gates publishLog and is copied into every measurement; it stays false until doInit reads the
     * debug key, so the config text logged before that point is only printed once debug is already
     * on.
     */
    private static boolean isDebug = false;
    /**
     * Sent as integralcoreSdkVersion with measurements, checksum lookups and questionnaire
     * requests alike.
     */
    private static final String SDK_VERSION = "1.3.0.1";
    /**
     * Set only at the end of a doInit that found a site hash; both background tasks return at once
     * while it is false.
     */
    private static boolean initialized = false;

    private static LocationManager locationManager = null;
    private static Location location = null;
    /**
     * Shared by every measurement task; ConcurrentLinkedQueue makes each offer, peek and poll
     * thread-safe on its own, and access relies on its FIFO order by always working on the head.
     */
    private static Queue<IntegralcoreMeasureDto> queue = new ConcurrentLinkedQueue<>();

    /**
     * Both files live in an integralcore directory under Context.getFilesDir and hold one line
     * with no trailing newline.
     */
    private static final String uuidFileName = "uuid.txt";
    private static final String dmgrCheckSumFileName = "dmgrCheckSum.txt";

    /**
     * コストラクタ
     */
    private Integralcore() {
    }

    /**
     * 初期化メソッド
     *
     * @param context コンテキスト
     */
    public synchronized static boolean doInit(Context context) {
        // Later calls return at once without rereading the asset, so a changed config takes effect
        // only once the static fields start over in a new process.
        if (initialized) {
            return true;
        }
        // A null context cannot reach the assets; returning false makes the calling send or
        // questionnaire method stop before it starts a task.
        if (context == null) {
            return false;
        }
        AssetManager assets = context.getResources().getAssets();

        InputStream configInputStream = null;
        InputStreamReader configInputStreamReader = null;
        BufferedReader configBufferedReader = null;
        try {
            // Lines are joined without separators; JSON treats line breaks between tokens as
            // whitespace, so parsing is unaffected.
            configInputStream = assets.open(CONFIG);
            configInputStreamReader = new InputStreamReader(configInputStream);
            configBufferedReader = new BufferedReader(configInputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = configBufferedReader.readLine()) != null) {
                sb.append(line);
            }
            publishLog("json = ", sb.toString());
            JSONObject json = new JSONObject(sb.toString());

            // Every key is optional. The local shadows the static field of the same name, hence
            // the Integralcore. qualifier, and a null result leaves the default or an earlier
            // value in place. Because fields are assigned one by one, a failure later in the block
            // keeps the keys already applied while initialized stays false.
            String measureUrl = JsonUtil.readJsonNodeAsString(json, "measure-url");
            if (measureUrl != null) {
                Integralcore.measureUrl = measureUrl;
            }

            String siteHash = JsonUtil.readJsonNodeAsString(json, "site-hash");
            if (siteHash != null) {
                Integralcore.siteHash = siteHash;
            }

            Boolean isDebug = JsonUtil.readJsonNodeAsBoolean(json, "debug");
            if (isDebug != null) {
                Integralcore.isDebug = isDebug;
            }

            Integer connectTimeout = JsonUtil.readJsonNodeAsInteger(json, "connect-timeout");
            if (connectTimeout != null) {
                Integralcore.connectTimeout = connectTimeout;
            }

            Integer readTimeout = JsonUtil.readJsonNodeAsInteger(json, "read-timeout");
            if (readTimeout != null) {
                Integralcore.readTimeout = readTimeout;
            }

            Integer retryCount = JsonUtil.readJsonNodeAsInteger(json, "retry-count");
            if (retryCount != null) {
                Integralcore.retryCount = retryCount;
            }

            Integer queueLength = JsonUtil.readJsonNodeAsInteger(json, "queue-length");
            if (queueLength != null) {
                Integralcore.queueLength = queueLength;
            }

            String dmgrUrl = JsonUtil.readJsonNodeAsString(json, "dmgr-url");
            if (dmgrUrl != null) {
                Integralcore.dmgrUrl = dmgrUrl;
            }

        } catch (IOException e) {
            publishLog("Config file is not found. e = ", e.getMessage());
            return false;
        } catch (JSONException e) {
            publishLog("Config file is unparsable. e = ", e.getMessage());
            return false;
        } catch (Exception e) {
            publishLog("Unexpected error. e = ", e.getMessage());
            return false;
        } finally {
            // Each close is tried on its own and its error ignored, so one failing close does not
            // skip the others and never changes the method's result.
            if (configInputStream != null) {
                try {
                    configInputStream.close();
                } catch (Exception e) {
                }
            }
            if (configInputStreamReader != null) {
                try {
                    configInputStreamReader.close();
                } catch (Exception e) {
                }
            }
            if (configBufferedReader != null) {
                try {
                    configBufferedReader.close();
                } catch (Exception e) {
                }
            }
        }

        // Checked after the asset is closed: a config that parses but lacks site-hash still fails,
        // and since initialized stays false the next call reads the asset again.
        if (Integralcore.siteHash == null) {
            publishLog("site-hash is null.");
            return false;
        }

        // These read the static fields, the shadowing locals being out of scope, so the log shows
        // the values now in force, defaults included.
        publishLog("measureUrl = ", measureUrl);
        publishLog("siteHash = ", siteHash);
        publishLog("debug = ", Boolean.toString(isDebug));
        publishLog("connectTimeout = ", Integer.toString(connectTimeout));
        publishLog("readTimeout = ", Integer.toString(readTimeout));
        publishLog("retryCount = ", Integer.toString(retryCount));
        publishLog("queueLength = ", Integer.toString(queueLength));
        publishLog("dmgrUrl = ", dmgrUrl);

        initialized = true;

        return true;
    }

    /**
     * 計測処理を実行します。
     *
     * @param context コンテキスト
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void send(Context context) {
        // Sends a measurement with neither a customising function nor a response callback.
        send(context, null, null);
    }

    /**
     * 計測処理を実行します。
     *
     * @param context  コンテキスト
     * @param function　呼び出し元固有の計測情報を設定する関数
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void send(Context context, IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto> function) {
        // Without a callback, isSdkCallback stays false and the response body is only logged.
        send(context, function, null);
    }

    /**
     * 計測処理を実行します。
     *
     * @param context  コンテキスト
     * @param function　呼び出し元固有の計測情報を設定する関数
     * @param callback SDKの呼出し元で指定されたコールバックメソッド
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void send(Context context, IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto> function, IntegralcoreFunction<Object, Object> callback) {
        publishLog("Integralcore");

        // Init runs on the calling thread and may open the asset, so the first send does that file
        // work before the task is queued; a failed init queues nothing.
        boolean initialized = doInit(context);
        if (!initialized) {
            publishLog("Initialization error.");
            return;
        }

        // Argument order matters: doInBackground reads the context at index 0, the function at 1
        // and the callback at 2.
        new IntegralcoreAsyncTask().execute(context, function, callback);
    }


    /**
     * ログを出力します。
     *
     * @param msgs ログメッセージ
     */
    private static void publishLog(String... msgs) {
        // The parts are joined only when debug is on, so callers pass pieces as separate arguments
        // and pay no string-building cost otherwise.
        if (!isDebug) {
            return;
        }
        StringBuilder msgSb = new StringBuilder();
        for (String msg : msgs) {
            msgSb.append(msg);
        }
        Log.d(TAG, msgSb.toString());
    }

    /**
     * 計測パラメーターをIntegralcoreに送信します
     */
    private static class IntegralcoreAsyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Builds one measurement DTO from the context, lets the caller's function adjust it, adds
         * it to the shared queue if there is room and then flushes the queue. The context must be
         * non-null, since getPackageName and the system services are read from it without checks.
         */
        @Override
        @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
        protected Object doInBackground(Object... args) {
            if (!initialized) {
                return null;
            }
            Context context = (Context) args[0];

            IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto> function = null;
            IntegralcoreFunction<Object, Object> callback = null;

            // Only the raw IntegralcoreFunction type is checked; its type arguments are not, so a
            // function written for other types fails only once apply runs.
            if (args.length > 1 && args[1] != null && args[1] instanceof IntegralcoreFunction) {
                function = (IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto>) args[1];
            }
            if (args.length > 2 && args[2] != null && args[2] instanceof IntegralcoreFunction) {
                callback = (IntegralcoreFunction<Object, Object>) args[2];
            }
            publishLog("context = ", context != null ? context.toString() : "null");
            publishLog("function = ", function != null ? function.toString() : "null");
            publishLog("callback = ", callback != null ? callback.toString() : "null");

            //---------------------------------------------
            // IntegralcoreMeasureDtoに計測情報を設定していく。
            //---------------------------------------------
            IntegralcoreMeasureDto integralcoreMeasureDto = new IntegralcoreMeasureDto();
            // Config values are copied into the DTO when it is built, so a queued entry keeps the
            // endpoint that was in force at that moment even if it is sent by a later task.
            integralcoreMeasureDto.measureUrl = measureUrl;
            integralcoreMeasureDto.isDebug = isDebug;
            integralcoreMeasureDto.siteHash = siteHash;
            integralcoreMeasureDto.integralcoreSdkVersion = SDK_VERSION;
            integralcoreMeasureDto.requestType = REQUEST_TYPE.MEASURE.value;

            //---------------------------------------------
            // IUID設定
            //---------------------------------------------
            String iuid = supplyIuid(context);
            // iuid is the advertising ID when ad tracking is not limited, otherwise the same
            // stored UUID that the uuid field below receives.
            integralcoreMeasureDto.iuid = iuid;

            //---------------------------------------------
            // UUID設定
            //---------------------------------------------
            String uuid = supplyUuid(context);
            integralcoreMeasureDto.uuid = uuid;

            //---------------------------------------------
            //packageName設定
            //---------------------------------------------
            String packageName = context.getPackageName();
            if (packageName != null) {
                integralcoreMeasureDto.packageName = packageName;
            }

            //---------------------------------------------
            //Android SDKバージョン設定
            //---------------------------------------------
            int sdk = Build.VERSION.SDK_INT;
            integralcoreMeasureDto.sdk = sdk;

            //---------------------------------------------
            //デバイスタイプ設定
            //---------------------------------------------
            integralcoreMeasureDto.deviceType = DEVICE_TYPE.SP.value;

            //---------------------------------------------
            //OSタイプ設定
            //---------------------------------------------
            integralcoreMeasureDto.osType = OS_TYPE.ANDROID.value;

            //---------------------------------------------
            //言語設定
            //---------------------------------------------
            String language = context.getResources().getConfiguration().locale.getDisplayLanguage();
            // getDisplayLanguage returns the language name written in the default locale, not a
            // code such as ja.
            integralcoreMeasureDto.language = language;

            //---------------------------------------------
            //画面サイズ設定
            //---------------------------------------------
            WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Width and height are in pixels from the default display's metrics, captured for the
            // moment of this send.
            Display disp = winMan.getDefaultDisplay();
            DisplayMetrics dispMet = new DisplayMetrics();
            disp.getMetrics(dispMet);
            integralcoreMeasureDto.width = dispMet.widthPixels;
            integralcoreMeasureDto.height = dispMet.heightPixels;

            //---------------------------------------------
            //URL設定
            //---------------------------------------------
            try {
                // getPackageInfo only confirms the app's own package is known; if it throws,
                // pageIdentify and url stay unset. Otherwise both take the context's class simple
                // name, for example MainActivity for that activity's context.
                PackageManager packageManager = context.getPackageManager();
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                integralcoreMeasureDto.pageIdentify = context.getClass().getSimpleName();
                integralcoreMeasureDto.url = context.getClass().getSimpleName();
            } catch (Exception e) {
                publishLog("Unknown Package Error e = ", e.getMessage());
            }

            //---------------------------------------------
            // Wi-Fi接続確認
            //---------------------------------------------
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, or one that is not connected, isWifiConntected keeps
            // whatever default the DTO has; otherwise it is true only for TYPE_WIFI.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                integralcoreMeasureDto.isWifiConntected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }

            // Referrer and caller details exist only for an Activity context; an application or
            // service context skips them.
            if (context instanceof Activity) {
                Intent intent = ((Activity) context).getIntent();
                Uri ref = intent.getData();
                if (ref != null) {
                    try {
                        // The launching intent's data URI is URL-encoded here because access
                        // appends values without encoding, so characters such as ? and & in the
                        // URI would otherwise split the query.
                        integralcoreMeasureDto.ref = URLEncoder.encode(ref.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        publishLog("Encode Error = ", e.getMessage());
                    }
                }

                // getCallingActivity is non-null only when the activity was started for a result,
                // so a plain launch leaves both calling fields unset.
                ComponentName callingComponent = ((Activity) context).getCallingActivity();
                if (callingComponent != null) {
                    String callingPackageName = callingComponent.getPackageName();
                    String callingClassName = callingComponent.getClassName();
                    if (callingPackageName != null) {
                        integralcoreMeasureDto.callingPackageName = callingPackageName;
                    }
                    if (callingClassName != null) {
                        integralcoreMeasureDto.callingClassName = callingClassName;
                    }
                }
            }

            // SDKコールバックフラグの初期化
            integralcoreMeasureDto.isSdkCallback = false;

            //---------------------------------------------
            // コールバック設定
            //---------------------------------------------
            if (callback != null) {
                // Set before the function runs, so a function can still clear isSdkCallback or
                // replace the callback.
                integralcoreMeasureDto.isSdkCallback = true;
                integralcoreMeasureDto.callback = callback;
            }

            //---------------------------------------------
            //計測情報をfunctionを使って更新する
            //---------------------------------------------
            if (function != null) {
                // The function's return value replaces the DTO and is what gets queued;
                // ConcurrentLinkedQueue rejects null, so the function must return a DTO.
                integralcoreMeasureDto = function.apply(integralcoreMeasureDto);
            }

            //---------------------------------------------
            //更新した計測情報をキューに送る。
            //---------------------------------------------
            if (queue.size() < queueLength) {
                queue.offer(integralcoreMeasureDto);
                publishLog("queue.size() = ", Integer.toString(queue.size()));
            }

            //---------------------------------------------
            //更新した計測情報をIntegralcoreへ送信する。
            //---------------------------------------------
            synchronized (queue) {
                Integralcore.access();
            }

            // Any entries still counted here failed all their attempts and wait for the flush of
            // the next send.
            publishLog("queue.size() = ", Integer.toString(queue.size()));
            return null;
        }
    }

    /**
     * Callers hold the queue's lock, not the class lock that doInit takes, so that tasks finishing
     * on different threads never send or poll the same head entry twice, and a send on the main
     * thread never waits for these network attempts. An entry leaves the queue only after a 200
     * response and a full read of the body.
     */
    private static void access() {
        if (queue == null || queue.isEmpty()) {
            return;
        }
        // loop is fixed from the size at entry, so entries added meanwhile wait for a later flush.
        // A head that fails every attempt is not removed and is peeked again on the next pass:
        // with 3 entries, a retryCount of 3 and no network, the head is tried 9 times and the
        // other two not at all.
        for (int i = 0, loop = queue.size(); i < loop; i++) {
            IntegralcoreMeasureDto integralcoreMeasureDto = queue.peek();
            if (integralcoreMeasureDto == null) {
                break;
            }

            // An entry whose function cleared measureUrl can never be sent, so it is polled at
            // once rather than left at the head where every pass would find it again.
            if (integralcoreMeasureDto.measureUrl == null) {
                publishLog("Measure Url is invalid.");
                queue.poll();
                continue;
            }
            //---------------------------------------------
            //メジャーURLにパラメーターをセット
            //---------------------------------------------
            StringBuilder requestUrlSb = new StringBuilder();
            // Values are appended with toString and no encoding; only ref was encoded earlier. A
            // null field still yields an empty pair such as language=, so every field name reaches
            // the server.
            requestUrlSb.append(integralcoreMeasureDto.measureUrl);
            requestUrlSb.append("?");
            int counter = 0;
            // getDeclaredFields has no guaranteed order, so parameter order in the URL can differ
            // between runtimes; setAccessible lets non-public fields be read and sent too.
            for (Field field : integralcoreMeasureDto.getClass().getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    // measureUrl is the request's base and callback is not data, so both are left
                    // out; continue also skips counter++, which keeps the first emitted pair free
                    // of a leading &.
                    if ("measureUrl".equals(field.getName()) || "callback".equals(field.getName())) {
                        continue;
                    }
                    if (counter > 0) {
                        requestUrlSb.append("&");
                    }
                    requestUrlSb.append(field.getName());
                    requestUrlSb.append("=");
                    if (field.get(integralcoreMeasureDto) != null) {
                        requestUrlSb.append(field.get(integralcoreMeasureDto));
                    }
                } catch (Exception e) {
                    publishLog("Query Error. e = ", e.getMessage());
                }
                counter++;
            }

            //---------------------------------------------
            //Integralcore にデータ送信
            //送信に失敗したらretryCount回まで再送信する。
            //---------------------------------------------
            for (int j = 0; j < retryCount; j++) {
                if (j > 0) {
                    publishLog("retry = ", Integer.toString(j));
                }
                try {
                    // The URL is rebuilt from the same text on every attempt, so a retry sends
                    // exactly the same parameters.
                    URL url = new URL(requestUrlSb.toString());
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setReadTimeout(readTimeout);
                    con.setConnectTimeout(connectTimeout);
                    //---------------------------------------------
                    //Integralcoreへの送信
                    //---------------------------------------------
                    publishLog("request = ", requestUrlSb.toString());

                    StringBuilder responseSb = new StringBuilder();
                    InputStream inputStream = null;
                    InputStreamReader inputStreamReader = null;
                    BufferedReader bufferedReader = null;
                    try {
                        // getInputStream performs the GET; HttpURLConnection throws for error
                        // statuses such as 404, which lands in the outer catch and counts as a
                        // failed attempt.
                        inputStream = con.getInputStream();
                        // A success code other than 200, such as 204, also uses up an attempt;
                        // continue runs the finally first, so the stream is closed and the entry
                        // stays queued.
                        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            continue;
                        }
                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            responseSb.append(line);
                        }

                        // コールバック関数を実行する
                        if (integralcoreMeasureDto.callback != null &&
                                integralcoreMeasureDto.isSdkCallback != null &&
                                integralcoreMeasureDto.isSdkCallback) {
                            // The callback gets the raw response body on this background thread.
                            // An exception it throws skips the poll below and is caught as a
                            // failed attempt, so the same request is sent again.
                            integralcoreMeasureDto.callback.apply(responseSb.toString());
                        }

                        // キューに送った情報は削除しておく
                        queue.poll();

                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        publishLog("response = ", responseSb.toString());
                    }
                    // Reached only after a 200 and a poll; breaking ends the attempts for this
                    // entry so the next pass peeks the new head.
                    break;
                } catch (Exception e) {
                    publishLog("error = ", e.getMessage());
                }
            }
        }
    }

    @RequiresPermission(allOf = Manifest.permission.ACCESS_FINE_LOCATION)
    private void setupCoordinate(Context context) {
        if (locationManager != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            publishLog("ACCESS_FINE_LOCATION is not permitted");
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            publishLog("locationManager.isProviderEnabled = false");
            return;
        }
        locationManager.getProvider(LocationManager.GPS_PROVIDER);

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Integralcore.location = location;

                String msg = "Lat=" + location.getLatitude() + "\nLng=" + location.getLongitude();
                Log.d("GPS", msg);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

    }

    /**
     * 設問データを取得します。
     *
     * @param context  コンテキスト
     * @param callback SDKの呼出し元コールバック
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void fetchQuestionnaireDto(Context context, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback) {
        fetchQuestionnaireDto(context, null, callback, null);
    }

    /**
     * 設問データを取得します。
     *
     * @param context          コンテキスト
     * @param callback         SDKの呼出し元コールバック
     * @param partnerCookieId  呼出し元のユーザーID（会員ID等）
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void fetchQuestionnaireDto(Context context, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback, String partnerCookieId) {
        fetchQuestionnaireDto(context, null, callback, partnerCookieId);
    }

    /**
     * 設問データを取得します。
     *
     * @param context          コンテキスト
     * @param function         呼出し元から渡された関数（カスタム処理）
     * @param callback         SDKの呼出し元コールバック
     * @param partnerCookieId  呼出し元のユーザーID（会員ID等）
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void fetchQuestionnaireDto(Context context, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback, String partnerCookieId) {
        // Init runs before any task is created, so a failed init means the callback is never
        // called and the caller learns of it only through the debug log.
        boolean initialized = doInit(context);
        if (!initialized) {
            publishLog("Initialization error.");
            return;
        }

        // Index 1 is null here, which makes the task fetch; sendQuestionnaireDto passes its DTO in
        // that slot instead.
        new IntegralcoreQuestionnaireAsyncTask().execute(context, null, function, callback, partnerCookieId);
    }

    /**
     * 設問データを送信します。
     *
     * @param context           コンテキスト
     * @param questionnaireDto  設問情報
     * @param callback          SDKの呼出し元コールバック
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void sendQuestionnaireDto(Context context, QuestionnaireDto questionnaireDto, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback) {
        sendQuestionnaireDto(context, questionnaireDto, null, callback, null);
    }

    /**
     * 設問データを送信します。
     *
     * @param context           コンテキスト
     * @param questionnaireDto  設問情報
     * @param callback          SDKの呼出し元コールバック
     * @param partnerCookieId   呼出し元のユーザーID（会員ID等）
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void sendQuestionnaireDto(Context context, QuestionnaireDto questionnaireDto, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback, String partnerCookieId) {
        sendQuestionnaireDto(context, questionnaireDto, null, callback, partnerCookieId);
    }

    /**
     * 設問データを送信します。
     *
     * @param context           コンテキスト
     * @param questionnaireDto  設問情報
     * @param function          呼出し元から渡された関数（カスタム処理）
     * @param callback          SDKの呼出し元コールバック
     * @param partnerCookieId   呼出し元のユーザーID（会員ID等）
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
    public static void sendQuestionnaireDto(Context context, QuestionnaireDto questionnaireDto, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function, IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback, String partnerCookieId) {
        boolean initialized = doInit(context);
        if (!initialized) {
            publishLog("Initialization error.");
            return;
        }

        // A null questionnaireDto turns this into a fetch, because the task chooses its mode only
        // from whether index 1 holds a QuestionnaireDto.
        new IntegralcoreQuestionnaireAsyncTask().execute(context, questionnaireDto, function, callback, partnerCookieId);
    }

    /**
     * 設問データの取得、送信を行います。
     */
    private static class IntegralcoreQuestionnaireAsyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Reads up to five positional arguments, fills a QuestionnaireDto with identity fields,
         * lets the function adjust it and then either POSTs the DTO or looks up a checksum and
         * GETs the questionnaire. The callback runs on this background thread with whatever DTO
         * results, error DTOs included.
         */
        @Override
        @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE})
        protected Object doInBackground(Object... args) {
            if (!initialized) {
                return null;
            }
            Context context = (Context) args[0];
            QuestionnaireDto questionnaireDto = null;
            IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> function = null;
            IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback = null;
            String partnerCookieId = null;

            if (args.length > 1 && args[1] != null && args[1] instanceof QuestionnaireDto) {
                questionnaireDto = (QuestionnaireDto) args[1];
            }
            if (args.length > 2 && args[2] != null && args[2] instanceof IntegralcoreFunction) {
                function = (IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto>) args[2];
            }
            if (args.length > 3 && args[3] != null && args[3] instanceof IntegralcoreFunction) {
                callback = (IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto>) args[3];
            }
            if (args.length > 4 && args[4] != null && args[4] instanceof String) {
                partnerCookieId = (String) args[4];
            }
            publishLog("context = ", context != null ? context.toString() : "null");
            publishLog("questionnaireDto = ", questionnaireDto != null ? questionnaireDto.toString() : "null");
            publishLog("function = ", function != null ? function.toString() : "null");
            publishLog("callback = ", callback != null ? callback.toString() : "null");
            publishLog("partnerCookieId = ", partnerCookieId != null ? partnerCookieId : "null");

            // The mode is fixed from the caller's argument now, because createBaseQuestionnaireDto
            // never returns null. A caller's DTO is changed in place: its ish, siteUrl, version,
            // iuid, uuid and, when it can be read, userAgent are overwritten.
            boolean isQuestionnaireDtoSendMode = questionnaireDto != null;
            publishLog("isQuestionnaireDtoSendMode = ", Boolean.toString(isQuestionnaireDtoSendMode));

            //---------------------------------------------
            // QuestionnaireDtoに設問情報を設定していく。
            //---------------------------------------------
            questionnaireDto = createBaseQuestionnaireDto(context, questionnaireDto);

            //---------------------------------------------
            //設問情報をfunctionを使って更新する
            //---------------------------------------------
            if (function != null) {
                // The function sees the filled DTO, so it can override identity fields or supply
                // dmgrCheckSum before any request; its return value is used as is.
                questionnaireDto = function.apply(questionnaireDto);
            }

            if (isQuestionnaireDtoSendMode) {
                questionnaireDto = sendQuestionnaireDto(context, questionnaireDto, partnerCookieId);
            } else {
                // The checksum comes from the first source that has one: the caller's or
                // function's DTO, then the file read in createBaseQuestionnaireDto, then the
                // server.
                if (questionnaireDto.dmgrCheckSum == null) {
                    //---------------------------------------------
                    //DMGRチェックサムの取得
                    //---------------------------------------------
                    questionnaireDto.dmgrCheckSum = fetchDmgrCheckSum(context);
                }
                // Without a checksum no fetch request is made and the callback gets the base DTO,
                // whose statusCode this task has not set.
                if (questionnaireDto.dmgrCheckSum != null) {
                    //---------------------------------------------
                    //DMGRチェックサム取得済の場合のみAPI実行
                    //---------------------------------------------
                    questionnaireDto = fetchQuestionnaireDto(context, questionnaireDto, partnerCookieId);
                }
            }

            //---------------------------------------------
            //呼出し元のコールバックを実行する。
            //---------------------------------------------
            if (callback != null) {
                callback.apply(questionnaireDto);
            }

            return null;
        }

        /**
         * DMGR格納データに設定するチェックサムを取得します。
         *
         * @param context           コンテキスト
         */
        private String fetchDmgrCheckSum(Context context) {
            // Stays null unless a response with data.dmgrCheckSum is parsed; the caller treats
            // null as having no checksum.
            String dmgrCheckSum = null;
            StringBuilder requestUrlSb = new StringBuilder();
            requestUrlSb.append(dmgrUrl);
            // Unlike the reflective query builders, this one sends a fixed set of five parameters,
            // with iuid and uuid read again from their sources and appended unencoded.
            requestUrlSb.append("?requestType=").append(REQUEST_TYPE.DMGR_CHECK_SUM_FETCH.value);
            requestUrlSb.append("&ish=").append(siteHash);
            requestUrlSb.append("&iuid=").append(Integralcore.supplyIuid(context));
            requestUrlSb.append("&uuid=").append(Integralcore.supplyUuid(context));
            requestUrlSb.append("&integralcoreSdkVersion=").append(SDK_VERSION);

            //---------------------------------------------
            //Integralcore にデータ送信
            //送信に失敗したらretryCount回まで再送信する。
            //---------------------------------------------
            for (int i = 0; i < retryCount; i++) {
                //---------------------------------------------
                //Integralcore にデータ送信
                //---------------------------------------------
                HttpURLConnection con = null;
                try {
                    URL url = new URL(requestUrlSb.toString());
                    con = (HttpURLConnection) url.openConnection();
                    con.setReadTimeout(readTimeout);
                    con.setConnectTimeout(connectTimeout);
                    // X-RESPONSE carries the hex form of the device model from
                    // generateXResponseString, computed again on each attempt.
                    con.setRequestProperty("X-RESPONSE", Integralcore.generateXResponseString());

                    //---------------------------------------------
                    //送信開始
                    //---------------------------------------------
                    publishLog("request = ", requestUrlSb.toString());

                    StringBuilder responseSb = new StringBuilder();
                    InputStream inputStream = null;
                    InputStreamReader inputStreamReader = null;
                    BufferedReader bufferedReader = null;
                    try {
                        inputStream = con.getInputStream();

                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            responseSb.append(line);
                        }

                    } catch (FileNotFoundException ex) {
                        // For statuses where HttpURLConnection throws FileNotFoundException, such
                        // as 404, the error body is read only for the log and the loop moves to
                        // the next attempt; continue runs both finally blocks first.
                        responseSb = new StringBuilder();
                        InputStream errorInputStream = null;
                        InputStreamReader errorInputStreamReader = null;
                        BufferedReader errorBufferedReader = null;
                        try {
                            // getErrorStream can return null when there is no error body; the
                            // reader constructor then throws, and that exception reaches the outer
                            // catch as another failed attempt.
                            errorInputStream = con.getErrorStream();
                            errorInputStreamReader = new InputStreamReader(errorInputStream);
                            errorBufferedReader = new BufferedReader(errorInputStreamReader);
                            String errorLine;
                            while ((errorLine = errorBufferedReader.readLine()) != null) {
                                responseSb.append(errorLine);
                            }
                            publishLog("error = ", ex.getMessage());
                            publishLog("response = ", responseSb.toString());
                        } finally {
                            if (errorInputStream != null) {
                                errorInputStream.close();
                            }
                            if (errorInputStreamReader != null) {
                                errorInputStreamReader.close();
                            }
                            if (errorBufferedReader != null) {
                                errorBufferedReader.close();
                            }
                        }
                        continue;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    }
                    publishLog("response = ", responseSb.toString());
                    // A body that is not valid JSON throws here and counts as a failed attempt in
                    // the outer catch.
                    JSONObject json = new JSONObject(responseSb.toString());

                    // A response without data, or whose data lacks dmgrCheckSum, still ends the
                    // loop at the return below with null; only exceptions and error statuses lead
                    // to another attempt.
                    if (!json.isNull("data")) {
                        JSONObject data = json.getJSONObject("data");
                        dmgrCheckSum = JsonUtil.readJsonNodeAsString(data, "dmgrCheckSum");
                    }

                    if (dmgrCheckSum != null) {
                        // ----------------------------------------------------------
                        // dmgrCheckSumファイルを作成
                        // ----------------------------------------------------------
                        try {
                            // Saving is best effort: a write failure is logged and the checksum is
                            // still returned, so only later tasks miss it and must ask the server
                            // again.
                            File localTargetDir = new File(context.getFilesDir(), "integralcore");
                            writeDmgrCheckSumFile(dmgrCheckSum, localTargetDir);
                        } catch (Exception ex) {
                            publishLog("error = ", ex.getClass().toString(), ":", ex.getMessage());
                        }
                    }
                    return dmgrCheckSum;
                } catch (Exception e) {
                    publishLog("error = ", e.getMessage());
                }
            }
            // Reached only when every attempt threw or hit an error status, so this returns null,
            // as it also does when retryCount is 0.
            return dmgrCheckSum;
        }

        /**
         * 設問データを取得します。
         *
         * @param context          コンテキスト
         * @param questionnaireDto 設問データ
         * @param partnerCookieId  呼出し元のユーザーID（会員ID等）
         */
        private QuestionnaireDto fetchQuestionnaireDto(Context context, QuestionnaireDto questionnaireDto, String partnerCookieId) {
            // Set on the DTO before the query is built so the reflective loop sends it like any
            // other field.
            questionnaireDto.requestType = REQUEST_TYPE.QUESTIONNAIRE_FETCH.value;
            StringBuilder requestUrlSb = new StringBuilder();
            requestUrlSb.append(dmgrUrl);
            requestUrlSb.append("?");
            int counter = 0;
            // Unlike access, null fields are left out entirely, so a field appears only once
            // something set it; values go in unencoded except userAgent, which
            // createBaseQuestionnaireDto already encoded.
            for (Field field : questionnaireDto.getClass().getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    if (field.get(questionnaireDto) == null) {
                        continue;
                    }
                    if (counter > 0) {
                        requestUrlSb.append("&");
                    }
                    requestUrlSb.append(field.getName());
                    requestUrlSb.append("=");
                    if (field.get(questionnaireDto) != null) {
                        requestUrlSb.append(field.get(questionnaireDto));
                    }
                } catch (Exception e) {
                    publishLog("Query Error. e = ", e.getMessage());
                }
                counter++;
            }
            // partnerCookieId always comes last and is added URL-encoded.
            if (partnerCookieId != null) {
                if (counter > 0) {
                    requestUrlSb.append("&");
                }
                try {
                    requestUrlSb.append("partnerCookieId=" + URLEncoder.encode(partnerCookieId, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    publishLog("Encode Error = ", e.getMessage());
                }
            }

            //---------------------------------------------
            //Integralcore にデータ送信
            //送信に失敗したらretryCount回まで再送信する。
            //---------------------------------------------
            for (int i = 0; i < retryCount; i++) {
                // Each attempt starts from an empty DTO, so the result holds only what the server
                // returned plus statusCode, errors or the connection-error marker, not the fields
                // that were sent.
                questionnaireDto = new QuestionnaireDto();
                //---------------------------------------------
                //Integralcore にデータ送信
                //---------------------------------------------
                HttpURLConnection con = null;
                try {
                    URL url = new URL(requestUrlSb.toString());
                    con = (HttpURLConnection) url.openConnection();
                    con.setReadTimeout(readTimeout);
                    con.setConnectTimeout(connectTimeout);
                    con.setRequestProperty("X-RESPONSE", Integralcore.generateXResponseString());

                    //---------------------------------------------
                    //送信開始
                    //---------------------------------------------
                    publishLog("request = ", requestUrlSb.toString());

                    StringBuilder responseSb = new StringBuilder();
                    InputStream inputStream = null;
                    InputStreamReader inputStreamReader = null;
                    BufferedReader bufferedReader = null;
                    JSONObject json = null;
                    try {
                        inputStream = con.getInputStream();

                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            responseSb.append(line);
                        }

                    } catch (FileNotFoundException ex) {
                        responseSb = new StringBuilder();
                        InputStream errorInputStream = null;
                        InputStreamReader errorInputStreamReader = null;
                        BufferedReader errorBufferedReader = null;
                        try {
                            errorInputStream = con.getErrorStream();
                            errorInputStreamReader = new InputStreamReader(errorInputStream);
                            errorBufferedReader = new BufferedReader(errorInputStreamReader);
                            String errorLine;
                            while ((errorLine = errorBufferedReader.readLine()) != null) {
                                responseSb.append(errorLine);
                            }
                            // An error body that is JSON with an errors array counts as a server
                            // answer: errors are copied, the catch completes, and the same json is
                            // read below for data, request and status. A JSON body without errors
                            // marks a connection error and moves to the next attempt, while a
                            // non-JSON body throws into the outer catch.
                            json = new JSONObject(responseSb.toString());
                            if (json != null && !json.isNull("errors")) {
                                questionnaireDto.errors = JsonUtil.readJsonArrayAsJsonList(json.getJSONArray("errors"));
                            } else {
                                publishLog("error = ", ex.getMessage());
                                publishLog("response = ", responseSb.toString());

                                questionnaireDto.setSdkConnectionError();
                                continue;
                            }

                        } finally {
                            if (errorInputStream != null) {
                                errorInputStream.close();
                            }
                            if (errorInputStreamReader != null) {
                                errorInputStreamReader.close();
                            }
                            if (errorBufferedReader != null) {
                                errorBufferedReader.close();
                            }
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    }
                    publishLog("response = ", responseSb.toString());

                    // json is already set only on the errors path; otherwise the normal body is
                    // parsed here.
                    if (json == null) {
                        json = new JSONObject(responseSb.toString());
                    }
                    // Missing data or request sections leave the matching fields unset, so a body
                    // with neither returns a DTO carrying only statusCode.
                    if (!json.isNull("data")) {
                        JSONObject data = json.getJSONObject("data");
                        questionnaireDto.postDatetime = JsonUtil.readJsonNodeAsString(data, "postDatetime");
                        questionnaireDto.userCookieId = JsonUtil.readJsonNodeAsString(data, "userCookieId");
                        questionnaireDto.birthYyyymm01 = JsonUtil.readJsonNodeAsString(data, "birthYyyymm01");
                        questionnaireDto.postCode = JsonUtil.readJsonNodeAsString(data, "postCode");
                        questionnaireDto.prefName = JsonUtil.readJsonNodeAsString(data, "prefName");
                        questionnaireDto.prefCode = JsonUtil.readJsonNodeAsString(data, "prefCode");
                        questionnaireDto.cityName = JsonUtil.readJsonNodeAsString(data, "cityName");
                        questionnaireDto.cityCode = JsonUtil.readJsonNodeAsString(data, "cityCode");
                        questionnaireDto.genderCode = JsonUtil.readJsonNodeAsInteger(data, "genderCode");
                        questionnaireDto.siteName = JsonUtil.readJsonNodeAsString(data, "siteName");
                        questionnaireDto.userAgent = JsonUtil.readJsonNodeAsString(data, "userAgent");
                    }
                    // requestType is overwritten with the value the server echoes; dmgrCheckSum is
                    // not copied on this path, unlike the send path.
                    if (!json.isNull("request")) {
                        JSONObject request = json.getJSONObject("request");
                        questionnaireDto.ish = JsonUtil.readJsonNodeAsString(request, "ish");
                        questionnaireDto.siteUrl = JsonUtil.readJsonNodeAsString(request, "siteUrl");
                        questionnaireDto.iuid = JsonUtil.readJsonNodeAsString(request, "iuid");
                        questionnaireDto.requestType = JsonUtil.readJsonNodeAsInteger(request, "requestType");
                    }
                    // getResponseCode returns the status already received, so a 404 whose body has
                    // an errors array ends here with that code instead of being retried.
                    questionnaireDto.statusCode = con.getResponseCode();
                    return questionnaireDto;
                } catch (Exception e) {
                    publishLog("error = ", e.getMessage());

                    // When an attempt throws, the status is taken from the connection when it can
                    // report one, else -1, and the marker below flags the DTO before the next
                    // attempt replaces it.
                    if (con != null) {
                        try {
                            questionnaireDto.statusCode = con.getResponseCode();
                        } catch (IOException ioe) {
                            publishLog("error = ", ioe.getMessage());
                            questionnaireDto.statusCode = -1;
                        }
                    } else {
                        questionnaireDto.statusCode = -1;
                    }
                    questionnaireDto.setSdkConnectionError();
                }
            }
            // Reached after all attempts failed, holding the last attempt's status and the
            // connection-error marker; with retryCount 0 it is the DTO passed in, changed only in
            // requestType.
            return questionnaireDto;
        }

        /**
         * 設問データを送信します。
         *
         * @param context          コンテキスト
         * @param questionnaireDto 設問データ
         * @param partnerCookieId  呼出し元のユーザーID（会員ID等）
         */
        private QuestionnaireDto sendQuestionnaireDto(Context context, QuestionnaireDto questionnaireDto, String partnerCookieId) {
            // Unlike the fetch path, the caller's DTO itself is posted, updated from the response
            // and returned, so fields absent from the response keep the values that were sent.
            questionnaireDto.requestType = REQUEST_TYPE.QUESTIONNAIRE_SEND.value;
            JSONObject bodyJson = new JSONObject();
            // partnerCookieId goes into the JSON body as a plain string; JSONObject escapes it
            // when serialised, so no URL encoding is applied here.
            if (partnerCookieId != null) {
                try {
                    bodyJson.put("partnerCookieId", partnerCookieId);
                } catch (Exception e) {
                    publishLog("Query Error. e = ", e.getMessage());
                }
            }
            // Every non-null field is copied into the body under its field name; a field that
            // cannot be read or put is logged and left out while the rest are still sent.
            for (Field field : questionnaireDto.getClass().getDeclaredFields()) {
                try {
                    if (field.get(questionnaireDto) != null) {
                        bodyJson.put(field.getName(), field.get(questionnaireDto));
                    }
                } catch (Exception e) {
                    publishLog("Query Error. e = ", e.getMessage());
                }
            }

            //---------------------------------------------
            //Integralcore にデータ送信
            //送信に失敗したらretryCount回まで再送信する。
            //---------------------------------------------
            HttpURLConnection con = null;
            // The body is built once above and posted unchanged on every attempt.
            for (int i = 0; i < retryCount; i++) {
                try {
                    // The POST goes to the bare dmgrUrl; every parameter travels in the JSON body.
                    URL url = new URL(dmgrUrl);
                    con = (HttpURLConnection) url.openConnection();
                    con.setReadTimeout(readTimeout);
                    con.setConnectTimeout(connectTimeout);
                    // setDoOutput and the POST method must be set before getOutputStream opens the
                    // request; the body is written as UTF-8 bytes.
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("X-RESPONSE", Integralcore.generateXResponseString());

                    //---------------------------------------------
                    //送信開始
                    //---------------------------------------------
                    OutputStream out = null;
                    try {
                        out = con.getOutputStream();
                        out.write(bodyJson.toString().getBytes("UTF-8"));
                        out.flush();
                        publishLog("body = ", bodyJson.toString());
                        // getResponseCode sends the request and waits for the status, so
                        // statusCode is recorded even if reading the body then fails.
                        questionnaireDto.statusCode = con.getResponseCode();
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }

                    publishLog("request = ", url.toString());

                    StringBuilder responseSb = new StringBuilder();
                    InputStream inputStream = null;
                    InputStreamReader inputStreamReader = null;
                    BufferedReader bufferedReader = null;
                    JSONObject json = null;
                    try {
                        inputStream = con.getInputStream();
                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            responseSb.append(line);
                        }
                    } catch (FileNotFoundException ex) {
                        responseSb = new StringBuilder();
                        InputStream errorInputStream = null;
                        InputStreamReader errorInputStreamReader = null;
                        BufferedReader errorBufferedReader = null;
                        try {
                            errorInputStream = con.getErrorStream();
                            errorInputStreamReader = new InputStreamReader(errorInputStream);
                            errorBufferedReader = new BufferedReader(errorInputStreamReader);
                            String errorLine;
                            while ((errorLine = errorBufferedReader.readLine()) != null) {
                                responseSb.append(errorLine);
                            }
                            // Same rule as the fetch path: a JSON error body with errors is kept
                            // as the answer, a JSON body without them is a failed attempt, and a
                            // non-JSON body throws into the outer catch.
                            json = new JSONObject(responseSb.toString());
                            if (json != null && !json.isNull("errors")) {
                                questionnaireDto.errors = JsonUtil.readJsonArrayAsJsonList(json.getJSONArray("errors"));
                            } else {
                                publishLog("error = ", ex.getMessage());
                                publishLog("response = ", responseSb.toString());

                                questionnaireDto.setSdkConnectionError();
                                continue;
                            }

                        } finally {
                            if (errorInputStream != null) {
                                errorInputStream.close();
                            }
                            if (errorInputStreamReader != null) {
                                errorInputStreamReader.close();
                            }
                            if (errorBufferedReader != null) {
                                errorBufferedReader.close();
                            }
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    }
                    publishLog("response = ", responseSb.toString());

                    if (json == null) {
                        json = new JSONObject(responseSb.toString());
                    }
                    if (!json.isNull("data")) {
                        JSONObject data = json.getJSONObject("data");
                        questionnaireDto.postDatetime = JsonUtil.readJsonNodeAsString(data, "postDatetime");
                        questionnaireDto.userCookieId = JsonUtil.readJsonNodeAsString(data, "userCookieId");
                        questionnaireDto.birthYyyymm01 = JsonUtil.readJsonNodeAsString(data, "birthYyyymm01");
                        questionnaireDto.postCode = JsonUtil.readJsonNodeAsString(data, "postCode");
                        questionnaireDto.prefName = JsonUtil.readJsonNodeAsString(data, "prefName");
                        questionnaireDto.prefCode = JsonUtil.readJsonNodeAsString(data, "prefCode");
                        questionnaireDto.cityName = JsonUtil.readJsonNodeAsString(data, "cityName");
                        questionnaireDto.cityCode = JsonUtil.readJsonNodeAsString(data, "cityCode");
                        questionnaireDto.genderCode = JsonUtil.readJsonNodeAsInteger(data, "genderCode");
                        questionnaireDto.siteName = JsonUtil.readJsonNodeAsString(data, "siteName");
                        questionnaireDto.userAgent = JsonUtil.readJsonNodeAsString(data, "userAgent");
                    }
                    if (!json.isNull("request")) {
                        JSONObject request = json.getJSONObject("request");
                        questionnaireDto.ish = JsonUtil.readJsonNodeAsString(request, "ish");
                        questionnaireDto.siteUrl = JsonUtil.readJsonNodeAsString(request, "siteUrl");
                        questionnaireDto.iuid = JsonUtil.readJsonNodeAsString(request, "iuid");
                        // The send path also copies the checksum the server echoes in request,
                        // overwriting the one that was posted, and that value is saved below.
                        questionnaireDto.dmgrCheckSum = JsonUtil.readJsonNodeAsString(request, "dmgrCheckSum");
                        questionnaireDto.requestType = JsonUtil.readJsonNodeAsInteger(request, "requestType");
                    }

                    questionnaireDto.statusCode = con.getResponseCode();

                    // Saving replaces the stored file, so the next fetch reads this checksum in
                    // createBaseQuestionnaireDto without asking the server; a write failure is
                    // only logged.
                    if (questionnaireDto.dmgrCheckSum != null) {
                        // ----------------------------------------------------------
                        // dmgrCheckSumファイルを作成
                        // ----------------------------------------------------------
                        try {
                            File localTargetDir = new File(context.getFilesDir(), "integralcore");
                            writeDmgrCheckSumFile(questionnaireDto.dmgrCheckSum, localTargetDir);
                        } catch (Exception ex) {
                            publishLog("error = ", ex.getClass().toString(), ":", ex.getMessage());
                        }
                    }
                    return questionnaireDto;
                } catch (Exception e) {
                    publishLog("error = ", e.getMessage());
                    // The same DTO carries over between attempts here, so errors or data set by an
                    // earlier attempt stay on it when a later attempt fails.
                    if (con != null) {
                        try {
                            questionnaireDto.statusCode = con.getResponseCode();
                        } catch (IOException ioe) {
                            publishLog("error = ", ioe.getMessage());
                            questionnaireDto.statusCode = -1;
                        }
                    } else {
                        questionnaireDto.statusCode = -1;
                    }
                    questionnaireDto.setSdkConnectionError();
                }
            }
            // Reached when no attempt succeeded; with retryCount 0 no request is made and the DTO
            // returns with only requestType changed.
            return questionnaireDto;
        }

        /**
         * ベースとなる設問データを作成します。
         *
         * @param context              コンテキスト
         * @param baseQuestionnaireDto 設問データ
         */
        private QuestionnaireDto createBaseQuestionnaireDto(Context context, QuestionnaireDto baseQuestionnaireDto) {
            // Identity fields are overwritten whether or not the caller set them; only
            // dmgrCheckSum is kept when present, and userAgent keeps its earlier value if encoding
            // fails.
            QuestionnaireDto questionnaireDto = baseQuestionnaireDto != null ? baseQuestionnaireDto : new QuestionnaireDto();
            //---------------------------------------------
            //siteHash設定
            //---------------------------------------------
            questionnaireDto.ish = siteHash;

            //---------------------------------------------
            //packageName設定
            //---------------------------------------------
            String packageName = context != null ? context.getPackageName() : null;
            // siteUrl carries the app's package name rather than a web address; a null context
            // leaves it null.
            questionnaireDto.siteUrl = packageName;

            //---------------------------------------------
            // SDK Version chk Param設定
            //---------------------------------------------
            questionnaireDto.integralcoreSdkVersion = Integralcore.SDK_VERSION;

            //---------------------------------------------
            // IUID chk Param設定
            //---------------------------------------------
            String iuid = supplyIuid(context);
            questionnaireDto.iuid = iuid;

            //---------------------------------------------
            // UUID chk Param設定
            //---------------------------------------------
            String uuid = supplyUuid(context);
            questionnaireDto.uuid = uuid;

            //---------------------------------------------
            // DMGR CheckSum Param設定
            // もし、引数のDto内にcheckSumが設定されていな場合のみ、ローカルファイルを読み込む
            //---------------------------------------------
            if (questionnaireDto.dmgrCheckSum == null) {
                // A missing directory or file makes readDmgrCheckSumFile throw IOException, which
                // leaves the checksum null so the task will ask the server for one.
                try {
                    File localDir = new File(context.getFilesDir(), "integralcore");
                    String dmgrCheckSum = readDmgrCheckSumFile(localDir);
                    questionnaireDto.dmgrCheckSum = dmgrCheckSum;
                } catch (IOException e) {
                    publishLog("error = ", e.getClass().toString(), ":", e.getMessage());
                }
            }

            //---------------------------------------------
            // UserAgent設定
            //---------------------------------------------
            try {
                // http.agent holds the platform's default HTTP user agent; if it is null,
                // URLEncoder throws, the exception is logged and userAgent keeps its earlier
                // value.
                String userAgent = System.getProperty("http.agent");
                // Encoded here because the fetch path appends field values to the query without
                // encoding; the POST path sends this encoded form in its JSON body.
                userAgent = URLEncoder.encode(userAgent, "UTF-8");
                questionnaireDto.userAgent = userAgent;
            } catch (Exception e) {
                publishLog("error = ", e.getClass().toString(), ":", e.getMessage());
            }
            return questionnaireDto;
        }

        /**
         * dmgrチェックサムファイルの読込みを行います。
         *
         * @param targetDir 読込み対象ファイルが存在するディレクトリ
         */
        private String readDmgrCheckSumFile(File targetDir) throws IOException {
            //---------------------------------------------
            // dmgrCheckSum.txtからdmgrCheckSum取得
            //---------------------------------------------
            String dmgrCheckSum = null;
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                // A missing directory and a missing file both surface as IOException, so the
                // single catch in createBaseQuestionnaireDto covers the case where no checksum was
                // ever saved.
                if (!targetDir.exists()) {
                    throw new IOException("Directory is not found.[ " + targetDir.getAbsolutePath() + "]");
                }
                File file = new File(targetDir, dmgrCheckSumFileName);
                if (!file.exists()) {
                    throw new IOException("File is not found.[ " + file.getAbsolutePath() + "]");
                }
                fileInputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(fileInputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                // Only the first line is read, matching the single unterminated line that
                // writeDmgrCheckSumFile writes; an empty file gives null.
                dmgrCheckSum = bufferedReader.readLine();
                publishLog("dmgrCheckSum = ", dmgrCheckSum);
            } finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
            return dmgrCheckSum;
        }

        /**
         * dmgrチェックサムファイルの作成を行います。
         *
         * @param dmgrCheckSum DMGRチェックサム
         * @param targetDir    出力対象ファイルを格納するディレクトリ
         */
        private void writeDmgrCheckSumFile(String dmgrCheckSum, File targetDir) throws IOException {

            // mkdirs creates the integralcore directory on first use; if it neither exists nor can
            // be made, the IOException is caught and logged by the caller.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw new IOException("Directory not created.[" + targetDir.getAbsolutePath() + "]");
            }
            publishLog("targetDir.exists() = ", Boolean.toString(targetDir.exists()));
            File file = new File(targetDir.getPath(), dmgrCheckSumFileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // getBytes uses the platform default charset, which the InputStreamReader in
                // readDmgrCheckSumFile also uses, and no newline is written after the value.
                fileOutputStream.write(dmgrCheckSum.getBytes());
                publishLog("dmgrCheckSum = ", dmgrCheckSum);
            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        }
    }

    /**
     * IUIDを取得します。
     *
     * @param context コンテキスト
     */
    private static String supplyIuid(Context context) {
        // Starts null so that both a limited-tracking answer and any failure fall through to the
        // stored UUID below.
        String iuid = null;
        try {
            // AdvertisingIdをIUIDとして設定する
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // getAdvertisingIdInfo waits on a service call, and every caller here runs inside a
            // background task. It throws when the advertising ID cannot be obtained, and the catch
            // then leads to the UUID fallback.
            boolean limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
            publishLog("limitAdTrackingEnabled = ", Boolean.toString(limitAdTrackingEnabled));
            // When the user limits ad tracking the advertising ID is not used at all, not even
            // logged.
            if (!limitAdTrackingEnabled) {
                iuid = info.getId();
            }
        } catch (Exception e) {
            publishLog("error = ", e.getMessage());
        }
        // nullの場合、UUIDを設定する
        if (iuid == null) {
            // The fallback makes iuid and uuid the same value, both equal to the stored random
            // UUID.
            iuid = supplyUuid(context);
        }
        return iuid;
    }

    /**
     * UUIDを取得します。
     *
     * @param context コンテキスト
     */
    private static String supplyUuid(Context context) {
        // Reads the stored UUID and creates and saves a random one only when none can be read, so
        // later calls return the same value as long as the file was written.
        String uuid = null;
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        // getFilesDir is the app's private storage, so the stored value lasts until the app's data
        // is cleared or the app is removed.
        File targetDir = new File(context.getFilesDir(), "integralcore");
        try {
            // A missing directory or file is raised as IOException only to reach the catch, which
            // logs it and leaves uuid null for the creation step.
            if (!targetDir.exists()) {
                throw new IOException("Directory is not found");
            }
            File file = new File(targetDir, uuidFileName);
            if (!file.exists()) {
                throw new IOException("File is not found");
            }
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // readLine returns null for an empty file, which also leads to a new UUID being made
            // and saved.
            uuid = bufferedReader.readLine();
            publishLog("uuid = ", uuid);
        } catch (IOException e) {
            publishLog("error = ", e.getMessage());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                publishLog("error = ", e.getMessage());
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                publishLog("error = ", e.getMessage());
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                publishLog("error = ", e.getMessage());
            }
        }

        if (uuid == null) {
            // UUID.randomUUID gives a random version 4 UUID, written as 36 characters with
            // hyphens.
            uuid = UUID.randomUUID().toString();

            FileOutputStream fileOutputStream = null;

            File file = new File(targetDir.getPath(), uuidFileName);

            try {
                // If the file cannot be written, the error is logged and this new UUID is still
                // returned, but a later call finds no file and makes a different one.
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                fileOutputStream = new FileOutputStream(file);
                // Written without a newline, matching the readLine that reads it back.
                fileOutputStream.write(uuid.getBytes());
                publishLog("uuid = ", uuid);
            } catch (IOException e) {
                publishLog("error = ", e.getMessage());
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    publishLog("error = ", e.getMessage());
                }
            }
        }
        return uuid;
    }

    /**
     * デバイスモデルNoを特定のルールで文字列化したものを返します。
     *
     * @return デバイスモデルNoを文字列化したもの
     */
    private static String generateXResponseString() {
        // Build.MODEL is turned into bytes with the platform default charset.
        byte[] data = Build.MODEL.getBytes();

        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            // %02X prints each byte as two uppercase hex digits, treating a negative byte as
            // unsigned, so a model of AB (bytes 0x41 and 0x42) becomes 4142 and the result is
            // always twice the byte count.
            sb.append(String.format("%02X", datum));
        }
        String resultStr = sb.toString();
        publishLog("X-RESPONSE:", resultStr);
        return resultStr;
    }
}
