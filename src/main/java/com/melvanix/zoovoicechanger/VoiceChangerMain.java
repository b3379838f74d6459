/*
 * Records microphone audio to a raw temporary file, runs it through one of fourteen animal Theme
 * objects into a WAV file, then plays or shares that file. It also runs three live modes on a
 * background thread: a real-time effect loop, a parrot loop that analyses and then replays, and a
 * short animal-sound preview. Each mode is started and stopped by a toggle button, and the other
 * buttons are disabled while it runs. The worker threads poll static flags and post to Handlers on
 * the UI thread to update the vumeter and buttons. Settings come from two stores: a private named
 * store for the run state, free flag, level and theme, and the default preferences for sample rate
 * and denoiser.
 */
package com.melvanix.zoovoicechanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.melvanix.dsp.AudioUtils;
import com.melvanix.dsp.DSPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;

public class VoiceChangerMain extends Activity implements AdListener 
{
	
	/**
	 * Id that onCreateDialog maps to a horizontal, cancelable upload progress dialog; every other
	 * id yields null.
	 */
	public static final int DIALOG_UPLOAD_PROGRESS = 0;
    ProgressDialog progressBar;
	private static final String MY_PREFERENCES = "MyPref" ;
	/**
	 * Reloaded from the private preferences by updatePreferencesData, defaulting to true. It
	 * decides whether ads are loaded and whether effect indices are checked against
	 * NUM_EFF_FREEVERSION.
	 */
	private static boolean FREE_VERSION = true;
	private static boolean IS_GOOGLE = true;
	/**
	 * Read back from preferences on each update. It is true until onCreate picks the default
	 * sample rate, and onCreate then stores it as false.
	 */
	private static boolean first_time_ever = true;
	/**
	 * Static, so it outlives a single Activity instance within the process. startRecording clears
	 * it after the first successful start, and the Play button refuses to run while it is still
	 * true.
	 */
	private static boolean first_time = true;
	public static int NUM_EFF_BASE = 15;
	/**
	 * The number of effect indices allowed in the free version. updatePreferencesData raises it by
	 * 2, 4 or 6 for levels 1 to 3. With the base of 15, every index from 0 to 13 set by the effect
	 * buttons is below it.
	 */
	public static int NUM_EFF_FREEVERSION = NUM_EFF_BASE; 
	public static final float MAX_VOLUME_THEME = 1.5f;
	private static final String FREE_VERSION_TAG = "Free Version";
	private static final String FIRST_TIME_EVER = "First Time Ever";
	private static final String LAST_VOICE_EFF = "Last Voice Effect";
	private static final String LEVEL_ACTUAL = "LevelActual";
	private static final String THEME_INDEX = "Theme Index";
	/**
	 * Used as the default rate only when sampleRate_ls is empty; otherwise the list's first entry
	 * is the default.
	 */
	private static final String DEFAULT_SAMPLE_RATE = "8000";
	/**
	 * Raw PCM from the recorder goes here, with no header. The Play button checks that it exists
	 * inside dir before processing.
	 */
	private static final String AUDIO_RECORDER_TEMP_FILE = ".record_temp.raw";
	private static final String AUDIO_RECORDER_FOLDER = "ZooVoiceChanger";
	/**
	 * getFilename appends ".wav", giving the processed output file that Play and Share use.
	 */
	private static final String OUTPUT_FILE_NAME="."+"output";
	private static final String FTP_SERVER = "ftp.vendor.example";
	private static final String FTP_UID = "vendor.example"; 
	private static final String FTP_PW = "FTP_PASSWORD";
	private static final String URL_FTP_PREFIX = "www.vendor.example/voices/"; 
	/**
	 * Stays 0 until startRecording sets it to 16. It is passed to the WAV header writer as the
	 * bits-per-sample value.
	 */
	private static int RECORDER_BPP; 
	static int numChannels = 1;
	/**
	 * sampleRate is the rate in use by the current recording or live mode. sampleRate_new holds
	 * the rate chosen in settings and is copied into sampleRate whenever a recording or live mode
	 * starts.
	 */
	static int sampleRate = 0;
	static int sampleRate_new = 0;
	/**
	 * isDeNoise is read from the "enable_denoiser" setting. onPlay compares it with isDeNoiseOld
	 * to decide whether the recording must be processed again.
	 */
	static boolean isDeNoise = true;
	static boolean isDeNoiseOld = true;
	
	/**
	 * Toggled by the real-time, parrot and animal-preview handlers. The background loops read
	 * these flags, and onStop clears all three.
	 */
	static boolean isRealTimeRunning=false,
				   isParrotRunning=false,
				   isAnimalPressed = false;
	
	/**
	 * Candidate capture rates, copied into sampleRate_ls in onCreate. Their order makes 8000 the
	 * default on first run.
	 */
	private static int[] mSampleRates = new int[] {8000, 16000, 32000};
	/**
	 * Ends the real-time loop when cleared. The parrot loop instead polls isParrotRunning.
	 */
	private static boolean isThreadRunning = true;
	private static boolean isOutOfMemory = false;
	private static boolean isNormalization = false;
	/**
	 * Sizes in bytes and in 16-bit samples, where samples = bytes / 2. The RT pair serves the live
	 * modes and the other pair serves recording and offline processing.
	 */
	private static int bufferSize = 0,
	                   bufferSizeByte = 0,
	                   bufferSizeRT = 0,
	                   bufferSizeByteRT = 0;

	/**
	 * effectType indexes ThemeObj and stays in the range 0 to 13, because only the effect buttons
	 * assign it.
	 */
	private int effectType = 0,
			    themeType = 0;
	/**
	 * The value 999 matches no theme index. Setting effectTypeOld or themeTypeOld to it forces
	 * onPlay to process again. effectTypeRT starting at 999 makes the first pass of a live loop
	 * initialise the theme a second time.
	 */
	public int effectTypeOld = 999, effectTypeRT = 999,
    		   themeTypeOld = 999;
    private AdView adView;
    /**
     * Written by onPlay each time Play starts; true means StartProcessingFbyF ran for this press.
     */
    public boolean isSomethingChanged = true;
    public boolean ftp_ok = false;
    private InterstitialAd interstitialAds=null;
    AdRequest adr=null;
	ImageButton mRecordButton = null,
	            mPlayButton = null,
	            butt_realTime = null,
	            butt_pref = null,
	            butt_parrot = null,	
	            butt_share = null;
	ImageView vumeter = null,
			  fx_imageview = null;
	LinearLayout background = null;
	ImageButton fx1 = null,
				fx2 = null,
				fx3 = null,
				fx4 = null,
				fx5 = null,
				fx6 = null,
				fx7 = null,
				fx8 = null,
				fx9 = null,
				fx10 = null,
				fx11 = null,
				fx12 = null,
				fx13 = null,
				fx14 = null;
	String[] effectName = null;
	String[] themeName = null;
	String save_as_name = "";
	/**
	 * The rates offered in settings. The options menu passes them to UserSettingAct as strings,
	 * and the first entry is the default.
	 */
	ArrayList<Integer> sampleRate_ls = new ArrayList<Integer>();
	private AudioRecord recorder = null,
			            audioRecordRT = null;
	private AudioTrack audioTrackRT = null;
	private AudioManager audioManager = null;
	private Thread Rthread = null,
			       recordingThread = null;
	private boolean isRecording = false;
	
	/**
	 * volumeGain scales every live output sample, and each live mode sets it to 1.0 before
	 * starting. volumeTheme is passed unchanged to every Theme processing call.
	 */
	private float volumeGain = 0.1f,
			      volumeTheme = 0.5f;
	
	/**
	 * Lengths of the last processed recording. StartProcessingFbyF computes them and SaveTrack
	 * reads the output pair.
	 */
	int totalAudioLenByte = 0,
		totalAudioLen = 0,
		totalAudioLenOutputByte = 0,
		totalAudioLenOutput = 0,
		numFrames = 0;
	
	/**
	 * Buffers for offline processing, reallocated by each StartProcessingFbyF call. A non-null
	 * outputShort is how Share and startPlaying tell that processing has run in this instance.
	 */
	byte[] data=null,
		   dataOutput=null;
	short[] outputShort = null;
	float[] inputFloat = null,
			outputFloat = null,
			tmpfloat = null;
	/**
	 * Buffers for the live modes, reallocated each time a mode starts from the power-of-two size
	 * bufferSizeByteRT.
	 */
	byte bufferRT[] = null,
			byteTmpRT[] = null;

	short[] inputShortRT = null,
		    outputShortRT = null;
	float[] inputFloatRT = null,
	   	    outputFloatRT = null;
	
	DSPUtils DSPUtilsObj = new DSPUtils();
	AudioUtils AudioUtilsObj = new AudioUtils();
	/**
	 * Six vumeter images ordered from quiet to loud. vumeterHandler indexes them with the 0 to 5
	 * level computed in writeAudioDataToFile.
	 */
	final int[] images = new int[]{
			R.drawable.vumeter_1,
			R.drawable.vumeter_3,
			R.drawable.vumeter_6,
			R.drawable.vumeter_9,
			R.drawable.vumeter_11,
			R.drawable.vumeter_14
	};
	
