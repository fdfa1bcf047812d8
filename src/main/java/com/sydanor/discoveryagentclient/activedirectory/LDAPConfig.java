package com.sydanor.discoveryagentclient.activedirectory;

import lombok.Getter;
import lombok.Setter;

/**
 *Model Class of the LDAP configuration (ADConfig adds the domain of an Active Directory)
 */
@Setter
@Getter
public class LDAPConfig {

    /** LDAP provider URL (e.g. ldap://host:389) for LDAP; host name of the domain controller for AD */
    public String host;

    public String baseDn;

    public String bindDn;

    /**
     * LDAPCredentialThread sets this as received, from the request or from the stored credential,
     * before authenticating.
     */
    public String bindPassword;

    private String authenticationMethod;

    private String name;

    private String searchAttribute;
}
