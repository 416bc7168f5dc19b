// Stand-in for FML's FMLPaths (NeoForge is not served here): paths under the working folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return Path.of(relative).toAbsolutePath(); }
}
