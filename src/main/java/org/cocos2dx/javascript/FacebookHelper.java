/*
 * Bridges Facebook login to the JS side. init stores the activity and registers one login
 * callback, whose results arrive only when the activity forwards its results to onActivityResult;
 * toLogin then asks for the email permission. A successful login triggers a profile request, and
 * the user id, access token and email (or the name when no email is given) go to the
 * FacebookLoginResult event, while cancel, error and parse failures send cancel with an err code.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookHelper {

    private static CallbackManager callback;
    private static Activity       mainActiviy;

    private static String LOGIN_CALLBACK_EVENT = "FacebookLoginResult";

    /**
     * The failure payload has four entries: "cancel", two empty strings, then the error code.
     */
    static void callbackToJSWithError(String error){
        JsInterface.callJsEvent(LOGIN_CALLBACK_EVENT, new String[]{"cancel", "", "", error});

    }


    static void init(Activity activity){
        mainActiviy = activity;

        callback = CallbackManager.Factory.create();

        // 设置facebook账号变更后重新请求权限
        LoginManager.getInstance().setAuthType("rerequest");
        // Codes sent to JS: err_2 for an unreadable profile, err_3 for a cancelled login, err_4
        // for a login error.
        LoginManager.getInstance().registerCallback(callback, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                DLog.log("Facebook login success ");
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // A null object, or a missing id or name, throws here and is
                                    // caught below as err_2.
                                    String id = object.getString("id");
                                    String emailOrName = null;
                                    if(object.has("email")){
                                        emailOrName = object.getString("email");
                                    }else{
                                        DLog.log("Facebook response " + object.toString());
                                        emailOrName = object.getString("name");
                                    }
                                    DLog.log("Facebook getUser " + id + " " + emailOrName);

                                    // The success payload has three entries, unlike the four-entry
                                    // failure payload.
                                    JsInterface.callJsEvent(LOGIN_CALLBACK_EVENT, new String[]{id, loginResult.getAccessToken().getToken(), emailOrName});
                                }catch (Exception e){
                                    DLog.log("parse User error: " + e.getMessage());
                                    callbackToJSWithError("err_2");
                                }
                            }
                        });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                callbackToJSWithError("err_3");
            }

            @Override
            public void onError(FacebookException error) {
                DLog.log("Facebook login error: " + error.getMessage());
                callbackToJSWithError("err_4");
            }
        });
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data){
        // init must run first, since callback is only created there.
        callback.onActivityResult(requestCode, resultCode, data);
    }

    static void toLogin(){
        // Uses the activity stored by init; the login result comes back through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(mainActiviy, Arrays.asList("email"));
    }

}
