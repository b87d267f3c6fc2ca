/*
 * Keeps byte content in a JCR repository reached over RMI, with each item held as a child node
 * under a base path that is named by its key, and the bytes stored in a "content" property. The
 * setters set the URI, workspace, credentials and base path. start must run after them, because it
 * logs in and caches the root node that contains, fetch, store and getKeys all resolve against;
 * destroy logs out. Repository failures are logged and turned into false, null or an empty list
 * rather than thrown.
 */
package com.mellario.content.store;

import com.mellario.content.ContentStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemExistsException;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.version.VersionException;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrContentStore implements ContentStore {
	private static final Logger logger = LoggerFactory
			.getLogger(JcrContentStore.class);

	private String uri;

	private String workspaceName;

	private String user;

	private String passwd;

	private String pathName;

	private Session session;

	private Node rootNode;

	public String getPath() {
		return pathName;
	}

	/**
	 * The path is forced to end in "/" so that pathName + key forms a child path relative to the
	 * root node: "docs" becomes "docs/", and key "ab" then resolves to "docs/ab".
	 */
	public void setPath(final String path) {
		pathName = path.trim();
		if (!pathName.endsWith("/")) {
			pathName += "/";
		}
	}

	public String getUri() {
		return uri;
	}

	public void setUri(final String uri) {
		this.uri = uri.trim();
	}

	public String getWorkspace() {
		return workspaceName;
	}

	public void setWorkspace(final String workspaceName) {
		this.workspaceName = workspaceName.trim();
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user.trim();
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(final String passwd) {
		this.passwd = passwd.trim();
	}

	/**
	 * Any failure while looking up the repository or logging in is only logged here; the
	 * null-session check at the end turns it into an IllegalStateException, so a store without a
	 * session never starts silently.
	 */
	public void start() {
		Repository repository = null;

		final ClientRepositoryFactory factory = new ClientRepositoryFactory();
		try {
			repository = factory.getRepository(uri);

			session = repository.login(new SimpleCredentials(user, passwd
					.toCharArray()), workspaceName);
			rootNode = session.getRootNode();
		} catch (final MalformedURLException e) {
			JcrContentStore.logger.error("start:", e);
		} catch (final NotBoundException e) {
			JcrContentStore.logger.error("start:", e);
		} catch (final RemoteException e) {
			JcrContentStore.logger.error("start:", e);
		} catch (final LoginException e) {
			JcrContentStore.logger.error("start:", e);
		} catch (final NoSuchWorkspaceException e) {
			JcrContentStore.logger.error("start:", e);
		} catch (final RepositoryException e) {
			JcrContentStore.logger.error("start:", e);
		}
		if (null == session) {
			throw new IllegalStateException("start: can't log in to " + uri);
		}
	}

	/**
	 * Clearing the field makes a second call a no-op; rootNode is left as it is.
	 */
	public void destroy() {
		if (null != session) {
			session.logout();
			session = null;
		}
	}

	/**
	 * Returns false both when the key is absent and when the repository call fails, so a false
	 * result does not prove the key is missing.
	 */
	public boolean contains(final String key) {
		try {
			return rootNode.hasNode(pathName + key);
		} catch (final PathNotFoundException e) {
			JcrContentStore.logger.error("contains:", e);
		} catch (final RepositoryException e) {
			JcrContentStore.logger.error("contains:", e);
		} catch (final IllegalStateException e) {
			JcrContentStore.logger.error("contains:", e);
		}
		return false;
	}

	public byte[] fetch(final String key) {
		try {
			final Node node = rootNode.getNode(pathName + key);
			// The whole binary value is read into memory. A missing node or "content" property
			// raises PathNotFoundException, which leads to the null return below, as does any read
			// failure.
			return IOUtils.toByteArray(node.getProperty("content").getValue().getStream());
		} catch (final PathNotFoundException e) {
			JcrContentStore.logger.error("fetch:", e);
		} catch (final RepositoryException e) {
			JcrContentStore.logger.error("fetch:", e);
		} catch (final IllegalStateException e) {
			JcrContentStore.logger.error("fetch:", e);
		} catch (final IOException e) {
			JcrContentStore.logger.error("fetch:", e);
		} 
		return null;
	}

	public boolean remove(final String key) {

		return false;
	}

	/**
	 * The key is derived from the bytes by ContentStoreUtils.content2key. If a node with that key
	 * already exists, the key is returned without rewriting or comparing the stored bytes, so
	 * equal keys are taken to mean equal content. Returns null when the repository rejects the
	 * write.
	 */
	public String store(final byte[] content) {
		String key = ContentStoreUtils.content2key(content);
		try {
			String path = pathName + key;
			if (rootNode.hasNode(path)) {
				return key;
			}

			final Node node = rootNode.addNode(pathName + key);
			node.setProperty("content", new ByteArrayInputStream(content));
			// Saving from the root persists the newly added node and its property; without it the
			// change stays pending in this session only.
			rootNode.save();
			return key;
		} catch (final ItemExistsException e) {
			JcrContentStore.logger.error("store:", e);
		} catch (final PathNotFoundException e) {
			JcrContentStore.logger.error("store:", e);
		} catch (final VersionException e) {
			JcrContentStore.logger.error("store:", e);
		} catch (final ConstraintViolationException e) {
			JcrContentStore.logger.error("store:", e);
		} catch (final LockException e) {
			JcrContentStore.logger.error("store:", e);
		} catch (final RepositoryException e) {
			JcrContentStore.logger.error("store:", e);
		}

		return null;
	}

	public List<String> getKeys() {
		final List<String> ret = new ArrayList<String>();
		try {
			// Drops the trailing slash that setPath appended so that the folder node itself is
			// addressed, for example "docs/" becomes "docs"; this needs setPath to have been
			// called first.
			final String parentName = pathName.substring(0, pathName
					.length() - 1);
			final Node parent = rootNode.getNode(parentName);
			final NodeIterator itr = parent.getNodes();
			while (itr.hasNext()) {
				// The child node names are the keys that store created, so they can be passed
				// straight to fetch or contains.
				ret.add(itr.nextNode().getName());
			}
		} catch (final RepositoryException e) {
			JcrContentStore.logger.error("store:", e);
		}

		return ret;
	}
}
