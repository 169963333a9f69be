// Stand-in for Paper's org.bukkit.advancement.Advancement.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

public interface Advancement {

    AdvancementDisplay getDisplay();
}
