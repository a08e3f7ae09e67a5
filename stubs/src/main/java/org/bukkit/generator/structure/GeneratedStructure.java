// Stand-in for the Paper server API: a structure that world generation placed.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public record GeneratedStructure(BoundingBox boundingBox) {

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
