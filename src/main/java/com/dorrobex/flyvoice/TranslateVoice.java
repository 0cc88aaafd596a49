/*
 * Recognizes speech in an audio file by writing its bytes into a speech recognizer and reports the
 * joined result text, or an error message, through OnTranslateListener. The listener is read while
 * run executes, so it must be set before the thread starts, as FlyVoice does. run returns once the
 * whole file is written. Results arrive later through the recognizer callbacks, which destroy the
 * recognizer after the last result or an error.
 */
package com.dorrobex.flyvoice;

import android.content.Context;
import android.os.Bundle;

import com.dorrobex.flyvoice.voiceToText.RecognizeSetting;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.io.InputStream;

public class TranslateVoice implements Runnable{
	
	private Context mContext;
	private String audioPath;
	private OnTranslateListener onTranslateListener;
	
	public TranslateVoice(Context context,String path){
		this.mContext = context;
		this.audioPath = path;
	}
	
	@Override
	public void run() {
		SpeechUtility.createUtility(mContext, SpeechConstant.APPID + "=" + "YOUR_APP_ID");
		final SpeechRecognizer mAsr = SpeechRecognizer.createRecognizer(mContext, null);
		
		// The no-argument RecognizeSetting is used, so these values are its defaults rather than
		// script parameters.
		RecognizeSetting s = new RecognizeSetting();
		mAsr.setParameter(SpeechConstant.VAD_BOS, String.valueOf(s.vadbos));
		mAsr.setParameter(SpeechConstant.VAD_EOS,String.valueOf(s.vadeos));
		mAsr.setParameter(SpeechConstant.SAMPLE_RATE, String.valueOf(s.rate));
		mAsr.setParameter(SpeechConstant.ASR_PTT, String.valueOf(s.asrptt));
		mAsr.setParameter(SpeechConstant.AUDIO_SOURCE,"-1");
		// Results come back as plain strings and are appended unparsed, unlike the JSON parsing in
		// FlyVoice.parseResult.
		mAsr.setParameter(SpeechConstant.RESULT_TYPE,"plain");
		final StringBuilder builder = new StringBuilder();
		RecognizerListener listener = new RecognizerListener() {
			
			@Override
			public void onVolumeChanged(int volume, byte[] data) {
			}
			
			@Override
			public void onResult(RecognizerResult result, boolean isLast) {
				String text = result.getResultString();
				builder.append(text);
				// Earlier results are only accumulated; the listener hears once, with the full
				// text.
				if(isLast && onTranslateListener != null){
					onTranslateListener.onResult(builder.toString());
				}
				if(isLast){
					mAsr.destroy();
				}
			}
			
			@Override
			public void onEndOfSpeech() {
			}
			
			@Override
			public void onError(SpeechError error) {
				mAsr.destroy();
				if(onTranslateListener != null){
					onTranslateListener.onError(error.getErrorDescription());
				}
			}
			
			@Override
			public void onBeginOfSpeech() {
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}
		};
		// Listening has to start before audio is written with writeAudio.
		mAsr.startListening(listener);
		
		InputStream inputStream = null;
		byte[] buffer = new byte[64 * 1024];
		try {
			inputStream = UZUtility.guessInputStream(audioPath);
			// An empty stream is reported as an error and recognition is cancelled without writing
			// any audio.
			if (inputStream.available() == 0) {
				if(onTranslateListener != null){
					onTranslateListener.onError("no audio avaible!");
				}
				mAsr.cancel();
			} else {
				// feed the audio until the end of the stream; a read may fill less than the buffer
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					mAsr.writeAudio(buffer, 0, length);	
				}
				// Marks the end of the written audio so the recognizer can deliver its final
				// result.
				mAsr.stopListening();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure opening or reading the file cancels recognition and forwards the
			// exception message, which can be null.
			mAsr.cancel();
			if(onTranslateListener != null){
				onTranslateListener.onError(e.getMessage());
			}
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void setOnTranslateListener(OnTranslateListener listener){
		this.onTranslateListener = listener;
	}
	
	public interface OnTranslateListener{
		public void onError(String error);
		public void onResult(String text);
	}

}
