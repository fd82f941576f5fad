/*
 * Bundles one Skyblocker integration and one SkyHanni integration into a single record. create()
 * builds both, so each constructor's setup runs at that moment.
 */
package me.fenletro.skyblockcompanion.integration;

import me.fenletro.skyblockcompanion.integration.skyblocker.SkyblockerIntegration;
import me.fenletro.skyblockcompanion.integration.skyhanni.SkyHanniIntegration;

public record IntegrationRegistry(SkyblockerIntegration skyblocker, SkyHanniIntegration skyHanni) {
    public static IntegrationRegistry create() {
        return new IntegrationRegistry(new SkyblockerIntegration(), new SkyHanniIntegration());
    }
}
