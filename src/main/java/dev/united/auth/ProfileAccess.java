/*
 * Lets callers replace the GameProfile held by an implementing object.
 */
package dev.united.auth;

import com.mojang.authlib.GameProfile;

public interface ProfileAccess {
    void unitedAuth$setProfile(GameProfile profile);
}
