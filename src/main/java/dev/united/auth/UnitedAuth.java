package dev.united.auth;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * The mod's entry point: registers the payloads and the server's configuration task on the mod
 * bus.
 */
@Mod("united_auth")
public final class UnitedAuth {
    public UnitedAuth(IEventBus modBus) {
        modBus.addListener(Protocol::register);
        modBus.addListener(SkinPackets::register);
        modBus.addListener(ServerAuth::registerTasks);
    }
}
