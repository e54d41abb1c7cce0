/*
 * Checks and copies NBT compound trees and JSON text against size, depth, width and string limits
 * fixed at construction. For NBT, checkNbt estimates size and then depth with explicit-stack walks
 * that stop early at a cap or a node budget. sanitizeNbtWithReport runs the same two whole-tree
 * measurements before a recursive copy that drops or trims whatever breaks a per-node limit. For
 * JSON, checkJson rejects on length first and then on one character scan that tracks bracket depth
 * and string sizes without parsing. Results come back as immutable NbtCheck/JsonCheck values or a
 * mutable SanitizeReport, and instances hold only final limits.
 */
package en.antinimus.slib.api.security;

import en.antinimus.slib.Entry;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 *  Проверяет и очищает NBT/JSON snapshot-записи перед записью и загрузкой.
 *
 * <p>Лимиты настраиваются через конструктор:</p>
 * <ul>
 *   <li>{@code maxBytes} — максимальный размер NBT-дерева в байтах (счётно).</li>
 *   <li>{@code maxNbtDepth} — максимальная глубина NBT-дерева.</li>
 *   <li>{@code maxListSize} — максимальное число элементов в любом ListTag.</li>
 *   <li>{@code maxMapSize} — максимальное число ключей в любом CompoundTag.</li>
 *   <li>{@code maxJsonBytes} — максимальный размер JSON-текста.</li>
 *   <li>{@code maxJsonDepth} / {@code maxJsonStrings} — лимиты JSON-дерева.</li>
 * </ul>
 *
 */
public final class SnapshotGuard {
    /**
     * The DEFAULT_* values feed the no-argument constructor; the six-argument constructor takes
     * only the NBT key length, NBT string length, JSON string count and JSON string length limits
     * from here.
     */
    public static final int DEFAULT_MAX_BYTES = 1024 * 1024; // 1 MiB
    public static final int DEFAULT_MAX_NBT_DEPTH = 16;
    public static final int DEFAULT_MAX_NBT_LIST_SIZE = 4096;
    public static final int DEFAULT_MAX_NBT_MAP_SIZE = 4096;
    public static final int DEFAULT_MAX_NBT_KEY_LENGTH = 1024;
    public static final int DEFAULT_MAX_NBT_STRING_LENGTH = 64 * 1024; // 64 KiB string in NBT
    public static final int DEFAULT_MAX_JSON_BYTES = 1024 * 1024;
    public static final int DEFAULT_MAX_JSON_DEPTH = 32;
    public static final int DEFAULT_MAX_JSON_STRINGS = 4096;
    public static final int DEFAULT_MAX_JSON_STRING_LENGTH = 64 * 1024;

    /**
     * Sentinel returned by the sanitize helpers to mean "drop this entry". Callers compare it by
     * identity, and each kept compound is a new CompoundTag, so only the sentinel matches and it
     * is not added to an output tag.
     */
    private static final CompoundTag SHARED_EMPTY_COMPOUND = new CompoundTag();

    private final int maxBytes;
    private final int maxNbtDepth;
    private final int maxListSize;
    private final int maxMapSize;
    private final int maxKeyLength;
    private final int maxNbtStringLength;
    private final int maxJsonBytes;
    private final int maxJsonDepth;
    private final int maxJsonStrings;
    private final int maxJsonStringLength;
    /**
     * Used only in the sanitize warning and returned by ownerTag(); a null argument becomes
     * "default".
     */
    private final String ownerTag;

    public SnapshotGuard() {
        this("default", DEFAULT_MAX_BYTES, DEFAULT_MAX_NBT_DEPTH, DEFAULT_MAX_NBT_LIST_SIZE, DEFAULT_MAX_NBT_MAP_SIZE, DEFAULT_MAX_NBT_KEY_LENGTH, DEFAULT_MAX_NBT_STRING_LENGTH, DEFAULT_MAX_JSON_BYTES, DEFAULT_MAX_JSON_DEPTH, DEFAULT_MAX_JSON_STRINGS, DEFAULT_MAX_JSON_STRING_LENGTH);
    }

