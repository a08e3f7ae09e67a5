// Stand-in for the Paper server API: the type of a persistent value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>() {
    };
}
