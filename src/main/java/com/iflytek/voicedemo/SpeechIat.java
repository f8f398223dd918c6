/*
 * Wraps a cloud speech recognizer for voice dictation and moves the recordings through conversion,
 * upload, download and playback. startSpeech configures the recognizer through setParam, mutes the
 * music stream and starts listening, while recognizerListener gathers partial text until the last
 * result. The last result sends the text and the caller's key to the activity through
 * onActionToUnity, then hands the saved PCM recording to pcm2mp3. MP3 conversion, upload and
 * download go through SsjjEVDEVAN.invoke only when isSurportFunc reports the function, and each
 * callback answers with a JSON fragment without outer braces. onInit must run first, because it
 * creates the recognizer, preferences, player and audio manager that the other methods use.
 */
package com.iflytek.voicedemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AmrInputStream;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.telvatia.evdevan.EvdeVanUnityActivity;
import com.telvatia.evdevan.R;
import com.telvatia.evdevan.utils.ACTION_BACK;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.speech.util.JsonParser;
import com.ssjj.evdevan.core.SsjjFNListener;
import com.ssjj.evdevan.core.SsjjFNParams;
import com.ssjj.evdevan.core.SsjjEVDEVAN;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* 讯飞语音模块 */
public class SpeechIat {

	private static String TAG = "IatDemo";
	private EvdeVanUnityActivity mActivity;
	/**
	 * Set by setParam. onResult appends .pcm and .mp3 to it, so a result always refers to the path
	 * from the most recent startSpeech call.
	 */
	private String path_no_ext = "";// 语音文件的路径通用前缀
	private static String EXT_PCM = ".pcm";// PCM 音频
	private static String EXT_AMR = ".amr";// AMR 2G/3G语音压缩
	private static String EXT_MP3 = ".mp3";// mp3
	private static String VOICE_FOLDER_NAME = "voice";// 存放文件夹名字
	
	// Speech Recognizer
	private SpeechRecognizer mIat;
	// Parameter
	private SharedPreferences mSharedPreferences;
	// 听写引擎类型
	private String mEngineType = "cloud";
	// 当前调用引擎的key
	private String cur_key;
	// 录音结果
	private String mListenResult;
	// 播放期
	private MediaPlayer mMediaPlayer;
	private AudioManager audioMgr;
	/**
	 * Holds the music stream's maximum from initMediaplayer, not the level before recording. Each
	 * setVolume(curVolume) therefore sets the stream to its maximum.
	 */
	private int curVolume;

	@SuppressLint("ShowToast")
	public void onInit(EvdeVanUnityActivity activity) {
		mActivity =  activity;
		// 创建
		mIat = SpeechRecognizer.createRecognizer(activity, mInitListener);
		// Init
		mSharedPreferences = activity.getSharedPreferences("com.iflytek.setting",Activity.MODE_PRIVATE);

		// Must run after mActivity is assigned, because initMediaplayer reads the audio service
		// and volume stream from it.
		initMediaplayer();
	}

	/**
	 * 开始录音
	 * 
	 * @param key
	 *            mono_id
	 */
	public void startSpeech(String key,String path) {
		// Kept in a field so the asynchronous listener can tag its result. A second startSpeech
		// before the last result replaces it.
		cur_key = key;
		setParam(path);
		// Mutes the music stream while recording; stopSpeech and the final result set it back to
		// curVolume.
		setVolume(0);
		// A non-zero return means listening did not start, and that code is shown in the tip.
		int ret = mIat.startListening(recognizerListener);
		if (ret != 0) {
			mActivity.showTip("听写失败,错误码：" + ret);
		} else {
			mActivity.showTip(mActivity.getString(R.string.text_begin));
		}
	}

	/**
	 * 停止录音
	 */
	public void stopSpeech() {
		// Volume is set back even when the recognizer is no longer listening.
		setVolume(curVolume);
		if (mIat.isListening()) {
			// 强制结束
			mIat.stopListening();
		}
	}

