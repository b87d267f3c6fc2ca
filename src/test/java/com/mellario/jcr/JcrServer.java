/*
 * A JUnit rule that, before the tests, writes a reduced repository.xml into a temporary folder,
 * starts Jackrabbit there, binds its remote adapter in an RMI registry and logs in as admin. After
 * the tests, it logs out, shuts down, unexports both remote objects and deletes the folder. conf()
 * points a bean at this server, and put() writes files through the admin session.
 */
package com.mellario.jcr;

import static java.rmi.server.UnicastRemoteObject.unexportObject;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.rmi.*;
import java.rmi.registry.*;
import java.util.Map;
import javax.jcr.*;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.*;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.rmi.server.ServerAdapterFactory;
import org.junit.rules.ExternalResource;

/** Jackrabbit in a temporary folder (without Derby), served over RMI on a free loopback port */
public class JcrServer extends ExternalResource {
	File dir;
	RepositoryImpl repo;
	Registry reg;
	Remote remote;
	public String uri;
	public Session admin;

	protected void before() throws Exception {
		dir = Files.createTempDirectory("jcr").toFile();
		// Each Derby persistence manager, up to the next closing tag, becomes the file-based
		// bundle manager with nothing that stood between. The greedy second pattern cuts from the
		// first </Vers to the last </SearchIndex> and leaves </Versioning>.
		Files.writeString(new File(dir, "repository.xml").toPath(), IOUtils.toString(RepositoryImpl.class.getResourceAsStream("repository.xml"), "UTF-8")
				.replaceAll("(?s)pool.Derby.*?</", "bundle.BundleFsPersistenceManager\"></").replaceAll("(?s)</Vers.*</SearchIndex>", "</Versioning>"));
		repo = RepositoryImpl.create(RepositoryConfig.create(dir));
		ServerSocket[] s = {null};
		// Port 0 lets the registry choose its port; the socket factory captures the ServerSocket,
		// bound to loopback, so the real port can go into uri.
		reg = LocateRegistry.createRegistry(0, null, p -> s[0] = new ServerSocket(p, 9, InetAddress.getLoopbackAddress()));
		reg.bind("jcr", remote = new ServerAdapterFactory().getRemoteRepository(repo));
		uri = "rmi://localhost:" + s[0].getLocalPort() + "/jcr";
		admin = repo.login(new SimpleCredentials("admin", "admin".toCharArray()));
	}

	/** sets the connection and path by name, as Spring does */
	public <T> T conf(T bean, String path) throws Exception {
		BeanUtils.populate(bean, Map.of("uri", uri, "workspace", "default", "user", "admin", "passwd", "admin", "path", path));
		return bean;
	}

	/** adds or changes the nt:file dir/name */
	public void put(String dir, String name, String data) throws Exception {
		// Creates missing folders as nt:folder; save() makes the file visible to other sessions,
		// such as the RMI clients.
		JcrUtils.putFile(JcrUtils.getOrCreateByPath(dir, "nt:folder", admin), name, "text/plain", new ByteArrayInputStream(data.getBytes()));
		admin.save();
	}

	protected void after() {
		admin.logout();
		repo.shutdown();
		try {
			// Already unexported objects throw NoSuchObjectException, which is ignored so the
			// folder is still deleted.
			unexportObject(remote, true);
			unexportObject(reg, true);
		} catch (NoSuchObjectException e) {
		}
		FileUtils.deleteQuietly(dir);
	}
}
