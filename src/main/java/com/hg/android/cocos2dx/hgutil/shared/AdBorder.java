package com.hg.android.cocos2dx.hgutil.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.AdManager;
import com.hg.android.cocos2dx.hgutil.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class takes care of displaying the configured ad banner inside the
 * configured border. If no ad is received, an offline banner linking to the
 * developer's store page is displayed instead.
 */
public class AdBorder
{
	/**
	 * Opened by the offline banner when the constructor gets a null URL.
	 */
	public static final String	DEFAULT_OFFLINE_BANNER_URL	= "http://play.google.com/store/apps/developer?id=ExampleDeveloper";
	/**
	 * Matched by substring after lowercasing: "top" gives top alignment, and with neither "left"
	 * nor "right" present the banner is centered horizontally.
	 */
	public static final String	DEFAULT_ANCHOR				= "top|center";
	public static final String	DEFAULT_BORDER_COLOR		= "FF000000";
	public static final int		DEFAULT_BORDER_SIZE			= 16;

	// Layout for the banner
	private RelativeLayout		mRootLayout;
	private int					mHorizontalAlignment;
	private int					mVerticalAlignment;

	// Offline banner
	private ImageView			mOfflineBanner;
	private Uri					mOfflineBannerUrl;
	private Point				mBannerSize;

	// ImageView to display the remove ads button
	private ImageView			mRemoveAdButton;
	private boolean				mRemoveAdsButtonIsAnimating;

	// AdView which will be added to the root layout
	private View				mAdView;

	private String				mModuleIdentifier;

	// All known banner dimensions
	private static ArrayList<Point> sBannerDimensions	= null;

