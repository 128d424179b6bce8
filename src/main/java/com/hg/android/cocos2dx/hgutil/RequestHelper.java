/*
 * Wraps the Play Games request API for gifts and wishes on behalf of one Google Play backend,
 * which supplies the api client, module identifier, activity request codes and native player
 * creation. The inbox and send screens open through startActivityForResult, while loading,
 * accepting and dismissing run asynchronously through PendingResult callbacks. Outcomes go back as
 * SocialGamingManager events tagged with the backend's module identifier. The two UI-closed
 * handlers first fire a UI-closed event and then read the result code; the inbox handler passes
 * selected requests on to onRequestsSelected. Every GameRequest becomes a SocialGamingRequest
 * through createRequest, which also registers sender and first recipient as native players.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.request.Requests.LoadRequestsResult;
import com.google.android.gms.games.request.Requests.UpdateRequestsResult;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.SocialGamingRequest.RequestType;

import java.util.ArrayList;
import java.util.Set;

public class RequestHelper {

	/**
	 * Gates only the Log.i output; the Log.e of the icon size in sendRequest is written whether
	 * this is set or not.
	 */
	private boolean mEnableDebugLogs = false;
	
	private SocialGamingBackendGooglePlay mBackend;
	
	public RequestHelper(SocialGamingBackendGooglePlay backend, boolean debugLogs) {
		mBackend = backend;
		mEnableDebugLogs = debugLogs;
	}

	/**
	 * No event fires here; the UI-closed and selection events come from onRequestInboxClosed once
	 * it is given the activity's result.
	 */
	public void showRequests() {
		Intent intent = Games.Requests.getInboxIntent(mBackend.getApiClient());
		Application.getInstance().startActivityForResult(intent, mBackend.getShowRequestInboxRequestCode());
	}

	/**
	 * Only GIFT maps to TYPE_GIFT; WISH and any other RequestType are sent as TYPE_WISH. Null
	 * request data becomes an empty array so that the size check and the send intent always get a
	 * payload.
	 */
	public void sendRequest(RequestType requestType, byte[] requestData, byte[] iconData, String description) {
		int reqType = requestType == RequestType.GIFT ? GameRequest.TYPE_GIFT : GameRequest.TYPE_WISH;
		if (requestData == null) {
			requestData = new byte[0];
		}
		Bitmap icon = null;
		if (iconData != null) {
			Log.e("cc", "Decode Icon Data: " + iconData.length);
			icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
		}
		// Covers both missing icon bytes and bytes that BitmapFactory cannot decode (it then
		// returns null); the fallback is the drawable resource named "icon" in the application's
		// own package.
		if (icon == null) {
			int iconResID = Application.getInstance().getResources().getIdentifier("icon", "drawable", Application.getInstance().getPackageName());
			icon = BitmapFactory.decodeResource(Application.getInstance().getResources(), iconResID);
		}
		// An oversized payload fails at once with flag false and no UI opens; true is kept for a
		// user cancel in onSendRequestUIClosed.
		if (requestData.length > Games.Requests.getMaxPayloadSize(mBackend.getApiClient())) {
			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), false);
		} else {
			// -1: default request lifetime
			Intent intent = Games.Requests.getSendIntent(mBackend.getApiClient(), reqType, requestData, -1, icon, description);
			Application.getInstance().startActivityForResult(intent, mBackend.getSendRequestRequestCode());
		}
	}

	/**
	 * Results arrive in the callback, not as a return value: a non-OK status fires only the failed
	 * event, while STATUS_OK fires the received event with one combined list, which can be empty.
	 */
	public void getRequests(boolean inbox) {
		// request direction: 0 = inbound, 1 = outbound
		int direction = inbox ? 0 : 1;
		PendingResult<LoadRequestsResult> res = Games.Requests.loadRequests(mBackend.getApiClient(), direction, 0xFFFF, 1);
		res.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
			@Override
			public void onResult(LoadRequestsResult result) {
				if(mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsLoaded()");
					Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				int status = result.getStatus().getStatusCode();
				if (status == GamesStatusCodes.STATUS_OK) {
					ArrayList<SocialGamingRequest> socialRequests = new ArrayList<SocialGamingRequest>();
					// Pass 0 reads gifts and pass 1 reads wishes, so the reported list holds all
					// gifts before all wishes.
					for(int t=0;t<2;t++) {
						GameRequestBuffer buffer = t == 0 ? result.getRequests(GameRequest.TYPE_GIFT) : result.getRequests(GameRequest.TYPE_WISH);
						if (buffer != null) {
							int reqs = buffer.getCount();
							if(mEnableDebugLogs) {
								Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): RequestCount: " + reqs);
							}
							for (int i = 0; i < reqs; i++) {
								GameRequest req = buffer.get(i);
								if(mEnableDebugLogs) {
									Log.i("SocialGamingBackend-GooglePlay", "Request: " + req.getRequestId());
									Log.i("SocialGamingBackend-GooglePlay", "    Type: " + (req.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish"));
									Log.i("SocialGamingBackend-GooglePlay", "    Sender: " + req.getSender().getDisplayName() + " (" + req.getSender().getPlayerId() + ")");
									Log.i("SocialGamingBackend-GooglePlay", "    Data Size: " + (req.getData() == null ? "0" : req.getData().length));
									// Reads the consumed state for the first recipient only, the
									// same one createRequest uses.
									Log.i("SocialGamingBackend-GooglePlay", "    Consumed: " + req.isConsumed(req.getRecipients().get(0).getPlayerId()));
								}
								socialRequests.add(createRequest(req));
							}
							// Closed only after every entry of this buffer has been converted by
							// createRequest.
							buffer.close();
						}
					}
					SocialGamingManager.fireOnReceivedRequests(mBackend.getModuleIdentifier(), socialRequests);
				} else {
					SocialGamingManager.fireOnFailedToReceiveRequests(mBackend.getModuleIdentifier());
				}
			}
		});
	}

	/**
	 * A null or blank id fails synchronously with the id as given, which may be null, and no API
	 * call is made.
	 */
	public void acceptRequest(final String requestId) {
		if(requestId == null || requestId.trim().length() == 0) {
			SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestId);
		} else {
			PendingResult<UpdateRequestsResult> res = Games.Requests.acceptRequest(mBackend.getApiClient(), requestId);
			res.setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
				@Override
				public void onResult(UpdateRequestsResult result) {
					Set<String> reqIds = result.getRequestIds();
					// One event fires per id in the result, and every event reports the id passed
					// in. An empty id set, as a failed call gives, fires one failed event.
					if (reqIds.isEmpty()) {
						SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestId);
					}
					for (String reqId : reqIds) {
						// outcome 0: update succeeded
						if(result.getRequestOutcome(reqId) == 0) {
							SocialGamingManager.fireOnRequestAccepted(mBackend.getModuleIdentifier(), requestId);
						} else {
							SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestId);
						}
					}
				}
			});
		}
	}

	/**
	 * Same flow as acceptRequest, with dismissed events in place of accepted ones.
	 */
	public void dismissRequest(final String requestId) {
		if(requestId == null || requestId.trim().length() == 0) {
			SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestId);
		} else {
			PendingResult<UpdateRequestsResult> res = Games.Requests.dismissRequest(mBackend.getApiClient(), requestId);
			res.setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
				@Override
				public void onResult(UpdateRequestsResult result) {
					Set<String> reqIds = result.getRequestIds();
					// One dismissed or failed event fires per id in the result, and each reports
					// the id passed in. An empty id set, as a failed call gives, fires one failed
					// event.
					if (reqIds.isEmpty()) {
						SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestId);
					}
					for (String reqId : reqIds) {
						// outcome 0: update succeeded
						if(result.getRequestOutcome(reqId) == 0) {
							SocialGamingManager.fireOnRequestDismissed(mBackend.getModuleIdentifier(), requestId);
						} else {
							SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestId);
						}
					}
				}
			});
		}
	}

	/**
	 * The UI-closed event always fires first; selection is reported only for RESULT_OK with
	 * non-null data, and always with openNotification false.
	 */
	public void onRequestInboxClosed(int resultCode, Intent data) {
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
			Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + resultCode);
			Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());
		if(resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<GameRequest> selectedRequests = Games.Requests.getGameRequestsFromInboxResponse(data);
			onRequestsSelected(selectedRequests, false);
		}
	}
	
	/**
	 * Fires the UI-closed event first and then exactly one send outcome.
	 */
	public void onSendRequestUIClosed(int resultCode, Intent data) {
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onSendRequestUIClosed()");
			Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + resultCode);
			Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());
		// RESULT_CANCELED fails with the flag true, and 10007 fails with the flag false. Any other
		// code is reported as sent.
		if(resultCode == Activity.RESULT_CANCELED || resultCode == 10007) {
			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), resultCode == Activity.RESULT_CANCELED);
		} else {
			SocialGamingManager.fireOnRequestSent(mBackend.getModuleIdentifier());
		}
	}

    /**
     * Forwards the id unchanged; no lookup or conversion takes place.
     */
    public void onRequestRemoved(String requestId) {
    	SocialGamingManager.fireOnRequestRemoved(mBackend.getModuleIdentifier(), requestId);
    }
    
	public void onRequestReceived(GameRequest request) {
		SocialGamingManager.fireOnRequestReceived(mBackend.getModuleIdentifier(), createRequest(request));
	}
	
	/**
	 * A null or empty list fires nothing at all; otherwise each request is converted in list order
	 * and one selection event carries them all with openNotification passed through.
	 */
	public void onRequestsSelected(ArrayList<GameRequest> requests, boolean openNotification) {
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsSelected: " + (requests != null ? requests.size() : "0"));
		}
		if(requests != null && requests.size() > 0) {
			ArrayList<SocialGamingRequest> res = new ArrayList<SocialGamingRequest>();
			for (GameRequest request : requests) {
				if(mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay", "Request: " + request.getRequestId());
					Log.i("SocialGamingBackend-GooglePlay", "    Type: " + (request.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish"));
					Log.i("SocialGamingBackend-GooglePlay", "    Sender: " + request.getSender().getDisplayName() + " (" + request.getSender().getPlayerId() + ")");
					Log.i("SocialGamingBackend-GooglePlay", "    Data Size: " + (request.getData() == null ? "0" : request.getData().length));
					Log.i("SocialGamingBackend-GooglePlay", "    Consumed: " + request.isConsumed(request.getRecipients().get(0).getPlayerId()));
				}
				res.add(createRequest(request));
			}
			SocialGamingManager.fireOnRequestsSelected(mBackend.getModuleIdentifier(), res, openNotification);
		}
	}
	
	/**
	 * Precondition: the request has at least one recipient, since index 0 is read for the
	 * recipient id and consumed state; any further recipients are ignored. Both players are
	 * registered with the backend after the SocialGamingRequest is built.
	 */
	private SocialGamingRequest createRequest(GameRequest gameRequest) {
		SocialGamingRequest request = new SocialGamingRequest(mBackend.getModuleIdentifier(),
				gameRequest.getRequestId(),
				gameRequest.getSender().getPlayerId(),
				gameRequest.getRecipients().get(0).getPlayerId(),
				mapRequestType(gameRequest.getType()),
				gameRequest.getData(),
				gameRequest.isConsumed(gameRequest.getRecipients().get(0).getPlayerId()));
		
		mBackend.createNativePlayer(gameRequest.getSender());
		mBackend.createNativePlayer(gameRequest.getRecipients().get(0));
		
		return request;
	}

	/**
	 * Any type other than gift or wish maps to UNKNOWN, so an unrecognised API type still yields a
	 * request instead of failing.
	 */
	private RequestType mapRequestType(int type) {
		RequestType res;
		switch (type) {
		case GameRequest.TYPE_GIFT:
			res = RequestType.GIFT;
			break;
		case GameRequest.TYPE_WISH:
			res = RequestType.WISH;
			break;
		default:
			res = RequestType.UNKNOWN;
			break;
		}
		return res;
	}
}
