/*
 * Hosts the screens shown after the paywall. On a fresh start it fills main_container with MFrag,
 * and the two bottom buttons swap in a new MFrag or FavFrag. Every change goes through show, which
 * replaces whatever fragment is in the container.
 */
package build.house.mods1samantas.presentation.activity

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import build.house.mods1samantas.R
import build.house.mods1samantas.presentation.fragment.FavFrag
import build.house.mods1samantas.presentation.fragment.MFrag

import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * The catalogue behind the paywall: main_container shows MFrag, or FavFrag for the favourites.
 */
class Pchelka : AppCompatActivity() {

    /**
     * The base context is wrapped before super, so this activity's view inflation passes through
     * ViewPump and any interceptors the app registers with it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pchelka)
        // This runs only on a fresh start: after recreation the fragment manager restores the last
        // shown fragment itself, and adding MFrag here would throw that away.
        if (savedInstanceState == null) show(MFrag())
        findViewById<View>(R.id.show_mods).setOnClickListener { show(MFrag()) }
        findViewById<View>(R.id.show_favorites).setOnClickListener { show(FavFrag()) }
    }

    /**
     * With no back stack entry, back leaves the activity instead of returning to the previous
     * fragment. Each tap builds a new fragment, so its list is read again. commit runs later on
     * the main looper, not at once.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }
}
