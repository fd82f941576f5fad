// Stand-in for Dandelion's DandelionConfigScreen: builds a config screen from categories over a ConfigManager.
package net.azureaaron.dandelion.api;

import java.util.ArrayList;
import java.util.List;

import net.azureaaron.dandelion.impl.DandelionScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public interface DandelionConfigScreen {
    /** The builder runs each time a screen is generated, with the manager's defaults and live config. */
    static <T> DandelionConfigScreen create(ConfigManager<T> manager, ScreenBuilder<T> screenBuilder) {
        return (parent, configType) -> {
            Builder builder = screenBuilder.apply(manager.defaults(), manager.instance(), new Builder());
            return new DandelionScreen(parent, builder.title, builder.categories, manager::save);
        };
    }

    Screen generateScreen(Screen parent, ConfigType configType);

    @FunctionalInterface
    interface ScreenBuilder<T> {
        Builder apply(T defaults, T config, Builder builder);
    }

    final class Builder {
        private Component title = Component.literal("Config");
        private final List<ConfigCategory> categories = new ArrayList<>();

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }
    }
}
