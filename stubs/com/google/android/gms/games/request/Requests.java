package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the games services' gift and wish requests (a game's server, not rebuilt), kept in
 * memory in the order sent. The send screen sends to the players picked on it; the only player
 * this service knows is the signed-in one, so opening it sends the request to that player, who
 * receives it at once. The inbox screen lists the pending requests' ids (extra "requests"); its
 * answer names the ones the player chose under the same extra.
 */
public class Requests {

	public static class LoadRequestsResult extends Result {
		private final List<GameRequest> mRequests;

		LoadRequestsResult(int statusCode, List<GameRequest> requests) {
			super(statusCode);
			mRequests = requests;
		}

		public GameRequestBuffer getRequests(int type) {
			ArrayList<GameRequest> ofType = new ArrayList<GameRequest>();
			for (GameRequest request : mRequests)
				if (request.getType() == type)
					ofType.add(request);
			return new GameRequestBuffer(ofType);
		}
	}

	public static class UpdateRequestsResult extends Result {
		private final HashMap<String, Integer> mOutcomes = new HashMap<String, Integer>();

		/** A call that did not reach the service (signed out) carries no ids. */
		UpdateRequestsResult(int statusCode, String requestId, int outcome) {
			super(statusCode);
			if (statusCode != GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED)
				mOutcomes.put(requestId, outcome);
		}

		public Set<String> getRequestIds() {
			return mOutcomes.keySet();
		}

		/** 0 when the update was made, 1 when the request is not a pending one of the player. */
		public int getRequestOutcome(String requestId) {
			return mOutcomes.get(requestId);
		}
	}

	private final ArrayList<GameRequest> mRequests = new ArrayList<GameRequest>();
	private OnRequestReceivedListener mListener;

	public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
		mListener = listener;
	}

	public void unregisterRequestListener(GoogleApiClient client) {
		mListener = null;
	}

	public int getMaxPayloadSize(GoogleApiClient client) {
		return 1024;
	}

	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int lifetimeDays, Bitmap icon, String description) {
		Player me = Games.Players.getCurrentPlayer(client);
		Intent intent = new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type).putExtra("description", description);
		if (me != null) {
			final GameRequest request = new GameRequest("r" + (mRequests.size() + 1), type, me, me, data);
			mRequests.add(request);
			intent.putExtra("request", request.getRequestId());
			new Handler(Looper.getMainLooper()).post(() -> {
				if (mListener != null)
					mListener.onRequestReceived(request);
			});
		}
		return intent;
	}

	public Intent getInboxIntent(GoogleApiClient client) {
		ArrayList<String> ids = new ArrayList<String>();
		for (GameRequest request : pending(client, 0))
			ids.add(request.getRequestId());
		return new Intent("com.google.android.gms.games.SHOW_INBOX").putExtra("requests", ids.toArray(new String[0]));
	}

	public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent data) {
		ArrayList<GameRequest> chosen = new ArrayList<GameRequest>();
		List<String> ids = Arrays.asList(data.getStringArrayExtra("requests"));
		for (GameRequest request : mRequests)
			if (ids.contains(request.getRequestId()))
				chosen.add(request);
		return chosen;
	}

	/** Direction 0: the pending requests sent to the player; 1: the player's own, still pending. */
	private ArrayList<GameRequest> pending(GoogleApiClient client, int direction) {
		ArrayList<GameRequest> found = new ArrayList<GameRequest>();
		Player me = Games.Players.getCurrentPlayer(client);
		for (GameRequest request : mRequests)
			if (me != null && request.mStatus == GameRequest.PENDING
					&& me == (direction == 0 ? request.getRecipients().get(0) : request.getSender()))
				found.add(request);
		return found;
	}

	public PendingResult<LoadRequestsResult> loadRequests(final GoogleApiClient client, final int direction, final int types, int sortOrder) {
		return new PendingResult<LoadRequestsResult>(() -> {
			ArrayList<GameRequest> found = pending(client, direction);
			found.removeIf(request -> (request.getType() & types) == 0);
			return new LoadRequestsResult(GamesStatusCodes.of(client, true), found);
		});
	}

	public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, String requestId) {
		return update(client, requestId, GameRequest.ACCEPTED);
	}

	public PendingResult<UpdateRequestsResult> dismissRequest(GoogleApiClient client, String requestId) {
		return update(client, requestId, GameRequest.DISMISSED);
	}

	private PendingResult<UpdateRequestsResult> update(final GoogleApiClient client, final String requestId, final int status) {
		return new PendingResult<UpdateRequestsResult>(() -> {
			GameRequest found = null;
			for (GameRequest request : pending(client, 0))
				if (request.getRequestId().equals(requestId))
					found = request;
			if (found != null)
				found.mStatus = status;
			return new UpdateRequestsResult(GamesStatusCodes.of(client, found != null), requestId, found != null ? 0 : 1);
		});
	}
}
