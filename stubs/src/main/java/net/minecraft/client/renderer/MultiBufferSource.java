// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource, not the real class: only what slib calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** Render types are not modelled: one consumer takes every vertex. */
public interface MultiBufferSource {
    /** Host-side: the consumer renderers write to. */
    VertexConsumer buffer();

    /** Nothing is drawn: renderers record their own draws. */
    class BufferSource implements MultiBufferSource {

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
            }
        };

        @Override
        public VertexConsumer buffer() {
            return consumer;
        }

        /** endBatch */
        public void m_109911_() {
        }
    }
}
