/*
 * Geometry helpers that turn a list of nodes into a road network and then reshape it.
 * buildTrunkNetwork picks node pairs shortest first, Kruskal-style, using a union-find map with
 * path compression and a per-node degree cap; it can be seeded with locked edges and topped up
 * with loop edges. optimizeAndMergeJunctions post-processes edges in two steps. First it splits
 * interior crossings into four edges at the crossing point. Then it collapses narrow V pairs that
 * share an end into a Y with a trunk and two branches. findBestJunction projects a secondary node
 * onto its nearest trunk edge, and mergeCorridorPaths snaps a block-level candidate path onto an
 * existing one where they touch.
 */
package com.quameto.math;

import com.quameto.pathfinding.Point3D;
import com.quameto.world.RoadTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RoadGraphMath {

    /**
     * Nearest hit on a trunk edge: the edge, the integer point on it closest to the node, and the
     * node's distance to that point.
     */
    public record ProjectionResult(GraphEdge targetEdge, Point2D projectedPoint, double distance) {}

    /**
     * Defaults to at most three roads per node, no loop edges and no locked edges.
     */
    public static List<GraphEdge> buildTrunkNetwork(List<GraphNode> nodes, double maxDistance, boolean useHighestRelevance) {
        return buildTrunkNetwork(nodes, maxDistance, useHighestRelevance, 3, false);
    }

    /**
     * Same as the full overload with an empty locked-edge list.
     */
    public static List<GraphEdge> buildTrunkNetwork(List<GraphNode> nodes, double maxDistance, boolean useHighestRelevance, int maxRoadsPerVillage, boolean allowRoadLoops) {
        return buildTrunkNetwork(nodes, maxDistance, useHighestRelevance, maxRoadsPerVillage, allowRoadLoops, Collections.emptyList());
    }

    /**
     * Result order is fixed: first the locked edges that snap to two distinct nodes, then
     * candidate pairs no farther apart than maxDistance, shortest first. A pair is skipped if
     * either end already has maxRoadsPerVillage edges or if both ends are already connected. With
     * allowRoadLoops, pairs skipped only for being connected may return as loop edges.
     */
    public static List<GraphEdge> buildTrunkNetwork(List<GraphNode> nodes, double maxDistance, boolean useHighestRelevance, int maxRoadsPerVillage, boolean allowRoadLoops, List<GraphEdge> lockedEdges) {
        // With fewer than two nodes no pair can form, so only a copy of the locked edges comes
        // back, without snapping or degree checks.
        if (nodes == null || nodes.size() < 2) return lockedEdges != null ? new ArrayList<>(lockedEdges) : Collections.emptyList();

        // Every unordered pair is checked once, since j starts after i, so n nodes give up to
        // n(n-1)/2 candidates; a is always the node earlier in the list.
        List<CandidateEdge> candidates = new ArrayList<>();
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            GraphNode a = nodes.get(i);
            for (int j = i + 1; j < n; j++) {
                GraphNode b = nodes.get(j);
                double dist = a.distanceTo(b);
                if (dist <= maxDistance) {
                    // With useHighestRelevance off, every generated edge is RURAL whatever its
                    // nodes' tiers are.
                    RoadTier tier = useHighestRelevance ? RoadTier.selectHighest(a.tier(), b.tier()) : RoadTier.RURAL;
                    candidates.add(new CandidateEdge(a, b, dist, tier));
                }
            }
        }

        // Ties on distance are broken by the two ids, so equal-length pairs are taken in a fixed
        // order and the same input list yields the same network.
        candidates.sort(Comparator.comparingDouble(CandidateEdge::distance)
                .thenComparing(c -> c.a().id())
                .thenComparing(c -> c.b().id()));

        // Union-find state: each node starts as its own root, and degrees counts edges already
        // attached to each node, locked ones included.
        Map<String, String> parent = new HashMap<>();
        Map<String, Integer> degrees = new HashMap<>();
        for (GraphNode node : nodes) {
            parent.put(node.id(), node.id());
            degrees.put(node.id(), 0);
        }

        List<GraphEdge> result = new ArrayList<>();
        List<CandidateEdge> unusedCandidates = new ArrayList<>();

        if (lockedEdges != null && !lockedEdges.isEmpty()) {
            for (GraphEdge locked : lockedEdges) {
                // Each locked endpoint is matched to the nearest node within 96. A locked edge
                // whose ends find no node, or the same node, is left out of the result entirely.
                GraphNode nodeA = findClosestNode(nodes, locked.pointA(), 96.0);
                GraphNode nodeB = findClosestNode(nodes, locked.pointB(), 96.0);
                if (nodeA != null && nodeB != null && !nodeA.id().equals(nodeB.id())) {
                    String rootA = findRoot(parent, nodeA.id());
                    String rootB = findRoot(parent, nodeB.id());
                    // Locked edges join components but are kept even when their ends are already
                    // connected, so they may close a cycle; their degree still counts toward the
                    // cap.
                    if (!rootA.equals(rootB)) parent.put(rootA, rootB);
                    degrees.merge(nodeA.id(), 1, Integer::sum);
                    degrees.merge(nodeB.id(), 1, Integer::sum);
                    result.add(locked);
                }
            }
        }

        for (CandidateEdge candidate : candidates) {
            String idA = candidate.a().id();
            String idB = candidate.b().id();

            int degA = degrees.getOrDefault(idA, 0);
            int degB = degrees.getOrDefault(idB, 0);

            // A pair rejected here for the degree cap is discarded outright; only pairs rejected
            // for being already connected reach unusedCandidates.
            if (degA < maxRoadsPerVillage && degB < maxRoadsPerVillage) {
                String rootA = findRoot(parent, idA);
                String rootB = findRoot(parent, idB);
                if (!rootA.equals(rootB)) {
                    // Hanging rootA under rootB merges the two components; later findRoot calls
                    // flatten any chains this builds.
                    parent.put(rootA, rootB);
                    degrees.put(idA, degA + 1);
                    degrees.put(idB, degB + 1);
                    // Example: nodes "v2" and "v1" give the id "v1<->v2" whichever order they
                    // arrive in.
                    String edgeId = makeCanonicalEdgeId(idA, idB, false);
                    result.add(new GraphEdge(
                            edgeId, candidate.a().pos(), candidate.b().pos(), candidate.tier(), false, candidate.distance()
                    ));
                } else {
                    unusedCandidates.add(candidate);
                }
            }
        }

        // Add loops only if enabled
        if (allowRoadLoops) {
            // Degrees are read again because each loop added here raises them. Loop edges do not
            // touch the union-find map, and only pairs at least 150 apart qualify, still taken
            // shortest first.
            for (CandidateEdge candidate : unusedCandidates) {
                String idA = candidate.a().id();
                String idB = candidate.b().id();
                int degA = degrees.getOrDefault(idA, 0);
                int degB = degrees.getOrDefault(idB, 0);

                if (degA < maxRoadsPerVillage && degB < maxRoadsPerVillage && candidate.distance() >= 150.0) {
                    degrees.put(idA, degA + 1);
                    degrees.put(idB, degB + 1);
                    String loopEdgeId = makeCanonicalEdgeId(idA, idB, true);
                    result.add(new GraphEdge(
                            loopEdgeId, candidate.a().pos(), candidate.b().pos(), candidate.tier(), false, candidate.distance()
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Linear scan that keeps the node nearest to p within maxDist. Because of <=, a later node at
     * an equal distance replaces an earlier one. Returns null when no node is in range.
     */
    public static GraphNode findClosestNode(List<GraphNode> nodes, Point2D p, double maxDist) {
        if (nodes == null || p == null) return null;
        GraphNode closest = null;
        double minDist = maxDist;
        for (GraphNode node : nodes) {
            double d = node.pos().distanceTo(p);
            if (d <= minDist) { minDist = d; closest = node; }
        }
        return closest;
    }

    /**
     * Uses a safety radius of 10.
     */
    public static List<GraphEdge> optimizeAndMergeJunctions(List<GraphEdge> edges, double mergeRadius) {
        return optimizeAndMergeJunctions(edges, mergeRadius, 10);
    }

    /**
     * Crossings are split before V pairs are merged, so pieces meeting at a new crossing point can
     * then take part in Y merges. Fewer than two edges or a non-positive mergeRadius returns the
     * given list object itself, not a copy.
     */
    public static List<GraphEdge> optimizeAndMergeJunctions(List<GraphEdge> edges, double mergeRadius, int safetyRadius) {
        if (edges == null || edges.size() < 2 || mergeRadius <= 0) return edges != null ? edges : Collections.emptyList();

        List<GraphEdge> currentEdges = new ArrayList<>(edges);
        currentEdges = splitCrossingEdges(currentEdges);
        currentEdges = mergeVShapesToY(currentEdges, mergeRadius, safetyRadius);
        return currentEdges;
    }

    /**
     * Each pass applies at most one split and then rescans from the start, because the list has
     * changed; with four passes, at most four crossings are split per call.
     */
    private static List<GraphEdge> splitCrossingEdges(List<GraphEdge> edges) {
        List<GraphEdge> result = new ArrayList<>(edges);
        boolean changed = true;
        int maxPasses = 4;
        int pass = 0;
        while (changed && pass < maxPasses) {
            changed = false;
            pass++;
            outer:
            for (int i = 0; i < result.size(); i++) {
                GraphEdge e1 = result.get(i);
                for (int j = i + 1; j < result.size(); j++) {
                    GraphEdge e2 = result.get(j);
                    // Edges sharing an exact endpoint already meet there, so they are not tested.
                    if (e1.pointA().equals(e2.pointA()) || e1.pointA().equals(e2.pointB()) ||
                            e1.pointB().equals(e2.pointA()) || e1.pointB().equals(e2.pointB())) {
                        continue;
                    }
                    Point2D intersection = findSegmentIntersection(e1.pointA(), e1.pointB(), e2.pointA(), e2.pointB());
                    if (intersection != null) {
                        double safetyClearance = 32.0; // Crossings this close to an endpoint are not split
                        if (intersection.distanceTo(e1.pointA()) <= safetyClearance ||
                                intersection.distanceTo(e1.pointB()) <= safetyClearance ||
                                intersection.distanceTo(e2.pointA()) <= safetyClearance ||
                                intersection.distanceTo(e2.pointB()) <= safetyClearance) {
                            continue;
                        }
                        // j is removed before i because j > i; removing i first would shift j onto
                        // the wrong element. Each crossing edge becomes two edges meeting at the
                        // rounded intersection, keeping its tier, with spur false and length
                        // recomputed.
                        result.remove(j);
                        result.remove(i);
                        // Piece ids encode end coordinates, e.g. "x_cross_0_0->50_0" for the first
                        // half of an edge from (0,0) split at (50,0).
                        String xId = intersection.x() + "_" + intersection.z();
                        result.add(new GraphEdge("x_cross_" + e1.pointA().x() + "_" + e1.pointA().z() + "->" + xId, e1.pointA(), intersection, e1.tier(), false));
                        result.add(new GraphEdge("x_cross_" + xId + "->" + e1.pointB().x() + "_" + e1.pointB().z(), intersection, e1.pointB(), e1.tier(), false));
                        result.add(new GraphEdge("x_cross_" + e2.pointA().x() + "_" + e2.pointA().z() + "->" + xId, e2.pointA(), intersection, e2.tier(), false));
                        result.add(new GraphEdge("x_cross_" + xId + "->" + e2.pointB().x() + "_" + e2.pointB().z(), intersection, e2.pointB(), e2.tier(), false));
                        changed = true;
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Solves the two parametric lines: t is the fraction along p1-p2 and u the fraction along
     * p3-p4. Example: (0,0)-(100,0) against (50,-50)-(50,50) gives denom 10000, t 0.5 and u 0.5,
     * so the point (50,0).
     */
    private static Point2D findSegmentIntersection(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
        double x1 = p1.x(), z1 = p1.z(), x2 = p2.x(), z2 = p2.z();
        double x3 = p3.x(), z3 = p3.z(), x4 = p4.x(), z4 = p4.z();
        double denom = (x1 - x2) * (z3 - z4) - (z1 - z2) * (x3 - x4);

        // A near-zero denominator means the segments are parallel or collinear, and those are
        // never reported as crossing.
        if (Math.abs(denom) < 0.000001) return null;
        double t = ((x1 - x3) * (z3 - z4) - (z1 - z3) * (x3 - x4)) / denom;
        double u = -((x1 - x2) * (z1 - z3) - (z1 - z2) * (x1 - x3)) / denom;

        // Only intersect if it is strictly in the interior of the segments
        if (t > 0.05 && t < 0.95 && u > 0.05 && u < 0.95) {
            // The point comes from t on the first segment and is rounded to integers, so it can
            // sit up to half a block off either line.
            int ix = (int) Math.round(x1 + t * (x2 - x1));
            int iz = (int) Math.round(z1 + t * (z2 - z1));
            return new Point2D(ix, iz);
        }
        return null;
    }

    /**
     * Like splitCrossingEdges, each of the five passes applies at most one change, either a
     * removal or a V-to-Y replacement, and restarts the scan, so at most five changes happen per
     * call.
     */
    private static List<GraphEdge> mergeVShapesToY(List<GraphEdge> edges, double mergeRadius, int safetyRadius) {
        List<GraphEdge> result = new ArrayList<>(edges);
        boolean changed = true;
        int maxPasses = 5;
        int pass = 0;
        while (changed && pass < maxPasses) {
            changed = false;
            pass++;
            outer:
            for (int i = 0; i < result.size(); i++) {
                GraphEdge e1 = result.get(i);
                for (int j = i + 1; j < result.size(); j++) {
                    GraphEdge e2 = result.get(j);
                    Point2D common = null, other1 = null, other2 = null;

                    // Ends within 64 count as shared. common is always e1's endpoint, so a Y
                    // replacement snaps e2's nearby end onto it. Only the first matching end pair,
                    // in the order tested, is used.
                    if (e1.pointA().equals(e2.pointA()) || e1.pointA().distanceTo(e2.pointA()) <= 64.0) {
                        common = e1.pointA(); other1 = e1.pointB(); other2 = e2.pointB();
                    } else if (e1.pointA().equals(e2.pointB()) || e1.pointA().distanceTo(e2.pointB()) <= 64.0) {
                        common = e1.pointA(); other1 = e1.pointB(); other2 = e2.pointA();
                    } else if (e1.pointB().equals(e2.pointA()) || e1.pointB().distanceTo(e2.pointA()) <= 64.0) {
                        common = e1.pointB(); other1 = e1.pointA(); other2 = e2.pointB();
                    } else if (e1.pointB().equals(e2.pointB()) || e1.pointB().distanceTo(e2.pointB()) <= 64.0) {
                        common = e1.pointB(); other1 = e1.pointA(); other2 = e2.pointA();
                    }

                    // Pairs whose far ends coincide join the same two points, so they are not
                    // reshaped.
                    if (common != null && !other1.equals(other2)) {
                        // Prevent double-merging on Y-branches that we just created!
                        if (e1.id().startsWith("y_branch") && e2.id().startsWith("y_branch")) {
                            continue;
                        }

                        // Rule 1: both legs must be at least 100 long
                        double d1 = common.distanceTo(other1);
                        double d2 = common.distanceTo(other2);
                        if (d1 < 100.0 || d2 < 100.0) continue;

                        // Rule 2: if the far ends are close together, drop the longer edge
                        double otherSpan = other1.distanceTo(other2);
                        if (otherSpan < 250.0) {
                            // Removes e2 when e1's leg is not longer, otherwise e1, so the shorter
                            // leg is the one kept.
                            int toRemove = (d1 <= d2) ? j : i;
                            result.remove(toRemove);
                            changed = true;
                            break outer;
                        }

                        // Rule 3: angle between the two legs
                        double uX = other1.x() - common.x(); double uZ = other1.z() - common.z();
                        double vX = other2.x() - common.x(); double vZ = other2.z() - common.z();
                        // dot is the cosine of the angle between the legs: the dot product divided
                        // by the leg lengths d1 and d2.
                        double dot = (uX * vX + uZ * vZ) / (d1 * d2);

                        // Only merge wedges up to roughly 70 degrees
                        if (dot < 0.35) continue;

                        // Half-angle identity: sin(theta/2) = sqrt((1 - cos theta) / 2); the max
                        // guards against a cosine slightly above 1 from rounding. Example: dot 0.5
                        // gives 0.5.
                        double sinHalfTheta = Math.sqrt(Math.max(0.0, (1.0 - dot) / 2.0));
                        
                        // Desired separation of the two branches at the junction
                        double desiredSeparation = Math.max(safetyRadius * 3.5, mergeRadius * 0.65);
                        
                        // At distance s from the common point the legs are 2*s*sin(theta/2) apart,
                        // so this s is where they reach desiredSeparation; nearly parallel legs
                        // fall back to half the shorter leg. Example: safetyRadius 10, mergeRadius
                        // 40, dot 0.5 and d1 = d2 = 200 give separation max(35, 26) = 35 and
                        // splitDist 35 / (2 * 0.5) = 35.
                        double splitDist = sinHalfTheta > 0.0001 ? (desiredSeparation / (2.0 * sinHalfTheta)) : (Math.min(d1, d2) * 0.5);
                        // Clamps splitDist to between 35% and 65% of the shorter leg, so in the
                        // example 35 is raised to 70.
                        splitDist = Math.max(Math.min(d1, d2) * 0.35, Math.min(splitDist, Math.min(d1, d2) * 0.65));
                        
                        // lateralOffset is half the gap between the legs at splitDist, which is
                        // how far each leg is pulled sideways onto the bisector. In the example 70
                        // * 0.5 = 35 is within 40, so the merge goes ahead.
                        double lateralOffset = splitDist * sinHalfTheta;
                        if (lateralOffset > mergeRadius) continue;

                        double normUX = uX / d1, normUZ = uZ / d1;
                        double normVX = vX / d2, normVZ = vZ / d2;
                        // The sum of the two unit leg vectors points along the angle bisector; it
                        // nears zero only for opposite legs, which the dot test has already
                        // excluded.
                        double bisectX = normUX + normVX, bisectZ = normUZ + normVZ;
                        double bisectLen = Math.hypot(bisectX, bisectZ);

                        if (bisectLen > 0.0001) {
                            int jx = (int) Math.round(common.x() + (bisectX / bisectLen) * splitDist);
                            int jz = (int) Math.round(common.z() + (bisectZ / bisectLen) * splitDist);
                            Point2D junction = new Point2D(jx, jz);

                            // A junction within 25 of any of the three ends would create an edge
                            // shorter than 25, so the pair is skipped instead.
                            if (junction.distanceTo(common) < 25.0 || junction.distanceTo(other1) < 25.0 || junction.distanceTo(other2) < 25.0) continue;

                            // Same removal order as in splitCrossingEdges, j first so that i still
                            // points at e1. The V's two edges become a trunk from common to the
                            // junction, with the higher of their tiers, plus one branch to each
                            // far end keeping its own tier.
                            result.remove(j);
                            result.remove(i);

                            RoadTier trunkTier = RoadTier.selectHighest(e1.tier(), e2.tier());
                            String jId = jx + "_" + jz;
                            result.add(new GraphEdge("y_trunk_" + common.x() + "_" + common.z() + "->" + jId, common, junction, trunkTier, false));
                            result.add(new GraphEdge("y_branch1_" + jId + "->" + other1.x() + "_" + other1.z(), junction, other1, e1.tier(), false));
                            result.add(new GraphEdge("y_branch2_" + jId + "->" + other2.x() + "_" + other2.z(), junction, other2, e2.tier(), false));

                            changed = true;
                            break outer;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Projects the node onto every trunk edge and keeps the closest projection within
     * maxSearchRadius; with strict <, the earlier edge wins a tie. Empty when the list is null or
     * empty or no edge is in range.
     */
    public static Optional<ProjectionResult> findBestJunction(GraphNode secondaryNode, List<GraphEdge> trunkEdges, double maxSearchRadius) {
        if (trunkEdges == null || trunkEdges.isEmpty()) return Optional.empty();
        ProjectionResult best = null;
        double minDistance = Double.MAX_VALUE;

        for (GraphEdge edge : trunkEdges) {
            Point2D proj = projectPointOntoSegment(secondaryNode.pos(), edge.pointA(), edge.pointB());
            double dist = secondaryNode.pos().distanceTo(proj);
            if (dist <= maxSearchRadius && dist < minDistance) {
                minDistance = dist;
                best = new ProjectionResult(edge, proj, dist);
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Clamped projection: t is the fraction along a-b of the perpendicular foot. Before a returns
     * a, past b returns b, and a zero-length segment returns a. Example: p (30,40) onto
     * (0,0)-(100,0) gives t 0.3 and (30,0).
     */
    public static Point2D projectPointOntoSegment(Point2D p, Point2D a, Point2D b) {
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double lengthSq = dx * dx + dz * dz;
        if (lengthSq < 1e-9) return a;
        double t = ((p.x() - a.x()) * dx + (p.z() - a.z()) * dz) / lengthSq;
        if (t <= 0.0) return a;
        if (t >= 1.0) return b;
        int projX = (int) Math.round(a.x() + t * dx);
        int projZ = (int) Math.round(a.z() + t * dz);
        return new Point2D(projX, projZ);
    }

    /**
     * Orders the two ids lexicographically so both directions give one id; loop edges get a
     * "loop_" prefix, e.g. "loop_v1<->v2".
     */
    public static String makeCanonicalEdgeId(String idA, String idB, boolean loop) {
        String first = idA.compareTo(idB) <= 0 ? idA : idB;
        String second = idA.compareTo(idB) <= 0 ? idB : idA;
        return (loop ? "loop_" : "") + first + "<->" + second;
    }

    /**
     * Follows parent links up to a node that is its own parent or has no entry. Then it points
     * every node on the walked chain straight at that root (path compression). An id absent from
     * the map is its own root.
     */
    private static String findRoot(Map<String, String> parent, String node) {
        String root = node;
        while (parent.containsKey(root) && !parent.get(root).equals(root)) root = parent.get(root);
        String curr = node;
        while (!curr.equals(root)) {
            String nxt = parent.get(curr);
            parent.put(curr, root);
            curr = nxt;
        }
        return root;
    }

    /**
     * Merges a candidate road path into an existing one.
     * Where the candidate comes within touchDistSq of the existing path, the existing path's nodes are used instead.
     * If both paths head to the same destination, the existing path is followed to its end;
     * otherwise the candidate returns to its own geometry after the overlap.
     */
    public static List<Point3D> mergeCorridorPaths(List<Point3D> candidate, List<Point3D> existing, int touchDistSq) {
        int n = candidate.size();
        int m = existing.size();
        // A path of fewer than two points cannot be merged, so the candidate list itself is
        // returned unchanged.
        if (n < 2 || m < 2) return candidate;

        Point3D candStart = candidate.get(0);
        Point3D candEnd = candidate.get(n - 1);
        Point3D existStart = existing.get(0);
        Point3D existEnd = existing.get(m - 1);

        // 1. Destination matching: candidate ends near either end of the existing path
        double destDistDirect = Math.hypot(candEnd.x() - existEnd.x(), candEnd.z() - existEnd.z());
        double destDistReverse = Math.hypot(candEnd.x() - existStart.x(), candEnd.z() - existStart.z());
        boolean sameDestDirect = destDistDirect <= 220.0;
        boolean sameDestReverse = destDistReverse <= 220.0;
        boolean sameDestination = sameDestDirect || sameDestReverse;
        // The existing road is followed to its end only when the gap left from there to the
        // candidate's end can be bridged (40 blocks, as below); otherwise the candidate leaves the
        // road after the overlap and keeps its own way to its destination.
        Point3D matchedEnd = sameDestDirect ? existEnd : existStart;
        sameDestination = sameDestination && Math.max(Math.abs(candEnd.x() - matchedEnd.x()), Math.abs(candEnd.z() - matchedEnd.z())) <= 40;

        // 2. Origin matching: candidate starts near either end of the existing path
        double origDistDirect = Math.hypot(candStart.x() - existStart.x(), candStart.z() - existStart.z());
        double origDistReverse = Math.hypot(candStart.x() - existEnd.x(), candStart.z() - existEnd.z());
        boolean sameOrigin = origDistDirect <= 64.0 || origDistReverse <= 64.0;

        // 3. Map each candidate node to its closest node on the existing road (O(n*m))
        int[] closestExisting = new int[n];
        int[] distSq = new int[n];
        boolean anyTouch = false;

        for (int i = 0; i < n; i++) {
            Point3D cp = candidate.get(i);
            int bestJ = -1;
            int bestD = Integer.MAX_VALUE;
            for (int j = 0; j < m; j++) {
                Point3D ep = existing.get(j);
                int dx = cp.x() - ep.x();
                int dz = cp.z() - ep.z();
                int d = dx * dx + dz * dz;
                if (d < bestD) {
                    bestD = d;
                    bestJ = j;
                }
            }
            closestExisting[i] = bestJ;
            distSq[i] = bestD;
            if (bestD <= touchDistSq) anyTouch = true;
        }

        if (!anyTouch) return candidate; // Completely isolated, keep as it is

        List<Point3D> merged = new ArrayList<>();
        int i = 0;
        // Walks the candidate once: non-touching points are copied as they are, and each run of
        // touching points is handled by one of the two branches below.
        while (i < n) {
            if (distSq[i] > touchDistSq) {
                merged.add(candidate.get(i));
                i++;
            } else {
                // We found the first touch point i
                int startI = i;
                int startJ = closestExisting[startI];

                if (!sameDestination) {
                    // Heading to a different destination:
                    // skip to the end of the overlapping run, which is replaced by existing nodes.
                    while (i < n && distSq[i] <= touchDistSq) {
                        i++;
                    }
                    int endI = i - 1;
                    int endJ = closestExisting[endI];

                    // Interpolate from the last merged node to the entry node on the existing road
                    if (!merged.isEmpty()) {
                        Point3D last = merged.get(merged.size() - 1);
                        Point3D entry = existing.get(startJ);
                        // Gaps are measured in Chebyshev steps, so one point per block is added;
                        // gaps of 1 need nothing and gaps over 40 are left open. Example: last at
                        // x 0, z 0 and entry at x 5, z 2 add x/z points (1,0), (2,1), (3,1),
                        // (4,2), and the entry itself is appended next.
                        int stepGap = Math.max(Math.abs(last.x() - entry.x()), Math.abs(last.z() - entry.z()));
                        if (stepGap > 1 && stepGap <= 40) {
                            for (int s = 1; s < stepGap; s++) {
                                double t = (double) s / stepGap;
                                int ix = (int) Math.round(last.x() + t * (entry.x() - last.x()));
                                int iy = (int) Math.round(last.y() + t * (entry.y() - last.y()));
                                int iz = (int) Math.round(last.z() + t * (entry.z() - last.z()));
                                merged.add(new Point3D(ix, iy, iz));
                            }
                        }
                    }

                    // Merge along existing road
                    if (startJ <= endJ) {
                        for (int j = startJ; j <= endJ; j++) {
                            merged.add(existing.get(j));
                        }
                    } else {
                        for (int j = startJ; j >= endJ; j--) {
                            merged.add(existing.get(j));
                        }
                    }

                    // Interpolate from the exit node on the existing road to the next candidate node
                    if (i < n) {
                        // hopOut is the first candidate point after the run; it is appended on the
                        // next loop iteration, so the bridge stops one step short of it.
                        Point3D hopOut = candidate.get(i);
                        Point3D exit = existing.get(endJ);
                        int stepGap = Math.max(Math.abs(hopOut.x() - exit.x()), Math.abs(hopOut.z() - exit.z()));
                        if (stepGap > 1 && stepGap <= 40) {
                            for (int s = 1; s < stepGap; s++) {
                                double t = (double) s / stepGap;
                                int ix = (int) Math.round(exit.x() + t * (hopOut.x() - exit.x()));
                                int iy = (int) Math.round(exit.y() + t * (hopOut.y() - exit.y()));
                                int iz = (int) Math.round(exit.z() + t * (hopOut.z() - exit.z()));
                                merged.add(new Point3D(ix, iy, iz));
                            }
                        }
                    }
                } else {
                    // Heading to the same destination:
                    // follow the existing road from the touch point to its end.
                    
                    // Interpolate from the last merged node to the entry node
                    if (!merged.isEmpty()) {
                        Point3D last = merged.get(merged.size() - 1);
                        Point3D entry = existing.get(startJ);
                        int stepGap = Math.max(Math.abs(last.x() - entry.x()), Math.abs(last.z() - entry.z()));
                        if (stepGap > 1 && stepGap <= 40) {
                            for (int s = 1; s < stepGap; s++) {
                                double t = (double) s / stepGap;
                                int ix = (int) Math.round(last.x() + t * (entry.x() - last.x()));
                                int iy = (int) Math.round(last.y() + t * (entry.y() - last.y()));
                                int iz = (int) Math.round(last.z() + t * (entry.z() - last.z()));
                                merged.add(new Point3D(ix, iy, iz));
                            }
                        }
                    }

                    // Append the existing road from startJ towards the matched end
                    if (sameDestDirect) {
                        for (int j = startJ; j < m; j++) {
                            merged.add(existing.get(j));
                        }
                    } else {
                        for (int j = startJ; j >= 0; j--) {
                            merged.add(existing.get(j));
                        }
                    }

                    // Bridge a small remaining gap to the candidate's end point
                    Point3D exit = merged.get(merged.size() - 1);
                    int finalGap = Math.max(Math.abs(candEnd.x() - exit.x()), Math.abs(candEnd.z() - exit.z()));
                    // Unlike the earlier bridges, s runs up to finalGap, so candEnd itself is
                    // appended. With a gap of 0 or 1 nothing is added, and the existing end point,
                    // at most one block off, stays last.
                    if (finalGap > 1 && finalGap <= 40) {
                        for (int s = 1; s <= finalGap; s++) {
                            double t = (double) s / finalGap;
                            int ix = (int) Math.round(exit.x() + t * (candEnd.x() - exit.x()));
                            int iy = (int) Math.round(exit.y() + t * (candEnd.y() - exit.y()));
                            int iz = (int) Math.round(exit.z() + t * (candEnd.z() - exit.z()));
                            merged.add(new Point3D(ix, iy, iz));
                        }
                    }

                    // We are at destination. The rest of the candidate path is skipped.
                    break;
                }
            }
        }

        // Filter out adjacent duplicates
        List<Point3D> clean = new ArrayList<>(merged.size());
        // Joined runs can repeat a point, e.g. when the last copied point already equals the entry
        // node on the existing road, so equal neighbours are collapsed; non-adjacent repeats stay.
        for (Point3D p : merged) {
            if (clean.isEmpty() || !clean.get(clean.size() - 1).equals(p)) {
                clean.add(p);
            }
        }

        // If collapsing leaves fewer than two points, the original candidate is returned instead.
        return clean.size() >= 2 ? clean : candidate;
    }

    /**
     * Candidate pair before selection: a is the node earlier in the input list, and distance is
     * their distanceTo result.
     */
    private record CandidateEdge(GraphNode a, GraphNode b, double distance, RoadTier tier) {}
}