    public SnapshotGuard(int maxBytes, int maxNbtDepth, int maxListSize, int maxMapSize,
                         int maxJsonBytes, int maxJsonDepth) {
        this("default", maxBytes, maxNbtDepth, maxListSize, maxMapSize, DEFAULT_MAX_NBT_KEY_LENGTH, DEFAULT_MAX_NBT_STRING_LENGTH, maxJsonBytes, maxJsonDepth, DEFAULT_MAX_JSON_STRINGS, DEFAULT_MAX_JSON_STRING_LENGTH);
    }

    /**
     * Clamps every limit instead of rejecting bad arguments: both byte limits are raised to at
     * least 1024, NBT depth is held in 1..512, the JSON string count may be 0, and the rest are at
     * least 1. For example maxBytes 0 becomes 1024 and maxNbtDepth 1000 becomes 512. Depth being
     * at least 1 is what keeps the top-level sanitize call at depth 0 from returning the shared
     * sentinel.
     */
    public SnapshotGuard(String ownerTag, int maxBytes, int maxNbtDepth, int maxListSize, int maxMapSize,
                         int maxNbtKeyLength, int maxNbtStringLength, int maxJsonBytes, int maxJsonDepth,
                         int maxJsonStrings, int maxJsonStringLength) {
        this.ownerTag = ownerTag == null ? "default" : ownerTag;
        this.maxBytes = Math.max(1024, maxBytes);
        this.maxNbtDepth = Math.min(512, Math.max(1, maxNbtDepth));
        this.maxListSize = Math.max(1, maxListSize);
        this.maxMapSize = Math.max(1, maxMapSize);
        this.maxKeyLength = Math.max(1, maxNbtKeyLength);
        this.maxNbtStringLength = Math.max(1, maxNbtStringLength);
        this.maxJsonBytes = Math.max(1024, maxJsonBytes);
        this.maxJsonDepth = Math.max(1, maxJsonDepth);
        this.maxJsonStrings = Math.max(0, maxJsonStrings);
        this.maxJsonStringLength = Math.max(1, maxJsonStringLength);
    }

    public String ownerTag() {
        return ownerTag;
    }

    /** Возвращает true, если NBT в пределах лимитов. */
    public boolean isNbtWithinLimits(CompoundTag tag) {
        return checkNbt(tag).allowed;
    }

    /**
     * Runs the size estimate first, capped at maxBytes + 1 so the walk stops once the limit is
     * passed, then a depth walk capped at maxNbtDepth + 1. Only when that bounded depth is over
     * the limit is the exact walk run, so the message can give the real depth, which may be the
     * exact walk's over-limit marker. A tree too wide for the node budget is rejected as oversized
     * even if its byte estimate would be small. The root compound is depth 0, so {a:{b:1}} has
     * depth 2.
     */
    public NbtCheck checkNbt(CompoundTag tag) {
        if (tag == null) return NbtCheck.reject("tag is null");
        long size = countNbtSizeBounded(tag, maxBytes + 1L);
        if (size > maxBytes) {
            return NbtCheck.rejectBytes("nbt size " + size + " bytes exceeds limit " + maxBytes, size);
        }

        int depth = countNbtDepthBounded(tag, 0, maxNbtDepth + 1);
        if (depth > maxNbtDepth) {
            int realDepth = countNbtDepthExact(tag, 0);
            return NbtCheck.rejectDepth("nbt depth " + realDepth + " exceeds limit " + maxNbtDepth, realDepth);
        }

        return NbtCheck.allow(depth, size);
    }

