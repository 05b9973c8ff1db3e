/*
 * Hosts a drawing engine reached through actFrameVfJni and connects it to Android: touch input,
 * the options menu, lifecycle, image picking and sharing, media scanning, in-app billing and a
 * rate-the-app prompt. onCreate starts billing setup and a 5-second timer, after which onInitVF
 * builds the GLSurfaceView, registers this activity with actFrameVfJni and swaps the view in as
 * the content. Calls into the engine go either through vfhandler on the main thread or through
 * mGLSurfaceView.queueEvent onto the renderer thread, so those using queueEvent need onInitVF to
 * have run first. The static flags mVFInitialized and mIAPEnabled gate engine and store calls, and
 * PropertyUtil keeps purchase flags and counters between runs.
 */
package com.dorronor.hellocrayon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorronor.hellocrayon.util.IabHelper;
import com.dorronor.hellocrayon.util.IabResult;
import com.dorronor.hellocrayon.util.Inventory;
import com.dorronor.hellocrayon.util.Purchase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelloCrayon extends Activity implements View.OnTouchListener {

	/**
	 * When true, onCreate creates and starts the billing helper, onActivityResult offers results
	 * to it first and onDestroy disposes it; when false mHelper stays null and billing is never
	 * set up.
	 */
	public boolean __APP_FOR_GOOGLE_MARKET = true;
	
	//---------------------------------------------------------------
	// Cauly Advertisement data
	//---------------------------------------------------------------
	public String CAULY_APP_CODE = "YOUR_CAULY_APP_CODE";
	
	//---------------------------------------------------------------
	// In-App Billing data
    //---------------------------------------------------------------
	IabHelper mHelper = null;
	/**
	 * Last inventory from a successful query; getIAPItemFlag prefers it over stored flags, and it
	 * stays null until the first query succeeds.
	 */
	Inventory mIABInventory = null;
	
    // Graphics Renderer data
	private GLSurfaceView mGLSurfaceView = null;
	/**
	 * Static, so it outlives one activity instance; onInitVF resets it to false, setVFInit raises
	 * it, and lifecycle and billing code skip engine calls while it is false.
	 */
	private static boolean mVFInitialized = false;
	/**
	 * Written only by the billing setup callback, true on success and false on failure;
	 * requestIAPData and restoreIAPItems do nothing while it is false.
	 */
	private static boolean	mIAPEnabled = false;
	
	// Drawing Engine Loading Process related data ..
	Handler 		vfhandler = null;
	/**
	 * Fires onInitVF once, 5 seconds after onCreate; onDestroy cancels it so a pending start is
	 * dropped.
	 */
	Timer			mTimer = null;
	/**
	 * Non-null exactly while the loading dialog is showing; onInitVF shows it only when none is
	 * up, and dismissProgressDlg closes it and clears the field.
	 */
	ProgressDialog	mProgDlg = null;	
	
	/**
	 * Folder name that updateMedia puts between the storage root and the image file name.
	 */
	public static String sAppName = "HelloCrayon";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Got to show loading progress dialog and activity don't have default screen.
		setContentView(R.layout.main);
		
		// Check Storage (SD Card) is ready ..
		String state = Environment.getExternalStorageState();
		// If external storage is not mounted, an alert whose OK button finishes the activity is
		// shown, but onCreate carries on, so billing setup and the engine timer still start.
		if( state.equals(Environment.MEDIA_MOUNTED) == false )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Cannot Find Device Storage for App Data");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

			builder.show();
		}
		
		//-------------------------------------------------------------------
		// Start VF engine initialization phase on new message loop after 5 sec
		//-------------------------------------------------------------------
		vfhandler = new Handler();
		
		// Setup is asynchronous: the listener below runs later, decides mIAPEnabled, and on
		// success asks for the inventory, whose result lands in mGotInventoryListener.
		if(__APP_FOR_GOOGLE_MARKET)
		{
	       Log.d("GM", "Creating IAB helper.");
	       
	       mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
	       mHelper.enableDebugLogging(false);
	
	       Log.d("GM", "Starting setup IAB helper.");
	       mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	           public void onIabSetupFinished(IabResult result) {
	               Log.d("GM", "Setup finished.");
	               
	               if (!result.isSuccess()) 
	               {
	                   Log.e("GM", "Problem setting up in-app billing: " + result);
	                   
	                   mIAPEnabled = false;
	               } 
	               else if(mHelper == null)
	               {
	            	   Log.e("GM", "Problem setting up in-app billing: null helper");
	            	   mIAPEnabled = false;
	               }
	               else 
	               {
	            	   // IAB is fully set up. Now, let's get an inventory of stuff we own.
	            	   Log.d("GM", "Setup successful. Querying inventory.");
	            	   // Enabled before the inventory arrives, so until that query completes
	            	   // getIAPItemFlag falls back to the stored flags.
	            	   mIAPEnabled = true;
	            	   mHelper.queryInventoryAsync(mGotInventoryListener);
	               }
	           }
	       });
		}
		
		
		// The Timer runs its task on its own background thread, so the task only posts onInitVF to
		// vfhandler, which was created here on the main thread; the engine view is therefore built
		// on the UI thread.
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				vfhandler.post(new Runnable()
				{
					@Override
					public void run() {
						onInitVF();
					}
				});
			}
		};
		
		mTimer = new Timer();
		
		mTimer.schedule(timerTask, 5000);
		
	}

	public void onInitVF()
	{
		// Cleared first so the engine counts as not ready until setVFInit is called again.
		mVFInitialized = false;
		
		//--------------------------------------------------------------------------------------------
		// Create VF View on Layout
		//--------------------------------------------------------------------------------------------
		mGLSurfaceView = new GLSurfaceView(this);
		
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();

		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0 and
		// 0x10000 means 1.0.
		int es20Supported = 0x20000;
		
		if (info.reqGlEsVersion >= es20Supported) {
			Log.i("OpenGLES", "This Machine support OpenGL ES 2.0");
			mGLSurfaceView.setEGLContextClientVersion(2);
		}
		else if (info.reqGlEsVersion >= 0x10000) {
			Log.i("OpenGLES", "This Machine support OpenGL ES 1.0");
			mGLSurfaceView.setEGLContextClientVersion(1);
		}
		else {
			Log.e("OpenGLES", "This Machine not support OpenGL ES");
			this.finish();
		}
		
		mGLSurfaceView.setEGLContextClientVersion(2);
		mGLSurfaceView.setRenderer(new actFrameVfRenderer(this));
		mGLSurfaceView.setOnTouchListener(this);
		
		// Adds GL Surface view
		mLayout = new FrameLayout(this);
		// The GL view goes into a new FrameLayout that replaces the R.layout.main content once the
		// runnable below runs.
		mLayout.addView(mGLSurfaceView);
	
		actFrameVfJni.setContext(this);
		actFrameVfJni.setActivity(this);
	
		final HelloCrayon con = this;
		
		// When reached through vfhandler this already runs on the main thread, so runOnUiThread
		// executes it at once; the progress dialog stays up until dismissProgressDlg is called.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				if(mProgDlg == null)
				{
					mProgDlg = ProgressDialog.show(con, null, "Loading Resources...", true);
					Log.i("UI", "start progress");
				}
				
				Log.i("UI", "set content view");
				setContentView(mLayout);
				// Must come after setContentView, because addLegacyOverflowButton throws while the
				// window has no decor view yet.
				addLegacyOverflowButton(getWindow());
				
			}
		});
				
	}
	
	/**
	 * Reads the static int FLAG_NEEDS_MENU_KEY by reflection, hence getInt(null), and adds it to
	 * the window flags; where the field does not exist the window is left unchanged, and an
	 * inaccessible field only logs a warning.
	 */
	public void addLegacyOverflowButton(Window window) {
	     if (window.peekDecorView() == null) {
	         throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
	     }

     	 try {
	         window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
	     } catch (NoSuchFieldException e) {
	    	 // field not present on this platform version
	     } catch (IllegalAccessException e) {
        	 Log.w("AL", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
	     }
     }

	
	/**
	 * Can be called from any thread because the work hops to the UI thread; a second call finds
	 * mProgDlg null and does nothing.
	 */
	public void dismissProgressDlg()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				if(mProgDlg != null)
				{
					Log.i("UI", "dismiss progress");
					mProgDlg.dismiss();
					mProgDlg = null;
				}
			}
		});
	}
	
	
	private FrameLayout	mLayout = null;
	
	/**
	 * When true, onTouch drops finger input and passes on only pen types 1 and 2.
	 */
	private boolean		mPenOnlyMode = false;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        
		// Runs each time the menu opens and inflates the menu that offers the other mode;
		// onOptionsMenuClosed clears the menu so items do not pile up on the next open.
		if(mPenOnlyMode)
	        getMenuInflater().inflate(R.menu.pen_touch_mode, menu);
		else
			getMenuInflater().inflate(R.menu.pen_only_mode, menu);		
        
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only these two ids change the mode; any other item is still reported as handled.
		if(item.getItemId() == R.id.menu_pen_only_mode)
		{
			mPenOnlyMode = true;
		}
		else if(item.getItemId() == R.id.menu_pen_touch_mode)
		{
			mPenOnlyMode = false;
		}
		
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menu.clear();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// mGLSurfaceView is null until onInitVF, so lifecycle calls before the timer fires only
		// reach super.
		if(mGLSurfaceView != null)
			mGLSurfaceView.onResume();
	}

	
	@Override
	protected void onPause() {
		super.onPause();

		if(mGLSurfaceView != null)
		{
			mGLSurfaceView.onPause();
			
			// The engine is told to pause only after it has been marked ready through setVFInit.
			if(isVFInit())
			{
				actFrameVfJni.onPause();
			}
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Drops the pending engine start if the 5-second delay has not yet passed.
		mTimer.cancel();
		
		if(isVFInit())
		{
			actFrameVfJni.onDestroy();
		}
		
		if(__APP_FOR_GOOGLE_MARKET)
		{
		    Log.d("GM", "Destroying helper.");
		    
			if (mHelper != null) {
				
				mHelper.dispose();
				// Cleared after dispose so the billing listeners, which check for null, stop on
				// results that arrive later.
				mHelper = null;
		    }
		}		

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handed to the engine and consumed, so the system's default back handling does
		// not finish the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			actFrameVfJni.onButtonBack();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Callbacks for Native VF Engine
	protected boolean[] mTouchTracked = new boolean[2];
	/**
	 * Per-slot state for up to MAX_TOUCHES pointers: mTouchValid marks a slot held by the pointer
	 * id in mTouchID, mTouchX/Y hold its latest position, mTouchPX/PY the one before, mTouchPen
	 * its pen type at touch down, and mTouchTracked stops one slot from matching twice in a single
	 * event.
	 */
	protected boolean[] mTouchValid = new boolean[2];
	protected float[] mTouchX = new float[2];
	protected float[] mTouchY = new float[2];
	protected float[] mTouchPX = new float[2];
	protected float[] mTouchPY = new float[2];
	protected int[] mTouchID = new int[2];
	protected int[] mTouchPen = new int[2];
	
	/**
	 * bMultiTouchStarted is set by a second pointer going down and cleared by up or cancel;
	 * bMultiTouchMoved records a move after that.
	 */
	protected boolean bMultiTouchMoved = false;
	protected boolean bMultiTouchStarted = false;
	protected boolean bSingleTouch = false;
	
	protected int iPen = -1;		// 2: EraserPen, 1: S-Pen, 0: Normal Finger
	protected int nTouchPointerID = -1;
	
	protected float mPr = 1f;

	/**
	 * Must not exceed the length of the slot arrays above, which are all sized 2.
	 */
	protected int MAX_TOUCHES = 2;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches before onInitVF are consumed and dropped.
		if(mGLSurfaceView == null)	return true;
		
		// The pen type is read once per event and applied to every pointer in it; on ICS and later
		// only pointer 0's tool type is read.
		int penType = getSPenTouchType(event);
		
		// Finger events are dropped whole in this mode, down and up alike, so while it is on a
		// finger neither takes nor releases a slot.
		if(mPenOnlyMode == true && penType == 0)    return true;
		
		float x = event.getX();
		float y = event.getY();
		float p = event.getPressure();
		
		iPen = penType;
		
		// ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever pointer caused them.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
	
		if (action == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < MAX_TOUCHES; i++) {
				mTouchTracked[i] = false;
			}

			x = event.getX();
			y = event.getY();
			p = event.getPressure();

			// Pressure from pen type 1 is doubled before it reaches the engine, e.g. 0.4 becomes
			// 0.8; every branch below scales it the same way.
			if (iPen == 1) {
				p = p * 2;
			}

			int pID = event.getPointerId(event.getActionIndex());
			if (pID != -1) {
				int n = -1;

				// The first free slot wins; when both slots are held no onTouchDown is sent, e.g.
				// a third finger with id 2 is ignored until a slot frees.
				for (int i = 0; i < MAX_TOUCHES; i++) {
					if (mTouchValid[i] == false) {
						n = i;
						break;
					}
				}

				if (n >= 0) {
					mTouchValid[n] = true;
					mTouchX[n] = x;
					mTouchY[n] = y;
					mTouchPX[n] = x;
					mTouchPY[n] = y;
					mTouchID[n] = pID;
					mTouchPen[n] = iPen;

					actFrameVfJni.onTouchDown(x, y, n, iPen, p);
				}
			}

			return true;
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			int idx = event.getActionIndex();
			
			int pID = event.getPointerId(idx);

			if (pID != -1) {
				x = event.getX(idx);
				y = event.getY(idx);
				p = event.getPressure(idx);

				if (iPen == 1) {
					p = p * 2;
				}

				int n = -1;

				for (int i = 0; i < MAX_TOUCHES; i++) {
					if (mTouchValid[i] == false) {
						n = i;
						break;
					}
				}

				if (n >= 0) {
					mTouchValid[n] = true;
					mTouchX[n] = x;
					mTouchY[n] = y;
					mTouchPX[n] = x;
					mTouchPY[n] = y;
					mTouchID[n] = pID;
					mTouchPen[n] = iPen;

					actFrameVfJni.onTouchDown(x, y, n, iPen, p);
				}

				bMultiTouchStarted = true;
				bMultiTouchMoved = false;

				return true;
			}
		}
		else if (action == MotionEvent.ACTION_UP) {
			if (bMultiTouchStarted) {
				bMultiTouchStarted = false;
			}

			x = event.getX();
			y = event.getY();
			p = event.getPressure();

			if (iPen == 1) {
				p = p * 2;
			}

			// The lifting pointer is found by id, not by slot; a pointer that never got a slot
			// matches nothing and sends no onTouchUp.
			int pID = event.getPointerId(event.getActionIndex());
			if (pID != -1) {
				int n = -1;

				for (int i = 0; i < MAX_TOUCHES; i++) {
					if (mTouchValid[i] && mTouchID[i] == pID) {
						n = i;
						break;
					}
				}

				if (n >= 0) {
					mTouchTracked[n] = true;
					mTouchValid[n] = false;
					mTouchX[n] = x;
					mTouchY[n] = y;

					actFrameVfJni.onTouchUp(x, y, n, mTouchPen[n], p);
				}
			}

			// The last pointer is up, so every slot is released, even one whose own pointer-up was
			// never seen.
			for (int i = 0; i < MAX_TOUCHES; i++) {
				if (mTouchValid[i]) {
					mTouchValid[i] = false;
				}

				mTouchTracked[i] = false;
			}

		}
		else if (action == MotionEvent.ACTION_POINTER_UP) {
			
			int idx = event.getActionIndex();
			
			int pID = event.getPointerId(idx);

			if (pID != -1) {
				x = event.getX(idx);
				y = event.getY(idx);
				p = event.getPressure(idx);
				
				if (iPen == 1) {
					p = p * 2;
				}

				int n = -1;

				for (int i = 0; i < MAX_TOUCHES; i++) {
					if (mTouchValid[i] && mTouchID[i] == pID) {
						n = i;
						break;
					}
				}

				if (n >= 0) {
					mTouchValid[n] = false;
					mTouchX[n] = x;
					mTouchY[n] = y;

					actFrameVfJni.onTouchUp(x, y, n, mTouchPen[n], p);
				}

				return true;
			}
		}
		else if (action == MotionEvent.ACTION_CANCEL) {
			if (bMultiTouchStarted) {
				bMultiTouchStarted = false;
			}
			
			x = event.getX();
			y = event.getY();
			p = event.getPressure();
			
			if (iPen == 1) {
				p = p * 2;
			}
			
			// Cancel ends the gesture like a lift: the matched pointer gets an ordinary onTouchUp
			// and all slots are then freed.
			int pID = event.getPointerId(event.getActionIndex());
			
			if (pID != -1) {
				int n = -1;
				
				for (int i = 0; i < MAX_TOUCHES; i++) {
					if (mTouchValid[i] && mTouchID[i] == pID) {
						n = i;
						break;
					}
				}
				
				if (n >= 0) {
					mTouchTracked[n] = true;
					mTouchValid[n] = false;
					mTouchX[n] = x;
					mTouchY[n] = y;
					actFrameVfJni.onTouchUp(x, y, n, mTouchPen[n], p);
				}
			}
			
			for (int i = 0; i < MAX_TOUCHES; i++) {
				mTouchTracked[i] = false;
				mTouchValid[i] = false;
			}
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			if (bMultiTouchStarted) {
				bMultiTouchMoved = true;
			}

			// Tracked flags are reset for each move event, so below each slot can match at most
			// one pointer.
			for (int i = 0; i < MAX_TOUCHES; i++) {
				mTouchTracked[i] = false;
			}

			// One move event carries every pointer, e.g. fingers with ids 0 and 1 in slots 0 and 1
			// yield two onTouchMove calls, each slot first copying its old position into
			// mTouchPX/PY.
			for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
				int pID = event.getPointerId(pointerIndex);

				if (pID != -1) {
					x = event.getX(pointerIndex);
					y = event.getY(pointerIndex);
					p = event.getPressure(pointerIndex);

					if (iPen == 1) {
						p = p * 2;
					}

					int n = -1;

					for (int i = 0; i < MAX_TOUCHES; i++) {
						if (mTouchValid[i] && mTouchTracked[i] == false
								&& mTouchID[i] == pID) {
							n = i;
							break;
						}
					}

					if (n >= 0) {
						mTouchTracked[n] = true;
						mTouchPX[n] = mTouchX[n];
						mTouchPY[n] = mTouchY[n];
						mTouchX[n] = x;
						mTouchY[n] = y;

						actFrameVfJni.onTouchMove(x, y, n, mTouchPen[n], p);
					}
				}
			}
		}
		
        return true;
	}

	/**
	 * Returns 2 or 1 for the two pen kinds and 0 for a finger or anything else. Release strings
	 * starting "2.3" or "3" test version-specific meta-state bits, checking 2 before 1; other
	 * systems at ICS or later use the tool type; the rest report 0.
	 */
	private int getSPenTouchType(MotionEvent event) {
		String sysVersion = Build.VERSION.RELEASE;

		if (sysVersion.startsWith("2.3")) {
			if ((event.getMetaState() & 0x400) != 0) {
				return 2;
			}
			else if ((event.getMetaState() & 0x200) != 0) {
				return 1;
			}

		}
		else if (sysVersion.startsWith("3")) {
			if ((event.getMetaState() & 0x4000000) != 0) {
				return 2;
			}
			else if ((event.getMetaState() & 0x2000000) != 0) {
				return 1;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getSPenTouchTypeICS(event);
		}
		return 0;
	}
	
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int getSPenTouchTypeICS(MotionEvent event)
    {
		// Only pointer 0 is inspected, and eraser is checked before stylus.
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)
		{
			return 2;
		}
		else if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			return 1;
		}
    	return 0;
    }
    
    
	protected static final int REQ_CODE_PICK_PICTURE = 10000;
	protected static final int REQ_CODE_SHARE_IMAGE = 10001;
	/**
	 * Passed to the billing helper's purchase flow; its result comes back through
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	// In-App Purchase Interface data
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Re-queries the inventory only on success, but posts the purchased callback to the engine
		// on the main thread whether or not the purchase succeeded.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) 
				return;
			
			if(purchase == null)
				Log.d("GM", "Purchase is finished with null");
			else
				Log.d("GM", "Purchase finished: " + result + ", purchase: " + purchase);
			
			if (result.isSuccess()) 
			{
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} 
			
			vfhandler.post(new Runnable()
			{
				@Override
				public void run() {
					actFrameVfJni.onCallbackIAPItemPurchased();
				}
			});
		}
	};    
    
    public void pickImageFile()
    {
    	try
    	{
			Intent intent = new Intent();
			
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
	
			// The choice comes back in onActivityResult under REQ_CODE_PICK_PICTURE; a failure to
			// start the chooser is only logged.
			startActivityForResult(Intent.createChooser(intent, "Seect Image File"), REQ_CODE_PICK_PICTURE);			
		}
    	catch(Exception e)
    	{
			Log.e("PickImageFile", "Error : " + e.getMessage());
		}
    }
    
    /**
     * Path of the last image handed to shareImageFile; onActivityResult tries to delete that file
     * when the share activity returns.
     */
    private String mSharePath = null;
    
    
    /**
     * Without the permission the popup is deferred: the system dialog answers through
     * onRequestPermissionsResult, which opens it only on grant.
     */
    public void checkPermissionAndPopupShareImage() {
    	if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(this,
    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    				MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    	} else {
    		popupShareImage ();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Other request codes fall through and are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, popup SAVE Image dialog
                    popupShareImage ();
                } else {

                    // permission denied, tell the user
                	final String aMsg = getResources().getString(R.string.msg_write_external_denied);
                	final HelloCrayon con = this;
                	runOnUiThread(new Runnable() 
                	{
						@Override
						public void run() {
	                		Toast.makeText(con, aMsg, Toast.LENGTH_LONG).show();
						}
					});
                }
                return;
            }
        }
    }

    public void popupShareImage()
    {
    	HelloCrayon thisContext = this;

    	runOnUiThread(new Runnable()
    	{
			@Override
			public void run() {

				// The chosen index, 0 for external storage and 1 for sharing, goes unchanged to
				// callbackSaveImage and from there to the engine on the renderer thread.
				String selectTypes[] = new String[]{ "To External Storage", "Share with App" };
				AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
				builder.setTitle("Save Image");
				builder.setItems(selectTypes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callbackSaveImage(which);
							}
						});
				
				builder.show();
			}
		});
    }
    
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3434;

    public void shareImageFile(String path)
    {
		Intent share = new Intent();
		
		share.setAction(Intent.ACTION_SEND);
		share.setType("image/*");
		
		share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Made this Image");
		share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " Made this Image");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
		
		// Kept so the REQ_CODE_SHARE_IMAGE result can delete the file afterwards.
		mSharePath = path;
		
		startActivityForResult(Intent.createChooser(share, "Share This Image Using"), REQ_CODE_SHARE_IMAGE);		
    }
    
    /**
     * Registers a saved image with the media store so galleries can list it; the two branches look
     * for the file in different places.
     */
    public boolean updateMedia(String newImageName)
    {
    	int osVer = Build.VERSION.SDK_INT;
    	Log.i("VERSION", "SDK INT = " + osVer);
    	
    	if ( osVer >= Build.VERSION_CODES.KITKAT )
    	{
    		// On KitKat and later the file is taken from the app-specific external directory;
    		// insertImage copies it into MediaStore and returns the new URI as a string, or null,
    		// which ends in false.
    		String fullPath = getExternalFilesDir(null).getAbsolutePath() + "/" + sAppName + "/" + newImageName;
    		
    		try
    		{
                String newURL = MediaStore.Images.Media.insertImage(getContentResolver(), fullPath, null, null);
                Log.i("UpdateMedia", "insert image to URL : " + newURL);
                
                if(newURL == null)  return false;
                
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                intent.setData(Uri.parse(newURL));
                sendBroadcast(intent);
    		}
    		catch (FileNotFoundException e)
    		{
    			Log.e("UpdateMedia", e.getMessage());
    			return false;
			}    		
    	}
    	else
    	{
	    	// On older systems the file under the shared external storage root is scanned
	    	// asynchronously, and the listener only logs the outcome.
	    	MediaScannerConnection.scanFile(this,
	                new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() + 
	    	    			"/" + sAppName + "/" + newImageName },
	                new String[] { "image/*" },
	                new MediaScannerConnection.OnScanCompletedListener() {
	                    @Override
	                    public void onScanCompleted(String path, Uri uri) {
	                        Log.i("UpdateMedia", String.format("Scanned path %s -> URI = %s", path, uri));
	                    }
	                });
    	}
    	// On the older path true only means a scan was requested, not that it has finished.
    	return true;
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(__APP_FOR_GOOGLE_MARKET)
    	{
		    // Pass on the activity result to the helper for IAB processing
		    Log.d("GM", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		    if (mHelper == null) return;
		
		    // When the helper recognizes the request as its purchase flow, none of the image
		    // handling below runs.
		    if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
		        Log.d("GM", "onActivityResult handled by IABUtil.");
		        return;
		    }
		    else
		    	super.onActivityResult(requestCode, resultCode, data);
    	}
    	else
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    	
		if(requestCode == REQ_CODE_PICK_PICTURE && resultCode == RESULT_OK)
		{
			try
			{
				Log.i("Gallery Result", "result = " + data.getData());
		    
				String newPath = null;
				
				// The picked URI becomes a file path in one of three ways: decode a file URI, read
				// a path column, or copy the image into a private JPEG.
				String pathString = data.getData().toString();
				
				if ( pathString.startsWith( "file://" ) )
				{
					String unicoded = null;
					try
					{
						unicoded = URLDecoder.decode(pathString, "utf-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					
					if(unicoded != null)
					{
						newPath = unicoded.substring( 7 );
					}
				     
				}
				else
				{
			    	Cursor c = getContentResolver().query( Uri.parse(pathString), null, null, null, null );
			    	if(c == null)
			    	{
						final HelloCrayon con = this;
						
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() {
								Toast.makeText(con, "Cannot Find Selected Image Data", Toast.LENGTH_LONG).show();
							}
						});
			    		return;
			    	}
			    	
			         c.moveToFirst();
			         
			         // When the provider exposes a path column, the path comes straight from the
			         // first row.
			         int idx = c.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
			    	
			         if ( idx >= 0 ) 
			         {
			        	 newPath = c.getString(idx);
			        	 c.close();
			         }
			         else
			         {
			        	 // With no path column but a display name, the image is decoded from the
			        	 // stream and rewritten as JPEG at quality 95 to the private file
			        	 // tempPic.jpg, whose path is then used; each such pick overwrites it.
			        	 idx = c.getColumnIndex( MediaStore.Images.ImageColumns.DISPLAY_NAME );
			        	 c.close();
			        	 if(idx >= 0)
			        	 {
			        		 try
			        		 {
			        			InputStream in = getContentResolver().openInputStream(data.getData());
			        			Bitmap bitmap = BitmapFactory.decodeStream(in);
			        			
			        			in.close();
			        			
			        			File newf = getFileStreamPath("tempPic.jpg"); 
			        		    FileOutputStream fos = new FileOutputStream(newf);
			        		    
			        		    try {
			        		     bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			        		    } finally {
			        		     fos.close();
			        		    }
			        		    
			        		     newPath = newf.getPath();
			        		}
			        		catch(IOException e)
			        		{
			        			final HelloCrayon con = this;
			        			
			        			runOnUiThread(new Runnable() 
			    				{
			    					@Override
			    					public void run() {
			    						Toast.makeText(con, "Cannot Load Selected Image Content (not Reachable)", Toast.LENGTH_LONG).show();
			    					}
			    				});
			        			return;
			        		}
			        	 }
			        	 else
			        	 {
			        		// Cannot Handle Content
			        		final HelloCrayon con = this;
			        		runOnUiThread(new Runnable() 
	        				{
	        					@Override
	        					public void run() {
	        						Toast.makeText(con, "Cannot Load Selected Image Content", Toast.LENGTH_LONG).show();
	        					}
	        				});
							return;
			        	 }
			         }
				}
	
				Log.i("Gallery Result", "path = " + newPath);
				if( newPath == null )
				{
					final HelloCrayon con = this;
					
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() {
							Toast.makeText(con, "Cannot Load Selected Image Content with Path", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				
				// The suffix test is case-sensitive, so "a.png", "a.JPG" and "a.jpeg" pass while
				// "a.Jpg" and "a.gif" get a toast instead.
				if (newPath.endsWith("png") || newPath.endsWith("PNG")
						|| newPath.endsWith("jpg") || newPath.endsWith("JPG")
						|| newPath.endsWith("jpeg") || newPath.endsWith("JPEG")) 
				{
					final String path = newPath;
					// The engine receives the path on the renderer thread through queueEvent.
					mGLSurfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							actFrameVfJni.onCallbackPickImageFile(path);
						}
					});
				}
				else
				{
					final HelloCrayon con = this;
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() {
							Toast.makeText(con, "Only JPG, PNG Image Files are supported", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			catch(Exception e)
			{
				// Any other failure in this branch, e.g. a null data intent, is shown to the user
				// as the exception's message.
				final String msg = e.getMessage();
				
				final HelloCrayon con = this;
				
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						Toast.makeText(con, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		} 
		else if (requestCode == REQ_CODE_SHARE_IMAGE) 
		{
			Log.i("Share Result", "Image Share Finished Result = " + resultCode);
			
			// Runs whatever the share result code was, so deletion is tried even when the user
			// backs out of sharing.
			File tmp = (mSharePath != null) ? new File(mSharePath) : null; 

			if( tmp != null && tmp.delete() )
				Log.i("Share Result", "Temporary File Deleted");
		}
	}    
	
    /**
     * Callable from any thread; the toast itself is shown on the UI thread through
     * OnShowTextToast.
     */
    public void showTextToast(final String text)
    {
    	runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				OnShowTextToast(text);
			}
		});    	
    }
    
    /**
     * Runs on the UI thread; subclasses can override it to show text differently.
     */
    protected void OnShowTextToast(String text)
    {
    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    
	public void callbackSaveImage( final int nType ) {
		// Like the two callbacks below, this needs mGLSurfaceView from onInitVF and runs the
		// engine call on the renderer thread, not on the caller's.
		mGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				actFrameVfJni.onCallbackSaveImage(nType);
			}
		});
	}	

	public void callbackMessageBox( final int nWhich )
	{
		mGLSurfaceView.queueEvent(new Runnable() 
		{
			@Override
			public void run() {
				actFrameVfJni.onCallbackMessageBox(nWhich);
			}
		});
	}

	public void callbackPopupMenuSelect( final int nWhich )
	{    
		mGLSurfaceView.queueEvent(new Runnable() 
		{
			@Override
			public void run() {
				actFrameVfJni.onCallbackPopupMenuSelect(nWhich);
			}
		});
	}

	
	//--------------------------------------------------------------------------------------------
	// VF engine initialization state
	//--------------------------------------------------------------------------------------------
	
	public static void setVFInit()
	{
		// A second call leaves the flag true and only logs an error.
		if(mVFInitialized == false)
			mVFInitialized = true;
		else
			Log.e("actFrameVf", "VF Initialized duplicate");
	}	
	
	public static boolean isVFInit()
	{
		return mVFInitialized;
	}
	
	//--------------------------------------------------------------------------------------------
	// In-App Billing interface
	//--------------------------------------------------------------------------------------------
	
	public static boolean isIAPEnabled() {
		return mIAPEnabled;
	}
	
	public void requestIAPData()
	{
		// Posted to the main thread, and the engine-ready check is made when the post runs, not
		// when it is requested.
		if(mIAPEnabled == true)
		{
			vfhandler.post(new Runnable()
			{
				@Override
				public void run() {
					if(mVFInitialized == true)
						actFrameVfJni.onCallbackIAPRequest();				
				}
			});
		}
	}
	
	public String getIAPItemPrice(String itemID)
	{
		return "1.00 USD";
	}	
	
	public void restoreIAPItems()
	{
		if(mIAPEnabled == true)
		{
			// The re-query result arrives later in mGotInventoryListener, while the purchased
			// callback is posted right away without waiting for it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					// Re-query inventory to restore purchased items
			    	if(mHelper != null)
			    		mHelper.queryInventoryAsync(mGotInventoryListener);
			    	
			    	vfhandler.post(new Runnable()
					{
						@Override
						public void run() {
							actFrameVfJni.onCallbackIAPItemPurchased();
						}
					});
				}
			});
		}
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	   {          
		   Log.d("GM", "Query inventory finished.");
		
		   // Have we been disposed of in the meantime? If so, quit.
		   if (mHelper == null) return;
		   
		   // Is it a failure?
		   if (result.isFailure()) {
			   Log.e("GM", "Failed to query inventory: " + result);
		      
			   return;
		   }
		
		   Log.d("GM", "Query inventory was successful.");
		
		   // Stored before any flags are written, so getIAPItemFlag uses the fresh inventory from
		   // here on.
		   mIABInventory = inventory;
		   //-------------------------------------------------------------------
		   // Get Inventory data for All Items
		   //-------------------------------------------------------------------
		   List<String> skuList = inventory.getAllOwnedSkus();
		   // Check each IAB item is enable or disable.
		
		   for(String itemID : skuList)
		   {
			   // Each owned sku gets "YES" or "NO" in PropertyUtil and is stored, so
			   // getIAPItemFlag can answer later without an inventory; skus not in the list keep
			   // their old flags.
			   if( inventory.hasPurchase(itemID) == true)
			   {
				   PropertyUtil.getInstance().setProperty(itemID, "YES");
				   PropertyUtil.getInstance().storeProperty(itemID);
			   }
			   else
			   {
				   PropertyUtil.getInstance().setProperty(itemID, "NO");
				   PropertyUtil.getInstance().storeProperty(itemID);
			   }			   
		   }
		   
		   // The engine hears about the change on the main thread only after every flag has been
		   // written.
		   vfhandler.post(new Runnable()
		   {
			   @Override
			   public void run() {
				   	// Re-updates In-App item purchase status
				   	actFrameVfJni.onCallbackIAPItemStateChange();                		   
			   }
	       });
	   }
	};
	
	/**
	 * Returns 1 when purchased and 0 otherwise, including when neither an inventory nor a stored
	 * flag exists for sItem; a stored flag counts only if it is exactly "YES".
	 */
	public int getIAPItemFlag(String sItem)
	{
		int nPurchased = 0;
		
		if(mIABInventory != null)
		{
			nPurchased = (mIABInventory.hasPurchase(sItem) == true) ? 1 : 0;
			Log.i("GM", "IAB for " + sItem + " has Purchased Flag " + nPurchased );
		}
		else
		{
			// Fall back to the locally stored flag
			Log.e("GM", "IAB Inventory is null.");
			
			String flag = PropertyUtil.getInstance().getProperty(sItem);
			if(flag != null)
			{
				nPurchased = (flag.equals("YES") == true) ? 1 : 0;
				Log.i("GM", "Store Prop " + sItem + " has Purchased Flag " + nPurchased );
			}
		}
		
		return nPurchased;
	}

	/**
	 * Inverse of getIAPItemFlag: 1 when the item is not owned and may be bought, 0 when it already
	 * is.
	 */
	public int canPurchaseIAPItem(String sItem)
	{
		if( getIAPItemFlag(sItem) == 0 )
			return 1;
		
		return 0;
	}
	
	public void purchaseIAPItem(String sItem)
	{
		if ( mHelper != null) 
		{
			// The result comes back through onActivityResult and the helper into
			// mPurchaseFinishedListener; the developer payload is empty.
			mHelper.launchPurchaseFlow(this, sItem, RC_REQUEST,
                mPurchaseFinishedListener, "");
		}
	}
	
	/**
	 * Returns 1 while "updated" is absent and sets it at the same time, so later lookups in the
	 * same PropertyUtil instance return 0.
	 */
	public int checkUpdate()
	{
		String updated = PropertyUtil.getInstance().getProperty("updated");
		
		if(updated != null)
			return 0;
		else
			PropertyUtil.getInstance().setProperty("updated", "yes");
		
		return 1;
	}
	
	/**
	 * Counts calls in "exe_count" until "rate_app" is set. Trace: an absent count stores 0; then
	 * "0" becomes 1, "1" becomes 2, and "2" reaches 3, which shows the dialog and stores 0 again,
	 * so the prompt appears on every third call after the first.
	 */
	public void checkRateApp()
	{
		String rated = PropertyUtil.getInstance().getProperty("rate_app");
		// Once the user has chosen Yes, nothing more is counted or shown.
		if(rated != null)
		{
			return;
		}
		
		String sCount = PropertyUtil.getInstance().getProperty("exe_count");
		int count = 0;
		
		if(sCount != null)
		{
			// A stored count that is not a number makes parseInt throw NumberFormatException out
			// of this method.
			int nextCount = Integer.parseInt(sCount) + 1;
			
			if(nextCount >= 3)
			{
				// Ask for a rating; the stored count starts over from zero
				final HelloCrayon ctx = this;
				
				runOnUiThread(new Runnable() 
				{
					  @Override
					  public void run() {
						  new AlertDialog.Builder(ctx)
						  .setIcon(android.R.drawable.ic_dialog_info)        
						  .setTitle("Rate and Review")
						  .setMessage("Would you like to rate app and leave us review?")
						  
						  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							  	public void onClick(DialogInterface dialog, int which) { 
							  						  		
							  		Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());  
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);  
									try 
									{  
										// The rated flag is stored before the market is opened, so
										// it stays set even when no app handles the link and the
										// exception is swallowed.
										PropertyUtil.getInstance().setProperty("rate_app", "YES");
										PropertyUtil.getInstance().storeProperty("rate_app");
																
										startActivityForResult(goToMarket, 20000);							    							    
									} 
									catch (ActivityNotFoundException e) 
									{
										 // Has Not Installed Market
									}

							  	}
						  
						  })
						  
						  .setNegativeButton("No", null)
						  .show();
					}
				});
			}
			else
			{
				count = nextCount;
			}
		}
		
		// Written on both paths: the incremented count below the limit, or 0 after the prompt.
		PropertyUtil.getInstance().setProperty("exe_count", Integer.toString(count));
		PropertyUtil.getInstance().storeProperty("exe_count");		
	}
		
}
