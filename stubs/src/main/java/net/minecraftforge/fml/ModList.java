// Stand-in for the host's net.minecraftforge.fml.ModList, not the real class: only what slib calls.
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        // The mods on the classpath: each META-INF/mods.toml's [[mods]] entries (modId and version lines).
        try {
            ClassLoader cl = ModList.class.getClassLoader();
            Enumeration<URL> tomls = cl.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                readToml(tomls.nextElement());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read META-INF/mods.toml", e);
        }
    }

    private void readToml(URL url) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            boolean inMods = false;
            String id = null;
            String version = null;
            // A line scan, not a TOML parser: placeholders such as ${file.jarVersion} stay literal
            // here, while Forge fills them from the jar.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.startsWith("[")) {
                    if (id != null) add(id, version);
                    inMods = line.equals("[[mods]]");
                    id = null;
                    version = null;
                } else if (inMods && line.startsWith("modId")) {
                    id = quoted(line);
                } else if (inMods && line.startsWith("version")) {
                    version = quoted(line);
                }
            }
            if (id != null) add(id, version);
        }
    }

    private static String quoted(String line) {
        int a = line.indexOf('"');
        int b = line.indexOf('"', a + 1);
        // Single-quoted or bare values give null here, so a modId written that way drops the
        // entry.
        return a < 0 || b < 0 ? null : line.substring(a + 1, b);
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Host side: another loaded mod. */
    public synchronized void add(String modId, String version) {
        mods.put(modId, new ModContainer(version == null ? "" : version));
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
