/*
 * Collects device and app identity on an Android activity, builds signed query strings for
 * install, open, login, alive, source and diagnostic events, and sends them over HTTP on
 * background executors. One static instance, created by initTracker, holds every field, and all
 * the static entry points act on it, so initTracker must run before any of them. Each send path
 * sets actionTime and actionType, computes an MD5 signature, appends fields to one of four base
 * URLs chosen by changeLocalURL, and hands the URL from the UI thread to TrackerServices (GET) or
 * TrackerPostServices (POST). Replies return through onResponseService, which updates flags kept
 * in the activity's preferences. A successful install clears the first-open flag, an acknowledged
 * source payload is removed, and a login reply starts the periodic alive loop.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields of the one object held in _inst. The public static methods
 * forward to protected instance methods. Most of them catch and log any exception, including the
 * NullPointerException raised when initTracker has not run yet.
 */
public class GSNTracker {


    // events --------------------------------------------------------------------------------------------
    public static final String LOG_CUSTOM 			= "CUSTOM_LOG";
    public static final String LOG_SCREEN_VIEW   	= "SCREEN_VIEW";
    public static final String LOG_LOAD_START 		= "LOAD_START";
    public static final String LOG_LOAD_SUCCESS 	= "LOAD_SUCCESS";
    public static final String LOG_UPDATE_ERROR 	= "UPDATE_ERROR";
    public static final String LOG_JS_ERROR 		= "JS_ERROR";
    public static final String LOG_IMAGE_LOADFAIL 	= "IMAGE_LOADFAIL";
    public static final String LOG_LOGIN_FAIL 		= "LOGIN_FAIL";
    public static final String LOG_GAME_STEP 		= "GAME_STEP";
    // ---------------------------------------------------------------------------------------------------

    public static final String ACTION_STEP_START      = "STEP_START";
    public static final String ACTION_STEP_PORTAL     = "STEP_PORTALLISTGAME";

    /**
     * Action codes for the tracking endpoint. They also form the key that TrackerServices reports
     * to onResponseService, which compares against them to choose the persisted flag to update, so
     * the codes must stay distinct.
     */
    private static final String ACTION_INSTALL 		= "INSTALL";
    private static final String ACTION_LOGIN 		= "LOGIN";
    private static final String ACTION_ALIVE 		= "ALIVE";
    private static final String ACTION_ACTIVE_APP 	= "ACTIVE";
    private static final String ACTION_SOURCE 		= "SOURCE";

    /**
     * Log tag for the verbose qcLog lines written when install and login requests start.
     */
    public static final String QC_GSN_TAG = "qcgsn";
    public static final String SDK_VERSION_SHORT = "3.9.7";
    public static final String SDK_VERSION       = "GSNTracker " + SDK_VERSION_SHORT;

    public static final String GSNTRACKER_TAG = "GSNTracker";

    /**
     * Source type codes written into the Type field of the source payload. FB is also appended to
     * ACTION_SOURCE to form the reply key SOURCEFB for Facebook source logs.
     */
    public static final String SOURCE_FACEBOOK = "FB";
    public static final String SOURCE_GOOGLE   = "GG";


    protected static final String APP_OS         = "Android";
    protected static final String DEFAULT_PARTNER = "GSN";
    /**
     * Alive intervals in milliseconds: 60 * 2 * 1000 = 120000 and 30 * 1000 = 30000. clear()
     * starts every instance on the 30000 value.
     */
    private static final int TIME_REPEAT_LOG_ALIVE_LONG = 60 * 2 * 1000;
    private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30 * 1000;

    /**
     * filterString removes every occurrence of each FILTER_STRING entry. The entries are raw CR,
     * LF and pipe, plus the percent-encoded text of a backslash followed by r or n, and of a pipe.
     */
    protected static final String FILTER_REPLACE     = "";
    protected static final String[] FILTER_STRING 	 = new String[]{"\r","\n","|","%5Cr","%5Cn","%7C"};

    /**
     * Keys in the activity's private preferences. KEY_FIRST_OPEN reads as true when absent.
     * KEY_SOURCE and KEY_SOURCE_FB hold a source payload still waiting for acknowledgement. The
     * two *_LOG booleans mark a source as delivered. KEY_SAVE_AAID caches the raw advertising ID
     * between launches.
     */
    protected static final String KEY_FIRST_OPEN 	 = "gsn_tracker_first_time_open";
    protected static final String KEY_SOURCE 		 = "gsn_tracker_source_download";
    protected static final String KEY_SOURCE_FB 	 = "gsn_tracker_source_download_fb";
    protected static final String KEY_SOURCE_LOG 	 = "gsn_tracker_source_send_log";
    protected static final String KEY_SOURCE_FB_LOG  = "gsn_tracker_source_fb_send_log";
    protected static final String KEY_SAVE_AAID 	 = "gsn_tracker_key_aaid";


    /**
     * Each region has four endpoint families. The plain URLs receive install, active, alive, login
     * and source events. The debug URLs receive the load and error diagnostics, the direct URLs
     * receive game steps, screen views and custom logs, and the bulk URLs receive POSTed batches.
     * Query fields are appended straight after the trailing question mark. The test URLs take
     * their scheme and host from the gsntracker.test.host system property.
     */
    protected static final String TEST_HOST          = System.getProperty("gsntracker.test.host", "https://203.0.113.28");
    protected static final String URL_PRODUCT        = "https://trackingvn.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_TEST           = TEST_HOST + "/TrackClickInstall/log_directclient.php?";
    protected static final String URL_SEA            = "https://trackingsea.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_BRAZIL         = "https://trackingbr.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_INDIA         = "https://trackingin.tracker.example/TrackClickInstall/log_directclient.php?";

    protected static final String URL_DEBUG_PRODUCT  = "https://trackingvn.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_TEST     = TEST_HOST + "/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_SEA      = "https://trackingsea.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_BRAZIL   = "https://trackingbr.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_INDIA   = "https://trackingin.tracker.example/TrackClickInstall/log_direct_debug.php?";

    protected static final String URL_DIRECT_PRODUCT = "https://trackingvn.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_TEST    = TEST_HOST + "/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_SEA     = "https://trackingsea.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_BRAZIL  = "https://trackingbr.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_INDIA   = "https://trackingin.tracker.example/TrackClickInstall/log_directstep.php?";

    protected static final String URL_BULK_LOG_PRODUCT  = "https://trackingvn.tracker.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_TEST     = TEST_HOST + "/TrackClickInstall/log_directstep.php?";
    protected static final String URL_BULK_LOG_SEA      = "https://trackingsea.tracker.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_BRAZIL   = "https://trackingbr.tracker.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_INDIA   = "https://trackingin.tracker.example/ClientZP/log_bulk.php";

    /**
     * Number of trailing characters kept from actionTime and from the advertising ID when they go
     * into an MD5 key. See generateActionTime and generateBulkLogSignature.
     */
    protected static final int LENGHT_SIGNATURE_SPLIT    = 6;

    /**
     * Region codes accepted by changeLocalURL. LOCAL_TEST also sets _testSDK, as setTestSDK does,
     * the only condition under which clearCache does anything.
     */
    public static final int LOCAL_TEST                = 0;
    public static final int LOCAL_VIETNAM             = 1;
    public static final int LOCAL_SEA                 = 2;
    public static final int LOCAL_INDIA               = 3;
    public static final int LOCAL_BRAZIL              = 4;

    public static final int TIME_INTERVAL_BULK_LOG    = 200;


    /**
     * The singleton every static method dereferences. Each initTracker call replaces it with a
     * fresh instance, which drops earlier state such as app info, the listener and the alive-loop
     * flag.
     */
    private static GSNTracker _inst = null;

    /**
     * Handler and runnable for the repeating alive log. startLogAlive creates both once, and the
     * runnable reposts itself, so the loop keeps going for as long as the handler's looper runs.
     */
    protected Handler  _handlerAlive;
    protected Runnable _runnableAlive;

    protected Context  _context;
    protected Activity _activity;

    /**
     * Delay in milliseconds between alive logs. It is read at every repost, so a new value from
     * setTimeAliveInterval applies from the next cycle.
     */
    protected int     _timeAliveInterval;
    /**
     * True when loadCache found a source payload from an earlier launch that was never
     * acknowledged. sendTracking then resends it.
     */
    protected boolean _isCacheSource;
    protected boolean _isEnableAliveLog;
    /**
     * Stops startLogAlive from starting a second alive loop when several login replies arrive.
     */
    protected boolean _isStartAliveLog;
    protected boolean _testSDK;
    /**
     * Switch for the diagnostic and direct events; clear() sets it to false. While false,
     * sendLoadStart through sendLogCustom and sendLogDebug return at once. It does not gate
     * install, active, login, alive, source or bulk logs.
     */
    protected boolean isEnableLog;

    // data logs
    protected String partnerId;
    /**
     * setAppInfo and setPartnerID store these raw, and they are appended to queries without
     * encoding. appOS stays empty until setAppInfo runs.
     */
    protected String appName;
    protected String appVersion;
    protected String appOS;
    /**
     * initApp fills these through formatString, so they are already filtered and URL-encoded when
     * appended.
     */
    protected String uniqueId;
    protected String deviceInfo;
    /**
     * Source payloads: JSON built by the install methods, filtered and URL-encoded, ready to
     * append as sourceinfo.
     */
    protected String sourceInfo;
    protected String sourceInfoFB;
    /**
     * Advertising ID after formatString. It stays empty until getAAID finishes, which can happen
     * after the first logs have been sent.
     */
    protected String AAIDorIDFV;
    /**
     * zId holds the raw account ID from login and zName the URL-encoded name passed as login's
     * fourth argument. Only alive logs send them.
     */
    protected String zId;
    protected String zName;
    //
    protected String osVersion;
    protected String deviceModel;
    protected String networkOperator;
    protected String networkName;
    protected String deviceIP;
    protected String appStoreSource;
    protected String packageName;
    protected String nativeVersion;
    protected String jsVersion;
    //
    protected String sessionStartTime;
    // sign logs
    protected String actionType;
    protected String actionTime;
    protected String signature;
    //
    protected String accountInfo;
    /**
     * Active endpoints. clear() sets them to the Vietnam production URLs and changeLocalURL
     * replaces them.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;
    /**
     * Receives the raw source string from each install variant before the payload is built. May be
     * null, in which case nothing is called.
     */
    private IGSNListener listener;
    private GSNInstallReferrer _installReferrer;

