// Stand-in for Realm Java's OrderedRealmCollectionChangeListener: told of each change of a live collection.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
