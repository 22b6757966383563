/*
 * Shows one mod's picture, title and text, and lets the user mark it as a favorite, copy its file
 * and then open it. Favorite state is a Realm Favorites row keyed by the mod's hash. That row is
 * read when the view is built and is rewritten on each tap of the heart. The download button
 * stores its action in onPermissionGranted and then calls checkStoragePermission, so nothing is
 * copied or opened until write access is held. The action's branch follows status, which moves
 * from 0 to 1 only after a successful copy and a two-second wait.
 */
package build.house.mods1samantas.presentation.fragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import build.house.mods1samantas.AllUtils
import build.house.mods1samantas.Favorites
import build.house.mods1samantas.R

import io.realm.Realm

class DFrag(var data: ModsItemModel) : Fragment(R.layout.frag_detail) {
    private lateinit var backArrow: AppCompatImageView
    internal lateinit var downloadB: AppCompatImageView
    internal lateinit var downloadT: AppCompatTextView
    private lateinit var modImage: AppCompatImageView
    private lateinit var modTitle: AppCompatTextView
    internal lateinit var modF: AppCompatImageView
    private lateinit var desc: AppCompatTextView
    internal lateinit var realm: Realm
    // 0: mod not copied yet, 1: copied and ready to install
    internal var status: Int = 0
    /**
     * Holds the pending download-button action. It is replaced on each tap, so a late permission
     * result runs the action set by the latest tap.
     */
    var onPermissionGranted: ((Boolean) -> Unit)? = null
    /**
     * Set through setCloseListener. While it is null, the back arrow closes the fragment without
     * notifying anyone.
     */
    private var closeListener: OnCloseFragmentListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This instance is closed in onDestroyView, so it lives only as long as the view and the
        // click handlers that use it.
        realm = Realm.getDefaultInstance()
        backArrow = view.findViewById(R.id.back)
        downloadB = view.findViewById(R.id.download)
        downloadT = view.findViewById(R.id.downloadTitle)
        modImage = view.findViewById(R.id.mod_image)
        modTitle = view.findViewById(R.id.mod_title)
        modF = view.findViewById(R.id.detailFavorite)
        desc = view.findViewById(R.id.mod_text)

        modImage.setImageBitmap(AllUtils.getImageFromAssets(data.image))
        modTitle.text = data.title
        desc.text = data.text

        // A non-null row means this mod's hash is already stored, so the filled heart is shown.
        val f = realm.where(Favorites::class.java).equalTo("hash", data.hash).findFirst()
        modF.setImageDrawable(if (f != null) ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_on) else ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_off))

        backArrow.setOnClickListener {
            // The listener call after removal lets the screen underneath refresh. FavFrag, for
            // example, reloads its favorites, so a mod unmarked here drops out of its list.
            parentFragmentManager.beginTransaction().remove(this).detach(this).commit()
            closeListener?.onFragmentClosed()
        }

        downloadB.setOnClickListener {
            // The button action is stored here rather than run directly. It runs only once write
            // permission is granted: at once from checkStoragePermission, or later from
            // onRequestPermissionsResult with request code 202.
            onPermissionGranted = { granted: Boolean ->
                if (status == 0) {
                    // Text and button stay disabled through the copy and the timer, so taps during
                    // the two-second wait do nothing.
                    downloadT.text = "Downloading"
                    downloadT.isEnabled = false
                    downloadB.isEnabled = false
                    // A copy that could not be written restores the button and is reported.
                    if (!AllUtils.copyModToFile(data.file)) {
                        downloadT.text = "Download"; downloadT.isEnabled = true; downloadB.isEnabled = true
                        Toast.makeText(requireContext(), "Download failed", Toast.LENGTH_SHORT).show()
                    } else {
                        // onFinish fires about 2000 ms after start, and the ticks are ignored.
                        // Only then does status become 1, so the next tap takes the install
                        // branch.
                        object : CountDownTimer(2000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() { downloadT.text = "Install"; downloadT.isEnabled = true; downloadB.isEnabled = true; status = 1 }
                        }.start()
                    }
                } else if (status == 1) {
                    try {
                        val mcpeIntent = Intent(Intent.ACTION_VIEW)
                        mcpeIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        mcpeIntent.data = Uri.parse("minecraft://?import=${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/MMods/${data.file}")
                        startActivity(mcpeIntent)
                    } catch (e: ActivityNotFoundException) {
                        // No app handles the import URI, so the game's store listing is opened
                        // instead.
                        val playIntent = Intent(Intent.ACTION_VIEW)
                        playIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")
                        startActivity(playIntent)
                    } catch (e: Exception) {
                        // Any other failure only shows a toast. status stays 1, so another tap
                        // tries the install again.
                        Toast.makeText(requireContext(), "Unknown error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            checkStoragePermission()
        }

        modF.setOnClickListener {
            // The row is looked up again at tap time rather than reusing the earlier f, because
            // the favorite may have changed since the view was built.
            val f = realm.where(Favorites::class.java).equalTo("hash", data.hash).findFirst()
            if (f != null) {
                // Every row with this hash is deleted, so duplicate rows are cleared together.
                realm.executeTransaction { r -> r.where(Favorites::class.java).equalTo("hash", f.hash).findAll().deleteAllFromRealm() }
                modF.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_off))
            } else {
                // The new id is the current maximum plus one. With no rows, max is null and the id
                // is 1. With ids 1 and 4, the new id is 5.
                realm.executeTransaction { r -> val nid = (r.where(Favorites::class.java).max("id")?.toLong() ?: 0L) + 1; r.createObject(Favorites::class.java, nid).hash = data.hash }
                modF.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_on))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the instance opened in onViewCreated. The favorite handlers query it, so they
        // must not run after this point.
        realm.close()
    }

    fun setCloseListener(listener: OnCloseFragmentListener) { closeListener = listener }

    internal fun checkStoragePermission() {
        when {
            // If access is already granted, the stored action runs at once. Otherwise both storage
            // permissions are requested, and the answer arrives in onRequestPermissionsResult.
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED -> onPermissionGranted?.invoke(true)
            else -> requestStoragePermission()
        }
    }

    private fun requestStoragePermission() {
        // 202 is the code that onRequestPermissionsResult matches before running the stored
        // action.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 202)
    }

    @Deprecated("Deprecated")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 202) {
            // Only the first result is checked. The fragment's request hands the results back in
            // no fixed order, so this holds while both storage permissions are answered alike.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) onPermissionGranted?.invoke(true)
            else Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }
}
