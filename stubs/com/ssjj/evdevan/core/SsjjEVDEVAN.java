/* Working replacement for the game SDK's voice functions, which no registry serves: "pcmToMp3" encodes
 * with jump3r (a Java port of LAME), and a folder in the app's files, one subfolder per serverId, stands
 * in for the voice server that "uploadVoice" and "downloadVoice" talk to. Callbacks come at once. */
package com.ssjj.evdevan.core;

import android.app.Activity;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

public class SsjjEVDEVAN {
	private static final SsjjEVDEVAN instance = new SsjjEVDEVAN();
	private static final List<String> FUNCS = Arrays.asList("pcmToMp3", "uploadVoice", "downloadVoice");

	public static SsjjEVDEVAN getInstance() {
		return instance;
	}

	public boolean isSurportFunc(String name) {
		return FUNCS.contains(name);
	}

	public void invoke(Activity activity, String name, SsjjFNParams params, SsjjFNListener listener) {
		SsjjFNParams data = new SsjjFNParams();
		File server = new File(activity.getFilesDir(), "voice_server/" + params.get("serverId"));
		try {
			switch (name) {
			case "pcmToMp3":
				pcmToMp3(params.get("voicePath"), Integer.parseInt(params.get("sampleRate")),
						Integer.parseInt(params.get("channelCount")), params.get("outputPath"));
				data.add("outputPath", params.get("outputPath"));
				break;
			case "uploadVoice":
				String vcode = UUID.randomUUID().toString().replace("-", "");
				server.mkdirs();
				Files.copy(Paths.get(params.get("voicePath")), new File(server, vcode).toPath());
				data.add("vcode", vcode);
				break;
			case "downloadVoice":
				Files.copy(new File(server, params.get("vcode")).toPath(), Paths.get(params.get("savePath")), StandardCopyOption.REPLACE_EXISTING);
				data.add("vcode", params.get("vcode"));
				data.add("savePath", params.get("savePath"));
				break;
			}
		} catch (IOException e) {
			listener.onCallback(1, e.toString(), data);
			return;
		}
		listener.onCallback(0, "", data);
	}

	private static void pcmToMp3(String pcmPath, int sampleRate, int channels, String outPath) throws IOException {
		byte[] pcm = Files.readAllBytes(Paths.get(pcmPath));
		LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false), 32,
				LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try (OutputStream out = new FileOutputStream(outPath)) {
			for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
				int len = Math.min(encoder.getPCMBufferSize(), pcm.length - off);
				out.write(mp3, 0, encoder.encodeBuffer(pcm, off, len, mp3));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} finally {
			encoder.close();
		}
	}
}
