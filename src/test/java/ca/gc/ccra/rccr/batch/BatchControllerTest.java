/*
 * Tests run the controller as a separate java process, using the test classpath plus a stubs
 * directory, then read the broker's queues directly to check what it sent. Class setup starts one
 * non-persistent broker on a free port and writes the sample XML to a temporary file, and every
 * test shares that broker, URL and file. Each run stores the child's combined output and exit code
 * in fields that the assertions then read.
 */
package ca.gc.ccra.rccr.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the real BatchController in a child JVM against an embedded ActiveMQ broker.
 */
public class BatchControllerTest {
  /**
   * The non-ASCII characters make the exact-match assertions sensitive to charset changes between
   * the file written here and the child JVM, which is forced to ISO-8859-1.
   */
  private static final String XML = "<batch><job id=\"1\">caf\u00e9 \u20ac</job></batch>";

  private static BrokerService broker;
  private static String url;
  private static File xmlfile;

  @BeforeClass
  public static void startBroker() throws Exception {
    broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    // Port 0 asks the OS for any free port, so no fixed port can clash.
    url = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
    broker.start();
    xmlfile = File.createTempFile("batch", ".xml");
    xmlfile.deleteOnExit();
    // Files.writeString encodes as UTF-8.
    Files.writeString(xmlfile.toPath(), XML);
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    broker.stop();
  }

  private int exit;
  private String output;

  private void run(String server, String... args) throws Exception {
    List cmd = new ArrayList(Arrays.asList(new String[] {
        System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
        System.getProperty("java.class.path") + File.pathSeparator + "stubs",
        BatchController.class.getName()}));
    // A null server leaves out the connection options, so the usage tests pass only their own
    // arguments.
    if (server != null) {
      cmd.addAll(Arrays.asList(new String[] {"-user", "admin", "-password", "admin", "-server", server,
          "-connFactory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory"}));
    }
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read to its end before waiting, so a full pipe cannot stall the child.
    output = new String(p.getInputStream().readAllBytes());
    exit = p.waitFor();
  }

  private static String receive(String queue) throws Exception {
    Connection conn = new ActiveMQConnectionFactory(url).createConnection();
    try {
      conn.start();
      Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // This waits up to 1000 ms, and a null result means the queue was empty.
      TextMessage msg = (TextMessage) session.createConsumer(session.createQueue(queue)).receive(1000);
      return msg == null ? null : msg.getText();
    } finally {
      conn.close();
    }
  }

  @Test
  public void sendsFileToDefaultQueue() throws Exception {
    run(url, xmlfile.getPath());
    assertEquals(output, 0, exit);
    assertEquals(XML, receive("BatchQueue"));
    // A second, empty receive proves that exactly one message was sent.
    assertNull(receive("BatchQueue"));
  }

  @Test
  public void sendsFileToGivenQueue() throws Exception {
    // The ActiveMQ JNDI context maps the dynamicQueues/ prefix to a queue named Other.
    run(url, "-jmsQueue", "dynamicQueues/Other", xmlfile.getPath());
    assertEquals(output, 0, exit);
    assertEquals(XML, receive("Other"));
  }

  @Test
  public void malformedCommandLinesPrintUsage() throws Exception {
    String[][] lines = {{}, {"batch.xml"}, {"-user", "admin"}, {"-queue", "Other", "batch.xml"}};
    for (int i = 0; i < lines.length; i++) {
      run(null, lines[i]);
      assertEquals(output, 1, exit);
      assertTrue(output, output.contains("Usage: ca.gc.ccra.rccr.batch.BatchController <options>"));
    }
  }

  @Test
  public void missingFileFailsAndSendsNothing() throws Exception {
    run(url, "no-such-batch.xml");
    assertEquals(output, 1, exit);
    assertTrue(output, output.contains("Failed to parse batch xml document no-such-batch.xml"));
    assertNull(receive("BatchQueue"));
  }

  @Test
  public void setupFailuresExit() throws Exception {
    // Binding port 0 and then closing it yields a port that nothing is listening on.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    run("tcp://localhost:" + socket.getLocalPort(), xmlfile.getPath());
    assertEquals(output, 1, exit);
    assertTrue(output, output.contains("Unable to establish JMS session with server."));

    // A name without the dynamicQueues/ prefix is expected to fail after the connection itself
    // succeeds.
    run(url, "-jmsQueue", "NoSuchQueue", xmlfile.getPath());
    assertEquals(output, 1, exit);
    assertTrue(output, output.contains("Unable to establish connection with target server."));
  }
}
