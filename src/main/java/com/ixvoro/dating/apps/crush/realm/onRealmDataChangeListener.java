/*
 * Callback the adapter invokes with each raw Realm change set before notifying its own rows.
 */
package com.ixvoro.dating.apps.crush.realm;

import io.realm.OrderedCollectionChangeSet;

public interface onRealmDataChangeListener {
   void onChange(Object o, OrderedCollectionChangeSet changes);
}
