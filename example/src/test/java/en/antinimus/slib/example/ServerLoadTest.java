/*
 * Loads the host under a class loader that refuses the game's client packages, showing that a
 * dedicated server can load, run 300 ticks of a "thunder" world and stop without reaching them.
 * The host's classes come from that separate loader, so every call goes through reflection, and
 * bus contents are compared by simple class name rather than by Class identity. The test also
 * checks which subscribers each bus holds and that the three bootstrap flags are true.
 */
package en.antinimus.slib.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ServerLoadTest {

    /** A dedicated server's class path: the mod, the host and the libraries, but none of the game's client classes. */
    static final class ServerJar extends URLClassLoader {
        ServerJar() throws Exception {
            // With the platform loader as parent, classes on the class path are not found by a
            // parent first, so each of them is defined through this loader's findClass and passes
            // the filter below.
            super(classPath(), ClassLoader.getPlatformClassLoader());
        }

        private static URL[] classPath() throws Exception {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
            return urls.toArray(URL[]::new);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Any class under these two prefixes fails to load here, so a server code path that
            // reaches one throws during load or ticking.
            if (name.startsWith("net.minecraft.client.") || name.startsWith("com.mojang.blaze3d.")) {
                throw new ClassNotFoundException(name);
            }
            return super.findClass(name);
        }
    }

    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    private static Object callStatic(ClassLoader loader, String type, String method) throws Exception {
        return loader.loadClass("en.antinimus.slib." + type).getMethod(method).invoke(null);
    }

    private static Set<String> names(Object bus) throws Exception {
        // Only names can be compared, because a Class from this loader is not equal to the same
        // class in the test's own loader.
        return ((List<?>) call(bus, "registeredTargets")).stream()
                .map(c -> ((Class<?>) c).getSimpleName()).collect(Collectors.toSet());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void dedicatedServerLoadsAndRunsWithoutTheClientClassesAndRegistersNoClientSubscriber() throws Exception {
        try (ServerJar jar = new ServerJar()) {
            Class dist = jar.loadClass("net.minecraftforge.api.distmarker.Dist");
            Class<?> hostType = jar.loadClass(Host.class.getName());
            // Dist is loaded through the jar as well, so the enum constant matches the parameter
            // type of the jar's Host.load.
            Object host = hostType.getMethod("load", dist).invoke(null, Enum.valueOf(dist, "DEDICATED_SERVER"));
            Object modBus = call(jar.loadClass("net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext").getMethod("get").invoke(null), "getModEventBus");
            assertEquals(Set.of("Network"), names(modBus));
            assertEquals(Set.of("ServerBootstrap", "PhysicsHooks", "SbsServer"),
                    names(jar.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null)));
            assertEquals(List.of(true, true, true), List.of(callStatic(jar, "api.bootstrap.Registry", "isBootstrapped"),
                    callStatic(jar, "sbs.Failover", "isBootstrapped"), callStatic(jar, "api.net.Network", "isRegistrationFrozen")));
            // A whole server session runs there too.
            hostType.getMethod("world", String.class).invoke(host, "thunder");
            for (int i = 0; i < 300; i++) {
                hostType.getMethod("tick").invoke(host);
            }
            hostType.getMethod("stop").invoke(host);
        }
    }
}
