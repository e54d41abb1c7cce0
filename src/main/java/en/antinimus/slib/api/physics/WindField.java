/*
 * Models one global wind as a current direction and strength that chase target values set through
 * chained setters, along with gustiness, turbulence and wetness settings. The strength and
 * direction setters only move the targets. tick advances time and eases the current values toward
 * those targets, so sampled wind changes smoothly unless snapStrength is used. sample and
 * sampleEntitySafe combine the current state with FoliageNoise values at a position and the
 * accumulated time, and return an immutable Sample.
 */
package en.antinimus.slib.api.physics;

import en.antinimus.slib.api.security.NumberSanitizer;

public final class WindField {
   /**
    * Named strength presets, all inside the 0 to 1.6 range passed to clampStrength.
    */
   public static final float CALM = 0.2F;
   public static final float BREEZE = 0.4F;
   public static final float WINDY = 0.7F;
   public static final float STORM = 1.2F;
   /**
    * dirX and dirZ hold the current horizontal unit direction; tick renormalizes them after each
    * blend.
    */
   private float dirX = 1.0F;
   private float dirZ = 0.0F;
   private float strength = 0.4F;
   private float gustiness = 0.55F;
   private float turbulence = 0.4F;
   private float time = 0.0F;
   private float wetness = 0.0F;
   /**
    * targetStrength, strengthVel and targetDirX/Z drive the smoothing in tick; the public setters
    * write only the targets.
    */
   private float targetStrength = 0.4F;
   private float strengthVel = 0.0F;
   private float targetDirX = 1.0F;
   private float targetDirZ = 0.0F;

   public WindField direction(float x, float z) {
      if (NumberSanitizer.isFinite(x) && NumberSanitizer.isFinite(z)) {
         float len = (float)Math.sqrt(x * x + z * z);
         // A near-zero vector has no usable direction, so the target falls back to +X, the same as
         // the initial direction.
         if (len < 1.0E-5F) {
            this.targetDirX = 1.0F;
            this.targetDirZ = 0.0F;
         } else {
            this.targetDirX = x / len;
            this.targetDirZ = z / len;
         }

         return this;
      } else {
         return this;
      }
   }

   /**
    * Cosine feeds x and sine feeds z, so 0 degrees gives (1, 0) and 90 degrees gives roughly (0,
    * 1).
    */
   public WindField yawDegrees(float degrees) {
      double r = Math.toRadians(degrees);
      return this.direction((float)Math.cos(r), (float)Math.sin(r));
   }

   public WindField strength(float strength) {
      this.targetStrength = clampStrength(strength);
      return this;
   }

   /**
    * Unlike strength, this sets the current value as well and zeroes the spring velocity, so no
    * overshoot follows.
    */
   public WindField snapStrength(float strength) {
      this.strength = clampStrength(strength);
      this.targetStrength = this.strength;
      this.strengthVel = 0.0F;
      return this;
   }

   public WindField gustiness(float gustiness) {
      this.gustiness = clamp01(gustiness);
      return this;
   }

   public WindField turbulence(float turbulence) {
      this.turbulence = clamp01(turbulence);
      return this;
   }

   public WindField wetness(float wetness) {
      this.wetness = clamp01(wetness);
      return this;
   }

   public float time() {
      return this.time;
   }

   public float strength() {
      return this.strength;
   }

   public float dirX() {
      return this.dirX;
   }

   public float dirZ() {
      return this.dirZ;
   }

   public float wetness() {
      return this.wetness;
   }

   public float gustiness() {
      return this.gustiness;
   }

   public float turbulence() {
      return this.turbulence;
   }

   public void tick(float dt) {
      // Steps are clamped to at most 0.05, so one long frame cannot make the spring integration
      // jump.
      float step = (float)NumberSanitizer.clampFinite(dt, 0.0, 0.05);
      if (!(step <= 0.0F)) {
         this.time += step;
         // damped spring pulling strength toward its target
         float force = (this.targetStrength - this.strength) * 3.2F - this.strengthVel * 3.5F;
         // Worked example: strength 0.4, target 1.0, zero velocity and step 0.05 give force 1.92,
         // velocity 0.096 and a new strength of 0.4048. The 3.5 damping term slows the approach as
         // velocity builds.
         this.strengthVel += force * step;
         this.strength = clampStrength(this.strength + this.strengthVel * step);
         // exponential easing of the direction toward its target, then renormalize
         float blend = 1.0F - (float)Math.exp(-1.8F * step);
         this.dirX += (this.targetDirX - this.dirX) * blend;
         this.dirZ += (this.targetDirZ - this.dirZ) * blend;
         float len = (float)Math.sqrt(this.dirX * this.dirX + this.dirZ * this.dirZ);
         // Blending between opposite directions can pass through a near-zero vector, which is
         // replaced by +X rather than divided by its tiny length.
         if (NumberSanitizer.isFinite(len) && !(len < 1.0E-5F)) {
            this.dirX /= len;
            this.dirZ /= len;
         } else {
            this.dirX = 1.0F;
            this.dirZ = 0.0F;
         }

      }
   }

   public WindField.Sample sample(float x, float y, float z) {
      return this.sampleEntitySafe(x, y, z, false);
   }

   /**
    * entityPush drops the height boost and lowers the cap from 2.2 to 1.1. Without it, y = 30
    * gives heightBoost 1.24, y of about 56 or more reaches the 1.45 ceiling, and negative y counts
    * as 0.
    */
   public WindField.Sample sampleEntitySafe(float x, float y, float z, boolean entityPush) {
      float gust = FoliageNoise.gustEnvelope(this.time, x, z) * this.gustiness;
      float micro = FoliageNoise.turbulence(x, z, this.time, 0.45F) * this.turbulence;
      float heightBoost = entityPush ? 1.0F : 1.0F + Math.min(0.45F, Math.max(0.0F, y) * 0.008F);
      float rain = 1.0F + this.wetness * 0.3F;
      float amp = this.strength * (0.5F + gust * 0.55F) * heightBoost * rain;
      amp = Math.min(amp, entityPush ? 1.1F : 2.2F);
      // Swirl is added along (-dirZ, dirX), perpendicular to the main direction, so turbulence
      // bends the wind sideways instead of changing the main push.
      float swirl = micro * (0.25F + this.strength * 0.25F);
      float wx = this.dirX * amp + -this.dirZ * swirl * 0.4F;
      float wz = this.dirZ * amp + this.dirX * swirl * 0.4F;
      // Wetness lowers the vertical component by up to 0.02.
      float wy = micro * 0.08F * this.strength - this.wetness * 0.02F;
      float bend = (float)Math.sqrt(wx * wx + wz * wz);
      return new WindField.Sample(wx, wy, wz, bend, gust, micro);
   }

   private static float clampStrength(float s) {
      return (float)NumberSanitizer.clampFinite(s, 0.0, 1.6);
   }

   private static float clamp01(float v) {
      if (v < 0.0F) {
         return 0.0F;
      } else {
         return v > 1.0F ? 1.0F : v;
      }
   }

   /**
    * Immutable result; horizontal is the length of (x, z), and gust and micro are the scaled noise
    * values the vector was built from.
    */
   public static final class Sample {
      public static final WindField.Sample ZERO = new WindField.Sample(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
      public final float x;
      public final float y;
      public final float z;
      public final float horizontal;
      public final float gust;
      public final float micro;

      Sample(float x, float y, float z, float horizontal, float gust, float micro) {
         this.x = x;
         this.y = y;
         this.z = z;
         this.horizontal = horizontal;
         this.gust = gust;
         this.micro = micro;
      }
   }
}
