/*
 * Holds a user's login id, stored password and roles. Setters let it be built in code as well as
 * read from JSON, where unknown fields are ignored.
 */
package com.galnotia.platform.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A user as stored in the entity table: password is the hex of Util.encryptPassword.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private String loginId;
    private String password;
    /**
     * Role names. Null when the stored JSON has none.
     */
    private List<String> roles;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