    /**
     * Previous screen name and the time it was logged, used by sendLogScreenView to report how
     * long the last screen was shown. clear() seeds them with SCREEN_DEFAULT and the construction
     * time.
     */
    protected String lastScreenView = "";
    protected long   lastTimeScreenView = 0;
    protected String urlBulkLog;

    /**
     * Only resets fields. initTracker attaches the activity, device data and referrer afterwards.
     */
    public GSNTracker() {
        clear();
    }

    /**
     * The order matters. _inst must be assigned before initApp, because getAAID calls
     * _inst.setAAID. initApp must set _activity and _context before loadCache reads preferences
     * and before initInstallReferrer passes _context to GSNInstallReferrer. An exception part way
     * through leaves _inst pointing at a partly initialised instance.
     */
    public static void initTracker(Activity activity) {
        try {
            LogI("initTracker " + SDK_VERSION_SHORT);

            if (_inst != null && _inst._handlerAlive != null) _inst._handlerAlive.removeCallbacks(_inst._runnableAlive);
            _inst = new GSNTracker();
            _inst.initApp(activity);
            _inst.initInstallReferrer();
            _inst.loadCache();
            BulkLogMgr.getInstance().init(activity);
            LogI("initTracker success");
        }catch (Exception ex) {
            LogI("initTracker error "+ ex.getMessage());
        }
    }

    /**
     * Switches all four endpoints together. An unknown code leaves the URLs as they were but still
     * sets _testSDK to false. Example: changeLocalURL(LOCAL_SEA) points urlRequest, urlLog,
     * urlDirect and urlBulkLog at the SEA set.
     */
    public static void changeLocalURL(int local) {
        try {

            _inst._testSDK = (local == LOCAL_TEST);

            switch (local) {
                case LOCAL_VIETNAM:
                    _inst.urlRequest = URL_PRODUCT;
                    _inst.urlLog     = URL_DEBUG_PRODUCT;
                    _inst.urlDirect  = URL_DIRECT_PRODUCT;
                    _inst.urlBulkLog = URL_BULK_LOG_PRODUCT;
                    break;
                case LOCAL_TEST:
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog     = URL_DEBUG_TEST;
                    _inst.urlDirect  = URL_DIRECT_TEST;
                    _inst.urlBulkLog = URL_BULK_LOG_TEST;
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = URL_SEA;
                    _inst.urlLog     = URL_DEBUG_SEA;
                    _inst.urlDirect  = URL_DIRECT_SEA;
                    _inst.urlBulkLog = URL_BULK_LOG_SEA;
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = URL_BRAZIL;
                    _inst.urlLog     = URL_DEBUG_BRAZIL;
                    _inst.urlDirect  = URL_DIRECT_BRAZIL;
                    _inst.urlBulkLog = URL_BULK_LOG_BRAZIL;
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = URL_INDIA;
                    _inst.urlLog     = URL_DEBUG_INDIA;
                    _inst.urlDirect  = URL_DIRECT_INDIA;
                    _inst.urlBulkLog = URL_BULK_LOG_INDIA;
                    break;
            }

            LogD("changeLocalURL "+ local + " : " + _inst.urlRequest);

        }catch (Exception ex) {
            LogD("changeLocalURL Error");
        }
    }


    /**
     * The value is in milliseconds and used as given, from the alive runnable's next repost. Zero
     * makes each alive log repost without delay.
     */
    public static void setTimeAliveInterval(int timeInMS) {
        try {
            _inst._timeAliveInterval = timeInMS;

            LogD("setTimeAliveInterval " + _inst._timeAliveInterval);

        }catch (Exception ex) {
            LogD("setTimeAliveInterval Error");
        }
    }

    /**
     * Turns the diagnostic and direct events on or off; see isEnableLog.
     */
    public static void setEnableLog(boolean isEnable) {
        try {
            _inst.isEnableLog = isEnable;

            LogD("setEnableLog " + _inst.isEnableLog);

        }catch (Exception ex) {
            LogD("setEnableLog Error");
        }
    }

    /**
     * Stored on the current instance only, so a later initTracker call drops it.
     */
    public static void setListener(IGSNListener listener) {
        try {
            _inst.listener = listener;
        }catch (Exception ex) {
            LogD("setListener Error");
        }
    }

    /**
     * Replaces DEFAULT_PARTNER. The value goes into every query and into the MD5 key of most
     * signatures, so it should be set before the first sendTracking.
     */
    public static void setPartnerID(String pID) {
        try {
            _inst.partnerId = pID;

        }catch (Exception ex) {
            LogD("setPartnerId Error");
        }
    }

    /**
     * Calls BulkLogMgr.scanLog first, then stores the name and version. appOS is set to Android
     * only here, so events sent earlier carry an empty appOS.
     */
    public static void setAppInfo(String appName, String appVer) {
        try {
            BulkLogMgr.getInstance().scanLog();
            _inst.appName     = appName;
            _inst.appVersion  = appVer;
            _inst.appOS       = APP_OS;

        }catch (Exception ex) {
            LogD("setAppInfo Error");
        }
    }

    public static void setNativeVersion(String version) {
        try {
            _inst.nativeVersion = version;
        }catch (Exception ex) {
            LogD("setNativeVersion error ");
        }
    }

    public static void setJSVersion(String version) {
        try {
            _inst.jsVersion = version;
        }catch (Exception ex) {
            LogD("setJSVersion error ");
        }
    }

    /**
     * sendLogAlive checks this flag on each tick. Turning it off silences alive logs, but the
     * handler loop keeps running.
     */
    public static void setEnableAlive(boolean isAlive) {
        try {
            _inst._isEnableAliveLog = isAlive;
            LogD("setEnableAlive " + _inst._isEnableAliveLog);

        }catch (Exception ex) {
            LogD("setEnableAlive Error");
        }
    }

    /**
     * Sends install on every launch until the server confirms one, and active after that. It then
     * resends a cached source payload if one survived from an earlier launch.
     */
    public static void sendTracking() {
        try {
            _inst.sendLogOpenApp();
            // kiểm tra có download source
            if (_inst._isCacheSource) {
                // sendLogSource returns early once a source has been acknowledged, so this resends
                // only payloads still pending.
                _inst.sendLogSource();
            }

        }catch (Exception ex){
            LogD("SendTracking Error " + ex.getMessage());
        }
    }

    /**
     * There is no exception handling here, so calling this before initTracker throws a
     * NullPointerException.
     */
    public static Activity getActivity(){
        return _inst.getCurrentActivity();
    }