	/**
	 * 初始化Listener。
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			if (code != 0) {
				mActivity.showTip("初始化失败,错误码："+code);
			}
		}
	};

	/**
	 * 听写监听器。
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// Cleared at the start of each utterance because onResult only appends.
			mListenResult = "";
			mActivity.showTip(mActivity.getString(R.string.text_begin));
		}

		@Override
		public void onError(SpeechError error) {
			mActivity.showTip(error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() {
			mActivity.showTip(mActivity.getString(R.string.text_end));
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			try {
				// Each callback delivers one JSON chunk. The parsed text is appended until isLast
				// marks the final chunk.
				String text = JsonParser.parseIatResult(results.getResultString());
				mListenResult += text;
				Log.d(TAG, "ddt mListenResult : " + mListenResult);
				if (isLast) {
					mActivity.showTip("onResult :"+mListenResult);
					setVolume(curVolume);
					// Only the recognized text goes through JSONObject.quote, which escapes quotes
					// and backslashes. For example, text 你好 with key a1 gives
					// "res":"你好","key":"a1".
					String key_value = "\"res\":" + JSONObject.quote(mListenResult) + ",\"key\":\""+ cur_key + "\"";
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_TEXT);
					// voice to mp3
					pcm2mp3(cur_key, path_no_ext + EXT_PCM, path_no_ext + EXT_MP3);
					mListenResult = "";
				}
			} catch (Exception e) {
				Log.e(TAG, "RecognizerListener onResult:" + e.getMessage());
			}
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onVolumeChanged(int arg0, byte[] arg1) {
		}
	};

	public void setParam(String path) {
		this.path_no_ext = path;

		// 清空参数
		mIat.setParameter("params", null);

		// 设置听写引擎
		mIat.setParameter("engine_type", mEngineType);

		// Any value other than en_us becomes the accent under zh_cn. For example, the default
		// mandarin gives language zh_cn and accent mandarin.
		String lag = mSharedPreferences.getString("iat_language_preference","mandarin");
		if (lag.equals("en_us")) {
			// 设置语言
			mIat.setParameter("language", "en_us");
		} else {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", lag);
		}

		// 设置音频采样率
		mIat.setParameter("sample_rate", "8000");
		mIat.setParameter("speech_timeout", "5000");

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos",
				mSharedPreferences.getString("iat_vadbos_preference", "4000"));
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		mIat.setParameter("vad_eos",
				mSharedPreferences.getString("iat_vadeos_preference", "1000"));
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt",
				mSharedPreferences.getString("iat_punc_preference", "1"));
		// 设置音频保存路径
		mIat.setParameter("asr_audio_path", path + EXT_PCM);
	}

	/**
	 * 退出时释放连接
	 */
	public void onDestroy() {
		// cancel drops any session still running before destroy frees the recognizer. The player
		// is released too, so playVoice fails after this.
		mIat.cancel();
		mIat.destroy();
		mMediaPlayer.release();
	}

