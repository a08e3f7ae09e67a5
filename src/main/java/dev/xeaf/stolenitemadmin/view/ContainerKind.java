/*
 * Names the two kinds of nested container: block container or bundle.
 */
package dev.xeaf.stolenitemadmin.view;

public enum ContainerKind {
    BLOCK_CONTAINER,
    BUNDLE
}
