// Stand-in for Realm Java's RealmList: an unmanaged list (no model here holds a managed one).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    @Override
    public boolean isManaged() {
        // Always false, even for lists read from stored objects, which the library returns
        // managed.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        throw new UnsupportedOperationException("Sorting is only available on managed collections.");
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        throw new UnsupportedOperationException("Change listeners are only available on managed collections.");
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        throw new UnsupportedOperationException("Change listeners are only available on managed collections.");
    }
}
