/*
 * Shows an AppLovin MAX banner pinned to the bottom of the activity. init must be called first: it
 * adds a hidden full-screen FrameLayout container to the activity. AppLovinManager then calls
 * initAfterApplovinInit once the SDK is ready, which creates the banner view, adds it to that
 * container and starts loading. show and hide only toggle the container's visibility, and show
 * also requests a fresh load; all calls go through the single instance from getInstance.
 */
package org.cocos2dx.javascript;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Registers itself as the banner's listener, so the callbacks below receive its events.
 */
public class AppLovinBannerManager implements MaxAdViewAdListener {
  private static final String TAG = "AppLovinBannerManager";
  private static final String AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";

  /**
   * Single shared instance, created on the first getInstance call.
   */
  private static AppLovinBannerManager _ad;
  private FrameLayout adContainerView;
  private AppActivity activity;
  private MaxAdView adView;

  public static AppLovinBannerManager getInstance() {
    if (_ad == null) {
      _ad = new AppLovinBannerManager();
    }
    return _ad;
  }

  public void hide(){
    Log.d(TAG, "bannerAd: hide");
    // Before init, adContainerView is null; the exception is swallowed, so hide then does nothing.
    try {
      adContainerView.setVisibility(View.GONE);
    }catch(Exception e){}
  }

  public void init(final AppActivity activity){
    this.activity = activity;
    LinearLayout layout = new LinearLayout(this.activity);
    this.adContainerView = new FrameLayout(this.activity);
    // Starts hidden so nothing appears until show is called.
    this.adContainerView.setVisibility(View.GONE);
    FrameLayout.LayoutParams adliparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    adliparams.gravity = Gravity.BOTTOM | Gravity.CENTER;
    layout.addView(this.adContainerView, adliparams);

    // Add this view to the activity
    this.activity.addContentView(layout,
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

  }

  /**
   * Needs init to have run, since it uses the stored activity and the container.
   */
  void initAfterApplovinInit(){
    Log.d(TAG, "initAfterApplovinInit...");
    this.adView = new MaxAdView(AD_UNIT_ID, activity);
    this.adView.setListener(this);

    // Banner height depends on whether the device is a tablet.
    int heightDp;
    // Tablets get a 90 dp banner and phones 50 dp; for example, 50 dp on a screen with density 3
    // becomes 150 px through dpToPx.
    boolean isTablet = AppLovinSdkUtils.isTablet(activity);
    if (isTablet) {
      heightDp = 90;
    } else {
      heightDp = 50;
    };
    int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
    FrameLayout.LayoutParams adliparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, heightPx);
    adliparams.gravity = Gravity.BOTTOM | Gravity.CENTER;
    // Transparent so the game shows through any area of the view the ad does not fill.
    this.adView.setBackgroundColor(Color.TRANSPARENT);
    this.adContainerView.addView(this.adView,adliparams);
    this.adView.loadAd();
  }

  /**
   * Each listener callback below only logs; no state changes on load, failure or clicks.
   */
  @Override
  public void onAdLoaded(MaxAd ad) {
    Log.d(TAG, "onAdLoaded");
  }

  @Override
  public void onAdDisplayed(MaxAd ad) {
    Log.d(TAG, "onAdDisplayed");
  }

  @Override
  public void onAdHidden(MaxAd ad) {
    Log.d(TAG, "onAdHidden");
  }

  @Override
  public void onAdClicked(MaxAd ad) {
    Log.d(TAG, "onAdClicked");
  }

  @Override
  public void onAdLoadFailed(String adUnitId, MaxError error) {
    Log.d(TAG, "onAdLoadFailed");
  }

  @Override
  public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    Log.d(TAG, "onAdDisplayFailed");
  }

  @Override
  public void onAdExpanded( @NonNull MaxAd ad) {
    Log.d(TAG, "onAdExpanded");
  }

  @Override
  public void onAdCollapsed( @NonNull MaxAd ad) {
    Log.d(TAG, "onAdCollapsed");
  }

  public void show(){
    Log.d(TAG, "bannerAd: show");
    // If the banner view does not exist yet, loadAd throws and is swallowed after the container
    // has already been made visible.
    try {
      this.adContainerView.setVisibility(View.VISIBLE);
      this.adView.loadAd();
    }catch(Exception e){}

  }

};
