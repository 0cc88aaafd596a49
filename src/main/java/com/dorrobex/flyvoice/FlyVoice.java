/*
 * Exposes speech features to the web view's scripts through its jsmethod_ entry points. The speech
 * synthesis calls are forwarded to SpeechService. translateVoice decodes a local audio file to PCM
 * in the cache directory. It then hands that file to a TranslateVoice run on a new thread and
 * reports the text or error through callbackSuccess or callbackFailed. voiceToText listens live
 * and shows a centred overlay whose circle grows with input volume. It joins partial results and
 * replies once with the full text. The fields mAsr, rootView and mEffectView hold the latest
 * voiceToText session and are replaced on each call.
 */
package com.dorrobex.flyvoice;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrobex.flyvoice.pcmConvertor.MCDecoderAudio;
import com.dorrobex.flyvoice.voiceToText.EffectViewSetting;
import com.dorrobex.flyvoice.voiceToText.RecognizeSetting;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import galnovex.ai.xiaoyoulibrary.speech.JsonParser;
import galnovex.ai.xiaoyoulibrary.speech.SpeechService;

public class FlyVoice extends UZModule {

	/**
	 * Appended to the cache directory path as a string, so the leading slash yields
	 * cacheDir/temp/out.pcm.
	 */
	private final static String TMP_FILE = "/temp/out.pcm";
	/**
	 * Recognizer of the most recent voiceToText call; each call overwrites it with a new one.
	 */
	private SpeechRecognizer mAsr;

	private String speechKey = "YOUR_APP_ID";
	private VolumeEffectView mEffectView;
	/**
	 * Overlay holding the volume circle and microphone icon; kept so the next voiceToText call can
	 * remove it from the window.
	 */
	RelativeLayout rootView;

	public FlyVoice(UZWebView webView) {
		super(webView);
	}

