/*
 * Tests RoadGraphMath.buildTrunkNetwork on small node sets. It checks edge counts, each node's
 * degree against the road limit, the reach cutoff, locked edges kept in the result, and loop edges
 * added only when allowed and far enough apart.
 */
package com.quameto.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quameto.world.RoadTier;
import java.util.List;
import org.junit.jupiter.api.Test;

class RoadGraphMathTest {

    private static GraphNode node(String id, int x, int z) {
        return new GraphNode(id, new Point2D(x, z), RoadTier.RURAL, true, 10);
    }

    /**
     * Matches edges by end position, not by id, and counts those with either end on the node.
     */
    private static long degree(List<GraphEdge> edges, GraphNode n) {
        return edges.stream().filter(e -> e.pointA().equals(n.pos()) || e.pointB().equals(n.pos())).count();
    }

    @Test
    void trunkIsATreeWithinReachAndRoadLimitAroundLockedRoads() {
        GraphNode hub = node("hub", 0, 0), e = node("e", 100, 0), w = node("w", -100, 0),
                n = node("n", 0, 100), s = node("s", 0, -100), far = node("far", 1000, 0);
        List<GraphNode> nodes = List.of(hub, e, w, n, s, far);

        // Four nodes 100 from the hub plus one 1000 away; with reach 300 and limit 2, the five
        // near nodes are joined by 4 edges and the far node gets none.
        List<GraphEdge> edges = RoadGraphMath.buildTrunkNetwork(nodes, 300, true, 2, false);
        assertEquals(4, edges.size());
        assertEquals(0, degree(edges, far));
        for (GraphNode g : nodes) assertTrue(degree(edges, g) <= 2, g.id());

        GraphEdge locked = new GraphEdge("old", hub.pos(), far.pos(), RoadTier.PAVED, false);
        edges = RoadGraphMath.buildTrunkNetwork(nodes, 300, true, 2, false, List.of(locked));
        assertTrue(edges.contains(locked));
        // The locked hub-to-far edge is kept as a fifth edge and counts toward hub's limit of 2.
        assertEquals(5, edges.size());
        assertEquals(2, degree(edges, hub));
    }

    @Test
    void loopsOnlyWhenAllowedAndAtLeast150Apart() {
        List<GraphNode> big = List.of(node("a", 0, 0), node("b", 200, 0), node("c", 100, 173));
        List<GraphNode> small = List.of(node("a", 0, 0), node("b", 100, 0), node("c", 50, 87));

        assertEquals(2, RoadGraphMath.buildTrunkNetwork(big, 900, true, 3, false).size());
        List<GraphEdge> looped = RoadGraphMath.buildTrunkNetwork(big, 900, true, 3, true);
        assertEquals(3, looped.size());
        assertTrue(looped.get(2).id().startsWith("loop_"));
        // Sides are about 200 in the big triangle and about 100 in the small one, so only the big
        // one gets a third "loop_" edge.
        assertEquals(2, RoadGraphMath.buildTrunkNetwork(small, 900, true, 3, true).size());
    }
}
