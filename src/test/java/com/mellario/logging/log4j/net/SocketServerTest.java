/*
 * Runs SocketServer in a separate JVM with this test's class path, writing all its output to file
 * out. It points log.client.path at a folder of per-application .lcf files and sends events with
 * log4j SocketAppender clients. await() polls a file until the text appears. The tests cover
 * routing by application, the usage exit, construction without a folder and rejection of objects
 * that are not logging events.
 */
package com.mellario.logging.log4j.net;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.file.*;
import org.apache.log4j.*;
import org.apache.log4j.net.SocketAppender;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SocketServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Process run(File dir, String... args) throws Exception {
        // The port, if given, follows the class name as the program argument.
        String[] cmd = {System.getProperty("java.home") + "/bin/java", "-Dlog.client.path=" + dir + "/lcf",
            "-cp", System.getProperty("java.class.path"), SocketServer.class.getName()};
        String[] all = java.util.Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        // Stderr is merged into out, so await() sees all messages.
        return new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
    }

    static int freePort() throws Exception {
        // The port is released on close, before the server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String await(File f, String text) throws Exception {
        // Polls up to 200 times, 50 ms apart (about ten seconds), and returns the whole file as
        // read at that moment.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            if (f.exists() && new String(Files.readAllBytes(f.toPath())).contains(text))
                return new String(Files.readAllBytes(f.toPath()));
        fail(text + " not in " + f);
        return null;
    }

    static void send(int port, String app) {
        // The application name travels with each event and selects the server's config.
        SocketAppender a = new SocketAppender(InetAddress.getLoopbackAddress(), port);
        a.setApplication(app);
        Logger l = Logger.getLogger("client." + app);
        // Keeps the message out of the test's own root logger.
        l.setAdditivity(false);
        l.addAppender(a);
        l.info("hello from " + app);
        a.close();
    }

    @Test
    public void eachApplicationLogsThroughItsOwnFile() throws Exception {
        File dir = tmp.getRoot();
        tmp.newFolder("lcf");
        File app1Log = new File(dir, "app1.log");
        // Only app1 has a config file, which sends its events to app1.log.
        Files.write(new File(dir, "lcf/app1.lcf").toPath(), ("log4j.rootLogger=INFO,F\n"
            + "log4j.appender.F=org.apache.log4j.FileAppender\nlog4j.appender.F.File=" + app1Log
            + "\nlog4j.appender.F.layout=org.apache.log4j.PatternLayout\n").getBytes());
        int port = freePort();
        Process p = run(dir, "" + port);
        try {
            await(new File(dir, "out"), "Waiting to accept");
            send(port, "app1");
            send(port, "app2");
            // app2's message appears in out while app1's does not, and app1.log holds app1's
            // message but not app2's.
            assertFalse(await(new File(dir, "out"), "hello from app2").contains("hello from app1"));
            assertFalse(await(app1Log, "hello from app1").contains("app2"));
        } finally {
            // Killing the process and waiting releases the port and the files.
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    public void withoutPortPrintsUsageAndExits() throws Exception {
        File dir = tmp.getRoot();
        Process p = run(dir);
        // Without a port, the process exits with status 1.
        assertEquals(1, p.waitFor());
        await(new File(dir, "out"), "Usage: java " + SocketServer.class.getName());
    }

    @Test
    public void startsWithoutClientDirectory() {
        new SocketServer(null);
    }

    @Test
    public void readsOnlyLoggingEventClasses() throws Exception {
        File dir = tmp.getRoot();
        int port = freePort();
        Process p = run(dir, "" + port);
        try {
            await(new File(dir, "out"), "Waiting to accept");
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // A serialized File is not a logging event, so the server must print REJECTED.
                new java.io.ObjectOutputStream(s.getOutputStream()).writeObject(new File("x"));
                await(new File(dir, "out"), "REJECTED");
            }
        } finally {
            p.destroyForcibly().waitFor();
        }
    }
}
