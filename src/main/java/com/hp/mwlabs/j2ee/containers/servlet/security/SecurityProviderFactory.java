/*
 * Picks the SecurityProvider for a request from the deployment descriptor's login configuration,
 * comparing its auth method case-insensitively against the four constants.
 */
package com.hp.mwlabs.j2ee.containers.servlet.security;

import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.LoginConfiguration;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SecurityProviderFactory {
  
  public static final String BASIC = "BASIC";
  public static final String FORM = "FORM";
  /**
   * Written with a hyphen, so a configured "CLIENT_CERT" with an underscore matches nothing and
   * gets DefaultSecurityProvider.
   */
  public static final String CLIENT_CERT = "CLIENT-CERT";
  public static final String DIGEST = "DIGEST";
  
  public static SecurityProvider getSecurityProvider(ServletRequest request,
      ServletResponse response, DeploymentDescriptor dd) {
    SecurityProvider provider;
    // dd must be non-null; a missing login configuration or a missing auth method falls back to
    // DefaultSecurityProvider.
    LoginConfiguration loginConfig = dd.getLoginConfiguration();
    
    if (loginConfig != null) {
      String authMethod = loginConfig.getAuthorizationMethod();
        
      if (authMethod != null){
        // equalsIgnoreCase lets "basic" or "Basic" select this branch; the realm name comes from
        // the same login configuration.
        if(authMethod.equalsIgnoreCase(BASIC)) {
          provider = new BasicSecurityProvider(request, response, loginConfig
              .getRealmName());
        } else if (authMethod.equalsIgnoreCase(CLIENT_CERT)) {
          provider = new ClientCertSecurityProvider(request, response);
        } else if (authMethod.equalsIgnoreCase(FORM)) {
          provider = new FormSecurityProvider(request, response,
              loginConfig.getFormLoginConfiguration());
        } else if (authMethod.equalsIgnoreCase(DIGEST)) {
          // DIGEST authentication is not supported.
          provider = null;
        } else {
          // Any unknown method, such as "NTLM", also gets the default provider, so DIGEST is the
          // only case where this method returns null.
          provider = new DefaultSecurityProvider(request, response);
        }
      } else {
        provider = new DefaultSecurityProvider(request, response);
      }
    } else {
      provider = new DefaultSecurityProvider(request, response);
    }
    
    return provider;
  }
}
