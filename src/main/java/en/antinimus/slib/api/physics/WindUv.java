/*
 * Static helpers that turn a WindField into per-position wind vectors, sway scalars, vertex
 * offsets and a 16-float uniform block. windAt builds a wind vector plus gust and micro noise
 * values, grassWave and leafFlutter produce time-driven sway values, and vertexOffsetX/Z combine
 * windAt with grassWave. When the WindField argument is null, the defaults equal a new WindField's
 * initial values. The shorter overloads read Foliage's global time and wind.
 */
package en.antinimus.slib.api.physics;

public final class WindUv {
   private WindUv() {
   }

   public static float timeSeconds() {
      return Foliage.global().time();
   }

   public static float[] windAt(float x, float y, float z) {
      return windAt(x, y, z, timeSeconds(), Foliage.wind());
   }

   /**
    * Returns {wx, wy, wz, gust, micro}, which callers read by position. Gust noise is sampled at
    * 0.85 of x and z, amplitude is capped at 1.8, and the height boost matches WindField's,
    * reaching 1.45 at y of about 56.
    */
   public static float[] windAt(float x, float y, float z, float time, WindField wind) {
      float strength = wind == null ? 0.4F : wind.strength();
      float dirX = wind == null ? 1.0F : wind.dirX();
      float dirZ = wind == null ? 0.0F : wind.dirZ();
      float wet = wind == null ? 0.0F : wind.wetness();
      float gustiness = wind == null ? 0.55F : wind.gustiness();
      float turb = wind == null ? 0.4F : wind.turbulence();
      float gust = FoliageNoise.gustEnvelope(time, x * 0.85F, z * 0.85F) * gustiness;
      float micro = FoliageNoise.turbulence(x, z, time, 0.42F) * turb;
      float heightScale = 1.0F + Math.min(0.45F, Math.max(0.0F, y) * 0.008F);
      float amp = strength * (0.45F + gust * 0.5F) * heightScale * (1.0F + wet * 0.25F);
      amp = Math.min(amp, 1.8F);
      // Unlike WindField.sample, the sideways term here scales directly with strength, so at
      // strength 0 the whole vector is zero.
      float wx = dirX * amp + -dirZ * micro * 0.35F * strength;
      float wz = dirZ * amp + dirX * micro * 0.35F * strength;
      float wy = micro * 0.1F * strength;
      return new float[]{wx, wy, wz, gust, micro};
   }

   public static float grassWave(float x, float z, float height01, float time) {
      float h = Math.max(0.0F, Math.min(1.0F, height01));
      // The phase is constant within each 1/12-block cell, so neighbouring cells sway out of step.
      float phase = FoliageNoise.hash01((int)(x * 12.0F), 0, (int)(z * 12.0F), 71) * 6.28318F;
      float dirX = 1.0F;
      float dirZ = 0.0F;

      // fall back to the default direction if the global wind is unavailable
      try {
         WindField wind = Foliage.wind();
         dirX = wind.dirX();
         dirZ = wind.dirZ();
      } catch (Throwable ignored) {
      }

      // along and across are the position rotated into the wind's frame, so the rolling waves
      // travel in the wind direction.
      float along = x * dirX + z * dirZ;
      float across = -x * dirZ + z * dirX;
      float roll = (float)Math.sin(along * 0.11F - time * 1.55F + phase * 0.15F);
      float roll2 = (float)Math.sin(along * 0.055F + across * 0.04F - time * 0.85F);
      float micro = (float)Math.sin(time * 4.2F + phase * 1.7F + across * 0.2F) * 0.22F;
      // roll times the sign of roll equals roll times its absolute value, which keeps the sign
      // while sharpening the peaks.
      float sharp = roll * roll * Math.signum(roll);
      float wave = roll * 0.55F + roll2 * 0.28F + micro + sharp * 0.12F;
      // The height curve keeps bases still: h 0 gives 0, 0.5 gives about 0.169, and 1 gives 1.
      float hCurve = h * h * (0.35F + 0.65F * h);
      return wave * hCurve;
   }

   public static float leafFlutter(float x, float y, float z, float time) {
      float phase = FoliageNoise.hash01((int)(x * 10.0F), (int)(y * 10.0F), (int)(z * 10.0F), 83) * 6.28318F;
      return (float)Math.sin(time * 5.3F + phase + y * 0.7F) * 0.5F + (float)Math.sin(time * 11.0F + phase * 2.1F) * 0.18F;
   }

   public static void packShaderUniforms(float[] out16, float cameraX, float cameraZ, float time, WindField wind) {
      // Arrays shorter than 16 are left untouched. Slot 7 is the gust envelope before gustiness is
      // applied, while slot 11 holds the gustiness-scaled gust from windAt, sampled at y 1.
      if (out16 != null && out16.length >= 16) {
         float strength = wind == null ? 0.4F : wind.strength();
         float dirX = wind == null ? 1.0F : wind.dirX();
         float dirZ = wind == null ? 0.0F : wind.dirZ();
         float wet = wind == null ? 0.0F : wind.wetness();
         out16[0] = dirX;
         out16[1] = dirZ;
         out16[2] = strength;
         out16[3] = wet;
         out16[4] = time;
         out16[5] = cameraX;
         out16[6] = cameraZ;
         out16[7] = FoliageNoise.gustEnvelope(time, cameraX, cameraZ);
         float[] w = windAt(cameraX, 1.0F, cameraZ, time, wind);
         out16[8] = w[0];
         out16[9] = w[1];
         out16[10] = w[2];
         out16[11] = w[3];
         out16[12] = w[4];
         out16[13] = 0.0F;
         out16[14] = 0.0F;
         out16[15] = 1.0F;
      }
   }

   public static float vertexOffsetX(float x, float y, float z, float height01, float time, WindField wind) {
      float[] w = windAt(x, y, z, time, wind);
      float wave = grassWave(x, z, height01, time);
      // height01 is multiplied here without clamping, on top of the clamped height curve inside
      // grassWave.
      return (w[0] * 0.35F + wave * w[0] * 0.45F) * height01;
   }

   public static float vertexOffsetZ(float x, float y, float z, float height01, float time, WindField wind) {
      float[] w = windAt(x, y, z, time, wind);
      float wave = grassWave(x, z, height01, time);
      return (w[2] * 0.35F + wave * w[2] * 0.45F) * height01;
   }
}
