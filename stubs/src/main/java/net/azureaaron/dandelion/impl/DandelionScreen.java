// Stand-in for the config screen Dandelion generates: one tab per category, a scrolling list of its
// groups and options, Save and Done. Edits stay pending until Save, Done or applyPendingChanges();
// Esc returns to the parent and drops them. A button option runs its action with this screen.
package net.azureaaron.dandelion.impl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.azureaaron.dandelion.api.ButtonOption;
import net.azureaaron.dandelion.api.ConfigCategory;
import net.azureaaron.dandelion.api.Option;
import net.azureaaron.dandelion.api.OptionGroup;
import net.azureaaron.dandelion.api.controllers.BooleanController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DandelionScreen extends Screen {
    private static final int LIST_TOP = 46;
    private static final int ROW_HEIGHT = 22;
    private static final int FIELD_WIDTH = 150;

    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final BooleanSupplier save;
    /** Text typed or toggled per option, not yet written through the option's setter. */
    private final Map<Option.Bound<?>, String> pending = new IdentityHashMap<>();
    private final Map<OptionGroup, Boolean> collapsed = new IdentityHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private int category;
    private int scroll;

    public DandelionScreen(Screen parent, Component title, List<ConfigCategory> categories, BooleanSupplier save) {
        super(title);
        this.parent = parent;
        this.categories = List.copyOf(categories);
        this.save = save;
    }

    /** Writes every pending edit through its option's setter; text that doesn't parse is dropped. */
    public void applyPendingChanges() {
        for (Map.Entry<Option.Bound<?>, String> edit : pending.entrySet()) {
            apply(edit.getKey(), edit.getValue());
        }
        pending.clear();
    }

    @Override
    protected void init() {
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        labels.clear();
        int x = 8;
        for (int index = 0; index < categories.size(); index++) {
            int target = index;
            Component name = categories.get(index).name();
            int tabWidth = font.width(name) + 16;
            Button tab = addRenderableWidget(Button.builder(name, button -> {
                category = target;
                scroll = 0;
                rebuild();
            }).bounds(x, 20, tabWidth, 20).build());
            tab.active = index != category;
            x += tabWidth + 4;
        }
        List<Object> rows = rows();
        int visible = Math.max(1, (height - 32 - LIST_TOP) / ROW_HEIGHT);
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - visible));
        int fieldX = width - 16 - FIELD_WIDTH;
        for (int index = scroll; index < Math.min(rows.size(), scroll + visible); index++) {
            int y = LIST_TOP + (index - scroll) * ROW_HEIGHT;
            Object row = rows.get(index);
            if (row instanceof OptionGroup group) {
                boolean closed = isCollapsed(group);
                addRenderableWidget(Button.builder(Component.literal((closed ? "▶ " : "▼ ") + group.name().getString()), button -> {
                    collapsed.put(group, !closed);
                    rebuild();
                }).bounds(8, y, width - 16, 20).build());
            } else if (row instanceof ButtonOption option) {
                labels.add(new Label(option.name(), y));
                addRenderableWidget(Button.builder(option.prompt(), button -> option.action().accept(this))
                        .bounds(fieldX, y, FIELD_WIDTH, 20).build());
            } else if (row instanceof Option.Bound<?> option) {
                labels.add(new Label(option.name(), y));
                if (option.controller() instanceof BooleanController controller) {
                    addRenderableWidget(Button.builder(Component.literal(shown(option)), button -> {
                        String toggled = controller.format(!controller.parse(shown(option)));
                        pending.put(option, toggled);
                        button.setMessage(Component.literal(toggled));
                    }).bounds(fieldX, y, FIELD_WIDTH, 20).build());
                } else {
                    EditBox field = new EditBox(font, fieldX, y, FIELD_WIDTH, 20, option.name());
                    field.setMaxLength(256);
                    field.setValue(shown(option));
                    field.setResponder(text -> pending.put(option, text));
                    addRenderableWidget(field);
                }
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> {
            applyPendingChanges();
            save.getAsBoolean();
            rebuild();
        }).bounds(width / 2 - 104, height - 26, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> {
            applyPendingChanges();
            save.getAsBoolean();
            Minecraft.getInstance().gui.setScreen(parent);
        }).bounds(width / 2 + 4, height - 26, 100, 20).build());
    }

    /** The selected category's entries, each group followed by its options unless it is collapsed. */
    private List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        if (categories.isEmpty()) {
            return rows;
        }
        for (Object entry : categories.get(Math.min(category, categories.size() - 1)).entries()) {
            rows.add(entry);
            if (entry instanceof OptionGroup group && !isCollapsed(group)) {
                rows.addAll(group.options());
            }
        }
        return rows;
    }

    private boolean isCollapsed(OptionGroup group) {
        return collapsed.computeIfAbsent(group, OptionGroup::collapsed);
    }

    private String shown(Option.Bound<?> option) {
        String edit = pending.get(option);
        return edit != null ? edit : format(option);
    }

    private static <T> String format(Option.Bound<T> option) {
        return option.controller().format(option.getter().get());
    }

    private static <T> void apply(Option.Bound<T> option, String text) {
        T value;
        try {
            value = option.controller().parse(text);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        if (!Objects.equals(value, option.getter().get())) {
            option.setter().accept(value);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseY >= LIST_TOP && mouseY < height - 32) {
            scroll -= (int) Math.signum(verticalAmount);
            rebuild();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        graphics.text(font, title, (width - font.width(title)) / 2, 6, 0xFFFFFFFF, true);
        for (Label label : labels) {
            graphics.text(font, label.text(), 16, label.y() + 6, 0xFFE0E0E0, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    private record Label(Component text, int y) {
    }
}
