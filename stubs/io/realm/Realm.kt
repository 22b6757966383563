/*
 * Stand-in for the Realm database, whose native core is built for Android devices only and can't
 * load under Robolectric. It keeps objects in memory, matches queries by field value through
 * reflection, and writes every table to a JSON file in the app's files directory after each
 * transaction; init reads that file back, so the data survives a restart of the app.
 */
package io.realm

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field

abstract class RealmObject

class RealmConfiguration private constructor() {
    class Builder {
        fun deleteRealmIfMigrationNeeded() = this
        fun allowWritesOnUiThread(allow: Boolean) = this
        fun build() = RealmConfiguration()
    }
}

class RealmResults<E>(private val table: MutableList<Any>, private val matched: List<E>) : List<E> by matched {
    fun deleteAllFromRealm() {
        table.removeAll { o -> matched.any { it === o } }
    }
}

class RealmQuery<E>(private val cls: Class<E>, private val table: MutableList<Any>) {
    private val conditions = mutableListOf<Pair<Field, Any?>>()

    fun equalTo(field: String, value: String?) = apply { conditions.add(Realm.field(cls, field) to value) }

    fun findAll(): RealmResults<E> =
        RealmResults(table, table.filter { o -> conditions.all { (f, v) -> f.get(o) == v } }.map { cls.cast(it) })

    fun findFirst(): E? = findAll().firstOrNull()

    fun max(field: String): Number? {
        val f = Realm.field(cls, field)
        return findAll().map { f.get(it) as Number }.maxByOrNull { it.toDouble() }
    }
}

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E> where(cls: Class<E>) = RealmQuery(cls, table(cls))

    /**
     * This works outside a transaction and accepts a duplicate primary key, unlike Realm, which
     * throws in both cases.
     */
    fun <E> createObject(cls: Class<E>, primaryKeyValue: Any?): E {
        val o = cls.getDeclaredConstructor().newInstance()
        fields(cls).first { it.isAnnotationPresent(PrimaryKey::class.java) }.set(o, primaryKeyValue)
        table(cls).add(o as Any)
        return o
    }

    fun close() {}

    /**
     * Changes made before an exception in the transaction are kept in memory here, unlike Realm,
     * which cancels the transaction.
     */
    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
        file?.writeText(gson.toJson(stored + tables.mapKeys { it.key.name }))
    }

    companion object {
        private val gson = Gson()
        private var file: File? = null
        private var stored = mapOf<String, JsonArray>()
        private val tables = mutableMapOf<Class<*>, MutableList<Any>>()

        fun init(context: Context) {
            file = File(context.filesDir, "default.realm.json")
            stored = file!!.takeIf { it.exists() }?.let {
                gson.fromJson<Map<String, JsonArray>>(it.readText(), object : TypeToken<Map<String, JsonArray>>() {}.type)
            } ?: mapOf()
            tables.clear()
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {}

        fun getDefaultInstance() = Realm()

        private fun table(cls: Class<*>) = tables.getOrPut(cls) {
            stored[cls.name]?.map { gson.fromJson(it, cls) as Any }?.toMutableList() ?: mutableListOf()
        }

        private fun fields(cls: Class<*>): List<Field> =
            generateSequence(cls) { it.superclass }.flatMap { it.declaredFields.asSequence() }.onEach { it.isAccessible = true }.toList()

        internal fun field(cls: Class<*>, name: String) = fields(cls).first { it.name == name }
    }
}
