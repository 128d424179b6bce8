package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Class that manages ad backends.
 * 
 *
 */
public class AdManager
{
	/**
	 * Backends by module id. Every per-id call below does nothing for an unknown id, and the
	 * getters return 0 for one.
	 */
	static HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();

	/**
	 * The Unity target and method names stay null until configure() runs, so the fire* methods
	 * need configure() called first.
	 */
	static String sManagerName=null;
	static String sFireOnAdReceivedMethod=null;
	static String sFireOnAdFailedMethod=null;
	static String sFireOnPresentAdMethod=null;
	static String sFireOnAdDismissedMethod=null;
	static String sFireOnLeaveApplicationMethod=null;
	static String sFireOnRemoveAdButtonPressedMethod=null;
	
	
	/**
	 * Class for position/size data of the ad banner. 
	 */
	public static class PositionData
	{
		/** Anchor position. For example, "top" is anchored horizontally centered at the top, "top-left" is
		 * anchored vertically at the top and horizontally at the left, "left" is anchored vertically at the
		 * center and horizontally at the left.
		 */
		public String anchor;
		public int marginLeft;
		public int marginTop;
		public int marginRight;
		public int marginBottom;
		public int borderX;
		public int borderY;
		
		/**
		 * Constructs a new PositionData object.
		 * @param anchor Anchor position. For example, "top" is anchored horizontally centered at the top,
		 * "top-left" is anchored vertically at the top and horizontally at the left, "left" is anchored
		 * vertically at the center and horizontally at the left.
		 * @param marginLeft
		 * @param marginTop
		 * @param marginRight
		 * @param marginBottom
		 * @param borderX
		 * @param borderY
		 */
		public PositionData(String anchor, int marginLeft, int marginTop,
				int marginRight, int marginBottom, int borderX, int borderY)
		{
			this.anchor=anchor;
			this.marginLeft=marginLeft;
			this.marginTop=marginTop;
			this.marginRight=marginRight;
			this.marginBottom=marginBottom;
			this.borderX=borderX;
			this.borderY=borderY;
		}
		
		@Override
		public String toString()
		{
			StringBuilder output=new StringBuilder();
			output.append("Anchor: ").append(anchor);
			output.append(" Margin L/R").append(marginLeft).append("/").append(marginRight);
			output.append(" Margin T/B").append(marginTop).append("/").append(marginBottom);
			output.append(" Border X/Y").append(borderX).append("/").append(borderY);
			return output.toString();
		}
	}
	
	/** Error types. */
	public enum AdError
	{
		/** No error occurred. */
		AD_ERROR_NO_ERROR,
		
		/** No application identifier was specified. */
		AD_ERROR_NO_IDENTIFIER,
		
		/** There was a network error. */
		AD_ERROR_NETWORK,
		
		/** No ad was available. */
		AD_ERROR_NO_FILL,
		
		/** Invalid request. */
		AD_ERROR_INVALID_REQUEST,
		
		/** Unknown error. */
		AD_ERROR_UNKNOWN
	};
	
	
	
	/**
	 * Configures the AdManager. This needs to be called in order for the AdManager to correctly
	 * fire events like ad received or ad failed.
	 * @param managerName Name of the unity object that should receive java calls.
	 * @param fireOnAdReceivedMethod Name of the unity method that should be reported to when the ad was
	 * successfully received.
	 * @param fireOnAdFailedMethod Name of the unity method that should be reported to when the ad failed
	 * to be received.
	 * @param fireOnPresentAdMethod Name of the unity method that should be reported to when the ad is
	 * about to be presented to the user.
	 * @param fireOnAdDismissedMethod Name of the unity method that should be reported to when the ad is
	 * about to be dismissed from the user.
	 * @param fireOnRemoveAdButtonPressedMethod Name of the unity method that should be reported to
	 * when the user presses the remove ad button.
	 */
	public static void configure(String managerName,
		String fireOnAdReceivedMethod,
		String fireOnAdFailedMethod,
		String fireOnPresentAdMethod,
		String fireOnAdDismissedMethod,
		String fireOnLeaveApplicationMethod,
		String fireOnRemoveAdButtonPressedMethod)
	{
		sManagerName = managerName;
		sFireOnAdReceivedMethod = fireOnAdReceivedMethod;
		sFireOnAdFailedMethod = fireOnAdFailedMethod;
		sFireOnPresentAdMethod = fireOnPresentAdMethod;
		sFireOnAdDismissedMethod = fireOnAdDismissedMethod;
		sFireOnLeaveApplicationMethod = fireOnLeaveApplicationMethod;
		sFireOnRemoveAdButtonPressedMethod = fireOnRemoveAdButtonPressedMethod;
		
	}

	/**
	 * Initializes the ad manager with some backend data. If successful, this will create a java backend instance and pass the specified data to it via the AdBackend.init() call.
	 * 
	 * @param id ID identifying the ad module.
	 * @param backendClass Fully qualified class name of the backend to create.
	 * @param backendData Backend data containing required keys.
	 * @return <i>true if the backend was created and initialized<i> <br> 
	 * 		    <i>false if the backend could not be created<i>      
	 */
	public static boolean init(String id, String backendClass, HashMap<String, String> backendData)
	{
		AdBackend backend = createBackend(backendClass);
		if (backend==null)
		{
			return false;
		}
		
		// The backend is registered before its init() runs, so calls routed by this id during init
		// already reach it. A second init with the same id replaces the map entry.
		sBackends.put(id, backend);
		backend.init(id, backendData);
		return true;
	}
	
