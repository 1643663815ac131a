/*
 * Shows a live camera feed in floating windows drawn over other apps, either as MJPEG read over
 * HTTP into an ImageView or as a stream from the NativeCaller library drawn on a GLSurfaceView.
 * PopUp is the entry point: it loads camera settings into fields and the static SystemValue.
 * Depending on its state argument it then either opens the view at once or starts BridgeService
 * and a background connection. Connection status arrives in BSMsgNotifyData, goes through
 * PPPPMsgHandler, and opens ShowView1 when the camera reports online. Frames reach
 * callBaceVideoData, are parked in shared fields, and mHandler passes them to MyRender. The window
 * fields wm, oView, MainView and sm1 hold one overlay at a time and are cleared by every close
 * handler.
 */
package com.syvetor.util.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.ipcamera.demo.BridgeService;
import com.ipcamera.demo.BridgeService.IpcamClientInterface;
import com.ipcamera.demo.BridgeService.PlayInterface;
import com.ipcamera.demo.utils.AudioPlayer;
import com.ipcamera.demo.utils.CustomAudioRecorder;
import com.ipcamera.demo.utils.CustomBuffer;
import com.ipcamera.demo.utils.CustomBufferData;
import com.ipcamera.demo.utils.CustomBufferHead;
import com.ipcamera.demo.utils.CustomVideoRecord;
import com.ipcamera.demo.utils.MyRender;
import com.ipcamera.demo.utils.SystemValue;
import com.syvetor.mjpegView.pack.MjpegInputStream;
import com.syvetor.powercontrol.R;
import com.syvetor.powermaxcontrol.ShowMjpeg;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import vstc2.nativecaller.NativeCaller;

