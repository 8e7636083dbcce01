/*
 * Runs a camera screen where the user shoots a photo or picks one from the gallery, lays a chosen
 * cat face over it in a PhotoSortrView, captures the composed screen as a bitmap, and then saves
 * it or hands it to a share target or a VK wall post. Screen state is driven by setStep, which
 * stores gameState (0 menu, 1 camera, 2 preview, 3 save menu) and toggles view visibility;
 * onBackPressed steps it down by one, and at -1 the activity is left. A shot is a flag set by a
 * button and consumed by the next onPreviewFrame, which turns the NV21 frame into a bitmap and
 * moves to step 2. The last five faces in the chooser start locked: a LoopMe interstitial click or
 * finished video unlocks one, and the flag is kept in SharedPreferences through setVar and getVar.
 * A promo list fetched by RequestTask feeds DownloadImageTask, which builds the dialog shown after
 * the second "done", and Google interstitial ads are shown at several transitions.
 */
package com.bravevia.catface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.MediaColumns;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopme.LoopMeError;
import com.loopme.LoopMeInterstitial;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.util.VKUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.metalev.multitouch.photosortr.PhotoSortrView;

public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Application id handed to VKSdk.initialize in onCreate.
	 */
	private final String VK_APP = "YOUR_VK_APP_ID";
	
	/**
	 * Request code for the gallery picker; onActivityResult matches it to tell the picked image
	 * apart from other results, which go to VKUIHelper first.
	 */
	private static final int SELECT_PICTURE = 1;
	private final String TAG="catfacet";
	/**
	 * Permission scope requested both when postVKWall finds no session and when the listener
	 * reports an expired token.
	 */
	private static final String[] sMyScope = new String[] {"wall","photos","nohttps"};
	/**
	 * Set by surfaceCreated from the surface view width and the preview aspect ratio, and also
	 * used to size the capture container.
	 */
	int w; // camera preview width
	int h; // camera preview height	
	
	private Camera mCam;
	private SurfaceView mCamSV;
	private SurfaceHolder mCamSH;
	private LoopMeInterstitial mInterstitial;
	
	/**
	 * Stays false until the first captured frame, so no interstitial is shown after the first
	 * shot; from the second shot on, a loaded interstitial is shown after capture.
	 */
	private boolean needBeforeGal=false;

	public Tracker t;

	
	
	private SharedPreferences sPref;

	private Bitmap bitmap;

	private File imageFile;

	private AlphaAnimation flashAnim;
	private AlertDialog windowDialog;
	private String windowLink = "";
	private String windowText = "";
	private String imageLink = "";
	private String windowButtonYes = "";
	private String windowButtonNo = "";
	private String LIST_URL = "";
	private String MY_LANG = "";
	/**
	 * Also written directly by onPreviewFrame and CloseView, and read by onBackPressed to pick the
	 * previous step.
	 */
	private int gameState = 0; // 0 - menu, 1 - camera, 2 - preview, 3 - saving\posting
	public InterstitialAd interstitial;
	/**
	 * Counts presses of the "done" button in this session; it is the label on most analytics
	 * events, and the value 2 triggers the promo dialog.
	 */
	private int news_counter=0;
	
	/**
	 * Stays 0 unless a gallery image was picked, which sets it to -1; it is sent in the "Done"
	 * analytics action.
	 */
	private int choosed = 0;
	
	/**
	 * Thumbnail and full-size lists are parallel: chooser item i shows bgs.get(i) and, when
	 * tapped, loads bgs_big.get(i). Their last five entries are the lockable faces.
	 */
	private ArrayList<Integer> bgs = new ArrayList<Integer>();
	private ArrayList<Integer> bgs_big = new ArrayList<Integer>();
	
	/**
	 * Set on the UI thread by the shot button and cleared by onPreviewFrame, so exactly one
	 * preview frame is captured per press.
	 */
	private boolean screenshot = false;
	private PhotoSortrView photoView = null;
	private Bitmap cam_bmp;
	/**
	 * Index 0..4 into unlocked for the face the user is trying to unlock; set by a chooser click
	 * before showUnlockDialog and read by the LoopMe listener when the ad completes.
	 */
	private int unlockItemId=0;
    /**
     * Decode options passed only on the portrait path of onPreviewFrame.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * Toggled between 0 and 1 by the switch-camera button; CAMERA_FACING_BACK is 0, and
	 * onPreviewFrame treats any other id as the mirrored front camera.
	 */
	private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	/**
	 * Wires the whole screen: SDK and ad setup, restore of unlock flags, the face lists, all
	 * button handlers, the promo request and the camera surface callback. It ends in step 0 (the
	 * menu); the chooser is built later in onWindowFocusChanged because it needs the laid-out
	 * height.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Paired with the VKUIHelper calls in onResume, onDestroy and onActivityResult, which keep
		// the VK SDK tied to this activity's lifecycle.
		VKUIHelper.onCreate(this);
		VKSdk.initialize(sdkListener, VK_APP);
		// Store link built from this package name, kept in vk_link.
		vk_link = "https://play.google.com/store/apps/details?id="+getPackageName();
		Log.d("vk hash key",String.valueOf( VKUtil.getCertificateFingerprint(this, getPackageName())[0]));

		t = ((GoogleAnalyticsApp) getApplication())
		.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.setScreenName("MainActivity");
		
       interstitial = new InterstitialAd(this);

       interstitial.setAdUnitId(getString(R.string.banner_inter));
       AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
       // Each listed id is registered as a test device on both the interstitial request and the
       // banner request below.
       String []testers=getResources().getStringArray(R.array.testersId);
       for(int i=0;i<testers.length;i++)
    	   adRequestBuilder.addTestDevice(testers[i]);  
       final AdRequest adRequest = adRequestBuilder.build();
       // Reloading with the same request when an ad is closed keeps a fresh interstitial ready for
       // the next isLoaded check in setStep or after a shot.
       interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdClosed() {
          	  interstitial.loadAd(adRequest);
            }  
          });
       interstitial.loadAd(adRequest);
      
       final Handler adShow = new Handler();
    	   
       // This polls every 2 s, starting 5 s after launch, until the interstitial is loaded or the
       // activity is finishing. A loaded one is shown once and polling stops.
       Runnable runAd = new Runnable() {
    		   @Override
    		   public void run() {
    			     if(interstitial.isLoaded())
    			    	 interstitial.show();
    			     else if(!isFinishing())
    			    	 adShow.postDelayed(this, 2000);
    		   }
       };
       	
    	adShow.postDelayed(runAd, 5000);	       
		
	       
		  AdView adView =
			(AdView) this.findViewById(R.id.adVi);
			AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
			for(int i=0;i<testers.length;i++)
				adRequestBannerBuilder.addTestDevice(testers[i]);  
			AdRequest adRequestBanner = adRequestBannerBuilder.build();
			adView.loadAd(adRequestBanner);
		
        photoView = (PhotoSortrView) findViewById(R.id.psv);
        
        // Preference keys "unlocked1".."unlocked5" map to unlocked[0]..unlocked[4]; a missing key
        // reads as "" and leaves the face locked.
        if(getVar("unlocked1").equals("1"))
          	 unlocked[0]=1;
        if(getVar("unlocked2").equals("1"))
        	 unlocked[1]=1;
        if(getVar("unlocked3").equals("1"))
        	 unlocked[2]=1;     
        if(getVar("unlocked4").equals("1"))
       	     unlocked[3]=1; 
        if(getVar("unlocked5").equals("1"))
       	     unlocked[4]=1; 
        
        // The order here must match bgs entry for entry, because the chooser uses one index into
        // both lists.
        bgs_big.add(R.drawable.cat_face_00);
        bgs_big.add(R.drawable.cat_face_01);
        bgs_big.add(R.drawable.cat_face_03);
        bgs_big.add(R.drawable.cat_face_04);
        bgs_big.add(R.drawable.cat_face_05);
        bgs_big.add(R.drawable.cat_face_06);
        bgs_big.add(R.drawable.cat_face_08);
        bgs_big.add(R.drawable.cat_face_09);
        bgs_big.add(R.drawable.cat_face_10);
        bgs_big.add(R.drawable.cat_face_12);
        bgs_big.add(R.drawable.cat_face_13);
        bgs_big.add(R.drawable.cat_face_14);
        bgs_big.add(R.drawable.cat_face_15);
        bgs_big.add(R.drawable.cat_face_16);
        bgs_big.add(R.drawable.cat_face_17);
        bgs_big.add(R.drawable.cat_face_19);
        bgs_big.add(R.drawable.cat_face_20);
        bgs_big.add(R.drawable.cat_face_21);
        bgs_big.add(R.drawable.cat_face_07);
        bgs_big.add(R.drawable.cat_face_02);
        bgs_big.add(R.drawable.cat_face_18);
        bgs_big.add(R.drawable.cat_face_11);
        bgs_big.add(R.drawable.cat_face_22);

        // 23 thumbnails; with the five-lock rule, items 0..17 are free and items 18..22 map to
        // unlocked[0..4].
        bgs.add(R.drawable.cat_face_00_but);
        bgs.add(R.drawable.cat_face_01_but);
        bgs.add(R.drawable.cat_face_03_but);
        bgs.add(R.drawable.cat_face_04_but);
        bgs.add(R.drawable.cat_face_05_but);
        bgs.add(R.drawable.cat_face_06_but);
        bgs.add(R.drawable.cat_face_08_but);
        bgs.add(R.drawable.cat_face_09_but);
        bgs.add(R.drawable.cat_face_10_but);
        bgs.add(R.drawable.cat_face_12_but);
        bgs.add(R.drawable.cat_face_13_but);
        bgs.add(R.drawable.cat_face_14_but);
        bgs.add(R.drawable.cat_face_15_but);
        bgs.add(R.drawable.cat_face_16_but);
        bgs.add(R.drawable.cat_face_17_but);
        bgs.add(R.drawable.cat_face_19_but);
        bgs.add(R.drawable.cat_face_20_but);
        bgs.add(R.drawable.cat_face_21_but);
        bgs.add(R.drawable.cat_face_07_but);
        bgs.add(R.drawable.cat_face_02_but);
        bgs.add(R.drawable.cat_face_18_but);
        bgs.add(R.drawable.cat_face_11_but);
        bgs.add(R.drawable.cat_face_22_but);
        
        // Fades the flash overlay from opaque to transparent over 200 ms; fill-after holds the
        // transparent end, and the end listener also hides the view.
        flashAnim = new AlphaAnimation(1.0f, 0.0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true); 
        
        flashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
        	});
		// The processing overlay swallows every touch, so nothing under it can be tapped while a
		// shot is pending; onPreviewFrame hides it again.
		findViewById(R.id.processing).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}});
		// The press only sets a flag and shows the overlay; the actual capture happens in the next
		// onPreviewFrame call.
		findViewById(R.id.shot).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				findViewById(R.id.processing).setVisibility(View.VISIBLE);
				screenshot=true;
			}});
		// Starts in the menu through setStep's default branch, which also shows a loaded
		// interstitial.
		setStep(0);
		findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setStep(1);		
			}});

        
		// The LoopMe interstitial is created only while at least one face is still locked;
		// otherwise mInterstitial stays null, and showUnlockDialog then reports the ad as not
		// loaded.
		boolean anyLocked=false;
		for(int i=0;i<unlocked.length;i++)
			if(unlocked[i]==0)
				anyLocked=true;
		if(anyLocked){
		
		mInterstitial = new LoopMeInterstitial(MainActivity.this, getString(R.string.loopme_ad));
		// Add listener which listen Interstitial events
		mInterstitial.addListener(new LoopMeInterstitial.Listener() {
		    @Override
		    public void onLoopMeInterstitialLoadSuccess(
		            LoopMeInterstitial interstitial) {
		    }
		    @Override
		    public void onLoopMeInterstitialLoadFail(
		            LoopMeInterstitial interstitial, LoopMeError error) {
		    }
		    @Override
		    public void onLoopMeInterstitialShow(
		            LoopMeInterstitial interstitial) {
		    }
		    @Override
		    public void onLoopMeInterstitialHide(
		            LoopMeInterstitial interstitial) {	
	        	// Reloading after hide or expiry keeps an ad ready for the next unlock attempt.
	        	mInterstitial.load();
		    }
		    @Override
		    public void onLoopMeInterstitialClicked(
		            LoopMeInterstitial interstitial) {
		    	// Unlocks the face chosen before the ad. For unlockItemId 2 this writes key
		    	// "unlocked3", sets unlocked[2], and unlocks chooser child 23-5+2 = 20. This
		    	// relies on the chooser children being added in bgs order.
		    	setVar("unlocked"+String.valueOf(unlockItemId+1),"1");
				unlocked[unlockItemId]=1;	
				((ShadowImageView)((RelativeLayout)findViewById(R.id.catchooser)).getChildAt(bgs.size()-5+unlockItemId)).unlock(true);
				Log.d(TAG,"Unlocking "+String.valueOf(bgs.size()-5+unlockItemId));
				mInterstitial.load();
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("Clicked Loopme")
			      .setLabel(String.valueOf(unlockItemId))
			      .build());
		    }
		    @Override
		    public void onLoopMeInterstitialLeaveApp(
		            LoopMeInterstitial interstitial) {
		    }
		    @Override
		    public void onLoopMeInterstitialExpired(
		            LoopMeInterstitial interstitial) {
	        	mInterstitial.load();
		    }
			@Override
			public void onLoopMeInterstitialVideoDidReachEnd(
					LoopMeInterstitial loopMeInterstitial) {
		    	// A finished video unlocks the same way as a click, but sends no analytics event.
		    	setVar("unlocked"+String.valueOf(unlockItemId+1),"1");
				unlocked[unlockItemId]=1;	
				((ShadowImageView)((RelativeLayout)findViewById(R.id.catchooser)).getChildAt(bgs.size()-5+unlockItemId)).unlock(true);
				Log.d(TAG,"Unlocking "+String.valueOf(bgs.size()-5+unlockItemId));
				mInterstitial.load();
			}
		});
		 mInterstitial.load();
		}
		
		findViewById(R.id.catplus).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}});
		
		findViewById(R.id.back2cam).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setStep(1);		
			}});
		
		// Opens a system chooser for any image content; the result comes back in onActivityResult
		// under SELECT_PICTURE.
		findViewById(R.id.fromgal_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("FromGallery")
			      .setLabel(String.valueOf(news_counter))
			      .build());
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);		
			}});
		
		findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setStep(1);		
			}});
		
		// Logs the repeat and returns to the menu.
		ImageView repeat = (ImageView)findViewById(R.id.repeat);
		repeat.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("Repeat")
			      .setLabel(String.valueOf(news_counter))
			      .build());
				setStep(0);	
			}});
		
		
		// The promo list is requested with the device language and package, as in
		// "?lang=en&package=<package>"; RequestTask then fills the dialog fields.
		MY_LANG=Locale.getDefault().getLanguage();
	    LIST_URL = getResources().getString(R.string.web);
	    new RequestTask().execute(LIST_URL + "?lang=" + MY_LANG + "&package=" + getPackageName());
	    


	    findViewById(R.id.ok).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					// Step 3 snapshots the composed screen into bitmap, which is what the save,
					// Instagram, share and VK handlers read afterwards.
					setStep(3);
					news_counter++;
					// The promo dialog is shown only on the second "done" in a session, one second
					// later. It appears only if the last list fetch gave a non-blank image link and
					// the image download has built the dialog by then.
					if(news_counter==2){
							Handler dialogHdl = new Handler();
					       	Runnable dialogUpdater = new Runnable() {  
					   		   @Override  
					   		   public void run() {
					   			   		// Both conditions must hold: a non-blank image link from
					   			   		// the last list response, and a dialog already built by
					   			   		// DownloadImageTask.
					   			   		if(!imageLink.trim().equals("")&&windowDialog!=null){
					   			   		windowDialog.show();
					   			   		Button b = windowDialog.getButton(DialogInterface.BUTTON_NEGATIVE); 
					   			   	    Button b2 = windowDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					   			   	    if ( null != b ) {
					   			   	        b.setBackgroundColor(Color.parseColor("#ff796a"));
					   			   	    b.setTextColor(Color.parseColor("#ffffff"));
					   			   	    b.setTypeface(null, Typeface.BOLD);
					   			   	    b.setTextSize(20);
					   			   	    }
					   			   	    if ( null != b2 ) {
					   			   	        b2.setBackgroundColor(Color.parseColor("#95dc72"));
					   			   	    b2.setTextColor(Color.parseColor("#ffffff"));
					   			   	    b2.setTypeface(null, Typeface.BOLD);
					   			   	    b2.setTextSize(20);
					   			   	    }
					   			   		}
					   		   }
					       	};
					       	dialogHdl.postDelayed(dialogUpdater, 1000);	
					}
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("Done "+String.valueOf(choosed))
			      .setLabel(String.valueOf(news_counter))
			      .build());
			}});
	    
	    
		ImageView save = (ImageView)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						t.send(new HitBuilders.EventBuilder()
					      .setCategory("Progress")
					      .setAction("Save")
					      .setLabel(String.valueOf(news_counter))
					      .build());
						// Nothing happens until step 3 has produced a bitmap. Otherwise the image
						// is written as JPEG at quality 80 to Pictures/catface/t_<millis>.jpg,
						// creating the folder if needed.
						if((bitmap!=null)){
							OutputStream fout = null;
							File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/catface/");
							pictureDirectory.mkdirs();
							final String fileName = "t_"+String.valueOf(System.currentTimeMillis()) + ".jpg"; 
							imageFile = new File(pictureDirectory, fileName);
							try {
								fout = new FileOutputStream(imageFile);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
								fout.flush();
								fout.close();
								// The media scanner broadcast makes the new file visible to
								// gallery apps; the confirmation dialog is shown only after the
								// write succeeded.
								Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								Uri contentUri = Uri.fromFile(imageFile);
								mediaScanIntent.setData(contentUri);
								sendBroadcast(mediaScanIntent);
								
								AlertDialog.Builder savedBuilder = new AlertDialog.Builder(MainActivity.this);
								savedBuilder.setMessage(getString(R.string.saved));
								savedBuilder.setCancelable(true);
								savedBuilder.setPositiveButton(
								                "OK",
								                new DialogInterface.OnClickListener() {
								                    public void onClick(DialogInterface dialog, int id) {
								                         dialog.cancel();
								                    }
								                });
								
								AlertDialog savedDialog = savedBuilder.create();
								savedDialog.show();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								// Closes the stream when an exception left it open; a failure to
								// close at this point is ignored.
								try { if(fout!=null) fout.close(); } catch (IOException e) { }
							}
						}
					}});
		
		findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("Instagram")
			      .setLabel(String.valueOf(news_counter))
			      .build());
				// Writes the same kind of JPEG file as save, then passes its file URI and a
				// caption made of four strings to createInstagramIntent.
				if((bitmap!=null)){
					OutputStream fout = null;
					File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/catface/");
					pictureDirectory.mkdirs();
					final String fileName = "t_"+String.valueOf(System.currentTimeMillis()) + ".jpg"; 
					imageFile = new File(pictureDirectory, fileName);
					try {
						 fout = new FileOutputStream(imageFile);
						 bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						 fout.flush();
						 fout.close();
						 createInstagramIntent(Uri.fromFile(imageFile), getString(R.string.post_title)+" "+getString(R.string.post_desc)+" "+getString(R.string.hash)+" "+getString(R.string.insta_link));
					} catch (FileNotFoundException e) {
							 e.printStackTrace();
					} catch (IOException e) {
							 e.printStackTrace();
					} finally {
						try { if(fout!=null) fout.close(); } catch (IOException e) { }
					}
				}
			}});
		
		ImageView vk = (ImageView)findViewById(R.id.vk);
		vk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("VK")
			      .setLabel(String.valueOf(news_counter))
			      .build());
				// The image and texts are parked in fields because postVKWall may first need
				// authorization and then run later from vkRunnable, after this handler has
				// returned.
				vk_bitmap=bitmap;
				vk_text=getString(R.string.post_desc)+" "+getString(R.string.hash)+" "+getString(R.string.vk_link);
				vk_title=getString(R.string.post_title);
				postVKWall();
			}});
		
		
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
			      .setCategory("Progress")
			      .setAction("Share")
			      .setLabel(String.valueOf(news_counter))
			      .build());
				// Same JPEG write as save, then an unpinned send intent with the default link in
				// the caption.
				if((bitmap!=null)){
					OutputStream fout = null;
					File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/catface/");
					pictureDirectory.mkdirs();
					final String fileName = "t_"+String.valueOf(System.currentTimeMillis()) + ".jpg"; 
					imageFile = new File(pictureDirectory, fileName);
					try {
						 fout = new FileOutputStream(imageFile);
						 bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						 fout.flush();
						 fout.close();
						 createShareIntent(Uri.fromFile(imageFile), getString(R.string.post_title)+" "+getString(R.string.post_desc)+" "+getString(R.string.hash)+" "+getString(R.string.def_link));
					} catch (FileNotFoundException e) {
							 e.printStackTrace();
					} catch (IOException e) {
							 e.printStackTrace();
					} finally {
						try { if(fout!=null) fout.close(); } catch (IOException e) { }
					}
				}		
			}});

		
		ImageView useOtherCamera = (ImageView)findViewById(R.id.useOtherCamera);

		// With a single camera the switch button is hidden and gets no listener.
		if (Camera.getNumberOfCameras()==1) {
			Log.d("","Just one camera :((");
			useOtherCamera.setVisibility(View.INVISIBLE);

			} else {
	        useOtherCamera.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The open camera is released before the other id is opened; its preview
	                // callback is cleared first so no frame arrives while it is being torn down.
	                if (mCam != null) {
	                	mCam.setPreviewCallback(null);
	                    mCam.stopPreview();
	                    mCam.release();
	                    mCam=null;
	                }
	                // Only ids 0 and 1 are used, so the toggle assumes the device numbers its two
	                // cameras that way.
	                if(currentCameraId==0)
	                	currentCameraId=1;
	                else
	                	currentCameraId=0;
	                try {
	                	// If opening fails, mCam stays null and the surfaceCreated call below does
	                	// nothing.
	                	mCam = Camera.open(currentCameraId);
		                	} catch (Exception e) {
		                		
		                     }
	                // Re-attaches the new camera to the existing holder, resizes the surface and
	                // starts the preview.
	                surfaceCreated(mCamSH);
	                  
	                if(interstitial!=null&&interstitial.isLoaded())
	            	 interstitial.show();  
	            }
	        });
			}
        // Registers this activity as the surface callback, so surfaceCreated also runs when the
        // system creates the surface, not just when it is called directly.
        mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
        mCamSH = mCamSV.getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
        
        // The menu overlay consumes touches so the views beneath it do not react while it is
        // shown, and it keeps the screen on.
        findViewById(R.id.menu).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}});
        findViewById(R.id.menu).setKeepScreenOn(true);
	}
	
	/**
	 * Asks the user to watch an ad for the face at unlockItemId. The positive button only shows
	 * the LoopMe ad when it is ready; the unlock itself happens later in that ad's listener
	 * callbacks.
	 */
	private void showUnlockDialog(){
        t.send(new HitBuilders.EventBuilder()
        .setCategory("Progress")
        .setAction("Show unlock")
        .setLabel(String.valueOf(unlockItemId))
        .build());
        
        AlertDialog.Builder plusDialogBuilder = new AlertDialog.Builder(this);
        View linearlayout = getLayoutInflater().inflate(R.layout.alert_dialog,null);
        plusDialogBuilder.setView(linearlayout);
        

        final ImageView dialogIcons = (ImageView) linearlayout.findViewById(R.id.alert_image);
  
        // unlockItemId 0..4 maps to thumbnail index unlockItemId+18 in the 23-item list.
        dialogIcons.setImageResource(bgs.get(unlockItemId+bgs.size()-5));
        final TextView dialogText = (TextView) linearlayout.findViewById(R.id.alert_text);
        dialogText.setText(getString(R.string.plus_text));
        plusDialogBuilder.setPositiveButton(getString(R.string.plus_yes), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mInterstitial!=null&&mInterstitial.isReady()){
		            t.send(new HitBuilders.EventBuilder()
		            .setCategory("Progress")
		            .setAction("Show unlock AD")
		            .setLabel(String.valueOf(unlockItemId))
		            .build());
					mInterstitial.show();
				}
				else{		    		AlertDialog.Builder notLoadedBuilder = new AlertDialog.Builder(MainActivity.this);
		        			notLoadedBuilder.setMessage(getString(R.string.dontloaded));
		        			notLoadedBuilder.setCancelable(true);
		        			notLoadedBuilder.setPositiveButton(
		        			                "OK",
		        			                new DialogInterface.OnClickListener() {
		        			                    public void onClick(DialogInterface dialog, int id) {
		        			                         dialog.cancel();
		        			                    }
		        			                });		        			
		        			AlertDialog notLoadedDialog = notLoadedBuilder.create();
		        			notLoadedDialog.show();}
				}});
        plusDialogBuilder.setNegativeButton(getString(R.string.plus_no), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
        AlertDialog plusDialog = plusDialogBuilder.create();
		plusDialog.show();
	}
	
	/**
	 * Reads a string from the private preferences file "var_<package>". It returns "" for a
	 * missing key or on any exception, so callers comparing with "1" treat that as locked.
	 */
	private String getVar(String key){
		String s="";
		try{
		sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
		s = sPref.getString(key, "");}
		catch(Exception e){
			
		}
		return s;
	}
	
	/**
	 * Writes with commit, so the value is on disk before the method returns; exceptions are
	 * swallowed.
	 */
	private void setVar(String key,String val){
		try{
		sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, val);
        ed.commit();}
		catch(Exception e){
			
		}
	}
	
	/**
	 * One 0/1 flag per lockable face, in the same order as the last five chooser items.
	 */
	private int[] unlocked = {0,0,0,0,0};
	private boolean catalogCreated=false;
	/**
	 * Builds the chooser only on the first focus change, when the container has been laid out and
	 * has a real height; catalogCreated stops it from being built twice.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(!catalogCreated){
			catalogCreated=true;
			CreateChooser(bgs,(RelativeLayout)findViewById(R.id.catchooser));
		}
	}
	
	/**
	 * Adds one square ShadowImageView per item, side equal to the container height, placed left to
	 * right. Tapping an unlocked item loads its big face and highlights it; tapping a locked one
	 * starts the unlock dialog.
	 */
	private void CreateChooser(List<Integer> items,final RelativeLayout v){
		final int height = v.getHeight();
		Log.d(TAG,String.valueOf(height));
		for(int i=0;i<items.size();i++){
			final ShadowImageView boxView = new ShadowImageView(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(height, height);
			lp.topMargin=0;
			// Items are spaced by height plus 10 px: with a height of 100, item 3 sits at left
			// margin 330.
			lp.leftMargin=(height+10)*i;
			boxView.setLayoutParams(lp);
			boxView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			boxView.setImageResource(bgs.get(i));
			final int index=i;
			// Every item except the last five starts unlocked; of 23 items, indexes 0..17 are
			// free.
			if(i<items.size()-5)
				boxView.unlock();
			// rindex is negative for free items and 0..4 for the last five; only those look up the
			// saved unlock flag.
			final int rindex=i-items.size()+5;
			if(rindex>=0&&rindex<unlocked.length)
				if(unlocked[rindex]==1)
					boxView.unlock(true);
			boxView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The shadow is turned on for the tapped item and off for every other child,
					// so exactly one thumbnail stays highlighted.
					if(boxView.isUnLocked()){
					photoView.setImages(MainActivity.this, bgs_big.get(index));
					for(int j=0;j<v.getChildCount();j++)
				        if(!v.getChildAt(j).equals(boxView)){
				        	ShadowImageView iv = (ShadowImageView)v.getChildAt(j);
				        	iv.setShadow(false);		        	
				        	iv.invalidate();
				        }else{
				        	boxView.setShadow(true);
				        	boxView.invalidate();
				        }
				}else{	
						// Remembers which locked face was tapped, so the ad callbacks know what to
						// unlock.
						unlockItemId=rindex;
						showUnlockDialog();
						Log.d(TAG,"Try unlock "+String.valueOf(rindex));				        	
				}
				}
			});
			v.addView(boxView);
		}
	}
	
	
	/**
	 * Handles VK auth events: an expired token triggers a new authorization, and a new token
	 * resumes the pending post.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
        	                // The short delay runs the post through vkHandler after the token
        	                // callback has returned.
        	                vkHandler.postDelayed(vkRunnable, 200);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };
    
    private Handler vkHandler=new Handler();
    private Runnable vkRunnable=new Runnable(){
        public void run() {
        	postVKWall();
        }
    };
    
    private String vk_text="";
	private String vk_title="";
	private String vk_link="";
	private Bitmap vk_bitmap;
    
    /**
     * Without a live session, this starts authorization and returns; the post is then retried from
     * onReceiveNewToken through vkRunnable, using the vk_ fields set before.
     */
    private void postVKWall() {
        if (!VKSdk.wakeUpSession()) {
            VKSdk.authorize(sMyScope);
            return;
        }
    		VKShareDialog sh = new VKShareDialog();
    		// Attaches the captured image as PNG, or the app logo when no image has been captured
    		// yet.
    		if (vk_bitmap!=null)
    			sh.setAttachmentImages(new VKUploadImage[]{
 	    	            new VKUploadImage(vk_bitmap, VKImageParameters.pngImage())
 	    	    });
    		else
    			sh.setAttachmentImages(new VKUploadImage[]{
 	    	            new VKUploadImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo), VKImageParameters.pngImage())
 	    	    });
    		sh.setText(vk_text)
			.setAttachmentLink(vk_title, getString(R.string.vk_link))
			.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
			@Override
			public void onVkShareComplete(int postId) {
			}
			@Override
			public void onVkShareCancel() {
			}
		})
		    .show(getSupportFragmentManager(), "VK_SHARE_DIALOG");
    	
    }
	
	/**
	 * Pins the send intent to the first matching activity whose package starts with the checked
	 * prefix. If none matches, it falls back to a chooser over every app that accepts the image.
	 */
	private void createInstagramIntent(Uri uri, String caption) {
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    share.putExtra(Intent.EXTRA_TEXT, caption);
	    boolean sel=false;
	    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
            	share.setPackage(info.activityInfo.packageName);
            	sel=true;
            	break;
            }
        }
        if (!sel)
        	startActivity(Intent.createChooser(share, "Share to")); 
        else
        	startActivity(share);
	}
	
	/**
	 * No chooser is wrapped around this intent, so the system's default handling of ACTION_SEND
	 * decides which app appears.
	 */
	private void createShareIntent(Uri uri, String caption) {
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    share.putExtra(Intent.EXTRA_TEXT, caption);	    
        startActivity(share);
	}
	
    /**
     * Fetches the promo image off the main thread and, on the UI thread, builds windowDialog from
     * it and from the texts RequestTask stored; the dialog is only shown later by the "done"
     * handler.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        // On any failure, including a blank link, the exception is logged and null is returned
	        // to onPostExecute.
	        String urldisplay = urls[0];
	        Bitmap icon = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            icon = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return icon;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
			AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			BitmapDrawable dialogIcon = new BitmapDrawable(result);
	        View linearlayout = getLayoutInflater().inflate(R.layout.alert_dialog,null);
	        windowDialogBuilder.setView(linearlayout);
	        ImageView dialogIcons = (ImageView) linearlayout.findViewById(R.id.alert_image);
	        dialogIcons.setImageDrawable(dialogIcon);
	        TextView dialogText = (TextView) linearlayout.findViewById(R.id.alert_text);
	        dialogText.setText(windowText);
	        // Either button refetches the promo list, so the next dialog reflects a fresh
	        // response; the positive one also opens windowLink.
	        windowDialogBuilder.setPositiveButton(windowButtonYes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    new RequestTask().execute(LIST_URL + "?lang=" + MY_LANG + "&package=" + getPackageName());
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
				}});
	        windowDialogBuilder.setNegativeButton(windowButtonNo, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    new RequestTask().execute(LIST_URL + "?lang=" + MY_LANG + "&package=" + getPackageName());
				}});
	        windowDialog = windowDialogBuilder.create();
	  }
	}
    
	/**
	 * Handles gallery results and forwards every result to the VK SDK. A picked image is shown in
	 * the fromgal view and the screen moves to preview.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VK authorization results come back through this method, so the helper sees every result
		// before the gallery check.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				// First tries the file path from the DATA column; if the provider has no such
				// column, the index is negative and the path becomes null.
				Uri selectedImage = data.getData();
		        String[] filePathColumn = { MediaColumns.DATA };
		        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		        if(cursor==null) return;
		        cursor.moveToFirst();
		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        String picturePath = columnIndex<0 ? null : cursor.getString(columnIndex);
		        cursor.close();
		        ImageView imageView =(ImageView)findViewById(R.id.fromgal);
		        Bitmap picked = BitmapFactory.decodeFile(picturePath);
		        // A provider that gives no file path (a cloud or document picker) is read as a stream.
		        if(picked==null) try {
		        	InputStream in = getContentResolver().openInputStream(selectedImage);
		        	picked = BitmapFactory.decodeStream(in);
		        	in.close();
		        } catch (IOException e) {
		        }
		        imageView.setImageBitmap(picked);
		        imageView.setVisibility(View.VISIBLE);
				setStep(2); 
				choosed=-1;
			}
		}
        // The picker covered this activity, so onPause had released the camera; it is reopened
        // here with the current camera id.
        try {
        	mCam = Camera.open(currentCameraId );
        } catch (Exception e) {
        }
	}
	
	/**
	 * Sets gameState and the visibility of every panel for the step; any unknown step falls into
	 * default and becomes 0.
	 */
	private void setStep(int step){
		Log.d(TAG,"Set step "+String.valueOf(step));
		gameState=step;
		switch(step){
			default:
				// Default and 0 show the menu and hide all toolbars; face dragging is disabled
				// there.
				if(interstitial!=null&&interstitial.isLoaded())
					  		    	 interstitial.show();
				findViewById(R.id.menu).setVisibility(View.VISIBLE);
				findViewById(R.id.toolbar1).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar2).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar3).setVisibility(View.INVISIBLE);
				findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
				photoView.setVisibility(View.INVISIBLE);
				photoView.setCanMove(false);
				gameState=0;
			break;
			// The camera step restarts the preview through surfaceCreated and hides any shot or
			// gallery image left from before.
			case 1:	
				surfaceCreated(mCamSH);	
				findViewById(R.id.toolbar1).setVisibility(View.VISIBLE);
				if(findViewById(R.id.menu).getVisibility()==View.VISIBLE)
					findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar2).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar3).setVisibility(View.INVISIBLE);
				findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
				findViewById(R.id.fromgal).setVisibility(View.INVISIBLE);
				findViewById(R.id.iv).setVisibility(View.INVISIBLE);
				photoView.setVisibility(View.INVISIBLE);
				photoView.setCanMove(true);
				break;
			case 2:
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar1).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
				findViewById(R.id.toolbar3).setVisibility(View.VISIBLE);
				findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
				findViewById(R.id.iv).setVisibility(View.VISIBLE);
				photoView.setVisibility(View.VISIBLE);
				photoView.setCanMove(true);
				break;
			// Step 3 freezes the overlay and captures the screen container, which surfaceCreated
			// sized to the preview area, into bitmap.
			case 3:	
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar1).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar2).setVisibility(View.INVISIBLE);
				findViewById(R.id.toolbar3).setVisibility(View.INVISIBLE);
				findViewById(R.id.iv).setVisibility(View.VISIBLE);
				findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
				photoView.setVisibility(View.VISIBLE);
				photoView.setCanMove(false);
				// The drawing cache exists only while it is enabled, so the capture is made
				// between enabling and disabling it.
				findViewById(R.id.screen).setDrawingCacheEnabled(true);
				bitmap = Bitmap.createBitmap(findViewById(R.id.screen).getDrawingCache());
				findViewById(R.id.screen).setDrawingCacheEnabled(false);
				break;	
			// Reached when back is pressed in the menu (0-1), which runs the default back
			// handling.
			case -1:
		    	super.onBackPressed();
				if(interstitial!=null&&interstitial.isLoaded())
			  		    	 interstitial.show();
				break;
		}
	}
	
   /**
    * Fetches the promo list as text and parses the first JSON object from it.
    */
   class RequestTask extends AsyncTask<String, String, String>{
	   
	    @Override
	    protected String doInBackground(String... uri) {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response;
	        // On any non-200 status or network error, an empty string is returned; the parse below
	        // then fails and leaves imageLink blank.
	        String responseString = "";
	        try {
	            response = httpclient.execute(new HttpGet(uri[0]));
	            StatusLine statusLine = response.getStatusLine();
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	                responseString = EntityUtils.toString(response.getEntity(),"UTF-8"); 
	            } else{
	                //Closes the connection.
	                response.getEntity().getContent().close();
	                throw new IOException(statusLine.getReasonPhrase());
	            }
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        }
	        return responseString;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        // imageLink is cleared first, so a failed fetch or parse keeps the promo dialog from
	        // showing.
	        imageLink="";
	        try {
				// Expects an array like
				// [{"link":..,"text":..,"image":..,"button_yes":..,"button_no":..}]. Keys are read
				// in this order, and a missing key stops the parse there, leaving the later fields
				// from the previous response.
				JSONObject jObject = new JSONArray(result).getJSONObject(0);
				windowLink=jObject.getString("link");
				windowText=jObject.getString("text");
				imageLink=jObject.getString("image");
				windowButtonYes=jObject.getString("button_yes");
				windowButtonNo=jObject.getString("button_no");
			} catch (JSONException e) {
			}
	        // The image is requested even when the link is blank; DownloadImageTask then gets null
	        // and still builds a dialog, which the blank-link check suppresses.
	        new DownloadImageTask().execute(imageLink);
	    }
	}
	  
	
	  /**
	   * SHA-1 of the UTF-8 bytes of str, returned as 40 lowercase hex characters.
	   */
	  public static String getHash(String str) {
		    byte[] digest=null;
		    try {
		      MessageDigest md = MessageDigest.getInstance("SHA-1");
		      md.reset();
		      digest =  md.digest(str.getBytes("UTF-8"));	      
		    } catch (NoSuchAlgorithmException e1) {
		      e1.printStackTrace();
		    } catch (UnsupportedEncodingException e) {
		      e.printStackTrace();
		    }
		    return convertToHex(digest);
		  }

		  
		  
		  /**
		   * SHA-1 of the raw bytes, hex-encoded the same way.
		   */
		  public static String getHash(byte[] data) {
			    byte[] digest=null;
			    try {
			      MessageDigest md = MessageDigest.getInstance("SHA-1");
			      md.reset();
			      digest =  md.digest(data);	      
			    } catch (NoSuchAlgorithmException e1) {
			      e1.printStackTrace();
			    }
			    return convertToHex(digest);
			  }



		  /**
		   * method for byte array convert to HEX string
		   * @param data - byte array
		   * @return lowercase hex string
		   */
		  private static String convertToHex(byte[] data) { 
		    StringBuffer buf = new StringBuffer();
		    for (int i = 0; i < data.length; i++) { 
		        // Each byte yields two characters, high nibble first. The mask removes sign
		        // extension: byte 0xA3 (-93) >>> 4 as an int is 0x0FFFFFFA, and & 0x0F gives 10,
		        // hence 'a'. The second pass gives 3, so "a3".
		        int halfbyte = (data[i] >>> 4) & 0x0F;
		        int two_halfs = 0;
		        do { 
		            if ((0 <= halfbyte) && (halfbyte <= 9)) 
		                buf.append((char) ('0' + halfbyte));
		            else 
		                buf.append((char) ('a' + (halfbyte - 10)));
		            // The do-while runs twice: two_halfs is 0 on the first check and 1 on the
		            // second.
		            halfbyte = data[i] & 0x0F;
		        } while(two_halfs++ < 1);
		    } 
		    return buf.toString();
		}
	/**
	 * Hides the save menu and its icons, shows the shot and switch buttons, sets gameState to 2,
	 * and opens the default camera. It attaches the preview display and callback but does not
	 * start the preview.
	 */
	private void CloseView(){
		findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
		findViewById(R.id.save).setVisibility(View.INVISIBLE);
		findViewById(R.id.vk).setVisibility(View.INVISIBLE);
		findViewById(R.id.instagram).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv).setVisibility(View.INVISIBLE);
		findViewById(R.id.shot).setVisibility(View.VISIBLE);
		if(Camera.getNumberOfCameras()>1)
			findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
		gameState=2;
		photoView.setCanMove(true);
        try {
        	mCam = Camera.open();
        	if(mCam!=null){
	        mCam.setPreviewDisplay(mCamSH);
	        mCam.setPreviewCallback(this);}
        } catch (Exception e) {
        }
	}
	/**
	 * Steps back one screen: 3→2, 2→1, 1→0, and 0→-1, which leaves the activity.
	 */
	@Override
	public void onBackPressed(){	
        setStep(gameState-1);	
	}
	/**
	 * Releases the camera whenever the activity leaves the foreground. The preview callback is
	 * cleared first so no frame arrives during release, and mCam is nulled so later code sees no
	 * camera.
	 */
	@Override
	  public void onPause()
	  {
	    super.onPause();
	    Log.d("state", "OnPause");
            if(mCam!=null){
        	mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam=null;}
 	    }
	  protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);	      
	  }
	  /**
	   * Reopens the camera at currentCameraId; the preview itself starts only in surfaceCreated,
	   * either through the holder callback or through setStep(1).
	   */
	  @Override
	  public void onResume() {
		    super.onResume();
			VKUIHelper.onResume(this);
		    Log.d("state", "onResume");
	        try {
	        	mCam = Camera.open(currentCameraId );
	        } catch (Exception e) {
	        }
	  }
	  @Override
	  public void onDestroy() {
		  super.onDestroy();
		  VKUIHelper.onDestroy(this);
	  }
	  /**
	   * The menu key is consumed so it has no effect on this screen.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      if(keyCode==KeyEvent.KEYCODE_MENU)
	    	  return true;
	      return super.onKeyDown(keyCode, event);
	  }
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	/**
	 * Attaches the camera to the holder, sizes the surface and the capture container to the
	 * preview aspect ratio, and starts the preview. Called both by the holder and directly, and it
	 * does nothing when no camera is open.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        try  { if(mCam!=null){
		mCam.setPreviewDisplay(holder);
	    mCam.setPreviewCallback(this);}
        }
        catch (IOException e)  { e.printStackTrace(); }
		if(mCam!=null){
	   Camera.Size csize = mCam.getParameters().getPreviewSize();
	   // For a 640x480 preview, aspect is 1.333; on a 720-wide surface, portrait gives h = 960,
	   // because the frame is rotated 90, and landscape gives h = 540.
	   float aspect = (float) csize.width / csize.height;
	   int previewSurfaceWidth = mCamSV.getWidth();
	   if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
	   {
	      mCam.setDisplayOrientation(90);
	      w = previewSurfaceWidth;
	      h = (int) (previewSurfaceWidth * aspect);
	   } else 
	   {
	      mCam.setDisplayOrientation(0);
	      w = previewSurfaceWidth;
	      h =(int) (previewSurfaceWidth / aspect);
	   }
	   FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
	   mCamSV.getHolder().setFixedSize(w, h);
	   mCamSV.setLayoutParams(lp);
	   RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(w, h);
	   // The capture container gets the same size, so the step-3 snapshot covers just the preview
	   // area.
	   findViewById(R.id.screen).setLayoutParams(lpr);
	   mCam.startPreview();
	}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
    /**
     * Runs for every preview frame but acts only when the shot flag is set. It turns the frame
     * into a bitmap shown in the iv view, moves to step 2, plays the flash, and may show an
     * interstitial.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(screenshot){
        screenshot=false;
        gameState=3;
        Camera.Parameters parameters = camera.getParameters();
       int width = parameters.getPreviewSize().width;
       int height = parameters.getPreviewSize().height;
          ByteArrayOutputStream outstr = new ByteArrayOutputStream();
          Rect rect = new Rect(0,0,width,height);
          // The frame is taken as NV21 and re-encoded to JPEG at quality 100 so BitmapFactory can
          // decode it.
          YuvImage yuvimage = new YuvImage(data,ImageFormat.NV21,width,height,null);
          yuvimage.compressToJpeg(rect,100,outstr);  
      		// In portrait the sensor image is rotated 90 degrees; camera id 1 is also mirrored
      		// horizontally, so the front-camera shot matches the mirrored preview.
      		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
      		if(currentCameraId == 0)
      			cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),options), 90, false);
      		else
        		cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),options), 90, true);
      		}
   		else
      			cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
        // The result is stretched to the surface view size when that size is known, so it lines up
        // with the overlay the user positioned.
        if(mCamSV.getWidth()>0&&mCamSV.getHeight()>0)
          cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);
          ((ImageView)findViewById(R.id.iv)).setImageDrawable(
                	new BitmapDrawable(getResources(),cam_bmp));
          setStep(2); 
          ImageView flash = (ImageView)findViewById(R.id.flash);
          flash.setVisibility(View.VISIBLE);	
          flash.clearAnimation();
          flash.startAnimation(flashAnim);
          if(needBeforeGal){
  	       if(interstitial!=null&&interstitial.isLoaded())
		  		    	 interstitial.show();
          }
          needBeforeGal=true;
          findViewById(R.id.processing).setVisibility(View.INVISIBLE);
        }
       }
    
    /**
     * Returns a filtered copy of source, rotated by angle and, when flip is set, mirrored
     * horizontally.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle,boolean flip) {
        Matrix matrix = new Matrix();
        // The mirror is applied before the rotation (preScale, then postRotate), so the flip is
        // along the unrotated image's x axis.
        if(flip)
        	matrix.preScale(-1.0f, 1.0f);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }  
}
