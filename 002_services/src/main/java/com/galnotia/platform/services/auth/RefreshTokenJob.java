/*
 * Runs a stateless endpoint whose refreshToken operation checks a refresh token and returns a new
 * access token. The JWT must authenticate and carry rft equal to Y, and its subject is passed on
 * through the reply. For grant_type refresh_token, client_id and client_secret are checked against
 * the stored user; otherwise the user is looked up by a hash of the subject. The user record, read
 * through a readEntity call, supplies the principal for the issued token.
 */
package com.galnotia.platform.services.auth;

import com.galnotia.platform.bus.GenericMessage;
import com.galnotia.platform.data.EntityMessageSpec;
import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.domain.Operation;
import com.galnotia.platform.domain.model.User;
import com.galnotia.platform.services.util.HashUtil;
import com.galnotia.platform.services.util.Util;
import com.galnotia.platform.stream.compute.StatelessFunction;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.web.auth.JwtAuthConfig;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External partner verifies the account credentials based on the partner and create session on behalf of the partner
 */
public class RefreshTokenJob {

    private static final Logger LOG = LoggerFactory.getLogger(RefreshTokenJob.class);

    public static void main(String[] args) {
        try {

            Endpoint endpoint = Env.instance.createEndpoint("RefreshTokenJob", true);
            endpoint.addOperation(new Operation("refreshToken"));

            StatelessFunction function = new StatelessFunction(endpoint);
            // The handler gets the request m and an object s through which it creates and invokes
            // other messages; the Message it returns is the response.
            function.onMessage((m, s) -> {

                Message reply = m.reply();

                if(LOG.isDebugEnabled()){
                    LOG.debug("refreshToken operation is invoked");
                }

                JsonObject jwtTokenJson = new JsonObject();

                // A missing refresh_token ends the request at once with code 100, Invalid Request;
                // otherwise the token is placed under the jwt key that Vert.x authenticate reads.
                if(m.getPropertyValue("refresh_token") != null){
                    jwtTokenJson.put("jwt", (Object) m.getPropertyValue("refresh_token"));
                } else {
                   reply.getStatus().setCode(100);
                   reply.getStatus().setMessage("Invalid Request");
                   return reply;
                }
                String grantType = null;
                String userId = null, password = null;

                JwtAuthConfig.instance.getJwt().authenticate(jwtTokenJson, res -> {
                    if(res.failed()){
                        reply.getStatus().setCode(100);
                        reply.getStatus().setMessage("Invalid Token");
                    } else {
                        if(LOG.isDebugEnabled()){
                            LOG.debug("successfully validated Token");
                        }
                        io.vertx.ext.auth.User user =  res.result();
                        JsonObject userPrincipal = user.principal();
                        String tokenSubject = userPrincipal.getString("sub");
                        // Only tokens whose rft claim is exactly Y count as refresh tokens; any
                        // other value, or none, fails with code 100.
                        if(!"Y".equals(userPrincipal.getString("rft"))){
                            LOG.error("Invalid refresh Token : "+tokenSubject);
                            setReplyStatus(reply, 100, "Invalid refresh Token ", "Invalid refresh Token ");
                            return;
                        }
                        // The subject leaves the callback as a reply property, since a lambda
                        // cannot assign the handler's local variables.
                        reply.addProperty("subject", tokenSubject);
                    }
                });

                // A nonzero code set in the callback, for an invalid token or a non-refresh token,
                // ends the request with that status.
                if(reply.getStatus().getCode() != 0){
                    setReplyStatus(reply, reply.getStatus().getCode(), reply.getStatus().getShortCode(), reply.getStatus().getMessage());
                    return reply;
                }
                String subject = reply.getPropertyValue("subject");
                grantType = m.getPropertyValue("grant_type");

                // The comparison ignores case, so REFRESH_TOKEN also takes the credential path;
                // any other grant_type, or none, keys the lookup by subject.
                if("refresh_token".equalsIgnoreCase(grantType)) {
                    userId = m.getPropertyValue("client_id");
                    password = m.getPropertyValue("client_secret");
                    if (userId == null || password == null || userId.equals(reply.getPropertyValue("userId"))) {
                        LOG.error("Wrong credentials sent by external partner : "+userId);
                        setReplyStatus(reply, 100, "Wrong Credentials", "Wrong Credentials" );
                        return reply;
                    }
                } else {
                    // Hashing the lowercased subject makes subjects that differ only in case map
                    // to the same user record.
                    userId = HashUtil.getHash(Util.toLower(subject)).get();
                }

                /**
                 * Look at the storage with partner id and validate the partner identity
                 */
                Message msg = s.newMessage("readEntity");
                EntityMessageSpec.setEntityId(msg, "user_"+userId);

                Message res = s.invoke(msg);

                // A null body from readEntity means no matching user and returns Wrong
                // Credentials.
                if(res.getBodyAsString() == null){
                    LOG.error("No record with this credentials for partner: "+subject);
                    setReplyStatus(reply, 100, "Wrong Credentials", "Wrong Credentials" );
                    return reply;
                }

                User user = Json.decodeValue(res.getBodyAsString(), User.class);
                if("refresh_token".equalsIgnoreCase(grantType)) {
                    String dbpassword = null;
                    try {
                        // If encryption throws, dbpassword stays null and the comparison below
                        // rejects the request.
                        dbpassword = Util.encryptPassword(password.toCharArray());
                    } catch (NoSuchAlgorithmException e) {
                        LOG.error("Unable to decode credentials for partner: "+subject);
                    }

                    // The stored password must equal the encrypted client_secret; a record with no
                    // password always fails.
                    if (user.getPassword() == null || !user.getPassword().equals(dbpassword)) {
                        LOG.error("Wrong credentials sent by external partner : "+subject);
                        setReplyStatus(reply, 100, "Wrong Credentials", "Wrong Credentials");
                        return reply;
                    }
                    reply.getStatus().setCode(0);
                    reply.addProperty("token_type", "Bearer");
                }
                // Both grant paths end here, setting the stored user's login id and roles as the
                // principal before addAccessToken receives the reply.
                reply.setPrincipal(new GenericMessage.PrincipalImpl(user.getLoginId(), user.getRoles()));
                JwtAuthConfig.instance.addAccessToken(reply);
                return reply;
            }).execute();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    private static void setReplyStatus(Message message, int status, String shortCode, String errorMsg){
        message.getStatus().setCode(status);
        message.getStatus().setShortCode(shortCode);
        message.getStatus().setMessage(errorMsg);
    }
}