    /**
     * Null account fields become empty strings. zName keeps an encoded copy of zingName for alive
     * logs, and zId keeps the raw acId. Example: login("42", "GG", "", "n1") builds
     * {"AccountID":"42","AccountType":"GG","OpenAccount":"","ZingName":"n1"} before filtering and
     * encoding.
     */
    public static void login(String acId, String acName, String openAC, String zingName) {
        if (acId    == null) acId   = "";
        if (acName  == null) acName = "";
        if (openAC  == null) openAC = "";

        try{
            if (zingName == null) zingName = "";
            _inst.zName = URLEncoder.encode(zingName, "utf-8");
            _inst.zId   = acId;

            String json = "{";
            // add 1 tag
            json += "\"AccountID\":\"" + acId + "\",";
            // add 2 tag
            json += "\"AccountType\":\"" + acName + "\",";
            // add 3 tag
            json += "\"OpenAccount\":\"" + openAC + "\",";
            // add 4 tag
            json += "\"ZingName\":\"" + zingName + "\"";
            // end
            json += "}";

            // Strips CR, LF and pipes from the assembled JSON. The whole object is then
            // URL-encoded once, so it fits in a single query parameter.
            String filter = filterString(json);

            try {
                _inst.accountInfo = URLEncoder.encode(filter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.accountInfo = "";
            }

            //
            _inst.sendLogLogin();

        } catch (Exception ex) {
            LogD("Send Login Error " + ex.getMessage());
        }
    }

    /**
     * A null or empty source returns before anything is reported or sent. The other three
     * arguments are concatenated as they are, so a null one appears as the text null. The payload
     * is filtered, encoded into sourceInfo and passed to sendLogSource.
     */
    public static void install(String source, String referrerClick, String appInstall, String instantLaunch) {
        try{
            if (source == null || source.equals("")) return;

            // The listener is called before the delivered check in sendLogSource, so it fires even
            // when the source was already acknowledged.
            _inst.callListener(source);

            String json = "{";
            // add 1 tag
            json += "\"Source\":\"" + source + "\",";
            // add 2 tag
            json += "\"ReferrerClick\":\"" + referrerClick + "\",";
            // add 3 tag
            json += "\"AppInstall\":\"" + appInstall + "\",";
            // add 4 tag
            json += "\"InstantLaunch\":\"" + instantLaunch + "\"";
            // end
            json += "}";

            String filter = filterString(json);

            try {
                _inst.sourceInfo = URLEncoder.encode(filter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }

            //
            _inst.sendLogSource();
        } catch (Exception ex) {
            LogD("Send LogSource Error " + ex.getMessage());
        }
    }


    /**
     * Same flow as the four-argument install, with only the Source field in the payload.
     */
    public static void install(String source) {
        try{
            if (source == null || source.equals("")) return;

            _inst.callListener(source);

            String json = "{";
            // add 1 tag
            json += "\"Source\":\"" + source + "\"";
            // end
            json += "}";

            String filter = filterString(json);

            try {
                _inst.sourceInfo = URLEncoder.encode(filter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }

            //
            _inst.sendLogSource();
        } catch (Exception ex) {
            LogD("Send LogSource Error " + ex.getMessage());
        }
    }


    /**
     * Tags the payload with Type GG. It shares sourceInfo and KEY_SOURCE_LOG with both install
     * variants, so once any of them is acknowledged the others are skipped.
     */
    public static void installSource(String source) {
        try{
            if (source == null || source.equals("")) return;

            _inst.callListener(source);

            String json = "{";
            // add 1 tag
            json += "\"Type\":\"" + SOURCE_GOOGLE + "\",";
            // add 2 tag
            json += "\"Source\":\"" + source + "\"";
            // end
            json += "}";

            String filter = filterString(json);

            try {
                _inst.sourceInfo = URLEncoder.encode(filter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }

            //
            _inst.sendLogSource();
        } catch (Exception ex) {
            LogD("Send LogSource Error " + ex.getMessage());
        }
    }

    /**
     * Kept separate from the other source methods. It writes sourceInfoFB and uses KEY_SOURCE_FB
     * and KEY_SOURCE_FB_LOG, and its reply arrives under SOURCEFB. A Facebook source and a Google
     * source can therefore each be delivered once.
     */
    public static void installSourceFB(String source) {
        try{
            if (source == null || source.equals("")) return;

            _inst.callListener(source);

            String json = "{";
            // add 1 tag
            json += "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
            // add 2 tag
            json += "\"Source\":\"" + source + "\"";
            // end
            json += "}";

            String filter = filterString(json);

            try {
                _inst.sourceInfoFB = URLEncoder.encode(filter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfoFB = "";
            }

            //
            _inst.sendLogSourceFB();
        } catch (Exception ex) {
            LogD("Send LogSource Error " + ex.getMessage());
        }
    }

    /**
     * setAppInfo makes the first argument appName, then an active event is sent. There is no try
     * block, so this throws if initTracker has not run.
     */
    public static void activeGame(String pID, String appVer){
        setAppInfo(pID, appVer);
        _inst.sendLogActiveApp();
    }

    /**
     * Sends an install event for another game with the given IDs. Its reply is keyed INSTALL plus
     * the game ID, so it leaves this app's first-open flag alone.
     */
    public static void installGame(String pID, String gID, String gVer){
        _inst.sendLogInstallGame(pID, gID, gVer);
    }

    /**
     * Each log wrapper forwards to its send method, which returns at once when isEnableLog is
     * false.
     */
    public static void logLoadStart(){
        try{
            _inst.sendLoadStart();
        } catch (Exception ex){
            LogD("logLoadStartError");
        }
    }

    public static void logLoadSuccess(boolean isSkipUpdate){
        try{
            _inst.sendLoadSuccess(isSkipUpdate);

        } catch (Exception ex){
            LogD("logLoadSuccessError");
        }
    }

    public static void logUpdateError(String msg){
        try{
            _inst.sendUpdateError(msg);

        } catch (Exception ex){
            LogD("logLoadSuccessError");
        }
    }

    public static void logJSError(String fileName, String lineNum, String msg, String versionCode){
        try{
            _inst.sendLogJSError(fileName, lineNum, msg, versionCode);

        } catch (Exception ex){
            LogD("logLoadSuccessError");
        }
    }

    public static void logImageLoadFail(String msg){
        try{
            _inst.sendLogImageLoadFail(msg);

        } catch (Exception ex){
            LogD("logLoadSuccessError");
        }
    }

    public static void logLoginFail(String loginType, String errType, String acc, String msg){
        try{
            _inst.sendLogLoginFail(loginType, errType, acc, msg);

        } catch (Exception ex){
            LogD("logLoadSuccessError");
        }
    }

    /**
     * Failures here go to Log.e unconditionally, unlike LogD, which depends on the loggable check.
     */
    public static void logGameStep(String step, String startEndPhase, String status, String duration, String extraData){

        try{
            _inst.sendLogGameStep(step, startEndPhase, status, duration, extraData);

        } catch (Exception ex){
            Log.e(SDK_VERSION, "logGameStep " + ex.getMessage());
        }
    }

    public static void logScreenView(String screenName, String itemExtra){

        try{
            _inst.sendLogScreenView(screenName, itemExtra);

        } catch (Exception ex){
            Log.e(SDK_VERSION, "logScreenView " + ex.getMessage());
        }
    }

    public static void logCustom(String logName, String logItem){

        try{
            _inst.sendLogCustom(logName, logItem);

        } catch (Exception ex){
            Log.e(SDK_VERSION, "logCustom " + ex.getMessage());
        }
    }

    /**
     * Empty until GSNInstallReferrer reports success.
     */
    public static String getReferrer(){
        return _inst.getReferrerURL();
    }

    public static String getReferrerParam(String key){
        return _inst.getReferrerURLParam(key);
    }

    /**
     * Recomputes the installer on each call instead of returning the cached appStoreSource, and
     * the result is not URL-encoded.
     */
    public static String getAppStoreSource(){
        return _inst.getAppStoreInfo();
    }

    public static String getDebugInfo(){
        return _inst.getDebugGSNTrackerInfo();
    }


    public Activity getCurrentActivity() {
        return this._activity;
    }

    /**
     * Resets fields to their defaults: Vietnam production endpoints, a 30000 ms alive interval,
     * logging disabled and alive logs enabled. initApp fills the device fields and session start
     * time later.
     */
    protected void clear() {
        this._activity      = null;
        this._context       = null;
        this._testSDK       = false;
        this.isEnableLog    = false;
        this._isEnableAliveLog = true;
        this._isStartAliveLog = false;
        // tag main
        this.urlRequest  = URL_PRODUCT;
        this.urlLog      = URL_DEBUG_PRODUCT;
        this.urlDirect   = URL_DIRECT_PRODUCT;
        this.urlBulkLog  = URL_BULK_LOG_PRODUCT;

        this.partnerId  = DEFAULT_PARTNER;
        this.appName    = "";
        this.appOS      = "";
        this.appVersion = "";
        this.uniqueId   = "";
        this.zName      = "";
        this.zId        = "";
        this.actionTime = "";
        this.actionType = "";
        this.deviceInfo = "";
        this.sourceInfo = "";
        this.accountInfo= "";
        this.signature  = "";
        this.nativeVersion = "";
        this.jsVersion  = "";

        this._timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;

        this.lastScreenView     = "SCREEN_DEFAULT";
        this.lastTimeScreenView = System.currentTimeMillis();
    }

    /**
     * Must run after initApp because it needs _activity. A saved but unacknowledged source payload
     * is restored into sourceInfo, and _isCacheSource is set so that sendTracking resends it.
     */
    protected void loadCache() {

        // getPreferences opens the private preference file for this activity class, so every key
        // here belongs to the activity passed to initTracker.
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        // Uses contains, not a non-empty check, so a saved empty payload still counts as pending.
        this._isCacheSource = preferences.contains(KEY_SOURCE);
        if ( this._isCacheSource) {
            this.sourceInfo = preferences.getString(KEY_SOURCE, "");
        }

    }

    /**
     * Collects device data once per initTracker. ANDROID_ID and the model fall back to marker
     * strings on failure, and the MAC entry in deviceInfo is always empty. Every value passes
     * through formatString, so the fields hold URL-encoded text ready for queries.
     */
    protected void initApp(Activity activity){
        this._activity = activity;
        this._context  = activity.getApplicationContext();

        this.sessionStartTime = String.valueOf(System.currentTimeMillis());

        // init aaid
        this.AAIDorIDFV = "";
        // Starts the advertising ID lookup. Without a cached value the lookup finishes on a
        // background thread, so AAIDorIDFV may still be empty when initApp returns.
        getAAID();

        // initNativeInfo
        String deviceUID = "uniqueId_error";
        try {
            deviceUID = Settings.Secure.getString(this._context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception ex){}

        String deviceModel = "model_error";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        }catch (Exception ex){}

        // First non-loopback IPv4 address found on any interface, or empty if there is none.
        String deviceIP    = getIPAddress();

        String osVersion    = Build.VERSION.RELEASE;
        // TelephonyManager reports the operator code and name, which are stored encoded below as
        // networkOperator and networkName.
        TelephonyManager telephonyManager=((TelephonyManager)this._context.getSystemService(Context.TELEPHONY_SERVICE));
        String op =telephonyManager.getNetworkOperator();
        String na = telephonyManager.getNetworkOperatorName();

        // Builds a JSON object with IP, DeviceModel, DeviceID, an empty MAC and OSVersion.
        // formatString then percent-encodes the whole text, including its quotes and braces.
        String deviceInfo = "";
        try {
            JSONObject json = new JSONObject();
            json.put("IP",          deviceIP);
            json.put("DeviceModel", deviceModel);
            json.put("DeviceID",    deviceUID);
            json.put("MAC",         "");
            json.put("OSVersion",   osVersion);

            deviceInfo = json.toString();
        }catch (Exception ex) {}

        this.networkOperator = formatString(op);
        this.networkName     = formatString(na);
        this.osVersion       = formatString(osVersion);
        this.deviceModel     = formatString(deviceModel);
        this.uniqueId        = formatString(deviceUID);
        this.packageName     = formatString(this._context.getPackageName());
        this.deviceIP        = formatString(deviceIP);
        this.deviceInfo      = formatString(deviceInfo);
        this.appStoreSource  = formatString(getAppStoreInfo());
        LogD("AppStore Source: " + this.appStoreSource);

    }

    /**
     * Needs _context, so it must run after initApp.
     */
    protected void initInstallReferrer(){
        this._installReferrer = new GSNInstallReferrer(this._context);
    }


    /**
     * Computes MD5 of partnerId + appName + uniqueId + the last six characters of actionTime +
     * actionType, as 32 lowercase hex digits, into the shared signature field. Callers must set
     * actionTime and actionType first. Example: partner P, app A, id U, actionTime 1234567890123
     * and type LOGIN hash the text PAU890123LOGIN.
     */
    protected void initSignature(){

        // cal sig
        String action = generateActionTime();

        String keyMD5 = this.partnerId + this.appName + this.uniqueId + action + this.actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMD5.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // 0xFF & b turns the signed byte into 0 to 255. Single digits are left-padded, so
                // byte 0x0A gives a, then 0a, and every byte yields exactly two characters.
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            this.signature = hexString.toString();
        } catch (Exception ex) {
            // On failure, the sig parameter carries this marker instead of a hash.
            this.signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }
    }

    /**
     * Null leaves the current value untouched. The field gets the filtered, URL-encoded form,
     * while the cache stores the raw ID, which getAAID later feeds back through here. An empty ID
     * is cached as well, and getAAID treats an empty cache as a miss, so it looks the ID up again
     * next launch.
     */
    protected void setAAID(String aaid) {
        if (aaid == null) return;

        try {
            AAIDorIDFV = formatString(aaid);
            LogD("AAIDorIDFV: " + AAIDorIDFV);

            // save Cache
            SharedPreferences preferences = _activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(KEY_SAVE_AAID, aaid);
            // commit() writes synchronously. This method can run on the advertising ID lookup
            // thread as well as from initApp.
            edit.commit();
        } catch (Exception ex){
            LogD("setAAID Error " + ex.getMessage());
        }
    }

    /**
     * The login reply calls this on the UI thread, so new Handler() binds to the main looper. The
     * runnable sends an alive log and reposts itself with the current _timeAliveInterval. The
     * first log goes out one interval after start, 30000 ms by default. Nothing in this class
     * resets _isStartAliveLog, so the loop starts at most once per instance.
     */
    protected void startLogAlive() {
        try {
            if (!this._isStartAliveLog) {
                this._runnableAlive = new Runnable() {
                    @Override
                    public void run() {
                        sendLogAlive();
                        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                    }
                };

                this._handlerAlive = new Handler();
                this._isStartAliveLog = true;
                this._handlerAlive.postDelayed(this._runnableAlive, this._timeAliveInterval);
            }
        }catch (Exception ex) {
            LogD("start log alive error " + ex.getMessage());
        }

    }
    // debug ---------------------------------------------------------------------------
    protected String getDebugGSNTrackerInfo(){
        String log = "";
        log += "\n Parnet: " + this.partnerId;
        log += "\n AppName: " + this.appName;
        log += "\n AppOS: " + this.appOS;
        log += "\n AppVersion: " + this.appVersion;
        log += "\n UniqueID: " + this.uniqueId;
        log += "\n AAID: " + this.AAIDorIDFV;
        log += "\n DeviceModel: " + this.deviceModel;
        log += "\n OSVersion: " + this.osVersion;
        log += "\n IP: " + this.deviceIP;
        log += "\n NetworkOperator: " + this.networkOperator;
        log += "\n NetworkName: " + this.networkName;
        log += "\n AAIDorIDFV: " + this.AAIDorIDFV;
        log += "\n PackageName: " + this.packageName;
        log += "\n AppStore: " + this.appStoreSource;
        log += "\n NativeVersion: " + this.nativeVersion;

        return log;
    }

    // end Debug ---------------------------------------------------------------------------

    // Send log:

    protected String generateSignature(String partnerID, String appNameID) {

        // cal sig
        String action = generateActionTime();

        String keyMD5 = partnerID + appNameID + this.uniqueId + action + this.actionType;
        String sig = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMD5.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            sig = hexString.toString();
        } catch (Exception ex) {
            sig = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }

        return sig;
    }

    /**
     * The bulk key uses the last six characters of the stored advertising ID and the raw bulkJSON
     * before encoding. Example: AAIDorIDFV abcdef123456 gives part 123456. An ID of six characters
     * or fewer is used whole.
     */
    protected String generateBulkLogSignature(String bulkJSON) {
        String part = AAIDorIDFV;
        if ( AAIDorIDFV.length() > LENGHT_SIGNATURE_SPLIT) {
            part = AAIDorIDFV.substring(AAIDorIDFV.length() - LENGHT_SIGNATURE_SPLIT, AAIDorIDFV.length());
        }

        String keyMD5 = partnerId + appName  + uniqueId + part + bulkJSON;
        String sig = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMD5.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            sig = hexString.toString();
        } catch (Exception ex) {
            sig = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }

        return sig;
    }

    /**
     * Variant for the diagnostic endpoint. The key drops partnerId, giving appName + uniqueId +
     * the last six characters of actionTime + actionType.
     */
    protected void initSignatureLog(){

        // cal sig
        String action = generateActionTime();

        String keyMD5 = this.appName + this.uniqueId + action + this.actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMD5.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            this.signature = hexString.toString();
        } catch (Exception ex) {
            this.signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }

    }

    /**
     * Used by the direct endpoint, with the same key as initSignature.
     */
    protected void initSignatureDirect(){

        // cal sig
        String action = generateActionTime();

        String keyMD5 = this.partnerId + this.appName + this.uniqueId + action + this.actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMD5.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            this.signature = hexString.toString();
        } catch (Exception ex) {
            this.signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }
    }

