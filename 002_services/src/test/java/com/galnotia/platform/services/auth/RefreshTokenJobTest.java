/*
 * Starts the entity write, entity read and refresh-token jobs in this JVM and creates two users
 * through createEntity. It then drives the refreshToken operation over the bus. Input refresh
 * tokens are minted in the test by JwtAuthConfig.addAccessToken for a chosen principal. Success is
 * status 0 with new tokens that verify with the same JWT auth; each refusal is checked by its
 * exact status message.
 */
package com.galnotia.platform.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.data.EntityMessageSpec;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.services.Jobs;
import com.galnotia.platform.services.data.EntityReadJob;
import com.galnotia.platform.services.data.EntityWriteJob;
import com.galnotia.platform.services.util.HashUtil;
import com.galnotia.platform.services.util.Util;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.web.auth.JwtAuthConfig;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.PubSecKeyOptions;
import io.vertx.ext.auth.jwt.JWTAuth;
import io.vertx.ext.auth.jwt.JWTAuthOptions;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RefreshTokenJobTest {

    @BeforeClass
    public static void start() throws Exception {
        Jobs.start(() -> EntityWriteJob.main(new String[]{"main"}));
        Jobs.start(() -> EntityReadJob.main(new String[]{"main"}));
        Jobs.start(() -> RefreshTokenJob.main(new String[0]));
        // The first user's id is built from HashUtil's hash of the lower-case login, while its
        // loginId is capitalised and it has no password; the partner's id uses its login as is,
        // with a password from Util.encryptPassword.
        createUser("user_" + HashUtil.getHash("ann").get(), "{\"loginId\":\"Ann\",\"roles\":[\"admin\"],\"since\":2020}");
        createUser("user_partner1", "{\"loginId\":\"partner1\",\"password\":\"" + Util.encryptPassword("secret".toCharArray()) + "\",\"roles\":[\"partner\"]}");
    }

    /**
     * invokeWhenServed retries while no handler exists, so the first call also waits for the write
     * job to come up.
     */
    private static void createUser(String id, String body) throws Exception {
        Message create = Env.instance.newMessage("createEntity");
        EntityMessageSpec.setEntityId(create, id);
        create.setBodyAsString(body);
        assertEquals(0, Jobs.invokeWhenServed(create).getStatus().getCode());
    }

    /**
     * The role is always admin, whatever the login; only the principal's name varies between
     * callers.
     */
    private static String refreshTokenOf(String login) {
        Message message = Env.instance.newMessage("any");
        message.setPrincipal(new GenericMessage.PrincipalImpl(login, Arrays.asList("admin")));
        JwtAuthConfig.instance.addAccessToken(message);
        return message.getPropertyValue("refresh_token");
    }

    /**
     * A null clientId sends only the token; otherwise grant_type, client_id and client_secret are
     * added as properties.
     */
    private static Message refresh(String token, String clientId, String secret) throws Exception {
        Message message = Env.instance.newMessage("refreshToken");
        message.addProperty("refresh_token", token);
        if (clientId != null) {
            message.addProperty("grant_type", "refresh_token");
            message.addProperty("client_id", clientId);
            message.addProperty("client_secret", secret);
        }
        return Jobs.invokeWhenServed(message);
    }

    @Test
    public void refreshTokenGivesNewTokensForTheUserAndPartnerCredentials() throws Exception {
        Message reply = refresh(refreshTokenOf("Ann"), null, null);
        assertEquals(0, reply.getStatus().getCode());
        assertEquals(60, (int) reply.getPropertyValue("expires_in"));
        // The new access token must carry the original principal's sub and roles.
        JwtAuthConfig.instance.getJwt().authenticate(new JsonObject().put("jwt", (String) reply.getPropertyValue("access_token")), res -> {
            assertEquals("Ann", res.result().principal().getString("sub"));
            assertEquals(new JsonArray().add("admin"), res.result().principal().getJsonArray("roles"));
        });
        // Only the presence of an exp claim on the new refresh token is checked.
        JwtAuthConfig.instance.getJwt().authenticate(new JsonObject().put("jwt", (String) reply.getPropertyValue("refresh_token")),
                res -> assertTrue(res.result().principal().containsKey("exp")));
        // Refreshes again with the token just issued and the partner's credentials, so a refreshed
        // refresh token is accepted in turn.
        reply = refresh(reply.getPropertyValue("refresh_token"), "partner1", "secret");
        assertEquals(0, reply.getStatus().getCode());
        assertEquals("Bearer", reply.getPropertyValue("token_type"));
    }

    @Test
    public void badRequestsTokensAndCredentialsAreRefused() throws Exception {
        // Has sub and rft claims but is signed with a different HS256 symmetric key, so it must be
        // refused on the signature.
        String otherKey = JWTAuth.create(Env.instance.getVertx(), new JWTAuthOptions().addPubSecKey(new PubSecKeyOptions()
                .setAlgorithm("HS256").setPublicKey("other").setSymmetric(true))).generateToken(new JsonObject().put("sub", "Ann").put("rft", "Y"));
        Message access = Env.instance.newMessage("any");
        access.setPrincipal(new GenericMessage.PrincipalImpl("Ann", Arrays.asList("admin")));
        JwtAuthConfig.instance.addAccessToken(access);

        // No refresh_token property at all.
        assertEquals("Invalid Request", refresh(null, null, null).getStatus().getMessage());
        assertEquals("Invalid Token", refresh(otherKey, null, null).getStatus().getMessage());
        // An access token passed as a refresh token; the expected message ends with a space.
        assertEquals("Invalid refresh Token ", refresh(access.getPropertyValue("access_token"), null, null).getStatus().getMessage());
        // A validly signed refresh token for a login that matches no stored user.
        assertEquals("Wrong Credentials", refresh(refreshTokenOf("Nobody"), null, null).getStatus().getMessage());
        // A valid token with a wrong partner secret gives code 100 and the same message as an
        // unknown user.
        Message wrongSecret = refresh(refreshTokenOf("Ann"), "partner1", "guess");
        assertEquals(100, wrongSecret.getStatus().getCode());
        assertEquals("Wrong Credentials", wrongSecret.getStatus().getMessage());
    }
}