    /**
     * Очищает NBT: удаляет компоненты сверх лимитов, обрезает длины.
     * Возвращает новый CompoundTag (исходный не мутируется).
     */
    public CompoundTag sanitizeNbt(CompoundTag tag) {
        // Warns through Entry.logger() under ownerTag only when something was dropped or trimmed,
        // the same test as SanitizeReport.wasModified().
        SanitizeReport report = sanitizeNbtWithReport(tag);
        if (report.rejected > 0 || report.truncated > 0) {
            Entry.logger().warn("Slib SnapshotGuard '{}' sanitized nbt: rejected={}, truncated={}, realDepth={}, bytes={}",
                    ownerTag, report.rejected, report.truncated, report.maxDepth, report.sizeBytes);
        }
        return report.tag;
    }

    /**
     * A null input, an oversized tree or an over-deep tree each yields a new empty compound with
     * rejected set to 1 rather than a partial copy. Only a tree that passes both whole-tree checks
     * reaches the recursive copy, which then trims node by node. sizeBytes is an estimate that
     * stops counting soon after passing maxBytes, so for a rejected tree it is not the full size.
     */
    public SanitizeReport sanitizeNbtWithReport(CompoundTag tag) {
        SanitizeReport report = new SanitizeReport();
        if (tag == null) {
            report.tag = new CompoundTag();
            report.rejected++;
            return report;
        }

        report.sizeBytes = countNbtSizeBounded(tag, maxBytes + 1L);
        report.bytesExceededLimit = report.sizeBytes > maxBytes;
        if (report.bytesExceededLimit) {
            // The depth walk is skipped once size fails, so the report's depth stays 0 here.
            report.maxDepth = 0;
            report.depthExceededLimit = false;
            report.rejected++;
            report.tag = new CompoundTag();
            return report;
        }

        // Uses the exact walk so the report carries the real depth rather than the capped value
        // checkNbt works with.
        report.maxDepth = countNbtDepthExact(tag, 0);
        report.depthExceededLimit = report.maxDepth > maxNbtDepth;
        if (report.depthExceededLimit) {
            // Для превышения глубины snapshot отклоняется целиком.
            report.rejected++;
            report.tag = new CompoundTag();
            return report;
        }

        report.tag = sanitizeNbtRecursive(tag, 0, report);
        return report;
    }

    /**
     * Copies one compound into a new CompoundTag in the source's key iteration order. Keys beyond
     * maxMapSize are cut with a single truncated count and the loop stops. Keys longer than
     * maxKeyLength are trimmed, but the value is still read with the original key. If two keys
     * trim to the same prefix, the later one is dropped as truncated: with maxKeyLength 3, "abcX"
     * and "abcY" keep only whichever comes first.
     */
    private CompoundTag sanitizeNbtRecursive(CompoundTag tag, int depth, SanitizeReport report) {
        if (depth > maxNbtDepth) {
            report.rejected++;
            return SHARED_EMPTY_COMPOUND;
        }

        CompoundTag out = new CompoundTag();
        int count = 0;
        for (String key : tag.m_128431_()) {
            if (count++ >= maxMapSize) {
                report.truncated++;
                break;
            }
            String originalKey = key == null ? "" : key;
            String safeKey = originalKey;
            if (safeKey.length() > maxKeyLength) {
                safeKey = safeKey.substring(0, maxKeyLength);
                report.truncated++;
            }

            Tag value = tag.m_128423_(originalKey);
            // Children would sit one level deeper; past the depth limit each is counted as
            // rejected and skipped without being visited.
            if (depth + 1 > maxNbtDepth) {
                report.rejected++;
                continue;
            }
            Tag sanitized = sanitizeTag(value, depth + 1, report);
            // The sentinel means the child was already counted as rejected inside sanitizeTag, so
            // it is skipped without counting again.
            if (sanitized == SHARED_EMPTY_COMPOUND) continue;
            if (sanitized != null) {
                if (out.m_128441_(safeKey)) {
                    report.truncated++;
                    continue;
                }
                out.m_128365_(safeKey, sanitized);
            } else {
                report.rejected++;
            }
        }
        return out;
    }

