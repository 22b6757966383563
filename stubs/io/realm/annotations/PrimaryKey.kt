/* Stand-in for Realm's @PrimaryKey: the field that createObject sets. See io/realm/Realm.kt. */
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
