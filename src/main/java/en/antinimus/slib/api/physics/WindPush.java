/*
 * Applies server-side wind pushes from a WorldWind to small living entities and to dropped items.
 * blowNearby gathers candidates around each player of a ServerLevel, filters them with
 * isLightLiving, and hands each one once to applyToLiving, which sizes the push with sailFactor;
 * applyToItem is a separate path for ItemEntity. Both apply methods store the level's current game
 * time under "slibWindTick" in the entity's persistent data, so a second call in the same tick
 * does nothing. Each push is scaled, capped per step and capped in total horizontal speed before
 * the motion is written back.
 */
package en.antinimus.slib.api.physics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WindPush {
   public static final double DEFAULT_RANGE = 40.0;
   public static final int DEFAULT_MAX_ENTITIES = 48;
   /**
    * A per-thread id set, reused across calls; blowNearby clears it at the start of each call, so
    * it removes duplicates only within one call.
    */
   private static final ThreadLocal<Set<Integer>> SEEN = ThreadLocal.withInitial(HashSet::new);

   private WindPush() {
   }

   /**
    * Checks run in this order: null, m_6084_ and ItemEntity; then players, villagers and
    * projectiles are excluded; then m_20072_. The five named small species pass before any size
    * test. Animals pass when m_20205_ times m_20206_ is below 0.45; for example, 0.4 by 0.7 gives
    * 0.28. Other entities must be a LivingEntity with m_20205_ at most 0.6, m_20206_ at most 0.8
    * and m_21233_ at most 12.
    */
   public static boolean isLightLiving(Entity entity) {
      if (entity != null && entity.m_6084_() && !(entity instanceof ItemEntity)) {
         if (!(entity instanceof Player) && !(entity instanceof Villager) && !(entity instanceof Projectile)) {
            if (entity.m_20072_()) {
               return false;
            } else if (!(entity instanceof Rabbit) && !(entity instanceof Chicken) && !(entity instanceof Bee) && !(entity instanceof Silverfish) && !(entity instanceof Endermite)) {
               if (entity instanceof Animal) {
                  Animal animal = (Animal)entity;
                  return animal.m_20205_() * animal.m_20206_() < 0.45F;
               } else {
                  return entity.m_20205_() <= 0.6F && entity.m_20206_() <= 0.8F && entity instanceof LivingEntity && ((LivingEntity)entity).m_21233_() <= 12.0F;
               }
            } else {
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * The named species get fixed factors. Any other entity gets 0.35 divided by m_20205_ squared
    * times m_20206_, with that product floored at 0.08, and the ratio goes to Mth.m_14036_ with
    * 0.2 and 0.6. For 0.6 by 0.8 the product is 0.288 and the ratio is about 1.22.
    */
   public static float sailFactor(Entity entity) {
      if (entity instanceof Rabbit) {
         return 0.55F;
      } else if (entity instanceof Chicken) {
         return 0.5F;
      } else if (entity instanceof Bee) {
         return 0.45F;
      } else if (!(entity instanceof Silverfish) && !(entity instanceof Endermite)) {
         float volume = Math.max(0.08F, entity.m_20205_() * entity.m_20205_() * entity.m_20206_());
         return Mth.m_14036_(0.35F / volume, 0.2F, 0.6F);
      } else {
         return 0.4F;
      }
   }

   public static void applyToLiving(Entity entity, WorldWind wind) {
      if (entity != null && wind != null && wind.enabled()) {
         if (isLightLiving(entity)) {
            if (!entity.m_9236_().m_5776_()) {
               if (!entity.m_20159_()) {
                  // Below LIGHT_BLOW_THRESHOLD nothing is pushed; above it, the excess strength
                  // drives the scale computed below.
                  if (!(wind.strength() < WorldWind.LIGHT_BLOW_THRESHOLD)) {
                     // push each entity at most once per game tick
                     if (entity.getPersistentData().m_128454_("slibWindTick") != entity.m_9236_().m_46467_()) {
                        entity.getPersistentData().m_128356_("slibWindTick", entity.m_9236_().m_46467_());
                        Vec3 force = wind.forceAt(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), true);
                        float strength = wind.strength();
                        float sail = sailFactor(entity);
                        double wave = wind.rollingWave(entity.m_20185_(), entity.m_20189_());
                        // With strength 0.4 above the threshold, the middle factor is 0.47; the
                        // wave factor runs from 0.65 at wave 0 to 1.0 at wave 1.
                        double scale = sail * (0.25 + (strength - WorldWind.LIGHT_BLOW_THRESHOLD) * 0.55) * (0.65 + wave * 0.35);
                        // The m_20096_ result picks a factor of 0.55 or 0.35.
                        if (entity.m_20096_()) {
                           scale *= 0.55;
                        } else {
                           scale *= 0.35;
                        }

                        Vec3 delta = force.m_82490_(scale);
                        // The step cap grows with strength and is 0.075 at strength 1.0. A longer
                        // delta is rescaled to exactly this length and keeps its direction.
                        double maxStep = 0.035 + strength * 0.04;
                        double len = delta.m_82553_();
                        if (len > maxStep) {
                           delta = delta.m_82490_(maxStep / len);
                        }

                        if (!(delta.m_82556_() < 1.0E-8)) {
                           Vec3 motion = entity.m_20184_().m_82549_(delta);
                           // Caps the resulting horizontal speed, not just the added delta: at
                           // strength 1.0 the cap is 0.22, and x and z shrink by the same factor k
                           // so the heading is kept.
                           double hMax = 0.12 + strength * 0.1;
                           double hx = motion.f_82479_;
                           double hz = motion.f_82481_;
                           double hLen = Math.sqrt(hx * hx + hz * hz);
                           if (hLen > hMax) {
                              double k = hMax / hLen;
                              hx *= k;
                              hz *= k;
                           }

                           // Upward speed is limited to 0.18, or to 0.05 when m_20096_ is true.
                           double vy = Math.min(motion.f_82480_, 0.18);
                           if (entity.m_20096_()) {
                              vy = Math.min(vy, 0.05);
                           }

                           entity.m_20334_(hx, vy, hz);
                           // f_19812_ is set only when the delta's squared length exceeds 1e-5;
                           // smaller nudges still change the velocity without setting it.
                           if (delta.m_82556_() > 1.0E-5) {
                              entity.f_19812_ = true;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public static void applyToItem(ItemEntity item, WorldWind wind) {
      if (item != null && wind != null && wind.enabled()) {
         if (!item.m_9236_().m_5776_()) {
            if (!(wind.strength() < WorldWind.ITEM_SLIDE_THRESHOLD)) {
               if (item.getPersistentData().m_128454_("slibWindTick") != item.m_9236_().m_46467_()) {
                  item.getPersistentData().m_128356_("slibWindTick", item.m_9236_().m_46467_());
                  Vec3 force = wind.forceAt(item.m_20185_(), item.m_20186_(), item.m_20189_(), true);
                  // Items start at ITEM_SLIDE_THRESHOLD with an offset of 0.2: at exactly the
                  // threshold, scale is 0.044, and it is halved when m_20096_ is true.
                  double scale = 0.22 * (wind.strength() - WorldWind.ITEM_SLIDE_THRESHOLD + 0.2);
                  if (item.m_20096_()) {
                     scale *= 0.5;
                  }

                  Vec3 delta = force.m_82490_(scale);
                  double maxStep = 0.04;
                  double len = delta.m_82553_();
                  if (len > maxStep) {
                     delta = delta.m_82490_(maxStep / len);
                  }

                  if (!(delta.m_82556_() < 1.0E-8)) {
                     // Only downward vertical force is added; an upward component of delta is
                     // replaced by 0.
                     Vec3 m = item.m_20184_().m_82520_(delta.f_82479_, Math.min(0.0, delta.f_82480_), delta.f_82481_);
                     double h = Math.sqrt(m.f_82479_ * m.f_82479_ + m.f_82481_ * m.f_82481_);
                     // Above 0.18 horizontal speed, x and z are scaled down to 0.18 and vertical
                     // speed is limited to 0.08; below that, the vertical value is left as it is.
                     if (h > 0.18) {
                        m = new Vec3(m.f_82479_ * 0.18 / h, Math.min(m.f_82480_, 0.08), m.f_82481_ * 0.18 / h);
                     }

                     item.m_20256_(m);
                     item.f_19812_ = true;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns how many distinct entities were handed to applyToLiving, which can still skip some of
    * them. The budget is at least 8 and the radius at least 12, so maxEntities 0 and range 5
    * become 8 and 12.
    */
   public static int blowNearby(ServerLevel level, WorldWind wind, double range, int maxEntities) {
      if (level != null && wind != null && wind.enabled()) {
         if (!wind.isBlowingHard()) {
            return 0;
         } else {
            List<? extends Player> players = level.m_6907_();
            if (players.isEmpty()) {
               return 0;
            } else {
               Set<Integer> seen = SEEN.get();
               seen.clear();
               int affected = 0;
               int budget = Math.max(8, maxEntities);
               double r = Math.max(12.0, range);

               playerLoop:
               for(Player p : players) {
                  if (budget <= 0) {
                     break;
                  }

                  // Each player's box from m_20191_ is expanded by r on x and z and by 8 on y.
                  AABB box = p.m_20191_().m_82377_(r, 8.0, r);

                  for(Entity e : level.m_6249_(p, box, WindPush::isLightLiving)) {
                     if (budget <= 0) {
                        // When the budget runs out partway through one player's entities, the
                        // labeled break also ends the outer loop.
                        break playerLoop;
                     }

                     // entities near several players are pushed only once
                     if (seen.add(e.m_19879_())) {
                        applyToLiving(e, wind);
                        --budget;
                        ++affected;
                     }
                  }
               }

               return affected;
            }
         }
      } else {
         return 0;
      }
   }
}
