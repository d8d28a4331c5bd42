// Stand-in for Minecraft 1.21.1's StructurePiece: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One piece of a structure: a plain building (planks walls, door, bed and chest, roof) whose box
 * starts at its floor, or a street (a strip of street blocks laid on the ground).
 */
public class StructurePiece {
    /** Door side of a building: 0 north (min Z), 1 east (max X), 2 south (max Z), 3 west (min X). */
    private final BoundingBox box;
    private final boolean street;
    private final Block material;
    private final int doorSide;

    public StructurePiece(BoundingBox box, boolean street, Block material, int doorSide) {
        this.box = box;
        this.street = street;
        this.material = material;
        this.doorSide = doorSide;
    }

    public BoundingBox getBoundingBox() { return box; }

    /** Places the part of this piece inside clip. */
    public void place(WorldGenLevel level, BoundingBox clip) {
        if (street) placeStreet(level, clip);
        else placeBuilding(level, box, material, doorSide, clip);
    }

    private void placeStreet(WorldGenLevel level, BoundingBox clip) {
        for (int x = Math.max(box.minX(), clip.minX()); x <= Math.min(box.maxX(), clip.maxX()); x++) {
            for (int z = Math.max(box.minZ(), clip.minZ()); z <= Math.min(box.maxZ(), clip.maxZ()); z++) {
                int y = level.getLevel().getChunkSource().getGenerator().groundHeight(x, z) - 1;
                if (y < 62) {
                    level.setBlock(new BlockPos(x, 62, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
                } else {
                    level.setBlock(new BlockPos(x, y, z), material.defaultBlockState(), 2);
                    BlockPos above = new BlockPos(x, y + 1, z);
                    if (!level.getBlockState(above).blocksMotion()) level.setBlock(above, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** A building filling box: floor at minY, walls, windows, a door on doorSide, a bed and a chest, roof at maxY. */
    public static void placeBuilding(WorldGenLevel level, BoundingBox box, Block wall, int doorSide, BoundingBox clip) {
        int midX = (box.minX() + box.maxX()) / 2, midZ = (box.minZ() + box.maxZ()) / 2;
        int doorX = doorSide == 1 ? box.maxX() : doorSide == 3 ? box.minX() : midX;
        int doorZ = doorSide == 0 ? box.minZ() : doorSide == 2 ? box.maxZ() : midZ;
        int y0 = box.minY();
        for (int x = Math.max(box.minX(), clip.minX()); x <= Math.min(box.maxX(), clip.maxX()); x++) {
            for (int z = Math.max(box.minZ(), clip.minZ()); z <= Math.min(box.maxZ(), clip.maxZ()); z++) {
                for (int d = 1; d <= 6; d++) {
                    BlockPos p = new BlockPos(x, y0 - d, z);
                    if (level.getBlockState(p).getBlock().kind() == Block.Kind.SOLID) break;
                    level.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 2);
                }
                boolean edge = x == box.minX() || x == box.maxX() || z == box.minZ() || z == box.maxZ();
                for (int y = y0; y <= box.maxY(); y++) {
                    BlockState s;
                    if (y == y0 || y == box.maxY()) s = wall.defaultBlockState();
                    else if (!edge) s = Blocks.AIR.defaultBlockState();
                    else if (x == doorX && z == doorZ && y <= y0 + 2) s = Blocks.OAK_DOOR.defaultBlockState();
                    else if (y == y0 + 2 && (x == midX || z == midZ)) s = Blocks.GLASS_PANE.defaultBlockState();
                    else s = wall.defaultBlockState();
                    level.setBlock(new BlockPos(x, y, z), s, 2);
                }
            }
        }
        // Bed and chest in the two corners away from the door.
        int ix0 = box.minX() + 1, ix1 = box.maxX() - 1, iz0 = box.minZ() + 1, iz1 = box.maxZ() - 1;
        boolean doorLow = doorSide == 0 || doorSide == 3;
        BlockPos bed = doorLow ? new BlockPos(ix1, y0 + 1, iz1) : new BlockPos(ix0, y0 + 1, iz0);
        BlockPos chest = doorSide == 0 || doorSide == 2 ? new BlockPos(doorLow ? ix0 : ix1, y0 + 1, bed.getZ())
                : new BlockPos(bed.getX(), y0 + 1, doorLow ? iz0 : iz1);
        if (clip.isInside(bed.getX(), bed.getY(), bed.getZ())) level.setBlock(bed, Blocks.RED_BED.defaultBlockState(), 2);
        if (!chest.equals(bed) && clip.isInside(chest.getX(), chest.getY(), chest.getZ()))
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 2);
    }
}
