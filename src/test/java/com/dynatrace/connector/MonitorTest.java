/*
 * Drives single polls of Monitor in this JVM against one queue manager stub that is started for
 * the whole class, and checks the JSON each poll writes. The checks cover queue manager properties
 * and status, listeners, channel and queue lists with their filter rules, queue status, inquiry
 * and reset values, cluster topology, and z/OS queue-sharing-group data. Each test builds a config
 * through StubSupport.config, changing only the keys under test, and reads the result that
 * StubSupport.pollOnce returns. Because the stub is shared, queued messages and reset counters
 * carry over from one test to the next. Tests that need other definitions start their own stub
 * from an edited copy and stop it in finally.
 */
package com.dynatrace.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import mqstub.QueueManagerStub;

/** One poll of a distributed queue manager through Monitor, as Main runs it. */
class MonitorTest {
    /**
     * Shared by every test: it is started once in start and stopped in stop, so its queue contents
     * and statistics persist between tests.
     */
    static QueueManagerStub stub;
    static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        stub = StubSupport.startStub(StubSupport.DEFINITIONS);
        port = stub.port();
    }

    @AfterAll
    static void stop() throws Exception {
        stub.stop();
    }

    /**
     * Collects one string field from each element of a JSON array, keeping the array order so
     * tests can compare against ordered lists.
     */
    static List<String> names(JSONArray array, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString(key));
        }
        return names;
    }

    @Test
    void pollWritesPropertiesStatusAndListeners() throws Exception {
        // The expected values come from the stub's default definitions.
        JSONObject result = StubSupport.pollOnce(dir, "props", StubSupport.config(port));
        assertFalse(result.getJSONObject("error").getBoolean("error"));
        JSONObject properties = result.getJSONObject("metrics").getJSONObject("properties");
        assertEquals("09040500", properties.getString("version"));
        // As expected here, platformName joins the constant names that share one platform code,
        // separated by '/'.
        assertEquals(3, properties.getInt("platformCode"));
        assertEquals("MQPL_AIX/MQPL_UNIX", properties.getString("platformName"));
        assertEquals("DEV.DEAD.LETTER.QUEUE", properties.getString("deadLetterQueueName"));
        assertEquals(2, properties.getInt("deadLetterQueueDepth"));
        assertEquals("CLUSNL", properties.getString("repositoryNameList"));
        JSONObject status = result.getJSONObject("metrics").getJSONObject("queueManager");
        assertEquals("QM1", status.getString("qmName"));
        assertEquals("MQSVC_STATUS_RUNNING", status.getString("qmStatus"));
        // qmConnections is the stub's session count at the moment of the inquiry.
        assertEquals(6, status.getInt("qmConnections"));
        assertEquals(5, status.getInt("qmActiveChannels"));
        JSONArray listeners = result.getJSONObject("metrics").getJSONArray("listeners");
        assertEquals(2, listeners.length());
        // Listeners come back in definition order, so index 1 is the second listener defined.
        JSONObject backup = listeners.getJSONObject(1);
        assertEquals("LISTENER.BACKUP", backup.getString("listenerName"));
        assertEquals("127.0.0.1", backup.getString("listenerIp"));
        assertEquals(1416, backup.getInt("listenerPort"));
        assertEquals("TCP", backup.getString("listenerProtocol"));
        assertEquals("STOPPED", backup.getString("listenerStatus"));
    }

    @Test
    void dlqDepthOnlyWithDlqAlert() throws Exception {
        // With dlq_alert off the depth field is still written, as 0.
        JSONObject result = StubSupport.pollOnce(dir, "nodlq", StubSupport.config(port, "dlq_alert", "false"));
        assertEquals(0, result.getJSONObject("metrics").getJSONObject("properties").getInt("deadLetterQueueDepth"));

        // a dead letter queue that cannot be opened keeps the other properties
        JSONObject definitions = new JSONObject(new String(Files.readAllBytes(Paths.get(StubSupport.DEFINITIONS)), StandardCharsets.UTF_8));
        // The edited copy points the dead letter queue at a name the stub has no queue for. It
        // runs on a second stub with its own port, so the shared stub is left unchanged.
        definitions.getJSONObject("queue_manager").put("dead_letter_queue", "MISSING.DLQ");
        Path file = dir.resolve("missingdlq.json");
        Files.write(file, definitions.toString().getBytes(StandardCharsets.UTF_8));
        QueueManagerStub missing = StubSupport.startStub(file.toString());
        try {
            JSONObject properties = StubSupport.pollOnce(dir, "missingdlq", StubSupport.config(missing.port()))
                    .getJSONObject("metrics").getJSONObject("properties");
            assertEquals("MISSING.DLQ", properties.getString("deadLetterQueueName"));
            assertEquals(3, properties.getInt("platformCode"));
        } finally {
            missing.stop();
        }
    }

    @Test
    void channelsOfTheFilterWithTheirStatus() throws Exception {
        JSONObject result = StubSupport.pollOnce(dir, "channels", StubSupport.config(port));
        JSONArray channels = result.getJSONObject("metrics").getJSONArray("channels");
        // Only channels matching the default filter are listed, in the stub's order. The first
        // channel's values come from its single running instance.
        assertEquals(Arrays.asList("APP.TO.QM2", "APP.FROM.QM2"), names(channels, "channelName"));
        JSONObject running = channels.getJSONObject(0);
        assertEquals("MQCHS_RUNNING", running.getString("channelStatus"));
        assertEquals(42, running.getInt("channelMessages"));
        assertEquals(8800, running.getInt("channelBytesSent"));
        assertEquals(620, running.getInt("channelBytesReceived"));
        assertEquals(44, running.getInt("channelBuffersSent"));
        assertEquals(43, running.getInt("channelBuffersReceived"));
        assertEquals("2026-12-17", running.getString("channelLastMessageDate"));
        assertEquals("09.59.58", running.getString("channelLastMessageTime"));
        assertEquals("0000012A00000005", running.getString("channelJobName"));
        assertEquals(1, running.getInt("channelType"));
        // An inactive channel is still listed, with its own status.
        assertEquals("MQCHS_INACTIVE", channels.getJSONObject(1).getString("channelStatus"));
    }

    @Test
    void channelFilterRules() throws Exception {
        // With exclude_system off, a literal SYSTEM name is kept, while the '-' entry drops the
        // APP.OLD channels.
        assertEquals(Arrays.asList("APP.TO.QM2", "APP.FROM.QM2", "SYSTEM.DEF.SVRCONN"),
                channelNames("APP.*,-APP.OLD*,SYSTEM.DEF.SVRCONN", "false"));
        // every instance of a channel is its own entry
        assertEquals(Arrays.asList("DEV.APP.SVRCONN", "DEV.APP.SVRCONN"), channelNames("*SVRCONN", "true"));
        // Here a '*' at both ends matches inside the name, and the '~' entry removes matching
        // names.
        assertEquals(Arrays.asList("APP.TO.QM2"), channelNames("*.TO.*,~*OLD*", "true"));
        // a literal name the queue manager does not know is left out
        assertEquals(Arrays.asList("APP.FROM.QM2"), channelNames("APP.FROM.QM2,NO.SUCH.CHANNEL", "true"));
        // A '*' in the middle of a name matches nothing, and an empty filter lists no channels at
        // all.
        assertEquals(Arrays.asList(), channelNames("APP*QM2", "true"));
        assertEquals(Arrays.asList(), channelNames("", "false"));
    }

    /**
     * Polls with only the channel filter and exclude_system changed, and returns the listed names
     * in order. Every call reuses the same endpoint, so each one overwrites the previous config
     * and result.
     */
    List<String> channelNames(String filter, String excludeSystem) throws Exception {
        JSONObject result = StubSupport.pollOnce(dir, "filter", StubSupport.config(port, "channels", filter, "exclude_system", excludeSystem));
        return names(result.getJSONObject("metrics").getJSONArray("channels"), "channelName");
    }

    @Test
    void queuesWithStatusInquiryAndReset() throws Exception {
        // The put adds one message to APP.IN's enqueue count, which the following poll's reset
        // reports.
        putMessage("APP.IN");
        JSONObject result = StubSupport.pollOnce(dir, "queues", StubSupport.config(port));
        JSONArray queues = result.getJSONObject("metrics").getJSONArray("queues");
        assertEquals(Arrays.asList("APP.IN", "APP.OUT", "ORDERS"), names(queues, "name"));
        JSONObject in = queues.getJSONObject(0);
        JSONObject status = in.getJSONObject("status");
        // The depth includes the message just put, while the uncommitted count and the time
        // indicators come from the definitions.
        assertEquals(4, status.getInt("queueCurrentQueueDepth"));
        assertEquals(1, status.getInt("queueUncommittedMessages"));
        assertEquals(12, status.getInt("queueShortQueueTimeIndicator"));
        assertEquals(15, status.getInt("queueLongQueueTimeIndicator"));
        assertEquals("MQMON_LOW", status.getString("queueMonitoringLevel"));
        // Only the length is checked, because the value is the date of the put itself: ten
        // characters in year-month-day form.
        assertEquals(10, status.getString("queueLastPutDate").length());
        // The inquiry values are checked on APP.OUT, the second queue listed.
        JSONObject inquiry = queues.getJSONObject(1).getJSONObject("inquiry");
        assertEquals(10000, inquiry.getInt("queueMaxQueueDepth"));
        assertEquals(1, inquiry.getInt("queueInhibitPut"));
        assertEquals(90, inquiry.getInt("queueDepthHighLimit"));
        assertEquals(10, inquiry.getInt("queueDepthLowLimit"));
        // The first poll's reset reports the single message put since the last reset.
        assertEquals(1, in.getJSONObject("reset").getInt("queueEnqueue"));
        // a reset starts the counts again
        result = StubSupport.pollOnce(dir, "queues", StubSupport.config(port));
        assertEquals(0, result.getJSONObject("metrics").getJSONArray("queues").getJSONObject(0).getJSONObject("reset").getInt("queueEnqueue"));
        // With reset_q_stats off, the queue has no reset key at all, rather than one holding
        // zeros.
        result = StubSupport.pollOnce(dir, "queues", StubSupport.config(port, "reset_q_stats", "false"));
        assertFalse(result.getJSONObject("metrics").getJSONArray("queues").getJSONObject(0).has("reset"));
    }

    @Test
    void queueFilterRules() throws Exception {
        // MISSING.Q names no queue and is left out, and the '-' entry drops the APP.TEST queues.
        assertEquals(Arrays.asList("APP.IN", "APP.OUT", "ORDERS"), queueNames("APP.*,-APP.TEST*,ORDERS,MISSING.Q", "true"));
        assertEquals(Arrays.asList("ORDERS"), queueNames("*S", "true"));
        assertEquals(Arrays.asList("APP.TEST.ONE"), queueNames("*TEST*", "true"));
        // System queues appear only with exclude_system off. With it on, even a literal system
        // queue name is dropped, as the next line expects.
        assertEquals(Arrays.asList("SYSTEM.ADMIN.EVENT.QUEUE"), queueNames("SYSTEM.*", "false"));
        assertEquals(Arrays.asList(), queueNames("SYSTEM.ADMIN.EVENT.QUEUE", "true"));
        // '*' takes every non-system queue, then the '~' and '-' entries each remove their
        // matches.
        assertEquals(Arrays.asList("APP.IN", "APP.TEST.ONE"), queueNames("*,~*.OUT,-*QUEUE,-ORDERS", "true"));
    }

    /**
     * Same as channelNames, but for the queue filter, under its own endpoint.
     */
    List<String> queueNames(String filter, String excludeSystem) throws Exception {
        JSONObject result = StubSupport.pollOnce(dir, "qfilter", StubSupport.config(port, "queues", filter, "exclude_system", excludeSystem));
        return names(result.getJSONObject("metrics").getJSONArray("queues"), "name");
    }

    /**
     * Connects as an ordinary client on the app channel with MQCSP user and password
     * authentication, puts one string message and disconnects. The put goes through the stub's own
     * queue handling and so counts toward its statistics. It uses the static port, so start must
     * have run.
     */
    static void putMessage(String queueName) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(MQConstants.HOST_NAME_PROPERTY, "localhost");
        properties.put(MQConstants.PORT_PROPERTY, port);
        properties.put(MQConstants.CHANNEL_PROPERTY, "DEV.APP.SVRCONN");
        properties.put(MQConstants.USER_ID_PROPERTY, "app");
        properties.put(MQConstants.PASSWORD_PROPERTY, "passw0rd");
        properties.put(MQConstants.USE_MQCSP_AUTHENTICATION_PROPERTY, true);
        MQQueueManager queueManager = new MQQueueManager("QM1", properties);
        MQQueue queue = queueManager.accessQueue(queueName, MQConstants.MQOO_OUTPUT);
        MQMessage message = new MQMessage();
        message.writeString("order 1");
        queue.put(message);
        queue.close();
        queueManager.disconnect();
    }

    @Test
    void topologyWithGetTopology() throws Exception {
        // Cluster data sits at the top level of the result, beside metrics rather than inside it.
        JSONObject cluster = StubSupport.pollOnce(dir, "topology", StubSupport.config(port)).getJSONObject("clusterData");
        assertEquals(Arrays.asList("CLUS1", "CLUS2"), cluster.getJSONArray("clusters").toList());
        JSONArray aliases = cluster.getJSONArray("aliasQueues");
        assertEquals(Arrays.asList("APP.ALIAS", "APP.ALIAS.NL"), names(aliases, "aliasQueue"));
        // The alias's base queue and cluster visibility come from its definition, and the
        // visibility lists every cluster the alias is expected in.
        assertEquals("ORDERS", aliases.getJSONObject(1).getString("baseQueue"));
        assertEquals(Arrays.asList("CLUS1", "CLUS2"), aliases.getJSONObject(1).getJSONArray("clusterVisibility").toList());
        JSONArray remotes = cluster.getJSONArray("remoteQueues");
        assertEquals(Arrays.asList("APP.REMOTE", "APP.REMOTE.CL"), names(remotes, "localQueue"));
        assertEquals("TARGET.Q", remotes.getJSONObject(0).getString("remoteQueue"));
        assertEquals("QM2", remotes.getJSONObject(0).getString("remoteQueueManager"));
        assertEquals(Arrays.asList("CLUS2"), remotes.getJSONObject(1).getJSONArray("clusterVisibility").toList());
        JSONArray clusterQueues = cluster.getJSONArray("clusterQueues");
        assertEquals(Arrays.asList("REMOTE.SHARED.Q", "PRICES"), names(clusterQueues, "localQueue"));
        assertEquals(Arrays.asList("CLUS2"), clusterQueues.getJSONObject(0).getJSONArray("clusterVisibility").toList());

        // With get_topology off, the arrays are written empty rather than left out.
        cluster = StubSupport.pollOnce(dir, "notopology", StubSupport.config(port, "get_topology", "false")).getJSONObject("clusterData");
        assertEquals(0, cluster.getJSONArray("clusters").length());
        assertEquals(0, cluster.getJSONArray("aliasQueues").length());
    }

    @Test
    void queueManagerInNoClusterStillReportsAliasAndRemoteQueues() throws Exception {
        JSONObject definitions = new JSONObject(new String(Files.readAllBytes(Paths.get(StubSupport.DEFINITIONS)), StandardCharsets.UTF_8));
        // Without clusters, the stub fails the cluster queue manager inquiry with an
        // unknown-object reason. The connector must still report no error and list the alias and
        // remote queues.
        definitions.getJSONObject("queue_manager").remove("clusters");
        Path file = dir.resolve("noclusters.json");
        Files.write(file, definitions.toString().getBytes(StandardCharsets.UTF_8));
        QueueManagerStub alone = StubSupport.startStub(file.toString());
        try {
            JSONObject cluster = StubSupport.pollOnce(dir, "alone", StubSupport.config(alone.port())).getJSONObject("clusterData");
            assertEquals(0, cluster.getJSONArray("clusters").length());
            assertFalse(cluster.getJSONObject("error").getBoolean("error"));
            assertEquals(2, cluster.getJSONArray("aliasQueues").length());
            assertEquals(2, cluster.getJSONArray("remoteQueues").length());
        } finally {
            alone.stop();
        }
    }

    @Test
    void zosQueueManagerWithQsgListenersConnectionsAndImsQueues() throws Exception {
        // A separate definitions file with a z/OS platform code, which makes the stub answer with
        // extended response records.
        QueueManagerStub zos = StubSupport.startStub("../stubs/qmgr-zos.json");
        try {
            // get_qsg turns on the queue-sharing-group inquiry, and the queue and channel filters
            // are set to match the z/OS object names.
            JSONObject result = StubSupport.pollOnce(dir, "zos", StubSupport.config(zos.port(), "queue_manager", "QZ1A",
                    "server_channel", "QZ1A.SVRCONN", "get_qsg", "true", "queues", "PAYROLL.*,SHARED.*", "channels", "QZ1A.*"));
            JSONObject metrics = result.getJSONObject("metrics");
            JSONObject properties = metrics.getJSONObject("properties");
            assertEquals("MQPL_MVS/MQPL_OS390/MQPL_ZOS", properties.getString("platformName"));
            assertEquals("QSG1", properties.getString("QSGName"));
            assertEquals("MQQSGS_ACTIVE", properties.getString("QSGDb2ConnectStatus"));
            assertEquals("DB2A", properties.getString("QSGDb2Name"));
            assertEquals(1, properties.getInt("QSGQmgrNumber"));
            JSONArray queues = metrics.getJSONArray("queues");
            assertEquals(Arrays.asList("PAYROLL.IN", "PAYROLL.OUT", "SHARED.ORDERS", "SHARED.INVOICES"), names(queues, "name"));
            // The shared queue and the queue-manager-local queue report different qsgDisposition
            // values.
            assertEquals(2, queues.getJSONObject(2).getJSONObject("inquiry").getInt("qsgDisposition"));
            assertEquals(0, queues.getJSONObject(0).getJSONObject("inquiry").getInt("qsgDisposition"));
            assertEquals(Arrays.asList("10.1.1.5", "10.1.1.6"), names(metrics.getJSONArray("listeners"), "listenerIp"));
            assertEquals(1415, metrics.getJSONArray("listeners").getJSONObject(1).getInt("listenerPort"));
            assertEquals(6, metrics.getJSONObject("queueManager").getInt("qmConnections"));
            assertEquals(Arrays.asList("QZ1A.SVRCONN", "QZ1A.TO.QM1", "QZ1A.FROM.QM1"), names(metrics.getJSONArray("channels"), "channelName"));
            // The IMS bridge queue names are a plain string array at the top level of the result.
            assertEquals(Arrays.asList("IMS.BRIDGE.Q1", "IMS.BRIDGE.Q2"), result.getJSONArray("imsQueues").toList());
        } finally {
            zos.stop();
        }
    }
}
