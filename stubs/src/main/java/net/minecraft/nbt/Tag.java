// Stand-in for Minecraft 1.21.1's Tag: plain, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    byte getId();

    /** Writes the payload (without id or name) in the stand-in's plain binary form. */
    void write(DataOutput out) throws IOException;
}