    /**
     * Returns a rebuilt value at the given depth, or the sentinel when the value is null or too
     * deep. Lists are rebuilt element by element with the same cap and depth rules as compounds.
     * Compounds recurse with the depth unchanged because the caller already added one. Strings are
     * cut to maxNbtStringLength characters. The three array kinds are cut to a length taken from
     * maxBytes by element size: with 1 MiB that is 1048576 bytes, 262144 ints or 131072 longs. Any
     * other kind falls through to the final call on the value.
     */
    private Tag sanitizeTag(Tag value, int depth, SanitizeReport report) {
        if (value == null) {
            report.rejected++;
            return SHARED_EMPTY_COMPOUND;
        }
        if (depth > maxNbtDepth) {
            report.rejected++;
            return SHARED_EMPTY_COMPOUND;
        }
        if (value.m_7060_() == 9) {
            ListTag list = (ListTag) value;
            ListTag cleaned = new ListTag();
            int n = 0;
            for (Tag t : list) {
                // One truncated count marks the whole cut-off tail of the list, not each dropped
                // element.
                if (n++ >= maxListSize) {
                    report.truncated++;
                    break;
                }
                if (depth + 1 > maxNbtDepth) {
                    report.rejected++;
                    continue;
                }
                Tag sanitized = sanitizeTag(t, depth + 1, report);
                if (sanitized == SHARED_EMPTY_COMPOUND) continue;
                if (sanitized != null) {
                    cleaned.add(sanitized);
                    continue;
                }
                report.rejected++;
            }
            return cleaned;
        }
        if (value.m_7060_() == 10) {
            return sanitizeNbtRecursive((CompoundTag) value, depth, report);
        }
        if (value.m_7060_() == 8) {
            String s = ((StringTag) value).m_7916_();
            // A null string value becomes an empty StringTag instead of being dropped.
            if (s == null) return StringTag.m_129297_("");
            if (s.length() > maxNbtStringLength) {
                report.truncated++;
                return StringTag.m_129297_(s.substring(0, maxNbtStringLength));
            }
            return StringTag.m_129297_(s);
        }
        if (value.m_7060_() == 7) {
            byte[] data = ((ByteArrayTag) value).m_128227_();
            // Arrays.copyOf returns a new array even when cap equals the length, so the new tag
            // does not share the source's array.
            int cap = Math.min(data.length, Math.max(0, maxBytes));
            if (cap < data.length) report.truncated++;
            return new ByteArrayTag(Arrays.copyOf(data, cap));
        }
        if (value.m_7060_() == 11) {
            int[] data = ((IntArrayTag) value).m_128648_();
            int cap = Math.min(data.length, Math.max(0, maxBytes / 4));
            if (cap < data.length) report.truncated++;
            return new IntArrayTag(Arrays.copyOf(data, cap));
        }
        if (value.m_7060_() == 12) {
            long[] data = ((LongArrayTag) value).m_128851_();
            int cap = Math.min(data.length, Math.max(0, maxBytes / 8));
            if (cap < data.length) report.truncated++;
            return new LongArrayTag(Arrays.copyOf(data, cap));
        }
        return value.m_6426_();
    }

    /**
     * Iteration budget for the tree walks: maxMapSize times the larger of 8 and maxNbtDepth + 4.
     * With defaults that is 4096 × max(8, 20) = 81920 popped nodes. The size walk computes the
     * same formula inline.
     */
    private int nodeBudget() {
        return maxMapSize * Math.max(8, maxNbtDepth + 4);
    }