public class PopupMsg extends Activity implements OnClickListener,
		PlayInterface, Renderer,IpcamClientInterface {
	View MainView;
	private String Camera_ip;
	private String Camera_Port;
	private String Camera_Password;
	private String Camera_UserName;
	/**
	 * Boxed flag filled by ReadSettings with a default of false; PopUp unboxes it, so ReadSettings
	 * must run before it is read.
	 */
	private Boolean Camera_Active;
	
	Context context;
	private Bitmap bm;
	private Bitmap mBmp;
	/**
	 * MJPEG player, replaced by every StartMjpeg call and set to null by each close handler, which
	 * is why those handlers check it for null before stopping it.
	 */
	public ShowMjpeg sm1;

	public MjpegInputStream mIn;

	/**
	 * Window manager holding the current overlay; close handlers set it to null after removing the
	 * view, so every show method fetches it again.
	 */
	WindowManager wm;
	LinearLayout oView;
	private ImageView iv, iv2;
	private Button viewclosebutton;
	/**
	 * Set true once ShowView1 or ShowView_provision has added its window and reset to false at the
	 * start of PopUp; PPPPMsgHandler reads it so repeated "online" reports do not open a second
	 * view.
	 */
	private boolean isActive_Popup;
	private PopupWindow mPopupWindowProgress;

	private String mServer;
	private String mServerUrl;
	private int mPort = 80;
	private String mUser = "";
	private String mPassword = "";

	/**
	 * Latest frame from the native callback; it is overwritten on every callback and read later on
	 * the handler's thread, so a newer frame can replace one that has not been drawn yet.
	 */
	private byte[] videodata = null;
	private int videoDataLen = 0;
	public int nVideoWidths = 0;
	public int nVideoHeights = 0;

	private View progressView = null;
	private boolean bProgress = true;

	private final int BRIGHT = 0x01;
	private final int CONTRAST = 0x02;

	private int nResolution = 0;
	private int nBrightness = 0;
	private int nContrast = 0;

	private boolean bInitCameraParam = false;

	private boolean bManualExit = false;
	private TextView textosd=null;
	private String strName = null;
	private String strDID = null;

	private View osdView=null;

	private ImageView videoViewPortrait;
	private ImageView videoViewLandscape;
	private ImageView videoViewStandard;

	private boolean bDisplayFinished = true;

	private CustomBuffer AudioBuffer = null;
	private AudioPlayer audioPlayer = null;

	/**
	 * Written into the head of every audio chunk queued by callBackAudioData.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	private boolean bAudioStart = false;

	private boolean isLeftRight = false;
	private boolean isUpDown = false;
	private boolean isHorizontalMirror = false;
	private boolean isVerticalMirror = false;
	private boolean isUpDownPressed = false;

	private ViewPager prePager;
	private List<View> listViews;

	private HorizontalScrollView bottomView;

	private ImageButton button_back;
	private ImageButton ptzDefaultSet;
	private ImageButton ptzResolutoin;
	private ImageButton ptzBrightness;
	private ImageButton ptzContrast;
	private ImageButton preset;
	private ImageButton ptzTake_photos;
	private ImageButton ptzTake_vodeo;
	private ImageButton ptztalk;
	private ImageButton ptzAudio;

	private boolean isShowtoping = false;

	private boolean isControlDevice = false;

	private TextView control_item;

	private String stqvga = "qvga";
	private String stvga = "vga";
	private String stqvga1 = "qvga1";
	private String stvga1 = "vga1";
	private String stp720 = "p720";
	private String sthigh = "high";
	private String stmiddle = "middle";
	private String stmax = "max";

	private Button[] btnLeft = new Button[16];
	private Button[] btnRigth = new Button[16];

	private boolean ismax = false;
	private boolean ishigh = false;
	private boolean isp720 = false;
	private boolean ismiddle = false;
	private boolean isqvga1 = false;
	private boolean isvga1 = false;
	private boolean isqvga = false;
	private boolean isvga = false;
	private PopupWindow resolutionPopWindow;
	private PopupWindow presetBitWindow;

	private boolean isTakepic = false;
	private boolean isTalking = false;
	private boolean isMcriophone = false;
	public boolean isH264 = false;
	private boolean isTakeVideo = false;

	/**
	 * Wall-clock milliseconds of the recording start or of the last H.264 packet; callBackH264Data
	 * measures the gap between packets from it.
	 */
	private long videotime = 0;
	private int timeTag = 0;
	private int timeOne = 0;
	private int timeTwo = 0;

	private PopupWindow controlWindow;
	private Animation showAnim;
	private Animation dismissAnim;
	private BitmapDrawable drawable=null;
	public CustomVideoRecord myvideoRecorder;
	private boolean bAudioRecordStart = false;
	private CustomAudioRecorder customAudioRecorder;
	Context myappcon;

	GLSurfaceView playSurface = null;
	private GLSurfaceView ivs;

	/**
	 * Sink for raw H.264 packets while recording; callBackH264Data skips the write when it is
	 * null.
	 */
	public VideoRecorder videoRecorder;
	
	Handler msgHandler = null;

	/**
	 * Loads the camera settings, first applying the XML defaults; readAgain=false applies them
	 * only if they were never applied before. The values go into fields and into the static
	 * SystemValue, which the native calls later read.
	 */
	private void ReadSettings(Context con) {
		PreferenceManager.setDefaultValues(con, R.xml.camerasettings,
				false);
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(con);
		//Retrieve control details
		Camera_Active=sharedPrefs.getBoolean("Active", false);
		// Defaults are used when a key is absent: user "admin", password "000000", port "80", and
		// an empty id and IP.
		SystemValue.deviceName=sharedPrefs.getString("UserName", "admin");
		SystemValue.deviceId=sharedPrefs.getString("DeviceId", "");
		SystemValue.devicePass=sharedPrefs.getString("Devicepass", "000000");
		Camera_ip=sharedPrefs.getString("CameraIp", "");
		Camera_Port=sharedPrefs.getString("CameraPort", "80");
		Camera_UserName=SystemValue.deviceName;
		Camera_Password=SystemValue.devicePass;
	}
	public void StartMjpeg(
			final String url, 
			final String user,
			final String password, 
			final int port, 
			final Context con, 
			final ImageView iv_source)
			throws IOException {
		// Each call makes a new player; connecting runs on its own thread because
		// MjpegInputStream.read opens the network stream and blocks, and this method returns
		// before any frame is shown.
		sm1 = new ShowMjpeg();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					sm1.stopPlayback(context, 1);
					Log.d("StartMjpeg", "Start thread");
					// The URL is decoded twice and spaces are then re-encoded, e.g. "a%2520b" →
					// "a%20b" → "a b" → "a%20b".
					final String decoded_result =Uri.decode(Uri.decode(url)).replaceAll(" ", "%20");					
					sm1.SetVideoView(iv_source);
					sm1.setSource(MjpegInputStream.read(decoded_result, port,
							user, password));
					sm1.StartPlayback(con);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		thread.start();

	}

	// sets the stream source
	public void setSource(MjpegInputStream source) throws IOException {
		Log.d("setSource", source.toString());
		// Keeps the stream in mIn; StartMjpeg hands its stream to sm1 directly instead.
		mIn = source;
	}

	// Pop up Window
	public void p1(Context con) {
		// Builds a 400x500 overlay holding a Close button and the layout's image view, then
		// streams MJPEG into that image. Tapping the image swaps the small window for a
		// full-screen one that streams into iv2.
		ReadSettings(con);

		LayoutInflater inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainView = inflater.inflate(R.layout.videopopup, null);
		Button BT_close = MainView.findViewById(R.id.button1);
		iv = MainView.findViewById(R.id.imageView1);
		BT_close.setOnClickListener(this);
		context = con.getApplicationContext();
		// FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it, and
		// FLAG_WATCH_OUTSIDE_TOUCH still reports them to it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(400,
				500, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		oView = new LinearLayout(context);
		Button bb_close = new Button(context);
		bb_close.setText("Close");
		bb_close.setPadding(5, 5, 1, 1);

		bb_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sm1 != null) sm1.stopPlayback(context, 1);

				System.out.println("Clicked----><<<<<<<");
				// Removing the view and nulling the fields lets a later show call start from an
				// empty state.
				wm.removeView(oView);
				sm1 = null;
				oView = null;
				wm = null;
			}
		});
		bb_close.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println("Touched =----- > ");

				// Returning false leaves the event unconsumed, so the click listener above still
				// fires.
				return false;
			}

		});

		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The small window is removed before the full-screen one is built, so only one
				// overlay is attached at a time.
				wm.removeView(oView);
				if (sm1 != null) sm1.stopPlayback(context, 1);
				sm1 = null;
				oView = null;
				wm = null;
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
						0,
						PixelFormat.TRANSLUCENT);

				wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);

				oView = new LinearLayout(context);
				iv2 = new ImageView(context);
				iv2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out
								.println("Clicked----><<<<<<<" + v.getId());
						switch (v.getId()) {
						// iv2 is never given an id, so every click on it takes this branch.
						case View.NO_ID:
							wm.removeView(oView);
							if (sm1 != null) sm1.stopPlayback(context, 1);
							sm1 = null;
							oView = null;
							wm = null;
							break;
						default:
							break;
						}

					}
				});

				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.setTitle("Load Average");
				iv2.setLayoutParams(params);
				oView.addView(iv2);
				oView.setGravity(Gravity.CENTER);
				oView.setOrientation(LinearLayout.VERTICAL);
				wm.addView(oView, params);

				try {
					// Integer.valueOf throws NumberFormatException for a non-numeric port; the
					// catch below only prints it and no stream starts.
					StartMjpeg(Camera_ip, Camera_UserName, Camera_Password,
							Integer.valueOf(Camera_Port), context, iv2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		oView.addView(bb_close);
		((ViewGroup) iv.getParent()).removeView(iv);
		oView.addView(iv);
		oView.setGravity(Gravity.TOP);
		oView.setOrientation(LinearLayout.VERTICAL);
		wm.addView(oView, params);
		try {
			StartMjpeg(Camera_ip, Camera_UserName,
					Camera_Password, Integer.valueOf(Camera_Port),
					context, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// true once the trial end date has passed
	public Boolean Trialtest()
	{
		// Parses a fixed dd/MM/yyyy day and compares it with the device clock, so the result
		// follows the phone's date setting.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date strDate = null;
		try {
			strDate = sdf.parse("30/12/2014");
			Log.d("StartMjpeg trailtest",strDate.toString()+new Date().after(strDate));
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (new Date().after(strDate)) {
			return true;
		}
		return false;
	}
	public boolean isPRO(Context con){
		// Matches "pro" anywhere in the lower-cased package name, so "com.example.Pro" and
		// "com.example.procontrol" both return true.
		final String PackageName = con.getPackageName();
	
		if(PackageName.toLowerCase().contains("pro")){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Chooses a start mode from state. With 0, the view opens only when the trial has ended and
	 * the package is not a pro build. With 1, it opens on both branches. With 3 and the same trial
	 * condition, the native connection starts and the view opens later from PPPPMsgHandler. Other
	 * states do nothing.
	 */
	public void PopUp( String webPhonenumber, int state,Context con) throws InterruptedException {
		myappcon=con;
		isActive_Popup = false;
		// permitAll lifts StrictMode checks on the calling thread, so network work started from it
		// is not stopped by the policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		ReadSettings(con);
		Log.d("PopUp", ">>>>> Start POPUP <<<<<");

		if (Camera_Active && state == 0) {
			if ((Trialtest()) && (!isPRO(con))) {
				ShowView1(con);
			}
		}
		if (Camera_Active && state == 1 ) {
			
			if ((Trialtest()) && (!isPRO(con))) {
				Toast.makeText(con.getApplicationContext(),"PowerMax Control show video",Toast.LENGTH_LONG).show();
				ShowView1(con);
			}else
			{
				Toast.makeText(con.getApplicationContext(),"PowerMax Control show video",Toast.LENGTH_LONG).show();
				ShowView1(con);
			}
			
		}

		if (Camera_Active &&state==3) {
			if ((Trialtest()) && (!isPRO(con))) {
				Intent intent3 = new Intent(con, BridgeService.class);
				con.startService(intent3);

				// The callbacks are registered before Init and StartPPPP so that status and frame
				// reports from the new connection reach this object.
				BridgeService.setIpcamClientInterface(this);
				BridgeService.setPlayInterface(this);
				SystemValue.ReadPreferns(con);
				// The initialisation string is passed to the native library unchanged.
				NativeCaller
						.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
				Log.d("PopUp", ">>>>> Start NativeCaller.Init state==3 <<<<<");
				NativeCaller.Init();
				
				Thread t = new Thread(new StartPPPPThread());
				t.start();
				// Blocks the caller for 100 ms after starting the connect thread.
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Runs the connect step off the caller's thread; with its own 100 ms sleep plus the one in
	 * startCameraPPPP, StartPPPP is called roughly 200 ms after the thread starts. Exceptions are
	 * swallowed.
	 */
	class StartPPPPThread implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(100);
				startCameraPPPP();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Full-screen MJPEG overlay with the image above a "Close Video" button; it uses the passed
	 * context for stopping, not the context field.
	 */
	public void ShowLargeView(final Context con) {
		ReadSettings(con);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				0,
				PixelFormat.TRANSLUCENT);

		wm = (WindowManager) con.getSystemService(WINDOW_SERVICE);

		oView = new LinearLayout(con);
		viewclosebutton = new Button(con);
		viewclosebutton.setText("Close Video");
		iv2 = new ImageView(con);

		iv2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("Clicked----><<<<<<<" + v.getId());
				switch (v.getId()) {
				case View.NO_ID:
					wm.removeView(oView);
					if (sm1 != null) sm1.stopPlayback(con, 1);
					sm1 = null;
					oView = null;
					wm = null;
					break;
				default:
					break;
				}

			}
		});

		Log.d("PupUp", "ShowLargeView()");

		// Gravity TOP|CENTER_HORIZONTAL anchors the window to the top centre of the screen.
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		oView.setGravity(Gravity.TOP);
		oView.setOrientation(LinearLayout.VERTICAL);
		oView.addView(iv2);
		oView.addView(viewclosebutton);
		wm.addView(oView, params);
		try {
			StartMjpeg(Camera_ip, Camera_UserName,
					Camera_Password, Integer.valueOf(Camera_Port),
					con, iv2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The close listener is attached after StartMjpeg, which returns at once because the
		// stream opens on its own thread.
		viewclosebutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				wm.removeView(oView);
				if (sm1 != null) sm1.stopPlayback(con, 1);
				sm1 = null;
				oView = null;
				wm = null;
			}
		});
	}

	public void ShowLargeViewLive(final Context con) {
		// Same as ShowLargeView, but the window type is TYPE_SYSTEM_ALERT and the launcher icon is
		// shown as a background until frames arrive.
		ReadSettings(con);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				0,
				PixelFormat.TRANSLUCENT);

		wm = (WindowManager) con.getSystemService(WINDOW_SERVICE);

		oView = new LinearLayout(con);
		viewclosebutton = new Button(con);
		viewclosebutton.setText("Close Video");
		iv2 = new ImageView(con);
		iv2.setBackgroundResource(R.drawable.ic_launcher);
		iv2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("Clicked----><<<<<<<" + v.getId());
				switch (v.getId()) {
				case View.NO_ID:
					wm.removeView(oView);
					if (sm1 != null) sm1.stopPlayback(con, 1);
					sm1 = null;
					oView = null;
					wm = null;
					break;
				default:
					break;
				}

			}
		});

		Log.d("PupUp", "ShowLargeView()");

		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		oView.setGravity(Gravity.TOP);
		oView.setOrientation(LinearLayout.VERTICAL);
		oView.addView(iv2);
		oView.addView(viewclosebutton);
		wm.addView(oView, params);
		try {
			StartMjpeg(Camera_ip, Camera_UserName,
					Camera_Password, Integer.valueOf(Camera_Port),
					con, iv2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		viewclosebutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				wm.removeView(oView);
				if (sm1 != null) sm1.stopPlayback(con, 1);
				sm1 = null;
				oView = null;
				wm = null;
			}
		});
	}

	public void ShowLargeViewLive_provision(final Context con) {
		// Native live-stream variant drawn on a new GLSurfaceView. It does not call ReadSettings,
		// so SystemValue must already hold the device id.
		myappcon = con;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				0,
				PixelFormat.TRANSLUCENT);

		wm = (WindowManager) con.getSystemService(WINDOW_SERVICE);

		oView = new LinearLayout(con);
		playSurface = new GLSurfaceView(con);
		WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
				450, 500, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		// Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; GLSurfaceView
		// needs the config chooser set before setRenderer.
		playSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// Places the GL surface above the window's other content so the video is not hidden behind
		// it.
		playSurface.setZOrderOnTop(true);
		viewclosebutton = new Button(con);
		viewclosebutton.setText("Close Video");
		iv2 = new ImageView(con);
		iv2.setBackgroundResource(R.drawable.ic_launcher);
		iv2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("Clicked----><<<<<<<" + v.getId());
				switch (v.getId()) {
				case View.NO_ID:
					wm.removeView(oView);
					// Only the window is removed here; the native stream keeps running until the
					// Close Video button calls StopPPPPLivestream.
					bDisplayFinished = true;
					 oView = null;
					 wm = null;
					break;
				default:
					break;
				}

			}
		});

		Log.d("PupUp", "ShowLargeView()");

		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		oView.setGravity(Gravity.TOP);
		oView.setOrientation(LinearLayout.VERTICAL);
		oView.addView(viewclosebutton);
		oView.addView(playSurface, params2);
		wm.addView(oView, params);
		try {
			strName = SystemValue.deviceName;
			strDID = SystemValue.deviceId;
			System.out.println("strDID----><<<<<<<" + strDID);
			AudioBuffer = new CustomBuffer();
			audioPlayer = new AudioPlayer(AudioBuffer);
			BridgeService.setPlayInterface(this);
			NativeCaller.StartPPPPLivestream(strDID, 10, 1);
			getCameraParams();
			myRender = new MyRender(playSurface);
			// setRenderer is the last setup call; GLSurfaceView accepts it only once per view.
			playSurface.setRenderer(myRender);
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewclosebutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The native stream is stopped before the window goes away, so no more frames
				// target the removed surface.
				NativeCaller.StopPPPPLivestream(strDID);
				bDisplayFinished = true;
				wm.removeView(oView);
				sm1 = null;
				oView = null;
				wm = null;
			}
		});
	}

	/**
	 * Renderer that receives frames through writeSample; each show method assigns it, and mHandler
	 * dereferences it, so a show method must run before frames arrive.
	 */
	private MyRender myRender;
	private int nStreamCodecType;

	public void ShowView1(Context con) {
		// Opens the standard live view: a 650x950 overlay built from the videopopup layout, with
		// its GLSurfaceView as the video surface. Clicks on the surface, record button and close
		// button are routed to onClick.
		context = con.getApplicationContext();
			
		Log.d("ShowView1", ">>>>> Start ShowView1");		
		
		LayoutInflater inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainView = inflater.inflate(R.layout.videopopup, null);
		Button BT_close = MainView.findViewById(R.id.button1);
		Button BT_rec = MainView.findViewById(R.id.Button_RecVideo);
		ivs = MainView.findViewById(R.id.mysurfaceview);
		ivs.setOnClickListener(this);
		// The GL ES 2 context version must be set before setRenderer below.
		ivs.setEGLContextClientVersion(2);
		BT_rec.setOnClickListener(this);
		BT_close.setOnClickListener(this);
		BT_close.setText("Close");

		playSurface = new GLSurfaceView(con);

		// In this constructor form the third and fourth values are x and y offsets, which Gravity
		// TOP|LEFT measures from the top-left corner.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(650,
				950, 2007, -1, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.windowAnimations = R.anim.in_from_right;

		wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		wm.addView(MainView, params);
		
		// Marks the view as open so PPPPMsgHandler does not open it again.
		isActive_Popup=true;
		try {
			strName = SystemValue.deviceName;
			strDID = SystemValue.deviceId;
			System.out.println("strDID----><<<<<<<" + strDID);
			AudioBuffer = new CustomBuffer();
			audioPlayer = new AudioPlayer(AudioBuffer);
			// myappcon is assigned only in PopUp and ShowLargeViewLive_provision, so one of them
			// must have run before this.
			myvideoRecorder = new CustomVideoRecord(this, strDID,
					myappcon.getApplicationContext());
			NativeCaller.StartPPPPLivestream(strDID, 10, 1);
			getCameraParams();
			myRender = new MyRender(ivs);
			ivs.setRenderer(myRender);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void ShowView1_big(Context con) {
		// Sizes the window to half the screen plus 150 px on each axis, e.g. 1080x1920 gives
		// 690x1110. onClick opens it after removing the small view, and it restarts the native
		// stream.
		int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

		LayoutInflater inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainView = inflater.inflate(R.layout.videopopup, null);
		Button BT_close = MainView.findViewById(R.id.button1);

		ivs = MainView.findViewById(R.id.mysurfaceview);
		ivs.setOnClickListener(this);
		ivs.setEGLContextClientVersion(2);

		BT_close.setOnClickListener(this);
		BT_close.setText("Close");
		context = con.getApplicationContext();

		playSurface = new GLSurfaceView(con);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				(screenWidth / 2) + 150, (screenHeight / 2) + 150,
				2007, -1,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		wm.addView(MainView, params);
		try {
			strName = SystemValue.deviceName;
			strDID = SystemValue.deviceId;
			System.out.println("strDID----><<<<<<<" + strDID);
			AudioBuffer = new CustomBuffer();
			audioPlayer = new AudioPlayer(AudioBuffer);
			BridgeService.setPlayInterface(this);
			NativeCaller.StartPPPPLivestream(strDID, 10, 1);
			getCameraParams();
			myRender = new MyRender(ivs);
			ivs.setRenderer(myRender);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void ShowView_provision(Context con) {
		// Opens the native stream with whatever strDID an earlier show method left, since this
		// method does not read it again.
		LayoutInflater inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainView = inflater.inflate(R.layout.videopopup, null);
		playSurface = MainView.findViewById(R.id.mysurfaceview);
		Button BT_close = MainView.findViewById(R.id.button1);
		iv = MainView.findViewById(R.id.imageView1);
		iv.setOnClickListener(this);
		BT_close.setOnClickListener(this);
		BT_close.setText("Close");
		context = con.getApplicationContext();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(450,
				500, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);

		wm.addView(MainView, params);
		isActive_Popup=true;

		try {
			AudioBuffer = new CustomBuffer();
			audioPlayer = new AudioPlayer(AudioBuffer);
			BridgeService.setPlayInterface(this);
			NativeCaller.StartPPPPLivestream(strDID, 10, 1);
			getCameraParams();
			myRender = new MyRender(playSurface);
			playSurface.setRenderer(myRender);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connects with the credentials from SystemValue and stores the native result code in
	 * SystemValue.lastStatus.
	 */
	private void startCameraPPPP() {

		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		int result = NativeCaller.StartPPPP(SystemValue.deviceId,
				SystemValue.deviceName, SystemValue.devicePass, 1, "");

		Log.i("ip", "result:" + result);
		SystemValue.lastStatus = result;
	}

	private void getCameraParams() {
		// Asks the camera for its parameters; replies come to callBackCameraParamNotify, which
		// does nothing with them.
		NativeCaller.PPPPGetSystemParams(strDID, 2);
	}

	@Override
	public void onClick(View view) {
		// Handles the views wired in the ShowView methods. A tap on the surface swaps in the large
		// view. The record button toggles recording. Close stops any recording, the stream and the
		// native library, then removes the window. Errors such as removing a view that is not
		// attached are printed.
		switch (view.getId()) {
		case R.id.mysurfaceview:
			try {
				wm.removeView(MainView);

				System.out.println("Clicked----><<<<<<<");
				wm = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			ShowView1_big(context);

			break;
		case R.id.Button_RecVideo:
			goTakeVideo();
			break;

		case R.id.button1:
			try {
				// Stopping a recording first lets the recorder close before the stream it records
				// is stopped.
				if (isTakeVideo) {
					goTakeVideo();
				}
				NativeCaller.StopPPPPLivestream(strDID);
				// Free runs after StopPPPPLivestream, so the stream is stopped while the library
				// is still initialised.
				NativeCaller.Free();
				wm.removeView(MainView);

				System.out.println("Clicked----><<<<<<<");
				wm = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		Log.d("PupUp", "button " + view.getId());
	}

	/**
	 * Toggles local recording. Starting saves the time so the first packet gap is measured from
	 * the start, and passes mode 1 to the recorder for H.264 streams and 2 otherwise. Only the
	 * H.264 case shows a start toast.
	 */
	void goTakeVideo() {
		if (isTakeVideo) {
			Toast.makeText(myappcon.getApplicationContext(),
					"Video :Record Stop ...", Toast.LENGTH_LONG).show();
			Log.d("tag", "end record");

			NativeCaller.RecordLocal(strDID, 0);
			isTakeVideo = false;

			myvideoRecorder.stopRecordVideo();

		} else {
			isTakeVideo = true;
			Log.d("tag", "start record");
			videotime = new Date().getTime();
			NativeCaller.RecordLocal(strDID, 1);
			if (isH264) {
				Toast.makeText(myappcon.getApplicationContext(),
						"Video :Record Start ...", Toast.LENGTH_LONG).show();
				myvideoRecorder.startRecordVideo(1);
			}

			else {
				myvideoRecorder.startRecordVideo(2);
			}
		}
	}

	/**
	 * Uses reflection to fetch the hidden getITelephony method from the runtime class of
	 * TelephonyManager, then ends the current call. Any failure is printed and ignored.
	 */
	private void endCall() {
		TelephonyManager tm = (TelephonyManager) myappcon
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflection route as endCall, but answers the ringing call.
	 */
	private void AnswerCall() {
		TelephonyManager tm = (TelephonyManager) myappcon
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.answerRingingCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void callBackCameraParamNotify(String did, int resolution,
			int brightness, int contrast, int hue, int saturation, int flip) {

	}

	/**
	 * Called from the native side for each frame. It stores the frame and posts a message so
	 * drawing happens on mHandler's thread. h264Data==1 marks a YUV420 frame and records its size.
	 */
	@Override
	public void callBaceVideoData(byte[] videobuf, int h264Data, int len,
			int width, int height) {
		Log.d("Sampleco", "videobuf:" + videobuf + "--h264Data"
						+ h264Data + "len" + len + "width" + width + "height"
						+ height);
		bDisplayFinished = false;
		videodata = videobuf;
		videoDataLen = len;
		Message msg = new Message();

		if (h264Data == 1) {
			nVideoWidths = width;
			nVideoHeights = height;
			if (isTakepic) {
				isTakepic = false;
				// RGB565 takes two bytes per pixel, so a 640x480 frame needs 614400 bytes.
				byte[] rgb = new byte[width * height * 2];
				NativeCaller.YUV4202RGB565(videobuf, rgb, width, height);
				ByteBuffer buffer = ByteBuffer
						.wrap(rgb);
				Bitmap mBmp = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
				mBmp.copyPixelsFromBuffer(buffer);
				
			}
			isH264 = true;
			msg.what = 1;
		} else {
			msg.what = 2;
		}
		System.out.println("sendMessage----><<<<<<<");
		 // mHandler ignores what, so both kinds of frame reach writeSample with the last known
		 // H.264 width and height.
		 mHandler.sendMessage(msg);

	}

	/**
	 * Created with no Looper argument, so it runs on the thread that built this object; the fields
	 * it reads may already hold a newer frame.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			myRender.writeSample(videodata, nVideoWidths, nVideoHeights);
		}
	};
	/**
	 * Turns status codes from BSMsgNotifyData into UI actions on the handler's thread: 1 shows a
	 * connecting toast, 2 shows an online toast and opens the view, 3 only logs, and 0 re-runs the
	 * native initialisation.
	 */
	private Handler PPPPMsgHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 3) {
				Log.d("camera:", "red");
			}
			if (msg.what == 2) {
				Log.d("Camera is :", "GREEN,is active popup :" + isActive_Popup);
				Toast.makeText(myappcon.getApplicationContext(),
						"Camera : Online", Toast.LENGTH_SHORT).show();
				// camera is online: open the live view unless the popup is already shown
				if (!isActive_Popup) {
					ShowView1(myappcon);
				}

			}
			if (msg.what == 1) {
				Toast.makeText(myappcon.getApplicationContext(),
						"Camera :connection....", Toast.LENGTH_SHORT).show();
				Log.d("camera", "Camera :Connection....");
				Log.d("camera", "Camera :" + SystemValue.deviceId);
				Log.d("camera", "Camera :" + SystemValue.deviceName);
				Log.d("camera", "Camera :" + SystemValue.lastStatus);
				
			}
			if (msg.what == 0) {
				NativeCaller
						.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
				Log.d("camera", ">>>>> Start NativeCaller.Init (retry)");
			}

		}
	};

	@Override
	public void callBackMessageNotify(String did, int msgType, int param) {

	}

	@Override
	public void callBackAudioData(byte[] pcm, int len) {
		// Audio is queued only while the player is playing; chunks arriving at other times are
		// dropped.
		if (audioPlayer.isAudioPlaying()) {
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = len;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			AudioBuffer.addData(data);
		}

	}

	@Override
	public void callBackH264Data(byte[] h264, int type, int size) {
		Log.d("tag", "CallBack_H264Data type:" + type + " size:" + size);
		// The span is milliseconds since the previous packet or the recording start, e.g. packets
		// at 1000 and 1040 ms give 40.
		if (isTakeVideo) {
			Date date = new Date();
			long time = date.getTime();
			int tspan = (int) (time - videotime);
			Log.d("tag", "play  tspan:" + tspan);
			videotime = time;
			if (videoRecorder != null) {
				videoRecorder.VideoRecordData(type, h264, size, 0, tspan);
			}
		}
	}

	/**
	 * Frames are drawn by the MyRender instances set on the surfaces in the show methods; these
	 * Renderer methods do nothing.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	}

	@Override
	public void BSMsgNotifyData(String did, int type, int param) {
		// Runs on the callback thread, so it posts to PPPPMsgHandler instead of touching the UI.
		// Only type 0 is handled: params 0, 1, 2 and 3 map to messages 1, 3, 2 and 3.
		Log.d("CallBackGetStatus ", did + ":" + type + ":" + param);
		if (type == 0x00 && param == 0x00) {

			PPPPMsgHandler.sendEmptyMessage(1);
		}
		if (type == 0x00 && param == 0x01) {

			PPPPMsgHandler.sendEmptyMessage(3);
		}
		if (type == 0x00 && param == 0x03) {

			PPPPMsgHandler.sendEmptyMessage(3);
		}
		if (type == 0x00 && param == 0x02) {
			PPPPMsgHandler.sendEmptyMessage(2);
		}
	}

	@Override
	public void BSSnapshotNotify(String did, byte[] bImage, int len) {

	}

	@Override
	public void callBackUserParams(String did, String user1, String pwd1,
			String user2, String pwd2, String user3, String pwd3) {

	}

	@Override
	public void CameraStatus(String did, int status) {

	}

	/**
	 * Receives each H.264 packet while recording; callBackH264Data always passes 0 as ts and the
	 * packet gap in milliseconds as tspan.
	 */
	public interface VideoRecorder {
		public void VideoRecordData(int type, byte[] data, int size, int ts,
				int tspan);
	}

	/**
	 * Passing null stops packets from being forwarded, since callBackH264Data checks for null.
	 */
	public void setVideoRecord(VideoRecorder videoRecorder) {
		this.videoRecorder = videoRecorder;
	}
}
