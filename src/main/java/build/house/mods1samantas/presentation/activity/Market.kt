/*
 * Subscription paywall screen. onCreate builds a BillingClient and starts its connection, wires
 * the buttons and shows placeholder prices. When setup succeeds, cached subscription purchases are
 * checked. An active App.skubieDoo subscription sends the user straight to Pchelka. Otherwise the
 * video starts, the blocker hides and product details are fetched into skuDetails, which the
 * subscribe button needs before it can launch the purchase flow.
 */
package build.house.mods1samantas.presentation.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import build.house.mods1samantas.App
import build.house.mods1samantas.R

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bumptech.glide.Glide

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class Market : AppCompatActivity(), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Stays null until querySkuDetailsAsync returns the App.skubieDoo product; the subscribe
     * button checks it.
     */
    var skuDetails: SkuDetails? = null

    /**
     * Assigned in lbf, which onCreate calls before prepareButton, so every listener sees it set.
     */
    private lateinit var scarFace: BillingClient

    override fun attachBaseContext(newBase: Context) {
        // Wrapping lets the Calligraphy interceptor configured in App apply the default font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alpachinow)
        lbf()
        prepareButton()
        // Null fills both price texts with the fallback string until product details arrive.
        combinePrices(null)
    }



    private fun initPlayer(){
        val videoView = findViewById<VideoView>(R.id.scarface_vhs)
        // The android.resource URI is built from the package name and the raw resource id.
        videoView.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.boost}"))
        videoView.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = true
            mediaPlayer.start()
        }
    }

    private fun prepareButton(){

        val subscribeButton = findViewById<ImageView>(R.id.insertgifhere)
        Glide.with(this).load(R.drawable.applegiff)
            .into(subscribeButton)

        subscribeButton.setOnClickListener {

            // A null skuDetails, before details load or if the query failed, only shows a toast.
            skuDetails?.let {
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(it).build()
                scarFace.launchBillingFlow(this, flowParams)
            } ?: activitySays("Billing not ready")
        }

        val link1 = findViewById<TextView>(R.id.clickme1)
        link1.setOnClickListener {
            val go = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uiieid)))
            // FLAG_ACTIVITY_NEW_TASK opens the link in its own task, separate from this screen.
            go.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(go)
        }

        val link2 = findViewById<TextView>(R.id.clickme2)
        link2.setOnClickListener {
            val go = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.zzxcrrw)))
            go.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(go)
        }

    }

    private fun lbf(){

        val anastasia = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        scarFace = anastasia

        // Results arrive in onBillingSetupFinished or onBillingServiceDisconnected; purchase
        // results go to onPurchasesUpdated because this activity is the listener.
        scarFace.startConnection(this)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Any other response code, such as a user cancel, is ignored.
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
            processP1(purchases)
        }
    }

    private fun processP1(billingResult: List<Purchase>?){
        billingResult?.let {
            for(p in it){
                // Only purchases of App.skubieDoo in the PURCHASED state count; pending ones are
                // skipped.
                if(p.sku == App.skubieDoo && p.purchaseState == Purchase.PurchaseState.PURCHASED){
                    val o1 = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.purchaseToken)
                        .build()
                    // Acknowledgement is asynchronous, and gira runs only when its callback
                    // reports OK.
                    scarFace.acknowledgePurchase(o1){ bR ->
                        if(bR.responseCode == BillingClient.BillingResponseCode.OK){ // пришла оплата на акк
                            gira()
                        }
                    }
                }
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // This reads only subscription purchases that are already known, without going to the
            // network.
            val scar2 = scarFace.queryPurchases(BillingClient.SkuType.SUBS)
            processOldPurchases(scar2.purchasesList)
        }
    }

    private fun processOldPurchases(billingResult: List<Purchase>?){
        // It becomes true if any purchase matches. A null or empty list leaves it false and leads
        // to processWithNewSku.
        var sy = false

        billingResult?.let {
            for(p in it){
                if(p.sku == App.skubieDoo && p.purchaseState == Purchase.PurchaseState.PURCHASED){
                    sy = true
                }
            }
        }

        if(sy){
            gira()
        }else{
            processWithNewSku()
        }
    }

    private fun processWithNewSku(){

        // The video and the hidden blocker apply only when no active subscription was found.
        initPlayer()
        hideBlocker()

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(App.skubieDoo))
            .setType(BillingClient.SkuType.SUBS)
            .build()

        // On success, each matching product is saved and shown. A failed query leaves skuDetails
        // null and the placeholder prices in place.
        scarFace.querySkuDetailsAsync(params){ bR, list ->
            if(bR.responseCode == BillingClient.BillingResponseCode.OK && list != null){
                for(sk in list ){
                    if(sk.sku == App.skubieDoo){
                        skuDetails = sk
                        combinePrices(sk)
                    }
                }

            }

        }
    }

    private fun combinePrices(c: SkuDetails?){

        val block1 = findViewById<TextView>(R.id.scrollice1)

        // The price is joined straight onto the label: with a price of 2.99 the text is the
        // buy_it_now string followed directly by 2.99.
        block1.text = getString(R.string.buy_it_now) + (c?.price ?: getString(R.string.videpmagnitofon))

        val block2 = findViewById<TextView>(R.id.scrollice2)

        // The same price, or the fallback, appears twice, placed between three fixed strings.
        block2.text = getString(R.string.rendfield_1) + (c?.price
            ?: getString(R.string.videpmagnitofon)) + getString(R.string.rand_field2xt) + (c?.price
            ?: getString(R.string.videpmagnitofon)) + getString(R.string.rand_closefield)

    }

    private fun hideBlocker(){
        val blocker = findViewById<LinearLayout>(R.id.blocka)
        blocker.visibility = View.GONE
    }

    fun activitySays(s: String){
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    private fun gira(){
        // finish removes the paywall, so pressing back from Pchelka does not return to it.
        startActivity(Intent(this, Pchelka::class.java))
        finish()
    }

    /**
     * No reconnect is tried here, and skuDetails keeps whatever value it already had.
     */
    override fun onBillingServiceDisconnected() {

    }
}
