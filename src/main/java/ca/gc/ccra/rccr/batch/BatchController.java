/*
 * Command-line utility that reads one XML file and sends its whole contents as a single JMS text
 * message to a queue. main parses the arguments into an options map. The constructor uses that map
 * to build a JNDI context, look up the connection factory and queue, and open a non-transacted
 * session with a non-persistent sender. execute then reads the file, sends it and closes the
 * connection. Argument errors, naming or JMS failures during setup, and any exception while
 * sending all log an error and end the process with status 1.
 */
package ca.gc.ccra.rccr.batch;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatchController {
  private static Log logger = LogFactory.getLog(BatchController.class);

  private QueueConnectionFactory factory = null;
  private QueueConnection connection = null;
  private QueueSession session = null;
  private QueueSender sender = null;
  private Queue queue = null;
  /**
   * Holds the parsed options keyed by name without the leading dash, plus "xmlfile". The
   * constructor replaces this map with the one parseCmdLine returns, and getQueue,
   * getServerConnection and execute all read from it.
   */
  private HashMap options = new HashMap();

  private BatchController(HashMap options) {
    logger.debug("BatchController(String,String,String)");
    this.options = options;

    Context ctx = null;
    String connFactory = (String) options.get("jmsFactory");

    // Factory name used when -jmsFactory was not given.
    if (connFactory == null) {
      connFactory = "ca.gc.cra.jms.DefaultConnectionFactory";
    }

    try {
      // Create connection and session to JMS queue.
      ctx = getServerConnection((String) options.get("user"), (String) options.get("password"),
          (String) options.get("server"));
      // The same context is passed to getQueue below, so the factory and the queue are looked up
      // from one server connection.
      factory = (QueueConnectionFactory) ctx.lookup(connFactory);
      // Non-transacted session; the connection is kept so that it can be closed after the send.
      connection = factory.createQueueConnection();
      session = connection.createQueueSession(false, Session.DUPS_OK_ACKNOWLEDGE);
      sender = session.createSender(getQueue(ctx));
      sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    } catch (NamingException ne) {
      logger.error("Unable to establish connection with target server.", ne);
      // Exiting here means the constructor never returns a half-built controller, which main
      // depends on before it calls execute.
      System.exit(1);
    } catch (JMSException jmse) {
      logger.error("Unable to establish JMS session with server.", jmse);
      System.exit(1);
    }
  }

  private void execute() {
    logger.debug("execute(String)");

    // Read XML file into TextMessage and send to JMS queue.
    String xmlfile = (String) options.get("xmlfile");

    try {
      logger.debug("Open xml file..." + xmlfile);
      BufferedInputStream file = new BufferedInputStream(new FileInputStream(xmlfile));

      // The buffer is sized from available() and filled by a single read. The bytes are decoded
      // as UTF-8, the default encoding of XML.
      byte[] buffer = new byte[file.available()];
      file.read(buffer);
      file.close();
      Message msg = session.createTextMessage(new String(buffer, "UTF-8"));
      sender.send(msg);
      // Closing the connection also closes the session and sender created from it, so they need no
      // separate close.
      connection.close();
    } catch (Exception ex) {
      logger.error("Failed to parse batch xml document " + xmlfile, ex);
      System.exit(1);
    }
  }

  private static void printErrorAndExit() {
    StringBuffer usageError = new StringBuffer("Error invoking batch controller utility.  Invalid parms specified.");
    usageError.append("\n\nUsage: ca.gc.ccra.rccr.batch.BatchController <options> <xml config file>");
    usageError.append("\n\nwhere options are...");
    usageError.append("\n    -user        = Account userid used for connecting to WebLogic server");
    usageError.append("\n                   environment.");
    usageError.append("\n    -password    = Password of account used for connecting to WebLogic server");
    usageError.append("\n                   environment.");
    usageError.append("\n    -server      = URL of WebLogic server (e.g. t3://<server>:<port>).");
    usageError.append("\n    -jmsFactory  = (Optional) Name of JMS factory in target environment");
    usageError.append("\n                   (default=ca/gc/cra/jms/DefaultConnectionFactory)");
    usageError.append("\n    -jmsQueue    = (Optional) Name of JMS queue in target environment)");
    usageError.append("\n                   (default=ca/gc/ccra/rccr/jms/BatchQueue)");
    usageError.append("\n    -connFactory = (Optional) Connection factory of server environment");
    usageError.append("\n                   (default=weblogic.jndi.WLInitialContextFactory)");
    // The usage text goes to the error log rather than to standard output.
    logger.error(usageError);
    System.exit(1);
  }

  private Queue getQueue(Context ctx) throws NamingException {
    logger.debug("getQueue(Context)");

    // The queue is looked up only on the first call and is cached in the field after that. The
    // default name is used when -jmsQueue is absent.
    if (queue == null) {
      String queueName = (String) options.get("jmsQueue");
      if (queueName == null) {
        queue = (Queue) ctx.lookup("ca.gc.ccra.rccr.jms.BatchQueue");
      }
      else {
        queue = (Queue) ctx.lookup(queueName);
      }
    }
    return queue;
  }

  /**
   * Builds the JNDI environment from four properties. parseCmdLine ensures that user, password and
   * server are non-null before this is reached.
   */
  private Context getServerConnection(String user, String password, String serverURL) throws NamingException {
    logger.debug("getServerConnection(String,String,String)");

    Properties props = new Properties();
    String connFactory = (String) options.get("connFactory");

    // Used when -connFactory is not given.
    if (connFactory == null) {
      connFactory = "weblogic.jndi.WLInitialContextFactory";
    }

    props.put(Context.INITIAL_CONTEXT_FACTORY, connFactory);
    props.put(Context.PROVIDER_URL, serverURL);
    props.put(Context.SECURITY_PRINCIPAL, user);
    props.put(Context.SECURITY_CREDENTIALS, password);

    return new InitialContext(props);
  }

  private static HashMap parseCmdLine(String[] cmdLine) {
    logger.debug("parseCmdLine(String[])");
    logger.debug(cmdLine);

    HashMap options = new HashMap();
    String name = null;
    String value = null;

    if (cmdLine.length > 0) {
      if (cmdLine[0].startsWith("-")) {
        // If there is an even number of parms, then something must be wrong.
        if (cmdLine.length % 2 == 0) {
          return null;
        }

        // The bound length-1 keeps the final argument, the file path, out of the pair loop.
        for (int i = 0; i < cmdLine.length-1; i += 2) {
          name = cmdLine[i];

          if (! name.startsWith("-")) {
            return null;
          }

          // Removes the dash so the key matches the names checked by isValidOption. A repeated
          // option overwrites the earlier value.
          name = name.substring(1);
          value = cmdLine[i+1];

          // Keep the password out of the log.
          logger.debug("name=" + name + ", value=" + ("password".equals(name) ? "********" : value));

          if (isValidOption(name)) {
            options.put(name, value);
          }
          else {
            return null;
          }
        }
        // -user, -password and -server are required.
        if (options.get("user") == null || options.get("password") == null || options.get("server") == null) {
          return null;
        }
        String xmlfile = cmdLine[cmdLine.length-1];
        logger.debug("XML property file..." + xmlfile);

        options.put("xmlfile", xmlfile);
        return options;
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  /**
   * Accepts exactly six names, compared case-sensitively. "xmlfile" is not among them, so it can
   * only be set from the last argument.
   */
  private static boolean isValidOption(String option) {
    logger.debug("isValidOption(String)");

    if (option.equals("user")) {
      return true;
    }
    if (option.equals("password")) {
      return true;
    }
    if (option.equals("server")) {
      return true;
    }
    if (option.equals("jmsFactory")) {
      return true;
    }
    if (option.equals("jmsQueue")) {
      return true;
    }
    if (option.equals("connFactory")) {
      return true;
    }
    return false;
  }

  public static void main(String[] args) {
    HashMap options = parseCmdLine(args);
    BatchController controller = null;

    // printErrorAndExit never returns, so the call to execute on a null controller is never
    // reached.
    if (options == null) {
      printErrorAndExit();
    }
    else {
      controller = new BatchController(options);
    }
    controller.execute();

    // Ends the process explicitly with status 0 once the message has been sent.
    System.exit(0);
  }
}
