// Stand-in for Realm Java's RealmModel: marker of classes the in-memory store can hold.
package io.realm;

public interface RealmModel {
}
