// Stand-in for Minecraft 1.21.1's StructureStart: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

/** A structure generated in its start chunk, with its pieces; its box holds them all. */
public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private final BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
        this.box = pieces.isEmpty() ? null : BoundingBox.encapsulating(pieces.stream().map(StructurePiece::getBoundingBox).toList());
    }

    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }
    public List<StructurePiece> getPieces() { return pieces; }
    public boolean isValid() { return !pieces.isEmpty(); }

    public BoundingBox getBoundingBox() {
        if (box == null) throw new IllegalStateException("Empty structure start has no box");
        return box;
    }

    /** Places the part of every piece inside clip. */
    public void placeInChunk(WorldGenLevel level, BoundingBox clip) {
        for (StructurePiece p : pieces) {
            if (p.getBoundingBox().intersectsXZ(clip)) p.place(level, clip);
        }
    }
}
