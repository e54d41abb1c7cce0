/*
 * In a thunderstorm on a dedicated server, the host is ticked until the server wind blows hard and
 * the tick count lines up with a push tick. The cases check that hard wind pushes small mobs near
 * players once per tick with capped speeds while leaving a far rabbit, a villager and the player
 * alone, that strong wind nudges a falling item but not a resting one, and how isLightLiving sorts
 * entities. Entities are shared statics and the cases carry no order annotation, so each one
 * realigns the tick with tickUpToEnd before it runs.
 */
package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.example.Host;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A thunderstorm on a dedicated server, run until the wind blows hard. */
class WindPushTest {
    static Host host;
    static Chicken chicken;
    static ItemEntity apple;
    static Rabbit rabbit;
    static Rabbit farRabbit;
    static Villager villager;

    /**
     * The entity is placed at y 65 before the host spawns it.
     */
    static <T extends Entity> T spawn(T e, double x, double z) {
        e.m_6034_(x, 65, z);
        host.spawn(e);
        return e;
    }

    @BeforeAll
    static void hardWind() {
        host = Host.load(Dist.DEDICATED_SERVER).world("thunder");
        chicken = (Chicken) host.level.entities().stream().filter(e -> e instanceof Chicken).findFirst().orElseThrow();
        apple = (ItemEntity) host.level.entities().stream().filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
        EntityType<Rabbit> rabbitType = new EntityType<>("minecraft:rabbit", 0.4F, 0.5F);
        rabbit = spawn(new Rabbit(rabbitType, host.level), 1.5, -2.5);
        // Placed about seventy blocks along x from the other mobs.
        farRabbit = spawn(new Rabbit(rabbitType, host.level), 70.5, 0.5);
        villager = spawn(new Villager(new EntityType<>("minecraft:villager", 0.6F, 1.95F), host.level), -1.5, -1.5);
        // The wind eases toward its weather target and swells with the time of day.
        for (int i = 0; i < 20000 && !(WorldWind.server(host.level).strength() >= 0.9f && host.server.m_129921_() % 2 == 1); i++) {
            host.tick();
        }
        assertTrue(WorldWind.server(host.level).isBlowingHard());
    }

    /** The server tick up to its END phase, as the host runs it; the next tick count is even (push ticks). */
    static void tickUpToEnd() {
        // If the value is even, one full host tick runs first so the server tick below lands on a
        // tick whose END pushes.
        if (host.server.m_129921_() % 2 == 0) {
            host.tick();
        }
        host.forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, host.server));
        // END is left out so a case can set velocities before the push runs.
        host.server.tick();
    }

    static void end() {
        host.forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, host.server));
    }

    @Test
    void hardWindPushesLightMobsNearPlayersOncePerTickWithinCaps() {
        tickUpToEnd();
        // Set well above the caps: horizontal length about 0.707 and 0.3 upward.
        chicken.m_20334_(0.5, 0.3, 0.5);
        Vec3 rabbitBefore = rabbit.m_20184_();
        Vec3 farBefore = farRabbit.m_20184_();
        Vec3 villagerBefore = villager.m_20184_();
        Vec3 playerBefore = host.player.m_20184_();
        end();
        float s = WorldWind.server(host.level).strength();
        Vec3 pushed = rabbit.m_20184_();
        assertNotEquals(rabbitBefore, pushed);
        // The push changes the rabbit's vector by at most 0.035 + 0.04 × strength, 0.075 at
        // strength 1.
        assertTrue(pushed.m_82549_(rabbitBefore.m_82490_(-1)).m_82553_() <= 0.035 + s * 0.04 + 1e-9);
        // The chicken's speed is held to the caps: horizontal 0.12 + 0.1 * strength, upward 0.05 on the ground.
        Vec3 c = chicken.m_20184_();
        // At strength 0.9 the chicken's horizontal speed is cut exactly to 0.12 + 0.09 = 0.21.
        assertEquals(0.12 + s * 0.1, Math.sqrt(c.f_82479_ * c.f_82479_ + c.f_82481_ * c.f_82481_), 1e-9);
        assertEquals(0.05, c.f_82480_, 1e-9);
        assertEquals(farBefore, farRabbit.m_20184_());
        assertEquals(villagerBefore, villager.m_20184_());
        assertEquals(playerBefore, host.player.m_20184_());
        // A second END in the same tick must not push again.
        end();
        assertEquals(pushed, rabbit.m_20184_());
    }

    @Test
    void strongWindNudgesAirborneItemsButNotSettledOnes() {
        tickUpToEnd();
        // Spawned five blocks above the ground level used here, so it is still airborne at END.
        ItemEntity falling = new ItemEntity(host.level, 3.5, 70, 3.5, new ItemStack(new Item("minecraft:stick"), 1));
        host.spawn(falling);
        assertEquals(Vec3.f_82478_, apple.m_20184_());
        end();
        Vec3 v = falling.m_20184_();
        // The airborne item gains horizontal motion but nothing upward.
        assertTrue(v.f_82479_ != 0 || v.f_82481_ != 0);
        assertTrue(v.f_82480_ <= 0);
        assertEquals(Vec3.f_82478_, apple.m_20184_());
    }

    @Test
    void onlySmallLivingEntitiesAreLight() {
        var level = host.level;
        // A 0.6 × 0.7 animal counts as light and a 0.9 × 1.4 one does not.
        Animal smallAnimal = new Animal(new EntityType<>("x:kit", 0.6F, 0.7F), level) { };
        Animal bigAnimal = new Animal(new EntityType<>("x:cow", 0.9F, 1.4F), level) { };
        EntityType<LivingEntity> small = new EntityType<>("x:imp", 0.5F, 0.5F);
        LivingEntity sturdy = new LivingEntity(small, level) { };
        // The same 0.5 × 0.5 type counts as light only with maxHealth set to 8.
        LivingEntity frail = new LivingEntity(small, level) { { maxHealth = 8F; } };
        assertTrue(WindPush.isLightLiving(chicken) && WindPush.isLightLiving(rabbit));
        assertTrue(WindPush.isLightLiving(smallAnimal) && WindPush.isLightLiving(frail));
        assertFalse(WindPush.isLightLiving(bigAnimal) || WindPush.isLightLiving(sturdy));
        assertFalse(WindPush.isLightLiving(villager) || WindPush.isLightLiving(host.player) || WindPush.isLightLiving(apple));
        Chicken gone = new Chicken(EntityType.f_20555_, level);
        // Once removed, even a chicken is not light.
        gone.m_142687_(Entity.RemovalReason.DISCARDED);
        assertFalse(WindPush.isLightLiving(gone));
    }
}
