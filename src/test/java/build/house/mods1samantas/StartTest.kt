/*
 * Boots the app under Robolectric and checks the start-up path. The application object is
 * published as App.instance, and the manifest's launcher intent names Market. Once Market is set
 * up, its price text carries the font loaded from shok/font.otf.
 */
package build.house.mods1samantas

import android.widget.TextView

import build.house.mods1samantas.presentation.activity.Market

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** App starts, then the launcher activity opens the paywall in the app's default font. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensMarketWithDefaultFont() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app, App.instance)
        // The launcher intent is read from the package manager, so this tests the manifest entry
        // itself, not just that Market can be started.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Market::class.java.name, launch.component!!.className)

        val market = Robolectric.buildActivity(Market::class.java, launch).setup().get()

        val price = market.findViewById<TextView>(R.id.scrollice1)
        // Robolectric's typeface shadow records the asset path a font came from, so this shows the
        // default font reached views inflated in Market.
        assertEquals("shok/font.otf", shadowOf(price.typeface).fontDescription.familyName)
    }
}
