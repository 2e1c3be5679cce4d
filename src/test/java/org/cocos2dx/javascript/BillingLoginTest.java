/*
 * Robolectric tests drive the billing, Facebook, Google sign-in and Play Games helpers, then check
 * the scripts they send to JavaScript and the lines they write to the DLog log. Billing tests
 * reach private members of BillingHelper by reflection through billing(), and they build purchases
 * from JSON with purchase(). The b tests share one process, so only b1 sees the first initBilling
 * call. Each login test starts a flow and captures the activity it launched for a result. It then
 * feeds back a prepared result and checks which event reaches JavaScript.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGames;
import com.quavara.teaapp.Host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the billing client is made once per process
public class BillingLoginTest {
    /**
     * Builds the exact script the bridge is expected to run for an EventsMgr event. Arguments are
     * joined as quoted strings separated by commas, so event("a", "b") gives emit("a","b").
     * Nothing is escaped, so an argument containing a double quote would not match.
     */
    static String event(String... args) {
        return "if(globalThis.EventsMgr){globalThis.EventsMgr.emit(\"" + String.join("\",\"", args) + "\");}";
    }

    /**
     * Invokes the first declared static method of BillingHelper whose name matches, with args.
     * Overloads are not told apart by parameter types. If no method has that name, member is taken
     * as a static field: it is set to args[0] when an argument is given, and its value is returned
     * either way.
     */
    static Object billing(String member, Object... args) throws Exception {
        for (Method m : BillingHelper.class.getDeclaredMethods()) {
            if (m.getName().equals(member)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // When neither a method nor a field has this name, getDeclaredField throws and the test
        // fails.
        Field f = BillingHelper.class.getDeclaredField(member);
        f.setAccessible(true);
        if (args.length > 0) f.set(null, args[0]);
        return f.get(null);
    }

    static List<String> dlog() {
        return Host.logs("DLog");
    }

    /**
     * Every purchase is for product "a" and carries the token "tok-" plus its order id, so the
     * expected event can be built from the order id alone; state becomes purchaseState unchanged.
     */
    static Purchase purchase(String order, int state) throws Exception {
        return new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"a\",\"purchaseState\":" + state + ",\"purchaseToken\":\"tok-" + order + "\"}", "sig");
    }

    @Test
    public void b1_initBillingConnectsAndWarnsWithoutGooglePlay() throws Exception {
        Host.launch(null);
        BillingHelper.initBilling("a,b");
        // With no Play Store installed, the connection reports BILLING_UNAVAILABLE and JavaScript
        // receives a GOOGLEPLAY_NOT_FOUND error.
        assertEquals(event("native_error", "GOOGLEPLAY_NOT_FOUND"), JsInterfaceTest.lastJs());
        assertTrue(dlog().contains("Google connect error: " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        BillingHelper.initBilling("c");
        // Only the first initBilling call logs "initBilling"; the purchase query still fails as
        // SERVICE_DISCONNECTED.
        assertEquals(1, Collections.frequency(dlog(), "initBilling"));
        assertTrue(dlog().contains("Purchases response error: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
    }

    @Test
    public void b2_b3_pricesAndChargeNeedSkuDetails() throws Exception {
        Host.launch(null);
        // With no SKU details loaded, the price string is empty and charging reports
        // BILLING_NOT_INIT.
        assertEquals("", BillingHelper.getPriceString());
        BillingHelper.toCharge("a");
        assertEquals(event("native_error", "BILLING_NOT_INIT"), JsInterfaceTest.lastJs());
        // Writes two SkuDetails straight into the private skuList field instead of querying them.
        // Each product then adds its id, currency and price to the price string, each followed by
        // "|".
        billing("skuList", Arrays.asList(
                new SkuDetails("{\"productId\":\"a\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}"),
                new SkuDetails("{\"productId\":\"b\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_currency_code\":\"USD\"}")));
        assertEquals("a|USD|$0.99|b|USD|$1.99|", BillingHelper.getPriceString());
        // An unknown product id is only logged. A known one reaches launchBillingFlow, which fails
        // because the client is disconnected.
        BillingHelper.toCharge("zz");
        assertTrue(dlog().contains("can not find SkuDetail by key: zz"));
        BillingHelper.toCharge("b");
        assertTrue(dlog().contains("launchBillingFlow Error: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
    }

    @Test
    public void b4_purchasesGoToJsAndConfirmedOrdersAreConsumed() throws Exception {
        // A fully set-up AppActivity is needed for the pause and resume at the end.
        Host.boot();
        org.robolectric.android.controller.ActivityController<AppActivity> cocos = org.robolectric.Robolectric.buildActivity(AppActivity.class).setup();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        ((PurchasesUpdatedListener) billing("purchasesUpdatedListener")).onPurchasesUpdated(ok, Arrays.asList(purchase("GPA.1", 0), purchase("GPA.2", 4)));
        List<String> js = Host.logs(JsInterfaceTest.JS);
        assertEquals(event("charge_check_googleplay", "a", "GPA.1", "1", "tok-GPA.1"), js.get(js.size() - 2));
        assertEquals(event("charge_check_googleplay", "a", "GPA.2", "2", "tok-GPA.2"), js.get(js.size() - 1));
        // The purchase reported with state 4 is not held for confirmation, so confirming GPA.2
        // logs that it cannot be found.
        billing("onCheckComplete", null, "GPA.2");
        assertTrue(dlog().contains("onCheck orderId cannot find purchase: GPA.2"));
        // A non-null first argument leaves GPA.1 in place, so the following null confirmation
        // still finds it. That confirmation removes it, and a repeat then logs "cannot find".
        billing("onCheckComplete", "rejected", "GPA.1");
        billing("onCheckComplete", null, "GPA.1");
        assertFalse(dlog().contains("onCheck orderId cannot find purchase: GPA.1"));
        billing("onCheckComplete", null, "GPA.1");
        assertTrue(dlog().contains("onCheck orderId cannot find purchase: GPA.1"));
        // Counts the failed purchase queries (code -1) so far, showing that one pause and resume
        // runs exactly one more.
        int queries = Collections.frequency(dlog(), "Purchases response error: -1");
        cocos.pause().resume();
        assertEquals(queries + 1, Collections.frequency(dlog(), "Purchases response error: -1"));
    }

    /**
     * Runs queued main-looper work so the helper's launch happens. It then takes the next activity
     * started for a result, checks its request code and returns its intent.
     */
    static Intent startedForResult(Activity app, int requestCode) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void l1_facebookLoginResults() throws Exception {
        Activity app = Host.launch(null);
        // Request code that the Facebook login activity is expected to be started with.
        int facebook = 0xface;
        FacebookHelper.toLogin();
        // A cancelled result becomes "cancel" with err_3; an OK result without data gives err_4.
        shadowOf(app).receiveResult(startedForResult(app, facebook), Activity.RESULT_CANCELED, null);
        assertEquals(event("FacebookLoginResult", "cancel", "", "", "err_3"), JsInterfaceTest.lastJs());
        FacebookHelper.toLogin();
        Intent login = startedForResult(app, facebook);
        shadowOf(app).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(event("FacebookLoginResult", "cancel", "", "", "err_4"), JsInterfaceTest.lastJs());

        FacebookHelper.toLogin();
        login = startedForResult(app, facebook);
        // Reads the login request that the SDK put into the launch intent, so the token result
        // matches that request and its permissions.
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", "000000000000000", "fb-user", request.getPermissions(), null, null, null, null, null, null);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
        shadowOf(app).receiveResult(login, Activity.RESULT_OK, result);
        // Even a token result ends as "cancel" with err_2. It arrives asynchronously, so the test
        // waits for it instead of reading the last call.
        assertTrue(Host.await(JsInterfaceTest.JS, event("FacebookLoginResult", "cancel", "", "", "err_2")));
    }

    @Test
    public void l2_googleSignInResultsAndPlayStoreCheck() throws Exception {
        Activity app = Host.launch(null);
        // checkGooglePlay stays false until a package named com.android.vending is installed in
        // the shadow package manager.
        assertFalse(GoogleHelper.checkGooglePlay());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(GoogleHelper.checkGooglePlay());

        GoogleHelper.toLogin();
        Intent signIn = startedForResult(app, 354813244);
        // On cancellation, the code of the returned Status is sent after "err_".
        shadowOf(app).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(event("GoogleLoginResult", "cancel", "", "", "err_12501"), JsInterfaceTest.lastJs());
        Bundle account = new Bundle();
        account.putParcelable("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("tea@example.com", "com.google")));
        // An account built only from an email sends "null" for the first two fields and the email
        // third.
        shadowOf(app).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtras(account));
        assertEquals(event("GoogleLoginResult", "null", "null", "tea@example.com"), JsInterfaceTest.lastJs());

        // After init(null) the helper has no activity, so toLogin reports activity_null.
        GoogleHelper.init(null);
        GoogleHelper.toLogin();
        assertEquals(event("GoogleLoginResult", "cancel", "", "", "activity_null"), JsInterfaceTest.lastJs());
    }

    @Test
    public void l3_playGamesLoginResultsReplayAndPlayPc() throws Exception {
        Activity app = Host.launch(null);
        // Results follow the player state set through PlayGames: no player gives err_6, a player
        // without an auth code gives err_2, and one with a code gives id, code and name.
        GooglePlayGamesHelper.toLogin();
        assertEquals(event("PGSLoginResult", "cancel", "", "", "err_6"), JsInterfaceTest.lastJs());
        PlayGames.signInPlayer("p1", "Tea", null);
        GooglePlayGamesHelper.toLogin();
        assertEquals(event("PGSLoginResult", "cancel", "", "", "err_2"), JsInterfaceTest.lastJs());
        PlayGames.signInPlayer("p1", "Tea", "auth-code");
        GooglePlayGamesHelper.toLogin();
        assertEquals(event("PGSLoginResult", "p1", "auth-code", "Tea"), JsInterfaceTest.lastJs());
        // After signOut, toLogin still sends the earlier successful login.
        PlayGames.signOut();
        GooglePlayGamesHelper.toLogin();
        assertEquals(event("PGSLoginResult", "p1", "auth-code", "Tea"), JsInterfaceTest.lastJs());

        // With the HPE_EXPERIENCE feature present, init alone emits the signed-in player's result,
        // without a call to toLogin.
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        PlayGames.signInPlayer("pc1", "Desk", "pc-code");
        GooglePlayGamesHelper.init(app);
        assertEquals(event("PGSLoginResult", "pc1", "pc-code", "Desk"), JsInterfaceTest.lastJs());
    }
}
