/*
 * Manages AppLovin MAX rewarded video and reports its outcomes to JavaScript. init stores the
 * activity, selects the max mediation provider and starts the SDK; when that completes, the
 * rewarded ad is created and loaded and the banner manager's initAfterApplovinInit runs. A reward
 * sends "1" through adCallBack, while a display failure or a show request with no ready ad sends
 * "-1". Loads are retried with growing delays using the tryloadAdTimes counter inherited from
 * BaseAdManager, and the next ad is loaded after each one is hidden or fails to display.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.concurrent.TimeUnit;

public class AppLovinManager extends BaseAdManager implements MaxRewardedAdListener {

  private static final String TAG = "AppLovinManager";
  private static final String AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
  private static AppLovinManager _ad;
  private MaxRewardedAd rewardedAd;
  public static AppLovinManager getInstance() {
    if (_ad == null) {
      _ad = new AppLovinManager();
    }
    return _ad;
  }

  /**
   * Runs only from the SDK init callback; uses the activity stored by super.init.
   */
  void createRewardedAd() {
    rewardedAd = MaxRewardedAd.getInstance( AD_UNIT_ID, _activity );
    rewardedAd.setListener( this );
    rewardedAd.loadAd();
  }

  @Override
  public boolean hasAd(){
    // False until the SDK has finished initializing and the ad has been created.
    if ( rewardedAd == null ) return false;
    return rewardedAd.isReady();
  }

  @Override
  public void init(final Activity activity){
    super.init(activity);
    AppLovinSdk.getInstance( activity ).setMediationProvider( "max" );
    AppLovinSdk.initializeSdk( activity, new AppLovinSdk.SdkInitializationListener() {
      @Override
      public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
      {
        AppLovinManager.this.createRewardedAd();
        AppLovinBannerManager.getInstance().initAfterApplovinInit();
      }
    } );
  }

  @Override
  public void loadRewardedAd(boolean isFirst){
    // Requires createRewardedAd to have run, so that rewardedAd is set.
    rewardedAd.loadAd();
  }

  @Override
  public void onAdDisplayed( final MaxAd ad )
  {
  }

  @Override
  public void onAdHidden( final MaxAd ad )
  {
    // Rewarded ad is hidden. Pre-load the next ad
    rewardedAd.loadAd();
  }

  @Override
  public void onAdClicked( final MaxAd ad )
  {

  }

  @Override
  public void onAdLoadFailed(final String adUnitId, final MaxError error)
  {
    // Retry with exponential backoff, capped at 2^6 seconds
    tryloadAdTimes += 1;
    // Delay is 2^min(6, tries) seconds: the first failure waits 2 s, the third 8 s, and the sixth
    // and later ones 64 s.
    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, tryloadAdTimes)));
    // Handler() binds to the calling thread's looper, so the retry runs on that same thread.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        rewardedAd.loadAd();
      }
    }, delayMillis);
  }

  @Override
  public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
  {
    Log.d(TAG, String.format("error code:%d,error Message:%s,error info %s",error.getCode(),error.getMessage(),error.getAdLoadFailureInfo()));
    getInstance().adCallBack("-1");
    // Pre-load the next ad
    rewardedAd.loadAd();
  }

  @Override
  public void onAdLoaded( final MaxAd ad )
  {
    // A successful load resets the backoff, so the next failure waits 2 s again.
    tryloadAdTimes = 0;
  }

  @Override
  public void onUserRewarded(final MaxAd ad, final MaxReward reward)
  {
    getInstance().adCallBack("1");
  }

  @Override
  public void onRewardedVideoStarted(final MaxAd ad)
  {
  }

  @Override
  public void onRewardedVideoCompleted(final MaxAd ad)
  {
  }

  @Override
  public void showRewardedVideo(){
    // With no ready ad, JavaScript is told at once with "-1" instead of waiting for a callback.
    if (hasAd()) {
      rewardedAd.showAd();
    }else{
      getInstance().adCallBack("-1");
    }

  }
}
