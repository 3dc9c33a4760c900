// Stand-in for HP's security service API: the security back end (roles, ACLs, principals).
package com.hp.mw.security;

import java.security.Principal;

import javax.security.auth.Subject;

public interface AccessProvider
{
    Subject getSubjectForRole(String roleName, Subject subject);

    Object getACLForResource(String resource, RoleCallback roles);

    boolean isAccessAllowed(String[] rolesPermitted, String path, Object context, Subject subject);

    Principal getPrimaryPrincipal(Subject subject);
}
