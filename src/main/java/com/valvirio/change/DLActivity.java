/*
 * Makes sure a valid expansion data file exists, then launches MainActivity, downloading the file
 * first if needed. The static startDownload, called from BootActivity.execute, can delete the file
 * first, then opens MainActivity if initFileTable accepts its header, or this activity otherwise.
 * Here the user grants read permission and confirms, then startDownload() starts the downloader
 * service and a one-second timer. The timer animates the message and, once the service callbacks
 * set complete, checks the file again and launches MainActivity. Other state callbacks resume
 * pauses, allow cellular data, or show retry and error dialogs.
 */
package com.valvirio.change;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.valvirio.android_googleplay.ffl2j.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

// データのダウンロードや表示を担当
public class DLActivity extends Activity implements IDownloaderClient {
	@Override
	public void onCreate( Bundle $savedInstanceState ) {
		super.onCreate( $savedInstanceState );
		// Reopened from the notification after the process was killed, the path is not set: the
		// boot screen sets it and checks the license before coming back. If the expansion file
		// already passes the header check, downloading is skipped.
		if ( BootActivity.getObbPath() == null ) {
			startActivity( new Intent( DLActivity.this, BootActivity.class ) );
			finish();
		} else if (initFileTable()) {
			startActivity( new Intent( DLActivity.this, MainActivity.class ) );
			finish();
		} else {
			// ダウンロードの進捗表示のdialogで画面が隠れるので空のSurfaceViewを
			// セットしておく
			SurfaceView surfaceView = new SurfaceView( this );
			setContentView( surfaceView );
			// The stub is only made in the download branch, which is why onResume and onStop check
			// it for null.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub( this, CustomDownloaderService.class );
			// A download started earlier in this process and not yet finished skips the
			// confirmation dialog.
			if ( start ) {
				showDialog( 1 );
			} else {
				showDialog( 0 );
			}
		}
	}

	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;	// ダウンロードサービスのインターフェイス

