package com.hg.framework;

import java.util.ArrayList;

/**
 * Utility class offering convenience methods for firing native messages from a game module to
 * the application.
 */
public class NativeMessageHandler {
    
    /**
     * Convenience wrapper for 
     * fireNativeCallback(INativeMessageReceiver, int, String, String[], byte[])
     * @param messageReceiver the receiver for the message; can be null, in case nobody cares
     * @param messageIdentifier the identifier for the message
     * @param moduleIdentifier the module identifier for the message
     */
    public static void fireNativeCallback(
            INativeMessageReceiver messageReceiver, 
            int messageIdentifier,
            String  moduleIdentifier) {
        // Sends neither arguments nor data, so the receiver gets null for both lists.
        fireNativeCallback(messageReceiver, messageIdentifier, moduleIdentifier, null, null);        
    }

    /**
     * Convenience wrapper for 
     * fireNativeCallback(INativeMessageReceiver, int, String, String[], byte[])
     * @param messageReceiver the receiver for the message; can be null, in case nobody cares
     * @param messageIdentifier the identifier for the message
     * @param moduleIdentifier the module identifier for the message
     * @param messageArguments the arguments attached to the message
     */
    public static void fireNativeCallback(
            INativeMessageReceiver messageReceiver, 
            int messageIdentifier,
            String  moduleIdentifier,
            String[]  messageArguments) {
        fireNativeCallback(messageReceiver, messageIdentifier, moduleIdentifier, messageArguments, null);        
    }
    
    /**
     * Pass a native message to the application, whereever it may be. If no message receiver has
     * been assigned, it simply doesn't get send.
     * @param messageReceiver the receiver for the message; can be null, in case nobody cares
     * @param messageIdentifier the identifier for the message
     * @param moduleIdentifier the module identifier for the message; as provided
     * @param messageArguments the arguments attached to the message; may be null
     * @param data the byte data attached to the message; may be null
     */
    public static void fireNativeCallback(
            INativeMessageReceiver messageReceiver, 
            int messageIdentifier,
            String  moduleIdentifier,
            String[]  messageArguments,
            byte[] data) {
        
        // Without a receiver the message is dropped silently and nothing is built.
        if (messageReceiver != null) {
            ArrayList<String> argumentList = null;
            if (messageArguments != null) {
                // The arguments are copied into a list of the same size and order. Null arguments
                // stay null instead of becoming an empty list.
                argumentList = new ArrayList<String>(messageArguments.length);
                for (int i=0; i<messageArguments.length; ++i) {
                    argumentList.add(messageArguments[i]);
                }                
            }
            
            ArrayList<byte[]> dataList = null;
            if (data != null) {
                // The byte array is wrapped as the single element of the data list.
                dataList = new ArrayList<byte[]>(1);
                dataList.add(data);
            }
            
            // Delivered synchronously on the calling thread, with no hop to the UI thread.
            messageReceiver.onNativeMessageReceived(messageIdentifier, moduleIdentifier, argumentList, dataList);
        }
    }

}
