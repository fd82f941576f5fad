// Stand-in for Dandelion's Option: a value bound to the config through a getter and a setter, edited by its controller.
package net.azureaaron.dandelion.api;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.azureaaron.dandelion.api.controllers.Controller;
import net.minecraft.network.chat.Component;

public interface Option<T> {
    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    Component name();

    final class Builder<T> {
        private Component name = Component.empty();
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Controller<T> controller;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        /**
         * The description texts are ignored in this stub, while Dandelion keeps them and shows
         * them as the option's description on the config screen.
         */
        public Builder<T> description(Component... texts) {
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Controller<T> controller) {
            this.controller = controller;
            return this;
        }

        public Option<T> build() {
            return new Bound<>(name, defaultValue, getter, setter, controller);
        }
    }

    record Bound<T>(Component name, T defaultValue, Supplier<T> getter, Consumer<T> setter, Controller<T> controller)
            implements Option<T> {
    }
}
