// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;

/** A floating text: the world prints its text whenever it changes; the rest is for the client. */
final class TextDisplayImpl extends EntityImpl implements TextDisplay {

    Component text = Component.empty();
    /** " over zombie #3", set when first seen. */
    String over;

    TextDisplayImpl(StandinServer server, Location location) {
        super(server, EntityType.TEXT_DISPLAY, location);
        gravity = false;
    }

    @Override
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }

    @Override
    public void setShadowed(boolean shadowed) { }

    @Override
    public void setSeeThrough(boolean seeThrough) { }

    @Override
    public void setBackgroundColor(Color color) { }

    @Override
    public void setAlignment(TextAlignment alignment) { }

    @Override
    public void setBillboard(Billboard billboard) { }

    @Override
    public void setBrightness(Brightness brightness) { }

    @Override
    public void setTransformation(Transformation transformation) { }

    @Override
    public void setInterpolationDelay(int ticks) { }

    @Override
    public void setInterpolationDuration(int ticks) { }

    @Override
    public void setTeleportDuration(int ticks) { }
}
