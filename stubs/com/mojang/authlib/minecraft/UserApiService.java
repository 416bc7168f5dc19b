// Stand-in for authlib's UserApiService (authlib is not served here).
package com.mojang.authlib.minecraft;

public interface UserApiService {
    UserApiService OFFLINE = new UserApiService() {
        @Override public String toString() { return "offline user API"; }
    };
}
