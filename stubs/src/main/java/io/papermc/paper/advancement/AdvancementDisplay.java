// Stand-in for Paper's io.papermc.paper.advancement.AdvancementDisplay.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {

    boolean doesAnnounceToChat();

    Component title();
}
