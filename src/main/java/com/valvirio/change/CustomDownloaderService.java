package com.valvirio.change;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Download service that reuses BootActivity's public key and SALT and points its alarms at
 * CustomAlarmReceiver.
 */
public class CustomDownloaderService extends DownloaderService {

	@Override
	public String getPublicKey() {
		return BootActivity.getPublicKey();
	}

	@Override
	public byte[] getSALT() {
		return BootActivity.SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return CustomAlarmReceiver.class.getName();
	}
}