	/**
	 * Disposes the ad session identified by "id". This causes the AdBackend to be disposed.
	 */
	public static void dispose(String id)
	{
		
		// Removing before dispose() means later calls with this id are ignored, even while the
		// backend is still shutting down.
		AdBackend backend = sBackends.remove(id);

		if (backend!=null)
		{
			backend.dispose();
		}
	}
	
	/**
	 * Requests a new ad. The backend decides whether a request should be sent or nothing should happen.
	 * <p>
	 * The actual status of the request is reported via callbacks in Unity.
	 */
	public static void requestAd(String id)
	{
		AdBackend backend = sBackends.get(id);
		if (backend!=null)
		{
			backend.requestAd();
		}
	}
	
	/**
	 * Sets the visibility of the ad.
	 */
	public static void setAdVisibility(String id, boolean visible)
	{
		AdBackend backend = sBackends.get(id);
		if (backend!=null)
		{
			backend.setAdVisibility(visible);
		}
	}
	
	/**
	 * Returns the width of the banner.
	 */
	public static int getAdWidth(String id)
	{
		AdBackend backend = sBackends.get(id);
		if (backend!=null)
		{
			return backend.getAdWidth();
		}
		
		// 0 is also what an unknown id gives, so callers can't tell that apart from an empty
		// banner.
		return 0;
	}
	
	/**
	 * Returns the height of the banner.
	 */
	public static int getAdHeight(String id)
	{
		AdBackend backend = sBackends.get(id);
		if (backend!=null)
		{
			return backend.getAdHeight();
		}

		return 0;
	}

	/**
	 * Animates the remove ad button.
	 */
	public static void startRemoveAdButtonAnimation(String id)
	{
		AdBackend backend = sBackends.get(id);
		if (backend!=null)
		{
			backend.startRemoveAdButtonAnimation();
		}
	}
	
	public static void stopRemoveAdButtonAnimation(String id, boolean reenableRemoveAdButton)
	{
		AdBackend backend = sBackends.get(id);
		if (backend!=null)
		{
			backend.stopRemoveAdButtonAnimation(reenableRemoveAdButton);
		}
	}
	
	/**
	 * Returns null when the class can't be found, created or used as an AdBackend. newInstance()
	 * needs an accessible no-argument constructor.
	 */
	private static AdBackend createBackend(String backendClass)
	{
		AdBackend backend=null;
		try
		{
			// This cast is unchecked. A class that isn't an AdBackend only fails with
			// ClassCastException when the new instance is assigned on the next line.
			Class<? extends AdBackend> backendC = (Class<? extends AdBackend>)Class.forName(backendClass);
			backend = backendC.newInstance();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}

		return backend;
	}
	
	
	/**
	 * Builds wrap-content params for the caller to attach. Only the view's padding is changed
	 * here, and borderX/borderY are not used.
	 */
	public static RelativeLayout.LayoutParams setLayoutParams(View view, PositionData posData)
	{
		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
		// With no position data the banner goes top-centred.
		if (posData==null)
		{
			layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			return layParams; 
		}
		
		// The anchor is matched by substring and must not be null. "left" wins over "right" and
		// "top" over "bottom". "bottom-right" gives right+bottom, and "center" gives both axes
		// centred.
		String anchor = posData.anchor;
		
		if (anchor.contains("left"))
		{
			layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		else if (anchor.contains("right"))
		{
			layParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else
		{
			layParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}

		if (anchor.contains("top"))
		{
			layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else if (anchor.contains("bottom"))
		{
			layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else
		{
			layParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		
		// Margins are applied as view padding, not layout margins, so they enlarge the view's own
		// area.
		view.setPadding(posData.marginLeft, posData.marginTop, posData.marginRight, posData.marginBottom);
		return layParams;
	}
	
	@SuppressLint("NewApi")
	public static void getMetrics(DisplayMetrics dm)
	{
		// getRealMetrics() exists from API 17 and includes the system bar area. Older devices
		// report the smaller app area from getMetrics(), so sizes differ by API level.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			Application.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		else
		{
			Application.getInstance().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		}
	}
	
	/**
	 * These methods are calls from the java backends down to unity.
	 */
	
	public static void fireOnReceiveAd(String id)
	{
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnAdReceivedMethod, id);
	}
	
	public static void fireOnAdFailed(String id, AdError errorCode)
	{
		// Unity receives "id#ordinal", e.g. id "banner" with AD_ERROR_NO_FILL gives "banner#3".
		// Reordering AdError changes these codes.
		String message = id+"#"+Integer.toString(errorCode.ordinal());
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnAdFailedMethod, message);
	}
	
	public static void fireOnPresentAd(String id)
	{
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnPresentAdMethod, id);
	}
	
	public static void fireOnAdDismissed(String id)
	{
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnAdDismissedMethod, id);
	}
	
	public static void fireOnLeaveApplication(String id)
	{
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnLeaveApplicationMethod, id);
	}
	
	public static void fireOnRemoveAdButtonPressed(String id)
	{
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnRemoveAdButtonPressedMethod, id);
	}

}
