// Stand-in for HP's server security service: the access provider (users from a properties file) and the JAAS back end.
package host;

import com.hp.mw.csf.AccessManager;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.security.RoleCallback;
import com.hp.mw.security.X509CertificateCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class HostSecurity implements AccessProvider, AccessManager
{
    /** name -> [password, role...], from lines "name=password,role1,role2". */
    private final Map<String, List<String>> m_users = new HashMap<String, List<String>>();

    public HostSecurity(String usersFile) throws IOException
    {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(usersFile))
        {
            users.load(in);
        }
        for (String name : users.stringPropertyNames())
        {
            m_users.put(name, Arrays.asList(users.getProperty(name).split("\\s*,\\s*")));
        }
    }

    //------------------------------------------ AccessManager

    /** Installs the JAAS entries "username_password" and "certificate", backed by the given provider. */
    public void register(AccessProvider provider)
    {
        final Map<String, Object> options = new HashMap<String, Object>();
        options.put("provider", provider);
        Configuration.setConfiguration(new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                if (!name.equals("username_password") && !name.equals("certificate"))
                {
                    return null;
                }
                Map<String, Object> entryOptions = new HashMap<String, Object>(options);
                entryOptions.put("certificate", Boolean.valueOf(name.equals("certificate")));
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Login.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, entryOptions) };
            }
        });
    }

    public void unregister()
    {
        Configuration.setConfiguration(null);
    }

    //------------------------------------------ AccessProvider

    public Subject getSubjectForRole(String roleName, Subject subject)
    {
        Subject runAs = new Subject();
        if (subject != null)
        {
            runAs.getPrincipals().addAll(subject.getPrincipals(User.class));
        }
        runAs.getPrincipals().add(new Role(roleName));
        return runAs;
    }

    public Object getACLForResource(String resource, RoleCallback roles)
    {
        return roles.getRoles(resource);
    }

    public boolean isAccessAllowed(String[] rolesPermitted, String path, Object context, Subject subject)
    {
        for (Role role : subject.getPrincipals(Role.class))
        {
            if (Arrays.asList(rolesPermitted).contains(role.getName()))
            {
                return true;
            }
        }
        return false;
    }

    public Principal getPrimaryPrincipal(Subject subject)
    {
        for (User user : subject.getPrincipals(User.class))
        {
            return user;
        }
        return null;
    }

    /** The user's entry [password, roles...] when the password matches (or, for a certificate, is null), else null. */
    List<String> authenticate(String name, char[] password)
    {
        List<String> user = name == null ? null : m_users.get(name);
        return user != null && (password == null || user.get(0).equals(new String(password))) ? user : null;
    }

    /** The JAAS login module: asks the container's callback handler and checks the answer with the provider. */
    public static class Login implements LoginModule
    {
        private Subject m_subject;
        private CallbackHandler m_handler;
        private HostSecurity m_provider;
        private boolean m_certificate;
        private String m_name;
        private List<String> m_user;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
        {
            m_subject = subject;
            m_handler = handler;
            m_provider = (HostSecurity)options.get("provider");
            m_certificate = Boolean.TRUE.equals(options.get("certificate"));
        }

        public boolean login() throws LoginException
        {
            NameCallback name = new NameCallback("name");
            PasswordCallback password = new PasswordCallback("password", false);
            X509CertificateCallback certificate = new X509CertificateCallback();
            try
            {
                m_handler.handle(m_certificate ? new Callback[] { certificate } : new Callback[] { name, password });
            }
            catch (Exception e)
            {
                throw new LoginException(e.toString());
            }
            if (m_certificate)
            {
                X509Certificate cert = certificate.getX509Certificate();
                m_name = cert == null ? null : commonName(cert);
                m_user = m_provider.authenticate(m_name, null);
            }
            else
            {
                m_name = name.getName();
                m_user = m_provider.authenticate(m_name, password.getPassword() == null ? new char[0] : password.getPassword());
            }
            if (m_user == null)
            {
                throw new FailedLoginException(String.valueOf(m_name));
            }
            return true;
        }

        public boolean commit()
        {
            m_subject.getPrincipals().add(new User(m_name));
            for (String role : m_user.subList(1, m_user.size()))
            {
                m_subject.getPrincipals().add(new Role(role));
            }
            return true;
        }

        public boolean abort()
        {
            m_user = null;
            return true;
        }

        public boolean logout()
        {
            m_subject.getPrincipals().removeAll(m_subject.getPrincipals(User.class));
            m_subject.getPrincipals().removeAll(m_subject.getPrincipals(Role.class));
            return true;
        }

        private static String commonName(X509Certificate cert) throws LoginException
        {
            try
            {
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
                {
                    if (rdn.getType().equalsIgnoreCase("CN"))
                    {
                        return rdn.getValue().toString();
                    }
                }
            }
            catch (InvalidNameException e)
            {
                throw new LoginException(e.toString());
            }
            return null;
        }
    }

    /** A named principal: equal to the principals of its class with the same name. */
    abstract static class Named implements Principal, Serializable
    {
        private final String m_name;

        Named(String name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }

        public boolean equals(Object o)
        {
            return o != null && o.getClass() == getClass() && ((Named)o).m_name.equals(m_name);
        }

        public int hashCode()
        {
            return m_name.hashCode();
        }

        public String toString()
        {
            return m_name;
        }
    }

    /** A user (the primary principal). */
    public static class User extends Named
    {
        public User(String name)
        {
            super(name);
        }
    }

    /** A role the user holds. */
    public static class Role extends Named
    {
        public Role(String name)
        {
            super(name);
        }
    }
}
