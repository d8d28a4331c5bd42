package com.quameto.world.gen;

import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTheme;
import com.quameto.world.RoadTier;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.gen.lighting.RoadLightingPlacer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BridgeBuilder {

    public static void buildBridgeSection(WorldGenLevel level, BlockPos pos, RoadTier tier, double halfWidth, int waypointIndex, int dx, int dz, int minX, int maxX, int minZ, int maxZ, RoadSegment segment, RotaConfig config, int bridgeWaterSpan) {
        buildBridgeSection(level, pos, tier, halfWidth, waypointIndex, dx, dz, minX, maxX, minZ, maxZ, segment, config, bridgeWaterSpan, null);
    }

    public static void buildBridgeSection(WorldGenLevel level, BlockPos pos, RoadTier tier, double halfWidth, int waypointIndex, int dx, int dz, int minX, int maxX, int minZ, int maxZ, RoadSegment segment, RotaConfig config, int bridgeWaterSpan, List<BlockPos> waypoints) {
        if (waypoints == null && segment != null) {
            waypoints = segment.getWaypoints();
        }

        // Stone wins over wood. A span at or above the threshold always gets the deepslate/stone
        // palette, even on non-paved tiers.
        boolean useStoneBridge = bridgeWaterSpan >= config.largeWaterBridgeThreshold;
        // Wood is preferred for any non-paved tier or any positive water span. Only a paved road
        // with a span of zero or less falls through to stone here.
        boolean preferWoodBridge = tier != RoadTier.PAVED || bridgeWaterSpan > 0;

        // Biome-specific palette for the bridge deck and parapet.

        final BlockState bridgeDeck;
        final BlockState bridgeSlab;
        final BlockState bridgeParapet;
        final BlockState bridgeRailing;
        final BlockState bridgePillar;

        if (!useStoneBridge && preferWoodBridge) {
            String biomeCategory = RoadBlockPalette.getSampledBiomeCategory(level, pos.getX(), pos.getZ());
            RoadTheme.BiomePalette bp = config.theme.getBiomePalette(biomeCategory);
            // A biome palette without a bridgeDeck is ignored entirely, even if its other bridge
            // fields are set. Each remaining field falls back to its oak default separately.
            if (bp != null && bp.bridgeDeck != null) {
                bridgeDeck = RoadBlockPalette.resolveBlockState(bp.bridgeDeck, Blocks.OAK_PLANKS.defaultBlockState());
                bridgeSlab = RoadBlockPalette.resolveBlockState(bp.bridgeSlab, Blocks.OAK_SLAB.defaultBlockState());
                bridgeParapet = RoadBlockPalette.resolveBlockState(bp.bridgeBorder, Blocks.OAK_LOG.defaultBlockState());
                bridgeRailing = RoadBlockPalette.resolveBlockState(bp.bridgeRailing, Blocks.OAK_FENCE.defaultBlockState());
                bridgePillar = RoadBlockPalette.resolveBlockState(bp.bridgePillar, Blocks.OAK_LOG.defaultBlockState());
            } else {
                bridgeDeck = Blocks.OAK_PLANKS.defaultBlockState();
                bridgeSlab = Blocks.OAK_SLAB.defaultBlockState();
                bridgeParapet = Blocks.OAK_LOG.defaultBlockState();
                bridgeRailing = Blocks.OAK_FENCE.defaultBlockState();
                bridgePillar = Blocks.OAK_LOG.defaultBlockState();
            }
        } else {
            bridgeDeck = Blocks.DEEPSLATE_TILES.defaultBlockState();
            bridgeSlab = Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState();
            bridgeParapet = Blocks.STONE_BRICKS.defaultBlockState();
            bridgeRailing = Blocks.STONE_BRICK_WALL.defaultBlockState();
            bridgePillar = Blocks.STONE_BRICKS.defaultBlockState();
        }

        // waypointIndex is this waypoint's index in waypoints, so pos is expected to equal
        // waypoints.get(waypointIndex). Without waypoints both neighbours stay null and only dx/dz
        // set the direction.
        BlockPos prevWp = (waypoints != null && waypointIndex > 0) ? waypoints.get(waypointIndex - 1) : null;
        BlockPos nextWp = (waypoints != null && waypointIndex < waypoints.size() - 1) ? waypoints.get(waypointIndex + 1) : null;

        double vx = dx;
        double vz = dz;
        // Direction comes from the chord between both neighbours when both exist, which smooths
        // the heading at bends. With one neighbour it comes from pos toward or away from it.
        if (prevWp != null && nextWp != null) {
            vx = nextWp.getX() - prevWp.getX();
            vz = nextWp.getZ() - prevWp.getZ();
        } else if (nextWp != null) {
            vx = nextWp.getX() - pos.getX();
            vz = nextWp.getZ() - pos.getZ();
        } else if (prevWp != null) {
            vx = pos.getX() - prevWp.getX();
            vz = pos.getZ() - prevWp.getZ();
        }
        double vLen = Math.hypot(vx, vz);
        // A zero direction, from coincident neighbours or dx = dz = 0, would divide by zero below.
        // It falls back to a unit vector along +X.
        if (vLen < 0.0001) { vx = 1.0; vz = 0.0; vLen = 1.0; }

        // The deck Y follows the local waypoint.
        double deckRadius = Math.max(1.2, halfWidth);
        double roadRadius = deckRadius + 1.0;
        // expand is one block past roadRadius, rounded up, so the scan square covers every cell
        // within roadRadius. Example: halfWidth 2.0 gives deckRadius 2.0, roadRadius 3.0 and
        // expand 4, a 9x9 scan.
        int expand = (int) Math.ceil(roadRadius + 1.0);
        int deckSurfaceY = pos.getY();

        // Determine if there are neighbouring waypoints on solid land (i.e. not water).
        // When a neighbour is land we skip the side railings facing it
        // so the bridge blends into adjacent terrain.
        boolean prevIsLand = prevWp != null && !isWaterOrChasmPoint(level, prevWp);
        boolean nextIsLand = nextWp != null && !isWaterOrChasmPoint(level, nextWp);

        // Elevation change: check if this waypoint transitions to a lower level.
        // Walk across the step with a half-slab (Minecraft's natural stair) to
        // smooth the height difference. The upper deck drops one block so the
        // slab forms the step connecting high and low sides.
        boolean hasStepDown = false;
        BlockPos stepLowerWp = null;
        if (config.useSlabsOnElevationChanges && waypoints != null) {
            int n = waypoints.size();
            // A step-down is detected only at the top of a single drop. The next waypoint must be
            // lower and the previous one level with this one, or this must be the first waypoint.
            // The mirrored case checks the previous waypoint first, so a point lower on both sides
            // is always treated as stepping toward the next one.
            if (waypointIndex < n - 1 && waypoints.get(waypointIndex + 1).getY() < deckSurfaceY) {
                if (waypointIndex == 0 || waypoints.get(waypointIndex - 1).getY() == deckSurfaceY) {
                    hasStepDown = true;
                    stepLowerWp = waypoints.get(waypointIndex + 1);
                }
            } else if (waypointIndex > 0 && waypoints.get(waypointIndex - 1).getY() < deckSurfaceY) {
                if (waypointIndex == n - 1 || waypoints.get(waypointIndex + 1).getY() == deckSurfaceY) {
                    hasStepDown = true;
                    stepLowerWp = waypoints.get(waypointIndex - 1);
                }
            }
        }

        for (int ax = -expand; ax <= expand; ax++) {
            for (int az = -expand; az <= expand; az++) {
                int x = pos.getX() + ax;
                int z = pos.getZ() + az;
                if (x >= minX && x <= maxX && z >= minZ && z <= maxZ && !RoadGenerator.isProtectedByStructurePiece(level, new BlockPos(x, deckSurfaceY, z))) {
                    double distToRoad = Math.hypot(ax, az);
                    // Distance is the minimum of the distance to the point itself and to both
                    // adjoining segments. The deck therefore fills the gap toward each neighbour
                    // instead of forming a disc per waypoint.
                    if (prevWp != null) distToRoad = Math.min(distToRoad, distToSegment(x, z, prevWp.getX(), prevWp.getZ(), pos.getX(), pos.getZ()));
                    if (nextWp != null) distToRoad = Math.min(distToRoad, distToSegment(x, z, pos.getX(), pos.getZ(), nextWp.getX(), nextWp.getZ()));
                    if (distToRoad > roadRadius) continue;
                    if (distToRoad <= deckRadius) {
                        // Step transition: use a half-slab so Minecraft renders
                        // a natural stair between the two elevation levels.
                        // The slab sits one block below the deck surface;
                        // headroom is cleared ABOVE the slab only (starting
                        // at deckSurfaceY + 1) so the slab remains the last
                        // descent step.
                        // Only place the slab on the side facing the lower
                        // waypoint so it forms a single clean step.
                        boolean isStepSlab = false;
                        if (config.useSlabsOnElevationChanges && hasStepDown && stepLowerWp != null) {
                            int stepDx = stepLowerWp.getX() - pos.getX();
                            int stepDz = stepLowerWp.getZ() - pos.getZ();
                            double stepLen = Math.hypot(stepDx, stepDz);
                            // proj is the signed distance of the cell along the direction to the
                            // lower waypoint. The -0.3 tolerance also lowers cells level with pos,
                            // so the centre line is part of the step.
                            double proj = stepLen > 0 ? (ax * stepDx + az * stepDz) / stepLen : 0.0;
                            if (proj >= -0.3) {
                                isStepSlab = true;
                                // One block lower: base deck at pos-2, half-slab step at pos-1.
                                BlockPos deckPos = new BlockPos(x, deckSurfaceY - 2, z);
                                BlockPos slabPos = new BlockPos(x, deckSurfaceY - 1, z);
                                BlockPos airPos = new BlockPos(x, deckSurfaceY, z);
                                level.setBlock(deckPos, bridgeDeck, 2);
                                level.setBlock(slabPos, bridgeSlab, 2);
                                level.setBlock(airPos, Blocks.AIR.defaultBlockState(), 2);
                                RoadGenerator.updateLightIfRuntime(level, airPos);
                            }
                        }
                        if (!isStepSlab) {
                            BlockPos floorPos = new BlockPos(x, deckSurfaceY - 1, z);
                            // Do not overwrite an existing slab.
                            if (!(level.getBlockState(floorPos).getBlock() instanceof SlabBlock)) {
                                level.setBlock(floorPos, bridgeDeck, 2);
                            }
                        }
                        // Clear headroom above the deck/slab. For step slabs, start above
                        // the slab top (deckSurfaceY+1) so the stair block isn't destroyed.
                        int clearStart = isStepSlab ? deckSurfaceY + 1 : deckSurfaceY;
                        for (int y = clearStart; y <= deckSurfaceY + 4; y++) {
                            BlockPos checkPos = new BlockPos(x, y, z);
                            BlockState state = level.getBlockState(checkPos);
                            if (!state.isAir()) {
                                // Logs are removed as a whole trunk rather than one block, so no
                                // floating trunk pieces are left in the headroom.
                                if (state.is(BlockTags.LOGS)) {
                                    RoadGenerator.clearEntireTreeTrunk(level, level instanceof ServerLevel sl ? sl : null, checkPos);
                                } else {
                                    level.setBlock(checkPos, Blocks.AIR.defaultBlockState(), 2);
                                    RoadGenerator.updateLightIfRuntime(level, checkPos);
                                }
                            }
                        }
                        // Above the four-block headroom only leaves, vines and hanging roots are
                        // removed. Other blocks up there are left in place.
                        for (int y = deckSurfaceY + 5; y <= deckSurfaceY + 7; y++) {
                            BlockPos foliagePos = new BlockPos(x, y, z);
                            BlockState state = level.getBlockState(foliagePos);
                            if (!state.isAir() && (state.is(BlockTags.LEAVES) || state.is(Blocks.VINE) || state.is(Blocks.HANGING_ROOTS))) {
                                level.setBlock(foliagePos, Blocks.AIR.defaultBlockState(), 2);
                                RoadGenerator.updateLightIfRuntime(level, foliagePos);
                            }
                        }
                    } else {
                        // Parapet layer (1 block outside deck).

                        BlockPos groundBelow = new BlockPos(x, deckSurfaceY - 1, z);
                        BlockState existingBelow = level.getBlockState(groundBelow);

                        // Do not add beams if a deck or road feature is already there.

                        if (existingBelow.is(bridgeDeck.getBlock()) || existingBelow.is(bridgeSlab.getBlock()) || RoadGenerator.isRoadSurfaceOrFeatureBlock(existingBelow)) {
                            continue;
                        }

                        // Skip parapet on sides facing a neighbouring land waypoint so
                        // the bridge runs onto solid ground at each end.
                        double dAlong = (ax * vx + az * vz) / vLen;

                        if (prevIsLand && dAlong < -0.3) continue;
                        if (nextIsLand && dAlong > 0.3) continue;

                        // If this cell is still within the deck width across the road
                        // direction, leave it untouched instead of adding a parapet.
                        double projectedLateral = Math.abs((-ax) * vz + az * vx) / vLen;
                        if (projectedLateral <= deckRadius) continue;

                        level.setBlock(groundBelow, bridgeParapet, 2);
                        BlockPos parapetPos = new BlockPos(x, deckSurfaceY, z);
                        level.setBlock(parapetPos, bridgeRailing, 2);

                        // Clear 2 blocks of air above the railing.
                        BlockPos above1 = parapetPos.above(1);
                        BlockPos above2 = parapetPos.above(2);
                        for (BlockPos abovePos : new BlockPos[]{above1, above2}) {
                            BlockState state = level.getBlockState(abovePos);
                            if (!state.isAir()) {
                                if (state.is(BlockTags.LOGS)) {
                                    RoadGenerator.clearEntireTreeTrunk(level, level instanceof ServerLevel sl ? sl : null, abovePos);
                                } else {
                                    level.setBlock(abovePos, Blocks.AIR.defaultBlockState(), 2);
                                    RoadGenerator.updateLightIfRuntime(level, abovePos);
                                }
                            }
                        }

                    }
                }
            }
        }

        // Structural supports (Pillars) and Parapet Lighting.
        boolean pillarInterval = waypointIndex % 4 == 0 || (bridgeWaterSpan > 0 && waypointIndex % 3 == 0);

        // lightingSpacing is used as a modulus, so it must be non-zero or this throws.
        boolean lightInterval = (waypointIndex % config.lightingSpacing == 0 && RoadLightingPlacer.shouldLightSegment(segment, tier, config));

        if (pillarInterval || lightInterval) {
            // Unit normal to road direction.
            double nx = -vz / vLen, nz = vx / vLen;
            // Fixed per-tier offset so pillars and lights sit just outside the deck edges.
            double sideOffset = (tier == RoadTier.PAVED) ? 2.9 : 1.9;
            int[][] sidePoints = {
                    {(int) Math.round(pos.getX() + nx * sideOffset), (int) Math.round(pos.getZ() + nz * sideOffset)},
                    {(int) Math.round(pos.getX() - nx * sideOffset), (int) Math.round(pos.getZ() - nz * sideOffset)}
            };

            for (int sIdx = 0; sIdx < 2; sIdx++) {
                int px = sidePoints[sIdx][0], pz = sidePoints[sIdx][1];
                if (px < minX || px > maxX || pz < minZ || pz > maxZ || RoadGenerator.isProtectedByStructurePiece(level, new BlockPos(px, deckSurfaceY, pz))) continue;

                if (pillarInterval) {
                    // The pillar starts two blocks below the deck surface, under the deck block at
                    // -1. It fills water, air and seagrass or kelp downward, and the first other
                    // block is also replaced by pillar before stopping. The column is at most 63
                    // blocks long.
                    for (int yOff = -2; yOff >= -64; yOff--) {
                        BlockPos supportPos = new BlockPos(px, deckSurfaceY + yOff, pz);
                        BlockState stateHere = level.getBlockState(supportPos);
                        if (stateHere.is(Blocks.WATER) || stateHere.isAir() || stateHere.is(Blocks.SEAGRASS) || stateHere.is(Blocks.TALL_SEAGRASS) || stateHere.is(Blocks.KELP) || stateHere.is(Blocks.KELP_PLANT)) {
                            level.setBlock(supportPos, bridgePillar, 2);
                            continue;
                        } else {
                            level.setBlock(supportPos, bridgePillar, 2);
                            break;
                        }
                    }
                }

                // Integrated Lighting, on the first side only.
                if (lightInterval && sIdx == 0) {
                    BlockPos lightPos = new BlockPos(px, deckSurfaceY, pz);
                    // A stone bridge always gets the stone-brick wall lamp post, whatever the
                    // tier. The inverted daylight detector on top powers the redstone lamp below
                    // it when it is dark.
                    if (tier == RoadTier.PAVED || useStoneBridge) {
                        level.setBlock(lightPos.above(1), Blocks.STONE_BRICK_WALL.defaultBlockState(), 2);
                        level.setBlock(lightPos.above(2), Blocks.REDSTONE_LAMP.defaultBlockState(), 2);
                        BlockState shiningDetector = Blocks.DAYLIGHT_DETECTOR.defaultBlockState()
                                .setValue(DaylightDetectorBlock.INVERTED, true);
                        level.setBlock(lightPos.above(3), shiningDetector, 2);
                    } else if (tier == RoadTier.RURAL) {
                        level.setBlock(lightPos.above(1), Blocks.OAK_FENCE.defaultBlockState(), 2);
                        level.setBlock(lightPos.above(2), Blocks.REDSTONE_LAMP.defaultBlockState(), 2);
                        BlockState shiningDetector = Blocks.DAYLIGHT_DETECTOR.defaultBlockState()
                                .setValue(DaylightDetectorBlock.INVERTED, true);
                        level.setBlock(lightPos.above(3), shiningDetector, 2);
                    } else {
                        level.setBlock(lightPos.above(1), Blocks.LANTERN.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /**
     * This is the Euclidean distance from (px, py) to the closed segment. The projection factor t
     * is clamped to [0, 1], so points beyond an end measure to that endpoint. A degenerate segment
     * shorter than 0.001 is treated as a single point.
     */
    public static double distToSegment(double px, double py, double x1, double y1, double x2, double y2) {
        double l2 = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (l2 < 1e-6) return Math.hypot(px - x1, py - y1);
        // Example: point (1, 1) against segment (0, 0)-(2, 0) gives t = 0.5, closest point (1, 0)
        // and distance 1.
        double t = Math.clamp(((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / l2, 0.0, 1.0);
        return Math.hypot(px - (x1 + t * (x2 - x1)), py - (y1 + t * (y2 - y1)));
    }

    /**
     * Returns {@code true} when the given waypoint is over water or over a deep
     * chasm. Used to identify bridge regions so their neighbours can be treated
     * as land connection points.
     */
    static boolean isWaterOrChasmPoint(WorldGenLevel level, BlockPos wp) {
        int seaLevel = level.getLevel().getSeaLevel();
        if (RoadGenerator.isWaypointInWater(level, wp, seaLevel)) return true;
        int natY = RoadGenerator.getNaturalSurfaceY(level, wp.getX(), wp.getZ());
        // A waypoint at least 8 blocks above the natural surface counts as spanning a chasm even
        // when it is not over water.
        return (wp.getY() - natY >= 8);
    }
}
