package com.hg.android.cocos2dx.hgutil;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

/**
 * A party that SponsorpayManager polls for currency updates: it gives the credentials of its
 * SponsorPay session, and the currency server's answers reach it through the two callbacks of
 * SPCurrencyServerListener.
 */
public interface SponsorpayCurrencyUpdateListener extends SPCurrencyServerListener {

	public String getCredentials();
}
