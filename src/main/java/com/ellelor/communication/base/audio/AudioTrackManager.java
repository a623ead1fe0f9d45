/*
 * Turns byte frames into tones and tones back into frames, through the phone's own audio or
 * through a plugged-in Jack. send maps the frame to one frequency per tone with ToneCodec, then
 * either gives the frequencies to the Jack or renders them as 16-bit PCM and plays them once.
 * start arms listening: the Jack gets the ear; otherwise a background thread runs record, which
 * estimates each window's frequency from zero crossings. Both paths feed onTone, which builds up
 * the frame for the listener. The static jack is shared by every instance, so plugIn must come
 * before start and send to take effect.
 */
package com.ellelor.communication.base.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to a meter on the audio jack: a frame of bytes goes out as tones (ToneCodec nibbles, each
 * tone TONE_MS long, played on an AudioTrack), and the meter's tones come back through the
 * microphone line (AudioRecord), are told apart by their frequency and read back into frames,
 * from start tone 17 to end tone 18.
 * When something is plugged in with plugIn, it takes the place of the phone's audio: it hears the
 * tones' frequencies and answers with frequencies.
 */
public class AudioTrackManager {

	/** Set while a meter on the jack is being talked to. */
	public static boolean inCommunication = false;

	/** What is on the jack in place of the phone's speaker and microphone line. */
	public interface Jack {
		/** The frequencies of a frame the phone plays. */
		void play(int[] frequencies);

		/** Where the jack's answers go, one frequency a tone; null when the phone stops listening. */
		void listen(Ear ear);
	}

	/**
	 * Takes one detected frequency per call; the instance's ear drops it unless start has run and
	 * stop has not.
	 */
	public interface Ear {
		void hear(int frequency);
	}

	/** Whole frames read from the meter's tones. */
	public interface FrameListener {
		void onFrame(byte[] frame);
	}

	private static final int RATE = 44100;
	private static final int TONE_MS = 20;
	/**
	 * 44100 * 20 / 1000 = 882 samples per tone.
	 */
	private static final int TONE_SAMPLES = RATE * TONE_MS / 1000;

	/**
	 * When non-null, start, stop and send bypass AudioTrack and AudioRecord entirely.
	 */
	private static Jack jack;

	private final boolean isPlayStandardWave;
	private final FrameListener listener;
	/**
	 * Frequencies of the frame in progress, in arrival order; touched only under onTone's lock.
	 */
	private final ArrayList<Integer> heard = new ArrayList<>();
	/**
	 * Written by start and stop and read by the recording thread, whose loop ends once it is
	 * false.
	 */
	private volatile boolean running;
	/**
	 * Frequency of the previous window in record, so a tone spanning several windows is reported
	 * once; 0 means silence or noise.
	 */
	private int lastFrequency;

	public static void plugIn(Jack j) {
		jack = j;
	}

	public AudioTrackManager(boolean isPlayStandardWave, FrameListener listener) {
		this.isPlayStandardWave = isPlayStandardWave;
		this.listener = listener;
	}

	public void start() {
		running = true;
		inCommunication = true;
		if (jack != null) {
			jack.listen(ear);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, "AudioTrackManager").start();
	}

	public void stop() {
		running = false;
		inCommunication = false;
		if (jack != null) {
			jack.listen(null);
		}
	}

