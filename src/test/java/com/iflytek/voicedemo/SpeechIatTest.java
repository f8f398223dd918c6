/*
 * Robolectric tests that drive SpeechIat through a freshly set-up EvdeVanUnityActivity, as a Unity
 * script would, and then check what reached Unity. Between startSpeech and stopSpeech, the test
 * hands the recognizer words and PCM through speak(). UnityPlayer here only logs each message, so
 * sent() rebuilds the JSON from ShadowLog in send order.
 */
package com.iflytek.voicedemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;
import com.telvatia.evdevan.EvdeVanUnityActivity;
import com.telvatia.evdevan.utils.ACTION_BACK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechIatTest {
	private ActivityController<EvdeVanUnityActivity> controller;
	private EvdeVanUnityActivity activity;
	private SpeechIat iat;
	private File dir;

	@Before
	public void setUp() {
		// setup() runs onCreate, so SpeechIat exists and has been initialised before each test.
		controller = Robolectric.buildActivity(EvdeVanUnityActivity.class).setup();
		activity = controller.get();
		iat = activity.getSpeechIat();
		dir = activity.getFilesDir();
	}

	/** The messages of one action that reached Unity, in order. */
	static List<JSONObject> sent(ACTION_BACK action) throws Exception {
		List<JSONObject> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			// The log line is SDKManager.OnActionBack: followed by the message, and that prefix
			// has no brace, so the JSON starts at the first '{'.
			JSONObject message = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
			if (message.getString("action").equals(action.name())) {
				messages.add(message);
			}
		}
		return messages;
	}

	@Test
	public void speechBecomesTextAndMp3() throws Exception {
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// A non-zero start makes the mute to 0 observable. The check after stopSpeech expects the
		// stream maximum, not this 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		String prefix = new File(dir, "rec").getPath();
		iat.startSpeech("k1", prefix);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 16000 bytes of 16-bit PCM are 8000 samples, which is 1 s at 8 kHz. The three words come
		// back as three results, with only the last flagged isLast.
		SpeechRecognizer.getRecognizer().speak("今天 天气 很好", new byte[16000]); // 1 s at 8 kHz
		iat.stopSpeech();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		List<JSONObject> texts = sent(ACTION_BACK.ACT_VOICE_TEXT);
		// Three results but one message: SpeechIat must join them and send once.
		assertEquals(1, texts.size());
		assertEquals("今天天气很好", texts.get(0).getString("res"));
		assertEquals("k1", texts.get(0).getString("key"));

		JSONObject mp3 = sent(ACTION_BACK.ACT_VOICE_PCM_2_MP3_COMPLETE).get(0);
		assertTrue(mp3.getBoolean("is_ok"));
		assertEquals("k1", mp3.getString("key"));
		byte[] data = Files.readAllBytes(new File(mp3.getString("mp3_path")).toPath());
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xE3}, Arrays.copyOf(data, 2));
		// At 32 kbit/s, one second is 4000 bytes, so the 0.3 s tolerance accepts 2800 to 5200
		// bytes.
		assertEquals("seconds at 32 kbit/s", 1.0, data.length * 8 / 32000.0, 0.3);
		// The recording at prefix.pcm must be removed once the MP3 exists.
		assertFalse(new File(prefix + ".pcm").exists());

		iat.startSpeech("k2", prefix);
		// sent() parses with JSONObject, so the quotes and backslash in res must be escaped when
		// the message is built.
		SpeechRecognizer.getRecognizer().speak("他说 \"好\" C:\\", new byte[1600]);
		iat.stopSpeech();
		// Index 1, because the k1 text is still in the log.
		assertEquals("他说\"好\"C:\\", sent(ACTION_BACK.ACT_VOICE_TEXT).get(1).getString("res"));
	}

	@Test
	public void failedSpeechSendsNoText() throws Exception {
		String prefix = new File(dir, "rec").getPath();
		iat.startSpeech("k1", prefix);
		// The first session is still listening, so the recognizer answers ERROR_BUSY, which shows
		// as a toast and not a message.
		iat.startSpeech("k2", prefix);
		assertEquals("听写失败,错误码：" + SpeechRecognizer.ERROR_BUSY, ShadowToast.getTextOfLatestToast());
		iat.stopSpeech();
		// Nothing was spoken, so stopListening reports ERROR_NO_SPEECH, and
		// getPlainDescription(true) appends the code in brackets.
		assertEquals("您好像没有说话哦(错误码:" + SpeechRecognizer.ERROR_NO_SPEECH + ")", ShadowToast.getTextOfLatestToast());
		assertTrue(sent(ACTION_BACK.ACT_VOICE_TEXT).isEmpty());
	}

	@Test
	public void playVoiceReportsCompletionOrFailure() throws Exception {
		// Gives ok.mp3 a 1500 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v/ok.mp3"), new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/v/bad.mp3"), new IOException("broken"));
		iat.playVoice("/v/ok.mp3");
		// Completion is not reported synchronously; it waits on the main looper.
		assertTrue(sent(ACTION_BACK.ACT_VOICE_PLAY_COMPLETE).isEmpty());
		// Advancing the clip's full 1500 ms lets the player complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("/v/ok.mp3", sent(ACTION_BACK.ACT_VOICE_PLAY_COMPLETE).get(0).getString("res"));

		iat.playVoice("/v/bad.mp3");
		JSONObject failed = sent(ACTION_BACK.ACT_VOICE_PLAY_COMPLETE).get(1);
		assertFalse(failed.getBoolean("is_ok"));
		assertEquals("/v/bad.mp3", failed.getString("res"));

		// Reads the private field by name, so renaming it breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(iat, "mMediaPlayer");
		controller.destroy();
		// Destroying the activity runs SpeechIat.onDestroy, which must release the player and
		// leave it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** Registers an AMR-NB encoder; Robolectric's codec then hands the PCM through unchanged. */
	static void addAmrEncoder() {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(format).setIsEncoder(true).build();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder")
				.setIsEncoder(true).setCapabilities(caps).build());
	}

	@Test
	public void convertGivesAmrHeaderAndEveryFrame() throws Exception {
		addAmrEncoder();
		byte[] pcm = new byte[3200];
		for (int i = 0; i < pcm.length; i++) {
			// Bytes 0 to 250 repeat, so a dropped, doubled or reordered chunk changes the bytes
			// compared after the header.
			pcm[i] = (byte) (i % 251);
		}
		String prefix = new File(dir, "c").getPath();
		Files.write(new File(prefix + ".pcm").toPath(), pcm);
		byte[] amr = iat.convert(prefix);
		// The six-byte AMR header is followed by the 3200 input bytes unchanged, giving 3206 bytes
		// in all.
		assertEquals("#!AMR\n", new String(amr, 0, 6, StandardCharsets.US_ASCII));
		assertArrayEquals(pcm, Arrays.copyOfRange(amr, 6, amr.length));

		// A prefix with no .pcm file gives null instead of throwing.
		assertNull(iat.convert(new File(dir, "none").getPath()));
	}

	@Test
	public void uploadedVoiceComesBackByVcode() throws Exception {
		File tmp = new File(dir, "tmp");
		tmp.mkdirs();
		new File(dir, "voice").mkdirs();
		File file = new File(tmp, "x.mp3");
		byte[] voice = {1, 2, 3, 4};
		Files.write(file.toPath(), voice);
		// The SDK copies into files/voice_server/s1 and calls back at once, so no looper idling is
		// needed.
		iat.uploadVoice("k1", "role1", "s1", file.getPath());
		JSONObject up = sent(ACTION_BACK.ACT_VOICE_UPLOAD_COMPLETE).get(0);
		assertTrue(up.getBoolean("is_ok"));
		assertEquals("k1", up.getString("key"));
		String vcode = up.getString("vcode");
		assertFalse(file.exists());
		// The tmp file is gone, and its bytes sit at voice/<vcode>.mp3.
		assertArrayEquals(voice, Files.readAllBytes(new File(dir, "voice/" + vcode + ".mp3").toPath()));

		File saved = new File(dir, "saved.mp3");
		iat.downloadVoice("s1", vcode, saved.getPath());
		JSONObject down = sent(ACTION_BACK.ACT_VOICE_DOWNLOAD_COMPLETE).get(0);
		assertTrue(down.getBoolean("is_ok"));
		assertEquals(vcode, down.getString("vcode"));
		assertEquals(saved.getPath(), down.getString("voice_path"));
		assertArrayEquals(voice, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void sdkFailuresReachUnity() throws Exception {
		// No file exists for this vcode, so the copy throws an IOException and the callback
		// carries code 1, still echoing the vcode.
		iat.downloadVoice("s1", "unknown", new File(dir, "d.mp3").getPath());
		JSONObject down = sent(ACTION_BACK.ACT_VOICE_DOWNLOAD_COMPLETE).get(0);
		assertFalse(down.getBoolean("is_ok"));
		assertEquals("unknown", down.getString("vcode"));

		// The missing source fails the copy, and the failure keeps key k2.
		iat.uploadVoice("k2", "role1", "s1", new File(dir, "missing.mp3").getPath());
		JSONObject up = sent(ACTION_BACK.ACT_VOICE_UPLOAD_COMPLETE).get(0);
		assertFalse(up.getBoolean("is_ok"));
		assertEquals("k2", up.getString("key"));

		// Reading the missing PCM throws, which is reported as a failed conversion tagged k3.
		iat.pcm2mp3("k3", new File(dir, "missing.pcm").getPath(), new File(dir, "m.mp3").getPath());
		JSONObject mp3 = sent(ACTION_BACK.ACT_VOICE_PCM_2_MP3_COMPLETE).get(0);
		assertFalse(mp3.getBoolean("is_ok"));
		assertEquals("k3", mp3.getString("key"));
	}
}
