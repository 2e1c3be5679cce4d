package org.cocos2dx.javascript;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdmobBanner {
  private static final String TAG = "AdmobBanner";
  private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

  private static AdmobBanner _adbanner;
  private AdView _adView;
  private FrameLayout adContainerView;
  private FrameLayout.LayoutParams adLP;

  private AppActivity _activity;

  public static AdmobBanner getInstance() {
    if (_adbanner == null) {
      _adbanner = new AdmobBanner();
    }
    return _adbanner;
  }

  private void initializeMobileAdsSdk() {
    // Create a few views to set positions
    LinearLayout layout = new LinearLayout(_activity);
    adContainerView = new FrameLayout(_activity);
    adContainerView.setVisibility(View.GONE);
    FrameLayout.LayoutParams adliparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    adliparams.gravity = Gravity.BOTTOM | Gravity.CENTER;

    layout.addView(adContainerView, adliparams);

    // Add this view to the activity
    _activity.addContentView(layout,
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    MobileAds.initialize(_activity, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
        Log.d(TAG, "onInitializationComplete");
        AdmobBanner.getInstance().initAfterMobileAdsInit();
      }
    });
  }

  private AdSize getAdSize() {
    // Determine the screen width (less decorations) to use for the ad width.
    Display display = this._activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = outMetrics.density;

    float adWidthPixels = adContainerView.getWidth();

    // If the ad hasn't been laid out, default to the full screen width.
    if (adWidthPixels == 0) {
      adWidthPixels = outMetrics.widthPixels;
    }

    int adWidth = (int) (adWidthPixels / density);
    Log.d(TAG,"adWidthPixels:" + adWidthPixels + "density:" + density);
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(_activity, adWidth);
  }

  private void loadBanner() {
    Log.d(TAG, "bannerAd: loadBanner");
    AdRequest adRequest = new AdRequest.Builder().build();
    this._adView.loadAd(adRequest);
  }

  public void hide() {
    Log.d(TAG, "bannerAd: hide");
    this.adContainerView.setVisibility(View.GONE);
  }

  public void initAfterMobileAdsInit() {
    Log.d(TAG, "initAfterMobileAdsInit...");
    this._adView = new AdView(this._activity);
    this._adView.setAdSize(getAdSize());
    this._adView.setAdUnitId(AD_UNIT_ID);
    FrameLayout.LayoutParams adliparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    adliparams.gravity = Gravity.BOTTOM | Gravity.CENTER;


    this.adContainerView.setVisibility(View.GONE);
    this.adContainerView.addView(this._adView, adliparams);
    this._adView.setAdListener(new AdListener() {
      @Override
      public void onAdClicked() {
        // Code to be executed when the user clicks on an ad.
        Log.d(TAG, "bannerAd: onAdClicked");
      }

      @Override
      public void onAdClosed() {
        // Code to be executed when the user is about to return
        // to the app after tapping on an ad.
        Log.d(TAG, "bannerAd: onAdClosed");
      }

      @Override
      public void onAdFailedToLoad(LoadAdError adError) {
        // Code to be executed when an ad request fails.
        Log.d(TAG, "bannerAd: " + adError.toString());
      }

      @Override
      public void onAdImpression() {
        // Code to be executed when an impression is recorded
        // for an ad.
        Log.d(TAG, "bannerAd: onAdImpression");
      }

      @Override
      public void onAdLoaded() {
          // Code to be executed when an ad finishes loading.
        Log.d(TAG, "bannerAd: onAdLoaded");
      }

      @Override
      public void onAdOpened() {
          // Code to be executed when an ad opens an overlay that
          // covers the screen.
        Log.d(TAG, "bannerAd: onAdOpened");
      }
    });
    loadBanner();
  }

  public void setContext(AppActivity activity) {
    this._activity = activity;
    initializeMobileAdsSdk();
  }

  public void show() {
    Log.d(TAG, "bannerAd: show");
    this.adContainerView.setVisibility(View.VISIBLE);
  }
};