	boolean suspend;			// trueの時はダウンロード完了処理と自動再開を抑止
	static boolean start;		// trueの時はダウンロードの途中でアプリが閉じられた
	boolean retry;				// trueの時はリトライダイアログを出さない
	boolean complete;			// trueの時はダウンロードが完了
	/**
	 * Counter for the dot animation; masking it with 3 keeps the index between 0 and 3 even after
	 * the int overflows.
	 */
	int tick;
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	final int MY_PERMISSIONS_REQUEST=1;

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog $dialog=null;
		switch ( id ) {
			case 0:
				// Without read permission no dialog is built: either an error is shown when a
				// rationale is due, or permission is requested and the result continues in
				// onRequestPermissionsResult.
				if( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ){
					if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
						showError( getString( R.string.PREMISSON_ERROR ) );
					} else {
						ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST );
					}
					break;
				}
				// ダウンロードしますか？ダイアログ
				AlertDialog.Builder alert = new AlertDialog.Builder( this );
				alert.setTitle( getString( R.string.DOWNLOAD_TITLE ) );
				alert.setMessage( getString( R.string.DOWNLOAD_START ) );
				alert.setCancelable( false );
				alert.setPositiveButton( getString( R.string.YES ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						showDialog( 1 );
					}
				});
				alert.setNegativeButton( getString( R.string.NO ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
					finish();
					}
				});
				$dialog = alert.create();
				break;
			case 1:
				// startDownload() builds dlg, which is then returned as the managed dialog.
				startDownload();
				$dialog = dlg;
				break;
		}
		return $dialog;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ){
		switch ( requestCode ){
			case MY_PERMISSIONS_REQUEST:
				// An empty result, as when the request is interrupted, counts as a denial and
				// closes the activity.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					if ( initFileTable() ) {
						startActivity( new Intent( DLActivity.this, MainActivity.class ) );
						finish();
					} else {
						showDialog( 1 );
					}
				}else{
					this.finish();
				}
		}
	}


	@Override
	protected void onResume() {
		// The stub only receives service callbacks while connected; it connects here and
		// disconnects in onStop.
		if ( null != mDownloaderClientStub ) {
			mDownloaderClientStub.connect( this );
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if ( null != mDownloaderClientStub ) {
			mDownloaderClientStub.disconnect( this );
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the timer would keep posting updates to a finished activity's dialog.
		if ( timer != null ) {
			timer.cancel();
		}
	}

	// 指定があればdataファイルを削除し、ダウンロードを開始する
	static void startDownload( Activity activity, boolean $delete ) {
		if ( $delete ) {
			deleteDataFile();
		}
		if ( initFileTable() ) {
			activity.startActivity (new Intent( activity, MainActivity.class ) );
			// Passing 0, 0 turns off the transition animation into the game.
			activity.overridePendingTransition( 0, 0 );
		} else {
			activity.startActivity( new Intent( activity, DLActivity.class ) );
		}
	}

	ProgressDialog dlg;
	Timer timer;

	// ダウンロードの開始
	private void startDownload() {
		// Set before the service starts, so that reopening the activity goes straight back to the
		// progress dialog.
		start = true;
		dlg = new ProgressDialog( this );
		dlg.setTitle( getString( R.string.DOWNLOAD_TITLE ) );
		dlg.setMessage( getString( R.string.DOWNLOAD_DATA ) );
		dlg.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		// A maximum of 1 is used until onDownloadProgress supplies the real totals.
		dlg.setMax( 1 );
		dlg.setCancelable( false );

		dlg.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey( DialogInterface dialogInterface, int keyCode, KeyEvent event ) {
				// Back opens a close prompt. suspend stays true while it is open, so the timer
				// won't launch the game and a paused download isn't resumed. YES pauses and
				// finishes, while NO or cancelling clears suspend.
				if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
					AlertDialog.Builder alert = new AlertDialog.Builder( DLActivity.this );
					alert.setMessage( getString( R.string.CLOSE_APP ) );
					alert.setPositiveButton( getString( R.string.YES ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							if ( mRemoteService != null ) {
								// ダウンロードを停止
								mRemoteService.requestPauseDownload();
							}
							// アプリを終了
							finish();
						}
					});
					alert.setNegativeButton( getString( R.string.NO ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							suspend = false;
						}
					});
					alert.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog ) {
							suspend = false;
						}
					});
					suspend = true;
					alert.show();
					return true;
				}
				return false;
			}
		});

		// ドットの流れるダウンロード進捗表示を作製
		timer = new Timer();
		// First run after one second, then every second; with tick 0, 1, 2, 3 the message ends in
		// "", ".", "..", "..." and then repeats.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String $str[] = {"", ".", "..", "..."};
						dlg.setMessage(getString(R.string.DOWNLOAD_DATA) + $str[tick++ & 3]);
						// complete is cleared first, so the file check and the launch or error
						// happen once for each completion.
						if (!suspend && complete) {
							complete = false;
							if (DLActivity.initFileTable()) {
								DLActivity.this.startActivity(new Intent(DLActivity.this, MainActivity.class));
								DLActivity.this.finish();
							} else {
								showError(getString(R.string.ERROR));
							}
						}
					}
				});
			}
		}, 1000, 1000);

		try {
			Intent $launchIntent = DLActivity.this.getIntent();
			// The notification's intent reopens this class with NEW_TASK and CLEAR_TOP and the
			// launch intent's action and categories; after a process restart onCreate sends it on
			// to BootActivity.
			Intent $intent = new Intent( DLActivity.this, getClass() );
			$intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
			$intent.setAction( $launchIntent.getAction() );
			if ( $launchIntent.getCategories() != null ) {
				for ( String $str : $launchIntent.getCategories() ) {
					$intent.addCategory( $str );
				}
			}
			PendingIntent $pendingIntent = PendingIntent.getActivity( DLActivity.this, 0, $intent, PendingIntent.FLAG_UPDATE_CURRENT );
	
			// ダウンロードの必要があれば開始し、すでにダウンロード済みなら現在のステートコードを持って来る
			int $state = DownloaderClientMarshaller.startDownloadServiceIfRequired( DLActivity.this, $pendingIntent, CustomDownloaderService.class );

			// When nothing needs downloading, complete is set here and the timer's next tick
			// checks the file.
			if ( $state == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED ) {
				complete = true;
			}
		} catch ( Exception e ) {
			// On failure the stack trace is printed and the progress dialog stays open.
			e.printStackTrace();
		}
	}

	// ダウンロードサービスとの接続が確立された時
	@Override
	public void onServiceConnected( Messenger m ) {
		// The proxy sends commands to the service, and onClientUpdated gives the service this
		// activity's messenger for callbacks.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy( m );
		// サービスに自身のステートを送信
		mRemoteService.onClientUpdated( mDownloaderClientStub.getMessenger() );
	}

	// ダウンロードの状態変化に応じて進捗表示の更新や再開、エラー表示を行う
	@Override
	public void onDownloadStateChanged( int newState ) {
		boolean $indeterminate = false;
		switch (newState) {
			// States before any bytes arrive show an indeterminate bar.
			case IDownloaderClient.STATE_IDLE:				// 0x01
			case IDownloaderClient.STATE_FETCHING_URL:		// 0x02
			case IDownloaderClient.STATE_CONNECTING:		// 0x03
				$indeterminate = true;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:		// 0x04
				break;
			case IDownloaderClient.STATE_COMPLETED:			// 0x05
				// Returns early; the timer does the check and the launch on its next tick.
				start = false;
				complete = true;
				return;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:							// 0x07
				// Automatic resume is held back only while the close prompt is open.
				if (!suspend ) mRemoteService.requestContinueDownload();
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:	// 0x08
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:				// 0x09
				// Cellular data is allowed and the download resumed without asking the user.
				mRemoteService.setDownloadFlags( IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR );
				mRemoteService.requestContinueDownload();
				break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:	// 0x0E
				showError( getString( R.string.SAVE_ERROR ) );
				break;
			default:
				// 何らかのエラー
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!retry) {
							retry = true;
							AlertDialog.Builder $alert = new AlertDialog.Builder(DLActivity.this);
							$alert.setTitle(getString(R.string.DOWNLOAD_TITLE));
							$alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
							$alert.setCancelable(false);
							$alert.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									retry = false;
									mRemoteService.requestContinueDownload();
								}
							});
							$alert.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							});
							$alert.show();
						}
					}
				});
				$indeterminate = true;
				break;
		}
		if ( dlg != null ) {
			dlg.setIndeterminate( $indeterminate );
		}
	}
	@Override
	public void onDownloadProgress( DownloadProgressInfo progress ) {
		if ( dlg != null ) {
			// The bar is scaled to the overall byte totals the service reports.
			dlg.setMax( (int) progress.mOverallTotal );
			dlg.setProgress( (int)( progress.mOverallProgress ) );
		}
	}

	/**
	 * エラーを表示する
	 * @param $message	エラーメッセージ
	 */
	void showError( final String $message ) {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder $alert = new AlertDialog.Builder( DLActivity.this );
				$alert.setMessage( $message );
				$alert.setCancelable( false );
				$alert.setPositiveButton( getString( R.string.OK ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						DLActivity.this.finish();
					}
				});
				$alert.show();
			}
		});
	}

	// dataファイルを削除
	static void deleteDataFile() {
		File f = new File( BootActivity.getObbPath() );
		// The result of delete is ignored, so a missing file is not an error.
		f.delete();
	}

	/**
	 * Reads a little-endian int at p; for example, bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
	 * The top byte is not masked, so its sign carries into the result.
	 */
	static int ROM_S4( byte[] a, int p ) {
		return ( a[p+3] << 24 ) | ( ( a[p+2]&255 ) << 16 ) | ( ( a[p+1]&255 ) << 8 ) | ( a[p+0]&255 );
	}

	/**
	 * Each byte is XORed with bits 24 to 31 of a linear congruential sequence that advances once
	 * per byte. Because XOR undoes itself, the same call with the same seed both encodes and
	 * decodes.
	 */
	static void encode( byte[] buf, long seed ) {
		for ( int i=0; i < buf.length; i++ ) {
			seed = ( (seed * 1103515245) + 12345 ) & 0xffffffff;
			buf[i] ^= ( seed >> 24 );
		}
	}

	// tableファイル読み込み
	static boolean initFileTable() {

		// Returns true only when the first 16 bytes, decoded with ENCODE_KEY, hold the expected
		// identifier and a stored size equal to the file's length. do/while(false) lets each
		// failed check break out, and any exception, such as a missing file or no permission,
		// gives false.
		boolean $ret = false;

		int ENCODE_KEY = 567890;	// ヘッダー復号用の固定Key
		int size;
		InputStream is = null;
		do {
			try {
				String $path = BootActivity.getObbPath();
				File $fl = new File( $path );
				size = (int)$fl.length();
				is = new FileInputStream( $fl );
	
				// ヘッダー読み込み
				int sz=0;
				byte[] header = new byte[0x10];
				// read may return fewer bytes than asked, so reading repeats until the header is
				// full.
				while ( sz < header.length ) {
					sz += is.read( header, sz, header.length - sz);
				}
				encode( header, ENCODE_KEY );
	
				// 識別子とサイズ確認
				if ( ROM_S4( header, 0 ) != 0x31435241 ) break;
				int rs = ROM_S4( header, 4 );
				// Rejects a partial file: for example, a stored size of 1000 with a 900-byte file
				// returns false.
				if ( size != rs ) break;
	
				$ret = true;
			} catch( Exception e ) {
            } finally {
                // Runs after a break as well, so the stream is closed on every path.
                try { if( is != null ) is.close(); } catch( Exception e ) {}
            }
		} while ( false );

		return $ret;
	}
}
