// Stand-in for Realm Java's OrderedRealmCollection: common type of RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    boolean isManaged();

    boolean isValid();

    RealmResults<E> sort(String fieldName, Sort sortOrder);
}
