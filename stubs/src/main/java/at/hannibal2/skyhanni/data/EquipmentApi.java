// Stand-in for SkyHanni's EquipmentApi: the equipment SkyHanni last saw; a run fills slots.
package at.hannibal2.skyhanni.data;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class EquipmentApi {
    public static final EquipmentApi INSTANCE = new EquipmentApi();

    public final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    private EquipmentApi() {
    }

    /** Null when SkyHanni has not seen that slot yet. */
    public ItemStack getEquipment(EquipmentSlot slot) {
        return slots.get(slot);
    }
}
