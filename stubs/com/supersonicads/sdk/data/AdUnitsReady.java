package com.supersonicads.sdk.data;

/**
 * Stand-in for SuperSonic's ready campaigns (an ad service, not rebuilt): as the server sends them,
 * in text.
 */
public class AdUnitsReady {

	private final String numOfAdUnits;
	private final String firstCampaignCredits;
	private final String totalNumberCredits;

	public AdUnitsReady(String numOfAdUnits, String firstCampaignCredits, String totalNumberCredits) {
		this.numOfAdUnits = numOfAdUnits;
		this.firstCampaignCredits = firstCampaignCredits;
		this.totalNumberCredits = totalNumberCredits;
	}

	public String getNumOfAdUnits() {
		return numOfAdUnits;
	}

	public String getFirstCampaignCredits() {
		return firstCampaignCredits;
	}

	public String getTotalNumberCredits() {
		return totalNumberCredits;
	}
}