    /**
     * KEY_FIRST_OPEN stays true until an install reply has Result 1. Until then every launch sends
     * install instead of active.
     */
    protected void sendLogOpenApp() {
        if (checkFirstOpenApp()) {
            sendLogInstall();
        }
        else {
            sendLogActiveApp();
        }
    }

    /**
     * Re-checks the flag so direct callers also stop once the install is confirmed. The URL is
     * built inside the UI-thread runnable, so actionTime and the signature reflect when it runs,
     * not when it was queued.
     */
    protected void sendLogInstall(){
        try {
            if (!checkFirstOpenApp()) return;

            if (this._activity != null) {

                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The reply is routed to onResponseService under INSTALL, whose Result
                            // 1 branch calls firstOpenSuccess.
                            new TrackerServices().execute(generateInstallURL(), ACTION_INSTALL);
                            qcLog("INSTALL");
                        }
                        catch (Exception ex) {
                            LogD("SendLogInstall Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("SendLogInstall Exception " + ex.getMessage());
        }

    }

    /**
     * The payload is saved before sending, so a lost request or a killed app leaves it in
     * KEY_SOURCE for loadCache to resend next launch. Once a reply has Result 1, removeSource
     * deletes it and sets KEY_SOURCE_LOG, and later calls return at the check above.
     */
    protected void sendLogSource(){
        try {
            if (checkSoureLogged()) return;

            saveSource();

            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateSourceURL(), ACTION_SOURCE);
                        }
                        catch (Exception ex) {
                            LogD("SendLogSource Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("SendLogSource Exception " + ex.getMessage());
        }

    }

    protected void sendLogSourceFB(){
        try {
            if (checkSoureLoggedFB()) return;

            // Saved before sending, as in sendLogSource, so an unacknowledged Facebook payload
            // remains under KEY_SOURCE_FB.
            saveSourceFB();
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The third argument makes the reply key SOURCEFB, which
                            // onResponseService maps to removeSourceFB.
                            new TrackerServices().execute(generateSourceFbURL(), ACTION_SOURCE, SOURCE_FACEBOOK);
                        }
                        catch (Exception ex) {
                            LogD("SendLogSourceFB Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("SendLogSource Exception " + ex.getMessage());
        }
    }

    /**
     * Sends whatever accountInfo login has just stored. The reply starts the alive loop in
     * onResponseService.
     */
    protected void sendLogLogin() {
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateLoginURL(), ACTION_LOGIN);
                            qcLog("LOGIN");
                        }
                        catch (Exception ex) {
                            LogD("SendLogLogin Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("SendLogLogin Exception " + ex.getMessage());
        }
    }

    protected void sendLogActiveApp() {
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Its reply, under ACTIVE, matches no branch in onResponseService, so
                            // nothing is persisted.
                            new TrackerServices().execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
                        }
                        catch (Exception ex) {
                            LogD("sendLogActiveApp Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("sendLogActiveApp Exception " + ex.getMessage());
        }
    }

    /**
     * The enable flag is checked on each tick, so the handler loop keeps running while disabled
     * and resumes sending when re-enabled.
     */
    protected void sendLogAlive() {
        if (!this._isEnableAliveLog) return;

        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // ALIVE replies also match no branch and change no state.
                            new TrackerServices().execute(generateAliveURL(), ACTION_ALIVE);
                        }
                        catch (Exception ex) {
                            LogD("sendLogAlive Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("sendLogAlive Exception " + ex.getMessage());
        }
    }

    /**
     * The runnable captures the three parameters, which are effectively final as the anonymous
     * class requires.
     */
    protected void sendLogInstallGame(String pID, String gID, String gVer) {
        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateInstallGameURL(pID, gID, gVer), ACTION_INSTALL, gID);
                            // Logs the game's own IDs and version rather than this app's, unlike
                            // qcLog.
                            Log.v(QC_GSN_TAG, "Action = " + ACTION_INSTALL + ", AppName = " + gID + ", PartnerID = " + partnerId + ", Version = " + gVer);
                        }
                        catch (Exception ex) {
                            LogD("SendLogInstall Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("SendLogInstall Exception " + ex.getMessage());
        }
    }


    /**
     * The diagnostic events share one pattern. Each returns when logging is off, stamps actionTime
     * and actionType, signs with initSignatureLog, appends the common fields to urlLog, and hands
     * the URL to sendLogDebug. partnerid, appname and appVersion go in raw as stored.
     */
    protected void sendLoadStart() {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_LOAD_START;
            initSignatureLog();

            String urlLog = this.urlLog;

            // new field
            urlLog += "partnerid=" + partnerId;
            urlLog += "&appname="  + appName;
            urlLog += "&appOS=" + appOS;
            urlLog += "&appVersion=" + appVersion;
            urlLog += "&uniqueid=" + uniqueId;
            urlLog += "&actiontype=" + actionType;
            urlLog += "&actiontime=" + actionTime;
            urlLog += "&OSVersion=" + osVersion;
            urlLog += "&DeviceModel=" + deviceModel;
            urlLog += "&NetworkOperator=" + networkOperator;
            urlLog += "&NetworkName=" + networkName;
            urlLog += "&AAIDorIDFV=" + AAIDorIDFV;
            urlLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlLog += "&IP=" + deviceIP;
            urlLog += "&PackageName=" + packageName;
            urlLog += "&SessionStartTime=" + sessionStartTime;
            urlLog += "&sig=" + signature;

            sendLogDebug(this.actionType, urlLog);
        }
        catch (Exception ex) {
            LogD("sendLoadStart Exception " + ex.getMessage());
        }
    }