    /** Считает глубину NBT-дерева без хранения full-tree visited set. */
    private int countNbtDepthBounded(CompoundTag tag, int depth, int hardLimit) {
        // «Безопасная пружина»: используем явный стек,
        // чтобы не залезать в stack overflow на аномальной глубине.
        int result = depth;
        // Each popped frame costs one node. Running out of budget returns hardLimit, which the
        // caller reads as over the limit, and reaching hardLimit also ends the walk early, so the
        // result is exact only below the limit.
        int nodes = 0;
        int budget = nodeBudget();
        ArrayDeque<DepthFrame> stack = new ArrayDeque<>();
        stack.push(new DepthFrame(tag, depth));
        while (!stack.isEmpty()) {
            if (++nodes > budget) return hardLimit;
            DepthFrame f = stack.pop();
            if (f.depth > result) result = f.depth;
            if (result >= hardLimit) return result;
            pushChildrenBudgeted(stack, f, hardLimit);
        }
        return result;
    }

    /**
     * Pushes the children of a compound or list one level deeper; other tags push nothing. Frames
     * that would pass hardLimit are not expanded. Past maxMapSize keys or maxListSize elements the
     * remaining children are simply not pushed, whereas the exact walk treats that as over the
     * limit. Null children are skipped.
     */
    private void pushChildrenBudgeted(ArrayDeque<DepthFrame> stack, DepthFrame f, int hardLimit) {
        if (f.depth + 1 > hardLimit) return;
        if (f.tag.m_7060_() == 10) {
            CompoundTag current = (CompoundTag) f.tag;
            int keys = 0;
            for (String key : current.m_128431_()) {
                keys++;
                if (keys > maxMapSize) return;
                Tag v = current.m_128423_(key);
                if (v != null) stack.push(new DepthFrame(v, f.depth + 1));
            }
        } else if (f.tag.m_7060_() == 9) {
            ListTag list = (ListTag) f.tag;
            int n = 0;
            for (Tag t : list) {
                n++;
                if (n > maxListSize) return;
                if (t != null) stack.push(new DepthFrame(t, f.depth + 1));
            }
        }
    }

    /** Считает глубину NBT-дерева (точное значение для отчёта). */
    private int countNbtDepthExact(CompoundTag tag, int depth) {
        // Ceiling far above the limit so that real depths of rejected trees can be reported; with
        // default depth 16 it is 4112. Passing it, the node budget, or a map or list size returns
        // absoluteMaxDepth + 1 as a marker instead of a true depth.
        int absoluteMaxDepth = maxNbtDepth + 4096;
        int result = depth;
        int nodes = 0;
        int budget = nodeBudget();
        ArrayDeque<DepthFrame> stack = new ArrayDeque<>();
        stack.push(new DepthFrame(tag, depth));

        while (!stack.isEmpty()) {
            if (++nodes > budget) return absoluteMaxDepth + 1;
            DepthFrame f = stack.pop();
            if (f.depth > result) result = f.depth;
            if (result > absoluteMaxDepth) return result;

            if (f.tag.m_7060_() == 10) {
                CompoundTag current = (CompoundTag) f.tag;
                int keys = 0;
                for (String key : current.m_128431_()) {
                    keys++;
                    if (keys > maxMapSize) return absoluteMaxDepth + 1;
                    Tag v = current.m_128423_(key);
                    if (v != null) stack.push(new DepthFrame(v, f.depth + 1));
                }
            } else if (f.tag.m_7060_() == 9) {
                ListTag list = (ListTag) f.tag;
                int n = 0;
                for (Tag t : list) {
                    n++;
                    if (n > maxListSize) return absoluteMaxDepth + 1;
                    if (t != null) stack.push(new DepthFrame(t, f.depth + 1));
                }
            }
        }
        return result;
    }

    /**
     * Pairs a tag with its depth so the walks can use an explicit ArrayDeque stack instead of
     * recursion.
     */
    private static final class DepthFrame {
        final Tag tag;
        final int depth;

        DepthFrame(Tag tag, int depth) {
            this.tag = tag;
            this.depth = depth;
        }
    }

