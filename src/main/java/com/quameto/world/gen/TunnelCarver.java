/*
 * Carves one cross-section of a road tunnel around a waypoint centre. Each cell in a 9×9 window
 * around the centre is projected onto the road direction and its perpendicular. Cells within the
 * inner half width get a floor or slab step, fill beneath it, a cleared air column, an optional
 * beam and a sealed roof. Cells in the outer band get pillars or wall sealing. Every fifth
 * waypoint is a support arch with beam, pillars and a hanging lantern. The shorter overloads pass
 * in unbounded limits, no step and the global config. No cell that RoadGenerator reports as
 * protected by a structure piece is written.
 */
package com.quameto.world.gen;

import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTier;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Motor de excavación de túneles inteligentes.
 * <p>
 * Utiliza proyección vectorial para recortar con exactitud la sección transversal del eje.
 * Rellena aire, excava túneles con solera (basecourse), y coloca arcos de soporte periódicos
 * y linternas iluminadoras.
 * <p>
 * Soporta escalones verticales con losas (half slabs), rellenando los huecos
 * de aire, agua, lava o bloques con gravedad bajo la base del escalón.
 */
public class TunnelCarver {

    /**
     * The limits span the whole int range, so the bounds check never skips a cell, and no slab
     * step is carved.
     */
    public static void carveTunnelSection(WorldGenLevel level, BlockPos center, RoadTier tier, int waypointIndex, int dirX, int dirZ) {
        carveTunnelSection(level, center, tier, waypointIndex, dirX, dirZ, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, RoadGenerator.StepTransition.NONE, RotaConfig.get());
    }

    /**
     * Same as the full version with no step transition; only cells inside the inclusive X/Z box
     * are written.
     */
    public static void carveTunnelSection(WorldGenLevel level, BlockPos center, RoadTier tier, int waypointIndex, int dirX, int dirZ, int minX, int maxX, int minZ, int maxZ) {
        carveTunnelSection(level, center, tier, waypointIndex, dirX, dirZ, minX, maxX, minZ, maxZ, RoadGenerator.StepTransition.NONE, RotaConfig.get());
    }

    /**
     * Carves a tunnel section at a specific center point, optionally injecting a slab
     * step transition if there's a vertical elevation change at this waypoint.
     * Legacy boolean-based version, bridged to StepTransition internally.
     */
    @Deprecated
    public static void carveTunnelSection(WorldGenLevel level, BlockPos center, RoadTier tier, int waypointIndex, int dirX, int dirZ, int minX, int maxX, int minZ, int maxZ, boolean hasStepDown, BlockPos lowerWp, RotaConfig config) {
        // Maps the old flag to a StepTransition. With currentY 70 and a lower waypoint at 65, the
        // sub-base goes at 68 and the slab at 69. Otherwise they go at 69 and 70. The step is used
        // only when hasStepDown is set and lowerWp is non-null.
        RoadGenerator.StepTransition st = RoadGenerator.StepTransition.NONE;
        if (hasStepDown && lowerWp != null) {
            int currentY = center.getY();
            if (lowerWp.getY() < currentY) {
                st = new RoadGenerator.StepTransition(true, currentY - 2, currentY - 1);
            } else {
                st = new RoadGenerator.StepTransition(true, currentY - 1, currentY);
            }
        }
        carveTunnelSection(level, center, tier, waypointIndex, dirX, dirZ, minX, maxX, minZ, maxZ, st, config);
    }

