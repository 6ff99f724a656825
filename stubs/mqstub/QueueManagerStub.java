package mqstub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.ibm.mq.constants.MQConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an IBM MQ queue manager, for runs and tests where IBM MQ itself can't be had. It
 * listens on loopback for the real IBM MQ classes for Java, speaks the client channel protocol
 * they use and answers the PCF commands the connector sends from one JSON definitions file and
 * its own live state.
 *
 * Usage: java mqstub.QueueManagerStub definitions.json [port [tls-port keystore password]]
 */
public class QueueManagerStub {
    final JSONObject definitions;
    final JSONObject qmgr;
    final String name;
    final JSONObject users;
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    final CommandServer commands = new CommandServer(this);
    final Map<String, Queue> queues = new ConcurrentHashMap<>();
    private final AtomicInteger dynamicCount = new AtomicInteger();
    private ServerSocket server;
    private ServerSocket tlsServer;
    private int port;

    public QueueManagerStub(String definitionsFile, int port) throws IOException {
        definitions = new JSONObject(new String(Files.readAllBytes(Paths.get(definitionsFile)), StandardCharsets.UTF_8));
        qmgr = definitions.getJSONObject("queue_manager");
        name = qmgr.getString("name");
        users = definitions.getJSONObject("users");
        this.port = port >= 0 ? port : definitions.optInt("port", 1414);
        long now = System.currentTimeMillis();
        for (JSONObject queue : objects("queues")) {
            if (queue.getString("type").equals("local")) {
                Queue local = new Queue(queue.getString("name"), queue);
                for (int i = 0; i < queue.optInt("messages"); i++) {
                    local.messages.add(new Queue.Message(new byte[0], new byte[0], now - queue.optInt("oldest_message_age") * 1000L));
                }
                queues.put(local.name, local);
            }
        }
        queues.put(COMMAND_QUEUE, new Queue(COMMAND_QUEUE, new JSONObject().put("type", "local")));
    }

    /** Puts a message on a queue and wakes any getter waiting on it. */
    void put(Queue queue, Queue.Message message) {
        synchronized (queue) {
            queue.messages.add(message);
            queue.enqueued++;
            queue.lastPut = message.putTime;
            queue.notifyAll();
        }
    }

    /** Takes the first message matching the ids given, waiting until the deadline for one. */
    Queue.Message get(Queue queue, byte[] msgId, byte[] correlId, long deadline) {
        synchronized (queue) {
            while (true) {
                for (Queue.Message message : queue.messages) {
                    if ((msgId == null || Arrays.equals(msgId, Arrays.copyOfRange(message.descriptor, 48, 72)))
                            && (correlId == null || Arrays.equals(correlId, Arrays.copyOfRange(message.descriptor, 72, 96)))) {
                        queue.messages.remove(message);
                        queue.dequeued++;
                        queue.lastGet = System.currentTimeMillis();
                        return message;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || server.isClosed()) {
                    return null;
                }
                try {
                    queue.wait(Math.min(left, 1000));
                } catch (InterruptedException ex) {
                    return null;
                }
            }
        }
    }

    /** A new message or correlation identifier. */
    byte[] newId() {
        byte[] id = new byte[24];
        ByteBuffer.wrap(id).put("AMQ ".getBytes(StandardCharsets.US_ASCII)).putLong(System.nanoTime()).putInt(dynamicCount.incrementAndGet());
        return id;
    }

    static final String COMMAND_QUEUE = "SYSTEM.ADMIN.COMMAND.QUEUE";

    /** The objects of one list of the definitions file. */
    List<JSONObject> objects(String list) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = definitions.optJSONArray(list);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    boolean isServerChannel(String channelName) {
        for (JSONObject channel : objects("channels")) {
            if (channel.getString("name").equals(channelName) && channel.getInt("type") == MQConstants.MQCHT_SVRCONN) {
                return true;
            }
        }
        return false;
    }

    /** The definition of a queue of any type, or null. */
    JSONObject queueDefinition(String queueName) {
        for (JSONObject queue : objects("queues")) {
            if (queue.getString("name").equals(queueName)) {
                return queue;
            }
        }
        Queue local = queues.get(queueName);
        return local == null ? null : local.definition;
    }

    /** Opening a model queue creates a temporary dynamic queue named from the given prefix. */
    Queue createDynamic(JSONObject model, String dynamicName) {
        String queueName = dynamicName.endsWith("*")
                ? dynamicName.substring(0, dynamicName.length() - 1) + String.format("%016X", System.nanoTime() + dynamicCount.incrementAndGet())
                : dynamicName;
        Queue dynamic = new Queue(queueName, new JSONObject(model.toString()).put("name", queueName).put("type", "local").put("dynamic", true));
        queues.put(queueName, dynamic);
        return dynamic;
    }

    /** Opens the listener and returns its port. */
    public int start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        accept(server);
        return port;
    }

    /**
     * Opens a second listener that takes TLS connections only, with the key in the given
     * keystore, and returns its port.
     */
    public int startTls(int tlsPort, String keystore, String password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tlsServer = context.getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
        accept(tlsServer);
        return tlsServer.getLocalPort();
    }

    private void accept(ServerSocket listener) {
        new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Session session = new Session(this, socket);
                    sessions.add(session);
                    new Thread(session, "mqstub-session").start();
                } catch (IOException ex) {
                    // listener closed
                }
            }
        }, "mqstub-listener").start();
    }

    public int port() {
        return port;
    }

    /** Closes the listener and every open connection, as a queue manager that ends. */
    public void stop() throws IOException {
        server.close();
        if (tlsServer != null) {
            tlsServer.close();
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        QueueManagerStub stub = new QueueManagerStub(args[0], args.length > 1 ? Integer.parseInt(args[1]) : -1);
        int listening = stub.start();
        System.out.println("Queue manager " + stub.name + " listening on localhost:" + listening);
        if (args.length > 4) {
            int tls = stub.startTls(Integer.parseInt(args[2]), args[3], args[4]);
            System.out.println("Queue manager " + stub.name + " listening for TLS on localhost:" + tls);
        }
    }
}
