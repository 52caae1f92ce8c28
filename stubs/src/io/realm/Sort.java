// Stand-in for Realm Java's Sort: sort order of a query.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
