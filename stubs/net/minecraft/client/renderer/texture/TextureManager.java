// Stand-in for Minecraft's TextureManager (the game is not served here): a map of registered
// textures; nothing is uploaded to a GPU.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, DynamicTexture texture) {
        DynamicTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation location) {
        DynamicTexture old = textures.remove(location);
        if (old != null) old.close();
    }

    /** A texture resolves when it is registered or is a resource of some loaded pack (the classpath). */
    public boolean resolves(ResourceLocation location) {
        return textures.containsKey(location) || getClass().getClassLoader()
                .getResource("assets/" + location.namespace() + "/" + location.path()) != null;
    }
}
