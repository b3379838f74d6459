/*
 * Mixes a looping background sound into the user's audio one frame at a time. The sound is loaded
 * from a raw resource as 16-bit samples. Init or InitRT must run first: they reset the level and
 * talk-detection state and fill themeShortTmp and DSPUtilsObj, which every later call reads, and
 * InitRT puts silence before the sound. Per frame, ProcessFbF or ProcessParrot copies the next
 * theme slice, upsampled by 2 or 4 for 16000 or 32000 Hz, and sets how much of it reaches
 * outputFloat. In parrot mode AnalyzeParrot updates isParrotSpeaking and status, which
 * ProcessParrot then reads. The field cnt is shared by both modes: a gain in ProcessFbF and a
 * frame count in AnalyzeParrot.
 */
package com.melvanix.zoovoicechanger;

import android.content.Context;

import com.melvanix.dsp.AudioUtils;
import com.melvanix.dsp.DSPUtils;

import java.io.IOException;
import java.io.InputStream;

public class Theme {

	protected	String	name				=	"";		//theme audio name
	protected	int	rawIndex					=	0;		//theme audio 
	protected	int	imageIndex					=	0;		//theme image 			
	protected	int	sampleRate					=	0;		//sample rate 
	/**
	 * The read start for each frame is counter times the number of samples loaded per frame, taken
	 * modulo the sample count.
	 */
	protected	int	counter						=	0;		//counter for reading NO changer progressively

	//create instance of the class AudioUtils
	AudioUtils 	AudioUtilsObj				=	null;
	//create instance of the class DSPUtils
	DSPUtils	DSPUtilsObj					=	null;
	protected	Context			context		=	null; 	//Application context 	
	
	protected	InputStream		fileStream	=	null;
	protected	byte[]			dataThemeTmp	=	null;
	protected	byte[]			dataThemeTmp1	=	null;
	protected	byte[]			dataThemeTmp2	=	null;
	protected	short[]			themeShortTmp	=	null;

	//declare variables to hold short sample data and converted float sample data
	protected	float[] 		themeInFloat	=	null;
	protected	float[] 		themeOutFloat	=	null;
	
	protected	float[] 		inputFloatWLen		=	null;
	protected	float[] 		outputFloatWLen	=	null;
	
	/**
	 * Theme length in bytes, including the leading silence after InitRT; half of it is the number
	 * of entries in themeShortTmp.
	 */
	protected	int				themeAudioLen	=	0;
	protected	int				themeAudioLenTmp= 	0;
	protected	int				themeAudioLenMax= 	0;
	/**
	 * N is the upsampling factor for the current rate (1, 2 or 4); M stays 1, so each frame loads
	 * ceil(framesize / N) theme samples.
	 */
	protected	int				N				=	0;
	protected	int				M				=	0;
	protected	int				wLen			=	0;
	protected	int				threshold		=	0;
	protected	int				thresholdParrot	=	0;
	protected	int				nFrame			=	0;
	protected	int				residualSample	=	0;
	protected	float			cnt				=	0;
	protected	float			cntOld			=	0;
	protected	float			cntInc			=	0;
	protected	float			cntGain			=	0;
	protected	int				energy			=	0;
	protected	boolean			isParrotSpeaking=	false;
	protected	boolean			isUserSpeaking	=	false;
	protected	int				cntMinParrot	=	0;
	protected	int				status			=	0;
	
	public Theme(String name, int rawIndex, int sampleRate, int imageIndex) {
		
		//audio name
		this.name		=	name;			
		this.rawIndex	=	rawIndex;
		this.sampleRate	=	sampleRate;		
		this.imageIndex	=	imageIndex;
		this.wLen		=	(int) (0.1f*sampleRate);		//100 ms wframe
		this.threshold	=	0x0CCC;
		this.thresholdParrot	=	0x0CCC;
		this.residualSample	=	0;
		this.cnt		=	0.0f;
		this.cntOld		=	0.0f;
		this.cntInc		=	0.0f;
		this.cntGain	=	0.0f;
		this.cntMinParrot	=	0;
		this.nFrame		=	0;
		this.energy		=	0;	
		this.status		=	0;

		this.isParrotSpeaking	=	false;
		this.isUserSpeaking		=	false;
		
	}
	
