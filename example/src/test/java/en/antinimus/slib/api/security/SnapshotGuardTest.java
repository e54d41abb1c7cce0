/*
 * Checks SnapshotGuard's NBT and JSON limits, using tags built by small helpers. checkNbt reports
 * the size in bytes and the depth, and refuses a tag on either limit. sanitizeNbt returns a
 * trimmed copy, leaves its input untouched and logs counts to System.err; sanitizeNbtWithReport
 * exposes the same counts. A whole tree over a depth or byte limit comes back empty with one
 * rejection. checkJson scans the text for size, bracket balance, depth, string count and string
 * length.
 */
package en.antinimus.slib.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

/** A mod checking the snapshots it saves and loads. */
class SnapshotGuardTest {

    /**
     * Reads alternating key and value arguments: a String value becomes a StringTag, any other
     * value must already be a Tag, and an odd argument count fails on the missing value.
     */
    private static CompoundTag tag(Object... keyValues) {
        CompoundTag t = new CompoundTag();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            t.m_128365_((String) keyValues[i], v instanceof String s ? StringTag.m_129297_(s) : (Tag) v);
        }
        return t;
    }

    private static ListTag strings(String... values) {
        ListTag list = new ListTag();
        for (String v : values) {
            list.add(StringTag.m_129297_(v));
        }
        return list;
    }

    /**
     * Wraps an empty compound levels times under key "k", so nested(0) is just the empty compound.
     */
    private static CompoundTag nested(int levels) {
        CompoundTag t = new CompoundTag();
        for (int i = 0; i < levels; i++) {
            t = tag("k", t);
        }
        return t;
    }

    @Test
    void checkNbtMeasuresSizeThenDepth() {
        SnapshotGuard guard = new SnapshotGuard();
        SnapshotGuard.NbtCheck ok = guard.checkNbt(tag("hp", "abc"));
        // A one-entry compound measures depth 1 and 34 bytes.
        assertEquals(List.of(true, 1, 34L), List.of(ok.allowed(), ok.depth(), ok.bytes()));
        SnapshotGuard.NbtCheck deep = guard.checkNbt(nested(17));
        assertEquals(List.of(false, 17), List.of(deep.allowed(), deep.depth()));
        assertTrue(deep.reason().contains("depth 17 exceeds limit 16"), deep.reason());
        // With a byte limit of 1024, a 600-character string pushes the tag past the limit.
        SnapshotGuard.NbtCheck big = new SnapshotGuard(1024, 16, 16, 16, 1024, 16).checkNbt(tag("s", "x".repeat(600)));
        assertTrue(!big.allowed() && big.bytes() > 1024 && big.reason().contains("exceeds limit 1024"), big.reason());
        assertEquals("tag is null", guard.checkNbt(null).reason());
    }

    @Test
    void sanitizeCutsKeysAndStringsDropsCollisionsAndRejectsTreesOverTheLimits() {
        // Under these arguments, keys are cut to 4 characters and strings to 5, as the expected
        // tag shows.
        SnapshotGuard guard = new SnapshotGuard("snap", 4096, 3, 2, 8, 4, 5, 1024, 32, 4096, 65536);
        // abcdX and abcdY both cut down to abcd, so only one of them survives, holding "hello".
        CompoundTag in = tag("abcdX", "hello world", "abcdY", "x", "list", strings("123456", "ab"),
                "raw", new ByteArrayTag(new byte[] {1, 2, 3}));
        in.m_128356_("n", 7L);
        CompoundTag before = in.m_6426_();
        CompoundTag expected = tag("abcd", "hello", "list", strings("12345", "ab"), "raw", new ByteArrayTag(new byte[] {1, 2, 3}));
        expected.m_128356_("n", 7L);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(expected, guard.sanitizeNbt(in));
        } finally {
            System.setErr(err);
        }
        // The input still equals the m_6426_ copy taken before sanitizing, so sanitizing worked on
        // a copy.
        assertEquals(before, in);
        assertTrue(log.toString().contains("SnapshotGuard 'snap' sanitized nbt: rejected=0, truncated=5, realDepth=2"), log.toString());
        SnapshotGuard.SanitizeReport r = guard.sanitizeNbtWithReport(in);
        assertEquals(List.of(0, 5, 2), List.of(r.rejected, r.truncated, r.maxDepth));

        // A null tag, a depth-4 tree and a list over the byte budget are each dropped whole: one
        // rejection, no truncations and an empty compound returned.
        for (CompoundTag dropped : new CompoundTag[] {null, nested(4), tag("list", strings("a", "b", "c"))}) {
            SnapshotGuard.SanitizeReport d = guard.sanitizeNbtWithReport(dropped);
            assertEquals(List.of(1, 0, new CompoundTag()), List.of(d.rejected, d.truncated, d.tag));
        }
        assertTrue(guard.sanitizeNbtWithReport(nested(4)).depthLimitHit());
        assertTrue(guard.sanitizeNbtWithReport(tag("list", strings("a", "b", "c"))).bytesLimitHit());
        // Depth 3 is within the limit and nothing needs cutting, so the tag comes back unmodified.
        assertEquals(false, guard.sanitizeNbtWithReport(nested(3)).wasModified());
    }

    @Test
    void checkJsonRefusesSizeMalformedDepthStringCountAndStringLength() {
        // Here the limits are 1024 bytes of text, depth 2, 3 strings and a string length of 5.
        SnapshotGuard guard = new SnapshotGuard("json", 1024, 16, 16, 16, 64, 64, 1024, 2, 3, 5);
        // The escaped quote and the bracket inside the string count as text: depth 2, two strings,
        // and the longest, b"cd], has 5 characters.
        SnapshotGuard.JsonCheck ok = guard.checkJson("{\"a\":[\"b\\\"cd]\"]}");
        assertEquals(List.of(true, 2, 2, 5), List.of(ok.allowed(), ok.depth(), ok.stringCount(), ok.maxStringLength()));
        // Size is checked first: 1024 spaces plus two brackets make 1026 bytes.
        assertTrue(guard.checkJson("[" + " ".repeat(1024) + "]").reason().startsWith("json size 1026 bytes"));
        // An extra closing brace, a missing closing brace and an unterminated string all count as
        // malformed.
        for (String bad : new String[] {"{\"a\":1}}", "{\"a\":1", "[\"open]"}) {
            assertTrue(guard.checkJson(bad).reason().contains("malformed"), bad);
        }
        assertTrue(guard.checkJson("[[[1]]]").reason().startsWith("json depth 3"));
        assertTrue(guard.checkJson("[\"a\",\"b\",\"c\",\"d\"]").reason().startsWith("json string count 4"));
        assertTrue(guard.checkJson("[\"abcdef\"]").reason().startsWith("json string length 6"));
        assertEquals("text is null", guard.checkJson(null).reason());
    }
}
