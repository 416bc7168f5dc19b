// Stand-in for NeoForge's HandlerThread (NeoForge is not served here).
package net.neoforged.neoforge.network.registration;

public enum HandlerThread { NETWORK }
