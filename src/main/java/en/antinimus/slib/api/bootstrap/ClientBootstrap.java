package en.antinimus.slib.api.bootstrap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.physics.Foliage;
import en.antinimus.slib.api.physics.WindSync;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side wiring for the Slib UI toolkit: logs the active typefaces
 * after client setup and registers the rounded-rect SDF shader used by
 * {@link en.antinimus.slib.api.ui.Rounded}.
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientBootstrap {

    private ClientBootstrap() {
    }

    /**
     * Lifecycle hook from {@link Entry}. Only logs; the subscribers are
     * registered through the {@link Mod.EventBusSubscriber} annotations.
     *
     * @param modBus  mod bus
     * @param forgeBus forge bus
     */
    public static void init(IEventBus modBus, IEventBus forgeBus) {
        Entry.logger().debug("Slib ClientBootstrap init");
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup runs off the main thread, so the font query is queued onto the main thread
        // with enqueueWork instead of running directly in the handler.
        event.enqueueWork(() -> Entry.logger().info("Slib fonts ready: {}", Fonts.describeActiveTypefaces()));
    }

    /**
     * Compiles the rounded shader at {@link Rounded#SHADER_LOCATION} with the
     * position/color/texture vertex format and hands it to {@link Rounded#setShader}
     * once registered.
     *
     * <p>If construction or registration fails, the error is logged and
     * {@link Rounded#setShader} is called with {@code null}, so the renderer
     * keeps using its flat rectangle path.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            ShaderInstance instance = new ShaderInstance(
                    event.getResourceProvider(),
                    Rounded.SHADER_LOCATION,
                    DefaultVertexFormat.f_85818_);
            // Rounded receives the shader handed to the callback, not the local instance, and only
            // after the event has registered it.
            event.registerShader(instance, shader -> {
                Rounded.setShader(shader);
                Entry.logger().info("Slib Rounded SDF shader registered at {}", Rounded.SHADER_LOCATION);
            });
        } catch (Throwable t) {
            Entry.logger().warn(
                    "Slib Rounded shader failed to register, fallback to flat rectangle: {}",
                    t.getMessage());
            // Resetting to null means a shader set by an earlier successful registration does not
            // outlive a failed one.
            Rounded.setShader(null);
        }
    }

    /**
     * Forge-bus client subscribers. Handles client-disconnect cleanup of
     * the {@link en.antinimus.slib.api.physics.WindSync wind-authority}
     * state and the foliage state.
     */
    @Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeClient {

        private ForgeClient() {
        }

        /** Clears the remote wind authority and the global foliage state
         *  when the client logs out of a server. */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Both are cleared on every logout, so wind authority and foliage from one server
            // never carry over into the next connection.
            WindSync.clearRemoteAuthority();
            Foliage.global().clear();
            Entry.logger().debug("Slib client logout: wind remote authority + foliage cleared");
        }
    }
}
