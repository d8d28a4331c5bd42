// Stand-in for Minecraft 1.21.1's StructurePoolElement: plain, a house element that places a small building.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A plain house of sizeX x height x sizeZ whose floor sits at the placement position; rotation turns it. */
public class StructurePoolElement {
    private final int sizeX, height, sizeZ;
    private final Block wall;

    public StructurePoolElement(int sizeX, int height, int sizeZ, Block wall) {
        this.sizeX = sizeX;
        this.height = height;
        this.sizeZ = sizeZ;
        this.wall = wall;
    }

    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        boolean turned = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        int sx = turned ? sizeZ : sizeX, sz = turned ? sizeX : sizeZ;
        return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + sx - 1, pos.getY() + height - 1, pos.getZ() + sz - 1);
    }

    /** Builds the house at pos, turned by rotation (door north, east, south or west), inside box. */
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, StructureManager structureManager,
                         ChunkGenerator generator, BlockPos offset, BlockPos pos, Rotation rotation, BoundingBox box,
                         RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) {
        // Ignores offset, generator, random, liquid settings and keepJigsaws, and always returns
        // true; Minecraft's elements place from templates.
        StructurePiece.placeBuilding(level, getBoundingBox(templates, pos, rotation), wall, rotation.ordinal(), box);
        return true;
    }
}
