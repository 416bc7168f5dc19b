/*
 * Keeps the skins that a verified server sends for each player and hands them to the renderer.
 * verified() runs on the client thread: it wipes the previous session and binds the connection and
 * a disk cache scoped to that server. accept() parses and checks each payload on the calling
 * thread, passes the bytes to one background thread for caching, then applies the texture back on
 * the client thread. The generation counter and the bound connection are checked at each hop, so
 * work that outlives its session is dropped.
 */
package dev.united.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientSkins {
    private static final Logger LOG = LoggerFactory.getLogger("UnitedSkins");
    private static final ResourceLocation DEFAULT = ResourceLocation.fromNamespaceAndPath("united_auth", "textures/entity/united-default.png");
    private static final PlayerSkin FALLBACK = new PlayerSkin(DEFAULT, null, null, null, PlayerSkin.Model.WIDE, false);
    /**
     * Mutated only from the client thread, either directly in verified() or inside tasks queued
     * with Minecraft.execute.
     */
    private static final Map<UUID, Entry> textures = new HashMap<>();
    /**
     * One daemon thread with a 128-slot queue; DiscardPolicy silently drops work once the queue is
     * full, and a dropped payload leaves that player's current entry unchanged.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), r -> { Thread t = new Thread(r, "United skin cache"); t.setDaemon(true); return t; }, new ThreadPoolExecutor.DiscardPolicy());
    private static volatile Connection verified;
    /**
     * Incremented only in clear(); volatile so that network and cache threads see the value when
     * they compare it with the epoch they captured.
     */
    private static volatile long generation;
    private static volatile SkinCache cache;

    static { NeoForge.EVENT_BUS.addListener(ClientSkins::logout); }
    private record Entry(long revision, String hash, ResourceLocation location, PlayerSkin skin) {}
    private ClientSkins() {}

    /**
     * clear() runs before the new connection is stored, so textures from the old session are
     * released and its pending tasks fail their epoch check.
     */
    static void verified(Connection c, String server) {
        if (!Minecraft.getInstance().isSameThread()) throw new IllegalStateException("Skin identity must be initialized on client thread before ACK");
        clear();
        verified = c;
        // The cache directory is scoped per server id and remote address
        try { cache = new SkinCache(Minecraft.getInstance().gameDirectory.toPath().resolve("cache/united-skins"), SkinCache.hash((server + "|" + c.getRemoteAddress()).getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { cache = null; }
    }
    /**
     * Connection identity is compared, so logging out of any other connection leaves the current
     * skins in place.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut e) { if (e.getConnection() == verified) Minecraft.getInstance().execute(ClientSkins::clear); }
    private static void clear() {
        // Bumping the generation makes pending skin work from the old session discard itself
        generation++;
        verified = null;
        cache = null;
        // DEFAULT is never registered here, so only textures this class registered are released.
        for (Entry entry : textures.values()) if (!entry.location.equals(DEFAULT)) Minecraft.getInstance().getTextureManager().release(entry.location);
        textures.clear();
    }
    /**
     * Returns null when no session is verified; otherwise an unknown id gets a fresh fallback
     * entry, which is not stored in the map.
     */
    public static PlayerSkin lookup(UUID id) { return verified == null ? null : textures.getOrDefault(id, new Entry(-1, "", DEFAULT, FALLBACK)).skin; }

    static void accept(SkinPackets.Payload packet, IPayloadContext context) {
        if (context.connection() != verified) return;
        // The epoch and cache are captured now, so the later tasks judge staleness against the
        // session that received this packet.
        long epoch = generation;
        SkinCache store = cache;
        try {
            JsonObject json = JsonParser.parseString(packet.json()).getAsJsonObject();
            UUID id = UUID.fromString(Protocol.text(json, "game_uuid", 36));
            if (json.has("unavailable") && json.get("unavailable").getAsBoolean()) {
                Minecraft.getInstance().execute(() -> { if (epoch == generation && verified == context.connection()) replaceDefault(id); });
                return;
            }
            // Example limits: base64 of at most 44000 chars decodes to at most 33000 bytes, and
            // sha256 fits a 64-char hex digest.
            long revision = json.get("revision").getAsLong();
            String model = Protocol.text(json, "model", 7);
            String sha = Protocol.text(json, "sha256", 64);
            String encoded = Protocol.text(json, "png_base64", 44000);
            // A failed check throws IllegalArgumentException, which the outer catch turns into a
            // logged rejection.
            Protocol.check(revision >= 0);
            byte[] png = Base64.getDecoder().decode(encoded);
            SkinCache.validate(model, sha, png);
            IO.execute(() -> {
                try {
                    // Without a cache the decoded bytes are used as they are; otherwise the
                    // cache's returned bytes are used.
                    byte[] bytes = store == null ? png : store.accept(id, revision, model, sha, png);
                    Minecraft.getInstance().execute(() -> {
                        if (epoch != generation || verified != context.connection()) return;
                        Entry old = textures.get(id);
                        // An older revision never overwrites a newer one, for example an entry at
                        // 5 ignores 4; fallback entries hold -1, so any real skin replaces them.
                        if (old != null && old.revision > revision) return;
                        // The same revision, hash and model mean nothing would change, so the
                        // texture is not rebuilt.
                        if (old != null && old.revision == revision && old.hash.equals(sha) && old.skin.model() == (model.equals("slim") ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE)) return;
                        try {
                            // The path contains the uuid and hash, so a change of model alone
                            // keeps the location and skips re-registering the image.
                            ResourceLocation location = ResourceLocation.fromNamespaceAndPath("united_auth", "skins/" + id + "/" + sha);
                            if (old == null || !old.location.equals(location)) {
                                NativeImage image = NativeImage.read(bytes);
                                // Anything but a 64x64 image is closed and rejected, and the catch
                                // below then selects the default.
                                if (image.getWidth() != 64 || image.getHeight() != 64) { image.close(); throw new IllegalArgumentException("Invalid skin size"); }
                                Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
                            }
                            PlayerSkin skin = new PlayerSkin(location, null, null, null, model.equals("slim") ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, false);
                            textures.put(id, new Entry(revision, sha, location, skin));
                            // The old texture is released only after the new entry is stored, and
                            // never when the location is shared or is the default.
                            if (old != null && !old.location.equals(location) && !old.location.equals(DEFAULT)) Minecraft.getInstance().getTextureManager().release(old.location);
                            LOG.info("Applied verified United skin: game_uuid={} revision={} model={} sha256={}", id, revision, model, sha);
                        } catch (Exception decodeError) {
                            replaceDefault(id); LOG.warn("United skin decode failed; standard texture selected");
                        }
                    });
                } catch (Exception cacheError) {
                    // Cache failures check only the epoch, not the connection, before falling
                    // back.
                    Minecraft.getInstance().execute(() -> { if (epoch == generation) replaceDefault(id); });
                    LOG.warn("United skin cache unavailable; standard texture selected");
                }
            });
        } catch (Exception e) { LOG.warn("Rejected invalid United skin payload; game continues with standard texture"); }
    }
    /**
     * Stores the fallback with revision -1 and releases the texture it displaced, if any.
     */
    private static void replaceDefault(UUID id) { Entry old = textures.put(id, new Entry(-1, "", DEFAULT, FALLBACK)); if (old != null && !old.location.equals(DEFAULT)) Minecraft.getInstance().getTextureManager().release(old.location); }
}
