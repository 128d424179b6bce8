/*
 * Declares an empty public class with no fields or methods.
 */
package com.hg.android.cocos2dx.hgutil;

public class BillingBackendAmazon_old {
}
