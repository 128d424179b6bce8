package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for the games services' achievement buffer (a game's server, not rebuilt). */
public class AchievementBuffer extends DataBuffer<Achievement> {
	AchievementBuffer(List<Achievement> items) {
		super(items);
	}
}
