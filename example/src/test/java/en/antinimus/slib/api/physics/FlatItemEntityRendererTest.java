/*
 * Checks the item renderer slib registers on a client. Stacks given m_6853_(true) are drawn flat,
 * turned by ItemPhysics.stableYaw, in more copies as the stack grows. A stack given nonzero
 * m_20334_ values is drawn once through the vanilla path, and with lie-flat off no item renderer
 * is registered.
 */
package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.example.Host;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** FlatItemEntityRenderer, registered for item entities at renderer registration while items lie flat. */
class FlatItemEntityRendererTest {

    @Test
    void restingItemsLieFlatAtTheirStableYawInCopiesByStackSizeMovingOnesGoVanilla() {
        Host host = Host.load(Dist.CLIENT);
        FlatItemEntityRenderer renderer = assertInstanceOf(FlatItemEntityRenderer.class,
                host.mc.m_91290_().renderers().get(EntityType.f_20461_));
        ClientLevel level = new ClientLevel(Level.f_46428_);
        ItemRenderer items = host.mc.m_91291_();
        // Draw counts follow the sizes: 1 gives one copy, 2 gives two, 17 three, 33 four and 49
        // five.
        int[] sizes = {1, 2, 17, 33, 49};
        for (int i = 0; i < sizes.length; i++) {
            ItemEntity item = new ItemEntity(level, 0, 64, 0, new ItemStack(new Item("minecraft:apple"), sizes[i]));
            item.m_6853_(true);
            items.clearRendered();
            host.mc.m_91290_().m_114384_(item, 0, 0, 0, 0f, 0f, new PoseStack(), host.mc.m_91269_().m_110104_(), 0xF000F0);
            assertEquals(i + 1, items.rendered().size());
            // The model's z axis must map straight up or down, so the item lies flat. Its x axis
            // must map to cos yaw in x and -sin yaw in z, a turn about the vertical axis; a yaw of
            // 90 degrees sends it to z = -1.
            Vector3f normal = items.rendered().get(0).pose().transformDirection(new Vector3f(0, 0, 1));
            assertEquals(1f, Math.abs(normal.y), 1e-5f, "lying flat");
            Vector3f side = items.rendered().get(0).pose().transformDirection(new Vector3f(1, 0, 0));
            double yaw = Math.toRadians(ItemPhysics.stableYaw(item));
            assertEquals(Math.cos(yaw), side.x, 1e-5);
            assertEquals(-Math.sin(yaw), side.z, 1e-5);
        }
        assertEquals(0, renderer.vanillaDraws());

        ItemEntity moving = new ItemEntity(level, 0, 64, 0, new ItemStack(new Item("minecraft:apple"), 20));
        moving.m_20334_(0.2, 0, 0);
        items.clearRendered();
        host.mc.m_91290_().m_114384_(moving, 0, 0, 0, 0f, 0f, new PoseStack(), host.mc.m_91269_().m_110104_(), 0xF000F0);
        assertEquals(1, renderer.vanillaDraws());
        assertEquals(1, items.rendered().size());

        // With lie-flat off, a fresh renderer registration leaves item entities without slib's
        // renderer.
        ItemPhysics.setLieFlat(false);
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        host.modBus.post(event);
        assertFalse(event.renderers().containsKey(EntityType.f_20461_));
    }
}
