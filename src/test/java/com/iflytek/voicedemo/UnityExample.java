package com.iflytek.voicedemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;
import com.telvatia.evdevan.EvdeVanUnityActivity;
import com.telvatia.evdevan.utils.ACTION_BACK;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The README's example, left out of the plain test run: plays Unity's part, and the device's, calling
 * SpeechIat's public jobs as a game would and printing each message that reached Unity.
 * Start: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private int printed;

	private void printUnityMessages() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; printed < logs.size(); printed++) {
			System.out.println("  Unity <- " + logs.get(printed).msg);
		}
	}

	@Test
	public void run() throws Exception {
		EvdeVanUnityActivity activity = Robolectric.buildActivity(EvdeVanUnityActivity.class).setup().get();
		SpeechIat iat = activity.getSpeechIat();
		File dir = activity.getFilesDir();

		// The device: the microphone hears three words over 1 s of a 440 Hz tone, 16-bit PCM at 8 kHz;
		// every clip plays for 1 s; an AMR-NB encoder is there; uploads move into files/voice.
		byte[] pcm = new byte[16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SpeechIatTest.addAmrEncoder();
		new File(dir, "tmp").mkdirs();
		new File(dir, "voice").mkdirs();

		String prefix = new File(dir, "tmp/voice1").getPath();
		System.out.println("startSpeech, speak \"今天 天气 很好\" (" + pcm.length + " bytes of PCM), stopSpeech");
		iat.startSpeech("player1", prefix);
		SpeechRecognizer.getRecognizer().speak("今天 天气 很好", pcm);
		iat.stopSpeech();
		printUnityMessages();
		String mp3 = prefix + ".mp3";
		long mp3Size = new File(mp3).length();
		System.out.println("  MP3: " + mp3Size + " bytes = " + mp3Size * 8 / 32000.0 + " s at 32 kbit/s");

		System.out.println("playVoice " + mp3);
		iat.playVoice(mp3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		printUnityMessages();

		String amrPrefix = new File(dir, "tmp/voice2").getPath();
		Files.write(new File(amrPrefix + ".pcm").toPath(), pcm);
		System.out.println("convert " + amrPrefix);
		byte[] amr = iat.convert(amrPrefix);
		System.out.println("  returned " + amr.length + " bytes, starting \"" + new String(amr, 0, 5) + "\"");

		System.out.println("uploadVoice " + mp3);
		iat.uploadVoice("player1", "role1", "server1", mp3);
		printUnityMessages();

		String vcode = SpeechIatTest.sent(ACTION_BACK.ACT_VOICE_UPLOAD_COMPLETE).get(0).getString("vcode");
		System.out.println("downloadVoice " + vcode);
		iat.downloadVoice("server1", vcode, new File(dir, "download.mp3").getPath());
		printUnityMessages();
	}
}
