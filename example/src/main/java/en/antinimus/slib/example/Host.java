/*
 * Loads the slib mod the way the mod loader would, then drives a small world around it. load scans
 * the classes stored beside slib's Entry class, registers each subscriber annotated for slib and
 * the chosen side, constructs the @Mod class and posts the lifecycle events. world builds the
 * server level and, on a client, a client level that mirrors it. tick and frame post the tick and
 * render events around each step, and stop posts the shutdown events. Calls must come in that
 * order, because world reads mc from load and tick, frame and stop read the fields that world
 * fills.
 */
package en.antinimus.slib.example;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The host's part, and no more: loads slib as Forge's loader would and runs a small world as the
 * game would. It computes nothing of the mod's; what it prints is the mod's own log.
 *
 * <p>Usage: {@code Host [client|server] [ticks] [clear|rain|thunder]}.
 */
public final class Host {

    public final Dist side;
    /**
     * New for each Host, and handed to the loading context in load, so lifecycle events posted
     * here reach only this Host's mod-bus subscribers.
     */
    public final IEventBus modBus = new EventBus();
    /**
     * The static game bus, shared by every Host created in the same JVM, unlike modBus.
     */
    public final IEventBus forgeBus = MinecraftForge.EVENT_BUS;
    /** The mod's classes registered as subscribers, as the loader found them. */
    public final List<Class<?>> subscribers = new ArrayList<>();

    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public Minecraft mc;
    public ClientLevel clientLevel;
    public LocalPlayer localPlayer;
    public GuiGraphics gui;
    /** Server entity to its client copy, as the game's entity tracker keeps them. */
    private final Map<Entity, Entity> tracked = new HashMap<>();

    private Host(Dist side) {
        this.side = side;
    }

