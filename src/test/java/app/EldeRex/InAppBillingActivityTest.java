/*
 * Exercises InAppBillingActivity under Robolectric, with a PlayBillingService (or a subclass of
 * it) answering whenever the screen binds the Play billing action. Most tests go through open(),
 * which registers that service, sets the activity up and drains the main looper, so each test
 * starts from the settled screen. The helpers then read checkbox state, button visibility and the
 * sku of the purchase the screen launches. Saved state is checked through StorageManager under the
 * "subscription" key.
 */
package app.EldeRex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    /**
     * Intent action the Play service is registered under; the test without Play makes this same
     * action unbindable.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Purchase JSON whose productId, one_month_subscription, is what the owned-subscription test
     * expects to find saved.
     */
    private static final String PURCHASE = "{\"productId\":\"one_month_subscription\",\"purchaseToken\":\"t\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as the host does, with Play installed and answering through billingService. */
    private ActivityController<InAppBillingActivity> open(IBinder billingService) {
        ComponentName play = new ComponentName("com.android.vending", "InAppBillingService");
        // A bindService call that reaches this component now connects to the given binder.
        shadowOf(app).setComponentNameAndServiceForBindService(play, billingService);
        // The package manager also needs the service and a BIND intent filter, so that looking up
        // a service for the action finds this component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(BIND));
        // AsyncTasks run at once on the calling thread, so their work is done before setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<InAppBillingActivity> controller = Robolectric.buildActivity(InAppBillingActivity.class).setup();
        // Runs what is queued on the main looper, such as the bind callbacks, so the screen shows
        // the billing answers before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static void assertShown(Activity activity, int shownId, int goneId) {
        assertEquals(View.VISIBLE, activity.findViewById(shownId).getVisibility());
        assertEquals(View.GONE, activity.findViewById(goneId).getVisibility());
    }

    private static String subscribe(Activity activity) {
        activity.findViewById(R.id.subscriptionButton).performClick();
        // The sku extra comes from the intent that PlayBillingService.getBuyIntent wraps in its
        // BUY_INTENT.
        return shadowOf(activity).getNextStartedActivity().getStringExtra("sku");
    }

    @Test
    public void opensWithOneYearCheckedAndNoSubscriptionSaved() {
        InAppBillingActivity activity = open(new PlayBillingService(app)).get();
        assertTrue(checked(activity, R.id.oneYearCheckbox));
        assertShown(activity, R.id.subscriptionButton, R.id.noClickButton);
        assertNull(ShadowToast.getLatestToast());
        // The default passed is null, so this passes only if an empty string was actually saved
        // under "subscription".
        assertEquals("", StorageManager.getString(app, "subscription", null));
    }

    @Test
    public void subscribesToTheCheckedPlanAndRefusesUnpaidOrUnsignedResults() {
        InAppBillingActivity activity = open(new PlayBillingService(app)).get();
        // With the opening selection, the sku that is sent is six_month_subscription.
        assertEquals("six_month_subscription", subscribe(activity));
        activity.findViewById(R.id.threeMonthCheckbox).performClick();
        // Checking one plan clears the other two.
        assertFalse(checked(activity, R.id.oneMonthCheckbox) || checked(activity, R.id.oneYearCheckbox));
        assertEquals("three_month_subscription", subscribe(activity));

        //The user leaves unpaid, then a paid result comes that the licence key does not sign
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The user leaves without paying: RESULT_CANCELED with RESPONSE_CODE 1.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        // After both results the screen is unchanged: the buy button is still offered, and no
        // toast has appeared.
        assertShown(activity, R.id.subscriptionButton, R.id.noClickButton);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void ownedSubscriptionShowsAlreadySubscribedAndIsSaved() {
        InAppBillingActivity activity = open(new PlayBillingService(app) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
                // Only the subscription query reports the purchase; the in-app query stays empty.
                if ("subs".equals(type)) {
                    // The lists from super are fresh ArrayLists, so appending to them changes the
                    // returned Bundle.
                    purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(PURCHASE);
                    purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signature");
                }
                return purchases;
            }
        }).get();
        assertShown(activity, R.id.noClickButton, R.id.subscriptionButton);
        // The saved value is the productId from PURCHASE.
        assertEquals("one_month_subscription", StorageManager.getString(app, "subscription", null));
    }

    @Test
    public void withoutPlayWarnsAndDoesNotSubscribe() {
        // Binding the BIND action now fails, and no service is registered because open() is not
        // used.
        shadowOf(app).declareActionUnbindable(BIND);
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));
        activity.findViewById(R.id.subscriptionButton).performClick();
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
        // No purchase screen was launched.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backFinishesAndLeavingReleasesBilling() {
        ActivityController<InAppBillingActivity> controller = open(new PlayBillingService(app));
        controller.get().findViewById(R.id.button_back).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Destroying the screen releases exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
