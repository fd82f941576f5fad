// Stand-in for Skyblocker's ItemPriceUpdateEvent: fired after prices were downloaded again; a run
// fires it through ON_PRICE_UPDATE.invoker().
package de.hysky.skyblocker.events;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface ItemPriceUpdateEvent {
    Event<ItemPriceUpdateEvent> ON_PRICE_UPDATE = EventFactory.createArrayBacked(ItemPriceUpdateEvent.class,
            listeners -> () -> {
                for (ItemPriceUpdateEvent listener : listeners) {
                    listener.onPriceUpdate();
                }
            });

    void onPriceUpdate();
}
