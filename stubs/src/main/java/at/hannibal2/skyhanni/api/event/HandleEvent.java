// Stand-in for SkyHanni's HandleEvent: marks a method of a registered object as an event handler.
package at.hannibal2.skyhanni.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandleEvent {
    int HIGHEST = -2;
    int LOWEST = 2;

    /** Handlers with a lower priority run first. */
    int priority() default 0;

    /** Such handlers are called only while the player is on SkyBlock (HypixelData.skyBlock). */
    boolean onlyOnSkyblock() default false;
}
