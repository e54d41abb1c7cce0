package en.antinimus.slib.api.ui.node;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the nodes, edges, selection state and local-variable scope for one
 * node-graph editor instance. {@link #connect} validates ports via
 * {@link NodePort#canConnectTo(NodePort)} and rejects self-edges; full cycle
 * detection lives in {@link NodeRuntime#hasCycle(NodeGraph)}.
 *
 * <h2>Thread-safety</h2>
 * Not thread-safe. {@link #nodes()} / {@link #edges()} return unmodifiable
 * views.
 */
public final class NodeGraph {

    public static final float DEFAULT_AUTO_LAYOUT_X_STEP = 32.0F;
    public static final float DEFAULT_AUTO_LAYOUT_Y_STEP = 96.0F;
    public static final float DEFAULT_AUTO_LAYOUT_BASE_X = 64.0F;
    public static final float DEFAULT_AUTO_LAYOUT_BASE_Y = 64.0F;

    private final String id;
    /**
     * Insertion-ordered, so nodes(), validate() and cycle search always visit nodes in the order
     * they were added.
     */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<NodeEdge> edges = new ArrayList<>();
    private String selectedNodeId;
    private String selectedPortId;
    private final Map<String, String> localVariables = new HashMap<>();

    public NodeGraph() {
        this.id = UUID.randomUUID().toString();
    }

    public NodeGraph(String id) {
        this.id = id;
    }

    public String id() { return id; }

    /**
     * A read-only live view. It reflects later adds and removes.
     */
    public Collection<Node> nodes() { return Collections.unmodifiableCollection(nodes.values()); }

    public Collection<NodeEdge> edges() { return Collections.unmodifiableCollection(edges); }

    public Node findNode(String id) {
        return id == null ? null : nodes.get(id);
    }

    public void addNode(Node node) {
        if (node == null) return;
        // A node with an existing id replaces the old one and keeps that id's original place in
        // the order. Edges pointing at the id are kept.
        nodes.put(node.id(), node);
    }

    public boolean removeNode(String id) {
        if (id == null) return false;
        boolean removed = nodes.remove(id) != null;
        if (removed) {
            // Edges in both directions go with the node. The selection is cleared only when it
            // pointed at the removed node.
            edges.removeIf(e -> id.equals(e.fromNodeId()) || id.equals(e.toNodeId()));
            if (id.equals(selectedNodeId)) {
                selectedNodeId = null;
                selectedPortId = null;
            }
        }
        return removed;
    }

    /** All edges whose target is {@code nodeId}+{@code portId}. */
    public List<NodeEdge> incomingEdges(String nodeId, String portId) {
        // Linear scan over every edge.
        List<NodeEdge> out = new ArrayList<>();
        for (NodeEdge e : edges) {
            if (e.toNodeId().equals(nodeId) && e.toPortId().equals(portId)) out.add(e);
        }
        return out;
    }

    /** All edges whose source is {@code nodeId}+{@code portId}. */
    public List<NodeEdge> outgoingEdges(String nodeId, String portId) {
        List<NodeEdge> out = new ArrayList<>();
        for (NodeEdge e : edges) {
            if (e.fromNodeId().equals(nodeId) && e.fromPortId().equals(portId)) out.add(e);
        }
        return out;
    }

    /**
     * Adds an {@link NodeEdge} after type + cardinality validation. Returns
     * {@code true} on success, {@code false} if the pair was rejected
     * (no exception is thrown).
     */
    public boolean connect(Node fromNode, String fromPortId, Node toNode, String toPortId) {
        // Every check runs before any edge is touched, so a rejected connect leaves existing edges
        // as they were.
        if (fromNode == null || toNode == null) return false;
        NodePort out = fromNode.findOutput(fromPortId);
        NodePort in  = toNode.findInput(toPortId);
        if (out == null || in == null) return false;
        if (!out.canConnectTo(in)) return false;
        // Cycle prevention at the node level — reject self-edges.
        if (fromNode.id().equals(toNode.id())) return false;
        // Single-input ports keep only the newest edge.
        if (!in.allowMultiple()) {
            // This also removes an identical earlier edge, so reconnecting the same pair leaves
            // exactly one edge.
            edges.removeIf(e -> e.toNodeId().equals(toNode.id()) && e.toPortId().equals(toPortId));
        }
        edges.add(new NodeEdge(fromNode.id(), fromPortId, toNode.id(), toPortId));
        return true;
    }

    /**
     * Removes the first edge with that id and stops.
     */
    public boolean disconnect(String edgeId) {
        if (edgeId == null) return false;
        for (int i = 0; i < edges.size(); i++) {
            if (edgeId.equals(edges.get(i).id())) {
                edges.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The ids are not checked against the graph and may name nothing.
     */
    public void select(String nodeId, String portId) {
        this.selectedNodeId = nodeId;
        this.selectedPortId = portId;
    }

    public String selectedNodeId() { return selectedNodeId; }

    public String selectedPortId() { return selectedPortId; }

    /**
     * Places a node based on the current node count: one x-step per node,
     * with the y position cycling through eight rows. This is an incremental
     * shift, not a proper layout.
     */
    public void autoLayoutNewNode(Node node) {
        if (node == null) return;
        // Counts nodes already present, so call this before addNode for the new node to take the
        // next slot. Example: with 10 nodes, x = 64 + 320 = 384 and y = 64 + 2 * 96 = 256.
        int idx = nodes.size();
        // Clamp to a sane range so the auto-layout can never position a node
        // off-screen by absurd amounts.
        float x = DEFAULT_AUTO_LAYOUT_BASE_X
                + NumberSanitizer.clampFinite(idx * DEFAULT_AUTO_LAYOUT_X_STEP, -1_000_000f, 1_000_000f);
        // The row term is at most 7 * 96 = 672, so only x can reach the clamp, and only past
        // 31,250 nodes.
        float y = DEFAULT_AUTO_LAYOUT_BASE_Y
                + NumberSanitizer.clampFinite((idx % 8) * DEFAULT_AUTO_LAYOUT_Y_STEP, -1_000_000f, 1_000_000f);
        node.setPosition(x, y);
    }

    /** Local scope of graph-level variables. */
    public Map<String, String> localVariables() { return Collections.unmodifiableMap(localVariables); }

    public String localVariable(String key) { return key == null ? null : localVariables.get(key); }

    public void setLocalVariable(String key, String value) {
        if (key == null) return;
        // A null value deletes the key, so no key ever maps to null.
        if (value == null) localVariables.remove(key);
        else localVariables.put(key, value);
    }

    /** Diagnostic — enumerates a graph-wide validation summary for tooling. */
    public List<String> validate() {
        // Node messages come first, in node order. An empty list means no issue was found.
        List<String> errors = new ArrayList<>();
        for (Node n : nodes.values()) {
            errors.addAll(n.validate());
        }
        for (NodeEdge e : edges) {
            // The self-loop check and the missing-end checks are independent, so one edge can
            // produce several messages.
            if (e.isSelfLoop()) {
                errors.add("edge " + e.id() + " is a self loop");
            }
            Node from = nodes.get(e.fromNodeId());
            Node to   = nodes.get(e.toNodeId());
            if (from == null) {
                errors.add("edge " + e.id() + " references missing from-node " + e.fromNodeId());
            } else if (from.findOutput(e.fromPortId()) == null) {
                errors.add("edge " + e.id() + " references missing output port " + e.fromPortId());
            }
            if (to == null) {
                errors.add("edge " + e.id() + " references missing to-node " + e.toNodeId());
            } else if (to.findInput(e.toPortId()) == null) {
                errors.add("edge " + e.id() + " references missing input port " + e.toPortId());
            }
        }
        return errors;
    }

    /** Removes every node, edge, selection and local variable. */
    public void clear() {
        // The graph id is kept.
        nodes.clear();
        edges.clear();
        selectedNodeId = null;
        selectedPortId = null;
        localVariables.clear();
    }
}