    protected void sendLoadSuccess(boolean skipUpdate) {

        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_LOAD_SUCCESS;
            initSignatureLog();

            String urlLog = this.urlLog;

            // new field
            urlLog += "partnerid=" + partnerId;
            urlLog += "&appname="  + appName;
            urlLog += "&appOS=" + appOS;
            urlLog += "&appVersion=" + appVersion;
            urlLog += "&uniqueid=" + uniqueId;
            urlLog += "&actiontype=" + actionType;
            urlLog += "&actiontime=" + actionTime;
            urlLog += "&OSVersion=" + osVersion;
            urlLog += "&DeviceModel=" + deviceModel;
            urlLog += "&NetworkOperator=" + networkOperator;
            urlLog += "&NetworkName=" + networkName;
            urlLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlLog += "&IP=" + deviceIP;
            urlLog += "&AAIDorIDFV=" + AAIDorIDFV;
            urlLog += "&PackageName=" + packageName;
            urlLog += "&SessionStartTime=" + sessionStartTime;

            // Message is SKIP_UPDATE when the flag is true and empty otherwise.
            urlLog += "&Message=" + formatString(skipUpdate?"SKIP_UPDATE":"");

            urlLog += "&sig=" + signature;

            sendLogDebug(this.actionType, urlLog);
        }
        catch (Exception ex) {
            LogD("sendLoadSuccess Exception " + ex.getMessage());
        }
    }

    protected void sendUpdateError(String msg) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_UPDATE_ERROR;
            initSignatureLog();
            String urlLog = this.urlLog;
            // new field
            urlLog += "partnerid=" + partnerId;
            urlLog += "&appname="  + appName;
            urlLog += "&appOS=" + appOS;
            urlLog += "&appVersion=" + appVersion;
            urlLog += "&uniqueid=" + uniqueId;
            urlLog += "&actiontype=" + actionType;
            urlLog += "&actiontime=" + actionTime;
            urlLog += "&OSVersion=" + osVersion;
            urlLog += "&DeviceModel=" + deviceModel;
            urlLog += "&NetworkOperator=" + networkOperator;
            urlLog += "&NetworkName=" + networkName;
            urlLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlLog += "&IP=" + deviceIP;
            urlLog += "&AAIDorIDFV=" + AAIDorIDFV;
            urlLog += "&PackageName=" + packageName;
            urlLog += "&SessionStartTime=" + sessionStartTime;

            urlLog += "&ErrorMessage=" + formatString(msg);
            urlLog += "&sig=" + signature;

            sendLogDebug(this.actionType, urlLog);
        }
        catch (Exception ex) {
            LogD("sendUpdateError Exception " + ex.getMessage());
        }
    }

    protected void sendLogJSError(String fileName, String lineNum, String msg, String versionCode) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_JS_ERROR;
            initSignatureLog();

            String urlLog = this.urlLog;
            // new field
            urlLog += "partnerid=" + partnerId;
            urlLog += "&appname="  + appName;
            urlLog += "&appOS=" + appOS;
            urlLog += "&appVersion=" + appVersion;
            urlLog += "&uniqueid=" + uniqueId;
            urlLog += "&actiontype=" + actionType;
            urlLog += "&actiontime=" + actionTime;
            urlLog += "&OSVersion=" + osVersion;
            urlLog += "&DeviceModel=" + deviceModel;
            urlLog += "&NetworkOperator=" + networkOperator;
            urlLog += "&NetworkName=" + networkName;
            urlLog += "&AAIDorIDFV=" + AAIDorIDFV;
            urlLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlLog += "&IP=" + deviceIP;
            urlLog += "&PackageName=" + packageName;
            urlLog += "&SessionStartTime=" + sessionStartTime;

            // Each caller value is filtered and encoded, and a null argument becomes an empty
            // field.
            urlLog += "&FileName=" + formatString(fileName);
            urlLog += "&LineNo=" + formatString(lineNum);
            urlLog += "&versionCode=" + formatString(versionCode);
            urlLog += "&ErrorMessage=" + formatString(msg);
            urlLog += "&sig=" + signature;

            sendLogDebug(this.actionType, urlLog);
        }
        catch (Exception ex) {
            LogD("sendLogJSError Exception " + ex.getMessage());
        }
    }

    protected void sendLogImageLoadFail(String msg) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_IMAGE_LOADFAIL;
            initSignatureLog();

            String urlLog = this.urlLog;
            // new field
            urlLog += "partnerid=" + partnerId;
            urlLog += "&appname="  + appName;
            urlLog += "&appOS=" + appOS;
            urlLog += "&appVersion=" + appVersion;
            urlLog += "&uniqueid=" + uniqueId;
            urlLog += "&actiontype=" + actionType;
            urlLog += "&actiontime=" + actionTime;
            urlLog += "&OSVersion=" + osVersion;
            urlLog += "&DeviceModel=" + deviceModel;
            urlLog += "&NetworkOperator=" + networkOperator;
            urlLog += "&NetworkName=" + networkName;
            urlLog += "&AAIDorIDFV=" + AAIDorIDFV;
            urlLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlLog += "&IP=" + deviceIP;
            urlLog += "&PackageName=" + packageName;
            urlLog += "&SessionStartTime=" + sessionStartTime;

            urlLog += "&ErrorMessage=" + formatString(msg);
            urlLog += "&sig=" + signature;

            sendLogDebug(this.actionType, urlLog);
        }
        catch (Exception ex) {
            LogD("sendLogLoadFail Exception " + ex.getMessage());
        }
    }

    protected void sendLogLoginFail(String loginType, String errType, String acc, String msg) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_LOGIN_FAIL;
            initSignatureLog();

            String urlLog = this.urlLog;
            // new field
            urlLog += "partnerid=" + partnerId;
            urlLog += "&appname="  + appName;
            urlLog += "&appOS=" + appOS;
            urlLog += "&appVersion=" + appVersion;
            urlLog += "&uniqueid=" + uniqueId;
            urlLog += "&actiontype=" + actionType;
            urlLog += "&actiontime=" + actionTime;
            urlLog += "&OSVersion=" + osVersion;
            urlLog += "&DeviceModel=" + deviceModel;
            urlLog += "&NetworkOperator=" + networkOperator;
            urlLog += "&NetworkName=" + networkName;
            urlLog += "&AAIDorIDFV=" + AAIDorIDFV;
            urlLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlLog += "&IP=" + deviceIP;
            urlLog += "&PackageName=" + packageName;
            urlLog += "&SessionStartTime=" + sessionStartTime;

            urlLog += "&LoginType=" + formatString(loginType);
            urlLog += "&ErrorType=" + formatString(errType);
            urlLog += "&AccountName=" + formatString(acc);
            urlLog += "&ErrorMessage=" + formatString(msg);
            urlLog += "&sig=" + signature;

            sendLogDebug(this.actionType, urlLog);
        }
        catch (Exception ex) {
            LogD("sendLogLoginFail Exception " + ex.getMessage());
        }
    }

    /**
     * Uses the direct endpoint and initSignatureDirect, so unlike the diagnostic events its key
     * includes partnerId.
     */
    protected void sendLogGameStep(String step, String startEndPhase, String status, String duration, String extraData) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_GAME_STEP;
            initSignatureDirect();

            String urlDirect = this.urlDirect;
            // new field
            urlDirect += "partnerid=" + partnerId;
            urlDirect += "&appname="  + appName;
            urlDirect += "&appOS=" + appOS;
            urlDirect += "&appVersion=" + appVersion;
            urlDirect += "&uniqueid=" + uniqueId;
            urlDirect += "&actiontype=" + actionType;
            urlDirect += "&actiontime=" + actionTime;
            urlDirect += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlDirect += "&IP=" + deviceIP;
            urlDirect += "&OSVersion=" + osVersion;
            urlDirect += "&DeviceModel=" + deviceModel;
            urlDirect += "&NetworkOperator=" + networkOperator;
            urlDirect += "&NetworkName=" + networkName;
            urlDirect += "&AAIDorIDFV=" + AAIDorIDFV;
            urlDirect += "&SessionStartTime=" + sessionStartTime;
            urlDirect += "&PackageName=" + packageName;

            // Caller text goes through formatString; null values become empty fields.
            urlDirect += "&StepName=" + formatString(step);
            urlDirect += "&StartOrEnd=" + formatString(startEndPhase);
            urlDirect += "&StepStatus=" + formatString(status);
            urlDirect += "&Duration=" + formatString(duration);
            urlDirect += "&ExtraData=" + formatString(extraData);
            urlDirect += "&sig=" + signature;

            sendLogDebug(this.actionType, urlDirect);
        }
        catch (Exception ex) {
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + ex.getMessage());
        }
    }

    protected void sendLogScreenView(String screenName, String itemExtra) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_SCREEN_VIEW;
            initSignatureDirect();

            // Read once and used both for the elapsed time and for the new lastTimeScreenView, so
            // consecutive reports chain without gaps.
            long curTime = System.currentTimeMillis();

            String urlDirect = this.urlDirect;
            // new field
            urlDirect += "partnerid=" + partnerId;
            urlDirect += "&appname="  + appName;
            urlDirect += "&appOS=" + appOS;
            urlDirect += "&appVersion=" + appVersion;
            urlDirect += "&uniqueid=" + uniqueId;
            urlDirect += "&actiontype=" + actionType;
            urlDirect += "&actiontime=" + actionTime;
            urlDirect += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlDirect += "&IP=" + deviceIP;
            urlDirect += "&OSVersion=" + osVersion;
            urlDirect += "&DeviceModel=" + deviceModel;
            urlDirect += "&NetworkOperator=" + networkOperator;
            urlDirect += "&NetworkName=" + networkName;
            urlDirect += "&AAIDorIDFV=" + AAIDorIDFV;
            urlDirect += "&PackageName=" + packageName;
            urlDirect += "&SessionStartTime=" + sessionStartTime;


            urlDirect += "&ScreenName=" + formatString(screenName);
            urlDirect += "&LastScreen=" + formatString(lastScreenView);
            // Milliseconds since the previous screen view, or since construction for the first
            // one. Example: a previous view at 10000 and now 12500 gives 2500.
            urlDirect += "&TimeLastScreen=" + (curTime - lastTimeScreenView);
            urlDirect += "&ExtraData=" + formatString(itemExtra);
            urlDirect += "&sig=" + signature;


            // Reached only when logging is enabled. While it is off, the previous screen and its
            // time stay frozen, so the next report's elapsed time spans the whole gap.
            this.lastScreenView     = screenName;
            this.lastTimeScreenView = curTime;

            sendLogDebug(this.actionType, urlDirect);
        }
        catch (Exception ex) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
        }
    }

    protected void sendLogCustom(String logName, String logItem) {
        if (!isEnableLog) return;

        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_CUSTOM;
            initSignatureDirect();

            String urlDirect = this.urlDirect;
            // new field
            urlDirect += "partnerid=" + partnerId;
            urlDirect += "&appname="  + appName;
            urlDirect += "&appOS=" + appOS;
            urlDirect += "&appVersion=" + appVersion;
            urlDirect += "&uniqueid=" + uniqueId;
            urlDirect += "&actiontype=" + actionType;
            urlDirect += "&actiontime=" + actionTime;
            urlDirect += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlDirect += "&IP=" + deviceIP;
            urlDirect += "&OSVersion=" + osVersion;
            urlDirect += "&DeviceModel=" + deviceModel;
            urlDirect += "&NetworkOperator=" + networkOperator;
            urlDirect += "&NetworkName=" + networkName;
            urlDirect += "&AAIDorIDFV=" + AAIDorIDFV;

            urlDirect += "&PackageName=" + packageName;
            urlDirect += "&SessionStartTime=" + sessionStartTime;

            // The log name and item are both filtered and encoded; null becomes empty.
            urlDirect += "&LogName=" + formatString(logName);
            urlDirect += "&ExtraData=" + formatString(logItem);
            urlDirect += "&sig=" + signature;

            sendLogDebug(this.actionType, urlDirect);
        }
        catch (Exception ex) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
        }
    }

    /**
     * Queues the request on the UI thread, where TrackerServices starts a background executor.
     * type becomes the reply key, and none of the diagnostic or direct types matches a branch in
     * onResponseService.
     */
    protected void sendLogDebug(String type, String url) {
        if (!isEnableLog) return;

        try {
            if (this._activity != null) {
                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(url, type);
                        }
                        catch (Exception ex) {
                            LogD("sendLogDebug Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("sendLogDebug Exception " + ex.getMessage());
        }
    }


    // process bulk log ---------------------------------------------------------------------------------

    public static void addLogStepStart(String playerID, String portalID, String step, String startEndPhase, String status, String duration, String extraData){

        try{
            // The two step helpers pass arguments to addLog in different slots. Here reportCode is
            // empty and step fills the slot that addLogStepPortalList uses for packageName.
            BulkLogMgr.getInstance().addLog(GSNTracker.ACTION_STEP_START, playerID, "", portalID, startEndPhase, step, status, duration, extraData);

        } catch (Exception ex){
            LogD("addBulkLog error " + ex.getMessage());
        }
    }

    public static void addLogStepPortalList(String playerID, String reportCode, String portalID, String packageName, String startEndPhase, String status, String duration, String extraData){

        try{
            BulkLogMgr.getInstance().addLog(GSNTracker.ACTION_STEP_PORTAL, playerID, reportCode, portalID, startEndPhase, packageName, status, duration, extraData);

        } catch (Exception ex){
            LogD("addBulkLog error " + ex.getMessage());
        }
    }

    public static void addBulkLog(String logData){

        try{
            // Hands raw text to BulkLogMgr.addCustomLog.
            BulkLogMgr.getInstance().addCustomLog(logData);

        } catch (Exception ex){
            LogD("addBulkLog error " + ex.getMessage());
        }
    }

    /**
     * Entry point for a finished batch. The JSON is signed, encoded and POSTed to urlBulkLog.
     */
    public static void processBulkLog(String bulkJSON){

        try{
            _inst.sendBulkLog(bulkJSON);

        } catch (Exception ex){
            Log.e(SDK_VERSION, "logBulk " + ex.getMessage());
        }
    }

    // end bulk log --------------------------------------------------------------------------------------------------


    protected void sendBulkLog(String bulkJSON){
        try {

            if (this._activity != null) {

                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The form body is built on the UI thread when the runnable runs and
                            // is posted to the current urlBulkLog.
                            new TrackerPostServices().execute(urlBulkLog, generateBulkLog(bulkJSON));

                        }
                        catch (Exception ex) {
                            LogD("sendLogBulk Thread Exception " + ex.getMessage());
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            LogD("sendLogBulk Exception " + ex.getMessage());
        }
    }

    /**
     * Tracking URLs are built as a query string and then prefixed with urlRequest.
     */
    protected String generateSourceURL(){

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_SOURCE;

        initSignature();

        String urlSource = "";
        // new field
        urlSource += "partnerid=" + partnerId;
        urlSource += "&appname="  + appName;
        urlSource += "&appOS=" + appOS;
        urlSource += "&appVersion=" + appVersion;
        urlSource += "&uniqueid=" + uniqueId;
        urlSource += "&NetworkOperator="  + networkOperator;
        urlSource += "&NetworkName=" + networkName;
        urlSource += "&AAIDorIDFV=" + AAIDorIDFV;
        urlSource += "&PackageName="  + packageName;
        urlSource += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlSource += "&IP="  + deviceIP;
        urlSource += "&SessionStartTime="  + sessionStartTime;
        urlSource += "&actiontype=" + actionType;
        urlSource += "&actiontime=" + actionTime;
        // Appended without further encoding, because the install methods encoded sourceInfo when
        // they built it. After a restart it comes from the KEY_SOURCE cache in the same form.
        urlSource += "&sourceinfo=" + sourceInfo;
        urlSource += "&sig=" + signature;

        return this.urlRequest + urlSource;
    }

    protected String generateSourceFbURL(){

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_SOURCE;

        initSignature();

        String urlSource = "";
        // new field
        urlSource += "partnerid=" + partnerId;
        urlSource += "&appname="  + appName;
        urlSource += "&appOS=" + appOS;
        urlSource += "&appVersion=" + appVersion;
        urlSource += "&uniqueid=" + uniqueId;
        urlSource += "&NetworkOperator="  + networkOperator;
        urlSource += "&NetworkName=" + networkName;
        urlSource += "&AAIDorIDFV=" + AAIDorIDFV;
        urlSource += "&PackageName="  + packageName;
        urlSource += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlSource += "&IP="  + deviceIP;
        urlSource += "&SessionStartTime="  + sessionStartTime;
        urlSource += "&actiontype=" + actionType;
        urlSource += "&actiontime=" + actionTime;

        urlSource += "&sourceinfo=" + sourceInfoFB;
        urlSource += "&sig=" + signature;

        return this.urlRequest + urlSource;
    }

    /**
     * Built inside the UI-thread runnable. Install carries deviceinfo, appStore and NativeVersion,
     * which the alive and source URLs omit.
     */
    protected String generateInstallURL(){

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_INSTALL;

        initSignature();

        String urlInstall = "";
        // new field
        urlInstall += "partnerid=" + partnerId;
        urlInstall += "&appname="  + appName;
        urlInstall += "&appOS=" + appOS;
        urlInstall += "&appVersion=" + appVersion;
        urlInstall += "&uniqueid=" + uniqueId;
        urlInstall += "&actiontype=" + actionType;
        urlInstall += "&actiontime=" + actionTime;
        // The JSON from initApp, already encoded by formatString.
        urlInstall += "&deviceinfo=" + deviceInfo;
        urlInstall += "&NetworkOperator=" + networkOperator;
        urlInstall += "&NetworkName=" + networkName;
        urlInstall += "&AAIDorIDFV=" + AAIDorIDFV;
        urlInstall += "&PackageName=" + packageName;

        urlInstall += "&appStore=" + appStoreSource;

        urlInstall += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlInstall += "&NativeVersion=" + nativeVersion;

        urlInstall += "&IP="  + deviceIP;
        urlInstall += "&SessionStartTime="  + sessionStartTime;
        urlInstall += "&sig=" + signature;

        return this.urlRequest + urlInstall;
    }


    /**
     * Produces a form body, not a URL. BulkJSON is URL-encoded once here, and the signature covers
     * the raw JSON. actionTime is stamped but appears in neither the body nor the bulk signature.
     */
    protected String generateBulkLog(String bulkJSON){

        this.actionTime = String.valueOf(System.currentTimeMillis());

        String sig = generateBulkLogSignature(bulkJSON);


        String encodedBulkJSON = "";
        try {
            encodedBulkJSON = URLEncoder.encode(bulkJSON, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedBulkJSON = "";
        }


        // add encode
        String bulkLogBody = "";
        bulkLogBody += "partnerid="    + partnerId;
        bulkLogBody += "&appname="     + appName;
        bulkLogBody += "&appOS="       + appOS;
        bulkLogBody += "&appVersion="  + appVersion;
        bulkLogBody += "&uniqueid="    + uniqueId;

        bulkLogBody += "&OSVersion="        + osVersion;
        bulkLogBody += "&DeviceModel="      + deviceModel;
        bulkLogBody += "&NetworkOperator="  + networkOperator;
        bulkLogBody += "&NetworkName="      + networkName;
        bulkLogBody += "&AAIDorIDFV="       + AAIDorIDFV;

        bulkLogBody += "&SDKVersion="   + SDK_VERSION_SHORT;
        bulkLogBody += "&PackageName="  + packageName;
        bulkLogBody += "&NativeVersion="+ nativeVersion;
        bulkLogBody += "&JSVersion="    + jsVersion;

        // Encoded once here. The form content type lets the server decode it back to the raw JSON
        // that the signature covered.
        bulkLogBody += "&BulkJSON="     + encodedBulkJSON;
        bulkLogBody += "&sig="        + sig;


        return bulkLogBody;
    }

    /**
     * Verbose line with the current app fields, which are stored raw.
     */
    protected void qcLog(String action){
        Log.v(QC_GSN_TAG, "Action = " + action + ", AppName = " + this.appName + ", PartnerID = " + this.partnerId + ", Version = " + this.appVersion);
    }

    /**
     * Does not touch the shared signature field; sig comes from generateSignature with the
     * caller's partner and game IDs. appOS is still this app's, so it stays empty until setAppInfo
     * has run.
     */
    protected String generateInstallGameURL(String pID, String gID, String gVer)  {

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_INSTALL;

        String urlInstall = "";
        // new field
        urlInstall += "partnerid=" + pID;
        urlInstall += "&appname="  + gID;
        urlInstall += "&appOS=" + appOS;
        urlInstall += "&appVersion=" + gVer;
        urlInstall += "&uniqueid=" + uniqueId;
        urlInstall += "&actiontype=" + actionType;
        urlInstall += "&actiontime=" + actionTime;
        urlInstall += "&deviceinfo=" + deviceInfo;
        urlInstall += "&NetworkOperator=" + networkOperator;
        urlInstall += "&NetworkName=" + networkName;
        urlInstall += "&AAIDorIDFV=" + AAIDorIDFV;
        urlInstall += "&PackageName=" + packageName;

        urlInstall += "&appStore=" + appStoreSource;

        urlInstall += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlInstall += "&NativeVersion=" + nativeVersion;
        urlInstall += "&IP="  + deviceIP;
        urlInstall += "&SessionStartTime="  + sessionStartTime;
        // Called after actionTime and actionType are set above, because generateSignature reads
        // both.
        urlInstall += "&sig=" + generateSignature(pID, gID);

        return this.urlRequest + urlInstall;
    }

    /**
     * The active URL adds JSVersion to the field set used by install.
     */
    protected String generateActiveAppURL()  {

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_ACTIVE_APP;

        initSignature();

        String urlActive = "";
        // tag Add Start
        urlActive += "partnerid=" + partnerId;
        urlActive += "&appname="  + appName;
        urlActive += "&appOS=" + appOS;
        urlActive += "&appVersion=" + appVersion;
        urlActive += "&uniqueid=" + uniqueId;
        urlActive += "&actiontype=" + actionType;
        urlActive += "&actiontime=" + actionTime;
        urlActive += "&deviceinfo=" + deviceInfo;
        urlActive += "&NetworkOperator=" + networkOperator;
        urlActive += "&NetworkName=" + networkName;
        urlActive += "&AAIDorIDFV=" + AAIDorIDFV;
        urlActive += "&PackageName=" + packageName;

        urlActive += "&appStore=" + appStoreSource;

        urlActive += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlActive += "&NativeVersion=" + nativeVersion;
        urlActive += "&JSVersion=" + jsVersion;

        urlActive += "&IP="  + deviceIP;
        urlActive += "&SessionStartTime="  + sessionStartTime;
        urlActive += "&sig=" + signature;

        return this.urlRequest + urlActive;
    }

    /**
     * Signs inline with a key that leaves out uniqueId: partnerId + appName + the last six
     * characters of actionTime + ALIVE. The fps field is always the text 60.
     */
    protected String generateAliveURL()  {

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_ALIVE;

        // cal sig
        String action = generateActionTime();

        String keyMD5 = this.partnerId + this.appName + action + this.actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyMD5.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            this.signature = hexString.toString();
        } catch (Exception ex) {
            this.signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }

        String urlAlive = "";
        // new field
        urlAlive += "partnerid=" + partnerId;
        urlAlive += "&appname="  + appName;
        urlAlive += "&appOS=" + appOS;
        urlAlive += "&appVersion=" + appVersion;
        urlAlive += "&uniqueid=" + uniqueId;
        urlAlive += "&NetworkOperator=" + networkOperator;
        urlAlive += "&NetworkName=" + networkName;
        urlAlive += "&AAIDorIDFV=" + AAIDorIDFV;
        urlAlive += "&PackageName=" + packageName;

        urlAlive += "&SDKVersion=" + SDK_VERSION_SHORT;

        urlAlive += "&IP="  + deviceIP;
        urlAlive += "&SessionStartTime="  + sessionStartTime;
        urlAlive += "&actiontype=" + actionType;
        urlAlive += "&actiontime=" + actionTime;
        // Account fields from the last login. The clear() defaults are sent until login is called.
        urlAlive += "&ZingName=" + zName;
        urlAlive += "&ZingID=" + zId;
        urlAlive += "&fps=" + "60";
        urlAlive += "&sig=" + signature;

        return this.urlRequest + urlAlive;
    }

    /**
     * The login URL carries accountinfo plus NativeVersion and JSVersion.
     */
    protected String generateLoginURL() {

        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_LOGIN;

        initSignature();

        String urlLogin = "";
        // new field
        urlLogin += "partnerid=" + partnerId;
        urlLogin += "&appname="  + appName;
        urlLogin += "&appOS=" + appOS;
        urlLogin += "&appVersion=" + appVersion;
        urlLogin += "&uniqueid=" + uniqueId;
        urlLogin += "&actiontype=" + actionType;
        urlLogin += "&actiontime=" + actionTime;
        urlLogin += "&deviceinfo=" + deviceInfo;
        urlLogin += "&accountinfo=" + accountInfo;
        urlLogin += "&NetworkOperator=" + networkOperator;
        urlLogin += "&NetworkName=" + networkName;
        urlLogin += "&AAIDorIDFV=" + AAIDorIDFV;
        urlLogin += "&PackageName=" + packageName;

        urlLogin += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlLogin += "&NativeVersion=" + nativeVersion;
        urlLogin += "&JSVersion=" + jsVersion;

        urlLogin += "&IP="  + deviceIP;
        urlLogin += "&SessionStartTime="  + sessionStartTime;
        urlLogin += "&sig=" + signature;

        return this.urlRequest + urlLogin;
    }

    /**
     * Returns the last six characters of actionTime, or the whole value when it is six characters
     * or shorter. Example: 1234567890123 gives 890123. actionTime must not be null.
     */
    protected String generateActionTime(){
        String action =  this.actionTime;
        if ( this.actionTime.length() > LENGHT_SIGNATURE_SPLIT ){
            action = this.actionTime.substring(this.actionTime.length() - LENGHT_SIGNATURE_SPLIT, this.actionTime.length());
        }
        return action;
    }

    /**
     * Does nothing when no listener has been set.
     */
    protected void callListener(String value){
        if (this.listener != null) {
            this.listener.onInstallReferrer(value);
        }
    }

// Sup ---------------------------------------------------------------------------------

    protected static String filterString(String value) {
        // Null is returned unchanged. For each pattern, replace removes every occurrence, and the
        // loop repeats while any remain, which catches matches created by a removal. Example:
        // %5C%5Crr loses its inner %5Cr, leaving %5Cr, which the next pass removes. Patterns run
        // in array order, so removing a pipe can also complete a later percent pattern.
        if (value == null) return value;

        String result = value;
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String find = FILTER_STRING[i];
                while (result.indexOf(find) > -1) {
                    result = result.replace(find, FILTER_REPLACE);
                }
            }
        }
        catch (Exception ex) {
            result = value;
            LogD("FilterString error !");
        }
        return result;
    }

    /**
     * Applied to every caller-supplied or device value. Null becomes empty, separators are
     * stripped, and the result is URL-encoded as UTF-8, so a space becomes + and & becomes %26 and
     * neither can split the query. On failure a marker is prefixed to the value processed so far.
     */
    protected static String formatString(String value) {

        if (value == null) value = "";

        try {
            value = filterString(value);
        }catch (Exception ex){
            value = "filter_" + value;
        }

        try {
            value = URLEncoder.encode(value, "utf-8");
        }catch (Exception ex){
            value = "exception_" + value;
        }

        return value;
    }

    /**
     * Stores the encoded source payload; removeSource deletes it once the server acknowledges it.
     */
    protected void saveSource() {
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_SOURCE, this.sourceInfo);
        edit.commit();
    }

    /**
     * Called on an acknowledged source. It drops the pending payload and sets KEY_SOURCE_LOG so
     * that sendLogSource returns early from then on.
     */
    protected void removeSource() {
        // clear cache
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(KEY_SOURCE);
        edit.putBoolean(KEY_SOURCE_LOG, true);
        edit.commit();
    }

    /**
     * False until removeSource sets the key. Only clearCache removes it again.
     */
    protected boolean checkSoureLogged() {
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_SOURCE_LOG, false);
    }

    /**
     * Stores the encoded Facebook payload; removeSourceFB deletes it once acknowledged.
     */
    protected void saveSourceFB() {
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_SOURCE_FB, this.sourceInfoFB);
        edit.commit();
    }

    /**
     * Facebook counterpart of removeSource, driven by the SOURCEFB reply.
     */
    protected void removeSourceFB() {
        // clear cache
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(KEY_SOURCE_FB);
        edit.putBoolean(KEY_SOURCE_FB_LOG, true);
        edit.commit();
    }

    /**
     * False until removeSourceFB sets the key.
     */
    protected boolean checkSoureLoggedFB() {
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_SOURCE_FB_LOG, false);
    }

    /**
     * An absent key means first open, so a fresh install or cleared data reads as true.
     */
    protected boolean checkFirstOpenApp() {
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_FIRST_OPEN, true);
    }

    /**
     * Called only from the INSTALL reply branch with Result 1.
     */
    protected void firstOpenSuccess() {
        SharedPreferences preferences = this._activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(KEY_FIRST_OPEN, false);
        edit.commit();
    }

    protected String getReferrerURL() {
        String referrer = "";
        // Empty unless GSNInstallReferrer reports success.
        if (this._installReferrer != null && this._installReferrer.isGetReffererSuccess()){
            referrer = this._installReferrer.getReferrer();
        }

        return referrer;
    }

    /**
     * Empty unless GSNInstallReferrer reports success; otherwise returns its value for the given
     * key.
     */
    protected String getReferrerURLParam(String key) {
        String referrerParam = "";
        if (this._installReferrer != null && this._installReferrer.isGetReffererSuccess()){
            referrerParam = this._installReferrer.getKeyReferrerParam(key);
        }

        return referrerParam;
    }

    /**
     * On API 30 (R) and above it asks getInstallSourceInfo for the installing package, and on
     * older devices it uses getInstallerPackageName. Failures and empty answers become short
     * marker strings whose suffix shows the branch: -0 for the newer API and -1 for the older. For
     * example, empty-1 means an older device with no installer recorded.
     */
    protected String getAppStoreInfo(){
        String source = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                try {
                    InstallSourceInfo installerInfo = this._activity.getPackageManager().getInstallSourceInfo(_activity.getPackageName());
                    if (installerInfo != null) {
                        source = installerInfo.getInstallingPackageName();
                        if (source == null || source.equals("")) {
                            source = "empty-0";
                        }
                    }
                    else {
                        source = "none-0";
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    source = "error-0";
                }
            }
            else {
                try {
                    source = this._activity.getPackageManager().getInstallerPackageName(_activity.getPackageName());
                    if (source == null || source.equals("")) {
                        source = "empty-1";
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    source = "error-1";
                }
            }


        } catch (Exception ex) {
            source = "error";
        }

        return source;
    }

    protected String getIPAddress() {
        try {
            // Returns the first address that is not loopback and is 4 bytes long (IPv4), in
            // interface enumeration order, so IPv6 addresses are skipped. If none is found, or an
            // error occurs, the result is empty.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress inetAddress = addresses.nextElement();
                        if ( !inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 ) {
                            LogD("getIPAddress: " + inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogD("getIPAddress error " + ex.getMessage());
        }

        return "";
    }


    //log ---------------------------------------------------------------------------------------------------------------------------------------------
    public static void LogI(String message) {
        // Always written, with SDK_VERSION as the tag.
        Log.i(SDK_VERSION, message);
    }

    public static void LogD(String message) {
        // Debug output appears only when the GSNTracker tag is loggable at VERBOSE, yet it is
        // written under the SDK_VERSION tag.
        if (Log.isLoggable(GSNTRACKER_TAG, Log.VERBOSE)) {
            Log.d(SDK_VERSION, message);
        }
    }

    /**
     * Runs on the request's executor thread. The reply must be JSON with a Result field. An empty
     * reply, as sent after an IOException, a non-JSON reply or a missing Result throws
     * JSONException, and the method returns without changing any flag.
     */
    protected void onResponseService(String action, String response) {
        LogD("onResponseService with action " + action + " : " + response);

        // parse
        JSONObject json = null;
        // 999 marks a result that was not parsed.
        Integer   resultCode = 999;
        try {
            json = new JSONObject(response);
            resultCode = Integer.valueOf(json.getString("Result"));

        } catch (JSONException e) {
            json = null;
        }

        if (json == null || resultCode == 999) return;

        // Only Result 1 confirms an install and clears the first-open flag. Any other code leaves
        // install to be retried next launch.
        if (action.equalsIgnoreCase(ACTION_INSTALL)) {
            if (resultCode == 1) {
                firstOpenSuccess();
            }
        }
        else if (action.equalsIgnoreCase(ACTION_LOGIN)) {

            // Any parsed Result starts the alive loop, not only success. The call is posted to the
            // UI thread so that startLogAlive creates its Handler on the main looper.
            GSNTracker.this._activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // start tracking
                    startLogAlive();
                }
            });
        }
        else if (action.equalsIgnoreCase(ACTION_SOURCE + SOURCE_FACEBOOK)) {
            // SOURCEFB replies come only from sendLogSourceFB, through the three-argument execute.
            if (resultCode == 1) {
                removeSourceFB();
            }
        }
        else if (action.equalsIgnoreCase(ACTION_SOURCE)) {
            if (resultCode == 1) {
                removeSource();
            }
        }
    }

    protected void onResponsePostService(String response) {
        LogD("onResponse Bulk Log : " + response);
    }

    /**
     * Returns 0 when the reply is not JSON or has no Result. A non-numeric Result makes
     * Integer.valueOf throw NumberFormatException out of this method.
     */
    protected int resultCodeResponse(String response){
        int resultCode = 0;
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("Result")) {
                resultCode = Integer.valueOf(json.getString("Result"));
            }

        } catch (JSONException e) {}

        return resultCode;
    }


    /**
     * POST helper for bulk logs. Each execute gets its own single-thread executor, writes the form
     * body as UTF-8, reads the reply and only logs it.
     */
    private class TrackerPostServices {
        public void execute(String url, String body){
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(() -> {
                try {
                    String data = performHttpPostRequest(url, body);
                    // An IOException, including an HTTP error status raised by getInputStream, is
                    // reported as an empty reply.
                    onResponsePostService(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogD("TrackerPostServices::execute error " + e.getMessage());
                    onResponsePostService("");
                }
            });
            service.shutdown();
        }

        private String performHttpPostRequest(String url, String body) throws IOException {
            HttpURLConnection conn = null;
            try {
                LogD("TrackerPostServices " + url + " " + body);

                // The URL is urlBulkLog as set by changeLocalURL, and the body is the form string
                // from generateBulkLog.
                URL serverUrl = new URL(url);
                conn = (HttpURLConnection) serverUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                byte[] postData = body.getBytes(Charset.forName("UTF-8"));

                // try-with-resources closes the output stream, finishing the request body before
                // the reply is read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                // Read the response from the server
                InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(isr);

                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one line before
                // it is parsed.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }

                return response.toString();
            } finally {
                if (conn != null) {
                    // disconnect runs in finally, so the connection is released on success and on
                    // failure.
                    conn.disconnect();
                }
            }
        }

        private void onResponsePostService(String response){
            _inst.onResponsePostService(response);
        }
    }


    /**
     * GET helper for the tracking and diagnostic URLs. A new instance is created per request, so
     * actionType and uniqueAction describe only that request and form the key onResponseService
     * receives; for example, SOURCE plus FB gives SOURCEFB.
     */
    private class TrackerServices{
        private String actionType = "";
        private String uniqueAction = "";

        public void execute(String url, String action) {
            this.actionType = action;
            this.uniqueAction = "";

            // Each request gets its own single-thread executor, so requests run concurrently and
            // replies can arrive in any order.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(() -> {
                try {
                    String data = performHttpGetRequest(url);
                    // Goes to the private onResponseService below, which builds the key from the
                    // fields, not from its action argument.
                    onResponseService(action, data);

                } catch (IOException e) {
                    e.printStackTrace();
                    LogD("TrackerServices::execute error " + e.getMessage());
                    onResponseService(action, "");
                }
            });
            service.shutdown();
        }

        public void execute(String url, String action, String unique){
            this.actionType = action;
            this.uniqueAction = unique;

            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(() -> {
                try {
                    String data = performHttpGetRequest(url);
                    onResponseService(action + unique, data);

                } catch (IOException e) {
                    e.printStackTrace();
                    LogD("TrackerServices::execute error " + e.getMessage());
                    onResponseService(action + unique, "");
                }
            });
            service.shutdown();
        }

        private String performHttpGetRequest(String urlString) throws IOException {

            HttpURLConnection conn = null;

            try {
                LogD("TrackerService " + this.actionType + ":" + urlString);

                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                // Read the response from the server
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // A non-2xx reply makes getInputStream throw before this point, and execute then
                // reports it as an empty reply.
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                return response.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }



        private void onResponseService(String action, String data){
            // Forwards to whatever instance _inst holds when the reply arrives.
            _inst.onResponseService(this.actionType + this.uniqueAction, data);
        }
    }




    //GG LOGIN AAID---------------------------------------------------------------------------------------------------------------------------------------------
    private void getAAID() {

        // A cached ID is applied synchronously and skips the lookup. Otherwise AdvertisingIdClient
        // is queried on a fresh background thread, because that call must not run on the main
        // thread, and the result is stored through setAAID. Any failure stores an empty ID.
        LogD("getAAID");

        String aaidCache = this._activity.getPreferences(Context.MODE_PRIVATE).getString(KEY_SAVE_AAID, "");
        // An empty cache, including one left by a failed lookup, falls through to a fresh lookup.
        if ( aaidCache != null && !aaidCache.equals("")) {
            LogD("AAID Cache: " + aaidCache);

            _inst.setAAID(aaidCache);

            return;
        }

        try {
            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                    String advertId = idInfo.getId();
                    LogD("AAID: " + advertId + " - " + idInfo.isLimitAdTrackingEnabled() + " - " +  _context.getPackageName());

                    _inst.setAAID(advertId);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    LogD("AAID Err-2 : " + ex.getMessage());

                    // Stores an empty ID, which is also cached and therefore triggers another
                    // lookup on the next launch.
                    _inst.setAAID("");
                }
            });
        }catch (Exception ex) {
            ex.printStackTrace();
            LogD("AAID Err-1 : "+ ex.getMessage());
            _inst.setAAID("");
        }

    }

    public static void clearCache() {
        // Works only in test mode, set by setTestSDK(true) or changeLocalURL(LOCAL_TEST). It
        // removes the pending source, the first-open flag and the source-delivered flag, so the
        // next launch behaves like a fresh install. The Facebook keys and the cached advertising ID stay in place.
        if (!_inst._testSDK) return;

        SharedPreferences preferences = _inst._activity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        // clear cached source and first-open flags
        edit.remove(KEY_SOURCE);
        edit.remove(KEY_FIRST_OPEN);
        edit.remove(KEY_SOURCE_LOG);
        edit.commit();

    }

    public static void setTestSDK(boolean isTest) {
        try {
            _inst._testSDK = isTest;
            LogD("setTestSDK " + _inst._testSDK);

        }catch (Exception ex) {
            LogD("setTestSDK Error");
        }
    }

}
