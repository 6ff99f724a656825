/*
 * Helpers shared by the test classes. startStub runs a queue manager stub in this JVM, and config
 * builds a full connector config around its port. writeConfig stores that config as the endpoint's
 * .config file, and pollOnce runs one Monitor on a thread against that file and returns the first
 * result it writes.
 */
package com.dynatrace.connector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

import mqstub.QueueManagerStub;

/**
 * Starts the queue manager stand-in in-process, writes connector configs for it and runs the
 * Monitor as Main joins it, for one poll.
 */
final class StubSupport {
    /**
     * A relative path, resolved against the test JVM's working directory.
     */
    static final String DEFINITIONS = "../stubs/qmgr.json";

    private StubSupport() {
    }

    static QueueManagerStub startStub(String definitions) throws IOException {
        QueueManagerStub stub = new QueueManagerStub(definitions, 0);
        stub.start();
        return stub;
    }

    /** The README's example config pointed at the stand-in's port, with the given keys replaced. */
    static JSONObject config(int port, Object... keysAndValues) {
        JSONObject config = new JSONObject()
                .put("username", "app").put("password", "cGFzc3cwcmQ=").put("server_channel", "DEV.APP.SVRCONN")
                .put("queue_manager", "QM1").put("hostname", "localhost").put("port", port)
                .put("use_ssl", "false").put("ssl_keystore", "").put("ssl_keystore_pswd", "").put("ssl_cipher", "")
                .put("model_q", "SYSTEM.DEFAULT.MODEL.QUEUE").put("reply_q_prefix", "CONNECTOR.*")
                .put("reset_q_stats", "true").put("dlq_alert", "true").put("get_qsg", "false").put("get_topology", "true")
                .put("channels", "APP.*,-APP.OLD*,SYSTEM.DEF.SVRCONN").put("queues", "APP.*,-APP.TEST*,ORDERS")
                .put("exclude_system", "true").put("md5checksum", "5f1c2a");
        // Keys and values alternate, and a later put replaces the default value. An odd count
        // throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    static void writeConfig(Path dir, String endpoint, JSONObject config) throws IOException {
        Files.write(dir.resolve(endpoint + ".config"), config.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs Monitor on its own thread until it has written its first JSON, then interrupts it. */
    static JSONObject pollOnce(Path dir, String endpoint, JSONObject config) throws Exception {
        writeConfig(dir, endpoint, config);
        File result = dir.resolve(endpoint + ".json").toFile();
        // Removing any old result makes the wait below see only this poll's file.
        result.delete();
        // These statics are shared by every poll in the JVM, so each is set again before the
        // thread starts.
        Main.currentPath = dir.toString();
        Main.endpointID = endpoint;
        Monitor.shutdown = false;
        Thread thread = new Thread(new Monitor(dir.toString(), endpoint));
        thread.start();
        long deadline = System.currentTimeMillis() + 60000;
        // The wait ends on the first result file, when the thread ends, or after 60 s. Without a
        // file, the read below throws.
        while (!result.exists() && thread.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The thread is interrupted and joined for up to 60 s, so that it is not still running
        // when the next poll resets the statics.
        thread.interrupt();
        thread.join(60000);
        return new JSONObject(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
    }
}
