package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

import java.util.Collections;
import java.util.List;

/** Stand-in for a gift or wish request of the games services (a game's server, not rebuilt). */
public class GameRequest {
	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;

	static final int PENDING = 0;
	static final int ACCEPTED = 1;
	static final int DISMISSED = 2;

	private final String mRequestId;
	private final int mType;
	private final Player mSender;
	private final Player mRecipient;
	private final byte[] mData;
	int mStatus = PENDING;

	GameRequest(String requestId, int type, Player sender, Player recipient, byte[] data) {
		mRequestId = requestId;
		mType = type;
		mSender = sender;
		mRecipient = recipient;
		mData = data;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public int getType() {
		return mType;
	}

	public Player getSender() {
		return mSender;
	}

	public List<Player> getRecipients() {
		return Collections.singletonList(mRecipient);
	}

	public byte[] getData() {
		return mData;
	}

	/** True once the recipient with that id has accepted it. */
	public boolean isConsumed(String playerId) {
		return mStatus == ACCEPTED && mRecipient.getPlayerId().equals(playerId);
	}
}