	/**
	 * Each handler is recreated on the UI thread by its click listener, so a worker thread sending
	 * to it has the handling run on the UI thread.
	 */
	Handler vumeterHandler = null;
	Handler parrotHandler = null;
	Handler animalHandler = null;
	
	/**
	 * Each Theme gets a name, a raw sound resource, the rate 8000 and an image. The ThemeObj order
	 * below matches the effect buttons: btn_fx1 gives index 0 (cat) and btn_fx14 gives index 13
	 * (frog).
	 */
	Theme ThCatObj = new Theme("ThCat",R.raw.cat,8000,R.drawable.cat_200);
	Theme ThChickenObj = new Theme("ThChicken",R.raw.chicken,8000,R.drawable.cock_200);
	Theme ThCowObj = new Theme("ThCow",R.raw.cow,8000,R.drawable.cow_200);
	Theme ThDogObj = new Theme("ThDog",R.raw.dog,8000,R.drawable.dog_200);
	Theme ThElephantObj = new Theme("ThElephant",R.raw.elephant,8000,R.drawable.elephant_200);
	Theme ThGoatObj = new Theme("ThGoat",R.raw.goat,8000,R.drawable.goat_200);
	Theme ThHorseObj = new Theme("ThHorse",R.raw.horse,8000,R.drawable.horse_200);
	Theme ThMonkeyObj = new Theme("ThMonkey",R.raw.monkey,8000,R.drawable.monkey_200);
	Theme ThPigObj = new Theme("ThPig",R.raw.pig,8000,R.drawable.pig_200);
	Theme ThWolfObj = new Theme("ThWolf",R.raw.wolf,8000,R.drawable.wolf_200);
	Theme ThDuckObj = new Theme("ThDuck",R.raw.duck,8000,R.drawable.duck_200);
	Theme ThLionObj = new Theme("ThLion",R.raw.lion,8000,R.drawable.lion_200);
	Theme ThDonkeyObj = new Theme("ThDonkey",R.raw.donkey,8000,R.drawable.donkey_200);
	Theme ThFrogObj = new Theme("ThFrog",R.raw.frog,8000,R.drawable.frog_200);
	
	Theme[] ThemeObj = {
						ThCatObj,
						ThChickenObj,
						ThCowObj,
						ThDogObj,
						ThElephantObj,
						ThGoatObj,
						ThHorseObj,
						ThMonkeyObj,
						ThPigObj,
						ThWolfObj,
						ThDuckObj,
						ThLionObj,
						ThDonkeyObj,
						ThFrogObj
						};
	
	/**
	 * onPlay compares these with their Old copies. The Old values start at 999 against 0, so the
	 * first Play after launch always processes.
	 */
	float posBar1 = 0,
		  posBar2 = 0,
		  posVolume = 0,
		  posBar1Old=999,
		  posBar2Old=999;

	/**
	 * True means the next Record click starts a recording. The Record listener flips it after
	 * acting on it.
	 */
	private boolean mStartRecording = true;
	private boolean mStartPlaying = false;

	private MediaPlayer   mPlayer = null;
	
	private Context cntx=null;
	FTPClientWrapper ftpclient=null;
	
	private AlertDialog goToPro = null;
	private AlertDialog dialog=null;
	
	private TextView tv;
	private ImageButton stop;

	
	/**
	 * startTime is the uptime taken when recording starts. updateTimerThread measures elapsed time
	 * against it for the dialog timer.
	 */
	private long startTime = 0L;

	private Handler customHandler = new Handler();

	private long timeInMilliseconds = 0L,
				 timeSwapBuff = 0L,
				 updatedTime = 0L;
	
