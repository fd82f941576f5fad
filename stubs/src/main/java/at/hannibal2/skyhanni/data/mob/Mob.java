// Stand-in for SkyHanni's Mob: what SkyHanni knows about one entity.
package at.hannibal2.skyhanni.data.mob;

import net.minecraft.world.entity.Entity;

public final class Mob {
    public Entity baseEntity;
    public String name;
    public int levelOrTier;
    public Type category = Type.BASIC;

    public Mob(Entity baseEntity, String name, int levelOrTier, Type category) {
        this.baseEntity = baseEntity;
        this.name = name;
        this.levelOrTier = levelOrTier;
        this.category = category;
    }

    public Entity getBaseEntity() {
        return baseEntity;
    }

    public String getName() {
        return name;
    }

    public int getLevelOrTier() {
        return levelOrTier;
    }

    public Type getCategory() {
        return category;
    }

    public enum Type {
        DISPLAY_NPC(false),
        SUMMON(false),
        PLAYER(false),
        BASIC(true),
        DUNGEON(true),
        BOSS(true),
        SLAYER(true);

        private final boolean skyblockMob;

        Type(boolean skyblockMob) {
            this.skyblockMob = skyblockMob;
        }

        public boolean isSkyblockMob() {
            return skyblockMob;
        }
    }
}
