/*
 * Holds one gift or wish request: its module and request identifiers, sender, receiver, payload
 * bytes and consumed flag. createNativeRequest passes these values unchanged to
 * SocialGamingManager.fireOnCreateNativeRequest.
 */
package com.hg.android.cocos2dx.hgutil;

public class SocialGamingRequest
{
  public enum RequestType {
    UNKNOWN,
    GIFT,
    WISH
  };

  /**
   * The payload array is stored by reference, so later changes the caller makes to it show up when
   * createNativeRequest runs.
   */
  public SocialGamingRequest(String moduleIdentifier, String requestIdentifier, String sender, String receiver, RequestType requestType, byte[] requestData, boolean isConsumed) {
    mModuleIdentifier = moduleIdentifier;
    mRequestIdentifier = requestIdentifier;
    mSender = sender;
    mReceiver = receiver;
    mRequestType = requestType;
    mRequestData = requestData;
    mIsConsumed = isConsumed;
  }
  
  public String getRequestIdentifier() {
    return mRequestIdentifier;
  }

  public void createNativeRequest() {
    SocialGamingManager.fireOnCreateNativeRequest(mModuleIdentifier, mRequestIdentifier, mSender, mReceiver, mRequestType, mRequestData, mIsConsumed);
  }

  private String mModuleIdentifier;
  private String mRequestIdentifier;
  private RequestType mRequestType;
  private String mSender;
  private String mReceiver;
  private boolean mIsConsumed;
  private byte[] mRequestData;
};