	/**
	 * Passes the "text" parameter to the speech service.
	 */
	public void jsmethod_startSpeechSyn(UZModuleContext moduleContext) {
		String text = moduleContext.optString("text");
		SpeechService.getInstance().startListening(context().getApplicationContext(), text);

		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			// Status true is sent right after the service call returns; no outcome of the
			// synthesis is awaited here.
			moduleContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the speech service.
	 */
	public void jsmethod_stopSpeechSyn(UZModuleContext moduleContext) {
		SpeechService.getInstance().stopListening();
	}

	/**
	 * 语音翻译
	 * 
	 * @param uzContext
	 */
	public void jsmethod_translateVoice(final UZModuleContext uzContext) {
		// localId is resolved through makeRealPath before decoding.
		String inputPath = uzContext.makeRealPath(uzContext.optString("localId"));
		// Defaults to 1 when absent; any other value leaves the dialog hidden, and the dismiss
		// calls below check the same flag.
		final int isShowProgressTips = uzContext.optInt("isShowProgressTips", 1);

		// Each call keeps its own dialog, so overlapping calls dismiss their own.
		final ProgressDialog dialog = new ProgressDialog(context());
		if (isShowProgressTips == 1) {
			dialog.show();
		}

		MCDecoderAudio decoder = new MCDecoderAudio();
		File dstFile = new File(context().getCacheDir() + TMP_FILE);
		// Creates cacheDir/temp if needed so the decoder can write the PCM output there.
		if (!dstFile.getParentFile().exists()) {
			dstFile.getParentFile().mkdirs();
		}
		decoder.setDstPath(dstFile.getAbsolutePath());
		decoder.setOnDecodeFinishListener(new MCDecoderAudio.OnDecodeFinishListener() {

			@Override
			public void onDecodeFinish(final String path) {
				// Recognition starts only after decoding has finished, using the path the decoder
				// reports.
				TranslateVoice translateVoice = new TranslateVoice(context(), path);
				translateVoice.setOnTranslateListener(new TranslateVoice.OnTranslateListener() {

					@Override
					public void onResult(String text) {
						callbackSuccess(uzContext, text);
						if (isShowProgressTips == 1) {
							dialog.dismiss();
						}
					}

					@Override
					public void onError(String text) {
						callbackFailed(uzContext, text);
						if (isShowProgressTips == 1) {
							dialog.dismiss();
						}
					}
				});
				// TranslateVoice.run blocks while it streams the whole file into the recognizer,
				// so it runs on its own thread.
				new Thread(translateVoice).start();

			}

			@Override
			public void onError(String text) {
				callbackFailed(uzContext, text);
				if (isShowProgressTips == 1) {
					dialog.dismiss();
				}
			}
		});
		// Starts decoding; the listener was registered first, so no finish or error callback can
		// be missed.
		decoder.decodeAudio(inputPath);
	}

	/**
	 * Replies with status true and the recognized text under translateResult.
	 */
	public void callbackSuccess(UZModuleContext uzContext, String result) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			ret.put("translateResult", result);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies with status false and the reason under message in the error object; voiceToText uses
	 * it as well.
	 */
	public void callbackFailed(UZModuleContext uzContext, String text) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("message", text);
			uzContext.error(ret, err, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decodes the base64 text with DEFAULT flags and writes it to the fixed file cacheDir/tmpData,
	 * replacing any earlier content, then returns that path. Decode and write exceptions reach the
	 * caller.
	 */
	public String base64DecodeToFile(Context context, String base64) throws Exception {
		byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
		String tmpPath = context.getCacheDir() + "/tmpData";
		File file = new File(tmpPath);
		FileOutputStream out = new FileOutputStream(file);
		out.write(buffer, 0, buffer.length);
		out.close();
		return tmpPath;
	}

	// 用HashMap存储听写结果
	private String parseResult(RecognizerResult results) {
		// The map is created on every call, so it holds one entry keyed by sn and the returned
		// string is just this result's parsed text. If the JSON cannot be read, sn stays null,
		// which a LinkedHashMap accepts as a key.
		HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mIatResults.put(sn, text);
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		return resultBuffer.toString();
	}

	public void jsmethod_voiceToText(final UZModuleContext uzContext) {
		// Every call re-creates the utility and a new recognizer, so settings from earlier calls
		// do not carry over.
		SpeechUtility.createUtility(context(), SpeechConstant.APPID + "=" + speechKey);
		mAsr = SpeechRecognizer.createRecognizer(context(), null);
		// The timeouts, sample rate and punctuation flag come from the call's parameters through
		// RecognizeSetting.
		RecognizeSetting s = new RecognizeSetting(uzContext);
		mAsr.setParameter(SpeechConstant.VAD_BOS, String.valueOf(s.vadbos));
		mAsr.setParameter(SpeechConstant.VAD_EOS, String.valueOf(s.vadeos));
		mAsr.setParameter(SpeechConstant.SAMPLE_RATE, String.valueOf(s.rate));
		mAsr.setParameter(SpeechConstant.ASR_PTT, String.valueOf(s.asrptt));
		if (rootView == null) {
			rootView = new RelativeLayout(context());
		} else {
			// The old overlay is removed before a new one is built; otherwise repeated calls would
			// stack overlays in the window.
			removeViewFromCurWindow(rootView);
			rootView = new RelativeLayout(context());
		}
		rootView.setBackgroundColor(Color.LTGRAY);
		EffectViewSetting eSet = new EffectViewSetting(uzContext, context());
		// The overlay is 220 dp square and the circle centre is half of it in pixels, e.g. 220 dp
		// at density 2 gives 440 px and a centre of 220.
		int size = UZUtility.dipToPix(220);
		final int center = size / 2;
		mEffectView = new VolumeEffectView(context());
		mEffectView.setCenter(center, center);
		// setRadius and setBaseRadius both write baseRadius, so the 50 dp value set next is the
		// one drawn.
		mEffectView.setRadius(eSet.radius);
		mEffectView.setBaseRadius(UZUtility.dipToPix(50));
		mEffectView.setPaintColor(UZUtility.parseCssColor(eSet.bg));
		rootView.addView(mEffectView);
		ImageView iv = new ImageView(context());
		iv.setImageResource(R.drawable.pic_voice_white);
		RelativeLayout.LayoutParams ivParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ivParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.addView(iv, ivParam);
		RelativeLayout.LayoutParams rootParam = new RelativeLayout.LayoutParams(size, size);
		rootParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.setLayoutParams(rootParam);
		insertViewToCurWindow(rootView, rootParam);
		// A new builder per call keeps the text of separate sessions apart.
		final StringBuilder strBuilder = new StringBuilder();
		RecognizerListener listener = new RecognizerListener() {
			@Override
			public void onVolumeChanged(int volume, byte[] data) {
				if (mEffectView != null && mEffectView.getVisibility() == View.VISIBLE) {
					// Volume is treated as a dp length added to the base circle. For example,
					// volume 10 at density 2 adds 20 px to the radius.
					mEffectView.updateRadius(UZUtility.dipToPix(volume));
				}
			}

			@Override
			public void onResult(RecognizerResult result, boolean isLast) {
				// Partial results are appended in arrival order; the full text is only sent with
				// the last result, which may come after the end of speech.
				String r = parseResult(result);
				strBuilder.append(r);
				if (!isLast) {
					return;
				}
				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
					ret.put("text", strBuilder.toString());
					uzContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onEndOfSpeech() {
				// Only hides the overlay; results still arrive afterwards through onResult.
				if (rootView != null) {
					if (rootView.getVisibility() == View.VISIBLE) {
						rootView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onError(SpeechError error) {
				// Nothing heard, or recognition failed: the overlay is hidden and the script told.
				if (rootView != null) {
					rootView.setVisibility(View.GONE);
				}
				callbackFailed(uzContext, error.getErrorDescription());
			}

			@Override
			public void onBeginOfSpeech() {
				// Shows the overlay again when speech begins.
				rootView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}
		};
		// No audio source is set here, unlike TranslateVoice; the callbacks above drive the
		// overlay and the single reply.
		mAsr.startListening(listener);
	}
}
