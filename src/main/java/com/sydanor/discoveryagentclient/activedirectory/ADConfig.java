package com.sydanor.discoveryagentclient.activedirectory;

import lombok.Getter;
import lombok.Setter;

/**
 *Model Class of the active directory configuration
 */
@Setter
@Getter
public class ADConfig extends LDAPConfig {

    /**
     * Lombok adds accessors for both fields. Host, base DN, bind DN and the other settings come
     * from LDAPConfig.
     */
    public String domain;

    private String clientId;
}