	public void send(byte[] frame) {
		// The frame becomes tone indices, then one frequency per tone.
		int[] frequencies = ToneCodec.indexToFrequency(ToneCodec.encodeNibbles(frame));
		if (jack != null) {
			jack.play(frequencies);
			return;
		}
		// Each tone fills 882 samples, so a 10-tone frame gives 8820 samples, 0.2 s at 44.1 kHz.
		short[] pcm = new short[frequencies.length * TONE_SAMPLES];
		for (int i = 0; i < pcm.length; i++) {
			// frequencies[i / TONE_SAMPLES] picks the tone that sample i belongs to; the phase
			// uses the frame-wide index i and is not restarted per tone.
			pcm[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * frequencies[i / TONE_SAMPLES] * i / RATE));
		}
		// Static mode: the buffer of pcm.length * 2 bytes (two per 16-bit sample) holds the whole
		// frame, written once before play.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STATIC);
		track.write(pcm, 0, pcm.length);
		// the track is let go once the frame is played
		track.setNotificationMarkerPosition(pcm.length);
		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack played) {
				played.release();
			}

			@Override
			public void onPeriodicNotification(AudioTrack played) {
			}
		});
		track.play();
	}

	private final Ear ear = new Ear() {
		@Override
		public void hear(int frequency) {
			// Tones that arrive before start or after stop are dropped.
			if (running) {
				onTone(frequency);
			}
		}
	};

	/** Collects the tones of a frame; the frame is decoded at its end tone. */
	private synchronized void onTone(int frequency) {
		heard.add(frequency);
		int[] tones = ToneCodec.frequencyToIndex(heard, isPlayStandardWave);
		// Whenever the list does not decode to a leading start tone, everything is discarded, so
		// heard only holds a frame that began with 17; a stray first tone is dropped at once.
		if (tones[0] != 17) {
			heard.clear();
		} else if (tones.length > 1 && tones[tones.length - 1] == 18) {
			// Cleared before the listener runs, so the next frame starts empty even if onFrame
			// throws; onFrame runs under this lock on the caller's thread.
			heard.clear();
			listener.onFrame(ToneCodec.decodeNibbles(tones));
		}
	}

	/** Reads the microphone line in half-tone windows; a tone is heard when the frequency changes. */
	private void record() {
		// 441 samples, 10 ms, so every 20 ms tone spans about two windows.
		int window = TONE_SAMPLES / 2;
		// The buffer is at least one window of 16-bit samples (882 bytes), or the platform minimum
		// if that is larger.
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), window * 2));
		short[] samples = new short[window];
		List<Integer> tones = meterTones();
		recorder.startRecording();
		while (running) {
			// Short reads, and the negative error codes AudioRecord returns, are skipped until
			// running turns false.
			if (recorder.read(samples, 0, window) < window) {
				continue;
			}
			int crossings = 0;
			for (int i = 1; i < window; i++) {
				if ((samples[i - 1] < 0) != (samples[i] < 0)) {
					crossings++;
				}
			}
			// A sine of f Hz crosses zero about 2f times a second, so 40 crossings in 441 samples
			// give 40 * 44100 / 882 = 2000 Hz.
			int frequency = nearestTone(tones, crossings * RATE / (2 * window));
			// Only a change is reported, so two adjacent tones of one frequency count as one
			// unless a silent or different window lies between them.
			if (frequency != lastFrequency) {
				lastFrequency = frequency;
				if (frequency != 0) {
					onTone(frequency);
				}
			}
		}
		recorder.stop();
		recorder.release();
	}

	/** The meter's tone nearest to a measured frequency, 0 for silence or noise far from all. */
	private static int nearestTone(List<Integer> tones, int measured) {
		int best = 0;
		for (int frequency : tones) {
			if (Math.abs(frequency - measured) < Math.abs(best - measured)) {
				best = frequency;
			}
		}
		// Accepts an error under 5%: for best 2000, measured 1901 passes (99 * 20 = 1980 < 2000)
		// but 1900 gives 0; best starting at 0 also yields 0 when no tone is known.
		return Math.abs(best - measured) * 20 < best ? best : 0;
	}

	/** The frequencies the meter answers with: those ToneCodec.frequencyToIndex knows. */
	private List<Integer> meterTones() {
		List<Integer> tones = new ArrayList<>();
		// Tries every whole frequency from 500 to 9999 against ToneCodec, once per record start;
		// one fixed frequency per mode is kept even when its index is 0.
		for (int f = 500; f < 10000; f++) {
			ArrayList<Integer> one = new ArrayList<>();
			one.add(f);
			if (ToneCodec.frequencyToIndex(one, isPlayStandardWave)[0] != 0 || f == (isPlayStandardWave ? 6944 : 8929)) {
				tones.add(f);
			}
		}
		return tones;
	}
}