	/**
	 * 初始化MediaPlayer
	 */
	private void initMediaplayer() {
		// Releases any earlier player before a new one is created, so repeated calls keep only one
		// instance.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Volume keys then act on the music stream, the same stream setVolume changes.
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setVolume(1.0f, 1.0f);

		audioMgr = ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE));
		curVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取系统最大音量
	}

	private void setVolume(int volume) {
		// Flags of 0 change the level without showing volume UI.
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * 播放语音
	 * 
	 * @param path
	 *            voice file path
	 */
	public void playVoice(final String path) {
		try {
			Log.d(TAG, "ddt playVoice : " + path);
			playMusic(path);
		} catch (Exception e) {
			Log.e(TAG, "playVoice :" + e.getMessage());
		}
	}

	/**
	 * 开始播放音频
	 * 
	 * @param path
	 */
	private void playMusic(final String path) {
		try {
			// reset returns the shared player to its idle state so setDataSource can be called for
			// each new file. prepare is synchronous and blocks until the file is ready.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setLooping(false);
			// On completion the path is reported under "res". On an IOException the same event is
			// sent with is_ok false; other exceptions reach playVoice, which only logs them.
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							mActivity.onActionToUnity("\"res\":\"" + path + "\"", ACTION_BACK.ACT_VOICE_PLAY_COMPLETE);
						}
					});
		} catch (IOException e) {
			e.printStackTrace();
			mActivity.onActionToUnity("\"is_ok\":false,\"res\":\"" + path + "\"", ACTION_BACK.ACT_VOICE_PLAY_COMPLETE);
		}
	}

	/**
	 * 是语音文件转换为amr格式
	 * 
	 * @param path
	 *            语音文件路径
	 * @return
	 */
	public byte[] convert(String path) {
		// Stays null when the AMR file is missing or conversion throws; otherwise it holds the
		// whole file, header included.
		byte[] data = null;
		try {
			pcm2amr(path);
			mActivity.showTip(mActivity.getString(R.string.text_conver_succ));
			File file = new File(path + SpeechIat.EXT_AMR);
			if (file != null && file.exists()) {
				InputStream ins = new FileInputStream(file);
				// available() is taken as the file length, and a single read fills the array.
				data = new byte[ins.available()];
				ins.read(data);
				ins.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to convert amr File:" + e.getMessage());
		}
		return data;
	}

	/**
	 * 将pcm语音格式转化成amr格式
	 * 
	 * @param path
	 *            语音文件绝对路径前缀
	 * @throws IOException
	 */
	public void pcm2amr(String path) throws IOException {
		InputStream inStream = new FileInputStream(path+ SpeechIat.EXT_PCM);
		AmrInputStream aStream = new AmrInputStream(inStream);
		File file = new File(path + SpeechIat.EXT_AMR);
		// If the file already exists, FileOutputStream below truncates it anyway.
		file.createNewFile();
		OutputStream out = new FileOutputStream(file);
		// The six header bytes written below must come before the first encoded frame from the
		// loop. A read may return 0 while the encoder has no output yet; the loop stops at -1.
		final byte[] buffer = new byte[1024];
		// amr header info
		out.write(0x23);
		out.write(0x21);
		out.write(0x41);
		out.write(0x4d);
		out.write(0x52);
		out.write(0x0a);

		while (true) {
			final int len = aStream.read(buffer);
			if (len > 0) {
				out.write(buffer,0,len);
			}else if (len < 0){
				break;
			}
		}
		out.close();
		aStream.close();
	}
	
	/**
	 * pcm to mp3
	 * @param pcmPath
	 * @param outPath
	 */
	public void pcm2mp3(final String key,final String pcmPath,final String outPath){
		// When the function is unsupported this logs and returns without a callback, so no
		// completion event reaches the activity. uploadVoice and downloadVoice follow the same
		// rule.
		boolean isSurpport = SsjjEVDEVAN.getInstance().isSurportFunc("pcmToMp3");
		if(false == isSurpport){
			Log.e(TAG,"pcm2mp3 is not support!");
			return;
		}
		String audioSamplingRate = "8000";// 与setParam的录音采样率一致
		String channelCount = "1";
		
        SsjjFNParams params = new SsjjFNParams();
        params.add("voicePath", pcmPath);
        params.add("channelCount", channelCount);
        params.add("sampleRate", audioSamplingRate);
        params.add("outputPath", outPath);
        
        SsjjEVDEVAN.getInstance().invoke(mActivity, "pcmToMp3", params,
        new SsjjFNListener() {
			@Override
			public void onCallback(int code, String msg, SsjjFNParams data) {
				// 0:成功,其他值:失败
				if(0 == code){
					mActivity.showTip(mActivity.getString(R.string.convert_mp3_succ));
					String tempPath = data.get("outputPath");
					final String key_value = "\"is_ok\":true,\"key\":\""+key+"\",\"mp3_path\":\""+tempPath+"\"";
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_PCM_2_MP3_COMPLETE);
					// The PCM source is deleted only after a successful conversion; on failure it
					// remains on disk.
					final File file = new File(pcmPath);
					if(file.exists()){
						file.delete();
					}
				}else{
					mActivity.showTip(mActivity.getString(R.string.convert_mp3_fail));
					final String key_value = "\"is_ok\":false,\"key\":\""+key+"\"";					
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_PCM_2_MP3_COMPLETE);
				}
			}
		});
	}
	
	/**
	 * 上传文件
	 * @param key 代表操作方家标志
	 * @param roleId 玩家角色id
	 * @param serverId 服务器id
	 * @param voicePath 上传文件路径
	 */
	public void uploadVoice(final String key,final String roleId,final String serverId,final String voicePath){
		Log.d(TAG, "uploadVoice key:"+key);
		boolean isSurpport = SsjjEVDEVAN.getInstance().isSurportFunc("uploadVoice");
		if(false == isSurpport){
			Log.e(TAG,"uploadVoice is not support!");
			return;
		}
		
        SsjjFNParams params = new SsjjFNParams();
        params.add("roleId", roleId);
        params.add("serverId", serverId);
        params.add("voicePath", voicePath);
        Log.d(TAG, "uploadVoice voicePath:"+voicePath);
        
        SsjjEVDEVAN.getInstance().invoke(mActivity, "uploadVoice", params,
        new SsjjFNListener() {
			@Override
			public void onCallback(int code, String msg, SsjjFNParams data) {
				// 0:成功,其他值:失败
				if(0 == code){
					mActivity.showTip(mActivity.getString(R.string.upload_voice_succ));
					String tempCode = data.get("vcode");
					// 重命名语音文件
					final File file = new File(voicePath);
					if(file.exists()){
						// Replaces the parent folder with voice and the file name with the
						// returned code, so voicePath needs at least two segments. Example:
						// /a/b/rec.mp3 splits into "", a, b, rec.mp3 and rejoins as
						// /a/voice/V.mp3/ for vcode V; File drops the trailing separator.
						String[] tempStrs = voicePath.split(File.separator);
						int len = tempStrs.length;
						tempStrs[len-2] = VOICE_FOLDER_NAME;
						tempStrs[len-1] = tempCode+EXT_MP3;
						StringBuilder sb = new StringBuilder();
						for(int i = 0;i < len;i++){
							sb.append(tempStrs[i]+File.separator);
						}
						file.renameTo(new File(sb.toString()));
					}
					// Success reports the vcode from the callback data, not any value passed in.
					final String key_value = "\"is_ok\":true,\"vcode\":\""+tempCode+"\",\"key\":\""+key+"\"";
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_UPLOAD_COMPLETE);
				}else{
					mActivity.showTip(mActivity.getString(R.string.upload_voice_fail)+ msg);
					final String key_value = "\"is_ok\":false,\"error\":\""+msg+"\",\"key\":\""+key+"\"";					
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_UPLOAD_COMPLETE);
				}
			}
		});
	}
	
	/**
	 * 下载文件
	 * @param serverId 服务器id
	 * @param vcode 文件验证码
	 * @param savePath 保存语音文件全路径
	 */
	public void downloadVoice(final String serverId,final String vcode,final String savePath){
		Log.d(TAG,"downloadVoice vcode:"+vcode);
		boolean isSurpport = SsjjEVDEVAN.getInstance().isSurportFunc("downloadVoice");
		if(false == isSurpport){
			Log.e(TAG,"downloadVoice is not support!");
			return;
		}
		
        SsjjFNParams params = new SsjjFNParams();
        params.add("serverId", serverId);
        params.add("vcode", vcode);
        params.add("savePath", savePath);
        Log.d(TAG,"downloadVoice savePath:"+savePath);
        
        SsjjEVDEVAN.getInstance().invoke(mActivity, "downloadVoice", params,
        new SsjjFNListener() {
			@Override
			public void onCallback(int code, String msg, SsjjFNParams data) {
				// 0:成功,其他值:失败
				if(0 == code){
					mActivity.showTip(mActivity.getString(R.string.download_voice_succ));
					// The reported path comes from the callback data rather than the savePath
					// argument.
					String tempCode = data.get("vcode");
					String voicePath = data.get("savePath");
					final String key_value = "\"is_ok\":true,\"vcode\":\""+tempCode+"\",\"voice_path\":\""+voicePath+"\"";
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_DOWNLOAD_COMPLETE);
				}else{
					mActivity.showTip(mActivity.getString(R.string.download_voice_fail)+ msg);
					// Failure echoes the vcode argument, because the callback data may not carry
					// one.
					final String key_value = "\"is_ok\":false,\"error\":\""+msg+"\",\"vcode\":\""+vcode+"\"";					
					mActivity.onActionToUnity(key_value, ACTION_BACK.ACT_VOICE_DOWNLOAD_COMPLETE);
				}
			}
		});
	}
}