	/**
	 * Creates a new AdBorder object.
	 * 
	 * @param context
	 *            The current context.
	 * @param bannerDimensions
	 *            The dimensions of the current ad banner type.
	 * @param anchor
	 *            A String which contains the anchor text from the configuration
	 *            file
	 * @param borderColor
	 *            A String representing the border color in ARGB format as a hex
	 *            String
	 * @param borderSize
	 *            The size of the border in cocos2d pixel
	 * @param offlineBannerUrl
	 *            A String representing the url which is opened if the link is
	 *            clicked
	 */
	public AdBorder(Context context, Point bannerDimensions, String anchor,
			String borderColor, int borderSize, String offlineBannerUrl,
			String moduleIdentifier)
	{
		// Initialize the list of all known banner dimensions if necessary
		if (sBannerDimensions == null)
		{
			// Order matters: index 0 is the fallback in getOfflineBannerImage, and on equal
			// distance the earlier entry wins.
			sBannerDimensions = new ArrayList<Point>();
			sBannerDimensions.add(new Point(320, 50));
			sBannerDimensions.add(new Point(468, 60));
			sBannerDimensions.add(new Point(728, 90));
		}

		mModuleIdentifier = moduleIdentifier;
		// Copied before the caller's Point is overwritten below, so image matching keeps the
		// unscaled cocos2d size. The Point passed in is modified by this constructor.
		mBannerSize = new Point(bannerDimensions);

		// Convert cocos2d points to android pixels
		DisplayMetrics metrics = new DisplayMetrics();
		AdManager.getMetrics(metrics);

		// Edge the border over the whole screen width
		if (borderSize > 0)
		{
			// With a border, the width spans the whole screen. The height adds the border to the
			// banner, e.g. (50 + 16) * 2.0 density = 132 px.
			bannerDimensions.x = metrics.widthPixels;

			bannerDimensions.y = (int) ((bannerDimensions.y + borderSize) * metrics.density);
		}
		else
		{
			// Without a border, only the banner is scaled, e.g. 320x50 at density 1.5 gives 480x75
			// px.
			bannerDimensions.x = (int) (bannerDimensions.x * metrics.density);
			bannerDimensions.y = (int) (bannerDimensions.y * metrics.density);
		}

		// Determine vertical and horizontal position of the banner
		String lowerCaseAnchor = anchor.toLowerCase(Locale.US);

		// Horizontal position
		if (lowerCaseAnchor.contains("left"))
		{
			mHorizontalAlignment = RelativeLayout.ALIGN_PARENT_LEFT;
		}
		else if (lowerCaseAnchor.contains("right"))
		{
			mHorizontalAlignment = RelativeLayout.ALIGN_PARENT_RIGHT;
		}
		// Catch default anchor value
		else
		{
			mHorizontalAlignment = RelativeLayout.CENTER_HORIZONTAL;
		}

		// Vertical position
		if (lowerCaseAnchor.contains("top"))
		{
			mVerticalAlignment = RelativeLayout.ALIGN_PARENT_TOP;
		}
		else if (lowerCaseAnchor.contains("bottom"))
		{
			mVerticalAlignment = RelativeLayout.ALIGN_PARENT_BOTTOM;
		}
		// Catch default anchor value
		else
		{
			mVerticalAlignment = RelativeLayout.CENTER_VERTICAL;
		}

		// Create root layout
		android.widget.RelativeLayout.LayoutParams rootParams = new android.widget.RelativeLayout.LayoutParams(
				bannerDimensions.x, bannerDimensions.y);
		rootParams.addRule(mHorizontalAlignment);
		rootParams.addRule(mVerticalAlignment);

		mRootLayout = new RelativeLayout(context);

		// Set background color
		if (borderSize > 0)
		{
			borderColor = borderColor.replace("0x", "");
			// Parsed as a long and then cast, so 8-digit ARGB values above 0x7FFFFFFF still fit.
			// For example, "FF000000" gives 4278190080, which becomes the int -16777216 (opaque
			// black).
			mRootLayout.setBackgroundColor((int) Long.parseLong(borderColor,
					16));
		}

		mRootLayout.setLayoutParams(rootParams);
		// Starts hidden until setVisible(true) is called.
		mRootLayout.setVisibility(View.GONE);

		if (borderSize > 0)
		{
			// Setup remove ad button
			mRemoveAdsButtonIsAnimating = false;
			mRemoveAdButton = new ImageView(Application.getInstance());
			mRemoveAdButton.setImageResource(R.drawable.remove_ads_button);
			mRemoveAdButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AdManager.fireOnRemoveAdButtonPressed(mModuleIdentifier);
				}
			});

			// Setup remove ad button layout params
			android.widget.RelativeLayout.LayoutParams rpParams = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The button goes to the same vertical edge as the banner and the opposite horizontal
			// side: left when the banner is anchored right, otherwise right.
			if (mVerticalAlignment == RelativeLayout.ALIGN_PARENT_BOTTOM)
			{
				rpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else
			{
				rpParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			if (mHorizontalAlignment == RelativeLayout.ALIGN_PARENT_RIGHT)
			{
				rpParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
			{
				rpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			// Set padding
			int padding = (int) (5 * metrics.density);
			mRemoveAdButton.setPadding(padding, padding, padding, padding);

			// Add remove ad view
			mRootLayout.addView(mRemoveAdButton, rpParams);
		}

		// Setup offline banner
		mOfflineBannerUrl = Uri
				.parse(offlineBannerUrl != null ? offlineBannerUrl
						: DEFAULT_OFFLINE_BANNER_URL);

		mOfflineBanner = new ImageView(Application.getInstance());

		// Null when no drawable matches; the banner then stays without an image.
		Drawable img = getOfflineBannerImage();
		if (img != null)
		{
			mOfflineBanner.setImageDrawable(img);
		}

		// Set onClick handler
		mOfflineBanner.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Activity a = Application.getInstance();
				a.startActivity(new Intent(Intent.ACTION_VIEW, mOfflineBannerUrl));
			}
		});

		// Add offline banner to view hierarchy
		mRootLayout.addView(mOfflineBanner, getBannerPosition());

		// Add root layout to view hierarchy
		Application.getInstance().getLayout().addView(mRootLayout);
	}

	/**
	 * Sets the visible state of the border.
	 * 
	 * @param visible
	 *            If set to true the border becomes visible else it will be
	 *            hidden
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			mRootLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the hidden border takes no layout space.
			mRootLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * @return Returns true if the border is currently visible.
	 */
	public boolean isVisible()
	{
		return (mRootLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * Add the given view to the currently used banner layout.
	 * 
	 * @param banner
	 *            The ad banner view
	 */
	public void setAdView(View banner)
	{
		// remove old banner
		if (mAdView != null)
		{
			mRootLayout.removeView(mAdView);
		}

		// Set new banner
		mAdView = banner;
		
		// Add to hierarchy if not null
		if (mAdView != null)
		{
			mRootLayout.addView(mAdView, getBannerPosition());
		}
	}

	/**
	 * Will hide the offline banner
	 */
	public void adReceived()
	{
		if (mOfflineBanner != null)
		{
			mOfflineBanner.setVisibility(View.GONE);
		}
	}

	/**
	 * Will show the offline banner
	 */
	public void adFailed()
	{
		if (mOfflineBanner != null)
		{
			mOfflineBanner.setVisibility(View.VISIBLE);
		}
	}
	
	public void startRemoveAdButtonAnimation()
	{
		// Does nothing when there is no border (no button), while a spin is running, or after a
		// failure has hidden the button.
		if (mRemoveAdButton != null && !mRemoveAdsButtonIsAnimating && mRemoveAdButton.getVisibility() != View.GONE)
		{
			mRemoveAdsButtonIsAnimating = true;
			
			// Clicks are disabled while spinning, so the remove action cannot fire twice.
			mRemoveAdButton.setClickable(false);
			mRemoveAdButton.setImageResource(R.drawable.remove_ads_spinner);
			
			RotateAnimation ra;
			// One full turn about the view's center every 750 ms, repeated without end.
			ra = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setRepeatCount(RotateAnimation.INFINITE);
			ra.setRepeatMode(RotateAnimation.RESTART);
			ra.setInterpolator(new LinearInterpolator());
			ra.setDuration(750);
			
			mRemoveAdButton.startAnimation(ra);
		}
	}

	public void stopRemoveAdButtonAnimation(boolean success)
	{
		// Only acts on a running spin, so calling it twice is harmless.
		if (mRemoveAdButton != null && mRemoveAdsButtonIsAnimating)
		{
			mRemoveAdsButtonIsAnimating = false;
			
			mRemoveAdButton.clearAnimation();
			mRemoveAdButton.setImageResource(R.drawable.remove_ads_button);
			
			if (!success)
			{
				// A failure hides the button for good, and the GONE check stops later animations
				// from starting.
				mRemoveAdButton.setVisibility(View.GONE);
			}
			else
			{
				mRemoveAdButton.setClickable(true);
			}
		}
	}
	
	/**
	 * Remove the ad border from its superview.
	 */
	public void removeFromSuperView()
	{
		Application.getInstance().getLayout().removeView(mRootLayout);
	}

	/**
	 * This method calculates the position of the banner within the border. (It
	 * respects the anchor text from the configuration file)
	 * 
	 * @return The position of the banner as LayoutParams
	 */
	private RelativeLayout.LayoutParams getBannerPosition()
	{

		// A new params object on every call, so each child gets its own.
		RelativeLayout.LayoutParams position = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		position.addRule(mHorizontalAlignment);
		position.addRule(mVerticalAlignment);

		return position;
	}

	/**
	 * This method finds the best suited banner image (offline) for the current
	 * required banner dimensions. All offline banners must me be in drawable
	 * with the following naming convention: offline_banner_<width>x<height>
	 * (e.g. offline_banner_320x50)
	 * 
	 * @return The banner image with the closest dimensions for the required
	 *         banner
	 */
	private Drawable getOfflineBannerImage()
	{
		Point dim = null;
		int bestSum = 1000000;
		int size = sBannerDimensions.size();

		// Iterate over all known dimensions
		for (int i = 0; i < size; ++i)
		{
			Point a = sBannerDimensions.get(i);

			// Calculate the difference between the current dimensions
			// and the dimensions we are searching for
			int diff = Math.abs(a.x - mBannerSize.x)
					+ Math.abs(a.y - mBannerSize.y);

			// Check if the current difference is better than the last one
			if (diff < bestSum)
			{
				bestSum = diff;
				dim = a;

				// Stop searching if we reach a perfect match
				if (diff == 0)
				{
					break;
				}
			}
		}

		// Choose the smallest banner dimensions if no other fits
		if (dim == null)
		{
			dim = sBannerDimensions.get(0);
		}

		// Resource names follow the pattern offline_banner_<width>x<height>.
		String drawableStr = "offline_banner_" + dim.x + "x" + dim.y;

		int id = Application.getInstance().getResources()
				.getIdentifier(drawableStr, "drawable",
						Application.getInstance().getPackageName());

		// getIdentifier returns 0 if no such drawable exists
		if (id <= 0)
		{
			return null;
		}

		return Application.getInstance().getResources().getDrawable(id);
	}
}
