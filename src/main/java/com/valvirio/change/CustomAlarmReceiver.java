package com.valvirio.change;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * When its alarm fires, this receiver restarts CustomDownloaderService if the download still needs
 * it. CustomDownloaderService names this class as its alarm receiver, and a NameNotFoundException
 * is only printed.
 */
public class CustomAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, CustomDownloaderService.class );
		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
	}
}
