/*
 * Runs the built connector jar as a separate process against an in-process queue manager stub,
 * with each test in a fresh temp directory. Each test then checks what the process leaves behind:
 * its exit status, the JSON result with its error flag and message, its console output, and
 * whether its lock file remains. start launches a process, run writes a config and waits for the
 * process to exit, and awaitFile polls for a file while a process is left running. Tests that
 * start a stub stop it in finally, so a failed assertion does not leave its port open.
 */
package com.dynatrace.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mqstub.QueueManagerStub;

/** The connector jar started as a user starts it, each run in its own JVM since Main exits it. */
class MainIT {
    @TempDir
    Path dir;

    /** Starts the connector jar for an endpoint, its output going to output.out. */
    Process start(String endpoint, String output, String... args) throws Exception {
        // The endpoint goes in as a system property, and the jar path comes from the connector.jar
        // property of the test JVM. Any extra args follow -jar, so the connector receives them as
        // its own arguments.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Dlog.dir=" + dir, "-Ddynatrace.ibmmq.endpoint=" + endpoint,
                "-jar", System.getProperty("connector.jar")));
        command.addAll(Arrays.asList(args));
        // The temp directory is the working directory. Stderr is merged into the .out file, so
        // output() sees both streams, and a later start with the same output name overwrites the
        // earlier file.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(output + ".out").toFile()).start();
    }

    /**
     * Parses the endpoint's JSON result from the temp directory. It throws if the connector never
     * wrote one.
     */
    JSONObject result(String endpoint) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dir.resolve(endpoint + ".json")), StandardCharsets.UTF_8));
    }

    String output(String endpoint) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(endpoint + ".out")), StandardCharsets.UTF_8);
    }

    /** Starts a connector and waits for it to end; returns its exit status. */
    int run(String endpoint, JSONObject config) throws Exception {
        // The config is written before the process starts, so it is in place when the connector
        // looks for it.
        StubSupport.writeConfig(dir, endpoint, config);
        Process process = start(endpoint, endpoint);
        // A process still running after 120 s fails the test here, rather than at exitValue, which
        // throws for a live process.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    void awaitFile(String name) throws InterruptedException {
        // Polls every 200 ms for up to 60 s and returns quietly on timeout. A missing file
        // therefore shows up as a failure in the assertion that follows.
        long deadline = System.currentTimeMillis() + 60000;
        while (!dir.resolve(name).toFile().exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    static String reason(JSONObject result) {
        // Checks the error flag first, so a run that succeeded fails with a plain assertion rather
        // than a missing-key error from getString.
        assertTrue(result.getJSONObject("error").getBoolean("error"));
        return result.getJSONObject("error").getString("errorMessage");
    }

    @Test
    void unreachablePortGivesHostNotAvailable() throws Exception {
        // Binding port 0 takes a free port from the system. Closing the socket at once leaves
        // nothing listening there, so the connection attempt finds no host.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A connector that cannot connect still exits with status 0, records the reason in its
        // result and removes its lock.
        assertEquals(0, run("unreachable", StubSupport.config(port)));
        assertTrue(reason(result("unreachable")).endsWith("Reason: MQRC_HOST_NOT_AVAILABLE"));
        assertFalse(dir.resolve("unreachable.lock").toFile().exists());
    }

    @Test
    void refusedConnectionsCarryTheQueueManagersReason() throws Exception {
        // One stub serves all four runs. Each run changes a single config key so that each refusal
        // reason can be matched to its cause: an unknown queue manager name, a password other than
        // the default config's, an unknown user, and an unknown server channel. The exit status is
        // not checked here.
        QueueManagerStub stub = StubSupport.startStub(StubSupport.DEFINITIONS);
        try {
            run("qmgr", StubSupport.config(stub.port(), "queue_manager", "QM9"));
            assertTrue(reason(result("qmgr")).endsWith("Reason: MQRC_Q_MGR_NAME_ERROR"));
            run("password", StubSupport.config(stub.port(), "password", "d3Jvbmc="));
            assertTrue(reason(result("password")).endsWith("Reason: MQRC_NOT_AUTHORIZED"));
            run("user", StubSupport.config(stub.port(), "username", "bob"));
            assertTrue(reason(result("user")).endsWith("Reason: MQRC_NOT_AUTHORIZED"));
            run("channel", StubSupport.config(stub.port(), "server_channel", "NO.SUCH.SVRCONN"));
            assertTrue(reason(result("channel")).endsWith("Reason: MQRC_UNKNOWN_CHANNEL_NAME"));
        } finally {
            stub.stop();
        }
    }

    @Test
    void oneInstancePerEndpointAndDebugLevel() throws Exception {
        QueueManagerStub stub = StubSupport.startStub(StubSupport.DEFINITIONS);
        try {
            StubSupport.writeConfig(dir, "locked", StubSupport.config(stub.port()));
            // The first instance runs with the -l DEBUG option and is left running.
            Process first = start("locked", "locked", "-l", "DEBUG");
            awaitFile("locked.json");
            assertTrue(dir.resolve("locked.lock").toFile().exists());
            // While the first instance holds the endpoint's lock file, a second start for the same
            // endpoint must exit with status 1.
            Process second = start("locked", "second");
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, second.exitValue());
            // An unknown option also ends with status 1 and prints the usage text.
            Process unknownOption = start("locked", "unknown", "--no-such-option");
            assertTrue(unknownOption.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, unknownOption.exitValue());
            assertTrue(output("unknown").contains("usage: ibmmq-connector"));
            // The first instance's result still shows no error after the rejected starts, and its
            // output has DEBUG lines but no JsonIOException.
            assertFalse(result("locked").getJSONObject("error").getBoolean("error"));
            assertTrue(output("locked").contains(" DEBUG "));
            assertFalse(output("locked").contains("JsonIOException"));
            // destroy sends a normal termination request. The lock file must be gone once the
            // process has ended.
            first.destroy();
            first.waitFor(60, TimeUnit.SECONDS);
            assertFalse(dir.resolve("locked.lock").toFile().exists());
        } finally {
            stub.stop();
        }
    }

    @Test
    void staleDeletedOrChangedConfigStopsTheConnector() throws Exception {
        QueueManagerStub stub = StubSupport.startStub(StubSupport.DEFINITIONS);
        try {
            List<Process> processes = new ArrayList<>();
            for (String endpoint : Arrays.asList("stale", "deleted", "changed")) {
                StubSupport.writeConfig(dir, endpoint, StubSupport.config(stub.port()));
                processes.add(start(endpoint, endpoint));
            }
            for (String endpoint : Arrays.asList("stale", "deleted", "changed")) {
                awaitFile(endpoint + ".json");
            }
            // Three connectors run at once, and each is then given one reason to stop: a config
            // last modified four minutes ago, a config that is deleted, and a config rewritten
            // with another md5checksum value.
            File stale = dir.resolve("stale.config").toFile();
            assertTrue(stale.setLastModified(System.currentTimeMillis() - 4 * 60 * 1000));
            Files.delete(dir.resolve("deleted.config"));
            StubSupport.writeConfig(dir, "changed", StubSupport.config(stub.port(), "md5checksum", "0a9b8c"));
            for (Process process : processes) {
                // Each process must end on its own within 150 s. Afterwards its lock is gone and
                // its result shows no error, so a stop caused by the config is not reported as a
                // failure.
                assertTrue(process.waitFor(150, TimeUnit.SECONDS));
            }
            for (String endpoint : Arrays.asList("stale", "deleted", "changed")) {
                assertFalse(dir.resolve(endpoint + ".lock").toFile().exists());
                assertFalse(result(endpoint).getJSONObject("error").getBoolean("error"));
            }
        } finally {
            stub.stop();
        }
    }

    @Test
    void lostConnectionIsReportedAndStopsTheConnector() throws Exception {
        QueueManagerStub stub = StubSupport.startStub(StubSupport.DEFINITIONS);
        StubSupport.writeConfig(dir, "lost", StubSupport.config(stub.port()));
        Process process = start("lost", "lost");
        awaitFile("lost.json");
        // Stopping the stub after the first result cuts the connection the running connector
        // holds.
        stub.stop();
        // the next poll fails; the connector ends after that cycle's pause
        assertTrue(process.waitFor(200, TimeUnit.SECONDS));
        // Either of the two connection reasons passes the test, and the lock must still be
        // removed.
        assertTrue(reason(result("lost")).matches(".*Reason: MQRC_(CONNECTION_BROKEN|NOT_CONNECTED)"));
        assertFalse(dir.resolve("lost.lock").toFile().exists());
    }

    @Test
    void tlsConnectionWithTheMappedCipher() throws Exception {
        String keystore = dir.resolve("qm1.p12").toString();
        // keytool from the running JDK makes a self-signed RSA key pair for CN=localhost in a
        // PKCS12 keystore valid for two days. The same file then serves as the stub's server key
        // and as the connector's ssl_keystore.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "qm1",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore,
                "-storetype", "PKCS12", "-storepass", "passw0rd").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        QueueManagerStub stub = StubSupport.startStub(StubSupport.DEFINITIONS);
        try {
            // startTls opens a TLS listener and returns its port. The config turns on use_ssl and
            // gives the cipher in the config's own naming.
            int tlsPort = stub.startTls(0, keystore, "passw0rd");
            StubSupport.writeConfig(dir, "tls", StubSupport.config(tlsPort, "use_ssl", "true", "ssl_keystore", keystore,
                    "ssl_keystore_pswd", "cGFzc3cwcmQ=", "ssl_cipher", "ECDHE_RSA_AES_128_GCM_SHA256"));
            Process process = start("tls", "tls");
            awaitFile("tls.json");
            process.destroy();
            process.waitFor(60, TimeUnit.SECONDS);
            assertFalse(result("tls").getJSONObject("error").getBoolean("error"));
            // The version can only have come from the queue manager over the TLS connection, which
            // shows the poll got through.
            assertEquals("09040500", result("tls").getJSONObject("metrics").getJSONObject("properties").getString("version"));

            // A plain connection to the TLS port fails when the queue manager connection is
            // created, yet the process still exits with status 0.
            assertEquals(0, run("plain", StubSupport.config(tlsPort)));
            assertTrue(reason(result("plain")).startsWith("Could not create Queue Manager"));
        } finally {
            stub.stop();
        }
    }
}
