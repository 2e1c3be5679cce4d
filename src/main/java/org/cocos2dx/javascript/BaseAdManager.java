/*
 * Base for rewarded-ad managers. It stores the activity passed to init and reports results to
 * JavaScript by calling JsInterface.callJsMethod("JavaToJs") with the result string under the
 * "flag" key. The remaining methods are empty defaults that subclasses override.
 */
package org.cocos2dx.javascript;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BaseAdManager {
    /**
     * Static, so one retry counter is shared by every subclass and instance.
     */
    static protected int tryloadAdTimes = 0;
    protected int loadtimes = 0;
    protected Activity _activity;

    public void adCallBack(String rewardType) {
        Map<String, String> params = new HashMap<>();
        params.put("flag", rewardType);
        JsInterface.callJsMethod("JavaToJs", params);
    }

    public void loadRewardedAd(boolean isFirst) {

    }

    public void init(Activity activity) {
        this._activity = activity;
    }
    public void showRewardedVideo(){

    }
    public boolean hasAd(){
        return false;
    }
}
