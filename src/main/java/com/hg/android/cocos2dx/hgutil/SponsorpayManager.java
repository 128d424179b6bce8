/*
 * Polls a currency server through the SponsorPay SDK once for each registered listener in turn,
 * then passes the success or error response back to that same listener. requestCurrencyUpdate
 * resets the backoff and schedules the first poll on the UI thread after one second. Each SDK
 * callback either moves straight on to the next listener or, after the last one, waits 30, 60, 120
 * and then 300 seconds before starting a new round at the first listener. The listener list,
 * current-listener pointer, handler and backoff counter are shared between the public methods and
 * the callbacks.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.os.Handler;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;

import java.util.ArrayList;

public class SponsorpayManager implements SPCurrencyServerListener {
  
  private static final String LOG_TAG = "SponsorpayManager";

  // ==========================================================================
  //                                singleton
  // ==========================================================================
  // {{{
  
  private static SponsorpayManager sSharedInstance;
  
  public static SponsorpayManager sharedInstance() {
    if (null == sSharedInstance) {
      sSharedInstance = new SponsorpayManager();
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
    // Throws IndexOutOfBoundsException if no listener has been registered yet, so
    // registerCurrencyUpdateListener must be called first.
    mCurrentCurrencyListener = mCurrencyListeners.get(0);
    Activity rootActivity = Application.getInstance();
    rootActivity.runOnUiThread(new Runnable() {
     public void run() {
     if (mCurrencyHandler == null) {
       // Created inside the UI-thread runnable, so the Handler binds to the main looper and every
       // later postDelayed poll runs on the UI thread.
       mCurrencyHandler = new Handler();
     }
     // Clearing any pending run before posting leaves a single poll chain, and zeroing the timeout
     // makes the next round wait 30 seconds again.
     mCurrencyHandler.removeCallbacks(currencyRunner);
     mCurrencyTimeout = 0;
     mCurrencyHandler.postDelayed(currencyRunner, 1000);
    }});
  }
  
  public void registerCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener) {
    // Duplicates are ignored, so each listener is polled at most once per round.
    if (!mCurrencyListeners.contains(listener)) {
      mCurrencyListeners.add(listener);
    }
  }
  
  public void unregisterCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener) {
    mCurrencyListeners.remove(listener);
    // Only the pending delayed run is cancelled; a request already sent to the SDK still calls
    // back, and the callbacks then find the list empty.
    if (mCurrencyListeners.size() == 0 && mCurrencyHandler != null) {
      mCurrencyHandler.removeCallbacks(currencyRunner);
    }
  }

  // }}}  
  
  // ==========================================================================
  //                               Internals
  // ==========================================================================
  // {{{
  
  private boolean mEnableDebugLogs;
  private ArrayList<SponsorpayCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SponsorpayCurrencyUpdateListener>();
  private Handler mCurrencyHandler = null;
  private SponsorpayCurrencyUpdateListener mCurrentCurrencyListener = null;
  private int mCurrencyTimeout = 0;
  
  /**
   * Does nothing while no current listener is set. Otherwise it asks the SDK for coins with this
   * manager as the callback, so the result comes back in onSPCurrencyDeltaReceived or
   * onSPCurrencyServerError.
   */
  private Runnable currencyRunner = new Runnable() {
   public void run() {
     Activity rootActivity = Application.getInstance();
     if (mCurrentCurrencyListener != null) {
       String credentials = mCurrentCurrencyListener.getCredentials();
       SponsorPayPublisher.requestNewCoins(credentials, rootActivity.getApplicationContext(), SponsorpayManager.this, null, null, null);
     }
   }
  };
  
  /**
   * Backoff in seconds: 0 gives 30, 30 gives 60, 60 gives 120, and any other value (including 120
   * and 300) gives 300.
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

  public void onSPCurrencyDeltaReceived(
      SPCurrencyServerSuccesfulResponse response) {
    // If the current listener was unregistered while its request was in flight, indexOf returns
    // -1, no branch runs, and the poll chain ends here.
    int oldListenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
    if (oldListenerIndex >= 0) {
      mCurrentCurrencyListener.onSPCurrencyDeltaReceived(response);
      // For example, with three listeners and the current one at index 1, index 2 is polled at
      // once; at index 2 the pointer wraps to 0 and the next round is delayed by the backoff.
      if (oldListenerIndex + 1 < mCurrencyListeners.size()) {
        mCurrentCurrencyListener = mCurrencyListeners.get(oldListenerIndex + 1);
        currencyRunner.run();
      } else {
        mCurrentCurrencyListener = mCurrencyListeners.get(0);
        mCurrencyTimeout = updateTimer(mCurrencyTimeout);
        mCurrencyHandler.postDelayed(currencyRunner, mCurrencyTimeout * 1000);
      }
    } 
  }

  public void onSPCurrencyServerError(
      SPCurrencyServerErrorResponse errorResponse) {
    // Unlike the delta path, the chain goes on here even after the listener was unregistered.
    // indexOf gives -1, so polling restarts at index 0. With no listener left, polling stops.
    int oldListenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
    if (oldListenerIndex >= 0) {
      mCurrentCurrencyListener.onSPCurrencyServerError(errorResponse);
    }
    // Continuing from index -1 gives 0, so the first listener is polled immediately, without the
    // backoff delay.
    if (oldListenerIndex + 1 < mCurrencyListeners.size()) {
      mCurrentCurrencyListener = mCurrencyListeners.get(oldListenerIndex + 1);
      currencyRunner.run();
    } else if (!mCurrencyListeners.isEmpty()) {
      mCurrentCurrencyListener = mCurrencyListeners.get(0);
      mCurrencyTimeout = updateTimer(mCurrencyTimeout);
      mCurrencyHandler.postDelayed(currencyRunner, mCurrencyTimeout * 1000);
    }
  }
  
  // }}}
}
