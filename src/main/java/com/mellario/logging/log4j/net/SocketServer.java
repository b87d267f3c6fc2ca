package com.mellario.logging.log4j.net;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.RootLogger;

/**
Listens for clients events coming over the network and logs
them according to the local policy. Supports multiple clients.
<p> 
Behavior of SocketServer can be controlled by setting the 
configuration file <code>socketserver.lcf</code> and by
providing configuration files for respective clients.
*/
public class SocketServer {
  static String CLIENT_DIR_NAME =  "log.client.path";

  static Logger cat = Logger.getLogger(SocketServer.class);

  /**
   * Set by init, which main must call before opening the socket.
   */
  static int port;
  
  static SocketServer server;

  /**
     Wrong usage handler.
  */
  static
  void usage(String msg) {
    System.err.println(msg);
    System.err.println("Usage: java " + SocketServer.class.getName() +  
		       " [port] ");
    System.exit(1);
  }

  public static void main(String argv[]) {
    
    // Only the first argument is read; any others are ignored. usage exits the JVM.
    if(argv.length >= 1) {
      init(argv[0]);
    } else {
      usage("Wrong number of arguments.");
    }

    try {
      cat.info("Listening on port " + port);
      ServerSocket serverSocket = new ServerSocket(port);

      while(true) {
	cat.info("Waiting to accept a new client.");
	Socket socket = serverSocket.accept();
	InetAddress inetAddress = socket.getInetAddress();
	cat.info("Connected to client at " + inetAddress);
      
	cat.info("Starting new socket node.");
	// Each client gets its own thread, and all threads share the one map of per-application
	// hierarchies.
	new Thread(new SocketNode(socket, server.hierarchyMap)).start();
      }
    } catch(Exception e) {
      e.printStackTrace(); 
    }
  }

  static
  void init(String srvPort) {
    try {
      port = Integer.parseInt(srvPort);
    } catch(java.lang.NumberFormatException e) {
      e.printStackTrace();
      usage("Could not interpret port number ["+srvPort+"].");
    }

    PropertyConfigurator.configure(SocketServer.class.getResource("socketserver.lcf"));
    
    // If log.client.path is unset or is not a directory, the map stays empty.
    server = new SocketServer(System.getProperty(CLIENT_DIR_NAME));
    

  }

  private Hashtable<String, Hierarchy> hierarchyMap;
  private String dir;

  
  public SocketServer(String configDir) {
    this.dir = configDir;

    // The initial capacity of 11 is only a sizing hint.
    hierarchyMap = new Hashtable<String, Hierarchy>(11);

    configureHierarchy();
    
  }

  /**
    Fills the hashtable with a Hierarchy per client configuration file,
    keyed by the application name (file name up to the first dot).
   */
  void configureHierarchy() {
    if(dir == null) {
      return;
    }
    File configFile = new File(dir);

    if(!configFile.exists() || !configFile.isDirectory()) {
      return;
    }

    String[] clients = configFile.list();

    for(int i = 0; i < clients.length; i++) {
      File client = new File(dir + File.separator + clients[i]);
      // skip directories
      if(client.isFile()){		
	// A client hierarchy's root logs at DEBUG unless its file sets another level.
	Hierarchy h = new Hierarchy(new RootLogger(Level.DEBUG));
	// The key is the text before the first dot, so "app.lcf" and "app.old.lcf" both map to "app".
	// The later file replaces the earlier one, and File.list gives no fixed order.
	String application = clients[i].split("\\.", 2)[0];
	cat.info("Locating configuration file for " + application);
	hierarchyMap.put(application, h);
	new PropertyConfigurator().doConfigure(client.getAbsolutePath(), h);
      }
    }

  }
}
