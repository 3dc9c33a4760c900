// Stand-in for HP's server session manager service: an in-memory session store with an idle sweep.
package host;

import com.hp.mw.as.session.SessionEvent;
import com.hp.mw.as.session.SessionEventListener;
import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionManagerConnection;
import com.hp.mw.as.session.SessionOwner;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostSessionManager implements SessionManager
{
    private static final long DEFAULT_MAX_IDLE = 30 * 60 * 1000L;

    private final Map<String, Info> m_sessions = new ConcurrentHashMap<String, Info>();
    private final SecureRandom m_random = new SecureRandom();

    public SessionManagerConnection getConnection(SessionOwner owner)
    {
        return new Connection(owner);
    }

    /** Removes the sessions idle for longer than their maximum idle time, then tells their owners (no lock held). */
    public void sweep()
    {
        long now = System.currentTimeMillis();
        for (Info info : m_sessions.values())
        {
            if (now > info.getIdleTimeout() && m_sessions.remove(info.getId(), info)
                && info.m_owner instanceof SessionEventListener)
            {
                ((SessionEventListener)info.m_owner).sessionIdleExpired(new SessionEvent(info));
            }
        }
    }

    private String newId()
    {
        byte[] bytes = new byte[16];
        m_random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes)
        {
            id.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return id.toString();
    }

    private class Connection implements SessionManagerConnection
    {
        private final SessionOwner m_owner;

        Connection(SessionOwner owner)
        {
            m_owner = owner;
        }

        public String createSessionId()
        {
            return newId();
        }

        public SessionInfo createSessionInfo(String id, Object sessionObject)
        {
            return new Info(id, m_owner, sessionObject);
        }

        public SessionInfo createSessionInfo(Object sessionObject)
        {
            return new Info(newId(), m_owner, sessionObject);
        }

        public SessionInfo getSession(String id)
        {
            Info info = id == null ? null : m_sessions.get(id);
            if (info == null || System.currentTimeMillis() > info.getIdleTimeout())
            {
                return null;
            }
            info.touch();
            return info;
        }

        public void addSession(SessionInfo info)
        {
            ((Info)info).touch();
            m_sessions.put(info.getId(), (Info)info);
        }

        public void updateSession(SessionInfo info, Object sessionObject)
        {
            info.setSessionObject(sessionObject);
            ((Info)info).touch();
        }

        public void invalidateSession(SessionInfo info)
        {
            if (info != null && m_sessions.remove(info.getId(), info) && m_owner instanceof SessionEventListener)
            {
                ((SessionEventListener)m_owner).sessionInvalidated(new SessionEvent(info));
            }
        }
    }

    private static class Info implements SessionInfo
    {
        private final String m_id;
        private final SessionOwner m_owner;
        private volatile Object m_object;
        private volatile long m_lastAccess = System.currentTimeMillis();
        private volatile long m_maxIdle = DEFAULT_MAX_IDLE;

        Info(String id, SessionOwner owner, Object object)
        {
            m_id = id;
            m_owner = owner;
            m_object = object;
        }

        void touch()
        {
            m_lastAccess = System.currentTimeMillis();
        }

        public String getId()
        {
            return m_id;
        }

        public Object getSessionObject()
        {
            return m_object;
        }

        public void setSessionObject(Object object)
        {
            m_object = object;
        }

        public long getLastAccessTime()
        {
            return m_lastAccess;
        }

        public long getMaxIdleTime()
        {
            return m_maxIdle;
        }

        public void setMaxIdleTime(long maxIdle)
        {
            m_maxIdle = maxIdle;
        }

        public long getIdleTimeout()
        {
            return m_maxIdle <= 0 ? Long.MAX_VALUE : m_lastAccess + m_maxIdle;
        }

        public long getLifeTimeout()
        {
            return Long.MAX_VALUE;
        }
    }
}
