/*
 * Sets up app-wide services once at startup: ViewPump with a Calligraphy default font, and a
 * default Realm configuration.
 */
package build.house.mods1samantas

import android.app.Application

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.realm.Realm
import io.realm.RealmConfiguration

class App : Application() {


    override fun onCreate() {
        super.onCreate()

        val viewpump = ViewPump.builder()
            .addInterceptor(
                CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                        .setDefaultFontPath("shok/font.otf")
                        .build()
                )
            )
            .build()
        ViewPump.init(viewpump)


        Realm.init(applicationContext)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true)
                .build()
        )

        // Assigned last; reading instance earlier throws, and AllUtils reads assets through it.
        instance = this
    }

    companion object{
        val skubieDoo = "top_addons"
        lateinit var instance: App
            private set
    }

}
