package com.alnenia.swingers.dating.threefun.base.kotterknife

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private class Lazy<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {

    /**
     * A private sentinel rather than null, so an initializer returning null still runs only once.
     */
    private object EMPTY

    private var value: Any? = EMPTY

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        return value as V
    }

}
