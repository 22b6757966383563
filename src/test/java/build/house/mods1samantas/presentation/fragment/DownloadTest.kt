/*
 * Opens the first mod's detail (tag "mod") and drives its download button through the storage
 * permission, the copy and the install step. A tap asks for permission, and the test answers by
 * calling onRequestPermissionsResult itself, granting the permission on the application shadow
 * first when the answer is yes. After a grant, the asset komods/mod1.mcaddon is copied into
 * Downloads, and two seconds of looper time later the button reads Install. Tapping it then opens
 * the game's import link or, if nothing handles that link, the game's store page.
 */
package build.house.mods1samantas.presentation.fragment

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import build.house.mods1samantas.R
import build.house.mods1samantas.presentation.activity.Pchelka

import java.io.File
import java.time.Duration

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** DFrag's download button copies the add-on, then hands it to the game. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * This is where the add-on is expected to land. Its bytes are compared with the asset, and its
     * path goes into the game link.
     */
    private val copy get() =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MMods/mod1.mcaddon")

    private fun openDetail(): Pchelka {
        val p = Robolectric.buildActivity(Pchelka::class.java).setup().get()
        // Row 0 is the mod whose asset is mod1.mcaddon.
        p.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        looper.idle()
        return p
    }

    private fun view(p: Pchelka, id: Int) =
        p.supportFragmentManager.findFragmentByTag("mod")!!.requireView().findViewById<View>(id)

    private fun title(p: Pchelka) = (view(p, R.id.downloadTitle) as TextView).text.toString()

    private fun tapDownloadAndAnswer(p: Pchelka, answer: Int) {
        view(p, R.id.download).performClick()
        // Robolectric records the permission request the tap made, giving the request code and
        // permissions to answer.
        val request = shadowOf(p).lastRequestedPermission
        // Emptying the started-activity queue means a later nextStartedActivity can only return
        // something started after this answer.
        shadowOf(p).clearNextStartedActivities()
        // Granting on the application shadow makes later permission checks agree with the answer
        // given below.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(p.application).grantPermissions(*request.requestedPermissions)
        // One result is given per requested permission, all with the same answer.
        p.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
    }

    @Test
    fun grantedDownloadCopiesThenInstallOpensGame() {
        val p = openDetail()
        tapDownloadAndAnswer(p, PackageManager.PERMISSION_GRANTED)

        assertEquals("Downloading", title(p))
        assertFalse(view(p, R.id.download).isEnabled || view(p, R.id.downloadTitle).isEnabled)
        // The copy is checked before any looper time passes, so it must be complete by the time
        // onRequestPermissionsResult returns.
        assertArrayEquals(p.assets.open("komods/mod1.mcaddon").readBytes(), copy.readBytes())

        // Two seconds of main-looper time must pass before the button switches from Downloading to
        // Install and is enabled again.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("Install", title(p))
        assertTrue(view(p, R.id.download).isEnabled && view(p, R.id.downloadTitle).isEnabled)

        view(p, R.id.download).performClick()
        val game = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, game.action)
        assertEquals("minecraft://?import=${copy.path}", game.dataString)
    }

    @Test
    fun installWithoutGameOpensStorePage() {
        // The permission is granted in advance, so the first tap downloads straight away with no
        // request to answer.
        val p = openDetail()
        shadowOf(p.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val pm = shadowOf(p.packageManager)
        // This web app handles only https views. With checkActivities on, starting an intent that
        // no activity resolves throws, so the minecraft link fails and the https page resolves.
        val store = ComponentName("store.app", "store.app.Web")
        pm.addActivityIfNotPresent(store)
        pm.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        shadowOf(p.application).checkActivities(true)

        view(p, R.id.download).performClick()
        looper.idleFor(Duration.ofSeconds(2))
        view(p, R.id.download).performClick()

        val page = shadowOf(p).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe", page.dataString)
    }

    @Test
    fun refusedPermissionCopiesNothing() {
        val p = openDetail()
        // Nothing is granted: the denial is reported by toast and no copy is created.
        tapDownloadAndAnswer(p, PackageManager.PERMISSION_DENIED)
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertFalse(copy.exists())
    }

    @Test
    fun failedCopyIsReportedAndOffersNoInstall() {
        // A file where the MMods folder goes, so the copy can't be written.
        copy.parentFile!!.apply { parentFile!!.mkdirs() }.writeText("")
        val p = openDetail()
        tapDownloadAndAnswer(p, PackageManager.PERMISSION_GRANTED)
        // The test still waits the two seconds, so the toast and the button state are checked
        // after any delayed switch has had its chance to run.
        looper.idleFor(Duration.ofSeconds(2))

        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        // After a failure, the button goes back to Download and stays enabled, rather than
        // offering Install.
        assertEquals("Download", title(p))
        assertTrue(view(p, R.id.download).isEnabled)
    }
}
