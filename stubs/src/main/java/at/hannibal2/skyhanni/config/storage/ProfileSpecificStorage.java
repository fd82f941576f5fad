// Stand-in for SkyHanni's ProfileSpecificStorage: the data SkyHanni keeps for the current profile;
// a run sets the fields.
package at.hannibal2.skyhanni.config.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import at.hannibal2.skyhanni.data.model.SkyblockStat;

public final class ProfileSpecificStorage {
    public String profileName;
    public Map<String, AttributeShardData> attributeShards = new LinkedHashMap<>();
    public ArrowsStorage arrows = new ArrowsStorage();
    public Integer totalSkyBlockXP;
    public UUID currentPetUuid;
    public MaxwellPowerStorage maxwell = new MaxwellPowerStorage();
    public BitsStorage bits = new BitsStorage();
    public Map<SkyblockStat, Double> stats = new LinkedHashMap<>();

    public String getProfileName() {
        return profileName;
    }

    public Map<String, AttributeShardData> getAttributeShards() {
        return attributeShards;
    }

    public ArrowsStorage getArrows() {
        return arrows;
    }

    public Integer getTotalSkyBlockXP() {
        return totalSkyBlockXP;
    }

    public UUID getCurrentPetUuid() {
        return currentPetUuid;
    }

    public MaxwellPowerStorage getMaxwell() {
        return maxwell;
    }

    public BitsStorage getBits() {
        return bits;
    }

    public Map<SkyblockStat, Double> getStats() {
        return stats;
    }

    public static final class AttributeShardData {
        public int amountInBox;
        public int amountSyphoned;
        public Boolean enabled;

        public int getAmountInBox() {
            return amountInBox;
        }

        public int getAmountSyphoned() {
            return amountSyphoned;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }

    public static final class ArrowsStorage {
        /** Arrow internal name to amount held in the quiver. */
        public Map<String, Integer> arrowAmount = new LinkedHashMap<>();

        public Map<String, Integer> getArrowAmount() {
            return arrowAmount;
        }
    }

    public static final class MaxwellPowerStorage {
        public int magicalPower;
        public String currentPower;
        public List<String> favoritePowers = new ArrayList<>();
        public List<Tuning> tunings = new ArrayList<>();

        public int getMagicalPower() {
            return magicalPower;
        }

        public String getCurrentPower() {
            return currentPower;
        }

        public List<String> getFavoritePowers() {
            return favoritePowers;
        }

        public List<Tuning> getTunings() {
            return tunings;
        }

        public record Tuning(String name, String value, String color, String icon) {
            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }

            public String getColor() {
                return color;
            }

            public String getIcon() {
                return icon;
            }
        }
    }

    public static final class BitsStorage {
        public int bits;
        public int bitsAvailable;
        public int museumMilestone;

        public int getBits() {
            return bits;
        }

        public int getBitsAvailable() {
            return bitsAvailable;
        }

        public int getMuseumMilestone() {
            return museumMilestone;
        }
    }
}
