/*
 * Drives the Market paywall against BillingClient's shared product, purchase and approval lists.
 * BillingClient posts its answers to the main looper, so after opening the screen or tapping, each
 * test idles the looper before checking. A sku in approved makes a purchase succeed, and any other
 * sku comes back as cancelled. The tests cover the price text before and after store details
 * arrive, buying with no details, a cancelled purchase, an approved purchase, an existing
 * subscription, and the two link buttons.
 */
package build.house.mods1samantas.presentation.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView

import build.house.mods1samantas.R

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The paywall, driven through the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketTest {

    /**
     * The three lists live in BillingClient's companion object and outlive a single test. Without
     * clearing them, a product or purchase from one test would leak into the next.
     */
    @Before
    fun emptyStore() {
        BillingClient.products.clear()
        BillingClient.purchases.clear()
        BillingClient.approved.clear()
    }

    private fun offerSubscription() {
        // The sku and type must match what Market asks for, or querySkuDetailsAsync answers with
        // an empty list and no price appears.
        BillingClient.products.add(SkuDetails("top_addons", BillingClient.SkuType.SUBS, "$2.99"))
    }

    /**
     * setup runs the activity through create, start, resume and visible. Billing answers stay
     * queued on the main looper until idle runs.
     */
    private fun open() = Robolectric.buildActivity(Market::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(market: Market, id: Int) = market.findViewById<TextView>(id).text.toString()

    @Test
    fun pricesShowPlaceholderThenStorePriceOnceUnpaid() {
        offerSubscription()
        // Only create runs here, so the views can be read before any billing answer is delivered.
        // At that point the price shows the placeholder and blocka still covers the screen.
        val controller = Robolectric.buildActivity(Market::class.java).create()
        val market = controller.get()
        val none = market.getString(R.string.videpmagnitofon)
        assertEquals(market.getString(R.string.buy_it_now) + none, text(market, R.id.scrollice1))
        assertEquals(View.VISIBLE, market.findViewById<View>(R.id.blocka).visibility)

        // Finishing the lifecycle and idling delivers the connection, purchases and sku answers.
        // After that, blocka is hidden and the placeholder gives way to the store price.
        controller.start().resume().visible()
        idle()

        assertEquals(View.GONE, market.findViewById<View>(R.id.blocka).visibility)
        val video = shadowOf(market.findViewById<VideoView>(R.id.scarface_vhs))
        assertEquals("android.resource://${market.packageName}/${R.raw.boost}", video.videoURIString)
        assertEquals(market.getString(R.string.buy_it_now) + "$2.99", text(market, R.id.scrollice1))
        // scrollice2 puts the same price in twice, between three fixed strings. With "$2.99" it
        // reads rendfield_1, "$2.99", rand_field2xt, "$2.99" and rand_closefield.
        assertEquals(
            market.getString(R.string.rendfield_1) + "$2.99" + market.getString(R.string.rand_field2xt) +
                "$2.99" + market.getString(R.string.rand_closefield),
            text(market, R.id.scrollice2)
        )
    }

    @Test
    fun buyBeforeDetailsSaysBillingNotReady() {
        val market = open()
        idle()
        // No product was offered, so the query answered with an empty list. Market has no
        // SkuDetails to launch a flow with and shows this toast instead.
        market.findViewById<View>(R.id.insertgifhere).performClick()
        assertEquals("Billing not ready", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unpaidAnswerLeavesPaywallOpen() {
        offerSubscription()
        val market = open()
        idle()
        // top_addons is not in approved, so the flow answers onPurchasesUpdated with USER_CANCELED
        // and a null list.
        market.findViewById<View>(R.id.insertgifhere).performClick()
        idle()
        assertFalse(market.isFinishing)
        assertNull(shadowOf(market).nextStartedActivity)
    }

    @Test
    fun purchaseIsAcknowledgedAndOpensCatalogue() {
        offerSubscription()
        // Approving the sku makes the flow add a PURCHASED purchase with token "token-1"
        // (purchases was emptied, so size 0 plus 1). A later acknowledgePurchase with that token
        // then finds it held and answers OK.
        BillingClient.approved.add("top_addons")
        val market = open()
        idle()
        market.findViewById<View>(R.id.insertgifhere).performClick()
        idle()
        // nextStartedActivity takes the first recorded start, so Pchelka was the first activity
        // Market started.
        assertEquals(Pchelka::class.java.name, shadowOf(market).nextStartedActivity.component!!.className)
        assertTrue(market.isFinishing)
    }

    @Test
    fun existingSubscriptionSkipsPaywall() {
        // queryPurchases returns this held subscription, so Market goes to the catalogue with no
        // tap and without any product being offered.
        BillingClient.purchases.add(
            Purchase("top_addons", BillingClient.SkuType.SUBS, Purchase.PurchaseState.PURCHASED, "held")
        )
        val market = open()
        idle()
        assertEquals(Pchelka::class.java.name, shadowOf(market).nextStartedActivity.component!!.className)
        assertTrue(market.isFinishing)
    }

    @Test
    fun linksOpenTheirPages() {
        val market = open()
        // Each click must start an ACTION_VIEW intent whose data is that link's string resource.
        // nextStartedActivity removes each intent as it reads it, so the second pass sees only the
        // second click.
        for ((id, url) in listOf(R.id.clickme1 to R.string.uiieid, R.id.clickme2 to R.string.zzxcrrw)) {
            market.findViewById<View>(id).performClick()
            val go = shadowOf(market).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, go.action)
            assertEquals(market.getString(url), go.dataString)
        }
    }
}
