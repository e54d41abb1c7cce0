// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance, not the real class: only what slib calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Reads {@code shaders/core/<path>.json} of the location's namespace, checks that its vertex and
 * fragment programs exist, and keeps the uniforms it declares. Nothing is compiled.
 */
public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    /**
     * The format argument is unused here, whereas the game's ShaderInstance binds the format's
     * element names as vertex attributes when it links the program.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format)
            throws IOException {
        this.name = location.toString();
        String ns = location.m_135827_();
        Object parsed = new Json(read(provider, ResourceLocation.fromNamespaceAndPath(ns,
                "shaders/core/" + location.m_135815_() + ".json"))).parse();
        if (!(parsed instanceof Map<?, ?> json)) {
            throw new IOException("Shader " + name + ": JSON is not an object");
        }
        program(provider, json.get("vertex"), ".vsh");
        program(provider, json.get("fragment"), ".fsh");
        if (json.get("uniforms") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> u) || !(u.get("name") instanceof String un)) {
                    throw new IOException("Shader " + name + ": bad uniform " + o);
                }
                // A uniform's type is never read, and its count defaults to 1; the game's
                // ShaderInstance requires type, count and values for each uniform.
                int count = u.get("count") instanceof Double d ? d.intValue() : 1;
                float[] initial = null;
                if (u.get("values") instanceof List<?> values) {
                    // Any mismatch throws in this stub, while the game accepts a single value for
                    // a larger count and repeats it across the array.
                    if (values.size() != count) {
                        throw new IOException("Shader " + name + ": uniform " + un + " has " + values.size()
                                + " values for count " + count);
                    }
                    initial = new float[count];
                    for (int i = 0; i < count; i++) {
                        initial[i] = ((Number) values.get(i)).floatValue();
                    }
                }
                Uniform uniform = new Uniform(un, count, initial);
                uniforms.put(un, uniform);
            }
        }
    }

    /** Host-side: a built-in shader with no uniforms (GameRenderer's placeholders). */
    public ShaderInstance(String name) {
        this.name = name;
    }

    /** getUniform: only names the JSON declares; otherwise null. */
    public Uniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** getName */
    public String m_173365_() {
        return name;
    }

    private static String read(ResourceProvider provider, ResourceLocation location) throws IOException {
        try (InputStream in = provider.m_215595_(location)) {
            if (in == null) {
                throw new IOException("Missing resource " + location);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // A program name without a namespace means "minecraft", as for any resource name.
    private static void program(ResourceProvider provider, Object value, String ext) throws IOException {
        if (!(value instanceof String s)) {
            throw new IOException("Shader JSON lacks its " + ext + " program");
        }
        int colon = s.indexOf(':');
        String ns = colon < 0 ? "minecraft" : s.substring(0, colon);
        read(provider, ResourceLocation.fromNamespaceAndPath(ns, "shaders/core/" + s.substring(colon + 1) + ext));
    }

    /** A tiny JSON reader: objects to Map, arrays to List, numbers to Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() throws IOException {
            Object v = value();
            skip();
            if (i != s.length()) {
                throw error();
            }
            return v;
        }

        private Object value() throws IOException {
            skip();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (peek('}')) {
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() throws IOException {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw error();
            }
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return b.toString();
                }
                if (c == '\\' && i + 1 < s.length()) {
                    c = s.charAt(++i);
                    if (c == 'u' && i + 4 < s.length()) {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 't') {
                        c = '\t';
                    }
                }
                b.append(c);
            }
            throw error();
        }

        private boolean peek(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws IOException {
            if (!peek(c)) {
                throw error();
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IOException error() {
            return new IOException("Bad shader JSON at " + i);
        }
    }
}