	/**
	 * Reads the whole raw resource in one call and converts it to 16-bit samples. It also sets the
	 * parrot threshold and a gain step of 0.2 that the constructor leaves at a different value or
	 * zero.
	 */
	public void Init(Context context, int sampleRate) throws IOException {

		//instatiate the class AudioUtils
		AudioUtilsObj	= 	new AudioUtils();
		
		//instatiate the class DSPUtils
		DSPUtilsObj = new DSPUtils();
		
		//Application context
		this.context	= 	context;
		
		//initialize the sample rate
		this.sampleRate		=	sampleRate;
		
		//initialize the fileStream		
		this.fileStream	=	context.getResources().openRawResource(rawIndex);

		
		// available() sizes both buffers, and the sample array gets half as many entries as there
		// are bytes.
		this.themeAudioLenTmp	=	this.fileStream.available();		
		counter				=	0;
				
		this.wLen			=	(int) (0.1f*sampleRate);		//100 ms wframe
		this.threshold		=	0x0CCC;
		this.thresholdParrot=	0x0666;
		this.residualSample	=	0;
		this.cnt			=	0.0f;
		this.cntOld			=	0.0f;
		this.cntGain		=	0.0f;
		
		this.cntMinParrot	=	0;
		this.nFrame			=	0;
		this.energy			=	0;
		this.cntInc			=	.2f;
		this.status			=	0;
		this.isParrotSpeaking	=	false;
		this.isUserSpeaking		=	false;
		
		
		this.dataThemeTmp	=	new byte[this.themeAudioLenTmp];
		this.themeShortTmp	=	new short[this.themeAudioLenTmp / 2];

		//store data from RAW into byte array
		this.fileStream.read(dataThemeTmp);
		this.fileStream.close();
		
		//convert byte array into short array and store the result
		AudioUtilsObj.ByteToShort(dataThemeTmp, themeShortTmp, themeAudioLenTmp / 2);
		// Only the short samples are kept once converted.
		dataThemeTmp	=	null;
		
		
	}

