/*
 * Polls a rewards web service for each registered listener in turn. An AsyncTask fetches the
 * pending coin count, acknowledges it with a second request, and reports the amount to that
 * listener on the UI thread. After the last listener it waits 30, 60, 120 and then 300 seconds
 * before the next round, and requestCurrencyUpdate resets that backoff. Separately, it
 * reference-counts one shared SSAPublisher, creating it on the first createPublisher and releasing
 * it when the count falls to zero. It forwards activity resume and pause to that publisher while
 * one exists.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SuperSonicManager implements IActivityLifecycleListener{

  private static final String LOG_TAG = "SuperSonicManager";

  // ==========================================================================
  //                                singleton
  // ==========================================================================
  // {{{
  
  private static SuperSonicManager sSharedInstance;
  
  public static SuperSonicManager sharedInstance() {
    if (null == sSharedInstance) {
      sSharedInstance = new SuperSonicManager();
    }
    return sSharedInstance;
  }
  
  // }}}  

  // ==========================================================================
  //                                Modifications
  // ==========================================================================
  // {{{

  public void enableDebugLogs() {
    mEnableDebugLogs = true;
  }
  
  public void requestCurrencyUpdate() {
    // Throws IndexOutOfBoundsException when no listener is registered, so at least one must be
    // registered beforehand.
    mCurrentCurrencyListener = mCurrencyListeners.get(0);
    Activity rootActivity = Application.getInstance();
    rootActivity.runOnUiThread(new Runnable() {
     public void run() {
     if (mCurrencyHandler == null) {
       mCurrencyHandler = new Handler();
     }
     // Keeps a single poll chain alive, and the zeroed timeout restarts the backoff at 30 seconds.
     mCurrencyHandler.removeCallbacks(mCurrencyRunner);
     mCurrencyTimeout = 0;
     mCurrencyHandler.postDelayed(mCurrencyRunner, 1000);
    }});
  }
  
  public void registerCurrencyUpdateListener(SuperSonicCurrencyUpdateListener listener) {
    if (!mCurrencyListeners.contains(listener)) {
      mCurrencyListeners.add(listener);
    }
  }
  
  public void unregisterCurrencyUpdateListener(SuperSonicCurrencyUpdateListener listener) {
    // A task already running still finishes, but its onPostExecute then finds the current listener
    // missing and does not schedule another poll.
    mCurrencyListeners.remove(listener);
    if (mCurrencyListeners.size() == 0 && mCurrencyHandler != null) {
      mCurrencyHandler.removeCallbacks(mCurrencyRunner);
    }
  }

  // }}}  
  
  // ==========================================================================
  //                               Internals
  // ==========================================================================
  // {{{
  
  private boolean mEnableDebugLogs;
  private ArrayList<SuperSonicCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SuperSonicCurrencyUpdateListener>();
  private Handler mCurrencyHandler = null;
  private SuperSonicCurrencyUpdateListener mCurrentCurrencyListener = null;
  private int mCurrencyTimeout = 0;
  
  /**
   * Reads the user id and app name from the current listener on the calling thread and passes that
   * listener as the task's only argument; the coin result comes back in onPostExecute.
   */
  private Runnable mCurrencyRunner = new Runnable() {
   public void run() {
     if (mCurrentCurrencyListener != null) {
       new UpdateTask(mCurrentCurrencyListener.getUserIdentifier(), mCurrentCurrencyListener.getApplicationName()).execute(new SuperSonicCurrencyUpdateListener[] { mCurrentCurrencyListener });
     }
   }
  };
  
  /**
   * Backoff in seconds: 0 gives 30, 30 gives 60, 60 gives 120, and every other value gives 300.
   */
  private int updateTimer(int currentTimer) {
    switch (currentTimer) {
    case 0:
      return 30;
    case 30:
      return 60;
    case 60:
      return 120;
    }
    return 5 * 60;
  }

  // }}}
  
  // ==========================================================================
  //                               Ad Agent
  // ==========================================================================
  // {{{
  
  private SSAPublisher mAdAgent;
  /**
   * Number of createPublisher calls not yet balanced by releasePublisher.
   */
  private int mRetainCount = 0;
  
  public SSAPublisher createPublisher() {
    if (null == mAdAgent) {
      Activity rootActivity = Application.getActivity();
      mAdAgent = SSAFactory.getPublisherInstance(rootActivity);
    }
    // Incremented on every call, including when an existing publisher is reused, so each call
    // needs a matching releasePublisher.
    ++mRetainCount;
    return mAdAgent;
  }
  
  public void releasePublisher() {
    --mRetainCount;
    // Extra releases clamp the count at zero. For example, create, release, release leaves the
    // count at 0, with the publisher released on the first release, so a later create starts again
    // at 1.
    if (mRetainCount <= 0) {
      mRetainCount = 0;
      if (null != mAdAgent) {
       Activity rootActivity = Application.getActivity();
       mAdAgent.release(rootActivity);
       mAdAgent = null;
      }
    }
  }
  
  // }}}  
  
  // ==========================================================================
  //                         Activity Lifecycle
  // ==========================================================================
  // {{{
  
  public void onCreate() {
    // nothing to do
  }
  
  public void onStart() {
    // nothing to do
  }
  
  public void onRestart() {
    // nothing to do
  }
  
  /**
   * Forwarded only while a publisher exists, that is, between the first createPublisher and the
   * release that brings the count to zero.
   */
  public void onResume() {
    if (null != mAdAgent) {
      mAdAgent.onResume(Application.getInstance());
    }
  }

  public void onPause() {      
    if (null != mAdAgent) {
      mAdAgent.onPause(Application.getInstance());
    }
  }

  public void onStop() {
    // nothing to do
  }

  public void onDestroy() {
    // nothing to do
  }

  // }}}
  
  // ==========================================================================
  //                          Update Task Class
  // ==========================================================================
  // {{{
  
  private class UpdateTask extends AsyncTask<SuperSonicCurrencyUpdateListener, Integer, Integer> {
    
    public UpdateTask(String userId, String appName) {
      mUserIdentifier = userId;
      mApplicationName = appName;
    }
    
    @Override
    protected Integer doInBackground(SuperSonicCurrencyUpdateListener... args) {
      // With no listener argument the task reports 0 coins without making any request.
      if (args.length <= 0) {

        return 0;
      }
      
      if (mEnableDebugLogs) {
        Log.i(LOG_TAG, LOG_TAG + ": AsyncTask()");
        Log.i(LOG_TAG, "    Listener: " + args[0]);
      }
      
      SuperSonicCurrencyUpdateListener listener = args[0];
      
      // Set only after a claim has been acknowledged, so any failure along the way reports 0
      // coins.
      int returnValue = 0;
      
      if (listener != null) {
        HttpURLConnection claimConnection = null, updateConnection = null;
        InputStreamReader updateStream = null, claimStream = null;
        
        try {
          String baseUrl = "https://rewards.publisher.example/check.php?user=" + mUserIdentifier 
              + "&app=" + mApplicationName;

          if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "    Fetch URL: " + baseUrl);
          }
          
          URL fetchUrl = new URL(baseUrl);
          updateConnection = (HttpURLConnection)fetchUrl.openConnection();
          updateStream = new InputStreamReader(updateConnection.getInputStream());
          
          BufferedReader reader = new BufferedReader(updateStream);
          StringBuilder myString = new StringBuilder();
          String myLine = null;
          // Joins all lines of the body without separators, so a multi-line reply is parsed as one
          // string.
          do {
            myLine = reader.readLine();
            if (myLine != null) {
              myString.append(myLine);
            }
          } while (myLine != null);
          String inputString = myString.toString();
          if (inputString != null)
          {
            // expected response: "<coins>@<issued timestamp>"
            String[] receivedValues = inputString.split("@");
            // The reply must split into exactly two parts on "@". For example, "25@<stamp>" yields
            // 25 coins and the stamp; any other shape leaves the result at 0.
            if (receivedValues.length == 2) {
              String cStr = receivedValues[0];
              int deltaCurrency = 0;
              try 
              {  
                deltaCurrency = Integer.parseInt(cStr);
              }
              catch(NumberFormatException nfe)
              {
                
                // A count that is not numeric becomes 0, which also skips the claim request below.
                deltaCurrency = 0;
              }
              
              String issuedTimestamp = receivedValues[1];
              if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "    Timestamp: " + issuedTimestamp);
                Log.i(LOG_TAG, "    User ID: " + mUserIdentifier);
                Log.i(LOG_TAG, "    Coins: " + deltaCurrency);
              }
              // The claim is sent only for a positive count. The issued stamp is URL-encoded as
              // UTF-8 and echoed back as the acknowledgement.
              if (deltaCurrency > 0 && issuedTimestamp != null) {
                
                String claimUrl = "https://rewards.publisher.example/claim.php?user=" + mUserIdentifier 
                    + "&app=" + mApplicationName + "&issued=" + URLEncoder.encode(issuedTimestamp, "UTF-8");
                if (mEnableDebugLogs) 
                  Log.i(LOG_TAG, "    ACK Url: " + claimUrl);
                URL fetchClaim = new URL(claimUrl);
                claimConnection = (HttpURLConnection)fetchClaim.openConnection();
                claimStream = new InputStreamReader(claimConnection.getInputStream());

                reader = new BufferedReader(claimStream);
                myString = new StringBuilder();
                myLine = null;
                do {
                  myLine = reader.readLine();
                  if (myLine != null) {
                    myString.append(myLine);
                  }
                } while (myLine != null);
                String answer = myString.toString();
                // Only a body that reads exactly "ok" after joining its lines keeps the coins; any
                // other answer reports 0.
                if (!"ok".equals(answer)) {
                  Log.e("SupersonicSDK", "Invalid server response: " + answer);
                  deltaCurrency = 0;
                }
                returnValue = deltaCurrency;
              }
            }
          }
        } catch (MalformedURLException e) {
          // Exceptions are only logged, and returnValue keeps whatever was set before the failure.
          Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
        } catch (IOException e) {
          Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
        } catch (Exception e) {
          Log.e("SupersonicSDK", "SupersonicCurrencyUpdate Error:", e);
        } finally {
          // Each close sits in its own try block, so a failure closing one stream does not skip
          // closing the other or disconnecting either connection.
          try{
          if (updateStream != null)
            updateStream.close();
        } catch (Exception e) {}
        try{
          if (claimStream != null)
            claimStream.close();
        } catch (Exception e) {}
        if (updateConnection != null)
          updateConnection.disconnect();
        if (claimConnection != null)
          claimConnection.disconnect();
        }
      }
      
      return returnValue;
    };

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      int oldListenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
      if (oldListenerIndex >= 0) {
        mCurrentCurrencyListener.onReceivedCurrency(result);
        if (oldListenerIndex + 1 < mCurrencyListeners.size()) {
          mCurrentCurrencyListener = mCurrencyListeners.get(oldListenerIndex + 1);
          mCurrencyRunner.run();
        } else {
          mCurrentCurrencyListener = mCurrencyListeners.get(0);
          mCurrencyTimeout = updateTimer(mCurrencyTimeout);
          mCurrencyHandler.postDelayed(mCurrencyRunner, mCurrencyTimeout * 1000);
        }
      } 
    }

    /**
     * Written in the constructor on the calling thread and read in doInBackground on a worker
     * thread.
     */
    private volatile String mUserIdentifier;
    private volatile String mApplicationName;
  };
  
  // }}}
}
