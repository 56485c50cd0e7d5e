package fr.ixnovan.cykclasses.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.potion.PotionEffectType;

/** Effet de potion permanent ; l'amplificateur part de 0 (0 = niveau I). */
public record PermanentEffect(PotionEffectType type, int amplifier) {

    /**
     * Lit des entrées {@code "SPEED"} ou {@code "SPEED:2"}, le niveau partant de 1 comme ailleurs
     * dans la config. Les entrées invalides ou les effets inconnus sont ignorés.
     */
    public static List<PermanentEffect> parse(List<String> raw) {
        List<PermanentEffect> out = new ArrayList<>();
        for (String entry : raw) {
            String[] parts = entry.split(":");
            NamespacedKey key = NamespacedKey.fromString(parts[0].trim().toLowerCase(Locale.ROOT));
            PotionEffectType type = key == null ? null : Registry.EFFECT.get(key);
            if (type == null) continue;
            try {
                out.add(new PermanentEffect(type, parts.length > 1 ? Integer.parseInt(parts[1].trim()) - 1 : 0));
            } catch (NumberFormatException ignored) {
                // Invalid level: the entry is skipped like an unknown effect.
            }
        }
        return out;
    }

    /** Valeur d'une map YAML en liste de textes : une valeur seule donne une liste d'un élément. */
    public static List<String> strings(Map<?, ?> map, String key) {
        List<String> out = new ArrayList<>();
        Object o = map.get(key);
        if (o instanceof List<?> l) l.forEach(x -> out.add(String.valueOf(x)));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }
}