	/**
	 * Same as Init, except that tLatency zero bytes are placed ahead of the resource bytes, so
	 * playback begins after a stretch of silence. cntMinParrot is not reset here.
	 */
	public void InitRT(Context context, int sampleRate) throws IOException {

		int tSec = 1;						 // Time (in second) for preserving the latency
		int tLatency	=	tSec*sampleRate;
		
		
		//instatiate the class AudioUtils
		AudioUtilsObj	= 	new AudioUtils();
		
		//instatiate the class DSPUtils
		DSPUtilsObj = new DSPUtils();
		
		//Application context
		this.context	= 	context;
		
		//initialize the sample rate
		this.sampleRate		=	sampleRate;
		
		//initialize the fileStream		
		this.fileStream	=	context.getResources().openRawResource(rawIndex);

		
		this.themeAudioLenTmp	=	this.fileStream.available()+tLatency;		
		counter				=	0;
				
		this.wLen			=	(int) (0.1f*sampleRate);		//100 ms wframe
		this.threshold		=	0x0CCC;
		this.thresholdParrot=	0x0666;
		this.residualSample	=	0;
		this.cnt			=	0.0f;
		this.cntOld			=	0.0f;
		this.cntGain		=	0.0f;
		
		this.nFrame			=	0;
		this.energy			=	0;
		this.cntInc			=	.2f;
		this.status			=	0;
		
		this.isParrotSpeaking	=	false;
		this.isUserSpeaking		=	false;
		
		
		this.dataThemeTmp1	=	new byte[this.themeAudioLenTmp];
		this.dataThemeTmp2	=	new byte[this.themeAudioLenTmp];
		
		this.themeShortTmp	=	new short[this.themeAudioLenTmp / 2];

		//store data from RAW into byte array
		this.fileStream.read(dataThemeTmp1);
		this.fileStream.close();
		
		int cnt;
		
		
		for (cnt=0; cnt<tLatency; cnt++) {
			dataThemeTmp2[cnt]	=	0;
		}

		// Copies the resource bytes after the silence; the bound subtracts tLatency because
		// themeAudioLenTmp already includes it.
		for (cnt=0; cnt<themeAudioLenTmp - tLatency; cnt++) {
			
			dataThemeTmp2[cnt + tLatency]	=	dataThemeTmp1[cnt];
		}
		
		
		//convert byte array into short array and store the result
		AudioUtilsObj.ByteToShort(dataThemeTmp2, themeShortTmp, themeAudioLenTmp / 2);
		dataThemeTmp1	=	null;
		dataThemeTmp2	=	null;
		
		
		
	}	
	/**
	 * Writes framesize samples of theme audio into outputFloat, with the level set by the input in
	 * 100 ms windows. A window whose peak exceeds threshold raises the gain cnt by cntInc, and a
	 * quiet window lowers it; the gain is clamped to 0..1. The gain then ramps linearly from the
	 * previous value across the window. With cntInc 0.2, five loud windows in a row take the gain
	 * from 0 to 1.
	 */
	public void ProcessFbF(float[] inputFloat, float[] outputFloat, final int framesize, final int sampleRate, final float volumeTheme) {
		
		int cnt, cnt1;
		
		// New buffers are allocated on every call and released at the end, with spare slots beyond
		// framesize.
		themeInFloat		=	new float[framesize + 1  + 10];
		themeOutFloat		=	new float[framesize + 1 + 10];

		
		//Frequency Converting Process if sample rates are not same one
		//=====================================================
		if (sampleRate == 8000) {					//				
			N				=	1;						
			M				=	1;

			// With N = M = 1 the theme is copied unchanged, framesize samples per frame.
			int	frameSizeLoad	=	(int) Math.ceil((float)(M * framesize) / N);
			for(cnt = 0; cnt < frameSizeLoad; cnt++) {

				// The modulo wraps a read that runs past the end back to the start of the theme.
				themeInFloat[cnt]	=	themeShortTmp[(counter * frameSizeLoad + cnt) % (themeAudioLenTmp / 2)];
			}
			counter++;
			
			//reset counter if it exceeds file size
			if (counter * frameSizeLoad > themeAudioLenTmp / 2) {				
				// For example, with 10000 samples and 512 per frame, counter reaches 20, 20 × 512
				// = 10240 exceeds 10000, and counter restarts at 0.
				counter = 0;
			}
			
			for (cnt = 0; cnt < framesize; cnt++) {
				themeOutFloat[cnt]	=	themeInFloat[cnt];
			}

		}
		else if (sampleRate == 16000) {				//				
			N				=	2;						
			M				=	1;
			int	frameSizeLoad	=	(int) Math.ceil((float)(M * framesize) / N);

			// One sample past frameSizeLoad is loaded before UpSample2 runs; for framesize 1024
			// that is 513 samples.
			for (cnt = 0; cnt < frameSizeLoad + 1; cnt++) {

				themeInFloat[cnt]	=	themeShortTmp[(counter * frameSizeLoad + cnt)  % (themeAudioLenTmp / 2)];
			}
			counter++;
			if (counter * frameSizeLoad > themeAudioLenTmp / 2) {
				counter = 0;
			}
			DSPUtilsObj.UpSample2(themeInFloat, themeOutFloat, frameSizeLoad);

		} 
		else if (sampleRate == 32000) {
			N				=	4;						
			M				=	1;

			int	frameSizeLoad	=	(int) Math.ceil((float)(M * framesize) / N);

			for (cnt = 0; cnt < (frameSizeLoad + 1);cnt++) {

				themeInFloat[cnt]	=	themeShortTmp[(counter * frameSizeLoad + cnt)  % (themeAudioLenTmp / 2)];


			}

			counter++;

			if ((counter * frameSizeLoad) > themeAudioLenTmp / 2) {
				counter = 0;
			}



			DSPUtilsObj.UpSample4(themeInFloat, themeOutFloat, frameSizeLoad);
			

		}
		//=====================================================
		
		//Local Variation Estimation
		//=====================================================
		this.nFrame			=	(int) (1.0f*framesize/wLen);
		// Example at 16000 Hz: wLen is 1600, so a 4000-sample frame gives nFrame 2 with 800
		// residual samples.
		this.residualSample	=	framesize - nFrame*wLen;
		
		for (cnt = 0; cnt < nFrame; cnt++) {
			this.energy	=	0;
			for (cnt1 = 0; cnt1 < wLen; cnt1++) {
				// The window's energy is its peak absolute sample, truncated to int.
				if (Math.abs(inputFloat[cnt*wLen + cnt1]) > this.energy) {
					this.energy	=	(int) Math.abs(inputFloat[cnt*wLen + cnt1]);
				}
			}
			this.cntOld	=	this.cnt;			
			if (this.energy > this.threshold) {
				this.cnt	=	this.cnt + this.cntInc;
			} else {
				this.cnt	=	this.cnt - this.cntInc;
			}
			if (this.cnt > 1.0f) {
				this.cnt	=	1.0f;
			} else if (this.cnt < 0.0f) {
				this.cnt	=	0.0f;
			}
			for (cnt1 = 0; cnt1 < wLen; cnt1++) {
				// Example: with cntOld 0.4 and cnt 0.6, the sample halfway through the window is
				// scaled by 0.5.
				this.cntGain	=	this.cnt*((float)cnt1/(float)wLen) + this.cntOld*(1.0f - ((float)cnt1/(float)wLen));
				outputFloat[cnt*wLen + cnt1]	=	this.cntGain*themeOutFloat[cnt*wLen + cnt1];
			}					
		}

		this.energy	=	0;
		// The leftover samples are handled as one short window. If there are none, energy stays 0
		// and cnt still steps down once.
		for (cnt1=0; cnt1<this.residualSample; cnt1++) {
			if (Math.abs(inputFloat[this.nFrame*this.wLen + cnt1]) > this.energy) {
				this.energy	=	(int) Math.abs(inputFloat[this.nFrame*this.wLen + cnt1]);
			}
		}

		this.cntOld	=	this.cnt;

		if (this.energy > this.threshold) {
			this.cnt	=	this.cnt + this.cntInc;
		} else {
			this.cnt	=	this.cnt - this.cntInc;
		}

		if (this.cnt > 1.0f) {
			this.cnt	=	1.0f;
		} else if (this.cnt < 0.0f) {
			this.cnt	=	0.0f;
		}


		for (cnt=0; cnt<this.residualSample; cnt++) {
			cntGain	=	this.cnt*((float)cnt/(float)this.residualSample) + this.cntOld*(1.0f - ((float)cnt/(float)this.residualSample));
			outputFloat[this.nFrame*this.wLen + cnt]	=	cntGain*themeOutFloat[this.nFrame*this.wLen + cnt];

		}		
		
		
		//=====================================================
				
		themeInFloat		=	null;
		themeOutFloat	=	null;
		
		
	}