    /** Считает приблизительный размер NBT-дерева в байтах с ранним ограничением. */
    private long countNbtSizeBounded(CompoundTag tag, long hardCap) {
        // Estimates size rather than measuring serialized size. Each compound entry adds 16 plus
        // two per key character, each list 8, each string 8 plus two per character, each array 16
        // plus its element bytes, and any other tag 16. For {"ab": "xyz"} that is (4 + 16) + (6 +
        // 8) = 34. Exceeding the node budget or a map or list size returns hardCap + 1 so the
        // caller rejects it. Passing the cap inside a compound returns the running total, which
        // may be larger.
        long total = 0L;
        ArrayDeque<Tag> stack = new ArrayDeque<>();
        stack.push(tag);
        int nodes = 0;
        // Защита итераций независимо от формы дерева.
        int nodeBudget = maxMapSize * Math.max(8, maxNbtDepth + 4);

        while (!stack.isEmpty()) {
            if (++nodes > nodeBudget || total > hardCap) return hardCap + 1L;
            Tag cur = stack.pop();
            if (cur == null) continue;

            if (cur.m_7060_() == 10) {
                CompoundTag c = (CompoundTag) cur;
                int keys = 0;
                for (String key : c.m_128431_()) {
                    keys++;
                    if (keys > maxMapSize) return hardCap + 1L;
                    total += (key == null ? 0 : key.length() * 2L) + 16L;
                    if (total > hardCap) return total;
                    stack.push(c.m_128423_(key));
                }
            } else if (cur.m_7060_() == 9) {
                ListTag list = (ListTag) cur;
                total += 8L;
                int n = 0;
                for (Tag t : list) {
                    n++;
                    if (n > maxListSize) return hardCap + 1L;
                    stack.push(t);
                }
            } else if (cur.m_7060_() == 8) {
                String s = ((StringTag) cur).m_7916_();
                total += (s == null ? 0 : s.length() * 2L) + 8L;
            } else if (cur.m_7060_() == 7) {
                total += 16L + ((ByteArrayTag) cur).m_128227_().length;
            } else if (cur.m_7060_() == 11) {
                total += 16L + ((IntArrayTag) cur).m_128648_().length * 4L;
            } else if (cur.m_7060_() == 12) {
                total += 16L + ((LongArrayTag) cur).m_128851_().length * 8L;
            } else {
                total += 16L;
            }
        }
        return total;
    }

    // =================== JSON ===================

    /** Возвращает true, если JSON в пределах лимитов (грубая проверка размера+структуры). */
    public boolean isJsonWithinLimits(String text) {
        return checkJson(text).allowed;
    }

    /** Проверяет, не превышена ли глубина JSON. */
    public boolean isJsonDepthWithinLimits(String text, int depth) {
        // Uses the caller's depth instead of maxJsonDepth but still rejects text longer than
        // maxJsonBytes. A null text or a depth below 1 gives false. An unmatched closer scans as
        // depth Integer.MAX_VALUE, so such text fails here too.
        if (text == null || depth < 1) return false;
        if (text.length() > maxJsonBytes) return false;
        return countJsonDepth(text) <= depth;
    }

    /** Проверяет, не превышен ли размер JSON-строки. */
    public boolean isJsonBytesWithinLimits(String text, int bytes) {
        // Compares text.length(), a count of UTF-16 chars rather than encoded bytes, and ignores
        // the instance limits.
        if (text == null || bytes < 1) return false;
        return text.length() <= bytes;
    }

