/*
 * Issues HS256 tokens from one shared JWTAuth, built on first use with the jwt.secret setting as a
 * symmetric key. addAccessToken adds an access token and a longer-lived refresh token to a message
 * as properties.
 */
package com.galnotia.platform.web.auth;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.PubSecKeyOptions;
import io.vertx.ext.auth.jwt.JWTAuth;
import io.vertx.ext.auth.jwt.JWTAuthOptions;
import io.vertx.ext.jwt.JWTOptions;

/**
 * JSON web tokens of the platform: HS256 keyed by the setting jwt.secret.
 */
public class JwtAuthConfig {
    public static final JwtAuthConfig instance = new JwtAuthConfig();

    private JWTAuth jwt;

    /**
     * Synchronized so that concurrent first calls create a single JWTAuth. Once built, it is never
     * rebuilt from newer settings.
     */
    public synchronized JWTAuth getJwt() {
        if (jwt == null) {
            jwt = JWTAuth.create(Env.instance.getVertx(), new JWTAuthOptions().addPubSecKey(new PubSecKeyOptions()
                    .setAlgorithm("HS256").setPublicKey(Env.instance.getProperty("jwt.secret", null)).setSymmetric(true)));
        }
        return jwt;
    }

    /**
     * Adds access_token, expires_in and refresh_token (claim rft = Y, lasting jwt.refreshExpiresInSeconds) for the message's principal.
     */
    public void addAccessToken(Message message) {
        // The principal must be a GenericMessage.PrincipalImpl, since its roles fill the roles
        // claim; any other Principal type fails the cast.
        GenericMessage.PrincipalImpl principal = (GenericMessage.PrincipalImpl) message.getPrincipal();
        // The defaults are 3600 seconds (one hour) for the access token and 604800 (seven days)
        // for the refresh token.
        int expiresIn = Integer.parseInt(Env.instance.getProperty("jwt.expiresInSeconds", "3600"));
        JsonObject claims = new JsonObject().put("sub", principal.getName()).put("roles", new JsonArray(principal.getRoles()));
        JWTOptions options = new JWTOptions().setExpiresInSeconds(expiresIn);
        message.addProperty("access_token", getJwt().generateToken(claims, options));
        message.addProperty("expires_in", expiresIn);
        int refreshExpiresIn = Integer.parseInt(Env.instance.getProperty("jwt.refreshExpiresInSeconds", "604800"));
        message.addProperty("refresh_token", getJwt().generateToken(claims.copy().put("rft", "Y"), new JWTOptions().setExpiresInSeconds(refreshExpiresIn)));
    }
}
