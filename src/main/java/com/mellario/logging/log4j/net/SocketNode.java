/*
 * Serves one accepted socket. It reads serialized LoggingEvents in a loop through an
 * ObjectInputStream restricted by a class filter and picks each event's repository from its
 * application property. The event goes to the remote logger's appenders unless the repository
 * threshold or the logger's effective level rejects it. The loop ends only through an exception:
 * end of stream and socket errors are logged at info, anything else at error. The stream or socket
 * is closed in every case.
 */
package com.mellario.logging.log4j.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

/**
Reads <code>LoggingEvent</code> objects sent by a client's
<code>SocketAppender</code> and logs them through the Hierarchy
configured for the client's application (the <code>application</code>
property of the event), or through the default repository when
there is none for it.
*/
public class SocketNode implements Runnable {
  private static final Logger logger = Logger.getLogger(SocketNode.class);

  static final String APPLICATION_KEY = "application";

  // the classes a SocketAppender's LoggingEvent stream holds; no other class is read
  static final ObjectInputFilter EVENT_CLASSES = ObjectInputFilter.Config.createFilter(
      "org.apache.log4j.spi.LoggingEvent;org.apache.log4j.spi.LocationInfo;org.apache.log4j.spi.ThrowableInformation;"
      + "org.apache.log4j.Level;java.lang.*;java.util.*;!*");

  private Socket socket;
  /**
   * The map is shared and read once per event. Hashtable synchronizes each get.
   */
  private Hashtable<String, Hierarchy> hierarchyMap;

  public SocketNode(Socket socket, Hashtable<String, Hierarchy> hierarchyMap) {
    this.socket = socket;
    this.hierarchyMap = hierarchyMap;
  }

  public void run() {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(socket.getInputStream());
      // The filter is set before the first readObject. A class outside the list fails with
      // InvalidClassException, which ends the loop through the generic catch.
      ois.setObjectInputFilter(EVENT_CLASSES);
      while(true) {
	LoggingEvent event = (LoggingEvent) ois.readObject();
	LoggerRepository repository = getRepository(event);
	// The repository-wide threshold is checked first. A repository disabled below WARN, for
	// example, drops INFO events here.
	if(repository.isDisabled(event.getLevel().toInt())) {
	  continue;
	}
	Logger remoteLogger = repository.getLogger(event.getLoggerName());
	// Compares against the logger's effective level, which may be inherited from an ancestor in
	// that repository.
	if(event.getLevel().isGreaterOrEqual(remoteLogger.getEffectiveLevel())) {
	  remoteLogger.callAppenders(event);
	}
      }
    } catch(EOFException e) {
      logger.info("Client at " + socket.getInetAddress() + " closed the connection.");
    } catch(SocketException e) {
      logger.info("Connection to " + socket.getInetAddress() + " closed: " + e.getMessage());
    } catch(Exception e) {
      logger.error("run:", e);
    } finally {
      try {
	if(ois != null) {
	  // Closing the stream also closes the socket's input stream and with it the socket, so one
	  // close suffices.
	  ois.close();
	} else {
	  socket.close();
	}
      } catch(IOException e) {
	logger.error("run:", e);
      }
    }
  }

  LoggerRepository getRepository(LoggingEvent event) {
    String application = event.getProperty(APPLICATION_KEY);
    // With no application property, or an application missing from the map, the event goes to the
    // default repository.
    if(application != null) {
      Hierarchy h = hierarchyMap.get(application);
      if(h != null) {
	return h;
      }
    }
    return LogManager.getLoggerRepository();
  }
}
