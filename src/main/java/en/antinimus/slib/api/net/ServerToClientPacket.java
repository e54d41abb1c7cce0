package en.antinimus.slib.api.net;

/** Marker for packets sent from the server to clients. */
public interface ServerToClientPacket {
}
