// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataType): only what this plug-in calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PrimitivePersistentDataType<>(byte[].class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    /**
     * Only the class is kept, with no toPrimitive or fromPrimitive; Paper's primitive types pass
     * values through unchanged in any case.
     */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) { this.type = type; }

        @Override
        public Class<P> getPrimitiveType() { return type; }

        @Override
        public Class<P> getComplexType() { return type; }
    }
}
