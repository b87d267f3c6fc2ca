/*
 * Reads a file stored in a JCR repository, reached over Jackrabbit RMI, and returns its bytes as
 * an in-memory stream. The setters hold the connection settings and the node path. Each
 * buildInputStream call opens its own session, reads jcr:content/jcr:data of the node at the path,
 * and logs out before returning. The result is null when the item is not a node or when any
 * checked repository, RMI or IO error is logged.
 */
package com.mellario.jcr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.jcr.Item;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrInputStreamBuilder {
    private static final Logger logger = LoggerFactory.getLogger(JcrInputStreamBuilder.class);

    private String uri;
    private String workspaceName;
    private String user;
    private String passwd;
    private String pathName;

    public String getPath() {
        return pathName;
    }

    /**
     * Every setter trims its value, so a null argument throws NullPointerException here and not
     * later.
     */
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
     * Package-private. Each call repeats the full connect, login and logout. Example: a path that
     * names a property and not a node skips the read and returns null, with nothing logged.
     */
    InputStream buildInputStream() {
        Repository repository = null;
        ClientRepositoryFactory factory = new ClientRepositoryFactory();
        Session session = null;
        InputStream ret = null;

        try {
            repository = factory.getRepository(uri);

            // passwd must be set first, because toCharArray on null throws an uncaught
            // NullPointerException. Under the JCR login contract, a null workspaceName selects the
            // default workspace.
            session = repository.login(new SimpleCredentials(user, passwd.toCharArray()), workspaceName);

            // Takes an absolute path. A missing item throws PathNotFoundException, which is a
            // RepositoryException and ends up in the catch below.
            Item item = session.getItem(pathName);

            if (item instanceof Node) {
                Node node = (Node) item;
                // A relative path through the child node jcr:content, which is the standard
                // nt:file layout where the binary sits in jcr:data.
                Property data = node.getProperty("jcr:content/jcr:data");
                InputStream is = data.getStream();
                byte[] bytes;
                try {
                    // The whole binary is copied while the session is still open. The returned
                    // stream therefore does not depend on the session or the connection that the
                    // finally block closes.
                    bytes = IOUtils.toByteArray(is);
                } finally {
                    IOUtils.closeQuietly(is);
                }
                ret = new ByteArrayInputStream(bytes);
            }
        } catch (MalformedURLException e) {
            logger.error("buildInputStream:", e);
        } catch (NotBoundException e) {
            logger.error("buildInputStream:", e);
        } catch (RemoteException e) {
            logger.error("buildInputStream:", e);
        } catch (LoginException e) {
            logger.error("buildInputStream:", e);
        } catch (NoSuchWorkspaceException e) {
            logger.error("buildInputStream:", e);
        } catch (RepositoryException e) {
            logger.error("buildInputStream:", e);
        } catch (IOException e) {
            logger.error("buildInputStream:", e);
        } finally {
            // session is still null when getRepository or login failed, so there is nothing to log
            // out.
            if (null != session) {
                session.logout();
            }
        }

        return ret;
    }
}
