/*
 * Holds one editor node: an id, a fixed list of ports and a mutable position. Ports are looked up
 * by id within one direction, so an input and an output may share an id, and validate gathers
 * every problem as text instead of throwing.
 */
package en.antinimus.slib.api.ui.node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A node in a {@link NodeGraph}: an id, its ports and its position in the editor. */
public class Node {

    private final String id;
    private final List<NodePort> ports;
    private float x;
    private float y;

    public Node(String id, List<NodePort> ports) {
        this.id = id;
        // Null entries are dropped; the list is fixed from here on.
        List<NodePort> copy = new ArrayList<>();
        if (ports != null) {
            for (NodePort p : ports) {
                if (p != null) copy.add(p);
            }
        }
        this.ports = List.copyOf(copy);
    }

    public String id() { return id; }

    public List<NodePort> ports() { return ports; }

    public float x() { return x; }

    public float y() { return y; }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public NodePort findInput(String portId) {
        return find(portId, NodePort.Direction.INPUT);
    }

    public NodePort findOutput(String portId) {
        return find(portId, NodePort.Direction.OUTPUT);
    }

    /**
     * Returns the first port matching both; a null portId matches nothing, and a port whose id is
     * null never equals a given id.
     */
    private NodePort find(String portId, NodePort.Direction direction) {
        if (portId == null) return null;
        for (NodePort p : ports) {
            if (p.direction() == direction && portId.equals(p.id())) return p;
        }
        return null;
    }

    /** Problems with this node; empty when it is fine. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (id == null || id.isBlank()) errors.add("node has no id");
        // The position starts at 0,0, so this only fires after setPosition was given NaN or an
        // infinity.
        if (!Float.isFinite(x) || !Float.isFinite(y)) errors.add("node " + id + " has a non-finite position");
        Set<String> seen = new HashSet<>();
        for (NodePort p : ports) {
            if (p.id() == null || p.id().isBlank()) {
                errors.add("node " + id + " has a port without id");
            } else if (!seen.add(p.direction() + "/" + p.id())) {
                errors.add("node " + id + " has duplicate " + p.direction() + " port " + p.id());
            }
            // Checked apart from the id, so a port missing both gets both errors; ports with null
            // direction share keys such as "null/a".
            if (p.direction() == null) errors.add("node " + id + " port " + p.id() + " has no direction");
        }
        return errors;
    }
}
