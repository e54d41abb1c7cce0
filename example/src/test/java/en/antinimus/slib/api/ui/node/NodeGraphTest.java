/*
 * Builds small graphs through NodeGraph's public calls and checks its connection rules, edge ids,
 * node removal and validation, then runs NodeRuntime over a diamond and a cycle. Nodes made by
 * node share the same four port definitions, so one node can be the source or the target of any
 * edge. The runtime test also checks a throttle that allows one run per time window.
 */
package en.antinimus.slib.api.ui.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A node editor's graph and runtime as another mod's code drives them. */
class NodeGraphTest {

    static final NodePort IN = new NodePort("in", NodePort.Direction.INPUT, "num", false);
    /**
     * The final true lets this input hold several edges; IN, with false, keeps only its newest.
     */
    static final NodePort MANY = new NodePort("many", NodePort.Direction.INPUT, "num", true);
    static final NodePort OUT = new NodePort("out", NodePort.Direction.OUTPUT, "num", false);
    static final NodePort TEXT = new NodePort("text", NodePort.Direction.OUTPUT, "str", false);

    static Node node(String id) {
        return new Node(id, List.of(IN, MANY, OUT, TEXT));
    }

    static List<String> edgeIds(NodeGraph g) {
        return g.edges().stream().map(NodeEdge::id).toList();
    }

    @Test
    void connectsByDirectionAndTypeAndRemovesNodesWithTheirEdges() {
        NodeGraph g = new NodeGraph("g");
        Node a = node("a");
        Node b = node("b");
        Node c = node("c");
        for (Node n : List.of(a, b, c)) {
            // Each node is laid out before it is added, so c, placed third, gets slot 2.
            g.autoLayoutNewNode(n);
            g.addNode(n);
        }
        assertEquals(List.of(128f, 256f), List.of(c.x(), c.y())); // third slot: 64 + 2 * 32, 64 + 2 * 96
        assertFalse(g.connect(a, "text", b, "in")); // str into num
        assertFalse(g.connect(a, "in", b, "out")); // input to output
        assertFalse(g.connect(a, "out", a, "in")); // self-edge
        assertTrue(g.connect(a, "out", b, "in"));
        // This replaces a:out->b:in, which is absent from the ids below.
        assertTrue(g.connect(c, "out", b, "in")); // a single input keeps the newest edge
        assertTrue(g.connect(a, "out", b, "many"));
        assertTrue(g.connect(c, "out", b, "many"));
        // This closes a loop from b to c and back to b; connect and validate both accept it, and
        // only NodeRuntime refuses cycles.
        assertTrue(g.connect(b, "out", c, "many"));
        // Ids read "from:port->to:port" in the order the edges were made.
        assertEquals(List.of("c:out->b:in", "a:out->b:many", "c:out->b:many", "b:out->c:many"), edgeIds(g));
        assertTrue(g.disconnect("a:out->b:many"));
        assertFalse(g.disconnect("a:out->b:many"));
        assertTrue(g.validate().isEmpty());

        g.select("c", "out");
        assertTrue(g.removeNode("c"));
        // All three remaining edges touched c, so none survive its removal.
        assertEquals(List.of(), edgeIds(g));
        assertNull(g.selectedNodeId());
        // IN is used twice to give validate a duplicate port to report.
        g.addNode(new Node("d", List.of(IN, IN)));
        assertEquals(List.of("node d has duplicate INPUT port in"), g.validate());
    }

    @Test
    void runtimeRefusesCyclesAndWalksBreadthFirstWithinItsLimits() throws InterruptedException {
        NodeGraph g = new NodeGraph();
        Node a = node("a");
        Node b = node("b");
        Node c = node("c");
        Node d = node("d");
        List.of(a, b, c, d).forEach(g::addNode);
        g.connect(a, "out", b, "many");
        g.connect(a, "out", c, "many");
        g.connect(b, "out", d, "many");
        g.connect(c, "out", d, "many");
        NodeRuntime rt = new NodeRuntime();
        assertFalse(rt.hasCycle(g));
        // The diamond has two paths into d, so a walk from a takes 5 steps.
        NodeRuntime.ExecutionResult r = rt.execute(g, "a");
        // a, b, c, then d once per path: no seen set.
        assertEquals(List.of(true, 5, 5, false), List.of(r.ok(), r.steps(), r.visited(), r.truncated()));
        // A first argument of 3 caps the walk at three steps and marks it truncated.
        r = new NodeRuntime(3, 64, 64, 0).execute(g, "a");
        assertEquals(List.of(3, true), List.of(r.steps(), r.truncated()));
        assertEquals("start node not found: z", rt.execute(g, "z").error());

        g.connect(d, "out", a, "many");
        assertTrue(rt.hasCycle(g));
        assertEquals("graph has a cycle", rt.execute(g, "a").error());

        // A wide window, so a stall on a loaded machine between the first two calls cannot pass it.
        NodeRuntime throttled = new NodeRuntime(1, 1, 1, 250_000_000L);
        assertTrue(throttled.canRunThisTick());
        assertFalse(throttled.canRunThisTick());
        Thread.sleep(260);
        assertTrue(throttled.canRunThisTick());
    }
}
