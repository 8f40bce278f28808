/*
 * Collects bulk logs into one batch and hands the batch to GSNTracker.processBulkLog as a JSON
 * array. Each add schedules a scanLog TIME_INTERVAL_BULK_LOG ms later on the activity's main
 * looper, so logs added close together travel in one batch. Adds may come from any thread.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BulkLogMgr {

    private static BulkLogMgr _inst = null;

    protected Handler _handler;
    /**
     * JSON text of each log in the current batch.
     */
    protected List<String> _logs = new ArrayList<>();

    public static synchronized BulkLogMgr getInstance() {
        if (_inst == null) {
            _inst = new BulkLogMgr();
        }
        return _inst;
    }

    public void init(Activity activity) {
        this._handler = new Handler(activity.getMainLooper());
    }

    public void addLog(String action, String playerID, String reportCode, String portalID, String startEndPhase, String packageName, String status, String duration, String extraData) {
        try {
            JSONObject json = new JSONObject();
            json.put("Action",      action);
            json.put("PlayerID",    playerID);
            json.put("ReportCode",  reportCode);
            json.put("PortalID",    portalID);
            json.put("StartOrEnd",  startEndPhase);
            json.put("PackageName", packageName);
            json.put("StepStatus",  status);
            json.put("Duration",    duration);
            json.put("ExtraData",   extraData);

            addCustomLog(json.toString());
        } catch (Exception ex) {
            GSNTracker.LogD("BulkLogMgr addLog error " + ex.getMessage());
        }
    }

    public void addCustomLog(String logData) {
        synchronized (this) {
            this._logs.add(logData);
        }

        this._handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLog();
            }
        }, GSNTracker.TIME_INTERVAL_BULK_LOG);
    }

    /**
     * Sends the whole batch as one JSON array and starts a new one. An empty batch sends nothing.
     */
    public void scanLog() {
        String bulkJSON;
        synchronized (this) {
            if (this._logs.isEmpty()) return;

            bulkJSON = "[" + TextUtils.join(",", this._logs) + "]";
            this._logs = new ArrayList<>();
        }

        GSNTracker.processBulkLog(bulkJSON);
    }
}