	/**
	 * Per-frame talk detector for parrot mode, with status 0 for idle, 1 for user talking and 2
	 * for playing back. While idle, each frame whose peak passes thresholdParrot adds 1 to cnt;
	 * once cnt exceeds cntMinParrot the user counts as speaking. Quiet frames before that point
	 * leave cnt unchanged, so loud frames add up across gaps. The first quiet frame after speaking
	 * starts playback for cnt frames, and later calls count it down to zero.
	 */
	public void AnalyzeParrot(float[] inputFloat, float[] outputFloat, final int framesize, final int sampleRate, final float volumeTheme) {

		// About 1.5 seconds of frames: 1.5 × 8000 / 800 = 15 at 8000 Hz with 800-sample frames.
		this.cntMinParrot	=	(int) (1.5f*sampleRate/framesize);
		
		if (this.isParrotSpeaking) {
			this.cnt	=	this.cnt - 1;
			if (this.cnt <= 0) {
				this.isParrotSpeaking	=	false;
				this.cnt		=	0.0f;
				this.status		=	0;
			}
		} else {
			
			this.energy	=	0;
			for (int cnt=0; cnt<framesize; cnt++) {
				if (Math.abs(inputFloat[cnt]) > this.energy) {
					this.energy	=	(int) Math.abs(inputFloat[cnt]);
				}
			}
			
			if (this.energy > this.thresholdParrot) {
				
				this.cnt	=	this.cnt + 1;
				if (this.cnt > this.cntMinParrot) {			
				
					this.isUserSpeaking	=	true;
					this.status			=	1;
				}					
				
			} else {				
				
				if (this.isUserSpeaking) {
					this.isParrotSpeaking	=	true;
					this.status			=	2;
					
					// playback length is kept between 3 and 7 seconds worth of frames
					int cntExtension	=	sampleRate*3/framesize;
					
					// At 8000 Hz with 800-sample frames, the playback length is held between 30
					// and 70 frames.
					if (this.cnt < cntExtension) {
						this.cnt	=	cntExtension;
					}
					cntExtension	=	sampleRate*7/framesize;					
					if (this.cnt > cntExtension) {
						this.cnt	=	cntExtension;
					}
				}				
				this.isUserSpeaking	=	false;
				
			}
						
		}	
		

		
	}
	