    /** Steps 1 to 3: picks the side, registers the mod's subscribers, constructs it, posts the lifecycle. */
    public static Host load(Dist side) {
        Host host = new Host(side);
        // Both are set before the mod class is constructed below, so its constructor already finds
        // this side and this bus in the loader's static state.
        FMLEnvironment.dist = side;
        FMLJavaModLoadingContext.setModEventBus(host.modBus);
        if (side == Dist.CLIENT) {
            host.mc = new Minecraft();
            host.gui = new GuiGraphics();
        }
        Class<?> modClass = null;
        for (Class<?> c : modClasses()) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // A class is registered only when its modid is slib and its sides include this one, so
            // a class annotated for CLIENT alone is skipped on DEDICATED_SERVER. The class object
            // itself is registered, so its static handlers subscribe: on modBus for Bus.MOD, on
            // forgeBus otherwise.
            if (sub != null && "slib".equals(sub.modid()) && Arrays.asList(sub.value()).contains(side)) {
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? host.modBus : host.forgeBus).register(c);
                host.subscribers.add(c);
            }
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && "slib".equals(mod.value())) {
                modClass = c;
            }
        }
        // getConstructor finds only a public no-argument constructor; a missing one, or one that
        // throws, is rethrown as IllegalStateException. If no class carried @Mod("slib"), modClass
        // is still null here and the call fails with a NullPointerException instead.
        try {
            modClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("slib could not be constructed", e);
        }
        // Client-only steps, in this order: shaders, client setup, then renderer registration,
        // whose collected renderers go to mc.m_91290_().registerAll.
        if (side == Dist.CLIENT) {
            host.modBus.post(new RegisterShadersEvent(ResourceProvider.fromClassLoader(Host.class.getClassLoader())));
            host.modBus.post(new FMLClientSetupEvent());
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            host.modBus.post(renderers);
            host.mc.m_91290_().registerAll(renderers.renderers());
        }
        host.modBus.post(new FMLLoadCompleteEvent());
        return host;
    }

    /** The mod's classes, read from where its {@code @Mod} class was loaded (a folder or a jar). */
    private static List<Class<?>> modClasses() {
        List<String> names = new ArrayList<>();
        try {
            // The location must convert to a file path: a folder when the code runs from compiled
            // classes, otherwise a jar. A bad URI, an unreadable file or a class name that cannot
            // be found ends the whole scan with IllegalStateException.
            File where = new File(en.antinimus.slib.Entry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (where.isDirectory()) {
                Path root = where.toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    // Paths are made relative to the folder, so they start at the package root and
                    // use the platform separator; folders are listed too and dropped by the .class
                    // test below.
                    files.map(p -> root.relativize(p).toString()).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(where)) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        names.add(e.nextElement().getName());
                    }
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            for (String n : names) {
                if (n.endsWith(".class")) {
                    // Strips the six characters of ".class" and turns both separators into dots,
                    // so folder paths and jar entries give the same name:
                    // en/antinimus/slib/Entry.class becomes en.antinimus.slib.Entry.
                    String cn = n.substring(0, n.length() - 6).replace(File.separatorChar, '.').replace('/', '.');
                    try {
                        // Passing false loads the class without running its static initializers,
                        // so reading annotations runs none of the mod's code.
                        classes.add(Class.forName(cn, false, Host.class.getClassLoader()));
                    } catch (NoClassDefFoundError clientOnly) {
                        // Built on the game's client classes, which a dedicated server lacks. Forge reads
                        // such a class's annotations without loading it; it subscribes on clients only.
                    }
                }
            }
            return classes;
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("slib's classes could not be read", e);
        }
    }

    /** Step 4: a small world of grass with tall grass, a tree, a player, a dropped item and a chicken. */
    public Host world(String weather) {
        server = new MinecraftServer("world");
        ServerLifecycleHooks.setCurrentServer(server);
        level = new ServerLevel(server, Level.f_46428_, 42L);
        // nameUUIDFromBytes derives the id from the name alone, so it is the same on every run;
        // the server player and the local player share this profile and thus this id.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes()), "Steve");
        // Built before any block is placed, because setBlock mirrors a block to the client level
        // only once clientLevel is set.
        if (side == Dist.CLIENT) {
            clientLevel = new ClientLevel(Level.f_46428_);
            localPlayer = new LocalPlayer(clientLevel, profile);
            localPlayer.m_6034_(0.5, 65, 0.5);
            ClientPacketListener connection = new ClientPacketListener();
            connection.add(new PlayerInfo(profile));
            mc.setConnection(connection);
            mc.f_91073_ = clientLevel;
            mc.f_91074_ = localPlayer;
            Client.add(clientLevel, localPlayer);
        }
        // Fills x and z from -24 to 24 inclusive, 49 by 49 columns, with layers at y 63 and 64.
        // The test on (x*7 + z*13) & 3 adds a block at y 65 on about one column in four: x=0, z=0
        // gives 0 and places one, while x=1, z=0 gives 7 & 3 = 3 and does not. Math.abs(x - 8) > 2
        // leaves every column with x from 6 to 10 without one.
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                setBlock(x, 63, z, Blocks.f_50493_.m_49966_());
                setBlock(x, 64, z, Blocks.f_50440_.m_49966_());
                if (((x * 7 + z * 13) & 3) == 0 && Math.abs(x - 8) > 2) {
                    setBlock(x, 65, z, Blocks.f_50034_.m_49966_());
                }
            }
        }
        // The trunk at (8, 8) runs from y 65 to 70. The 5 by 5 box from y 69 to 71 around it is
        // filled except in the trunk's column below 71, so the trunk's top blocks are kept and y
        // 71 covers them.
        for (int y = 65; y <= 70; y++) {
            setBlock(8, y, 8, Blocks.f_49999_.m_49966_());
        }
        for (int x = 6; x <= 10; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 69; y <= 71; y++) {
                    if (x != 8 || z != 8 || y == 71) {
                        setBlock(x, y, z, Blocks.f_50050_.m_49966_());
                    }
                }
            }
        }
        // The first flag is set for every value except "clear", the second only for "thunder", so
        // "rain" or any unknown word sets the first flag alone; the client level gets the same
        // flags.
        level.setWeather(!"clear".equals(weather), "thunder".equals(weather));
        if (clientLevel != null) {
            clientLevel.setWeather(!"clear".equals(weather), "thunder".equals(weather));
        }
        // Made directly, not through spawn, so it gets no EntityJoinLevelEvent here; on a client
        // the local player made above stands in for it instead of a copy.
        player = new ServerPlayer(level, profile);
        player.m_6034_(0.5, 65, 0.5);
        server.m_6846_().add(player);
        ItemEntity item = new ItemEntity(level, 2.5, 67, 1.5, new ItemStack(new Item("minecraft:apple"), 20));
        item.m_20334_(0.12, 0.2, 0.05);
        spawn(item);
        Chicken chicken = new Chicken(EntityType.f_20555_, level);
        chicken.m_6034_(-2.5, 65, 3.5);
        spawn(chicken);
        return this;
    }

    private void setBlock(int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 3);
        if (clientLevel != null) {
            clientLevel.m_7731_(new BlockPos(x, y, z), state, 3);
        }
    }

    /** Adds an entity to the server level, with its client copy on a client. */
    public void spawn(Entity entity) {
        // The join event is posted once the entity is in the server level. On a client every
        // entity other than a ServerPlayer gets a copy carrying the server entity's m_20148_()
        // value, and sync runs before the copy enters the client level, so it arrives already
        // holding its server entity's values.
        level.m_7967_(entity);
        forgeBus.post(new EntityJoinLevelEvent(entity));
        if (clientLevel != null && !(entity instanceof ServerPlayer)) {
            Entity copy = Client.copy(clientLevel, entity);
            copy.m_20084_(entity.m_20148_());
            tracked.put(entity, copy);
            sync();
            clientLevel.m_7967_(copy);
        }
    }

    /** The client copies follow their server entities, as the game's entity tracker sends them. */
    private void sync() {
        // Copies the same four values from each server entity onto its copy, for every tracked
        // pair at once; it runs on each spawn and on each client tick.
        tracked.forEach((from, to) -> {
            to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
            to.m_20256_(from.m_20184_());
            to.m_146922_(from.m_146908_());
            to.m_6853_(from.m_20096_());
        });
    }

    /** One game tick: the server tick, then on a client its tick and one frame. */
    public void tick() {
        // The player walks east through the grass and back again.
        double vx = (server.m_129921_() / 60) % 2 == 0 ? 0.2 : -0.2;
        // The server player and, on a client, the local player get the same vx in both calls, so
        // the two move in step without going through sync.
        for (Entity p : side == Dist.CLIENT ? List.of(player, localPlayer) : List.<Entity>of(player)) {
            p.m_20334_(vx, 0, 0);
            p.m_6034_(p.m_20185_() + vx, p.m_20186_(), p.m_20189_());
        }
        // START and END bracket the server tick, and the client part runs only afterwards, so sync
        // hands over this tick's server state before the client level ticks.
        forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        if (side == Dist.CLIENT) {
            forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            sync();
            clientLevel.tick();
            forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            frame();
        }
    }

    /** One frame: render tick, the level stages with a camera at the player, entities, screen, GUI. */
    public void frame() {
        forgeBus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        // The camera is placed before the stage events so their handlers read this frame's
        // position; the three stages share one pose stack and fire in the listed order.
        mc.f_91063_.m_109153_().setPosition(localPlayer.m_20182_().m_82520_(0, 1.62, 0));
        PoseStack pose = new PoseStack();
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY,
                RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, RenderLevelStageEvent.Stage.AFTER_PARTICLES)) {
            forgeBus.post(new RenderLevelStageEvent(stage, pose, mc.f_91063_.m_109153_()));
        }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Each client entity except the local player is drawn at its offset from the camera: an
        // entity at x 2.5 with the camera at x 0.5 is drawn at x 2.0.
        for (Entity e : clientLevel.entities()) {
            if (e != localPlayer) {
                mc.m_91290_().m_114384_(e, e.m_20185_() - cam.f_82479_, e.m_20186_() - cam.f_82480_,
                        e.m_20189_() - cam.f_82481_, e.m_146908_(), 0f, pose, Client.buffers(mc), 0xF000F0);
            }
        }
        // Drawn only when f_91080_ is set; both f_91067_ values are divided by
        // mc.m_91268_().m_85449_() and truncated, so 401 at 2.0 gives 200.
        if (mc.f_91080_ != null) {
            double scale = mc.m_91268_().m_85449_();
            mc.f_91080_.m_88315_(gui, (int) (mc.f_91067_.m_91589_() / scale), (int) (mc.f_91067_.m_91594_() / scale), 0f);
        }
        forgeBus.post(new RenderGuiEvent.Post(gui));
        forgeBus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    /**
     * What hands a client class on as one of its supertypes, in a class of its own: the verifier
     * loads the class to check such a step, and a dedicated server, where Host must load too, has
     * none of the game's client classes.
     */
    private static final class Client {

        static void add(ClientLevel level, LocalPlayer player) {
            level.m_7967_(player);
        }

        /**
         * An item copy takes the same m_32055_() value and starts at the origin until sync moves
         * it; any other entity is copied as a Chicken, which matches only the two kinds world
         * spawns.
         */
        static Entity copy(ClientLevel level, Entity entity) {
            return entity instanceof ItemEntity item
                    ? new ItemEntity(level, 0, 0, 0, item.m_32055_())
                    : new Chicken(EntityType.f_20555_, level);
        }

        static MultiBufferSource buffers(Minecraft mc) {
            return mc.m_91269_().m_110104_();
        }
    }

    /** Step 5: the player logs out, the client logs out, the server stops and unloads its level. */
    public void stop() {
        // The logout event is posted while the player is still in m_6846_(), then it is removed.
        // On a client the client logs out and mc loses its level and player. Then come the
        // stopping event, a leave event for each entity still in the server level, the unload
        // event, and last the current server is cleared.
        forgeBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
        if (side == Dist.CLIENT) {
            forgeBus.post(new ClientPlayerNetworkEvent.LoggingOut());
            mc.f_91073_ = null;
            mc.f_91074_ = null;
        }
        forgeBus.post(new ServerStoppingEvent());
        for (Entity e : level.entities()) {
            forgeBus.post(new EntityLeaveLevelEvent(e));
        }
        forgeBus.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public static void main(String[] args) {
        // A first argument starting with "server" selects the dedicated server; anything else, or
        // none, selects the client. A tick count that is not a number makes parseInt throw, and
        // zero or less runs no ticks before stop.
        Dist side = args.length > 0 && args[0].startsWith("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        String weather = args.length > 2 ? args[2] : "clear";
        Host host = load(side).world(weather);
        for (int i = 0; i < ticks; i++) {
            host.tick();
        }
        host.stop();
    }
}
