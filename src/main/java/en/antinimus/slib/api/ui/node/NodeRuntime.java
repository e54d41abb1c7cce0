package en.antinimus.slib.api.ui.node;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opt-in client-side runtime for a {@link NodeGraph}. Provides:
 *
 * <ul>
 *   <li>Cycle detection via depth-first search,</li>
 *   <li>A simple local-state scope so user nodes can stash intermediate
 *       values between execution steps,</li>
 *   <li>An execution-trigger throttle (default 50 ms window between
 *       trigger fires), and</li>
 *   <li>A {@link #execute(NodeGraph, String)} entry point
 *       that walks the nodes reachable from a starting node id.</li>
 * </ul>
 *
 * <h2>Lifecycle</h2>
 * Instantiate one {@link NodeRuntime} per graph instance; runtime state is
 * not shared between instances.
 */
public final class NodeRuntime {

    public static final int  DEFAULT_MAX_STEPS        = 1024;
    public static final int  DEFAULT_MAX_DEPTH        = 64;
    public static final int  DEFAULT_MAX_NODES_PER_TICK = 64;
    public static final long DEFAULT_TICK_THROTTLE_NANOS = 50_000_000L; // 50 ms

    private final int maxSteps;
    private final int maxDepth;
    private final int maxNodesPerTick;
    private final long tickThrottleNanos;

    /**
     * Zero marks that no trigger has fired yet, so the first call always passes and starts the
     * window.
     */
    private long lastTickNanos = 0L;
    private final Map<String, Object> localState = new HashMap<>();

    /** Builds with sane defaults: 1024 steps, depth 64, 64 nodes/tick, 50ms throttle. */
    public NodeRuntime() {
        this(DEFAULT_MAX_STEPS, DEFAULT_MAX_DEPTH, DEFAULT_MAX_NODES_PER_TICK, DEFAULT_TICK_THROTTLE_NANOS);
    }

    public NodeRuntime(int maxSteps, int maxDepth, int maxNodesPerTick, long tickThrottleNanos) {
        // Limits below 1 are raised to 1. A negative throttle becomes 0, which turns throttling
        // off.
        this.maxSteps = Math.max(1, maxSteps);
        this.maxDepth = Math.max(1, maxDepth);
        this.maxNodesPerTick = Math.max(1, maxNodesPerTick);
        this.tickThrottleNanos = Math.max(0L, tickThrottleNanos);
    }

    /** Returns {@code true} once the throttle window has elapsed since the last fire. */
    public boolean canRunThisTick() {
        long now = System.nanoTime();
        if (lastTickNanos == 0L || tickThrottleNanos == 0L) {
            lastTickNanos = now;
            return true;
        }
        // A rejected call leaves the window where it was. With 50 ms, calls at 0, 30 and 60 ms
        // give true, false, true. The subtraction also tolerates nanoTime wrap-around.
        if (now - lastTickNanos < tickThrottleNanos) return false;
        lastTickNanos = now;
        return true;
    }

    /**
     * Returns {@code true} when the graph contains at least one cycle.
     * Uses recursive DFS with a visited set and a recursion stack; hitting
     * a node already on the stack means a cycle. Paths deeper than the
     * configured max depth are not followed further.
     */
    public boolean hasCycle(NodeGraph graph) {
        if (graph == null) return false;
        Set<String> visited = new HashSet<>();
        Set<String> stack   = new HashSet<>();
        for (Node n : graph.nodes()) {
            if (dfsHasCycle(n.id(), graph, visited, stack, 0)) return true;
        }
        return false;
    }

    private boolean dfsHasCycle(String nodeId, NodeGraph graph, Set<String> visited,
                                Set<String> stack, int depth) {
        // Returns before the node is marked visited, so a later root can still reach it at a
        // shallower depth.
        if (depth > maxDepth) return false; // depth cap on the reachable subgraph
        // Must come before the visited check: nodes on the stack are also visited, so the reverse
        // order would never report a back edge.
        if (stack.contains(nodeId)) return true;
        if (!visited.add(nodeId)) return false;
        stack.add(nodeId);
        Node n = graph.findNode(nodeId);
        if (n != null) {
            for (NodePort p : n.ports()) {
                if (p.direction() != NodePort.Direction.OUTPUT) continue;
                for (NodeEdge e : graph.outgoingEdges(n.id(), p.id())) {
                    if (dfsHasCycle(e.toNodeId(), graph, visited, stack, depth + 1)) return true;
                }
            }
        }
        // Popping here means a node reached again through a different branch counts as visited,
        // not as a cycle.
        stack.remove(nodeId);
        return false;
    }

    /**
     * Breadth-first walk along output edges starting from {@code startNodeId}.
     * Rejects graphs with cycles and stops after the configured max steps or
     * max nodes per tick. The result carries the step and visit counts and
     * whether the walk was truncated; the caller wires the actual effect
     * dispatch.
     */
    public ExecutionResult execute(NodeGraph graph, String startNodeId) {
        ExecutionResult result = new ExecutionResult();
        if (graph == null || startNodeId == null) {
            return result.markError("graph or startNodeId is null");
        }
        // Checks the whole graph, so a cycle anywhere rejects the run, even outside the reachable
        // part.
        if (hasCycle(graph)) {
            return result.markError("graph has a cycle");
        }
        Node start = graph.findNode(startNodeId);
        if (start == null) return result.markError("start node not found: " + startNodeId);

        Deque<String> queue = new ArrayDeque<>();
        queue.add(startNodeId);
        int steps = 0;
        int visited = 0;
        // The queue keeps no seen set, so a node reached by two paths runs twice. With the
        // defaults the 64-node limit stops the walk long before 1024 steps.
        while (!queue.isEmpty() && steps < maxSteps && visited < maxNodesPerTick) {
            String currentId = queue.removeFirst();
            Node current = graph.findNode(currentId);
            // Ids with no matching node are skipped and do not count toward either limit.
            if (current == null) continue;
            steps++;
            visited++;
            for (NodePort p : current.ports()) {
                if (p.direction() != NodePort.Direction.OUTPUT) continue;
                for (NodeEdge e : graph.outgoingEdges(currentId, p.id())) {
                    queue.addLast(e.toNodeId());
                }
            }
        }
        result.steps = steps;
        result.visited = visited;
        // True whenever a limit was reached, even if the queue ran empty on that same step.
        result.truncated = (steps >= maxSteps) || (visited >= maxNodesPerTick);
        return result;
    }

    /** Returns the runtime-local value for {@code key}, or {@code null}. */
    public Object getLocalState(String key) { return key == null ? null : localState.get(key); }

    public void setLocalState(String key, Object value) {
        if (key == null) return;
        // A null value deletes the key. execute() never reads or writes this map.
        if (value == null) localState.remove(key);
        else localState.put(key, value);
    }

    public void clearLocalState() { localState.clear(); }

    /** Whether both coordinates are finite (not NaN or infinite). */
    public boolean isFinitePosition(float x, float y) {
        return NumberSanitizer.isFinite(x) && NumberSanitizer.isFinite(y);
    }

    /** Outcome of a single {@link #execute} call. */
    public static final class ExecutionResult {
        private int steps;
        private int visited;
        private boolean truncated;
        private String error;

        public int steps() { return steps; }
        public int visited() { return visited; }
        public boolean truncated() { return truncated; }
        public String error() { return error; }
        public boolean ok() { return error == null; }

        ExecutionResult markError(String message) {
            this.error = message;
            return this;
        }
    }
}
