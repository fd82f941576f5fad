// Stand-in for Dandelion's OptionGroup: a named, collapsible list of options.
package net.azureaaron.dandelion.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public interface OptionGroup {
    static Builder createBuilder() {
        return new Builder();
    }

    Component name();

    boolean collapsed();

    List<Option<?>> options();

    final class Builder {
        private Component name = Component.empty();
        private boolean collapsed;
        private final List<Option<?>> options = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        /**
         * The description texts are ignored in this stub, while Dandelion keeps them and shows
         * them as the group's description.
         */
        public Builder description(Component... texts) {
            return this;
        }

        public Builder collapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new Built(name, collapsed, List.copyOf(options));
        }
    }

    record Built(Component name, boolean collapsed, List<Option<?>> options) implements OptionGroup {
    }
}
