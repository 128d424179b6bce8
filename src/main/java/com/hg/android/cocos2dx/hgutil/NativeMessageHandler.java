/*
 * Routes callbacks to receivers kept in a static map keyed by name; registering a name again
 * replaces the earlier receiver. The shorter fireNativeCallback overloads pass null for the
 * missing arguments to the five-argument version. That version looks up the receiver, copies the
 * argument array into a list and wraps the data in a one-element list before calling
 * onNativeMessageReceived.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeMessageHandler {
    private static HashMap<String, INativeMessageReceiver> sRegisteredReceivers = new HashMap<String, INativeMessageReceiver>();

    public static void registerReceiver(String receiverName, INativeMessageReceiver receiver)
    {
        sRegisteredReceivers.put(receiverName, receiver);
    }
    
    public static void unregisterReceiver(String receiverName)
    {
        sRegisteredReceivers.remove(receiverName);
    }
    
    public static void fireNativeCallback(String receivereName, int messageIdentifier, String moduleIdentifier)
    {
        fireNativeCallback(receivereName, messageIdentifier, moduleIdentifier, null, null);
    }
    
    public static void fireNativeCallback(String receivereName, int messageIdentifier, String moduleIdentifier, String[] messageArguments)
    {
        fireNativeCallback(receivereName, messageIdentifier, moduleIdentifier, messageArguments, null);
    }
    
    /**
     * An unknown receiver name drops the message silently; a null argument array or null data
     * reaches the receiver as a null list rather than an empty one.
     */
    public static void fireNativeCallback(String receivereName, int messageIdentifier, String moduleIdentifier, String[] messageArguments, byte[] data)
    {
        INativeMessageReceiver receiver = sRegisteredReceivers.get(receivereName);
        if (receiver != null)
        {
            ArrayList<String> argumentList = null;
            if (messageArguments != null) {
            	argumentList = new ArrayList<String>(messageArguments.length);
            	for (int i=0; i<messageArguments.length; i++)
            		argumentList.add(messageArguments[i]);
            }
            ArrayList<byte[]> dataList = null;
            if (data != null) {
            	dataList = new ArrayList<byte[]>(1);
            	dataList.add(data);
            }
            receiver.onNativeMessageReceived(messageIdentifier, moduleIdentifier, argumentList, dataList);
        }
    }
}
