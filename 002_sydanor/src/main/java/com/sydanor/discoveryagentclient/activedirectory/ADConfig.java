package com.sydanor.discoveryagentclient.activedirectory;

import lombok.Getter;
import lombok.Setter;

/**
 *Model Class of the active directory configuration
 */
@Setter
@Getter
public class ADConfig {

    public String host;

    public String domain;

    public String baseDn;

    public String bindDn;

    public String bindPassword;

    private String authenticationMethod;

    private String name;

    private String searchAttribute;

    private String clientId;
}
