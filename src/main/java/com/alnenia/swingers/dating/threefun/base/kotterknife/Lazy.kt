/*
 * Gives Fragment properties that look up a child view by ID on first read and keep the result;
 * bindView throws if the Fragment has no view or no such ID, while bindOptionalView yields null.
 */
package com.alnenia.swingers.dating.threefun.base.kotterknife

import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
        Lazy { f: Fragment, desc -> f.view?.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${desc.name}' not found.") }

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> =
        Lazy { f: Fragment, _ -> f.view?.findViewById<V>(id) }

private class Lazy<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {

    private object EMPTY

    private var value: Any? = EMPTY

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // A null result is stored too, so a missing optional view is not looked up again.
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        return value as V
    }

}