    /**
     * Checks in a fixed order and reports only the first failure: length, then balance, depth,
     * string count, longest string. Length comes first so that oversized text is never scanned.
     * Like the other JSON checks it measures chars, not encoded bytes.
     */
    public JsonCheck checkJson(String text) {
        if (text == null) return JsonCheck.reject("text is null");
        int textLength = text.length();
        if (textLength > maxJsonBytes) {
            return JsonCheck.rejectBytes("json size " + textLength + " bytes exceeds limit " + maxJsonBytes, textLength);
        }
        JsonScanResult scan = scanJson(text);
        if (scan.malformed) {
            return JsonCheck.rejectMalformed("json brackets are unbalanced or malformed", scan.depth, textLength, scan.stringCount, scan.maxStringLength);
        }
        if (scan.depth > maxJsonDepth) {
            return JsonCheck.rejectDepth("json depth " + scan.depth + " exceeds limit " + maxJsonDepth, scan.depth);
        }
        if (scan.stringCount > maxJsonStrings) {
            return JsonCheck.rejectStrings("json string count " + scan.stringCount + " exceeds limit " + maxJsonStrings, scan.stringCount);
        }
        if (scan.maxStringLength > maxJsonStringLength) {
            return JsonCheck.rejectStringLength("json string length " + scan.maxStringLength + " exceeds limit " + maxJsonStringLength, scan.maxStringLength);
        }
        return JsonCheck.allow(textLength, scan.depth, scan.stringCount, scan.maxStringLength);
    }

    /**
     * Returns 0 for null and Integer.MAX_VALUE when a closer appears before its opener. Otherwise
     * it returns the deepest nesting reached, even if brackets are still open at the end.
     */
    public int countJsonDepth(String text) {
        if (text == null) return 0;
        return scanJson(text).depth;
    }

    /**
     * One pass over the characters without building a tree. Quotes toggle a string state in which
     * brackets are ignored, and outside strings braces and square brackets share one depth
     * counter. Inside a string a backslash counts as one character and the char after it is
     * skipped, so "a\"b" has length 3 and does not end at the escaped quote. For {"a":[1,2]} the
     * result is depth 2, one string, longest 1.
     */
    private JsonScanResult scanJson(String text) {
        // Быстрый проход вместо построения дерева.
        JsonScanResult result = new JsonScanResult();
        int len = text.length();
        int currentDepth = 0;
        int currentStringLength = 0;
        boolean inString = false;
        boolean afterBackslash = false;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (afterBackslash) {
                    afterBackslash = false;
                    continue;
                }
                if (c == '\\') {
                    afterBackslash = true;
                    currentStringLength++;
                    continue;
                }
                if (c == '"') {
                    inString = false;
                    result.stringCount++;
                    if (currentStringLength > result.maxStringLength) result.maxStringLength = currentStringLength;
                    currentStringLength = 0;
                    continue;
                }
                currentStringLength++;
                continue;
            }

