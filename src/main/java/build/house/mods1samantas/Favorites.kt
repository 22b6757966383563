/*
 * Realm record pairing a unique primary-key id with a hash string.
 */
package build.house.mods1samantas

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Favorites (
    @PrimaryKey
    var id: Long = 0,
    var hash: String = ""

    ): RealmObject()
