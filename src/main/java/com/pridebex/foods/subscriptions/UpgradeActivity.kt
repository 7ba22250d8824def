/*
 * Offers three subscription plans and buys them through Google Play Billing. onCreate binds the
 * views, shows the stored plan and connects the billing client. Once setup succeeds, the
 * subscription details for skuList are queried and stored in productList, and loadProductsIntoUI
 * wires each buy button to that product's billing flow. Play reports results to
 * onPurchasesUpdated, which acknowledges each purchase and then records the plan on the device.
 * The Elite plan also stores a mailing address in Firestore. The plan tapped is kept in
 * selectedAccountType between the button click and the acknowledgement callback, so the click must
 * come first.
 */
package com.pridebex.foods.subscriptions

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class UpgradeActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private lateinit var  txtRippleTitle: TextView
    private lateinit var  txtRippleDescription: TextView
    private lateinit var  txtRipplePrice: TextView
    private lateinit var  btnBuyRipple : Button
    private lateinit var txtSpinTitle: TextView
    private lateinit var txtSpinDescription: TextView
    private lateinit var txtSpinPrice: TextView
    private lateinit var btnBuySpin: Button
    private lateinit var txtEliteTitle: TextView
    private lateinit var txtEliteDescription: TextView
    private lateinit var txtElitePrice: TextView
    private lateinit var btnBuyElite: Button
    private lateinit var toolbar: Toolbar
    private lateinit var tvCurrentPlan: TextView

    /**
     * Product IDs queried as subscriptions; loadProductsIntoUI matches the returned details
     * against these same strings.
     */
    private val skuList = listOf<String>("ripple", "spin", "elite")
    /**
     * Filled by the query callback in loadAllSKUs; entries are appended and never cleared.
     */
    private val productList = ArrayList<SkuDetails>()
    private lateinit var billingClient: BillingClient
    /**
     * Set by a buy button just before its billing flow launches, and read only after
     * acknowledgement in updateAccountToDeviceAndFirebase; it stays empty until a button is
     * tapped.
     */
    private var selectedAccountType = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        txtRippleTitle = findViewById(R.id.tvRippleTitle)
        txtRippleDescription = findViewById(R.id.tvRippleDescription)
        txtRipplePrice = findViewById(R.id.tvRipplePrice)
        btnBuyRipple = findViewById(R.id.btnBuyRipple)
        txtSpinTitle = findViewById(R.id.tvSpinTitle)
        txtSpinDescription = findViewById(R.id.tvSpinDescription)
        txtSpinPrice = findViewById(R.id.tvSpinPrice)
        btnBuySpin = findViewById(R.id.btnBuySpin)
        txtEliteTitle = findViewById(R.id.tvEliteTitle)
        txtEliteDescription = findViewById(R.id.tvEliteDescription)
        txtElitePrice = findViewById(R.id.tvElitePrice)
        btnBuyElite= findViewById(R.id.btnBuyElite)
        tvCurrentPlan = findViewById(R.id.tvCurrentPlan)

        var sharedPrefs = getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        // Falls back to "FREE" when no plan is stored and uppercases with the device locale, so a
        // stored "spin" shows as "SPIN".
        var account = sharedPrefs!!.getString(App.PREF_KEY_ACCOUNT_TYPE, "FREE")?.uppercase(java.util.Locale.getDefault())

        tvCurrentPlan.text = "Current Subscription: ${account}"


        // Runs after all views are bound, because the billing callbacks later write prices and
        // listeners into them.
        setupBillingClient()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's Up arrow closes this screen; the item still goes on to the superclass.
            android.R.id.home -> {

                finish()
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called from the product query callback. For each returned product whose ID matches a plan,
     * it shows the price with a "/mo" suffix and gives that plan's button a listener that holds
     * this SkuDetails. A button whose product was not returned gets no listener.
     */
    private fun loadProductsIntoUI() {
        for (product in productList) {
            if (product.sku == "ripple") {
                txtRipplePrice.text = product.price + "/mo"
                btnBuyRipple.setOnClickListener {
                    // Recorded before the flow starts so the later acknowledgement knows which
                    // plan was bought; the purchase result arrives in onPurchasesUpdated, not
                    // here.
                    selectedAccountType = "ripple"
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(product)
                        .build()
                    val responseCode = billingClient.launchBillingFlow(this, flowParams)
                }

            }
            if (product.sku == "spin") {
                txtSpinPrice.text = product.price + "/mo"
                btnBuySpin.setOnClickListener {
                    selectedAccountType = "spin"
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(product)
                        .build()
                    val responseCode = billingClient.launchBillingFlow(this, flowParams)
                }
            }
            if (product.sku == "elite") {
                txtElitePrice.text = product.price + "/mo"
                btnBuyElite.setOnClickListener {
                    selectedAccountType = "elite"
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(product)
                        .build()
                    val responseCode = billingClient.launchBillingFlow(this, flowParams)
                }
            }


        }



    }


    private fun loadAllSKUs() {
        Log.d("BILLING READY?", billingClient.isReady().toString())
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult,
                                                     skuDetailsList ->
            Log.d(
                "BILLING",
                ""+billingResult.responseCode
            )
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                println("Billing Client RETTAGO")
                // The list is assumed non-null whenever the response is OK.
                for (skuDetails in skuDetailsList!!) {
                    productList.add(skuDetails)
                }
                loadProductsIntoUI()

            }
        }
    }

    private fun setupBillingClient() {
        // The billing library requires enablePendingPurchases before build; setListener(this)
        // routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // 0 is BillingResponseCode.OK; only then are products queried. Other setup codes,
                // and a later disconnect, are just logged and never retried.
                if (billingResult.responseCode == 0) {
                    Log.d("BILLING", "" + billingResult.responseCode)
                    loadAllSKUs()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("BILLING", "Setup Billing FAILED")
            }
        })
    }

    /**
     * With OK and a non-null list, every purchase's token is acknowledged; cancellation and other
     * response codes lead to no further action.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult != null) {
            if (billingResult!!.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    val purchaseToken = purchase.purchaseToken
                    // Play refunds subscriptions that are not acknowledged within a few days, so
                    // each purchase must pass through here.
                    acknowledgePurchase(purchaseToken)
                }
            } else if (billingResult!!.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            }
        }
    }

    private fun acknowledgePurchase(purchaseToken: String) {
        var acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // The completion lambda is what moves the account upgrade forward once Play answers the
        // acknowledgement.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
            it.responseCode
            it.debugMessage
            Log.d("BILLING", "Upgrade the user's account!!!")
            updateAccountToDeviceAndFirebase()
        }
    }

    /**
     * Saves the plan name and a numeric tier under separate preference keys, then asks for an
     * address when the plan is Elite.
     */
    private fun updateAccountToDeviceAndFirebase() {

        var sharedPrefs =
            applicationContext.getSharedPreferences(App.PREF_LOCATION, Context.MODE_PRIVATE)
        var editor = sharedPrefs.edit()
        editor.putString(App.PREF_KEY_ACCOUNT_TYPE, selectedAccountType)

        var newAccountValue: Int = 0
        // Maps the plan name to a tier, for example "spin" gives 2 and "elite" gives 4; any other
        // string, including the empty default, leaves 0.
        when (selectedAccountType) {
            "ripple" -> newAccountValue = 1
            "spin" -> newAccountValue = 2
            "wolf" -> newAccountValue = 3
            "elite" -> newAccountValue = 4

        }
        editor.putInt(App.PREF_KEY_ACCOUNT_VALUE, newAccountValue)
        // commit writes to disk synchronously, so the new plan is stored before the Elite check
        // runs.
        editor.commit()

        if (selectedAccountType=="elite") {
            confirmEliteEmailAddress()
        }

    }
    /**
     * Pre-fills the field with the signed-in user's email, or leaves it empty when no one is
     * signed in. Only CONFIRM saves the typed text; closing the dialog another way saves nothing.
     */
    private fun confirmEliteEmailAddress() {
        var builder =AlertDialog.Builder(this)
        builder.setTitle("Confirm your mailing address for Elite Subscription")
        val input = EditText(this)
        val currentUser = FirebaseAuth.getInstance().currentUser
        input.setText(currentUser?.email)
        input.setInputType(InputType.TYPE_CLASS_TEXT)
        input.setSingleLine()
        input.gravity =  Gravity.TOP or Gravity.LEFT
        builder.setView(input)
        builder.setPositiveButton("CONFIRM"){
                dialogInterface, i ->
            saveEmailAddress(input.text.toString())
        }
        var dialog = builder.create()
        dialog.show()
    }
    /**
     * Writes a single "address" field to the user's document in the "wavers" collection, with set
     * replacing any existing content of that document.
     */
    private fun saveEmailAddress(address: String) {

        val addressData = hashMapOf(
            "address" to address
        )
        var wavers = FirebaseFirestore
            .getInstance()
            .collection("wavers")
        val currentUser = FirebaseAuth.getInstance().currentUser


        // The document ID is the user's uid; with no signed-in user, toString on the null uid
        // yields the string "null". Only success gets a toast, since no failure listener is
        // attached.
        wavers.document(currentUser?.uid.toString())
            .set(addressData)
            .addOnSuccessListener { documentReference ->

                Toast.makeText(this, "Thank you for subscribing to EveryWaver Elite! Your address will be verified.", Toast.LENGTH_LONG).show()
            }

    }

    private fun setAccountValue(sku: String) {

    }
}
