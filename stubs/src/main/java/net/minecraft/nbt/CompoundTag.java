// Stand-in for Minecraft 1.21.1's CompoundTag: plain, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named values: bytes (booleans), ints, longs, strings, lists and compounds. Missing keys read as 0/false/"" or empty. */
public final class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    public Tag put(String key, Tag v) { values.put(key, v); return v; }

    /**
     * Only a byte stored by putBoolean reads as true here, and getInt and getLong read only what
     * putInt and putLong stored; Minecraft's getters accept and convert any numeric tag.
     */
    public boolean getBoolean(String key) { return values.get(key) instanceof Byte b && b != 0; }
    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    public long getLong(String key) { return values.get(key) instanceof Long l ? l : 0L; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key if its elements have the given type id (or it is empty), else an empty list. */
    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag l && (l.size() == 0 || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public boolean contains(String key) { return values.containsKey(key); }
    /**
     * Unlike Minecraft's contains, there is no type 99 wildcard that matches any numeric tag.
     */
    public boolean contains(String key, int type) { return values.containsKey(key) && typeOf(values.get(key)) == type; }

    private static byte typeOf(Object v) {
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Long) return TAG_LONG;
        if (v instanceof String) return TAG_STRING;
        return ((Tag) v).getId();
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.writeByte(typeOf(v));
            out.writeUTF(e.getKey());
            switch (v) {
                case Byte b -> out.writeByte(b);
                case Integer i -> out.writeInt(i);
                case Long l -> out.writeLong(l);
                case String s -> out.writeUTF(s);
                default -> ((Tag) v).write(out);
            }
        }
        out.writeByte(0);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            Object v = switch (type) {
                case TAG_BYTE -> in.readByte();
                case TAG_INT -> in.readInt();
                case TAG_LONG -> in.readLong();
                case TAG_STRING -> in.readUTF();
                case TAG_LIST -> ListTag.read(in);
                case TAG_COMPOUND -> read(in);
                // Short, float, double and array tags end the read with an IOException here,
                // though Minecraft reads them.
                default -> throw new IOException("Unknown tag type " + type);
            };
            tag.values.put(key, v);
        }
        return tag;
    }

    @Override public String toString() { return values.toString(); }
}
