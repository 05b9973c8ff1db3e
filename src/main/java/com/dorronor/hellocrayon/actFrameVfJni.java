/*
 * Bridges Java and the native engine libraries loaded in the static block. The native methods
 * drive the engine: lifecycle, frames, size, touches and buttons, plus results such as purchase
 * events, dialog choices and picked images. The static Java methods expose a shared SoundPool and
 * forward dialog, toast, purchase and image requests to the activity stored by setActivity.
 * setContext and setActivity must run before any method that uses mContext or mAct. UI work is
 * posted with runOnUiThread, so those methods return 0 at once and any user choice arrives later
 * through the activity's callback methods.
 */
package com.dorronor.hellocrayon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

public class actFrameVfJni {
    
    // ============================================== //
    // ============ Static for JNI Java <-> C++ ===== //
    // ============================================== //
    
	// Interface to JNI handled methods

	public static native void onInit(String apkFilePath, String dataFilePath, String extFilePath, String appName, int width, int height);
	public static native void onDestroy();
	public static native void onPause();
    public static native void onResume();
    public static native void onFrame();
    public static native void onSize(int width, int height);
    public static native void onTouchUp(float x, float y, int id, int pen, float p);
    public static native void onTouchDown(float x, float y, int id, int pen, float p);
    public static native void onTouchMove(float x, float y, int id, int pen, float p);
    public static native void onButtonBack();
    public static native void onButtonMenu();
    
    // IAP Callback Functions
    public static native void onCallbackIAPRequest();
    public static native void onCallbackIAPItemPurchased();
    public static native void onCallbackIAPItemStateChange();
    public static native void onGetIAPItemPrice(String itemPrice);
    public static native void onCallbackMessageBox(int nButton);
    public static native void onCallbackPopupMenuSelect(int nIndex);
    public static native void onCallbackPickImageFile(String imagePath);
    public static native void onCallbackSaveImage(int nButton);
    
    /**
     * Both stay null until their setters run, and every method that dereferences them relies on
     * that having happened.
     */
    private static HelloCrayon    mAct              = null;
    private static Context      mContext            = null;
    
    public static void setContext(Context context) {
        mContext = context;
    }
    
    public static void setActivity(HelloCrayon act) {
        mAct = act;
    }
    
    // Up to 16 simultaneous sounds
    private static SoundPool mSoundPool;
    private static int maxChannels = 16;
    // Per sound id: its loop count for play, and the stream that its last play started
    private static SparseIntArray mLoops = new SparseIntArray();
    private static SparseIntArray mStreams = new SparseIntArray();
    
    static {
        // Runs once, when the class is initialized, so both libraries must be present before any
        // native method here is called; a missing library throws UnsatisfiedLinkError at that
        // point.
        System.loadLibrary("apkTools");
        System.loadLibrary("actFrameVfJniHelloCrayon");
    }
    
	// ============================================== //
    // ========== SoundPool Functions =============== //
    // ============================================== //

    public static int soundInit() {
        // Releasing any existing pool first lets soundInit be called again; ids from the old pool
        // no longer refer to loaded sounds afterwards.
        if ( mSoundPool != null ) {
            mSoundPool.release();
            mSoundPool = null;
        }
        // Arguments are the maximum simultaneous streams, the audio stream type, and a sample-rate
        // quality of 0.
        mSoundPool = new SoundPool(maxChannels, AudioManager.STREAM_MUSIC, 0);
        return 0;
    }
    
    public static int soundDestruct() {
        if ( mSoundPool != null ) {
            mSoundPool.release();
            mSoundPool = null;
        }
        return 0;
    }

