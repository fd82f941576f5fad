/*
 * Holds the root values that HUD expressions read, plus the wrapper types that expressions
 * navigate through property, invoke and index. Maps and lists handed to `MapValue` or
 * `CollectionValue` pass through `wrapValue`, so nested maps and lists become wrappers too, while
 * `ObjectValue` instances pass through unchanged. `InventoryData` groups `ItemCollection`s of
 * `ItemData` and forwards `count` and `slot` to them. Unknown property names answer null, while an
 * unknown function name throws `EvaluationException`.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.model;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.hudtext.expression.ExpressionEngine;

import net.minecraft.world.item.ItemStack;

/** Immutable root values exposed to HUD expressions. */
public record HudDataSnapshot(
        long capturedAtNanos,
        Map<String, Object> roots) {
    public HudDataSnapshot {
        // Copies the roots into an insertion-ordered map behind an unmodifiable view, so later
        // changes to the caller's map do not reach the snapshot. A null map throws here, and root
        // values are not passed through `wrapValue`.
        roots = Collections.unmodifiableMap(new LinkedHashMap<>(roots));
    }

    public Map<String, Object> roots() {
        return roots;
    }

    public ExpressionEngine.Context expressionContext() {
        return new ExpressionEngine.Context(roots);
    }

    public ExpressionEngine.Context expressionContext(Map<String, ?> locals) {
        return expressionContext().withLocals(locals);
    }

    public static MapValue mapValue(Map<String, ?> values) {
        return new MapValue(values);
    }

    public static CollectionValue collectionValue(List<?> values, String... aliases) {
        // `Set.of` throws if an alias is repeated or null.
        return new CollectionValue(values, Set.of(aliases));
    }

    public static final class MapValue implements ExpressionEngine.IndexableValue {
        private final Map<String, Object> values;

        public MapValue(Map<String, ?> values) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            // Each value goes through `wrapValue`, so a nested map or list becomes a `MapValue` or
            // `CollectionValue`. Null values are kept as null.
            values.forEach((name, value) -> copy.put(name, wrapValue(value)));
            this.values = Collections.unmodifiableMap(copy);
        }

        public Map<String, Object> values() {
            return values;
        }

        @Override
        public Object property(String name) {
            return values.get(name);
        }

        @Override
        public Object invoke(String name, ExpressionEngine.Arguments arguments) {
            throw new ExpressionEngine.EvaluationException("Data objects do not have function '" + name + "'", 0);
        }

        @Override
        public Object index(Object selector) {
            // Keys are matched against the selector's display text, not its raw object.
            return values.get(ExpressionEngine.display(selector));
        }
    }

    /**
     * Extends `AbstractList`, so the collection can also be read as a read-only Java list.
     */
    public static final class CollectionValue extends AbstractList<Object> implements ExpressionEngine.IndexableValue {
        private final List<Object> values;
        private final Set<String> aliases;

        public CollectionValue(List<?> values, Set<String> aliases) {
            // `Stream.toList` yields an unmodifiable list that may hold nulls. `Set.copyOf`
            // rejects null aliases.
            this.values = values.stream().map(HudDataSnapshot::wrapValue).toList();
            this.aliases = Set.copyOf(aliases);
        }

        @Override
        public Object get(int index) {
            return values.get(index);
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public Object property(String name) {
            // Aliases are checked first, so an alias named "size" returns the collection itself
            // instead of its size.
            if (aliases.contains(name)) {
                return this;
            }
            return switch (name) {
                case "size" -> size();
                case "empty", "isEmpty" -> isEmpty();
                default -> null;
            };
        }

        @Override
        public Object invoke(String name, ExpressionEngine.Arguments arguments) {
            return switch (name) {
                // `get` is 0-based and goes through `index`. With no argument, the default of -1
                // makes it return null.
                case "get" -> index(arguments.positional(0, -1));
                // Joins display strings using the first argument as separator, default ", ". For
                // example, [a, b, c] gives "a, b, c", and an empty collection gives "".
                case "join" -> values.stream()
                        .map(ExpressionEngine::display)
                        .reduce((left, right) -> left + arguments.positionalString(0, ", ") + right)
                        .orElse("");
                default -> throw new ExpressionEngine.EvaluationException(
                        "Collections do not have function '" + name + "'", 0);
            };
        }

        @Override
        public Object index(Object selector) {
            if (selector instanceof Number number) {
                double numeric = number.doubleValue();
                // Selectors such as 1.5, NaN or infinity give null, while 2.0 selects index 2. A
                // huge finite value casts to `Integer.MAX_VALUE` and then fails the range check.
                if (!Double.isFinite(numeric) || numeric != Math.rint(numeric)) {
                    return null;
                }
                int index = (int) numeric;
                return index >= 0 && index < values.size() ? values.get(index) : null;
            }
            return null;
        }
    }

    /**
     * Turns plain maps and lists into wrappers and returns every other value, null included,
     * unchanged.
     */
    private static Object wrapValue(Object value) {
        if (value instanceof ExpressionEngine.ObjectValue) {
            return value;
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> strings = new LinkedHashMap<>();
            // Keys become strings via `String.valueOf`, so a null key becomes "null". Keys 1 and
            // "1" collide, and the later entry wins.
            map.forEach((key, entry) -> strings.put(String.valueOf((Object) key), entry));
            return new MapValue(strings);
        }
        if (value instanceof List<?> list) {
            // Lists nested inside data get no aliases.
            return new CollectionValue(list, Set.of());
        }
        return value;
    }

    public static final class InventoryData implements ExpressionEngine.ObjectValue {
        private final ItemCollection main;
        private final ItemCollection hotbar;
        private final ItemCollection armor;
        private final ItemData offhand;
        private final ItemCollection equipment;
        private final ItemCollection all;

        public InventoryData(
                ItemCollection main,
                ItemCollection hotbar,
                ItemCollection armor,
                ItemData offhand,
                ItemCollection equipment) {
            this.main = main;
            this.hotbar = hotbar;
            this.armor = armor;
            this.offhand = offhand;
            this.equipment = equipment;

            // `all` concatenates main, armor, offhand and equipment; the hotbar is not added. The
            // offhand is always added, even when empty. For example, 36 main, 4 armor, 1 offhand
            // and 0 equipment give an `all` and a "size" of 41.
            ArrayList<ItemData> combined = new ArrayList<>(main.items());
            combined.addAll(armor.items());
            combined.add(offhand);
            combined.addAll(equipment.items());
            // With no named slots, a name lookup on `all` never finds a slot.
            this.all = new ItemCollection(combined, Map.of(), true);
        }

        @Override
        public Object property(String name) {
            return switch (name) {
                case "main" -> main;
                case "hotbar" -> hotbar;
                case "armor" -> armor;
                case "offhand" -> offhand;
                case "equipment", "accessories" -> equipment;
                case "all" -> all;
                case "size" -> all.items().size();
                default -> null;
            };
        }

        @Override
        public Object invoke(String name, ExpressionEngine.Arguments arguments) {
            return switch (name) {
                // `count` searches every combined slot, but `slot` only searches the main
                // collection.
                case "count" -> all.invoke("count", arguments);
                case "slot" -> main.invoke("slot", arguments);
                default -> throw new ExpressionEngine.EvaluationException(
                        "Inventory does not have function '" + name + "'", 0);
            };
        }
    }

    public static final class ItemData implements ExpressionEngine.ObjectValue {
        /**
         * An amount of 0 makes `EMPTY` report itself as empty.
         */
        public static final ItemData EMPTY = new ItemData("", 0, "minecraft:air", "", ItemStack.EMPTY);
        private final String name;
        private final int amount;
        private final String type;
        private final String skyblockId;
        private final ItemStack renderStack;

        public ItemData(String name, int amount, String type, String skyblockId) {
            this(name, amount, type, skyblockId, ItemStack.EMPTY);
        }

        public ItemData(String name, int amount, String type, String skyblockId, ItemStack renderStack) {
            this.name = name == null ? "" : name;
            // Negative amounts are clamped to 0, which makes the item count as empty.
            this.amount = Math.max(0, amount);
            this.type = type == null ? "" : type;
            this.skyblockId = skyblockId == null ? "" : skyblockId;
            // Non-empty stacks are copied, so later changes to the caller's stack are not seen
            // here.
            this.renderStack = renderStack == null || renderStack.isEmpty() ? ItemStack.EMPTY : renderStack.copy();
        }

        public String name() {
            return name;
        }

        public int amount() {
            return amount;
        }

        public String type() {
            return type;
        }

        public String skyblockId() {
            return skyblockId;
        }

        public ItemStack renderStack() {
            return renderStack;
        }

        public boolean isEmpty() {
            // Emptiness depends only on amount, so an item with a type but amount 0 counts as
            // empty.
            return amount <= 0;
        }

        /** The render stack is not part of item identity. */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof ItemData item) {
                return amount == item.amount && name.equals(item.name) && type.equals(item.type)
                        && skyblockId.equals(item.skyblockId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that `equals` compares, leaving out the render stack.
            return Objects.hash(name, amount, type, skyblockId);
        }

        @Override
        public String toString() {
            return "ItemData[name=" + name + ", amount=" + amount + ", type=" + type + ", skyblockId=" + skyblockId
                    + "]";
        }

        @Override
        public Object property(String name) {
            return switch (name) {
                case "name" -> this.name;
                case "amount", "count" -> amount;
                case "type", "id" -> type;
                case "skyblockId" -> skyblockId;
                case "empty", "isEmpty" -> isEmpty();
                default -> null;
            };
        }

        @Override
        public Object invoke(String name, ExpressionEngine.Arguments arguments) {
            throw new ExpressionEngine.EvaluationException("Items do not have function '" + name + "'", 0);
        }
    }

    public static final class ItemCollection implements ExpressionEngine.IndexableValue {
        private final List<ItemData> items;
        private final Map<String, Integer> namedSlots;
        private final boolean available;

        public ItemCollection(List<ItemData> items) {
            this(items, Map.of(), true);
        }

        public ItemCollection(List<ItemData> items, Map<String, Integer> namedSlots, boolean available) {
            // `List.copyOf` and `Map.copyOf` make the collection unmodifiable and throw on null
            // elements, keys or values.
            this.items = List.copyOf(items);
            this.namedSlots = Map.copyOf(namedSlots);
            this.available = available;
        }

        public List<ItemData> items() {
            return items;
        }

        @Override
        public Object property(String name) {
            return switch (name) {
                case "items" -> items;
                case "size" -> items.size();
                // True when every item has amount 0, and also for an empty list, since `allMatch`
                // on an empty stream returns true.
                case "empty", "isEmpty" -> items.stream().allMatch(ItemData::isEmpty);
                case "available" -> available;
                default -> null;
            };
        }

        @Override
        public Object invoke(String name, ExpressionEngine.Arguments arguments) {
            return switch (name) {
                case "count" -> count(arguments);
                case "slot" -> slot(arguments);
                // `names` skips empty items, so the result can be shorter than `size`.
                case "names" -> items.stream()
                        .filter(item -> !item.isEmpty())
                        .map(ItemData::name)
                        .toList();
                default -> throw new ExpressionEngine.EvaluationException(
                        "Item collections do not have function '" + name + "'", 0);
            };
        }

        @Override
        public Object index(Object selector) {
            // Numeric selectors here are 0-based and return null when out of range, unlike `slot`,
            // which is 1-based and returns `EMPTY`.
            if (selector instanceof Number number) {
                double numeric = number.doubleValue();
                if (!Double.isFinite(numeric) || numeric != Math.rint(numeric)) {
                    return null;
                }
                int index = (int) numeric;
                return index >= 0 && index < items.size() ? items.get(index) : null;
            }
            // Non-numeric selectors are normalized, so " Helmet " and "helmet" find the same named
            // slot.
            String named = normalize(ExpressionEngine.display(selector));
            Integer index = namedSlots.get(named);
            return index != null && index >= 0 && index < items.size() ? items.get(index) : null;
        }

        private int count(ExpressionEngine.Arguments arguments) {
            String expectedName = normalize(arguments.namedString("name", ""));
            String expectedType = normalize(arguments.namedString("type", ""));
            String expectedSkyblockId = normalize(arguments.namedString("skyblockId", ""));
            // With no filter, every amount is summed; amounts 3, 0 and 5 give 8.
            if (expectedName.isEmpty() && expectedType.isEmpty() && expectedSkyblockId.isEmpty()) {
                return items.stream().mapToInt(ItemData::amount).sum();
            }
            // Filters combine with AND, and each compares stripped, lower-cased text. For example,
            // name=" Diamond " matches an item named "diamond".
            return items.stream()
                    .filter(item -> expectedName.isEmpty() || normalize(item.name()).equals(expectedName))
                    .filter(item -> expectedType.isEmpty() || normalize(item.type()).equals(expectedType))
                    .filter(item -> expectedSkyblockId.isEmpty() || normalize(item.skyblockId()).equals(expectedSkyblockId))
                    .mapToInt(ItemData::amount)
                    .sum();
        }

        /** Numeric selectors are 1-based; other selectors are looked up as slot names. */
        private ItemData slot(ExpressionEngine.Arguments arguments) {
            Object selector = arguments.positional(0, null);
            if (selector instanceof Number number) {
                // `intValue` truncates, so 1.9 selects slot 1, which is index 0. Selector 0 or a
                // value above `size` gives `EMPTY`.
                int index = number.intValue() - 1;
                return index >= 0 && index < items.size() ? items.get(index) : ItemData.EMPTY;
            }
            String named = normalize(ExpressionEngine.display(selector));
            Integer index = namedSlots.get(named);
            return index != null && index >= 0 && index < items.size() ? items.get(index) : ItemData.EMPTY;
        }
    }

    private static String normalize(String value) {
        // Null becomes "", which the filters in `count` treat as "no constraint".
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
