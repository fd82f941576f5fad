// Stand-in for SkyHanni's SkillApi: cached skill levels and XP rates; a run fills the maps.
package at.hannibal2.skyhanni.api;

import java.util.EnumMap;
import java.util.Map;

import at.hannibal2.skyhanni.features.skillprogress.SkillType;

public final class SkillApi {
    public static final SkillApi INSTANCE = new SkillApi();

    /**
     * This map stands alone and is never null; SkyHanni instead reads its skill storage from the
     * loaded profile in ProfileStorageData, which gives null before a profile loads.
     */
    public final Map<SkillType, SkillInfo> storage = new EnumMap<>(SkillType.class);
    public final Map<SkillType, SkillXPInfo> skillXPInfoMap = new EnumMap<>(SkillType.class);
    public SkillType activeSkill;
    public boolean showDisplay;

    private SkillApi() {
    }

    public Map<SkillType, SkillInfo> getStorage() {
        return storage;
    }

    public Map<SkillType, SkillXPInfo> getSkillXPInfoMap() {
        return skillXPInfoMap;
    }

    public SkillType getActiveSkill() {
        return activeSkill;
    }

    public boolean getShowDisplay() {
        return showDisplay;
    }

    public static final class SkillInfo {
        public int level;
        public long totalXp;
        public long currentXp;
        public long currentXpMax;
        public int overflowLevel;
        public long overflowCurrentXp;
        public long overflowTotalXp;
        public long overflowCurrentXpMax;
        public String lastGain = "";
        public int customGoalLevel;

        public int getLevel() {
            return level;
        }

        public long getTotalXp() {
            return totalXp;
        }

        public long getCurrentXp() {
            return currentXp;
        }

        public long getCurrentXpMax() {
            return currentXpMax;
        }

        public int getOverflowLevel() {
            return overflowLevel;
        }

        public long getOverflowCurrentXp() {
            return overflowCurrentXp;
        }

        public long getOverflowTotalXp() {
            return overflowTotalXp;
        }

        public long getOverflowCurrentXpMax() {
            return overflowCurrentXpMax;
        }

        public String getLastGain() {
            return lastGain;
        }

        public int getCustomGoalLevel() {
            return customGoalLevel;
        }
    }

    public static final class SkillXPInfo {
        public double xpGainHour;
        public double xpGainLast;
        public boolean sessionTimerActive;
        public boolean active;
        public long timeActive;

        public double getXpGainHour() {
            return xpGainHour;
        }

        public double getXpGainLast() {
            return xpGainLast;
        }

        public boolean getSessionTimerActive() {
            return sessionTimerActive;
        }

        public boolean isActive() {
            return active;
        }

        public long getTimeActive() {
            return timeActive;
        }
    }
}
