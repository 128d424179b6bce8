package com.google.android.gms.games.request;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for the games services' request buffer (a game's server, not rebuilt). */
public class GameRequestBuffer extends DataBuffer<GameRequest> {
	GameRequestBuffer(List<GameRequest> items) {
		super(items);
	}
}
