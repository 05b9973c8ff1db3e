/*
 * Drives the native engine from a GLSurfaceView's render thread. Each surface size change passes
 * landscape dimensions to initVF, which initializes the engine once, guarded by HelloCrayon's init
 * flag. Later surface creations call onResume instead, and every frame calls onFrame. initVF
 * collects the APK, data and external storage paths for onInit, sets the flag, then starts the IAP
 * request and the rate check. It dismisses the progress dialog on every call.
 */
package com.dorronor.hellocrayon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class actFrameVfRenderer implements GLSurfaceView.Renderer{

    public actFrameVfRenderer(Context context) {
        mContext = context;
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        
        // On the first creation the flag is still unset, so nothing happens here and
        // onSurfaceChanged performs the initialization instead.
        if ( HelloCrayon.isVFInit() )
            actFrameVfJni.onResume();
        
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        actFrameVfJni.onFrame();       
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("actFrameVfRenderer", "onSurfaceChanged size = " + width + "," + height);
        // The engine always receives the larger side as width: a 720x1280 surface calls
        // initVF(1280, 720), while 1280x720 passes through unchanged. A square surface takes the
        // else branch, where swapping changes nothing.
        if( width > height) {
            initVF(width, height);
        }
        else {
            Log.e("actFrameVfRenderer", "abnormal surface size (portrait) = " + width + "," + height);
           initVF(height, width);
        }
    }
    
    /**
     * Returns the literal "unmounted" when no external directory is available, so callers must
     * compare against that value rather than null.
     */
    public String getExternalStorageFilePath()
    {
        String extFolderPath = "unmounted";
        
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.i("VERSION", "SDK INT = " + sdkVersion);
        
        //
        // get the director path which own user (can save file)
        // 1. In kitkat environment (SDK_INT >= 19), we must call get from context
        // 2. Otherwise, get directly
        
        if ( sdkVersion >= Build.VERSION_CODES.KITKAT ) { // use the kitkat version
            File extDir = mContext.getExternalFilesDir(null);    // get the app directory (null while storage is unavailable).
            if ( extDir != null )
                extFolderPath = extDir.getAbsolutePath();
        }
        else {  // legacy version
            String extState = Environment.getExternalStorageState();
            if ( extState.equals(Environment.MEDIA_MOUNTED) ) {
                extFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return extFolderPath;
    }
    ////////////////////////////////////////////////////////////////
    public void initVF(int wWidth, int wHeight) {
        String dataFilePath;
        String apkFilePath;
        String extFilePath;
        String appName;
        // Only the first call initializes; the flag set after onInit makes later size changes skip
        // straight to dismissing the dialog.
        if(HelloCrayon.isVFInit() == false ){
                Log.i("actFrameVfRenderer", "init VF Engine");
                PackageManager packageManager = mContext.getPackageManager();
                ApplicationInfo applicationInfo = null;
                try{
                    applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
                }
                catch( PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // Without package info there is no APK or data path to give the engine, so
                    // initialization stops with an exception.
                    throw new RuntimeException("Unable to locate assets, aborting...");
                }
                apkFilePath     = applicationInfo.sourceDir;
                dataFilePath    = applicationInfo.dataDir;
                appName         = HelloCrayon.sAppName;
                extFilePath     = getExternalStorageFilePath();

                Log.i("actFrameVf", "apkFilePath = " + apkFilePath);
                Log.i("actFrameVf", "dataFilePath = "+ dataFilePath);
                Log.i("actFrameVf", "extFilePath = "+ extFilePath);
                Log.i("actFrameVf", "window size = "+ wWidth + "," + wHeight);
                actFrameVfJni.onInit(apkFilePath, dataFilePath, extFilePath, appName, wWidth, wHeight);
                Log.i("actFrameVf", "VF Init ok");
                // The flag is set only after onInit returns, so an exception thrown inside init
                // leaves it unset.
                HelloCrayon.setVFInit();
                // This runs after onInit so the engine already exists when the IAP request
                // callback reaches it.
                if ( HelloCrayon.isIAPEnabled() )
                    actFrameVfJni.onCallbackIAPRequest();
                actFrameVfJni.checkRateApp();
        }
        // Runs outside the init guard, so it is called on every size change.
        actFrameVfJni.dismissProgressDlg();
    }
    
    ////////////////////////////////////////////////////////////////
    Context                     mContext;
    
}
