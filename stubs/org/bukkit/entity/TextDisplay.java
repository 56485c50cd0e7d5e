// Stand-in for the Paper API (org.bukkit.entity.TextDisplay): only what this plug-in calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    void text(Component text);
    void setShadowed(boolean shadowed);
    void setSeeThrough(boolean seeThrough);
    void setBackgroundColor(Color color);
    void setAlignment(TextAlignment alignment);

    enum TextAlignment { CENTER }
}
