// Stand-in for the host's net.minecraftforge.network.NetworkEvent, not the real class: only what slib calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final ServerPlayer recipient;
        private boolean packetHandled;

        /** {@code sender} for messages to the server, {@code recipient} for messages to a client. */
        public Context(NetworkDirection direction, ServerPlayer sender, ServerPlayer recipient) {
            this.direction = direction;
            this.sender = sender;
            this.recipient = recipient;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Host side: the player a message to a client was delivered to. */
        public ServerPlayer getRecipient() {
            return recipient;
        }

        /** The loopback delivers on the thread that sent, so the work runs now. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
