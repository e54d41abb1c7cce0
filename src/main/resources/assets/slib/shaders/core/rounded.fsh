#version 150

// UV 0..1 spans the rect itself; the quad is padded past it so the soft edge is not cut.
uniform vec4 ColorModulator;
uniform vec2 RectPos;
uniform vec2 RectSize;
uniform float Radius;
uniform float Feather;
uniform float PixelScale;
uniform float OutlineThickness;
uniform float IsOutline;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

// Signed distance (GUI units) from p to a rounded box centred at the origin: negative inside.
float roundedBox(vec2 p, vec2 halfSize, float r) {
    vec2 q = abs(p) - halfSize + vec2(r);
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 halfSize = RectSize * 0.5;
    // RectPos is where texCoord0 = 0 lies in GUI space, so p is relative to the rect centre.
    vec2 p = (RectPos + texCoord0 * RectSize) - (RectPos + halfSize);
    float r = clamp(Radius, 0.0, min(halfSize.x, halfSize.y));
    float d = roundedBox(p, halfSize, r);
    if (IsOutline > 0.5) {
        // The stroke is centred on the edge.
        d = abs(d) - OutlineThickness * 0.5;
    }
    // Edge softness: the feather plus one device pixel, in GUI units.
    float aa = (max(Feather, 0.0) + 1.0) / max(PixelScale, 0.001);
    float coverage = 1.0 - smoothstep(-aa * 0.5, aa * 0.5, d);
    vec4 color = vertexColor * ColorModulator;
    color.a *= coverage;
    if (color.a <= 0.0) {
        discard;
    }
    fragColor = color;
}
