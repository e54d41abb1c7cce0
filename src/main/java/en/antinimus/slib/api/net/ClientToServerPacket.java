package en.antinimus.slib.api.net;

/** Marker for packets sent from the client to the server. */
public interface ClientToServerPacket {
}
