// Stand-in for the Paper API (org.bukkit.Color): only what this plug-in calls.
package org.bukkit;

/**
 * Unlike Bukkit's Color, equals here compares object identity, not the ARGB value.
 */
public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromRGB(int red, int green, int blue) { return fromARGB(255, red, green, blue); }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int c : new int[]{alpha, red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("Colour component out of range: " + c);
        }
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    public static Color fromARGB(int argb) { return new Color(argb); }

    public int asARGB() { return argb; }
}
