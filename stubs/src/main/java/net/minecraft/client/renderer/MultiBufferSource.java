// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource, not the real class: only what slib calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** Render types are not modelled: one consumer takes every vertex. */
public interface MultiBufferSource {
    /** Host-side: the consumer renderers write to. */
    VertexConsumer buffer();

    /** Counts the vertices written; endBatch moves them into the drawn totals. */
    class BufferSource implements MultiBufferSource {
        private int pending;
        private long drawnVertices;
        private int batches;

        private final VertexConsumer consumer = new VertexConsumer() {
            @Override
            public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer m_85950_(float r, float g, float b, float a) {
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                return this;
            }

            @Override
            public void m_5752_() {
                pending++;
            }
        };

        @Override
        public VertexConsumer buffer() {
            return consumer;
        }

        /** endBatch */
        public void m_109911_() {
            drawnVertices += pending;
            pending = 0;
            batches++;
        }

        // Host-side counters.
        public int pendingVertices() {
            return pending;
        }

        public long drawnVertices() {
            return drawnVertices;
        }

        public int batches() {
            return batches;
        }
    }
}
