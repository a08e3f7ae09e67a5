// Stand-in for the Paper server API: a namespaced key.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
}
