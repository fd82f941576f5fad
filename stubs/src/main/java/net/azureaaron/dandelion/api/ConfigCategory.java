// Stand-in for Dandelion's ConfigCategory: a tab of the config screen holding groups and options in order.
package net.azureaaron.dandelion.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public interface ConfigCategory {
    static Builder createBuilder() {
        return new Builder();
    }

    Identifier id();

    Component name();

    /** Each entry is an OptionGroup or an Option, in the order they were added. */
    List<Object> entries();

    final class Builder {
        private Identifier id;
        private Component name = Component.empty();
        private final List<Object> entries = new ArrayList<>();

        public Builder id(Identifier id) {
            this.id = id;
            return this;
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder description(Component... texts) {
            return this;
        }

        public Builder group(OptionGroup group) {
            entries.add(group);
            return this;
        }

        public Builder option(Option<?> option) {
            entries.add(option);
            return this;
        }

        public ConfigCategory build() {
            return new Built(id, name, List.copyOf(entries));
        }
    }

    record Built(Identifier id, Component name, List<Object> entries) implements ConfigCategory {
    }
}
