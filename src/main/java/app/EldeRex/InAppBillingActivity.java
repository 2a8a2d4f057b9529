/*
 * Shows a subscription screen where three checkboxes act as a single choice among plans, and
 * starts the chosen purchase through the anjlab BillingProcessor library. onCreate wires the views
 * and sets the default plan, then builds the processor in initSubscription before reading its
 * owned-item lists, so that order matters. The processor's callbacks set readyToPurchase and call
 * checkIfUserIsSubscribed. That method reloads purchases, saves the first owned subscription ID
 * under "subscription" via StorageManager, and swaps the subscribe button for the
 * already-subscribed one. Purchase results reach the processor through onActivityResult, and
 * onDestroy releases it.
 */
package app.EldeRex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

public class InAppBillingActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "InAppBilling";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    private static final String ONE_MONTH_SUBSCRIPTION_ID = "one_month_subscription";
    private static final String THREE_MONTH_SUBSCRIPTION_ID = "three_month_subscription";
    private static final String YEARLY_SUBSCRIPTION_ID = "six_month_subscription";

    /**
     * Assigned in initSubscription during onCreate and null before then, so onActivityResult and
     * checkIfUserIsSubscribed depend on onCreate having run.
     */
    private BillingProcessor billingProcessor;

    private CheckBox checkBoxOneMonth;
    private CheckBox checkBoxThreeMonth;
    private CheckBox checkBoxOneYear;
    private Button buttonSubscription;
    private Button buttonAlreadySubscribed;

    /**
     * Set to true only by onBillingInitialized; until then a click on the subscribe button is
     * refused with a toast.
     */
    private boolean readyToPurchase = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);

        // The back button just closes this screen, with no billing cleanup beyond what onDestroy
        // does.
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        checkBoxOneMonth = findViewById(R.id.oneMonthCheckbox);
        checkBoxThreeMonth = findViewById(R.id.threeMonthCheckbox);
        checkBoxOneYear = findViewById(R.id.oneYearCheckbox);
        buttonSubscription = findViewById(R.id.subscriptionButton);
        buttonAlreadySubscribed = findViewById(R.id.noClickButton);

        //Setting default state for checkboxes
        checkBoxOneYear.setChecked(true);
        // The yearly box is checked by default, so exactly one plan is selected before the user
        // touches anything.
        checkBoxThreeMonth.setChecked(false);
        checkBoxOneMonth.setChecked(false);

        //Register OnClickListener on corresponding elements
        checkBoxOneMonth.setOnClickListener(this);
        checkBoxThreeMonth.setOnClickListener(this);
        checkBoxOneYear.setOnClickListener(this);
        buttonSubscription.setOnClickListener(this);

        //Hide already subscribed button
        buttonAlreadySubscribed.setVisibility(View.GONE);
        // The subscribe button is shown until checkIfUserIsSubscribed runs after billing
        // initializes and finds a subscription.
        buttonSubscription.setVisibility(View.VISIBLE);

        //Initialize subscription
        initSubscription();

        // Works only because initSubscription has already assigned billingProcessor; owned
        // products and subscriptions are logged for diagnostics only.
        List<String> products = billingProcessor.listOwnedProducts();
        for (int x = 0; x < products.size(); x++) {
            Log.e(TAG, "onCreate: Product : " + x + " : " + products.get(x));
        }

        List<String> subscriptions = billingProcessor.listOwnedSubscriptions();
        for (int x = 0; x < subscriptions.size(); x++) {
            Log.e(TAG, "onCreate: Subscription : " + x + " : " + subscriptions.get(x));
        }
    }


    @Override
    public void onClick(View view) {
        // Each checkbox case turns the other two off, so the boxes behave like radio buttons.
        // Clicking a box that is already checked toggles it off, but setChecked(true) then
        // re-checks it, so one box always stays selected.
        switch (view.getId()) {
            case R.id.oneMonthCheckbox:
                checkBoxOneYear.setChecked(false);
                checkBoxThreeMonth.setChecked(false);
                checkBoxOneMonth.setChecked(true);
                break;

            case R.id.threeMonthCheckbox:
                checkBoxOneYear.setChecked(false);
                checkBoxThreeMonth.setChecked(true);
                checkBoxOneMonth.setChecked(false);
                break;

            case R.id.oneYearCheckbox:
                checkBoxOneYear.setChecked(true);
                checkBoxThreeMonth.setChecked(false);
                checkBoxOneMonth.setChecked(false);
                break;

            case R.id.subscriptionButton:
                //Confirm status
                if (!readyToPurchase) {
                    Toast.makeText(this, "Billing not initialized.", Toast.LENGTH_SHORT).show();
                    return;
                }

                //Get selected subscription ID
                String selectedSubscription = YEARLY_SUBSCRIPTION_ID;

                // When neither the one-month nor the three-month box is checked, the value set
                // above is kept. subscribe then opens the purchase flow, whose result returns
                // through onActivityResult and, on success, onProductPurchased.
                if (checkBoxOneMonth.isChecked()) {
                    selectedSubscription = ONE_MONTH_SUBSCRIPTION_ID;
                } else if (checkBoxThreeMonth.isChecked()) {
                    selectedSubscription = THREE_MONTH_SUBSCRIPTION_ID;
                }

                //Initiate Purchase
                billingProcessor.subscribe(this, selectedSubscription);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate ended before initSubscription assigned the
        // processor.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The processor claims only the results of its own purchase requests; every other result
        // falls through to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initSubscription() {
        // This only warns the user; the processor is still created below either way.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT).show();
        }

        // These callbacks arrive after construction. Three of them end by refreshing the button
        // state through checkIfUserIsSubscribed.
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                //Show message
                Toast.makeText(getApplicationContext(), "Premium services subscribed!", Toast.LENGTH_LONG).show();

                //Check subscription status
                checkIfUserIsSubscribed();
            }

            // Errors are ignored, so readyToPurchase and the buttons keep their current state.
            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
                //Mark billings status
                readyToPurchase = true;

                //Check subscription status
                checkIfUserIsSubscribed();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                //Check subscription status
                checkIfUserIsSubscribed();
            }
        });
    }

    /**
     * This is reached only from billing callbacks. The boolean returned by
     * loadOwnedPurchasesFromGoogle serves as the flag for whether any purchases are owned.
     */
    private void checkIfUserIsSubscribed() {
        //Reload list from google
        boolean subscribedToAnyProducts = billingProcessor.loadOwnedPurchasesFromGoogle();


        // Only index 0 is saved: with two owned subscriptions just the first is stored, and with
        // none an empty string is stored.
        if (billingProcessor.listOwnedSubscriptions().size() > 0) {
            StorageManager.saveString(this, "subscription", billingProcessor.listOwnedSubscriptions().get(0));
        } else {
            StorageManager.saveString(this, "subscription", "");
        }


        if (subscribedToAnyProducts) {
            // Details are looked up with the ID saved just above. A non-null result means a
            // subscription transaction exists, so the already-subscribed button replaces the
            // subscribe button.
            TransactionDetails transactionDetails = billingProcessor.getSubscriptionTransactionDetails(StorageManager.getString(this, "subscription", ""));
            if (transactionDetails != null) {

                //Hide subscribe button
                buttonSubscription.setVisibility(View.GONE);

                //Show already subscribed button
                buttonAlreadySubscribed.setVisibility(View.VISIBLE);

            } else {
                //Hide already subscribed button
                buttonSubscription.setVisibility(View.VISIBLE);
                buttonAlreadySubscribed.setVisibility(View.GONE);
            }
        } else {
            //Hide already subscribed button
            buttonSubscription.setVisibility(View.VISIBLE);
            // When no purchases are owned, the screen returns to the same state as the onCreate
            // defaults.
            buttonAlreadySubscribed.setVisibility(View.GONE);
        }
    }
}
