// Stand-in for Dandelion's ButtonOption: a row with a button that runs its action with the open config screen.
package net.azureaaron.dandelion.api;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public interface ButtonOption extends Option<Consumer<Screen>> {
    static Builder createBuilder() {
        return new Builder();
    }

    Component prompt();

    Consumer<Screen> action();

    final class Builder {
        private Component name = Component.empty();
        private Component prompt = Component.empty();
        private Consumer<Screen> action = screen -> { };

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder prompt(Component prompt) {
            this.prompt = prompt;
            return this;
        }

        /**
         * The description texts are ignored in this stub, while Dandelion keeps them and shows
         * them as the option's description.
         */
        public Builder description(Component... texts) {
            return this;
        }

        public Builder action(Consumer<Screen> action) {
            this.action = action;
            return this;
        }

        public ButtonOption build() {
            return new Built(name, prompt, action);
        }
    }

    record Built(Component name, Component prompt, Consumer<Screen> action) implements ButtonOption {
    }
}
