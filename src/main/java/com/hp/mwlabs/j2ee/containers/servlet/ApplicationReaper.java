/*
 * Delays the final teardown of undeployed web applications until none of their requests are still
 * running. The constructor registers this object as a life-cycle listener, so each undeploy event
 * puts the application on a shared queue. Each call to run scans that queue under its lock and
 * moves apps whose current request count is zero into a local list. It then destroys those apps
 * outside the lock. destroyAllApplications destroys every queued app whatever its request count.
 * destroyApplication releases the servlet context, object pools, URL context and open jar and zip
 * files, and it ignores any failure while stopping or closing them.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleEvent;
import com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener;

import java.io.IOException;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

public class ApplicationReaper implements Runnable, WebApplicationLifeCycleListener {

    public final static String CLASS = ApplicationReaper.class.getName();

    /**
     * Message keys passed to the log channel: the start of a pass, each app destroyed (with its
     * context path), and the number still queued.
     */
    private static final String MESSAGE_BEGIN_REAPING = "beginReaping";
    private static final String MESSAGE_REAPING_APP = "reapingApp";
    private static final String MESSAGE_LEFT_TO_REAP = "leftToReap";

    private LogChannel m_channel;
    /**
     * Undeployed applications waiting for their request count to reach zero; the Vector itself is
     * the lock for every access here.
     */
    private Vector m_appsToReap;

    /**
     * Constructor for ApplicationReaper.
     * 
     * @param env
     */
    public ApplicationReaper(ServletContainerRuntimeEnvironment env) {

        // The channel may be null, so every log call below checks it first.
        m_channel = env.getContainerLogChannel();
        m_appsToReap = new Vector();

        // subscribe to events
        env.addLifeCycleListener(this);
    }

    // ------------------------------------------------------------------------
    // WebApplicationLifeCycleListener Implementation
    // ------------------------------------------------------------------------

    /**
     * @see com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener#deployed(WebApplicationLifeCycleEvent)
     */
    public void deployed(WebApplicationLifeCycleEvent e) {}

    /**
     * @see com.hp.mwlabs.j2ee.containers.servlet.event.WebApplicationLifeCycleListener#undeployed(WebApplicationLifeCycleEvent)
     */
    public void undeployed(WebApplicationLifeCycleEvent e) {
        WebApplicationBean webApp = e.getWebApplication();
        // Only queued here; the actual destruction waits for a later run that finds no requests in
        // flight.
        synchronized(m_appsToReap) {
            m_appsToReap.addElement(webApp);
        }
    }

    public void destroyAllApplications() {
        // Holds the queue lock for the whole loop, so undeploy events block until every queued app
        // has been destroyed.
        synchronized(m_appsToReap) {
            for (int i = 0, length = m_appsToReap.size(); i < length; i++) {
                WebApplicationBean app = (WebApplicationBean) m_appsToReap.get(i);
                destroyApplication(app);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Runnable Implementation
    // ------------------------------------------------------------------------

    /**
     * @see java.lang.Runnable#run()
     */
    public final void run() {

        if (m_channel != null) {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_BEGIN_REAPING);
        }

        Vector appsToDestroy = null;

        // for all the undeployed applications, see if they're
        // ready to be fully undeployed
        synchronized(m_appsToReap) {
            // The index advances only when an app is kept, because remove(i) shifts the next
            // element into slot i. Example: [A busy, B idle, C idle] gives i=0 keep A, i=1 take B,
            // C moves to 1 and is taken, then size 1 ends the loop.
            for (int i = 0; i < m_appsToReap.size();) {
                WebApplicationBean webApp = (WebApplicationBean) m_appsToReap.get(i);

                if (webApp.getCurrentRequestCount() == 0) {
                    // the application is ready for shutdown
                    if (appsToDestroy == null) {
                        // Allocated lazily, so a pass that finds nothing idle creates no list.
                        appsToDestroy = new Vector();
                    }
                    appsToDestroy.add(webApp);
                    m_appsToReap.remove(i);
                } else {
                    i++;
                }
            }
        }

        // Destruction runs after the lock is released, so slow teardown does not block undeploy
        // events from queuing more apps.
        if (appsToDestroy != null) {
            while (appsToDestroy.size() > 0) {
                // Draining from the front destroys apps in the order they were undeployed.
                WebApplicationBean webApp = (WebApplicationBean) appsToDestroy.remove(0);

                if (m_channel != null) {
                    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, MESSAGE_REAPING_APP, webApp
                        .getContextPath());
                }

                destroyApplication(webApp);
            }
        }

        if (m_channel != null) {
            // The size is read without the lock, so it may already include apps queued after the
            // scan.
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, MESSAGE_LEFT_TO_REAP, new Integer(
                m_appsToReap.size()));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void destroyApplication(WebApplicationBean webApp) {
        // destroy any objects in application
        webApp.destroyServletContext();

        // close object pools
        ObjectPool filterPool = webApp.getFilterPool();
        // Each pool is stopped on its own and stop failures are swallowed, so teardown always goes
        // on to the remaining resources.
        if (filterPool != null) {
            try {
                filterPool.stop();
            } catch (ObjectPoolException ope) {
                ;// ignore
            }
        }

        ObjectPool servletPool = webApp.getServletPool();
        if (servletPool != null) {
            try {
                servletPool.stop();
            } catch (ObjectPoolException ope) {
                ;// ignore
            }
        }

        // remove URLContext
        URLContextManager urlContextManager = webApp.getURLContextManager();
        // Detaches the application's URL context, which is looked up through the app itself.
        if (urlContextManager != null) {
            urlContextManager.removeURLContext(webApp);
        }

        // close class loaders
        WebApplicationClassLoader classLoader = webApp.getClassLoader();
        if (classLoader != null) {

            // Each library jar is closed separately, so one IOException does not leave the
            // remaining jars open.
            JarFile[] libraries = classLoader.getLibraries();
            if (libraries != null) {
                for (int i = 0; i < libraries.length; i++) {
                    try {
                        libraries[i].close();
                    } catch (IOException ioe) {
                        ;// ignore
                    }
                }
            }

            ZipFile archive = classLoader.getArchive();
            if (archive != null) {
                try {
                    archive.close();
                } catch (IOException ioe) {
                    ;// ignore
                }
            }

        }

        // This zip comes from the application bean rather than the class loader, so it is closed
        // independently of the archive above.
        ZipFile classes = webApp.getClasses();
        if (classes != null) {
            try {
                classes.close();
            } catch (IOException ioe) {
                ;// ignore
            }
        }
    }

}
