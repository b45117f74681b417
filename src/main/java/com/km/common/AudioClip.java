package com.km.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Short sound loaded once from a raw resource and played on demand.
 */
public class AudioClip {
	private SoundPool pool;
	private int soundId;

	public AudioClip(Context context, int id) {
		// With one stream, playing the sound again while it still sounds cuts off the earlier
		// play.
		this.pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.soundId = pool.load(context, id, 1);
	}

	public void play() {
		pool.play(soundId, 1f, 1f, 1, 0, 1f);
	}
}
