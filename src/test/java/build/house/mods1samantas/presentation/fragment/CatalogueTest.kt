/*
 * Exercises the Pchelka screens against Realm's in-memory tables, where each Favorites row pairs a
 * numeric id with a mod hash. Helpers seed favourites, read them back as id-hash pairs, and reach
 * rows of recyclerView, which both the list and the favourites screen use. Hearts are identified
 * by the drawable resource Robolectric recorded when loading them, so ic_favorite_on and
 * ic_favorite_off show the state. Taps are followed by idle so that fragment commits and posted
 * work finish before the checks.
 */
package build.house.mods1samantas.presentation.fragment

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import build.house.mods1samantas.Favorites
import build.house.mods1samantas.R
import build.house.mods1samantas.presentation.activity.Pchelka

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The catalogue, favourites and detail behind the paywall. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    /**
     * Ids follow argument order starting at 1, so favourite("b2e4", "c3d5") stores 1 to b2e4 and 2
     * to c3d5. The key is set by createObject and the hash right after, inside one transaction.
     */
    private fun favourite(vararg hashes: String) = Realm.getDefaultInstance().executeTransaction { r ->
        hashes.forEachIndexed { i, h -> r.createObject(Favorites::class.java, i + 1L).hash = h }
    }

    /**
     * The rows come back in table order, which is insertion order, so the expected lists below
     * follow the order of the taps.
     */
    private fun stored() = Realm.getDefaultInstance().where(Favorites::class.java).findAll().map { it.id to it.hash }

    private fun open() = Robolectric.buildActivity(Pchelka::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * findViewHolderForAdapterPosition finds only rows that are laid out, so the rows used must be
     * on screen; otherwise the !! fails the test.
     */
    private fun row(p: Pchelka, i: Int) =
        p.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    private fun rows(p: Pchelka) = p.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount

    private fun tapHeart(p: Pchelka, i: Int) {
        row(p, i).findViewById<View>(R.id.favorite_button).performClick()
        idle()
    }

    private fun title(v: View) = v.findViewById<TextView>(R.id.mod_title).text.toString()

    /**
     * createdFromResId is the drawable resource the image was loaded from, which tells which heart
     * is showing.
     */
    private fun heart(v: View, id: Int = R.id.favorite_button) =
        shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun catalogueShowsEveryModWithStoredHearts() {
        // b2e4 belongs to the second mod, Magic Pets. Seeding it before opening checks that the
        // list reads stored favourites when it loads.
        favourite("b2e4")
        val p = open()
        assertEquals(3, rows(p))
        assertEquals(listOf("Sky Castles", "Magic Pets", "Deep Caves"), (0..2).map { title(row(p, it)) })
        assertEquals("Tame foxes that follow you.", row(p, 1).findViewById<TextView>(R.id.mod_text).text.toString())
        assertNotNull(row(p, 2).findViewById<ImageView>(R.id.mod_image).drawable)
        assertEquals(
            listOf(R.drawable.ic_favorite_off, R.drawable.ic_favorite_on, R.drawable.ic_favorite_off),
            (0..2).map { heart(row(p, it)) }
        )
    }

    @Test
    fun listHeartTogglesFavouriteByHashWithNextId() {
        val p = open()
        // Rows 0 and 2 carry hashes a1f3 and c3d5. With an empty table, the first favourite gets
        // id 1 and the next gets id 2.
        tapHeart(p, 0)
        tapHeart(p, 2)
        assertEquals(listOf(1L to "a1f3", 2L to "c3d5"), stored())
        assertEquals(R.drawable.ic_favorite_on, heart(row(p, 0)))

        // Unfavouriting row 0 deletes 1 to a1f3. Row 1's new favourite then gets id 3, one more
        // than the highest id still stored (2). Counting rows plus one would give 2 again and
        // clash with c3d5.
        tapHeart(p, 0)
        tapHeart(p, 1)
        assertEquals(listOf(2L to "c3d5", 3L to "b2e4"), stored())
        assertEquals(R.drawable.ic_favorite_off, heart(row(p, 0)))
    }

    @Test
    fun favouritesScreenShowsOnlyFavouritesAndDropsUnfavourited() {
        // Only Magic Pets and Deep Caves are seeded, so the favourites screen must show just those
        // two, in stored order.
        favourite("b2e4", "c3d5")
        val p = open()
        p.findViewById<View>(R.id.show_favorites).performClick()
        idle()
        assertEquals(listOf("Magic Pets", "Deep Caves"), (0..1).map { title(row(p, it)) })

        // Unhearting Magic Pets here removes it from both the store and the list at once. Deep
        // Caves keeps its id 2.
        tapHeart(p, 0)
        assertEquals(1, rows(p))
        assertEquals(listOf(2L to "c3d5"), stored())

        // Row 0 is now Deep Caves. Tapping it opens the detail, which is the last fragment added.
        row(p, 0).performClick()
        idle()
        assertEquals("Deep Caves", title(p.supportFragmentManager.fragments.last().requireView()))
    }

    @Test
    fun detailTogglesFavouriteAndListReloadsOnBack() {
        val p = open()
        row(p, 1).performClick()
        idle()
        // The detail is committed under the tag "mod", and that tag is how the test reaches it.
        val frag = p.supportFragmentManager.findFragmentByTag("mod")!!
        val detail = frag.requireView()
        assertEquals("Magic Pets", title(detail))
        assertEquals("Tame foxes that follow you.", detail.findViewById<TextView>(R.id.mod_text).text.toString())
        assertNotNull(detail.findViewById<ImageView>(R.id.mod_image).drawable)
        assertEquals(R.drawable.ic_favorite_off, heart(detail, R.id.detailFavorite))

        // No idle is needed here: the detail heart and the store both change within the click
        // itself. The store was empty, so the new favourite gets id 1.
        detail.findViewById<View>(R.id.detailFavorite).performClick()
        assertEquals(R.drawable.ic_favorite_on, heart(detail, R.id.detailFavorite))
        assertEquals(listOf(1L to "b2e4"), stored())

        // After back and idle, the detail fragment is gone and the list row shows the heart set in
        // the detail. So the list is read from the store again, not kept from before.
        detail.findViewById<View>(R.id.back).performClick()
        idle()
        assertFalse(frag.isAdded)
        assertEquals(R.drawable.ic_favorite_on, heart(row(p, 1)))
    }
}