    /**
     * Returns the SoundPool sound id on success, 0 when no pool exists, and -1 when the asset
     * cannot be opened or loaded. bMusic selects the loop count stored for soundPlay: -1 repeats
     * forever, 0 plays once.
     */
    public static int soundLoad(String iFileName, boolean bMusic) {
        if ( mSoundPool == null  ) {
            return 0;
        }
        
        // openFd works only for assets stored uncompressed in the APK; other assets make it throw,
        // which lands in the catch and returns -1.
        AssetManager am = mContext.getAssets();
        
        try {
             AssetFileDescriptor afd = am.openFd(iFileName);
            // return id
            int nID = mSoundPool.load( afd, 1);
            afd.close();
            if ( !bMusic )
                mLoops.put(nID, 0);
            else {
                mLoops.put(nID, -1);
            }
            Log.i("SoundLib", "Sound File " + iFileName + " Loaded on Channel ID " + nID);
            return nID;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    } 

    /**
     * Takes a sound id from soundLoad and unloads it from the pool; its mLoops entry stays in
     * place.
     */
    public static int soundRelease(int iChannelID) {
        if ( mSoundPool == null  ) {
            return 0;
        }
        mSoundPool.unload(iChannelID);
        return 0;
    }
    
    public static int soundPlay(int iChannelID) {
        if ( mSoundPool == null  ) {
            return 0;
        }
        
        // Plays at full left and right volume, priority 1, normal rate, and the stored loop count,
        // then records the stream id play returns. A second play of the same id overwrites the
        // record: if sound 3 starts stream 7 and then stream 8, mStreams holds 8, so pause, stop
        // and volume reach only stream 8.
        mStreams.put(iChannelID, mSoundPool.play(iChannelID, 1.0F, 1.0F, 1, mLoops.get(iChannelID), 1.0F));
        return 0;
    }
    
    public static int soundPause(int iChannelID) {
        if ( mSoundPool == null  ) {
            return 0;
        }
        mSoundPool.pause(mStreams.get(iChannelID));
        return 0;
    }
    
    /**
     * Unlike the other sound methods, returns -1 rather than 0 when there is no pool.
     */
    public static int soundStop(int iChannelID) {
        if(mSoundPool == null){
            return -1;
        }
        mSoundPool.stop(mStreams.get(iChannelID));
        Log.i("soundpool", "stop channel" + iChannelID);
        return 0;
    }
    
    public static int soundVolume(int iChannelID, float afVolume) {
        if ( mSoundPool == null  ) {
            return 0;
        }
        // Sets the same volume on both channels of the last stream recorded for this sound id.
        mSoundPool.setVolume(mStreams.get(iChannelID), afVolume, afVolume);
        return 0;
    }
    
    /**
     * Returns 0 whether or not a pool exists.
     */
    public static int soundGetStatus(int iChannelID) {
        if ( mSoundPool == null  ) {
            return 0;
        }
        return 0;
    }
    
    /**
     * autoPause pauses every active stream in the pool; soundResumeAllChannel's autoResume resumes
     * the streams it paused.
     */
    public static int soundPauseAllChannel() {
        if ( mSoundPool == null  ) {
            return 0;
        }
        mSoundPool.autoPause();
        return 0;
    }
    
    public static int soundResumeAllChannel() {
        if ( mSoundPool == null  ) {
            return 0;
        }
        mSoundPool.autoResume();
        return 0;
    }
    
    /**
     * Does nothing beyond the pool check and returns 0.
     */
    public static int soundStopAllChannel() {
        if ( mSoundPool == null  ) {
            return 0;
        }
        // Useless Function
        return 0;
    }
    
    public static int soundManage() {
        if ( mSoundPool == null  ) {
            return 0;
        }
        return 0;
    }
    /**
     * Always reports 0.
     */
    public static int isForSamsungApps() {
        return 0;
    }
    /**
     * Posted to the UI thread because a Toast must be shown there; this returns before the toast
     * appears.
     */
    public static int showTextToast(final String msg) {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
        return 0;
    }
    
    
    /**
     * Both ad methods only return 0.
     */
    public static int onShowAdView() {
        return 0;
    }
    public static int onHideAdView() {
        return 0;
    }
    
    
	// ============================================== //
    // ============ IAP Control Functions =========== //
    // ============================================== //
    
    public static int requestIAPData() {
        mAct.requestIAPData();
        return 0;
    }
    
    public static int getIAPItemFlag(String iIAPItemName) {
        return mAct.getIAPItemFlag(iIAPItemName);
    }
    
    public static int canPurchaseIAPItem(String iIAPItemName){
        return mAct.canPurchaseIAPItem( iIAPItemName );
    }
    
    public static int purchaseIAPItem(String iIAPItemName){
        mAct.purchaseIAPItem( iIAPItemName );
        return 0;
    }
    
    /**
     * The price string goes back through the native onGetIAPItemPrice on the caller's thread
     * before this method returns.
     */
    public static int getIAPItemPrice(String iIAPItemName){
        onGetIAPItemPrice(mAct.getIAPItemPrice(iIAPItemName));
        return 0;
    }
    
    public static int dismissProgressDlg(){
        mAct.dismissProgressDlg();
        return 0;
    }
    
    /**
     * The Ok button reports button index 0 through the activity's callbackMessageBox.
     */
    public static int popupMessageBoxOk(final String title, final String msg)
    {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            Log.i("popupMessageBoxOk", "ok");
                            mAct.callbackMessageBox(0);
                        }
                    })
                    .show();
            }
        });
        return 0;
    }



    /**
     * Yes reports 0 and No reports 1 through callbackMessageBox.
     */
    public static int popupMessageBoxYesNo(final String title, final String msg)
    {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            Log.i("popupMessageBoxYesNo", "click Yes");
                            mAct.callbackMessageBox(0);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            Log.i("popupMessageBoxYesNo", "click No");
                            mAct.callbackMessageBox(1);
                        }
                    })
                    .show();
            }
        });
        return 0;
    }
    
    /**
     * The reported index is the item's position in selectItems, so tapping the second item passes
     * 1 to callbackPopupMenuSelect.
     */
    public static int popupMenuWithItems(final String title, final String selectItems[])
    {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(title);
                builder.setItems(selectItems, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int i)
                    {
                        Log.i("popupSelectDialog", "select item" + selectItems[i]);
                        mAct.callbackPopupMenuSelect(i);
                    }
                });
                builder.show();
            }
        });
        return 0;
    }
    
    static public int pickImageFile() {
        mAct.pickImageFile();
        return 0;
    }
    
    static public int restoreIAPItems() {
        mAct.restoreIAPItems();
        return 0;
    }
    
    static public int checkUpdate() {
        return mAct.checkUpdate();
    }
    
    static public int checkRateApp() {
        mAct.checkRateApp();
        return 0;
    }

    static public int shareImageFile(final String iFileName) {
        mAct.shareImageFile(iFileName);
        return 0;
    }
    
    /**
     * The toast text depends on the activity's updateMedia result: the saved-file message when it
     * returns true, the camera-folder failure message otherwise.
     */
    static public int handleImageSaved(final String filename) {
        final String msg = "Image Saved " + filename;
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if(mAct.updateMedia(filename)) {
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(mContext, "Cannot Save Image to Camera Folder", Toast.LENGTH_LONG).show();
                }
            }
        });
        return 0;
    }
    
    static public int popupShareImage() {
        mAct.checkPermissionAndPopupShareImage();
        return 0;
    }
    
    /**
     * Yes finishes the activity; No has no listener, so it only closes the dialog.
     */
    static public int exitApp() {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exit App")
                    .setMessage("Do you want exit App?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i)
                        {
                            mAct.finish();
                        }
                    })
                    .setNegativeButton("No",null)
                    .show();
            }
        });
        return 0;
    }

}
