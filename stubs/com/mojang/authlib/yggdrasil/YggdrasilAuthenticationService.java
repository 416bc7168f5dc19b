// Stand-in for Mojang's account services (a sign-in service, not available here): it makes no
// network call, so the online user API does nothing and no profile is ever found.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.minecraft.UserApiService;

import java.util.UUID;

public class YggdrasilAuthenticationService {
    public UserApiService createUserApiService(String accessToken) {
        return new UserApiService() {
            @Override public String toString() { return "online user API (stand-in, no network)"; }
        };
    }

    public ProfileResult fetchProfile(UUID id) { return null; }
}
