// Stand-in for Minecraft's container screen: a menu drawn centred, with its title and slot contents.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
        // Unlike Minecraft, where only the chest screen sizes itself by rows (114 + rows × 18) and
        // this base keeps 166, every menu is sized here: 63 slots give 114 + (27 + 8) / 9 × 18 =
        // 168.
        this.imageHeight = 114 + (menu.slots.size() - 36 + 8) / 9 * 18;
    }

    public T getMenu() {
        return menu;
    }

    public int leftPos() {
        return leftPos;
    }

    public int topPos() {
        return topPos;
    }

    public int imageWidth() {
        return imageWidth;
    }

    public int imageHeight() {
        return imageHeight;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        graphics.text(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
    }
}