	File dir = null;
	/**
	 * Read from preferences. Levels 1, 2 and 3 raise NUM_EFF_FREEVERSION, and any other value
	 * leaves it unchanged.
	 */
	private int level = 0;

	
	/**
	 * Formats the elapsed time as minutes, zero-padded seconds and zero-padded milliseconds. For
	 * updatedTime 75250 ms: secs = 75, mins = 1, secs becomes 15, ms = 250, giving "1:15:250". It
	 * reposts itself with no delay, so it keeps running until the stop button removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

		timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
		updatedTime = timeSwapBuff + timeInMilliseconds;
		int secs = (int) (updatedTime / 1000);
		int mins = secs / 60;
		secs = secs % 60;
		int milliseconds = (int) (updatedTime % 1000);
		tv.setText("" + mins + ":"
		+ String.format("%02d", secs) + ":"
		+ String.format("%03d", milliseconds));
		customHandler.postDelayed(this, 0);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        getWindow();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // This base context is what the Theme Init and InitRT calls receive.
        cntx = this.getBaseContext();
        // The Play button checks that this folder and the temp file inside it exist before
        // processing.
        dir = new File(Environment.getExternalStorageDirectory().getPath(), AUDIO_RECORDER_FOLDER);
		
		setContentView(R.layout.activity_main);
		background = (LinearLayout)findViewById(R.id.linearLayout_imageView);
		background.setBackgroundResource(R.drawable.hut);
		fx_imageview = (ImageView)findViewById(R.id.fx_imageView);
		fx_imageview.setBackgroundResource(R.drawable.cat_200);
		ftpclient = new FTPClientWrapper();
		audioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);	
		
        // The list must be filled before the first-run branch below, which takes its first entry
        // as the default rate.
        for (int rate : mSampleRates)
        {
            sampleRate_ls.add(rate);
        }    
        
        updatePreferencesData();
        // First run only: store the default rate in both rate fields, then persist first_time_ever
        // as false. savePreferencesData writes it and reads the store back.
        if (first_time_ever)
		{
			String def_sample_rate="";
			if(sampleRate_ls.isEmpty())
				def_sample_rate=DEFAULT_SAMPLE_RATE;	
			else
				def_sample_rate = sampleRate_ls.get(0).toString();
				
			sampleRate = Integer.valueOf(def_sample_rate);
			sampleRate_new = sampleRate;
					
			first_time_ever=false;
    		savePreferencesData();
		}

        // Loads sampleRate_new and isDeNoise from the default preferences. The settings screen
        // writes those values.
        updateUserSettings();
        
		fx1 = (ImageButton)findViewById(R.id.btn_fx1);
		fx2 = (ImageButton)findViewById(R.id.btn_fx2);
		fx3 = (ImageButton)findViewById(R.id.btn_fx3);
		fx4 = (ImageButton)findViewById(R.id.btn_fx4);
		fx5 = (ImageButton)findViewById(R.id.btn_fx5);
		fx6 = (ImageButton)findViewById(R.id.btn_fx6);
		fx7 = (ImageButton)findViewById(R.id.btn_fx7);
		fx8 = (ImageButton)findViewById(R.id.btn_fx8);
		fx9 = (ImageButton)findViewById(R.id.btn_fx9);
		fx10 = (ImageButton)findViewById(R.id.btn_fx10);
		fx11 = (ImageButton)findViewById(R.id.btn_fx11);
		fx12 = (ImageButton)findViewById(R.id.btn_fx12);
		fx13 = (ImageButton)findViewById(R.id.btn_fx13);
		fx14 = (ImageButton)findViewById(R.id.btn_fx14);
		
		// All fourteen buttons share one listener, which maps the view id to a ThemeObj index.
		fx1.setOnClickListener(fxButton_OnClickListener);
		fx2.setOnClickListener(fxButton_OnClickListener);
		fx3.setOnClickListener(fxButton_OnClickListener);
		fx4.setOnClickListener(fxButton_OnClickListener);
		fx5.setOnClickListener(fxButton_OnClickListener);
		fx6.setOnClickListener(fxButton_OnClickListener);
		fx7.setOnClickListener(fxButton_OnClickListener);
		fx8.setOnClickListener(fxButton_OnClickListener);
		fx9.setOnClickListener(fxButton_OnClickListener);
		fx10.setOnClickListener(fxButton_OnClickListener);
		fx11.setOnClickListener(fxButton_OnClickListener);
		fx12.setOnClickListener(fxButton_OnClickListener);
		fx13.setOnClickListener(fxButton_OnClickListener);
		fx14.setOnClickListener(fxButton_OnClickListener);
		
		mRecordButton = (ImageButton)findViewById(R.id.btn_rec);
		mRecordButton.setOnClickListener(new View.OnClickListener() 
		{		
		public void onClick(View v) 
		{
				// A new recording replaces the input, so the 999 sentinels force the next Play to
				// process again even if the effect has not changed.
				effectTypeOld = 999;
				themeTypeOld = 999;
				vumeterHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// getInt returns a primitive that is boxed here, so it is never null. A
						// missing key gives 0, the quietest image.
						Integer aResponse = msg.getData().getInt("message");

						if (null == aResponse)	
							;
						else	
							vumeter.setImageResource(images[aResponse]);
					}

				};
				
				// Runs before the flip below, so mStartRecording still says what this click should
				// do. If startRecording fails it sets the flag to false. This click then takes the
				// else branch, and the flip makes the flag true again for the next try.
				onRecord(mStartRecording);
				if (mStartRecording) {
						  
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					// The timer dialog cannot be cancelled, so its stop button is the only way out
					// of recording.
					View layout = inflater.inflate(R.layout.timer, (ViewGroup)findViewById(R.id.layouttimer));

					stop = (ImageButton)  layout.findViewById(R.id.stop);
					tv = (TextView)layout.findViewById(R.id.tv);
					vumeter=(ImageView)layout.findViewById(R.id.imageView_vumeter);
					AlertDialog.Builder alert = new AlertDialog.Builder(VoiceChangerMain.this);
					alert.setView(layout);
					alert.setTitle("Recording...");
					alert.setCancelable(false);
					alert.setIcon(R.drawable.ic_launcher);
					dialog = alert.create();
					dialog.show();
					
					stop.setOnClickListener(new View.OnClickListener() 
					{
					public void onClick(View v) {

							// At this point mStartRecording is false, so the simulated click runs
							// the stopping branch. That branch calls stopRecording and re-enables
							// the buttons.
							mRecordButton.performClick();
							timeSwapBuff += timeInMilliseconds;
							timeSwapBuff = 0L;
							customHandler.removeCallbacks(updateTimerThread);
							dialog.dismiss();
					}
					});

					// The timer starts only on the starting branch, after the dialog has been
					// shown.
					startTime = SystemClock.uptimeMillis();

					customHandler.postDelayed(updateTimerThread, 0);
					
					mRecordButton.setBackgroundResource(R.drawable.btn_custom_pressed);
					mRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.rec_on));
					// Other modes share the audio hardware and the same buffers, so their buttons
					// stay disabled until recording stops.
					mPlayButton.setEnabled(false);
					butt_realTime.setEnabled(false);
					butt_parrot.setEnabled(false);
					butt_share.setEnabled(false);
					butt_pref.setEnabled(false);
				} 
				else {
					   mRecordButton.setBackgroundResource(R.drawable.btn_custom_normal);
					   mRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.rec_off));
					   mPlayButton.setEnabled(true);
					   butt_realTime.setEnabled(true);
					   butt_parrot.setEnabled(true);
					   butt_share.setEnabled(true);
					   butt_pref.setEnabled(true);
					}
					mStartRecording = !mStartRecording;
				      }
		});
		
		mPlayButton = (ImageButton)findViewById(R.id.btn_play);
		mPlayButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
			   // Built here on the UI thread; the worker shows it if processing runs out of
			   // memory.
			   final Toast ts = Toast.makeText(getBaseContext(), R.string.outOfMemory,Toast.LENGTH_LONG);
			   File tmp = new File(dir.getAbsolutePath()+"/"+AUDIO_RECORDER_TEMP_FILE);
		       // Play is refused when there is nothing to play. That covers four cases: no
		       // recording since the process started, no folder, no rate, or no temp file.
		       if(first_time || !dir.exists() || sampleRate == 0 || !tmp.exists())
			   {
		    	 Toast.makeText(getApplicationContext(), R.string.noFileToSave, Toast.LENGTH_LONG).show();
		       }
		       else
		       {
			    mStartPlaying = !mStartPlaying;
				if(mStartPlaying)
				{
					// Audio goes to the loudspeaker unless a wired headset is plugged in.
					if(!audioManager.isWiredHeadsetOn())
						audioManager.setSpeakerphoneOn(true);
					final ProgressDialog myPd_ring=ProgressDialog.show(VoiceChangerMain.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing), true);
					Thread myThread = new Thread(new Runnable(){
						public void run() {
							try{
								// onPlay can spend a long time in StartProcessingFbyF, so it runs
								// off the UI thread. If it runs out of memory, effectTypeOld is
								// reset so the next attempt processes again, and cancelPlaying
								// restores the buttons on the UI thread.
								onPlay(mStartPlaying);
							} catch(OutOfMemoryError e){
									
								myPd_ring.dismiss();
								isOutOfMemory = true;
								ts.show(); 
								effectTypeOld = 999;
								runOnUiThread(cancelPlaying);
							}
							myPd_ring.dismiss();
						}
						});
					myThread.start();
					mPlayButton.setBackgroundResource(R.drawable.btn_custom_pressed);
					mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_on));
					mRecordButton.setEnabled(false);
					butt_realTime.setEnabled(false);
					butt_parrot.setEnabled(false);
					butt_share.setEnabled(false);
					butt_pref.setEnabled(false);
				}
				else
				{
					// Second click: switch the speakerphone off and release the player.
					audioManager.setSpeakerphoneOn(false);
					stopPlaying();					
				}
			   }
			  }
			});
		
		
		
		butt_realTime = (ImageButton)findViewById(R.id.btn_realtime);
		butt_realTime.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				
				// Takes the rate from settings, which the buffer sizes and the audio objects below
				// depend on.
				sampleRate = sampleRate_new;
				isRealTimeRunning = !isRealTimeRunning;
				if(isRealTimeRunning)
				{
				butt_realTime.setBackgroundResource(R.drawable.btn_custom_pressed);
				mRecordButton.setEnabled(false);
				mPlayButton.setEnabled(false);
				butt_parrot.setEnabled(false);
				butt_share.setEnabled(false);
				butt_pref.setEnabled(false);
				butt_realTime.setEnabled(true);
				
	
		    	// With a headset, normal mode and no speakerphone. Without one, communication mode
		    	// with the speakerphone on. Both paths set unity gain.
		    	if(audioManager.isWiredHeadsetOn()) 
		    	{
					audioManager.setMode(AudioManager.MODE_NORMAL); 
					audioManager.setSpeakerphoneOn(false);	
					volumeGain = 1.0f;
		    	}
		    	else
		    	{
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					audioManager.setSpeakerphoneOn(true);
					volumeGain = 1.0f;
		    	}
				
	        	int bufferSizeByteRT_aRecord = AudioRecord.getMinBufferSize(sampleRate,
                             									AudioFormat.CHANNEL_IN_MONO,
                             									AudioFormat.ENCODING_PCM_16BIT);
	        	int bufferSizeByteRT_aTrack = AudioTrack.getMinBufferSize(sampleRate,
                                									  AudioFormat.CHANNEL_OUT_MONO,
                                									  AudioFormat.ENCODING_PCM_16BIT);
	        	// The buffer must satisfy both the recorder's and the track's minimum, so the
	        	// larger one is taken and rounded up to a power of two. For a 1280-byte minimum:
	        	// log2 is about 10.32, the floor is 10, so 2^11 = 2048 bytes and bufferSizeRT =
	        	// 1024 samples. An exact 1024 stays 1024.
	        	bufferSizeByteRT = Math.max(bufferSizeByteRT_aRecord, bufferSizeByteRT_aTrack);
	        	double log2Size = Math.log(bufferSizeByteRT)/Math.log(2);
        		int log2Floor = (int)log2Size;
        		if(log2Floor!=log2Size)
        		{
        			bufferSizeByteRT = (int)Math.pow(2, log2Floor+1);
        		}
        		else
        		{
        			bufferSizeByteRT = (int)Math.pow(2, log2Floor);
        		}
        				
        		
        		bufferSizeRT = bufferSizeByteRT / 2;

				audioRecordRT = new AudioRecord(MediaRecorder.AudioSource.MIC,
												sampleRate,
												AudioFormat.CHANNEL_IN_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												bufferSizeByteRT);				
				
				audioTrackRT = new AudioTrack(AudioManager.STREAM_MUSIC,
											  sampleRate,
											  AudioFormat.CHANNEL_OUT_MONO,
											  AudioFormat.ENCODING_PCM_16BIT,
											  bufferSizeByteRT,
											  AudioTrack.MODE_STREAM);
				
				audioTrackRT.setPlaybackRate(sampleRate);
				
				bufferRT = new byte[bufferSizeByteRT];

				// These arrays are sized in bytes, so they hold twice as many elements as the
				// bufferSizeRT samples the loop uses.
				inputShortRT = new short[bufferSizeByteRT];
	    		outputShortRT = new short[bufferSizeByteRT];
	    		inputFloatRT = new float[bufferSizeByteRT];
	    		outputFloatRT = new float[bufferSizeByteRT];
	    		byteTmpRT = new byte[2];
	    		
	    		// Both calls throw IllegalStateException if the objects did not initialise at this
	    		// rate. The simulated click then toggles the mode off, and its else branch
	    		// releases everything through closeAudioManager.
	    		try
	    		{
	    			audioRecordRT.startRecording();
	    			audioTrackRT.play();
	    			Toast.makeText(getBaseContext(), R.string.translationON, Toast.LENGTH_LONG).show();
	    		}
	    		catch(IllegalStateException e1)
	    		{
	    			Toast.makeText(getApplicationContext(), R.string.sampleRateNotAvailable, Toast.LENGTH_LONG).show();
	    			butt_realTime.performClick();
	    			return;
	    		}
			
	    		
				// Must be set before the thread starts, since the loop exits as soon as it reads
				// false.
				isThreadRunning = true;
				Rthread = new Thread(new Runnable(){
					public void run () {	    		
		    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		    		try {
		    			// The first initialisation happens before any frame. When the user picks
		    			// another effect, the loop initialises again.
		    			ThemeObj[effectType].InitRT(cntx, sampleRate);
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    		
		    		while(isThreadRunning){
		    			// effectTypeRT is the index the loop last initialised. A mismatch here
		    			// means the user switched effects while the loop was running, so the new
		    			// theme is initialised before its first frame is processed.
		    			if(effectTypeRT != effectType)
			    		{
							try {
								ThemeObj[effectType].InitRT(cntx, sampleRate);
							} catch (IOException e) {
								e.printStackTrace();
							}
				    		effectTypeRT = effectType;
			    		}
			    		
		    			try {
			    			// Each pass reads one buffer from the mic, converts it to floats, and
			    			// lets the theme process it. It then applies volumeGain, converts back
			    			// to bytes and writes the result to the track. The catch keeps one
			    			// failed pass from ending the loop.
			    			audioRecordRT.read(bufferRT,0,bufferSizeByteRT);
			    			AudioUtilsObj.ByteToFloat(bufferRT,inputFloatRT,bufferSizeRT);
			    			ThemeObj[effectType].ProcessFbF(inputFloatRT, outputFloatRT, bufferSizeRT, sampleRate,volumeTheme);
			    			for(int i=0;i<bufferSizeRT;i++)
			    				outputFloatRT[i] = outputFloatRT[i] * volumeGain;
			    			AudioUtilsObj.FloatToByte(bufferRT, outputFloatRT, bufferSizeRT);
							audioTrackRT.write(bufferRT,0,bufferSizeByteRT);
						} catch (Throwable t) {
							t.printStackTrace();
						}
		    		}
				}
				});
				Rthread.start();
				}
				else
				{
					// Clearing the flag lets the loop finish its current pass. closeAudioManager
					// then stops and releases the recorder, the track and the audio mode.
					isThreadRunning = false;
					butt_realTime.setBackgroundResource(R.drawable.btn_custom_normal);
					mRecordButton.setEnabled(true);
					mPlayButton.setEnabled(true);
					butt_parrot.setEnabled(true);
					butt_share.setEnabled(true);
					butt_pref.setEnabled(true);
					butt_realTime.setEnabled(true);
					closeAudioManager();
				}
				}
			});
		butt_share = (ImageButton)findViewById(R.id.btn_share);
		butt_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// outputShort is set only by StartProcessingFbyF, so sharing needs a Play that has
				// processed a recording in this instance.
				if(outputShort != null)
				{
					
					AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
					final EditText input = new EditText(v.getContext());
					input.setHint(R.string.file_name_hint);
					alert.setTitle(R.string.saveBeforeShare);
					alert.setMessage(R.string.saveAsMessage);
					alert.setView(input);
				
					
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					    String fileName =  input.getText().toString().trim();
					if(fileName.length()!=0)
					{
							// Spaces become hyphens, so "my voice" is saved and shared as
							// "my-voice.wav" in the recorder folder.
							if(fileName.contains(" "))
								save_as_name = fileName.replace(" ", "-");
							else
								save_as_name = fileName;
						
						    File src = new File (Environment.getExternalStorageDirectory().getPath()+"/"	
								   +AUDIO_RECORDER_FOLDER,OUTPUT_FILE_NAME+".wav");
					        File dst = new File (Environment.getExternalStorageDirectory().getPath()+"/"+
								   AUDIO_RECORDER_FOLDER,save_as_name+".wav");
					        try {
								// The processed output is copied under the chosen name, and the
								// copy is offered to other apps as a file URI through a send
								// chooser. Any failure in copying or starting the chooser only
								// shows an error toast.
								copy(src,dst);
						        Intent i = new Intent(android.content.Intent.ACTION_SEND);
						        i.setType("audio/wav");
					            String path = "file://"+Environment.getExternalStorageDirectory().getPath()+"/"+
												AUDIO_RECORDER_FOLDER+"/"+save_as_name+".wav";
					            Uri uri = Uri.parse(path);
						        i.putExtra(Intent.EXTRA_STREAM, uri);
						        startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
						        
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
							}
					}
					else
					{
							Toast.makeText(getApplicationContext(), R.string.noFileNameToShare, Toast.LENGTH_LONG).show();
					}
					}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					            dialog.cancel();
					         }
					});
					alert.show();
				}
				else{
					Toast.makeText(getApplicationContext(), R.string.noFileToShare, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		
		butt_pref = (ImageButton)findViewById(R.id.btn_preferences);
		butt_pref.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		
		butt_parrot = (ImageButton)findViewById(R.id.btn_parrot);
		butt_parrot.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				sampleRate = sampleRate_new;
				parrotHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						super.handleMessage(msg);
						// The status comes from the theme's getStatus. 0 shows both buttons
						// normal, 1 highlights Record and 2 highlights Play; other values change
						// nothing.
						Integer aResponse = msg.getData().getInt("status");

						if (null == aResponse)	
							;
						else	
							if(0==aResponse)
							{   
								mRecordButton.setBackgroundResource(R.drawable.btn_custom_normal);
								mPlayButton.setBackgroundResource(R.drawable.btn_custom_normal);
							}
							else
							{
								if(1==aResponse)
								{   
									mRecordButton.setBackgroundResource(R.drawable.btn_custom_pressed);
									mPlayButton.setBackgroundResource(R.drawable.btn_custom_normal);
								}
								else
								{
									if(2==aResponse)
									{   
										mRecordButton.setBackgroundResource(R.drawable.btn_custom_normal);
										mPlayButton.setBackgroundResource(R.drawable.btn_custom_pressed);
									}
								}
							}	
					}

				};

				// Unlike the real-time mode, this loop runs on isParrotRunning and never sets
				// isThreadRunning.
				isParrotRunning = !isParrotRunning;

				if(isParrotRunning)
				{
					butt_parrot.setBackgroundResource(R.drawable.btn_custom_pressed);
					mRecordButton.setEnabled(false);
					mPlayButton.setEnabled(false);
					butt_pref.setEnabled(false);
					butt_share.setEnabled(false);
					butt_parrot.setEnabled(true);
					butt_realTime.setEnabled(false);


					if(audioManager.isWiredHeadsetOn()) 
					{
						audioManager.setMode(AudioManager.MODE_NORMAL); 
						audioManager.setSpeakerphoneOn(false);	
						volumeGain = 1.0f;
					}
					else
					{
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.setSpeakerphoneOn(true);
						volumeGain = 1.0f;
					}

					// The buffer is sized exactly as in the real-time mode: the larger of the two
					// minimums, rounded up to a power of two.
					int bufferSizeByteRT_aRecord = AudioRecord.getMinBufferSize(sampleRate,
	                 									AudioFormat.CHANNEL_IN_MONO,
	                 									AudioFormat.ENCODING_PCM_16BIT);
					int bufferSizeByteRT_aTrack = AudioTrack.getMinBufferSize(sampleRate,
                   									  AudioFormat.CHANNEL_OUT_MONO,
                   									  AudioFormat.ENCODING_PCM_16BIT);
					bufferSizeByteRT = Math.max(bufferSizeByteRT_aRecord, bufferSizeByteRT_aTrack);
					double log2Size = Math.log(bufferSizeByteRT)/Math.log(2);
					int log2Floor = (int)log2Size;
					if(log2Floor!=log2Size)
					{
						bufferSizeByteRT = (int)Math.pow(2, log2Floor+1);
					}
					else
					{
						bufferSizeByteRT = (int)Math.pow(2, log2Floor);
					}

					bufferSizeRT = bufferSizeByteRT / 2;

					audioRecordRT = new AudioRecord(MediaRecorder.AudioSource.MIC,
							sampleRate,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							bufferSizeByteRT);				

					audioTrackRT = new AudioTrack(AudioManager.STREAM_MUSIC,
							sampleRate,
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							bufferSizeByteRT,
							AudioTrack.MODE_STREAM);

					audioTrackRT.setPlaybackRate(sampleRate);

					bufferRT = new byte[bufferSizeByteRT];

					inputShortRT = new short[bufferSizeByteRT];
					outputShortRT = new short[bufferSizeByteRT];
					inputFloatRT = new float[bufferSizeByteRT];
					outputFloatRT = new float[bufferSizeByteRT];
					byteTmpRT = new byte[2];

					try
					{
						audioRecordRT.startRecording();
						audioTrackRT.play();
						Toast.makeText(getBaseContext(), R.string.parrotON, Toast.LENGTH_LONG).show();
					}
					catch(IllegalStateException e1)
					{
						// The simulated click turns the mode back off and releases the audio
						// objects created above.
						Toast.makeText(getApplicationContext(), R.string.sampleRateNotAvailable, Toast.LENGTH_LONG).show();
						butt_parrot.performClick();
						return;
					}


					Rthread = new Thread(new Runnable(){
						public void run () {	    		
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
							try {
								ThemeObj[effectType].InitRT(cntx, sampleRate);
							} catch (IOException e) {
								e.printStackTrace();
							}
							    
							while(isParrotRunning){
								if(effectTypeRT != effectType)
								{
									
									try {
										ThemeObj[effectType].InitRT(cntx, sampleRate);
									} catch (IOException e) {
										e.printStackTrace();
									}
									effectTypeRT = effectType;
								}

								try {
									audioRecordRT.read(bufferRT,0,bufferSizeByteRT);
									AudioUtilsObj.ByteToFloat(bufferRT,inputFloatRT,bufferSizeRT);
									
									// Each pass first lets the theme analyse the input, then
									// reports its status to the UI, and only then produces the
									// output. The button highlight therefore follows the theme's
									// state for this buffer.
									ThemeObj[effectType].AnalyzeParrot(inputFloatRT, outputFloatRT, bufferSizeRT, sampleRate,volumeTheme);
									
									Message msgObj = parrotHandler.obtainMessage();
									Bundle b = new Bundle();
									b.putInt("status", ThemeObj[effectType].getStatus());
									msgObj.setData(b);
									if(isParrotRunning)
										parrotHandler.sendMessage(msgObj);
									else
									{
										b.putInt("status", 0);
										parrotHandler.sendMessage(msgObj);
									}
									
									ThemeObj[effectType].ProcessParrot(inputFloatRT, outputFloatRT, bufferSizeRT, sampleRate,volumeTheme);
									for(int i=0;i<bufferSizeRT;i++)
										outputFloatRT[i] = outputFloatRT[i] * volumeGain;
									AudioUtilsObj.FloatToByte(bufferRT, outputFloatRT, bufferSizeRT);
									audioTrackRT.write(bufferRT,0,bufferSizeByteRT);
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					});
					Rthread.start();
				}
				else
				{
					// Restores every button's background, since the loop may have left Record or
					// Play highlighted.
					isParrotRunning = false;
					butt_parrot.setBackgroundResource(R.drawable.btn_custom_normal);
					mRecordButton.setBackgroundResource(R.drawable.btn_custom_normal);
					mPlayButton.setBackgroundResource(R.drawable.btn_custom_normal);
					mRecordButton.setEnabled(true);
					mPlayButton.setEnabled(true);
					butt_pref.setEnabled(true);
					butt_share.setEnabled(true);
					butt_parrot.setEnabled(true);
					butt_realTime.setEnabled(true);
					closeAudioManager();
				}
			}
		});
		fx_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the animal image plays the selected theme's sound for about three
				// seconds without using the mic.
				sampleRate = sampleRate_new;
				mPlayButton.setEnabled(false);
				mRecordButton.setEnabled(false);
				butt_realTime.setEnabled(false);
				butt_share.setEnabled(false);
				butt_pref.setEnabled(false);
				butt_parrot.setEnabled(false);
				
				animalHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Boolean aResponse = msg.getData().getBoolean("animalStatus");

						if (aResponse)	
						{
							mPlayButton.setBackgroundResource(R.drawable.btn_custom_pressed);
						}
						else	
						{
							mPlayButton.setBackgroundResource(R.drawable.btn_custom_normal);
							mPlayButton.setEnabled(true);
							mRecordButton.setEnabled(true);
							butt_realTime.setEnabled(true);
							butt_share.setEnabled(true);
							butt_pref.setEnabled(true);
							butt_parrot.setEnabled(true);
						}

					}

				};
				
				// Runs only when no other live mode is active and no preview is playing.
				// isAnimalPressed blocks a second preview until the first one ends.
				if(!isAnimalPressed && !isParrotRunning && !isRealTimeRunning)
				{
					isAnimalPressed = true;
	            	// Sends true so the Play button shows as pressed while the preview plays.
	            	Message msgObj = animalHandler.obtainMessage();
					Bundle b = new Bundle();
				    b.putBoolean("animalStatus", isAnimalPressed);
					msgObj.setData(b);
					animalHandler.sendMessage(msgObj);
					
			    	if(audioManager.isWiredHeadsetOn()) 
			    	{
						audioManager.setMode(AudioManager.MODE_NORMAL); 
						audioManager.setSpeakerphoneOn(false);	
						volumeGain = 1.0f;	
			    	}
			    	else
			    	{
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						audioManager.setSpeakerphoneOn(true);
						volumeGain = 1.0f;
			    	}
					
		        	// Only the track's minimum is needed here because nothing is recorded; it is
		        	// rounded up to a power of two as in the other modes.
		        	bufferSizeByteRT = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		        	double log2Size = Math.log(bufferSizeByteRT)/Math.log(2);
	        		int log2Floor = (int)log2Size;
	        		if(log2Floor!=log2Size)
	        		{
	        			bufferSizeByteRT = (int)Math.pow(2, log2Floor+1);
	        		}
	        		else
	        		{
	        			bufferSizeByteRT = (int)Math.pow(2, log2Floor);
	        		}
	        		
	        		bufferSizeRT = bufferSizeByteRT / 2;
	        		
					audioTrackRT = new AudioTrack(AudioManager.STREAM_MUSIC,
												  sampleRate,
												  AudioFormat.CHANNEL_OUT_MONO,
												  AudioFormat.ENCODING_PCM_16BIT,
												  bufferSizeByteRT,
												  AudioTrack.MODE_STREAM);
					
					audioTrackRT.setPlaybackRate(sampleRate);
					
					bufferRT = new byte[bufferSizeByteRT];

		    		outputShortRT = new short[bufferSizeByteRT];
		    		inputFloatRT = new float[bufferSizeByteRT];
		    		outputFloatRT = new float[bufferSizeByteRT];
		    		byteTmpRT = new byte[2];
		    		// Three seconds of samples split into buffers. At 8000 Hz with 512 samples per
		    		// buffer, 24000 / 512 = 46 frames, about 2.9 seconds. The integer division
		    		// truncates.
		    		numFrames = (sampleRate*3) / bufferSizeRT;
		    		
		    		
		    		audioTrackRT.play();
		    		
		    		Rthread = new Thread(new Runnable() {
		    			public void run() {
		    				
		    				isThreadRunning = true;
				    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				    		try {
				    			ThemeObj[effectType].InitRT(cntx, sampleRate);
				    		} catch (IOException e) {
				    			e.printStackTrace();
				    		}
							    
				    		
				    		for(int k=0;k<numFrames;k++)
				    		{
				    			try {
				    				for(int i=0;i<bufferSizeRT;i++)
				    					inputFloatRT[i] = 32768;
					    			ThemeObj[effectType].ProcessFbF(inputFloatRT, outputFloatRT, bufferSizeRT, sampleRate,volumeTheme);
					    			AudioUtilsObj.FloatToByte(bufferRT, outputFloatRT, bufferSizeRT);
									audioTrackRT.write(bufferRT,0,bufferSizeByteRT);
								} catch (Throwable t) {
									t.printStackTrace();
								}
				    		}
				            // Once all frames are written, false is sent; the handler then
				            // restores the Play background and re-enables every button.
				            isAnimalPressed = false;
			            	Message msgObj = animalHandler.obtainMessage();
							Bundle b = new Bundle();
						    b.putBoolean("animalStatus", isAnimalPressed);
							msgObj.setData(b);
							animalHandler.sendMessage(msgObj);
				        }
		    			});
		    		Rthread.start();
				}
			}
		});
		// Free version only: a banner goes into the bottom layout and an interstitial is loaded.
		// This Activity receives the interstitial's events.
		if(FREE_VERSION)
		{
			
			adView = new AdView(this, AdSize.SMART_BANNER, getResources().getString(R.string.id_adMob_banner));
		    LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout_bottom);
		    layout.addView(adView);
		    AdRequest adRequest = new AdRequest();
		    adRequest.setGender(AdRequest.Gender.MALE);
		    adRequest.setBirthday(Date.valueOf("2000-01-01"));
		    adView.loadAd(adRequest);
		    interstitialAds = new InterstitialAd(this, getResources().getString(R.string.id_adMob_interstitial)); 
		    interstitialAds.setAdListener(this);
		    adr = new AdRequest();
			adr.setGender(AdRequest.Gender.MALE);
			adr.setBirthday(Date.valueOf("2000-01-01"));
			interstitialAds.loadAd(adr);
				
		}
		
	}
	@Override
	public void onStop() 
	{
		// Clearing every loop flag lets the worker threads finish. closeAudioManager then stops
		// and releases the recorder, tracks and player.
		isRealTimeRunning = false;
		isParrotRunning = false;
		isAnimalPressed = false;
		isThreadRunning = false;
		closeAudioManager();
		super.onStop();
	}
	@Override
	public void onDestroy() 
	{
	  
		super.onDestroy();
		// The run state and the last effect are saved, then the theme index is reset to 0 for the
		// next launch.
		savePreferencesData();
		
		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(THEME_INDEX,0);
		editor.commit();
		
		if (adView != null)
			adView.destroy();
		
		closeAudioManager();
		
		if(FREE_VERSION)
		{
			// In the free version a ready interstitial is shown, and onDismissScreen finishes the
			// Activity when it closes. Otherwise the Activity finishes at once.
			if(interstitialAds.isReady())
				interstitialAds.show();
			else
				finish();
		}
		else
			finish();
			
	}
	@Override
	protected void onResume() {
	   super.onResume();
	   // Re-reads the private preferences, which may have changed while another screen was in
	   // front.
	   updatePreferencesData();
	   
	}
	
	@Override
	public void onReceiveAd(Ad arg0) {
		
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		// Closing the interstitial shown from onDestroy ends the Activity.
		finish();
	}
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
	
	}
	@Override
	public void onLeaveApplication(Ad arg0) {
	}
	@Override
	public void onPresentScreen(Ad arg0) {
	
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	  super.onActivityResult(requestCode, resultCode, data);
	  // The settings screen was opened with startActivityForResult, so its changes to sample rate
	  // and denoiser are loaded here.
	  updateUserSettings();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);   
		return super.onCreateOptionsMenu(menu);  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	       // Any open menu stops a running live mode first. A silent simulated click runs that
	       // mode's stopping branch.
	       if(isRealTimeRunning)
    	   {
		       butt_realTime.setSoundEffectsEnabled(false);
		       butt_realTime.performClick();
		       isRealTimeRunning=false;
		       isThreadRunning=false;
    	   }
	       if(isParrotRunning)
    	   {
		       butt_parrot.setSoundEffectsEnabled(false);	
		       butt_parrot.performClick();
		       isRealTimeRunning=false;
		       isThreadRunning=false;
    	   }
	if(item.getItemId()==R.id.menu_pref)
               {
	    	         // The rate list goes to the settings screen as strings, together with the
	    	         // free and store flags. The run state is saved first.
	    	         String[] mEntriesString = new String[sampleRate_ls.size()];
	        	         int i =0;
	        	         for(Integer sr : sampleRate_ls)
	        	         {
	        	            mEntriesString[i++]=sr.toString();
	        	         }
	        	         savePreferencesData();
	        	         
	        	         Intent prefs = new Intent(this,UserSettingAct.class);
	        	         prefs.putExtra(getPackageName()+".sampleRatesList",mEntriesString);
	        	         prefs.putExtra(getPackageName()+".isFreeVersion",FREE_VERSION);
	        	         prefs.putExtra(getPackageName()+".isGoogleVersion",IS_GOOGLE);
	        	         
		                 setResult(RESULT_OK);
	        	         startActivityForResult(prefs,0);
	        	         return true;
               }
           else
               if(item.getItemId()==R.id.menu_about)
               {
            	   AlertDialog.Builder info_ad = new AlertDialog.Builder(this);
            	   info_ad.setTitle(R.string.about_title);
            	   // The message starts with getAppVersion, which is empty if the package info
            	   // cannot be found.
            	   String message = getAppVersion()+"\n"+getString(R.string.about_message);
            	   info_ad.setMessage(message);
            	   info_ad.setIcon(R.drawable.ic_launcher);
            	   // The rating and more-apps buttons are added only when IS_GOOGLE is set; the
            	   // pro version rates its own listing.
            	   if(IS_GOOGLE)
            	   {
            		   info_ad.setPositiveButton(R.string.goToRating,new DialogInterface.OnClickListener() {
            			       public void onClick(DialogInterface dialog, int which) {
				                   String url_rating = getResources().getString(R.string.info_url_rating);
				                   if(!FREE_VERSION)
				                	   url_rating = getResources().getString(R.string.info_url_pro);
				                   Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url_rating ) ); 
				        		   startActivity( browse );
            			       }
            		   });
            		   info_ad.setNegativeButton(R.string.goToMarket, new DialogInterface.OnClickListener() {
	        	                  public void onClick(DialogInterface dialog, int which) {
	        	                	 Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( getResources().getString(R.string.info_url_moreapp) ) ); 
	        	                     startActivity( browse );
		        	                }
	        	                });
            		  
            	   }
            	   // Opens a mail composer with the app name, package, version, OS release and
            	   // device code filled in for feedback.
            	   info_ad.setNeutralButton(R.string.goToFeedback, new DialogInterface.OnClickListener() {
            		   public void onClick(DialogInterface dialog, int which) {
            			 String pro="";
            			 String api = Build.VERSION.RELEASE;
            			 String  device = Build.DEVICE;
            			 if(!FREE_VERSION)
            				 pro="PRO "; 
            			 Intent i = new Intent(android.content.Intent.ACTION_SEND);
            			 i.putExtra(android.content.Intent.EXTRA_EMAIL,
            					    new String[]{getResources().getString(R.string.service_mail)});
            			 i.putExtra(android.content.Intent.EXTRA_SUBJECT,
            					    pro+"Needs Improvement!");
            			 i.putExtra(android.content.Intent.EXTRA_TEXT, 
            					    getString(R.string.app_name)+"\n"+
            					    getPackageName()+"\n"+
            					    getAppVersion()+"\n"+
            					    "Android version: "+api+"  "+
            					    "Device:"+device+"\n"+
            					    "\n"+
            					    "Please enter your feedback here:\n");
            					    
            			 i.setType("plain/text");
            			 startActivity(i);
	        	                
	        	                }
	        	           });
            	   info_ad.show();
               }
               else
               {
                   if(item.getItemId()==R.id.menu_navigator)
                   { 
                	   // The file browser opens only if the recorder folder exists.
                	   if(dir.exists())
                	   {
                	         Intent navigator = new Intent(this,NavAct.class);
                	         navigator.putExtra(getPackageName()+".isFreeVersion", FREE_VERSION);
           	                 startActivity(navigator);
                	   }
                	   else
                	   {
                		   Toast.makeText(getApplicationContext(), R.string.noFileToPlay, Toast.LENGTH_LONG).show();
                	   }	   
                   }
                   // Here both the navigator item and any unknown item return false. The about
                   // item falls through to true, as does the settings item.
                   return false;
               }
	       
	       return true;
	} 
	/**
	 * Returns "Version: " plus the package's version name, or an empty string if the package
	 * lookup fails.
	 */
	public String getAppVersion()
	{
		String vers = "";
		try {
		      vers = "Version: "+this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		      e.printStackTrace();
		}
		return vers;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_UPLOAD_PROGRESS: 
	        progressBar = new ProgressDialog(this);
	        progressBar.setMessage(getResources().getString(R.string.uploading_file));
	        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressBar.setCancelable(true);
	        progressBar.show();
	        return progressBar;
	    default:
	        return null;
	    }
	}
	
	/**
	 * Converts outputShort to little-endian-free bytes via AudioUtils, then writes a WAV header
	 * for totalAudioLenOutputByte followed by that data to the named file.
	 */
	private void SaveTrack(String file_name) throws IOException
	{
		String filenameOut = getFilename(file_name);
		dataOutput = new byte[totalAudioLenOutputByte];
		FileOutputStream out = new FileOutputStream(filenameOut);
		AudioUtilsObj.ShortToByte(dataOutput,outputShort,totalAudioLenOutput);
		AudioUtilsObj.WriteWaveFileHeader(out,totalAudioLenOutputByte,sampleRate,RECORDER_BPP,numChannels);
		out.write(dataOutput);
		out.close();
	}
	
	/**
	 * Copies in 1 KB chunks until read returns 0 or less. An exception while copying leaves both
	 * streams unclosed.
	 */
	public void copy(File src, File dst) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		in = new FileInputStream(src);
		out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
		out.write(buf, 0, len);
		}
		in.close();out.close();
	}
	
	final View.OnClickListener fxButton_OnClickListener = 
	new View.OnClickListener()    
	   { 
		   public void onClick(final View v){
			   // The previous index is kept to restore it when a locked effect is refused.
			   int effectTypePrev = effectType;
			   if(FREE_VERSION)
			   {
			   if(v.getId() == R.id.btn_fx1)
				   	effectType = 0;
				    else 
				    	if(v.getId() == R.id.btn_fx2)
					     effectType = 1;
					    else
					    	 if(v.getId() == R.id.btn_fx3)
					    	     effectType = 2;
					    	 else
					    		 if(v.getId() == R.id.btn_fx4)
					    		     effectType = 3;
					    		 else
					    			 if(v.getId() == R.id.btn_fx5)
					    	             effectType = 4;
					    	         else 
					    	    		 if(v.getId() == R.id.btn_fx6)
					    	    		     effectType = 5;
					    	    		 else  
					    	    			 if(v.getId() == R.id.btn_fx7)
					    	    				 effectType = 6;
					    	    			 else
					    	    				 if(v.getId() == R.id.btn_fx8)
					    	    					 effectType = 7;
					    	    				 else
					    	    					 if(v.getId() == R.id.btn_fx9)
					    	    						 effectType = 8;
					    	    					 else 
					    	    						 if(v.getId() == R.id.btn_fx10)
					    	    							 effectType = 9;
					    	    						 else
					    	    							 if(v.getId() == R.id.btn_fx11)
					    	    								 effectType = 10;
					    	    							 else
					    	    								 if(v.getId() == R.id.btn_fx12)
					    	    									 effectType = 11;
					    	    								 else
					    	    									 if(v.getId() == R.id.btn_fx13)
					    	    										 effectType = 12;
					    	    									 else 
					    	    										 if(v.getId() == R.id.btn_fx14)
					    	    											 effectType = 13;
				     
				     
				    // Only indices below NUM_EFF_FREEVERSION are accepted and shown. A refused
				    // index restores the previous effect and offers the pro version through a
				    // store link or, without IS_GOOGLE, through a request mail.
				    if(effectType< NUM_EFF_FREEVERSION)
				    {
				    	fx_imageview.setBackgroundResource(ThemeObj[effectType].getImageIndex());
				    }
				    else
				    {
				    	effectType = effectTypePrev;
				    	AlertDialog.Builder info_ad = new AlertDialog.Builder(v.getContext());
		           	    info_ad.setTitle(R.string.about_title);
		           	    String message = getString(R.string.notAvailableEffect);
		           	    info_ad.setMessage(message);
		           	    info_ad.setIcon(R.drawable.ic_launcher);
		           	    String btn  = getString(R.string.goToPRO);
		           	    if(!IS_GOOGLE)
		           	    	btn  = getString(R.string.requestPRO);
		           	    info_ad.setPositiveButton(btn,new DialogInterface.OnClickListener() {
           			       public void onClick(DialogInterface dialog, int which) {
           			    	  if(IS_GOOGLE)
           			    	  {		
				                   Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( getResources().getString(R.string.info_url_pro) ) ); 
				        		   startActivity( browse );
           			    	  }
           			    	  else
           			    	  {
           			    		  String api = Build.VERSION.RELEASE;
                    			  String  device = Build.DEVICE;
                    			  
	           			    	  Intent i = new Intent(android.content.Intent.ACTION_SEND);
	                   			  i.putExtra(android.content.Intent.EXTRA_EMAIL,
	                   					    new String[]{getResources().getString(R.string.service_mail)});
	                   			  i.putExtra(android.content.Intent.EXTRA_SUBJECT,
	                   					    "Request PRO version!");
	                   			  i.putExtra(android.content.Intent.EXTRA_TEXT, 
	                   					    getString(R.string.app_name)+"\n"+
	                   					    getPackageName()+"\n"+
	                   					    getAppVersion()+"\n"+
	                   					    "Android version: "+api+"  "+
	                   					    "Device:"+device+"\n");
	                   					    
	                   			   i.setType("plain/text");
	                   			   startActivity(i);
           			    	  }
		                      goToPro.dismiss(); 
           			       }
           		         });
		           	    info_ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        	                  public void onClick(DialogInterface dialog, int which) {
		        	                	 goToPro.dismiss();   
	        	                	   }
		        	                });
		           	    goToPro = info_ad.create();
		           	    goToPro.show(); 
				    }
			   }
			   else
			   {
				   // The pro version accepts every button without a limit check.
				   if(v.getId() == R.id.btn_fx1)
						effectType = 0;
					    else 
					    	if(v.getId() == R.id.btn_fx2)
						     effectType = 1;
						    else
						    	 if(v.getId() == R.id.btn_fx3)
						    	     effectType = 2;
						    	 else
						    		 if(v.getId() == R.id.btn_fx4)
						    		     effectType = 3;
						    		 else
						    			 if(v.getId() == R.id.btn_fx5)
						    	             effectType = 4;
						    	         else 
						    	    		 if(v.getId() == R.id.btn_fx6)
						    	    		     effectType = 5;
						    	    		 else  
						    	    			 if(v.getId() == R.id.btn_fx7)
						    	    				 effectType = 6;
						    	    			 else
						    	    				 if(v.getId() == R.id.btn_fx8)
						    	    					 effectType = 7;
						    	    				 else
						    	    					 if(v.getId() == R.id.btn_fx9)
						    	    						 effectType = 8;
						    	    					 else 
						    	    						 if(v.getId() == R.id.btn_fx10)
						    	    							 effectType = 9;
						    	    						 else
						    	    							 if(v.getId() == R.id.btn_fx11)
						    	    								 effectType = 10;
						    	    							 else
						    	    								 if(v.getId() == R.id.btn_fx12)
						    	    									 effectType = 11;
						    	    								 else
						    	    									 if(v.getId() == R.id.btn_fx13)
						    	    										 effectType = 12;
						    	    									 else 
						    	    										 if(v.getId() == R.id.btn_fx14)
						    	    											 effectType = 13;  
						 fx_imageview.setBackgroundResource(ThemeObj[effectType].getImageIndex());
			   }
		}	 
	   };
	/**
	 * Dispatches on the toggle state passed by the Record listener.
	 */
	private void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void onPlay(boolean start)
	{
		if (start) 
		{
			try 
			{ 
				// Processing runs only if the effect, either bar position, the theme or the
				// denoiser setting differs from the last processed values. Pressing Play twice
				// with no change skips processing and replays the existing output file.
				isOutOfMemory = false;
				if(effectType != effectTypeOld
				   || 
				   posBar1 != posBar1Old
				   ||
				   posBar2 != posBar2Old
				   || 
				   themeType != themeTypeOld
				   ||
				   isDeNoise != isDeNoiseOld)
				{
				    isSomethingChanged = true;	
				    effectTypeOld = effectType;
				    themeTypeOld  = themeType;
				    posBar1Old = posBar1;
				    posBar2Old = posBar2;
				    isDeNoiseOld = isDeNoise;
				}
				else
					isSomethingChanged = false;

				if(isSomethingChanged)
					StartProcessingFbyF();
				
			    // Playback reads the output file, so processing, when it runs, must finish first.
			    startPlaying();
			} 
			catch (IOException e) 
			{
			    e.printStackTrace();
			}
		} 
		else 
		{
			stopPlaying();
		}
	}
	
	/**
	 * Returns 0 when recording starts or when starting throws, and -1 when the recorder fails to
	 * initialise. On -1 it clears mStartRecording so the Record listener restores its buttons.
	 */
	private int startRecording() 
	{
		
		sampleRate = sampleRate_new;
		// bufferSizeByte is the platform minimum for this rate. The same size later sets the frame
		// length in StartProcessingFbyF, so recording must run before processing.
		bufferSizeByte = AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = bufferSizeByte / 2;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSizeByte);
		RECORDER_BPP = 16;
			
			int i = recorder.getState();
			if (i != AudioRecord.STATE_INITIALIZED) 
			{
				Toast.makeText(getApplicationContext(), R.string.recorderBusy, Toast.LENGTH_LONG).show();
				recorder.release();
				recorder = null;
				mStartRecording = false;
				i = -1;
			}
			else 
			{	
			    try
			    {
				  recorder.startRecording();
				  // The thread raises its own priority and writes until stopRecording clears
				  // isRecording.
				  recordingThread = new Thread(new Runnable() {
								public void run() {
	
										isRecording = true;
										android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
										writeAudioDataToFile();
								}
						}, "AudioRecorder Thread");
						recordingThread.start();
						i = 0;
						if(first_time)
			    		first_time=false;
			    }
			    catch(IllegalStateException e1)
			    {
			    	i = 0;
				
			    	Toast.makeText(getApplicationContext(), R.string.sampleRateNotAvailable, Toast.LENGTH_LONG).show();
			    	recordingThread = null;
					recorder.release();
			    }
			}
		return i;
	}
	
	private void StartProcessingFbyF() throws IOException {
		
		// Reads the raw recording in frames of bufferSizeByte and runs each frame through the
		// selected theme. The header is written before the data, so its length must be known up
		// front.
		String filenameIn = getTempFilename();
		String filenameOut = getFilename(OUTPUT_FILE_NAME);
		FileInputStream in = new FileInputStream(filenameIn);
		FileOutputStream out = new FileOutputStream(filenameOut);
		totalAudioLenByte = (int)in.getChannel().size();
		totalAudioLen = totalAudioLenByte / 2;
				
		// Whole frames only: 10000 bytes with 1280-byte frames gives 7 frames, and the last 1040
		// bytes are not processed.
		int frameToProcess=(int)((float)totalAudioLenByte/(float)bufferSizeByte);
		data = new byte[bufferSizeByte];
		dataOutput = new byte[2*bufferSizeByte];
		inputFloat = new float[bufferSize]; 
		outputShort = new short[2*bufferSize];
		tmpfloat = new float[2*bufferSize];
		outputFloat = new float[2*bufferSize];
		
		// Init prepares the chosen theme at the recording's rate before any frame is processed.
		ThemeObj[effectType].Init(cntx,sampleRate);
		
		// This equals bufferSizeByte, so each frame writes as many bytes as it read. For 7 frames
		// of 1280 bytes, the header records 8960 data bytes.
		int bufferSizeOutputByte = 2*bufferSize;
		totalAudioLenOutputByte = frameToProcess*bufferSizeOutputByte;
		totalAudioLenOutput /= 2;

		AudioUtilsObj.WriteWaveFileHeader(out, totalAudioLenOutputByte, sampleRate, RECORDER_BPP, numChannels);
		

		for(int k=0;k<frameToProcess;k++)
		{
			in.read(data, 0, bufferSizeByte);
			AudioUtilsObj.ByteToFloat(data,inputFloat,bufferSize);
			// The output arrays hold twice bufferSize, but only the first bufferSize samples are
			// converted and written per frame.
			ThemeObj[effectType].ProcessFbF(inputFloat, outputFloat, bufferSize, sampleRate, volumeTheme);
			
			
			AudioUtilsObj.FloatToByte(dataOutput, outputFloat, bufferSizeOutputByte/2);
			out.write(dataOutput,0,bufferSizeOutputByte);
		}
		
		in.close();
		out.close();
	}
	
	// Run on the UI thread when Play cannot go on: flips mStartPlaying back, turns the
	// speakerphone off and restores the buttons.
	private final Runnable cancelPlaying = new Runnable(){
		@Override
		public void run(){
			mStartPlaying = !mStartPlaying;
			audioManager.setSpeakerphoneOn(false);
			stopPlaying();
		}
	};

	/**
	 * Plays the processed WAV with a fresh MediaPlayer. On completion it releases the player and
	 * flips mStartPlaying, so the next click starts again.
	 */
	private void startPlaying() throws IOException
	{

		mPlayer = new MediaPlayer();

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer mp) { 
	        	stopPlaying();
	        	mStartPlaying = !mStartPlaying;
	        }});
		
		try {
		        mPlayer.setDataSource(getFilename(OUTPUT_FILE_NAME));
		        mPlayer.prepare();
		        // A null outputShort means nothing was processed in this instance. The player is
		        // then released instead of started.
		        if ( outputShort != null)
		        {
		        	mPlayer.start();
		        } 
		        else
		        	stopPlaying();
		} 
		catch(IOException e1)
		{
			// Preparing or opening the file failed, so the toggle and buttons are reset on the UI
			// thread.
			runOnUiThread(cancelPlaying);
		} 
			
	}
			  
	private void stopPlaying() 
	{

		// Safe to call more than once, since the player is released only while it is set.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		
		
		// The Play button's look is restored and the other buttons re-enabled, whichever path
		// stopped playback.
		mPlayButton.setBackgroundResource(R.drawable.btn_custom_normal);
		mPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.play_off));
		mRecordButton.setEnabled(true);
		butt_parrot.setEnabled(true);
		butt_realTime.setEnabled(true);
		butt_pref.setEnabled(true);
		butt_share.setEnabled(true);
			
		}
	
	/**
	 * Creates the recorder folder if needed and returns its path plus the name and ".wav". For
	 * example, ".output" becomes ".../ZooVoiceChanger/.output.wav".
	 */
	private String getFilename(String file_name) 
	{
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
	
		if (!file.exists()) {
			file.mkdirs();
		}
	
		return (file.getAbsolutePath() + "/" + file_name+".wav");
	}

	/**
	 * Returns the temp raw path inside the recorder folder and creates the folder if it is
	 * missing.
	 */
	private String getTempFilename() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE);
		
		if (tempFile.exists())
			tempFile.delete();
		return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
	}

	/**
	 * Runs on the recording thread. It writes each mic buffer to the temp file and reports its
	 * peak level to the vumeter. If the file cannot be opened, os stays null and the thread ends
	 * without recording.
	 */
	private void writeAudioDataToFile() {
		byte data[] = new byte[bufferSizeByte];
		short tmpShort[] = new short[bufferSize];
		String filename = getTempFilename();
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			Log.w("PASSATO", "PASSATO");
			e.printStackTrace();
		}
		int read = 0;
		int maxValue = 0;
		if (null != os) {
			while (isRecording) {
				// stopRecording sets recorder to null, and this check on one read of the field
				// keeps the loop from calling read on null during its final pass.
				AudioRecord rec = recorder;
				if (rec != null) {
					read = rec.read(data, 0, bufferSizeByte);
				}
				try {
					AudioUtilsObj.ByteToShort(data, tmpShort, bufferSize);
					maxValue = DSPUtilsObj.getMaxValue(tmpShort);
					// Maps the buffer peak onto the six vumeter images. A peak of 16384 gives
					// 2.997, which becomes index 2. Any peak below 32800 stays at index 5 or
					// below, so the images lookup in vumeterHandler stays in range.
					maxValue = (int) ((maxValue/32800.0f)*6.0f);
					Message msgObj = vumeterHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("message", maxValue);
					msgObj.setData(b);
					vumeterHandler.sendMessage(msgObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Each pass writes the whole buffer unless the read reported an invalid operation,
				// so the file grows by bufferSizeByte per buffer.
				if (AudioRecord.ERROR_INVALID_OPERATION != read) {					
					try {
						os.write(data);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				// The stream is closed once isRecording turns false, which completes the temp file
				// that Play processes.
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void stopRecording() 
	{
		if (null != recorder) {
			// The flag is cleared before stopping the recorder so the write loop ends. Nulling
			// recorder makes that loop skip any read in its last pass.
			isRecording = false;

			recordingThread = null;
			recorder.stop();
			recorder.release();

			recorder = null;
		}
	}
	
/**
 * Writes the run state, free flag, last effect and level, then reads the store back so the static
 * fields match what was saved.
 */
public void savePreferencesData()
{
	
	SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Activity.MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();

	editor.putBoolean(FIRST_TIME_EVER, first_time_ever);
	editor.putBoolean(FREE_VERSION_TAG, FREE_VERSION);
	editor.putInt(LAST_VOICE_EFF,effectType);
	editor.putInt(LEVEL_ACTUAL,level);
	editor.commit();
	
	
	updatePreferencesData();
		
}

private void updatePreferencesData()
{
	// Loads the run flag, level, free flag and theme index. The current theme is moved to
	// themeTypeOld first, so a changed theme index makes onPlay process again.
	SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Activity.MODE_PRIVATE);
	first_time_ever = prefs.getBoolean(FIRST_TIME_EVER, true);
	level = prefs.getInt(LEVEL_ACTUAL, 0);
	FREE_VERSION =prefs.getBoolean(FREE_VERSION_TAG, true);
	
	themeTypeOld = themeType;
	themeType = prefs.getInt(THEME_INDEX, 0);
	
	if(level==1)
		NUM_EFF_FREEVERSION = NUM_EFF_BASE+2;
	else
	   if(level==2)
		   NUM_EFF_FREEVERSION = NUM_EFF_BASE+4;
	   else
		   if(level==3)
			   NUM_EFF_FREEVERSION = NUM_EFF_BASE+6; 
}
      
private void updateUserSettings()
{
	String def_sample_rate="";
	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	
	if(sampleRate_ls.isEmpty())
		def_sample_rate=DEFAULT_SAMPLE_RATE;
	else
		def_sample_rate = sampleRate_ls.get(0).toString();
	
	// The rate is stored as a string under "sample_rates" and parsed here; a non-numeric value
	// would throw NumberFormatException. The previous denoiser value is kept so onPlay can detect
	// a change.
	sampleRate_new = Integer.valueOf(sharedPrefs.getString("sample_rates",def_sample_rate));
	isDeNoiseOld = isDeNoise;
	isDeNoise = sharedPrefs.getBoolean("enable_denoiser", true);
	
	updatePreferencesData();
}

/**
 * Releases every audio object that is set, stopping each one only if it initialised. It then
 * resets the audio mode and switches the speakerphone off. An exception skips the remaining steps
 * and is ignored.
 */
private void closeAudioManager()
{
    try {
    	
    	if(null != recorder) 
    	{
    		if(recorder.getState() == AudioRecord.STATE_INITIALIZED)
    			recorder.stop();
    		recorder.release();
    		recorder = null;
    	}
    	
    	if(null != Rthread)
    	{
    		// The interrupt only signals the thread. The loops end by polling their flags, which
    		// callers clear before calling this method.
    		Rthread.interrupt();
    		Rthread = null;
    	}
    	
    	if(null != audioRecordRT) {
    		if(audioRecordRT.getState() == AudioRecord.STATE_INITIALIZED)
    			audioRecordRT.stop();
    		audioRecordRT.release();
    		audioRecordRT = null;
    	}
    	if(null != audioTrackRT) {
    		if(audioTrackRT.getState() == AudioTrack.STATE_INITIALIZED)
    			audioTrackRT.stop();
    		audioTrackRT.release();
    		audioTrackRT = null;
    	}
    	
    	if(mPlayer != null && mPlayer.isPlaying())
    		mPlayer.stop();
    	
    	if(null != audioManager)
    	{
    		audioManager.setMode(AudioManager.MODE_NORMAL); 
    		audioManager.setSpeakerphoneOn(false);
    	}
    }
    catch(Exception e)
    {
    }
}
/**
 * Tries a mono 16-bit recorder at each candidate rate and appends every rate that initialises to
 * sampleRate_ls. It returns -1 as soon as one rate fails to initialise, and 0 after all of them
 * succeed.
 */
public int findSampleRatesArray()
{
    for (int rate : mSampleRates) {
        for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
            for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO }) {
            	stopRecording();
                try {
                    int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
                        int i = recorder.getState();
                        if(i != AudioRecord.STATE_INITIALIZED)
                          return -1;
                        sampleRate_ls.add(rate);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    return 0;
} 
}
