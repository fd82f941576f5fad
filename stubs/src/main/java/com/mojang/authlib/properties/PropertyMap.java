// Stand-in for authlib's PropertyMap: a profile's properties, several per name allowed, in insertion order.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public final class PropertyMap {
    private final List<Property> properties = new ArrayList<>();

    public void put(String name, Property property) {
        properties.add(property);
    }

    public void forEach(BiConsumer<String, Property> action) {
        properties.forEach(property -> action.accept(property.name(), property));
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
