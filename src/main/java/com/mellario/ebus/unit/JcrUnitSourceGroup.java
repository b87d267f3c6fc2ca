/*
 * Watches a folder in a JCR repository reached through the Jackrabbit RMI client and publishes its
 * config files on the event bus. start logs in, registers a listener for node and property changes
 * anywhere under the path, then scans once. Every later change rescans the whole folder via
 * onContentChanged, which fires one "com.mellario.event.unit" event keyed by uri and workspace,
 * carrying an iterator of DefaultUnitSource objects. start, the listener and destroy share the
 * session field, and the event bus must be set before start.
 */
package com.mellario.ebus.unit;

import com.mellario.bean.kv.annotation.KeyValueAttribute;
import com.mellario.ebus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Item;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;
import javax.jcr.observation.ObservationManager;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrUnitSourceGroup {

	private static final Logger logger = LoggerFactory
			.getLogger(JcrUnitSourceGroup.class);

	private EventBus eventBus;
	@KeyValueAttribute(key = "uri")
	private String uri;
	@KeyValueAttribute(key = "workspace")
	private String workspaceName;
	@KeyValueAttribute(key = "user")
	private String user;
	@KeyValueAttribute(key = "passwd")
	private String passwd;
	@KeyValueAttribute(key = "path")
	private String pathName;

	private Session session;

	/**
	 * Any notification triggers a full rescan; exceptions are logged rather than thrown back into
	 * event delivery.
	 */
	private class InnerListener implements EventListener {

		@Override
		public void onEvent(EventIterator events) {
			try {
				onContentChanged();
			} catch (Exception e) {
				logger.error("InnerListener.onEvent:", e);
			}

		}

	}

	/**
	 * Single-pass iterator shared by every subscriber of one event: once consumed it stays
	 * exhausted, next past the end throws IndexOutOfBoundsException, and remove does nothing.
	 */
	private static class InnerIterator implements Iterator<UnitSource> {

		private List<UnitSource> sources = new ArrayList<UnitSource>();
		private int idx = 0;

		public void addSource(UnitSource source) {
			this.sources.add(source);
		}

		@Override
		public boolean hasNext() {
			return idx < sources.size();
		}

		@Override
		public UnitSource next() {
			return sources.get(idx++);
		}

		@Override
		public void remove() {
		}

	}

	public String getPath() {
		return pathName;
	}

	/**
	 * Like the other setters here, trims its value, so a null argument throws
	 * NullPointerException.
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

	public void setWorkspace(String workspaceName) {
		this.workspaceName = workspaceName.trim();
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

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void start() {
		Repository repository = null;
		ClientRepositoryFactory factory = new ClientRepositoryFactory();
		try {
			repository = factory.getRepository(uri);
			session = repository.login(new SimpleCredentials(user,
					passwd.toCharArray()), workspaceName);
			ObservationManager observationManager = session.getWorkspace()
					.getObservationManager();
			// Listens deeply under pathName with no uuid or node-type filter; noLocal true drops
			// changes made by this session.
			observationManager.addEventListener(new InnerListener(), Event.NODE_ADDED
					| Event.NODE_REMOVED | Event.PROPERTY_ADDED
					| Event.PROPERTY_REMOVED | Event.PROPERTY_CHANGED, pathName, true, null, null, true);
			onContentChanged();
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
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed connection or login leaves session null and raises IllegalStateException. If a
		// later step failed, the error was already reported and start returns normally.
		if (null == session) {
			throw new IllegalStateException("start: can't log in to " + uri);
		}

	}

	public void destroy() {
		if (null != session) {
			session.logout();
			session = null;
		}
	}

	private void onContentChanged() throws PathNotFoundException,
			RepositoryException, IOException {

		// A missing path throws PathNotFoundException; a property at the path is not a Node, so
		// nothing is fired.
		Item item = session.getItem(pathName);
		InnerIterator innerItr = new InnerIterator();

		if (item instanceof Node) {
			Node root = (Node) item;
			NodeIterator itr = root.getNodes();
			while (itr.hasNext()) {
				Node cn = itr.nextNode();
				String name = cn.getName();
				// Case-sensitive: "a.cfg" is kept, while "a.CFG" and "a.txt" are skipped.
				if (!name.endsWith(".cfg") && !name.endsWith(".bsh")
						&& !name.endsWith(".xml")) {
					continue;
				}

				// Kept nodes need jcr:content/jcr:data and jcr:lastModified; otherwise getProperty
				// throws and the scan ends without firing.
				Property data = cn.getProperty("jcr:content/jcr:data");
				Property lastModified = cn
						.getProperty("jcr:content/jcr:lastModified");
				InputStream is = data.getStream();
				byte[] bytes;
				try {
					bytes = IOUtils.toByteArray(is);
				} finally {
					IOUtils.closeQuietly(is);
				}

				DefaultUnitSource source = new DefaultUnitSource();
				source.setName(cn.getName());
				source.setContent(bytes);
				source.setLastModified(lastModified.getDate().getTimeInMillis());

				innerItr.addSource(source);
			}

			// Fired even when nothing matched, with an empty iterator.
			eventBus.fireEvent("com.mellario.event.unit", uri + "/"
					+ workspaceName, innerItr);
		}
	}

}
