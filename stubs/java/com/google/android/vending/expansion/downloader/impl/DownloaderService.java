// Stand-in for the expansion downloader library's DownloaderService, which no registry serves.
// Like the real service it learns what to fetch through the licence check; the licence server
// stand-in always refuses, so it reports the unlicensed failure and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicense();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // Nothing is downloaded, so the networks allowed change nothing here.
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    setState(mState);
                    break;
            }
        }
    });

    private final LicenseCheckerCallback mLicenseCallback = new LicenseCheckerCallback() {
        @Override
        public void allow(int reason) {
            // The policy stand-in holds no file URLs from a server, so there is nothing to fetch.
            setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        }

        @Override
        public void dontAllow(int reason) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }

        @Override
        public void applicationError(int errorCode) {
            setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        }
    };

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /**
     * This is never called in the stub, while the library uses the alarm receiver to restart an
     * interrupted download.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(getSALT(), getPackageName(), deviceId)), getPublicKey())
                .checkAccess(mLicenseCallback);
    }

    /**
     * The client hears only state changes from this stub: it shows no notification and never sends
     * progress, unlike the library's service.
     */
    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