	/**
	 * Loads the next theme slice exactly as ProcessFbF does, so the theme keeps advancing even in
	 * frames that output silence. It copies the slice to outputFloat only while isParrotSpeaking
	 * is set, and writes zeros otherwise.
	 */
	public void ProcessParrot(float[] inputFloat, float[] outputFloat, final int framesize, final int sampleRate, final float volumeTheme) {

		int cnt;
		
		themeInFloat		=	new float[framesize + 1  + 10];		

		themeOutFloat		=	new float[framesize + 1 + 10];

		//Frequency Converting Process if sample rates are not same one
		//=====================================================
		if (sampleRate == 8000) {					//				
			N				=	1;						
			M				=	1;

			int	frameSizeLoad	=	(int) Math.ceil((float)(M * framesize) / N);
			for(cnt = 0; cnt < frameSizeLoad; cnt++) {

				themeInFloat[cnt]	=	themeShortTmp[(counter * frameSizeLoad + cnt) % (themeAudioLenTmp / 2)];
			}
			counter++;
			
			//reset counter if it exceeds file size
			if (counter * frameSizeLoad > themeAudioLenTmp / 2) {				
				counter = 0;
			}
			
			for (cnt = 0; cnt < framesize; cnt++) {
				themeOutFloat[cnt]	=	themeInFloat[cnt];
			}

		}
		else if (sampleRate == 16000) {					//				
			N				=	2;						
			M				=	1;
			int	frameSizeLoad	=	(int) Math.ceil((float)(M * framesize) / N);

			for (cnt = 0; cnt < frameSizeLoad + 1; cnt++) {

				themeInFloat[cnt]	=	themeShortTmp[(counter * frameSizeLoad + cnt)  % (themeAudioLenTmp / 2)];
			}
			counter++;
			if (counter * frameSizeLoad > themeAudioLenTmp / 2) {
				counter = 0;
			}
			DSPUtilsObj.UpSample2(themeInFloat, themeOutFloat, frameSizeLoad);

		} 
		else if (sampleRate == 32000) {
			N				=	4;						
			M				=	1;

			int	frameSizeLoad	=	(int) Math.ceil((float)(M * framesize) / N);

			for (cnt = 0; cnt < (frameSizeLoad + 1);cnt++) {

				themeInFloat[cnt]	=	themeShortTmp[(counter * frameSizeLoad + cnt)  % (themeAudioLenTmp / 2)];


			}

			counter++;

			if ((counter * frameSizeLoad) > themeAudioLenTmp / 2) {
				counter = 0;
			}



			DSPUtilsObj.UpSample4(themeInFloat, themeOutFloat, frameSizeLoad);
			

		}
		//=====================================================
		


		if (isParrotSpeaking) {
			
			// When the countdown stands at exactly 1, in the last frame before playback stops, the
			// theme fades linearly. For example, with framesize 800, sample 400 is scaled by 400 /
			// 800 = 0.5.
			if (this.cnt == 1.0f) {			
				for (cnt=0; cnt<framesize; cnt++) {
					outputFloat[cnt]	=	themeOutFloat[cnt]*(framesize - cnt)/framesize;
				}				
			} else {
				for (cnt=0; cnt<framesize; cnt++) {
					outputFloat[cnt]	=	themeOutFloat[cnt];
				}				
			}
		


		} else {
			for (cnt=0; cnt<framesize; cnt++) {
				outputFloat[cnt]	=	0.0f;
			}			
		}
		
		
		themeInFloat	=	null;
		themeOutFloat	=	null;
		
	}
	
	
	public int getImageIndex() {		
		
		return imageIndex;
	}	
	
	/**
	 * Returns 0, 1 or 2, as last set by AnalyzeParrot or by the constructor and Init methods.
	 */
	public int getStatus() {
		return this.status;
	}
	
}