    /**
     * Carves a tunnel section at a specific center point, optionally injecting a slab
     * step transition if there's a vertical elevation change at this waypoint.
     */
    public static void carveTunnelSection(WorldGenLevel level, BlockPos center, RoadTier tier, int waypointIndex, int dirX, int dirZ, int minX, int maxX, int minZ, int maxZ, RoadGenerator.StepTransition stepTransition, RotaConfig config) {
        // Null config and null transition fall back to the global config and NONE, so the code
        // below can dereference both.
        if (config == null) {
            config = RotaConfig.get();
        }
        if (stepTransition == null) {
            stepTransition = RoadGenerator.StepTransition.NONE;
        }

        // Normalises the direction. For dirX=1, dirZ=1, dirLen≈1.414 and ux=uz≈0.707. A zero
        // vector falls back to the +X axis.
        double dirLen = Math.hypot(dirX, dirZ);
        double ux = dirLen > 0.001 ? dirX / dirLen : 1.0;
        double uz = dirLen > 0.001 ? dirZ / dirLen : 0.0;

        // (vx, vz) is the direction rotated 90 degrees; |v| is a cell's sideways distance from the
        // road axis.
        double vx = -uz;
        double vz = ux;

        // Half the step length plus 0.15 of overlap along the axis. For an axis-aligned step
        // (dirLen 1) this is 0.65, so only the row with u=0 is carved. For a diagonal it is about
        // 0.857, which takes in cells where dx+dz=±1 (u≈±0.707).
        double maxU = dirLen > 0.001 ? (dirLen * 0.5 + 0.15) : 0.65;
        // With tunnelWidth 5 the inner half width is 2.2 and the outer is 3.4. Along an axis that
        // gives five inner cells plus one wall cell on each side, all inside the 4-block search
        // radius.
        double innerHalfWidth = (config.tunnelWidth - 1.0) / 2.0 + 0.20;
        double outerHalfWidth = innerHalfWidth + 1.2;

        boolean isSupportArch = (waypointIndex % 5 == 0);

        BlockState floorBlock = RoadBlockPalette.resolveBlockState(tier == RoadTier.PAVED ? "minecraft:stone_bricks" : "minecraft:cobblestone", Blocks.COBBLESTONE.defaultBlockState());
        // Null when slabs are disabled in the config, which makes every inner cell take the
        // standard floor branch even if a step transition was given.
        BlockState slabBlock = config.useSlabsOnElevationChanges ? RoadBlockPalette.resolveBlockState(config.theme.getSlabForTier(tier), (tier == RoadTier.PAVED ? Blocks.STONE_BRICK_SLAB.defaultBlockState() : Blocks.COBBLESTONE_SLAB.defaultBlockState())) : null;
        BlockState pillarBlock = tier == RoadTier.PAVED ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.OAK_LOG.defaultBlockState();
        BlockState beamBlock = tier == RoadTier.PAVED ? Blocks.STONE_BRICK_SLAB.defaultBlockState() : Blocks.OAK_SLAB.defaultBlockState();
        BlockState ceilingSupportBlock = tier == RoadTier.PAVED ? Blocks.STONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();

        // targetY is the walking level; the standard floor goes one block below it.
        int targetY = center.getY();
        int searchRadius = 4;

        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                int bx = center.getX() + dx;
                int bz = center.getZ() + dz;

                // Cells outside the inclusive X/Z limits are skipped.
                if (bx < minX || bx > maxX || bz < minZ || bz > maxZ) continue;

                double u = dx * ux + dz * uz;
                if (Math.abs(u) > maxU) continue;

                double v = dx * vx + dz * vz;
                double absV = Math.abs(v);

                if (absV <= innerHalfWidth) {
                    boolean isSlabHere = false;

                    // ── SLAB STEP TRANSITION ────────────────────────────────────────────────────────────────────
                    if (stepTransition.isSlabStep() && slabBlock != null) {
                        // The sub-base and slab heights come from the transition rather than from
                        // targetY.
                        BlockPos basePos = new BlockPos(bx, stepTransition.subBaseY(), bz);
                        BlockPos slabPos = new BlockPos(bx, stepTransition.slabY(), bz);

                        // Render sub-surface solid block
                        if (!RoadGenerator.isProtectedByStructurePiece(level, basePos) && !RoadGenerator.isStructureOrProtectedBlock(level.getBlockState(basePos))) {
                            // Flag 2 sends the change to clients without notifying neighbouring
                            // blocks.
                            level.setBlock(basePos, floorBlock, 2);
                        }

                        // Render top half slab
                        if (!RoadGenerator.isProtectedByStructurePiece(level, slabPos) && !RoadGenerator.isStructureOrProtectedBlock(level.getBlockState(slabPos))) {
                            level.setBlock(slabPos, slabBlock, 2);
                            // Set only when the slab was actually placed, so clearing below starts
                            // above the slab only in that case.
                            isSlabHere = true;
                        }

                        // Fill and anchor down beneath any air/floating blocks, water, or falling blocks at the step base
                        int startFy = stepTransition.subBaseY() - 1;
                        // Walks down at most six cells below the base, replacing air, water, lava
                        // and falling blocks with floor material. It stops at the first other
                        // block or protected cell, so the base rests on ground and sand or gravel
                        // below cannot shift.
                        for (int fy = startFy; fy >= startFy - 5; fy--) {
                            BlockPos fPos = new BlockPos(bx, fy, bz);
                            if (RoadGenerator.isProtectedByStructurePiece(level, fPos)) break;
                            BlockState fState = level.getBlockState(fPos);
                            if (fState.isAir() || fState.is(Blocks.WATER) || fState.is(Blocks.LAVA) || fState.getBlock() instanceof FallingBlock) {
                                level.setBlock(fPos, floorBlock, 2);
                            } else {
                                break;
                            }
                        }
                    } else {
                        // ── STANDARD TUNNEL SUB-BASE ────────────────────────────────────────────────────────────
                        BlockPos floorPos = new BlockPos(bx, targetY - 1, bz);
                        if (!RoadGenerator.isProtectedByStructurePiece(level, floorPos) && !RoadGenerator.isStructureOrProtectedBlock(level.getBlockState(floorPos))) {
                            level.setBlock(floorPos, floorBlock, 2);
                        }

                        // Same downward fill as the step branch, starting just under the standard
                        // floor.
                        int startFy = targetY - 2;
                        for (int fy = startFy; fy >= startFy - 5; fy--) {
                            BlockPos fPos = new BlockPos(bx, fy, bz);
                            if (RoadGenerator.isProtectedByStructurePiece(level, fPos)) break;
                            BlockState fState = level.getBlockState(fPos);
                            if (fState.isAir() || fState.is(Blocks.WATER) || fState.is(Blocks.LAVA) || fState.getBlock() instanceof FallingBlock) {
                                level.setBlock(fPos, floorBlock, 2);
                            } else {
                                break;
                            }
                        }
                    }

                    // ── CLEAR AIR INSIDE TUNNEL ────────────────────────────────────────────────────────────────
                    int tunnelH = Math.max(4, Math.min(10, config.tunnelHeight));
                    // Height is clamped to 4..10. With tunnelHeight 5, air runs from targetY to
                    // targetY+4 and the roof sits at targetY+5.
                    int innerAirHeight = tunnelH - 1;
                    // On slab cells, clearing starts just above the slab so it is not removed
                    // again.
                    int clearStartY = isSlabHere ? stepTransition.slabY() + 1 : targetY;

                    // Only blocks that are non-air, not protected and clearable by config are
                    // removed; each removal refreshes lighting when at runtime.
                    for (int y = clearStartY; y <= targetY + innerAirHeight; y++) {
                        BlockPos airPos = new BlockPos(bx, y, bz);
                        if (!RoadGenerator.isProtectedByStructurePiece(level, airPos)) {
                            BlockState s = level.getBlockState(airPos);
                            if (!s.isAir() && !RoadGenerator.isStructureOrProtectedBlock(s) && config.isBlockClearable(s)) {
                                level.setBlock(airPos, Blocks.AIR.defaultBlockState(), 2);
                                RoadGenerator.updateLightIfRuntime(level, airPos);
                            }
                        }
                    }

                    // ── SUPPORT BEAM ON ARCH SECTIONS ──────────────────────────────────────────────────────────
                    if (isSupportArch) {
                        // The beam takes the topmost air cell of the tunnel.
                        BlockPos beamPos = new BlockPos(bx, targetY + innerAirHeight, bz);
                        if (!RoadGenerator.isProtectedByStructurePiece(level, beamPos) && !RoadGenerator.isStructureOrProtectedBlock(level.getBlockState(beamPos))) {
                            level.setBlock(beamPos, beamBlock, 2);
                        }
                    }

                    // Seal top with solid roof to prevent falling blocks automatically
                    BlockPos ceilingPos = new BlockPos(bx, targetY + tunnelH, bz);
                    // The roof cell sits one above the air column. Only falling blocks, air,
                    // water, lava or dirt-tagged blocks are replaced there; solid rock is left as
                    // is.
                    if (!RoadGenerator.isProtectedByStructurePiece(level, ceilingPos)) {
                        BlockState currentCeiling = level.getBlockState(ceilingPos);
                        if (!RoadGenerator.isStructureOrProtectedBlock(currentCeiling)) {
                            if (currentCeiling.getBlock() instanceof FallingBlock 
                                    || currentCeiling.isAir() 
                                    || currentCeiling.is(Blocks.WATER) 
                                    || currentCeiling.is(Blocks.LAVA) 
                                    || currentCeiling.is(BlockTags.DIRT)) {
                                // Only loose, liquid or empty roof cells get a support block, so
                                // sand, gravel, water and lava above do not fall into the tunnel.
                                level.setBlock(ceilingPos, ceilingSupportBlock, 2);
                            }
                        }
                    }

                } else if (absV <= outerHalfWidth) {
                    // ── Pillars on periodic arches ────────────────────────────────────────────────────────────
                    int tunnelH = Math.max(4, Math.min(10, config.tunnelHeight));
                    // Outer-band cells use the same clamped height so that pillars and walls match
                    // the inner air column.
                    int innerAirHeight = tunnelH - 1;

                    // On arch sections, pillars overwrite every unprotected cell from targetY up
                    // to the beam height.
                    if (isSupportArch) {
                        for (int dy = 0; dy <= innerAirHeight; dy++) {
                            BlockPos pillarPos = new BlockPos(bx, targetY + dy, bz);
                            if (RoadGenerator.isProtectedByStructurePiece(level, pillarPos)) continue;
                            if (!RoadGenerator.isStructureOrProtectedBlock(level.getBlockState(pillarPos))) {
                                level.setBlock(pillarPos, pillarBlock, 2);
                            }
                        }
                    } else {
                        // Seal sides floating/air gaps inside the tunnel height to prevent blocks from falling off the sides
                        for (int dy = 0; dy <= innerAirHeight; dy++) {
                            // Elsewhere, only air, liquid or falling-block cells in the wall are
                            // filled, so loose material cannot spill sideways into the tunnel.
                            BlockPos sidePos = new BlockPos(bx, targetY + dy, bz);
                            if (RoadGenerator.isProtectedByStructurePiece(level, sidePos)) continue;
                            BlockState cur = level.getBlockState(sidePos);
                            if (!RoadGenerator.isStructureOrProtectedBlock(cur)) {
                                if (cur.isAir() || cur.is(Blocks.WATER) || cur.is(Blocks.LAVA) || cur.getBlock() instanceof FallingBlock) {
                                    level.setBlock(sidePos, ceilingSupportBlock, 2);
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── LANTERNS ───────────────────────────────────────────────────────────────────────────────────────────
        if (isSupportArch) {
            // The lantern hangs right under the beam, which takes the top air cell, so it is
            // placed two cells below the roof at any tunnel height, and only if that cell is air.
            BlockPos lanternPos = new BlockPos(center.getX(), targetY + Math.max(4, Math.min(10, config.tunnelHeight)) - 2, center.getZ());
            // The lantern hangs at the centre column; if that column is outside the limits the
            // method ends without one, which is safe because it is the last step.
            if (lanternPos.getX() < minX || lanternPos.getX() > maxX || lanternPos.getZ() < minZ || lanternPos.getZ() > maxZ) {
                return;
            }
            // Placed only into air, so a pillar or unremoved block is never overwritten.
            if (level.getBlockState(lanternPos).isAir()) {
                try {
                    // Tries a hanging lantern and falls back to a plain torch if setting the
                    // property throws.
                    level.setBlock(lanternPos, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), 2);
                    RoadGenerator.updateLightIfRuntime(level, lanternPos);
                } catch (Exception ignored) {
                    level.setBlock(lanternPos, Blocks.TORCH.defaultBlockState(), 2);
                }
            }
        }
    }
}
