/*
 * Reads the Play install referrer once through the Install Referrer client. The constructor starts
 * the connection; when setup finishes OK the referrer text is kept, split into its URL-decoded
 * key=value pairs, marked as a success and the connection is ended. Any other result leaves it
 * unsuccessful, so GSNTracker's getters keep returning empty strings.
 */
package com.zaltatia.tracker;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GSNInstallReferrer {

    protected InstallReferrerClient referrerClient;
    protected boolean isSuccess = false;
    protected String  referrer  = "";
    protected Map<String, String> referrerParams = new HashMap<>();

    public GSNInstallReferrer(Context context) {
        try {
            this.referrerClient = InstallReferrerClient.newBuilder(context).build();
            this.referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    GSNTracker.LogD("InstallReferrer setup " + responseCode);
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        readReferrer();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    GSNTracker.LogD("InstallReferrer disconnected");
                }
            });
        } catch (Exception ex) {
            GSNTracker.LogD("InstallReferrer error " + ex.getMessage());
        }
    }

    protected void readReferrer() {
        try {
            ReferrerDetails details = this.referrerClient.getInstallReferrer();
            String text = details.getInstallReferrer();
            if (text == null) text = "";

            for (String pair : text.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    this.referrerParams.put(URLDecoder.decode(pair.substring(0, index), "utf-8"),
                            URLDecoder.decode(pair.substring(index + 1), "utf-8"));
                }
            }

            this.referrer  = text;
            this.isSuccess = true;
            this.referrerClient.endConnection();
        } catch (Exception ex) {
            GSNTracker.LogD("InstallReferrer read error " + ex.getMessage());
        }
    }

    public boolean isGetReffererSuccess() {
        return this.isSuccess;
    }

    public String getReferrer() {
        return this.referrer;
    }

    /**
     * The URL-decoded value of one referrer parameter, or an empty string when it is absent.
     */
    public String getKeyReferrerParam(String key) {
        String value = this.referrerParams.get(key);
        return value == null ? "" : value;
    }
}
