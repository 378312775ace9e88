/*
 * Starts the app by saving any launch option from the intent data and building the expansion file
 * path. If a license check already passed in this process, it goes straight on; otherwise it runs
 * a license check behind a spinner dialog. checkLicense starts the checker and a thread that polls
 * until allow() sets step to 1, then, on the UI thread, marks success and calls execute, which
 * hands off to DLActivity.startDownload. Denials and errors show dialogs that either retry or
 * close the activity. succeeded and obbPath are static, so they last for the process and are read
 * by other classes.
 */
package com.valvirio.change;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.valvirio.android_googleplay.ffl2j.R;

// ゲームの開始やライセンスチェックなどその他初期処理を担当
public class BootActivity extends Activity implements LicenseCheckerCallback {
	@Override
	public void onCreate( Bundle $savedInstanceState ) {
		super.onCreate( $savedInstanceState );
		// インテントのデータ部分にLaunchOptionが設定されている（データがなければ未設定なので何もしない）
		Uri data = getIntent().getData();
		if ( data != null ) {
			MainActivity.setLaunchOption( data.toString() );
		}
		// Must run before execute, because DLActivity reads the path through getObbPath and sends
		// the user back here when it is null.
		initObbPath();
		// succeeded is static and only set after allow(), so a new process always repeats the
		// check.
		if( getEndSucceeded() ){
			// 全てのチェックをパスしているので即ゲームを開始
			execute();
		} else {
			String deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
			// The policy's stored response data is keyed by SALT, the package name and ANDROID_ID;
			// CustomDownloaderService returns the same key and SALT for its own check.
			m_Checker = new LicenseChecker( this , new ServerManagedPolicy( this , new AESObfuscator( SALT, getPackageName(), deviceId ) ) , getPublicKey() );
			// Dialog id 0 reaches onCreateDialog, which calls checkLicense and returns the spinner
			// it built.
			showDialog( 0 );
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// m_Checker stays null when the check was skipped because an earlier one had passed.
		if (m_Checker != null)
			m_Checker.onDestroy();
	}

	public static String getPublicKey() {
		return BASE64_PUBLIC_KEY_W;
	}

	private LicenseChecker m_Checker = null;

	public final static String BASE64_PUBLIC_KEY_J = "YOUR_BASE64_PUBLIC_KEY_J";
	public final static String BASE64_PUBLIC_KEY_W = "YOUR_BASE64_PUBLIC_KEY_W";
	// アプリ固有のソルトに置き換える
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Static, so a passed check lets later launches in the same process skip licensing.
	 */
	private static boolean succeeded = false;
	private ProgressDialog dlg;
	/**
	 * volatile because the polling thread reads step and cancel while allow() and the dialog's
	 * cancel listener write them from other threads.
	 */
	private volatile int step=0;
	private volatile boolean cancel=false;

	void checkLicense() {
		cancel = false;
		step = 0;

		dlg = new ProgressDialog( BootActivity.this );
		dlg.setTitle( getString( R.string.app_name ) );
		dlg.setMessage( getString( R.string.CONNECTING ) );
		dlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		dlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				cancel = true;
				BootActivity.this.finish();
			}
		});

		Thread $thread = new Thread() {
			@Override
			public void run() {
				m_Checker.checkAccess( BootActivity.this );
				// Polls every 100 ms. Only allow() ends the loop normally, and cancelling the
				// dialog ends the thread instead; a retried checkAccess from dontAllow can still
				// let this same loop finish.
				while ( step != 1 ) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
					}
					if ( cancel ) return;
				}
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						// cancel is checked again because the dialog may be cancelled after the
						// loop ends but before this runnable runs.
						if ( !cancel ) {
							succeeded = true;
							dlg.hide();
							execute();
						}
					}
				});
			}
		};
		$thread.start();
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		// Only id 0 is handled; any other id returns null.
		Dialog $dialog=null;
		switch ( id ) {
			case 0:
				checkLicense();
				$dialog = dlg;
				break;
		}
		return $dialog;
	}

	public void execute() {
		// false keeps the existing data file; the static method either launches the game or opens
		// the download screen.
		DLActivity.startDownload( BootActivity.this, false );
		finish();
	}

	public static boolean getEndSucceeded(){
		return succeeded;
	}

	private static String obbPath;
	public void initObbPath()
	{
		// 1 is used when the package info can't be read.
		int v = 1;
		try {
			v = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_META_DATA ).versionCode;
		} catch( Exception e ) {
		}
		// For example, with versionCode 3 the path is <obbDir>/main.3.<package name>.obb.
		obbPath = getObbDir() + "/main." + v + "." + getPackageName() + ".obb";
	}

	public static String getObbPath() {
		return obbPath;
	}

	/**
	 * エラーを表示する
	 * @param $message	エラーメッセージ
	 */
	void showError( final String $message ) {

		// Posted to the UI thread so the license callbacks can call it from any thread; OK
		// finishes the activity.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder $alert = new AlertDialog.Builder( BootActivity.this );
				$alert.setMessage( $message );
				$alert.setCancelable( false );
				$alert.setPositiveButton( getString( R.string.OK ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						BootActivity.this.finish();
					}
				});
				$alert.show();
			}
		});
	}

	@Override
	public void allow( int reason ) {
		// Callbacks that arrive after the user cancelled and the activity is finishing are
		// ignored.
		if ( isFinishing() ) return;
		// Should allow user access.
		step = 1;
	}

	@Override
	public void dontAllow(int reason) {
		if ( isFinishing()) return;
		// A RETRY result asks the user: YES calls checkAccess again while the polling thread keeps
		// waiting, and NO finishes the activity.
		if ( reason == Policy.RETRY ) {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder $alert = new AlertDialog.Builder( BootActivity.this );
					$alert.setTitle( getString( R.string.app_name ) );
					$alert.setMessage( getString( R.string.DOWNLOAD_ERROR ) );
					$alert.setCancelable( false );
					$alert.setPositiveButton( getString( R.string.YES ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							m_Checker.checkAccess( BootActivity.this );
						}
					});
					$alert.setNegativeButton( getString( R.string.NO ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							BootActivity.this.finish();
						}
					});
					$alert.show();
				}
			});
		} else {
			// Every other denial reason ends with an error dialog.
			showError( getString( R.string.ERROR ) );
		}
	}

	@Override
	public void applicationError( int reason ) {
		if (isFinishing() ) return;
		showError( getString( R.string.ERROR ) );
	}
}
