// Stand-in for the UniItem API (io.github.projectunified.uniitem.api.ItemKey): only what this plug-in calls.
package io.github.projectunified.uniitem.api;

/** An item key: the type (the item plug-in) and the item's id within it. */
public record ItemKey(String type, String id) {

    /** Splits "type:id" at its first colon. */
    public static ItemKey fromString(String key) {
        int colon = key.indexOf(':');
        return new ItemKey(key.substring(0, colon), key.substring(colon + 1));
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
