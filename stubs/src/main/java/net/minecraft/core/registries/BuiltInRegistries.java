// Stand-in for Minecraft's built-in registries of items and entity types; unknown ids register on first use.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Item::id, Item::new);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(EntityType::id, EntityType::new);

    private BuiltInRegistries() {
    }

    public static final class Registry<T> {
        private final Map<Identifier, T> values = new LinkedHashMap<>();
        private final Function<T, Identifier> keyOf;
        private final Function<Identifier, T> factory;

        Registry(Function<T, Identifier> keyOf, Function<Identifier, T> factory) {
            this.keyOf = keyOf;
            this.factory = factory;
        }

        public synchronized <V extends T> V register(V value) {
            values.put(keyOf.apply(value), value);
            return value;
        }

        public Identifier getKey(T value) {
            return keyOf.apply(value);
        }

        public synchronized T getValue(Identifier id) {
            // An unknown id creates and keeps a new value, unlike Minecraft, where a defaulted
            // registry gives its default (air for items).
            return values.computeIfAbsent(id, factory);
        }
    }
}
