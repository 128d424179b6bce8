/*
 * A checked exception with an optional detail message, so callers must catch or declare it.
 */
package com.hg.android.cocos2dx.hgutil.billing;

public class BillingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BillingException()
	{
	}

	public BillingException(String detailMessage)
	{
		super(detailMessage);
	}
}
