package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's banner sizes (an ad service, not rebuilt): width and height in dp.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	private final int width;
	private final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
