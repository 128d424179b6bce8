package com.google.android.gms.games.quest;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for the games services' quest buffer (a game's server, not rebuilt). */
public class QuestBuffer extends DataBuffer<Quest> {
	QuestBuffer(List<Quest> items) {
		super(items);
	}
}
