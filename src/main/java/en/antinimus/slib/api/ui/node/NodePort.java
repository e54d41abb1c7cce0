package en.antinimus.slib.api.ui.node;

import java.util.Objects;

/**
 * An input or output of a {@link Node}. {@code type} names the value kind carried; only ports of
 * the same type connect. {@code allowMultiple} lets an input take more than one edge.
 */
public record NodePort(String id, Direction direction, String type, boolean allowMultiple) {

    public enum Direction { INPUT, OUTPUT }

    /** True for an output and an input (either way round) of the same type. */
    public boolean canConnectTo(NodePort other) {
        if (other == null || direction == null || other.direction == null) return false;
        return direction != other.direction && Objects.equals(type, other.type);
    }
}
