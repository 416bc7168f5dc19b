// Stand-in for FML's mod loading (NeoForge is not served here): creates the @Mod class with the
// mod event bus, posts the registration event and starts the client or the dedicated server.
package net.neoforged.fml;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static IEventBus modBus;

    private ModLoader() {}

    /** Posts an event on the mod bus. */
    public static <T extends Event> T postEvent(T event) { return modBus.post(event); }

    public static void load(String modClass, String target, String[] args) throws Exception {
        modBus = BusBuilder.builder().build();
        Class.forName(modClass).getConstructor(IEventBus.class).newInstance(modBus);
        postEvent(new RegisterPayloadHandlersEvent());
        LoggerFactory.getLogger("ModLoader").info("Loaded mod {} for {}", modClass, target);
        if (target.equals("forgeclient")) Minecraft.main(args);
        else MinecraftServer.main(args);
    }
}
