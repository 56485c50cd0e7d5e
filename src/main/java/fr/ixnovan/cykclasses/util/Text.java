package fr.ixnovan.cykclasses.util;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Helpers de texte MiniMessage (messages, noms et lores d'objets, nombres).
 */
public final class Text {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Text() {}

    public static Component mm(String miniMessage, TagResolver... resolvers) {
        return MM.deserialize(miniMessage, resolvers);
    }

    /** Texte pour un nom ou une lore d'objet : sans l'italique que le client y met par défaut. */
    public static Component item(String miniMessage, TagResolver... resolvers) {
        return mm(miniMessage, resolvers).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> itemLore(List<String> lines) {
        return lines.stream().map(l -> item(l)).toList();
    }

    /** Texte sans balises ni couleurs. */
    public static String plain(String miniMessage) {
        return PlainTextComponentSerializer.plainText().serialize(mm(miniMessage));
    }

    /** Placeholder {@code <key>} dont la valeur est elle-même lue comme MiniMessage. */
    public static TagResolver ph(String key, Object value) {
        return Placeholder.parsed(key, String.valueOf(value));
    }

    public static TagResolver phc(String key, Component value) {
        return Placeholder.component(key, value);
    }

    /** Nombre à deux décimales au plus, sans ".0" : 7.0 donne "7", 1.333 donne "1.33". */
    public static String format(double value) {
        double r = Math.round(value * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    /** Multiplicateur en pourcentage : 1.2 donne "120%". */
    public static String percent(double multiplier) {
        return Math.round(multiplier * 100) + "%";
    }
}
