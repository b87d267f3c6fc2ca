/*
 * Registers JCR observation listeners on a repository reached over Jackrabbit RMI, and keeps one
 * session open so they keep receiving events. Setters supply the connection, the path and the
 * listeners. start logs in and registers every listener for node add/remove and property
 * add/change/remove events under pathName. destroy logs out the session that holds those
 * registrations. start throws IllegalStateException only when no session was obtained. Errors
 * after login are only logged.
 */
package com.mellario.jcr;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventListener;
import javax.jcr.observation.ObservationManager;

import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrMonitor {
    private static final Logger logger = LoggerFactory.getLogger(JcrMonitor.class);

    private String uri;
    private String workspaceName;
    private String user;
    private String passwd;
    private String pathName;
    /**
     * Passed as the isDeep flag. True also reports events below pathName, not just events on items
     * whose parent is exactly that node.
     */
    private boolean             isDeep;
    /**
     * Non-null only between a successful login in start and a call to destroy.
     */
    private Session             session;
    /**
     * Starts empty and never null, so start with no listeners still logs in and registers nothing.
     */
    private List<EventListener> eventListeners = new ArrayList<EventListener> ();

    public boolean isDeep() {
        return isDeep;
    }
    public void setDeep(boolean isDeep) {
        this.isDeep = isDeep;
    }
    
    public String getPath() {
        return pathName;
    }

    public void setPath(String path) {
        this.pathName = path.trim();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri.trim();
    }

    public String getWorkspace() {
        return workspaceName;
    }

    public void setWorkspace(String workspace) {
        this.workspaceName = workspace.trim();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user.trim();
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd.trim();
    }
    
    /**
     * Appends instead of replacing. Two calls register both lists, and a listener given twice is
     * registered twice. A null list throws NullPointerException.
     */
    public void             setEventListeners (List<EventListener> eventListeners) {
        this.eventListeners.addAll (eventListeners);
    }

    public void             start () {
        Repository repository = null;
        ClientRepositoryFactory factory = new ClientRepositoryFactory();

        try {
            repository = factory.getRepository(uri);

            this.session = repository.login(new SimpleCredentials(user, passwd.toCharArray()), workspaceName);
            ObservationManager observationManager = session.getWorkspace().getObservationManager();
            
            for (EventListener lis : eventListeners) {
                // The two null arguments apply no filter by node identifier or node type, so only
                // the event mask, the path and the depth narrow delivery.
                observationManager.addEventListener (
                    lis, 
                    Event.NODE_ADDED | Event.NODE_REMOVED | 
                    Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED,         // node and property events
                    pathName,               // change path
                    isDeep,                 // isDeep
                    null, null, 
                    true                    // noLocal: ignore changes made by this session
                );
            }
        } catch (MalformedURLException e) {
            logger.error("start:", e);
        } catch (NotBoundException e) {
            logger.error("start:", e);
        } catch (RemoteException e) {
            logger.error("start:", e);
        } catch (LoginException e) {
            logger.error("start:", e);
        } catch (NoSuchWorkspaceException e) {
            logger.error("start:", e);
        } catch (RepositoryException e) {
            logger.error("start:", e);
        }
        // If login succeeded but a registration failed, session is set and no exception is thrown.
        // For example, with three listeners and a RepositoryException on the second, only the
        // first is registered and the failure is only logged.
        if (null == session) {
            throw new IllegalStateException("start: can't log in to " + uri);
        }
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    public void             destroy () {
        if (null != session) {
            session.logout  ();
            session = null;
        }
    }
}
