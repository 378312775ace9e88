/*
 * Connects a game running in one NativeActivity to Android and Google Play services. Static
 * methods reach the activity through m_sActivity, which onCreate sets. Work that takes time
 * (dialogs, web popups, the intro movie, Play Games sign-in, cloud snapshot save and load) is
 * started on the UI thread or an AsyncTask. Its outcome is left in static fields, and callers poll
 * getters such as cloud_load_second, cloud_save_check, isEditTextExec and getWebViewLinkURL for
 * it. System bars are hidden again after most input by reapplying the flags chosen in onCreate.
 * Lifecycle hooks pause, resume and stop the movie, and onResume sends the user back to
 * BootActivity until its work has succeeded.
 */
package com.valvirio.change;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.valvirio.android_googleplay.ffl2j.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;

/**
 * Implements the Google API client callbacks itself, so onConnected, onConnectionSuspended and
 * onConnectionFailed drive the sign-in and cloud-load fields kept further down.
 */
public class MainActivity extends NativeActivity
        implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    // for debug
    private static final boolean DEBUG = false;

    // singleton Activity
    static MainActivity m_sActivity = null;

    /* ---------------------------------
     * basic function
     * --------------------------------- */

    private View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener =
        new View.OnSystemUiVisibilityChangeListener(){
            // Registered on the decor view in onStart. SYSTEM_UI_FLAG_VISIBLE is zero, so this
            // only fires once no hide flag is left set.
            @Override
            public void onSystemUiVisibilityChange(int visibility){
                // The system bars came back. They are hidden again right away.
                if( visibility == View.SYSTEM_UI_FLAG_VISIBLE ){
                    SystemUiVisibility();
                }
            }
        };

    /**
     * get user memory
     */
    public static long getUseMemory() {
        // Reports Java heap use in bytes as the heap currently reserved minus its free part; for
        // example, 64 MB total with 20 MB free gives 44 MB.
        Runtime r = Runtime.getRuntime();
        return r.totalMemory() - r.freeMemory();
    }

    /**
     * id3d_GetObbPath
     * @return OBBPATH
     */
    public static String getObbPath() {
        // Prefers the path BootActivity recorded and falls back to main.obb inside this app's OBB
        // directory when that is null. Needs m_sActivity, so it works only after onCreate.
        String path = BootActivity.getObbPath();
        if (path == null) {
            path = m_sActivity.getObbDir()+"/main.obb";
        }
        return path;
    }

    /**
     * get language
     */
    public static int getLanguage() {
        // Reads only the first byte of the raw language resource and returns it sign-extended to
        // int. A failed open or read is swallowed and the zero-filled buffer yields 0. If the open
        // failed, is stays null and the close below throws an exception that is caught.
        InputStream is = null;
        byte[] allbuffer = new byte[1];

        // read file
        try{
            // open
            is = m_sActivity.getResources().openRawResource(R.raw.language);
            is.read(allbuffer);
        }catch( Exception e ){
        }
        try{
            is.close();
        }catch( Exception e ){
        }
        return allbuffer[0];
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug.print("onCreate");

        // Must be assigned before anything else in onCreate, because SystemUiVisibility, the media
        // helpers and the cloud code reach the activity only through this field.
        m_sActivity = this;

        // StreamSound
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // cloud
        cloudswitch = 0;

        // cloudswitch stays 0 and googleApiClient stays null when Play services are missing.
        if (checkPlayServices()) {
            // cloudswitch 1 marks the cloud path as available; cloud_load_second reads it, and a
            // failed load turns it off again.
            cloudswitch = 1;

            // Create the Google API Client with access to Games and Drive
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .build();

            // The auto-sign-in flag lives in a private preference file named after this class. It
            // defaults to true, so a first launch connects at once. setAutoSignIn clears it after
            // a sign-out or a failed sign-in.
            SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            boolean autoStart = prefs.getBoolean("autoSignIn", true);
            if (autoStart) {
                googleApiClient.connect();
            }
        }

        // inherit launch option
        Intent intent = getIntent();
        // A launch URI becomes the launch option that callers read through getLaunchOption.
        // onResume also takes ACTION_VIEW data from intents that arrive later.
        Uri uri = intent.getData();
        if (uri != null) {
            m_launchOption = uri.toString();
        }

        setContentView(R.layout.main);

        // ----------------------------

        try{
            // Lookup failures are only logged, so the activity still comes up.
            mlayout = findViewById(R.id.mainview);
        }catch(Exception e){
            debug.print(e.toString());
        }
        try{
            mvideo = findViewById(R.id.videoView);
            // setZOrderOnTop places the video surface above the rest of the window, so the movie
            // shows over everything else.
            mvideo.setZOrderOnTop(true);
        }catch(Exception e){
            debug.print(e.toString());
        }

        // 現在のImmersiveSticky状態を取得
        m_window = getWindow();
        m_view = m_window.getDecorView();
        // Below KitKat only the low-profile flag (dimmed bars) is available. From KitKat on, the
        // sticky immersive flags hide the status and navigation bars and let the layout run
        // beneath them. The chosen mask is reused by every later SystemUiVisibility call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view_visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        else {
            view_visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        SystemUiVisibility();
    }

    @Override
    protected void onStart() {
        // Attaching the listener here means the bars are hidden again whenever they reappear while
        // the activity is started.
        super.onStart();
        // リスナーの登録
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener( mOnSystemUiVisibilityChangeListener );
    }
    
    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        debug.print("onPause");

        // Saves the movie position, so onResume can restart the movie from that point.
        pauseMedia();
    }


    /**
     * onResume
     */
    @Override
    protected void onResume() {
    
        // getIntent returns whatever onNewIntent last passed to setIntent, so links delivered to
        // the running activity are picked up here too.
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if ( Intent.ACTION_VIEW.equals(action) && data != null) {
            m_launchOption = data.toString();
            // ※一度読み取ったら毎起動ごとに読み取らないようにnull指定しておく
            intent.setData(null);
        }

        SystemUiVisibility();

        super.onResume();
        debug.print("onResume");

        rePlayMedia();

        // ブート処理のすべての処理が完了していないなら処理を戻す
        if (BootActivity.getEndSucceeded() == false) {
            // super.finish is used on purpose. The overridden finish would end the whole process
            // before BootActivity could start.
            startActivity(new Intent(this, BootActivity.class));
            super.finish();
        }
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the movie only if it is still playing and was started by this class.
        stopMedia();

        debug.print("onDestroy");
    }

    /**
     * onNewIntent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the new link data.
        setIntent(intent);
    }

    /**
     * finish
     */
    @Override
    public void finish() {
        debug.print("finish");

        // Every finish call, including those from the exit dialog and the Play services checks,
        // ends the process at once instead of only closing this activity.
        System.exit( 0 );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        debug.print("onActivityResult");
        debug.print("requestCode"+requestCode);
        debug.print("resultCode"+resultCode);

        // The result of the Play services error dialog. Anything but RESULT_OK ends the app.
        if( requestCode == REQUEST_GOOGLE_PLAY_SERVICES){
            if( resultCode != Activity.RESULT_OK ){
                finish();
            }
        }else if(requestCode == RC_SIGN_IN) {
            // Both flags are cleared, so onConnectionFailed may start a fresh resolution on the
            // next failure.
            resolvingConnectionFailure = false;
            isPushSignInButton  = false;
            if (resultCode == RESULT_OK) {
                googleApiClient.connect();
            } else {
                setAutoSignIn(false);
                // Bring up an error dialog to alert the user that sign-in
                // failed. The R.string.signin_failure should reference an error
                // string in your strings.xml file that tells the user they
                // could not be signed in, such as "Unable to sign in."
                BaseGameUtils.showActivityResultError(this,
                        requestCode, resultCode, R.string.signin_failure, R.string.signin_other_error);
                // A cloud_load_first call was waiting on this sign-in. State 4 makes
                // cloud_load_second answer LOGINNG.
                if (first_cloud_set == 1) {
                    first_cloud_set = 0;
                    cloud_load_start = 4;
                }
            }
        }else if (requestCode == RC_SHOW_ACHIEVE) {
            // The user signed out from the achievements screen, so auto sign-in is switched off
            // before disconnecting.
            if ( resultCode == GamesActivityResultCodes.RESULT_SIGN_OUT ) {
				setAutoSignIn(false);
                m_sActivity.googleApiClient.disconnect();
            }
        }else if( requestCode == RC_LIST_SAVED_GAMES ){
        }else if( requestCode == RC_SELECT_SNAPSHOT ){
        }else if( requestCode == RC_LOAD_SNAPSHOT ){
        }else if( requestCode == RC_SAVE_SNAPSHOT){
            // A save result carries snapshot metadata and, optionally, a conflict id and a retry
            // count that defaults to MAX_SNAPSHOT_RESOLVE_RETRIES. Without a conflict id the save
            // is simply repeated against that snapshot.
            if( resultCode == Activity.RESULT_OK ){
                if( data != null ){
                    if( data.hasExtra("snapshotmeta") ){
                        String conf = data.getStringExtra( "conflictId");
                        int retry = data.getIntExtra( "retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
                        SnapshotMetadata snap = data.getParcelableExtra( "snapshotmeta");
                        if( conf == null ){
                            saveSnapshot( snap );
                        }else{
                            resolveSnapshotConflict(requestCode, conf, retry, snap);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * onKeyDown
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent msg ){
        debug.print("onKeyDown:"+keyCode);

        boolean flag = false;
        // Back is consumed and only hides the bars again, so it never leaves the activity. Every
        // other key returns false here.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            SystemUiVisibility();
            flag = true;
        }

        return flag;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        debug.print("onKeyUp:"+keyCode);

        // Always returns false, so no key release is reported as handled here.
        SystemUiVisibility();

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            debug.print("Key Event Down:"+event.getKeyCode());
        }
        if (event.getAction() == KeyEvent.ACTION_UP){
            debug.print("Key Event ACTION_UP:"+event.getKeyCode());

            // Every key release hides the bars again before normal dispatch continues.
            SystemUiVisibility();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * create dialog
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch( id ){
        // Dialog 0 is the exit confirmation opened by openExitDialog. OK calls the overridden
        // finish, which ends the process. Cancel only hides the bars again.
        case 0:
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(this.getString("app_name"));
            dlg.setMessage(this.getString("CLOSE_APP"));
            dlg.setPositiveButton(this.getString("OK"),
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            dlg.setNegativeButton(this.getString("Cancel"),
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    SystemUiVisibility();
                }
            });
            dialog = dlg.create();
            break;
        }

        return dialog;
    }

    /**
     *  得る
     */
    public String getString( String name ){
        // Looks up a string resource by its name. getIdentifier gives 0 for an unknown name, and
        // getString(0) then throws Resources.NotFoundException.
        return getString(getResources().getIdentifier(name,"string",getPackageName()));
    }

    /**
     *  SystemUiVisibility
     */
    public static void SystemUiVisibility() {
         // Needs m_sActivity and m_view from onCreate, and applies the mask chosen there.
         debug.print("SystemUiVisibility");
         // 隠す
         m_sActivity.m_view.setSystemUiVisibility(m_sActivity.view_visibility);
    }

    /**
     * open exit dialog
     */
    public static void openExitDialog(){
        // showDialog has to run on the UI thread, so the call is posted there. onCreateDialog
        // builds dialog 0 the first time it is shown.
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_sActivity.showDialog(0);
            }
        });
    }

    /**
     * createUUID
     */
    public String GetUUID(){
        // Returns a new random UUID string on every call and stores nothing.
        return UUID.randomUUID().toString();
    }

    public native void env();

    public static void createFolder( String path ){
        debug.print("createFolder");

        // Paths are relative to the app's internal files directory. mkdirs also creates missing
        // parents, and its boolean result is not checked.
        File file = new File( m_sActivity.getFilesDir().toString()+"/"+path );
        if( !file.exists() ){
            debug.print("make folder");
            file.mkdirs();
        }
    }

    /**
     * get version code
     */
    public static int getVersionCode(){
        PackageManager pm = m_sActivity.getPackageManager();
        // Stays 0 if the package lookup throws.
        int result = 0;

        try {
            PackageInfo pi = pm.getPackageInfo(m_sActivity.getPackageName(), 0);
            result = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * get version name
     */
    public static String getVersionName(){
        PackageManager pm = m_sActivity.getPackageManager();
        // Stays the empty string if the package lookup throws.
        String result = "";

        try {
            PackageInfo pi = pm.getPackageInfo(m_sActivity.getPackageName(), 0);
            result = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    // 動画再生
    private boolean mMediaPlay = false;
    /**
     * mMediaPlay marks a requested movie and is what isPlayMedia reports. mMediaPlaying is set
     * only once playVideo actually starts, and it is what pause, resume and stop act on.
     */
    private boolean mMediaPlaying = false;
    /**
     * Playback position in milliseconds saved by pauseMedia. The next playVideo uses it once and
     * then resets it to 0.
     */
    private int mMediaPlayPosition = 0;
    /**
     * Index of the last requested movie; rePlayMedia reuses it.
     */
    private int mMediaIndex = 0;
    public int playAssertMedia(final int index, boolean playbg ){
        // The flags are set on the caller's thread before the UI thread runs playVideo, so
        // isPlayMedia is true at once. The return value is always 0.
        debug.print("playMedia" + index);
        mMediaIndex = index;
        mMediaPlay = true;
        mMediaPlaying = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playVideo( index );
            }
        });
        return 0;
    }

    // 動画停止
    public void stopMedia(){
        // Acts only while the video view is playing. If this class started the movie, playback
        // stops right away, and the view cleanup is posted to mHandler's main-thread queue from a
        // short-lived thread. Both flags are cleared whenever the view was playing.
        if( mvideo.isPlaying() ){
            if( mMediaPlaying ){
                mvideo.stopPlayback();
                Thread thread = new Thread(new Runnable(){
                    public void run(){
                        mHandler.post(new Runnable(){
                            public void run(){
                                if (mPopupWindow != null) {
                                    mPopupWindow.dismiss();
                                }
                                mPopupWindow = null;
                                mvideo.setVisibility(View.GONE);
                                SystemUiVisibility();
                                // Restores the keep-screen-on flag to what sleepIdleTimerDisabled
                                // last asked for, since the movie has ended.
                                if( m_sActivity.isSleepIdleTimerDisabled ){
                                    m_sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                } else {
                                    m_sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
            mMediaPlay = false;
            mMediaPlaying = false;
        }
    }

    // 動画再開
    public void rePlayMedia(){
        debug.print("rePlayMedia:"+mMediaPlaying);
        // Runs from onResume. mMediaPlaying still being true means a movie was interrupted, and
        // playVideo seeks to the position pauseMedia saved.
        if( mMediaPlaying ){
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            mPopupWindow = null;
            // Resumes the movie that was playing.
            playAssertMedia(mMediaIndex, false);
        }
    }

    // 動画一時停止
    public void pauseMedia(){
        debug.print("pauseMedia:"+mMediaPlaying);
        if( mMediaPlaying ) {
            // getCurrentPosition is in milliseconds; playVideo later seeks back to this value.
            mMediaPlayPosition = mvideo.getCurrentPosition();

            debug.print("pauseMedia:"+mMediaPlayPosition);
            mvideo.pause();
        }
    }

    // 再生チェック
    public boolean isPlayMedia(){
            // True from playAssertMedia until the movie completes, or until stopMedia runs while
            // it plays.
            return mMediaPlay;
    }

    private int playVideo( final int index ) {
        debug.print("playVideo");

        try{
            // Uri
            String filePath = "android.resource://"+getPackageName()+"/";
            if( index == 0 ){
                filePath = filePath + R.raw.movie_00j;
            } else {
                filePath = filePath + R.raw.movie_00e;
            }
            debug.print(filePath);
            mvideo.requestFocus();
            mvideo.setVideoPath(filePath);
            // Playback starts only while mMediaPlay is still set.
            if( mMediaPlay ){
                try{
                    mMediaPlaying = true;
                    mvideo.setVisibility(View.VISIBLE);
                    mvideo.setVideoPath(filePath);
                    // Start
                    mvideo.start();
                    // Seeking after start resumes at the saved position, for example 12500 ms
                    // after a pause. Resetting it to 0 makes the next fresh request start at the
                    // beginning.
                    mvideo.seekTo( mMediaPlayPosition );
                    mMediaPlayPosition = 0;
                    mvideo.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
                        @Override
                        public void onCompletion(MediaPlayer mp){
                            // On natural completion every flag is cleared and the view is hidden,
                            // so isPlayMedia turns false and rePlayMedia will not restart the
                            // movie.
                            mMediaPlaying = false;
                            mvideo.seekTo(0);
                            mvideo.stopPlayback();
                            mvideo.setVisibility(View.GONE);
                            if (mPopupWindow != null) {
                                mPopupWindow.dismiss();
                            }

                            mPopupWindow = null;
                            mMediaPlay = false;
                            if( m_sActivity.isSleepIdleTimerDisabled ){
                                m_sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                m_sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                    });
                }catch( Exception e ){
                    debug.print("setVideoPath:"+e.toString());
                }
            }
        }catch( Exception e ){
            debug.print("playAssertMedia:"+e.toString());
        }

        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    // スリープの無効化
    boolean isSleepIdleTimerDisabled = false;
    /**
     * The request is stored first so that the movie's stop and completion paths can apply it
     * again. Window flags must change on the UI thread, so that part is posted.
     */
    public static void sleepIdleTimerDisabled( boolean disabled ) {
        try{
            m_sActivity.isSleepIdleTimerDisabled = disabled;
            debug.print("sleepIdleTimerDisabled[:"+disabled);
            m_sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( m_sActivity.isSleepIdleTimerDisabled ){
                        m_sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        m_sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
            debug.print("sleepIdleTimerDisabled:"+m_sActivity.isSleepIdleTimerDisabled);
        }catch( Exception e ){
            debug.print(""+e.toString());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // 各種リンク
    public static void openFFP(){
        // Opens a fixed store listing through whichever app handles ACTION_VIEW for it.
        debug.print("openFFP");
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_sActivity.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.valvirio.ffportal.googleplay"))
                    );
            }
        });
    }

    public static void openChange(){
        // Opens another fixed store listing in the same way as openFFP.
        debug.print("openChange");
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_sActivity.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.valvirio.android_googleplay.ffl_ts_gp"))
                    );
            }
        });
    }

    public static void openLink(final String url_scheme, final String url){
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tries url_scheme first. If no activity can handle it, startActivity throws and
                // url is opened instead. A failure of both is ignored.
                try {
                    m_sActivity.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url_scheme))
                        );
                } catch( Exception e ) {
                    try {
                        m_sActivity.startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url))
                            );
                    } catch( Exception e1 ) {
                    }
                }
            }
        });
    }

    public static String getLaunchOption() {
        // Null until a launch URI arrives or setLaunchOption supplies a value.
        return m_launchOption;
    }

    static String m_launchOption;
    public static void setLaunchOption( final String str ) {
        m_launchOption = str;
    }

    ////////////////////////////////////////////////////////////////////////////
    // テキストのエディット
    EditText m_EditText = null;
    /**
     * m_EditString holds the dialog result. It is null while a dialog is pending, then the typed
     * text after OK, or m_EditDefaultString after Cancel or back.
     */
    String m_EditDefaultString = "";
    String m_EditString = "";
    /**
     * 0 asks for plain text input; any other value asks for numbers.
     */
    int m_EditType = 0;
    boolean m_IsEditTextExec = false;
    /**
     * The result is reset to null before the dialog is posted, so isEditTextExec already returns
     * true when this method returns. Callers poll until it turns false, then read getEditText.
     * Nothing happens before onCreate has set the activity.
     */
    public static void createEditText( final String text, final int type ) {
        if ( m_sActivity != null ) {
            m_sActivity.m_EditDefaultString = text;
            m_sActivity.m_EditString = null;
            m_sActivity.m_EditType = type;
            try {Thread.sleep(10);}catch(Exception e){}
            m_sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // set
                    AlertDialog.Builder alert = new AlertDialog.Builder(m_sActivity);
                    EditText edit = new EditText(m_sActivity);
                    edit.setText(text, TextView.BufferType.NORMAL);
                    edit.setInputType((m_sActivity.m_EditType == 0) ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
                    edit.setWidth(100);
                    m_sActivity.m_EditText = edit;
                    alert.setView(edit);

                    alert.setPositiveButton(m_sActivity.getString("OK"),
                            new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK keeps the typed text. Each way out of the dialog clears the edit
                            // view and the running flag and hides the bars again.
                            m_sActivity.m_EditString = m_sActivity.m_EditText.getText().toString();
                            m_sActivity.m_EditText = null;
                            m_sActivity.m_IsEditTextExec = false;
                            m_sActivity.m_view.setSystemUiVisibility(m_sActivity.view_visibility);
                            try {Thread.sleep(10);}catch(Exception e){}
                        }
                    });
                    alert.setNegativeButton(m_sActivity.getString("Cancel"),
                            new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel returns the text the dialog started with.
                            m_sActivity.m_EditString = m_sActivity.m_EditDefaultString;
                            m_sActivity.m_EditText = null;
                            m_sActivity.m_IsEditTextExec = false;
                            m_sActivity.m_view.setSystemUiVisibility(m_sActivity.view_visibility);
                            try {Thread.sleep(10);}catch(Exception e){}
                        }
                    });
                    // Dismissing the dialog without a button (for example with back) ends the same
                    // way as Cancel.
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            m_sActivity.m_EditString = m_sActivity.m_EditDefaultString;
                            m_sActivity.m_EditText = null;
                            m_sActivity.m_IsEditTextExec = false;
                            m_sActivity.m_view.setSystemUiVisibility(m_sActivity.view_visibility);
                            try {Thread.sleep(10);}catch(Exception e){}
                        }
                    });
                    alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // 検索キーを無効化
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            }
                            return false;
                        }
                    });
                    // Set just before show. Each way out of the dialog clears it again, together
                    // with m_EditText.
                    m_sActivity.m_IsEditTextExec = true;
                    alert.show();
                }
            });
        }
    }

    public static boolean isEditTextExec() {
        // Any one of three things counts as still editing: the flag, a live edit view, or no
        // result yet. The null result covers the gap before the UI task has built the dialog.
        // Returns false when no activity exists.
        return m_sActivity != null && (m_sActivity.m_IsEditTextExec || m_sActivity.m_EditText != null || m_sActivity.m_EditString == null);
    }

    public static String getEditText() {
        String str = "";
        char c;
        if (m_sActivity != null && m_sActivity.m_EditString != null) {
            // Any char from 0xD800 to 0xDFFF becomes one "?" and the char after it is skipped. For
            // example, "a😀b" becomes "a?b". With no result this returns "".
            for(int i = 0; i < m_sActivity.m_EditString.length(); i++) {
                c = m_sActivity.m_EditString.charAt(i);
                // サロゲートペアは "?" に置き換える
                if (c >= 0xD800 && c < 0xE000) {
                    str = str + "?";
                    i ++;
                } else {
                    str = str + c;
                }
            }
        }
        return str;
    }
    ////////////////////////////////////////////////////////////////////////////
    // キーロック関連
    public static boolean getKeyLock() {
        // Waits 50 ms, then reports whether the keyguard is restricting input.
        try {Thread.sleep(50);}catch(Exception e){}
        KeyguardManager keyguardManager = (KeyguardManager)m_sActivity.getSystemService(KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    ////////////////////////////////////////////////////////////////////////////
    // 外部データ緒長
    public static int[] loadTexture( byte[] data ) {
        // Decodes encoded image bytes without density scaling and returns [width, height,
        // pixels...], with the pixels as ARGB ints row by row. A 2x3 image yields 2 + 6 = 8 ints.
        // Returns null if the bytes cannot be decoded.
        debug.print("loadTexture");
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);

        if(bitmap == null) {
            return null;
        }

        int   width  = bitmap.getWidth();
        int   height = bitmap.getHeight();
        int[] pixels = new int[2 + width * height];

        pixels[0]  = width;
        pixels[1]  = height;
        // Offset 2 with a stride of width places row y at index 2 + y*width.
        bitmap.getPixels( pixels,2, width, 0, 0, width, height );
        bitmap.recycle();
        return pixels;
    }

    public static void webTo(final String url){
        // Hands the URL to whichever app handles ACTION_VIEW for it; posted to the UI thread.
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_sActivity.startActivity(
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url))
                    );
            }
        });
    }

    static String m_webViewLinkURL = null;
    /**
     * Holds the last custom-scheme link tapped in the popup. popupWebView resets it, so a non-null
     * value means a tap since the popup opened.
     */
    public static String getWebViewLinkURL(){
        return m_webViewLinkURL;
    }

    /**
     * m_popupURL is the page shown in the popup, or null for inline HTML. m_popupCookie is the
     * cookie string sent with it. Both are kept for popupLastWebView.
     */
    static String m_popupURL = null;
    static String m_popupCookie = null;
    static PopupWindow m_popup = null;
    /**
     * A null data only closes the current popup and keeps the saved URL and cookie. Otherwise data
     * is either an http URL or an HTML string.
     */
    public static void popupWebView( final String data, final String cookie ){
        if( data != null ){
            m_popupCookie = cookie;
            m_popupURL = null;
        }
        m_webViewLinkURL = null;
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one popup exists at a time; an earlier one is closed first.
                if( m_popup != null ){
                    m_popup.dismiss();
                    m_popup = null;
                }
                if( data != null ){
                    m_popup = new PopupWindow(m_sActivity);
                    WebView webView = new WebView(m_sActivity);
                    m_popup.setContentView(webView);
                    // The popup spans the window width, with 46% of that width as its height, and
                    // is shifted up by 1%. A window 1080 pixels wide gives a 1080x496 popup placed
                    // 10 pixels above centre.
                    int width = m_sActivity.getWindow().getDecorView().getWidth();
                    m_popup.setWidth(width);
                    m_popup.setHeight(width*46/100);
                    m_popup.showAtLocation( (View) m_sActivity.findViewById(R.id.videoView), Gravity.CENTER, 0, -width*1/100);
                    webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url){
                            try {
                                if( url.startsWith("com.square-enix.ffl-ts://") ){
                                    m_webViewLinkURL = url;
                                } else if( data.startsWith("http") ) {
                                     m_popupURL = url;
                                     view.loadUrl(url);
                                 } else {
                                     m_sActivity.startActivity(
                                             new Intent(Intent.ACTION_VIEW,
                                             Uri.parse(url))
                                         );
                                 }
                                 return true;
                            } catch( Exception e ){
                                return false;
                            }
                        }
                    });
                    // Long presses are swallowed, so no selection or context menu appears.
                    webView.setOnLongClickListener( new View.OnLongClickListener(){
                        public boolean onLongClick( View v ){
                            return true;
                        }
                    });
                    webView.setLongClickable(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setBuiltInZoomControls(false);
                    webView.getSettings().setDisplayZoomControls(false);
                    if( data.startsWith("http")){
                        // Each ;-separated cookie is trimmed and set for the page URL before
                        // loading, so "a=1; b=2" sets a=1 and b=2.
                        if( m_popupCookie != null ){
                            CookieManager cm = CookieManager.getInstance();
                            cm.setAcceptCookie(true);
                            for ( String s : m_popupCookie.split(";") ){
                                cm.setCookie( data, s.trim());
                            }
                        }
                        m_popupURL = data;
                        webView.loadUrl(data);
                    } else {
                        // Inline HTML uses the assets' Resources folder as its base URL, so
                        // relative images and styles resolve there. m_popupURL stays null in this
                        // case.
                        webView.loadDataWithBaseURL("file:///android_asset/Resources/",data,"text/html","utf-8",null);
                    }
                }
            }
        } );
    }

    public static void popupLastWebView(){
        // Reopens the last http page shown, with its cookies. When there is none, data is null and
        // the call only closes any popup.
        popupWebView( m_popupURL, m_popupCookie );
    }

    public static void copyText( final String text ){
        m_sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipData.Item item = new ClipData.Item(text);
                // Puts plain text on the clipboard under the label text_data; posted to the UI
                // thread.
                ClipData cd = new ClipData(new ClipDescription("text_data", new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN }), item);
                ClipboardManager cm = (ClipboardManager)m_sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(cd);
            }
        });
    }

    ////////////////////////
    public static String getCalender() {
        // Builds local time as year/month/day hour:minute:second with no zero padding. A "+" goes
        // before the hour while daylight saving applies. Calendar months start at 0, hence the +1.
        // For example, 9:07:03 comes out as 9:7:3.
        Calendar ins_cal = Calendar.getInstance();
        return ins_cal.get(Calendar.YEAR) + "/"
                + ( (ins_cal.get(Calendar.MONTH)+1) ) + "/"
                + ins_cal.get(Calendar.DATE) + " "
                + ((ins_cal.get(Calendar.DST_OFFSET)!=0)?"+":"")
                + ins_cal.get(Calendar.HOUR_OF_DAY) + ":"
                + ins_cal.get(Calendar.MINUTE) + ":"
                + ins_cal.get(Calendar.SECOND);
    }
    public static long getCurrentTime() {
        // Milliseconds since the Unix epoch, as given by the system clock.
        return System.currentTimeMillis();
    }


    ////////////////////////////////////////////////////////////////////////////
    // メンバー構成
    // --------------------------
    // view関連
    Window m_window;
    View m_view;
    /**
     * System UI mask chosen in onCreate and applied again by SystemUiVisibility and by the edit
     * dialog.
     */
    private int view_visibility = 0;
    // 動画関連
    private FrameLayout mlayout;
    private VideoView mvideo;

    /**
     * Created along with the activity on the main thread, so tasks posted to it run on the UI
     * thread; stopMedia relies on this.
     */
    Handler mHandler = new Handler();

    private PopupWindow mPopupWindow;


    ////////////////////////////////////////////////////////////////////////////
    // GooglePlayService関連
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;
    /**
     * These request codes tell the results apart in onActivityResult.
     */
    static final int RC_SIGN_IN = 9001;
    static final int RC_SHOW_ACHIEVE = 9002;

    private boolean checkPlayServices() {
        // Returns true only when Play services are ready. A recoverable problem shows the
        // library's error dialog, whose result comes back as REQUEST_GOOGLE_PLAY_SERVICES;
        // cancelling that dialog finishes the app. An unrecoverable problem finishes the app at
        // once.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_GOOGLE_PLAY_SERVICES,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
            } else {
                finish();
            }
            return false;
        } else {
            return true;
        }
    }

    /** Tracks whether the sign-in button has been clicked or not. */
    private boolean isPushSignInButton = false;

    /**
     * commit writes synchronously, so the flag is on disk before the next onCreate reads it.
     */
    static void setAutoSignIn(boolean autoStart){
        SharedPreferences prefs =
                m_sActivity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoSignIn", autoStart);
        editor.commit();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The player is signed in.
        setAutoSignIn(true);
        // A successful connection turns auto sign-in back on. If cloud_load_first was waiting for
        // it, the load starts now, and first_cloud_set is cleared so that this happens only once.
        if (first_cloud_set == 1) {
            first_cloud_set = 0;
            cloud_load_first2();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Attempt to reconnect
        connect_flg = -2;
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connect_flg =-1;
        debug.print("onConnectionFailed");
        // A resolution starts only when none is in progress, and only on the first automatic
        // attempt (autoStartSignInFlow starts true and is then cleared) or after the user asked to
        // sign in. When the resolution starts, resolvingConnectionFailure stays set until the
        // RC_SIGN_IN result arrives.
        if (resolvingConnectionFailure == false) {
            if ( autoStartSignInFlow || isPushSignInButton ) {
                // Attempt to resolve the connection failure using BaseGameUtils.
                // The R.string.signin_other_error value should reference a generic
                // error string in your strings.xml file, such as "There was
                // an issue with sign in, please try again later."
                autoStartSignInFlow = false;
                isPushSignInButton = false;
                resolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this,
                        googleApiClient, connectionResult, RC_SIGN_IN,
                        getString(R.string.signin_other_error));
            }
        }
    }

    public static void signIn() {
        // Works as a toggle. When not connected it connects as a user-requested sign-in, so a
        // failure may show the resolution screen. When connected it switches off auto sign-in,
        // signs out and disconnects. Without a client it does nothing.
        if( m_sActivity == null || m_sActivity.googleApiClient == null ) {
            return;
        }
        if (isOKAchievement() == false) {
            m_sActivity.isPushSignInButton = true;
            m_sActivity.resolvingConnectionFailure = false;
            m_sActivity.googleApiClient.connect();
        } else {
			setAutoSignIn(false);
            try{
                Games.signOut(m_sActivity.googleApiClient);
            }catch(Exception e){
            }
            m_sActivity.googleApiClient.disconnect();
        }
    }

    private boolean resolvingConnectionFailure = false;
    private boolean autoStartSignInFlow = true;

    public static void unlockAchievement( String achievementId){
        try{
            // Ignored when not connected; the catch also hides any failure of the unlock call.
            if (m_sActivity == null || isOKAchievement() == false ) {
                return;
            }
            Games.Achievements.unlock(m_sActivity.googleApiClient, achievementId);
        }catch(Exception e){
        }
    }

    public static void showAchievements(){
        try{
            if (m_sActivity == null || isOKAchievement() == false ) {
                return;
            }
            // The result comes back as RC_SHOW_ACHIEVE, where a sign-out made on that screen is
            // handled.
            m_sActivity.startActivityForResult(
                    Games.Achievements.getAchievementsIntent(m_sActivity.googleApiClient), RC_SHOW_ACHIEVE);
        }catch(Exception e){
        }
    }

    public static boolean isOKAchievement(){
        // False when the activity or the client is missing, so callers need no null checks.
        return (m_sActivity != null && m_sActivity.googleApiClient != null) ? m_sActivity.googleApiClient.isConnected() : false;
    }
    
    ///////////////////////
    // クラウド関連

    // 保存
    static byte[] save_data;
    /**
     * save_data holds the bytes for the next snapshot write, set by savearr. load_data receives
     * the bytes of the last successful cloud load.
     */
    static byte[] load_data;

    /**
     * Cloud load state read by cloud_load_second: 0 reset, 1 loading, 2 finished, 3 no snapshot
     * found, 4 sign-in or load error. Once 4 is set, loadFromSnapshot's onPostExecute does not
     * overwrite it.
     */
    private static int cloud_load_start;
    /**
     * Save status read by cloud_save_check: "ST" started, "END" committed, "NG" failed. It only
     * ever holds these literals, which is why the identity comparisons against them match.
     */
    static String savesnapret;

    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    /**
     * Snapshot name used when no metadata is given. Opens by this name pass true, so the snapshot
     * is created if it is missing.
     */
    private static String currentSaveName = "saveclouddata";
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    private static String TAG = "[Me.Java]";
    /**
     * Stays null when Play services were unavailable in onCreate.
     */
    public GoogleApiClient googleApiClient;

    ///////////////////////////
    private static int cloudswitch;

    /**
     * Only starts the save. The bytes are kept in save_data and the snapshot work runs on an
     * AsyncTask, so the value returned is normally the "ST" just set. Callers poll
     * cloud_save_check for the outcome.
     */
    public static String savearr(byte[] data) {
        save_data = data;
        savesnapret = "ST";
        saveSnapshot( null );
        return savesnapret;
    }
    public static byte[] loadarr() {
        // Null until a load has completed.
        return load_data;
    }

    private static void viewProgressWait(String str){
    }

    static void saveSnapshot( final SnapshotMetadata snapshotMetadata ){
        // In the background, opens the snapshot by the fixed save name when no metadata is given,
        // or else by that metadata. Then, on the UI thread, it settles conflicts, writes save_data
        // and commits. The commit callback sets the final savesnapret.
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>(){
            @Override
            protected Snapshots.OpenSnapshotResult doInBackground(Void... params){
                Snapshots.OpenSnapshotResult result = null;
                try{

                    if( snapshotMetadata == null ){
                        debug.print("null   Calling open with " + currentSaveName );
                        // The open is issued only after the pending result from waitForClosed for
                        // this name has completed.
                        SnapshotCoordinator.getInstance().waitForClosed( currentSaveName ).await();
                        result = SnapshotCoordinator.getInstance().open(m_sActivity.googleApiClient, currentSaveName, true).await();
                    } else {
                        SnapshotCoordinator.getInstance().waitForClosed( snapshotMetadata.getUniqueName() ).await();
                        result = SnapshotCoordinator.getInstance().open(m_sActivity.googleApiClient, snapshotMetadata).await();
                    }
                }catch(Exception e){
                    debug.print( "err: " + e);
                    // After an exception onPostExecute sees "NG" and does nothing more.
                    savesnapret = "NG";
                }
                return result;
            }

            @Override
            protected void onPostExecute( Snapshots.OpenSnapshotResult result ){
                debug.print("onPostExecute ");
                // "END" is set once the commit succeeds. A snapshot that cannot be opened, or a
                // failed commit, sets "NG".
                if( savesnapret !="NG"){
                    // Conflicts are settled inside processSnapshotOpenResult, which waits on each
                    // resolution before returning.
                    Snapshot snapshot = processSnapshotOpenResult( RC_SAVE_SNAPSHOT, result, 0);
                    if( snapshot != null ){
                        debug.print("Writing data to snapshot: " + snapshot.getMetadata().getUniqueName() );
                        writeSnapshot( snapshot ).setResultCallback( new ResultCallback<Snapshots.CommitSnapshotResult>(){
                            @Override
                            public void onResult(@NonNull Snapshots.CommitSnapshotResult snapshotCommitResult){
                                debug.print("Snapshot committed, result = " + snapshotCommitResult.getStatus() );
                                savesnapret = snapshotCommitResult.getStatus().getStatusCode()
                                        == GamesStatusCodes.STATUS_OK ? "END" : "NG";
                            }
                        });
                    } else {
                        savesnapret = "NG";
                        debug.print("Error opening snapshot: " + result.toString());
                    }
                    debug.print("onPostExecute eee");
                }
            }
        };
        task.execute();
    }

    /**
     * Reopens the snapshot named in the metadata, or the default save when the metadata has no
     * unique name, and resolves conflictid with that reopened copy. Reached from an
     * RC_SAVE_SNAPSHOT result that carries a conflict id; retry is only logged.
     */
    private void resolveSnapshotConflict(int requestCode, final String conflictid,
                                         final int retry, final SnapshotMetadata snapshotMetadata) {
        debug.print("Resolving conflict retry count = " + retry + " conflictid = " + conflictid);
        AsyncTask<Void,Void,Snapshots.OpenSnapshotResult> task = new AsyncTask<Void,Void,Snapshots.OpenSnapshotResult>() {
            @Override
            protected Snapshots.OpenSnapshotResult doInBackground(Void... voids) {
                Snapshots.OpenSnapshotResult result = null;
                if( snapshotMetadata.getUniqueName() != null ){
                    debug.print("Opening unique name " + snapshotMetadata.getUniqueName() );
                    SnapshotCoordinator.getInstance().waitForClosed( snapshotMetadata.getUniqueName() ).await();
                    result = SnapshotCoordinator.getInstance().open(m_sActivity.googleApiClient, snapshotMetadata).await();
                } else {
                    debug.print("Opening current save name " + currentSaveName );
                    SnapshotCoordinator.getInstance().waitForClosed( currentSaveName ).await();
                    result = SnapshotCoordinator.getInstance().open(m_sActivity.googleApiClient, currentSaveName, true).await();
                }

                debug.print("opening from metadata - result is " + result.getStatus() + " snapshot is " + result.getSnapshot());

                // The conflict is resolved using the snapshot this open returned.
                return SnapshotCoordinator.getInstance().resolveConflict(m_sActivity.googleApiClient, conflictid, result.getSnapshot()).await();
            }
        };
        task.execute();
    }

    /**
     * Returns an open snapshot or null. OK and contents-unavailable both hand back the snapshot. A
     * conflict keeps the version with the later last-modified time, resolves with it, waits for
     * the result and processes that result again. Starting from retry 0, three conflicts in a row
     * use retries 1, 2 and 3; after the third resolution its result is not examined and null is
     * returned.
     */
    static Snapshot processSnapshotOpenResult( int requestCode, Snapshots.OpenSnapshotResult result, int retry){
        retry++;

        int status = result.getStatus().getStatusCode();
        debug.print("processSnapshotOpenResult status: " + status );
        Snapshot resolvedSnapshot = null;

        if( status == GamesStatusCodes.STATUS_OK ){
            debug.print("processSnapshotOpenResult STATUS_OK: ");
            return result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE ){
            debug.print("processSnapshotOpenResult STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE: ");
            return result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
            debug.print("processSnapshotOpenResult STATUS_SNAPSHOT_CONFLICT: ");
            Snapshot snapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();
            // 新しい方を採用する
            resolvedSnapshot = snapshot;
            // When the timestamps are equal, the snapshot from result is kept.
            if( resolvedSnapshot.getMetadata().getLastModifiedTimestamp()
                    < conflictSnapshot.getMetadata().getLastModifiedTimestamp() ){
                resolvedSnapshot = conflictSnapshot;
            }

            Snapshots.OpenSnapshotResult resolveResult =
                    SnapshotCoordinator.getInstance().resolveConflict(
                            m_sActivity.googleApiClient,
                            result.getConflictId(),
                            resolvedSnapshot
                    ).await();
            if( retry < MAX_SNAPSHOT_RESOLVE_RETRIES ){
                return processSnapshotOpenResult(RC_SAVE_SNAPSHOT,resolveResult,retry);
            }
            debug.print("processSnapshotOpenResult Fail: ");
            return null;
        } else {
            debug.print("processSnapshotOpenResult Fail: ");
            return null;
        }
    }

    /**
     * Replaces the snapshot contents with save_data, writes the current time into the description,
     * and commits and closes through SnapshotCoordinator. The caller gets the commit result as a
     * pending result.
     */
    private static PendingResult<Snapshots.CommitSnapshotResult> writeSnapshot(Snapshot snapshot) {
        snapshot.getSnapshotContents().writeBytes(save_data);
        debug.print("calender:"+Calendar.getInstance().getTime());
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
        return SnapshotCoordinator.getInstance().commitAndClose(m_sActivity.googleApiClient, snapshot, metadataChange);
    }

    /**
     * Opens the default save, or the snapshot of the given metadata, settles conflicts, copies the
     * contents into load_data and discards the snapshot without committing. The status returned by
     * the background step decides the final cloud_load_start in onPostExecute.
     */
    static void loadFromSnapshot(final SnapshotMetadata snapshotMetadata ) {
        AsyncTask<Void,Void,Integer> task = new AsyncTask<Void,Void,Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    Snapshots.OpenSnapshotResult result;
                    if( snapshotMetadata == null || snapshotMetadata.getUniqueName() == null ){
                        debug.print("Opening snapshot by name: " + currentSaveName);
                        SnapshotCoordinator.getInstance().waitForClosed( currentSaveName ).await();
                        result = SnapshotCoordinator.getInstance().open( m_sActivity.googleApiClient, currentSaveName, true ).await();
                    } else {
                        debug.print("Opening snapshot by metadata: " + snapshotMetadata);
                        SnapshotCoordinator.getInstance().waitForClosed( snapshotMetadata.getUniqueName() ).await();
                        result = SnapshotCoordinator.getInstance().open( m_sActivity.googleApiClient, snapshotMetadata ).await();
                    }

                    int status = result.getStatus().getStatusCode();
                    Snapshot snapshot = null;

                    if( status == GamesStatusCodes.STATUS_OK ){
                        snapshot = result.getSnapshot();
                    }else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ){
                        // An unresolved conflict leaves status at the conflict code, which
                        // onPostExecute treats as finished (state 2) with load_data unchanged.
                        snapshot = processSnapshotOpenResult( RC_LOAD_SNAPSHOT, result, 0);
                        if( snapshot != null ){
                            status = GamesStatusCodes.STATUS_OK;
                        } else {
                            debug.print("Conflict was not resolved automatically");
                        }
                    }else {
                        // Any other failing status also turns cloudswitch off, so the next
                        // cloud_load_second answers "ANDSTX" once and switches it back on.
                        cloudswitch = 0;
                        debug.print("Error while loading: " + status);
                        SnapshotCoordinator.getInstance().discardAndClose(m_sActivity.googleApiClient,snapshot);
                        return status;
                    }

                    if( snapshot != null ){
                        try{
                            readSavedGame( snapshot );
                        }catch( IOException e ){
                            debug.print("Error while reading snapshot contents: " + e.getMessage() );
                        }
                    }
                    // discardAndClose releases the snapshot without writing, since a load never
                    // changes it.
                    SnapshotCoordinator.getInstance().discardAndClose(m_sActivity.googleApiClient, snapshot );
                    return status;
                }catch(Exception e){
                    debug.print ("err: " + e);
                    // Any exception, for instance a null client, counts as a sign-in failure
                    // (state 4) and is reported as not found.
                    cloud_load_start = 4;
                    return GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
                }
            }
            @Override
            protected void onPostExecute(Integer status) {
                // Unless an error already set 4, finishing gives state 2, and not found gives
                // state 3. The other failure codes are only logged and leave state 2.
                if( cloud_load_start != 4 ){
                    cloud_load_start = 2;
                }
                if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                    if( cloud_load_start != 4 ){
                        cloud_load_start = 3;
                    }
                    debug.print("Error: Snapshot not found");

                } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
                    debug.print("Error: Snapshot contents unavailable");

                } else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE){
                    debug.print("Error: Snapshot folder unavailable");
                }
            }
        };
        task.execute();
    }

    private static void readSavedGame( Snapshot snapshot )throws IOException{
        // Opening the snapshot was a success and any conflicts have been resolved.
        debug.print("readSavedGame:"+snapshot.getSnapshotContents().readFully());
        // load_data stays null until a load gets this far, so loadarr returns null before then.
        load_data = snapshot.getSnapshotContents().readFully();
    }


    ///////////////////////////
    // クラウドセーブ・ロード
    public static void cloud_load_first2() {
        // Starts a load directly, without the connection check in cloud_load_first. onConnected
        // uses it once a sign-in that cloud_load_first asked for has succeeded.
        cloud_load_start = 1;
        loadFromSnapshot( null );
    }
    /**
     * 1 means a cloud_load_first call is waiting for sign-in. onConnected, or a failed RC_SIGN_IN
     * result, clears it.
     */
    static int first_cloud_set = 0;
    /**
     * Records connection trouble: -1 after a failure, -2 after a suspension, and 0 once
     * cloud_load_first resets it.
     */
    static int connect_flg = 0;
    /**
     * If connected, the load starts now and "OK" is returned. Otherwise a user-style sign-in is
     * started, if there is a client, and "NG" is returned. first_cloud_set then makes onConnected
     * start the load, or makes a failed sign-in set state 4.
     */
    public static String cloud_load_first() {
        connect_flg = 0;
        cloud_load_start = 0;
        String str = "NG";
        if (isOKAchievement()) {
            cloud_load_start = 1;
            loadFromSnapshot( null );
            str = "OK";
        } else if (m_sActivity.googleApiClient != null) {
            m_sActivity.isPushSignInButton = true;
            m_sActivity.resolvingConnectionFailure = false;
            m_sActivity.googleApiClient.connect();
            first_cloud_set = 1;
        }
        return str;
    }
    public static String cloud_save_check() {
        String str;
        // Maps the save status for the caller: "END" to OK, "NG" to ERRR, and "ST" or never-saved
        // (null) to NONE.
        if (savesnapret == "END") {
            str = "OK";
        } else if (savesnapret == "NG") {
            str = "ERRR";
        } else {
            str = "NONE";
        }
        return str;
    }

    public static String logincheck() {
        String str = "IOX";
        try {
            // Returns IOX when not connected, or when any exception occurs (for instance with no
            // client). Otherwise it returns OK or NOCONNECT, depending on whether a network is
            // active.
            if (!m_sActivity.googleApiClient.isConnected()) {
                str = "IOX";
            } else if (netWorkCheck(m_sActivity.getApplicationContext())) {
                str = "OK";
            } else {
                str = "NOCONNECT";
            }
        } catch (Exception e) {
        }
        return str;
    }

    public static String cloud_logout() {
        // Signs out only when connected; the result is always "OK".
        if ( isOKAchievement() ){
            setAutoSignIn(false);
            try{
                Games.signOut(m_sActivity.googleApiClient);
            }catch(Exception e){
            }
            m_sActivity.googleApiClient.disconnect();
        }
        return "OK";
    }

    public static String cloud_load_second() {
        debug.print("cloud_load_second()--------"+cloud_load_start);
        String str;
        // Polled after cloud_load_first. While cloudswitch is 0 (no Play services, or a failed
        // load), the poll returns "ANDSTX" and switches it on. Later polls map state 2 to OK, 3 to
        // NODATA, 4 to LOGINNG, and 0 or 1 (not started, or still loading) to NG.
        if (cloudswitch == 0) {
            cloudswitch = 1;
            str = "ANDSTX";
        } else if (cloud_load_start == 2) {
            str = "OK";
        } else if (cloud_load_start == 3) {
            str = "NODATA";
        } else if (cloud_load_start == 4) {
            str = "LOGINNG";
        } else {
            str = "NG";
        }
        return str;
    }

    public static String cl_storage_check() {
        String storage_state = Environment.getExternalStorageState();
        // Returns NG only when external storage is mounted, read-write or read-only, and has under
        // 2,000,000 free bytes. Storage that is not mounted reports OK.
        if ( Environment.MEDIA_MOUNTED.equals(storage_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage_state) ) {
            long freesize = Environment.getExternalStorageDirectory().getFreeSpace(); // 空き容量
            debug.print("storage_check:"+freesize);
            if (freesize < 2000000) {
                return "NG";
            }
        }
        return "OK";
    }


    public static boolean netWorkCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; otherwise isConnected tells
        // whether the link is usable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            return activeNetwork.isConnected();
        }
        return false;
    }
}
