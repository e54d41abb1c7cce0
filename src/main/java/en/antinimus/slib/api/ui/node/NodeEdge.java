package en.antinimus.slib.api.ui.node;

/** A connection from an output port of one node to an input port of another. */
public record NodeEdge(String fromNodeId, String fromPortId, String toNodeId, String toPortId) {

    /** Built from the four ends, so the same connection made twice has the same id. */
    public String id() {
        return fromNodeId + ":" + fromPortId + "->" + toNodeId + ":" + toPortId;
    }

    public boolean isSelfLoop() {
        return fromNodeId != null && fromNodeId.equals(toNodeId);
    }
}
