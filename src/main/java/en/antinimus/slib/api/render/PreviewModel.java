package en.antinimus.slib.api.render;

import com.mojang.blaze3d.vertex.PoseStack;

/** Something drawn inside a screen rectangle, such as a player preview. */
public interface PreviewModel {

    /** Inner padding in GUI pixels kept free around the model. */
    int margin();

    float defaultScale();

    void render(PoseStack stack, int x, int y, int w, int h, int argb);

    /** Releases anything the model owns. */
    void dispose();
}
