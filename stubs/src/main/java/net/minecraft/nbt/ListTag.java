// Stand-in for Minecraft 1.21.1's ListTag: plain, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A list of compound or list tags. */
public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) { return list.add(tag); }
    public int size() { return list.size(); }

    /** The compound at i, or an empty one when i is out of range or not a compound. */
    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override public byte getId() { return TAG_LIST; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    static ListTag read(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        int type = in.readByte();
        int n = in.readInt();
        // Elements that are not lists are read as compounds; Minecraft reads each element by the
        // list's element type.
        for (int i = 0; i < n; i++) tag.add(type == TAG_LIST ? read(in) : CompoundTag.read(in));
        return tag;
    }

    @Override public String toString() { return list.toString(); }
}