            switch (c) {
                case '"' -> {
                    inString = true;
                    currentStringLength = 0;
                    afterBackslash = false;
                }
                case '{', '[' -> {
                    currentDepth++;
                    if (currentDepth > result.depth) result.depth = currentDepth;
                }
                case '}', ']' -> {
                    currentDepth--;
                    if (currentDepth < 0) {
                        // Setting depth to Integer.MAX_VALUE makes every depth test fail for this
                        // input, and the scan stops at the first unmatched closer.
                        result.depth = Integer.MAX_VALUE;
                        result.malformed = true;
                        return result;
                    }
                }
                default -> {
                    // Остальные символы на структуру не влияют.
                }
            }
        }
        // An unterminated string still counts toward the string totals, so the malformed result
        // reports its length.
        if (inString) {
            result.malformed = true;
            result.stringCount++;
            if (currentStringLength > result.maxStringLength) result.maxStringLength = currentStringLength;
        }
        if (currentDepth != 0) result.malformed = true;
        return result;
    }

    /** Результат NBT-проверки. */
    public static final class NbtCheck {
        /**
         * Each reject factory fills only the metric that failed and leaves the others zero; allow
         * carries both depth and bytes.
         */
        private final boolean allowed;
        private final String reason;
        private final int depth;
        private final long bytes;

        private NbtCheck(boolean allowed, String reason, int depth, long bytes) {
            this.allowed = allowed;
            this.reason = reason;
            this.depth = depth;
            this.bytes = bytes;
        }

        public static NbtCheck allow(int depth, long bytes) {
            return new NbtCheck(true, "ok", depth, bytes);
        }

        public static NbtCheck reject(String reason) {
            return new NbtCheck(false, reason, 0, 0L);
        }

        public static NbtCheck rejectDepth(String reason, int depth) {
            return new NbtCheck(false, reason, depth, 0L);
        }

        public static NbtCheck rejectBytes(String reason, long bytes) {
            return new NbtCheck(false, reason, 0, bytes);
        }

        public boolean allowed() {
            return allowed;
        }

        public String reason() {
            return reason;
        }

        public int depth() {
            return depth;
        }

        public long bytes() {
            return bytes;
        }
    }

    /** Результат JSON-проверки. */
    public static final class JsonCheck {
        /**
         * Each reject factory fills only its own metric with the rest zero, except
         * rejectMalformed, which carries every scan figure; allow carries all four.
         */
        private final boolean allowed;
        private final String reason;
        private final int bytes;
        private final int depth;
        private final int stringCount;
        private final int maxStringLength;

        private JsonCheck(boolean allowed, String reason, int bytes, int depth, int stringCount, int maxStringLength) {
            this.allowed = allowed;
            this.reason = reason;
            this.bytes = bytes;
            this.depth = depth;
            this.stringCount = stringCount;
            this.maxStringLength = maxStringLength;
        }

        public static JsonCheck allow(int bytes, int depth, int stringCount, int maxStringLength) {
            return new JsonCheck(true, "ok", bytes, depth, stringCount, maxStringLength);
        }

        public static JsonCheck reject(String reason) {
            return new JsonCheck(false, reason, 0, 0, 0, 0);
        }

        public static JsonCheck rejectDepth(String reason, int depth) {
            return new JsonCheck(false, reason, 0, depth, 0, 0);
        }

        public static JsonCheck rejectBytes(String reason, int bytes) {
            return new JsonCheck(false, reason, bytes, 0, 0, 0);
        }

        public static JsonCheck rejectStrings(String reason, int strings) {
            return new JsonCheck(false, reason, 0, 0, strings, 0);
        }

        public static JsonCheck rejectStringLength(String reason, int maxLength) {
            return new JsonCheck(false, reason, 0, 0, 0, maxLength);
        }

        public static JsonCheck rejectMalformed(String reason, int depth, int bytes, int stringCount, int maxStringLength) {
            return new JsonCheck(false, reason, bytes, depth, stringCount, maxStringLength);
        }

        public boolean allowed() {
            return allowed;
        }

        public String reason() {
            return reason;
        }

        public int bytes() {
            return bytes;
        }

        public int depth() {
            return depth;
        }

        public int stringCount() {
            return stringCount;
        }

        public int maxStringLength() {
            return maxStringLength;
        }
    }

    private final static class JsonScanResult {
        /**
         * Holds the deepest nesting reached during the scan, not the nesting left at the end.
         */
        int depth = 0;
        int stringCount = 0;
        int maxStringLength = 0;
        boolean malformed = false;
    }

    /** Сводка по процессу sanitize. */
    public static final class SanitizeReport {
        /**
         * Written by sanitizeNbtWithReport and its helpers. rejected counts dropped entries and
         * whole-tree rejections; truncated counts cut keys, strings and arrays, cut-off tails of
         * oversized maps or lists, and keys dropped as duplicates after trimming.
         */
        public CompoundTag tag;
        public int rejected = 0;
        public int truncated = 0;
        public int maxDepth = 0;
        public long sizeBytes = 0L;
        public boolean depthExceededLimit = false;
        public boolean bytesExceededLimit = false;

        /**
         * The same test sanitizeNbt uses to decide whether to log a warning.
         */
        public boolean wasModified() {
            return rejected > 0 || truncated > 0;
        }

        public boolean depthLimitHit() {
            return depthExceededLimit;
        }

        public boolean bytesLimitHit() {
            return bytesExceededLimit;
        }
    }
}
