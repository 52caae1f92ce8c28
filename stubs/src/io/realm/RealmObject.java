// Stand-in for Realm Java's RealmObject: base class of stored models.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
