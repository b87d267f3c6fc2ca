/*
 * Loads each child node under a configured JCR item into a new in-memory
 * DefaultPath2ContentTransformer and then publishes it as a whole, so transform answers from that
 * snapshot without touching the repository. Subclasses choose the MutableContent type through
 * createContent. load opens its own session on each call and logs out at the end. transform
 * returns null until a load succeeds, and a load that fails keeps the previous snapshot.
 */
package com.mellario.content.transformer;

import com.mellario.content.MutableContent;
import com.mellario.content.Path2ContentTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicReference;

import javax.jcr.Item;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JCRPath2ContentTransformer implements
		Path2ContentTransformer {
	private static final Logger logger = LoggerFactory
			.getLogger(JCRPath2ContentTransformer.class);

	/**
	 * Holds the current snapshot. load fills a fresh map and swaps it in as one reference, so
	 * readers keep using the old map until then and never see a partly filled one.
	 */
	private AtomicReference<Path2ContentTransformer> proxy = new AtomicReference<Path2ContentTransformer>();

	private String uri;

	private String workspaceName;

	private String user;

	private String passwd;

	private String pathName;

	protected abstract MutableContent createContent();

	public String getPath() {
		return pathName;
	}

	public void setPath(final String path) {
		// Unlike the store's path, this one is not given a trailing slash, because it is passed to
		// session.getItem, which expects an absolute item path.
		pathName = path.trim();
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

	public void load() {
		final DefaultPath2ContentTransformer path2content = new DefaultPath2ContentTransformer();
		Repository repository = null;

		final ClientRepositoryFactory factory = new ClientRepositoryFactory();
		Session session = null;
		try {
			repository = factory.getRepository(uri);

			session = repository.login(new SimpleCredentials(user, passwd
					.toCharArray()), workspaceName);

			final Item item = session.getItem(pathName);
			// If the item is not a node, nothing is loaded, but the empty map is still published
			// below and replaces the previous contents.
			if (item instanceof Node) {

				final Node root = (Node) item;
				final NodeIterator itr = root.getNodes();

				path2content.clearContents();
				while (itr.hasNext()) {
					final Node cn = itr.nextNode();
					if (logger.isDebugEnabled()) {
						logger.debug("load: found content node: " + cn.getName());
					}

					// Each child is expected to have a jcr:content subnode that carries jcr:data
					// and jcr:lastModified. A child without them raises PathNotFoundException,
					// which aborts the whole load and leaves the old snapshot in place.
					final Property data = cn.getProperty("jcr:content/jcr:data");
					final Property lastModified = cn.getProperty("jcr:content/jcr:lastModified");

					final InputStream is = data.getStream();
					final byte[] bytes;
					try {
						// The stream is read fully into memory and closed even if the read throws.
						bytes = IOUtils.toByteArray(is);
					} finally {
						IOUtils.closeQuietly(is);
					}

					final MutableContent content = createContent();
					content.initData(bytes);
					// getDate yields a Calendar, which is converted to a Date here;
					// setLastModified stores its own copy.
					content.setLastModified(lastModified.getDate().getTime());
					content.setName(cn.getName());
					// The key is the bare child name, not the full path, so a node "/files/a.css"
					// is looked up later as "a.css".
					path2content.addContent(cn.getName(), content);
				}
			}
			proxy.set(path2content);
		} catch (final MalformedURLException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} catch (final NotBoundException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} catch (final RemoteException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} catch (final LoginException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} catch (final NoSuchWorkspaceException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} catch (final RepositoryException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} catch (final IOException e) {
			JCRPath2ContentTransformer.logger.error("load:", e);
		} finally {
			// Logging out in finally releases the session both on success and on each of the
			// failures caught above.
			if (null != session) {
				session.logout();
			}
		}
	}

	public Object transform(String from) {
		// The reference is read once, so the lookup runs against one consistent snapshot even
		// while load replaces it.
		final Path2ContentTransformer path2content = proxy.get();
		if (null != path2content) {
			return path2content.transform(from);
		}

		return null;
	}
}
