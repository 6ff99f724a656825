/*
 * Connects to an MQ queue manager with settings read from a JSON config, then gathers monitoring
 * data from it, mostly through PCF inquiry commands. connect turns the config into connection
 * properties and JVM system properties, opens the queue manager and attaches a PCFMessageAgent to
 * that connection. The PCF getters send their requests through that shared agent, and
 * getQueueDepth opens a queue directly on the queue manager, so connect must succeed before any
 * getter runs; disconnect releases both. Most getters loop over names or response records, skip
 * records that lack the key attribute, and turn an MQDataException into a logged error with a
 * partial or empty result instead of throwing. The platform code that getProperties reads selects
 * z/OS-specific requests in several getters, and getClusterQueueManager chains the alias, remote
 * and cluster queue lookups into one response.
 */
package com.dynatrace.connector;

import com.dynatrace.connector.responses.MQChannelResponse;
import com.dynatrace.connector.responses.MQClusterAliasQueueResponse;
import com.dynatrace.connector.responses.MQClusterQueueResponse;
import com.dynatrace.connector.responses.MQClusterRemoteQueueResponse;
import com.dynatrace.connector.responses.MQClusterResponse;
import com.dynatrace.connector.responses.MQErrorResponse;
import com.dynatrace.connector.responses.MQListenerResponse;
import com.dynatrace.connector.responses.MQPropertiesResponse;
import com.dynatrace.connector.responses.MQQueueInquiryResponse;
import com.dynatrace.connector.responses.MQQueueManagerResponse;
import com.dynatrace.connector.responses.MQQueueResetResponse;
import com.dynatrace.connector.responses.MQQueueStatusResponse;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.ibm.mq.headers.pcf.PCFMessageAgent;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the state for one connection: connect fills the private fields from
 * configJSON, and every getter reads them, so changing configJSON has no effect until connect runs
 * again.
 */
public class MQConnector {
    /**
     * Read only by parseParameters. Every key read there must be present: org.json getString and
     * getInt throw JSONException for a missing key, and connect reports that as a parse error.
     */
    public JSONObject configJSON;
    /**
     * Built anew by each parseParameters call and handed to the MQQueueManager constructor. Values
     * mix String, Integer and Boolean, which is why the value type is Comparable<?>.
     */
    private Hashtable<String, Comparable<?>> connectionProperties;
    /**
     * Null until connect reaches the agent creation step; disconnect checks for null because
     * connect can fail before that point.
     */
    private PCFMessageAgent pcfMessageAgent;
    /**
     * Opened in connect and used by the agent for its PCF traffic and by getQueueDepth to open
     * queues directly.
     */
    private MQQueueManager queueManager;
    /**
     * Copied from the queue_manager key; besides connecting, it is reported as the name in the
     * z/OS branch of getQueueManagerStatus and in getClusterQueueManager.
     */
    private String queueManagerName;
    /**
     * Gate for getQueuesReset: while false, that method sends nothing and returns an empty list.
     */
    private boolean reset_q_stats = false;
    /**
     * Applied to the agent only when both model_q and reply_q_prefix are non-empty; if either is
     * empty, both are ignored.
     */
    private String model_q;
    private String reply_q_prefix;
    static Logger logger = LogManager.getLogger(MQConnector.class);

    /**
     * Only stores the config; nothing is parsed or opened until connect.
     */
    public MQConnector(JSONObject configJSON) {
        this.configJSON = configJSON;
    }

    /**
     * Resets connectionProperties first, then reads every config key, so a missing key throws
     * partway through and leaves the property table partly filled; connect catches that. Both
     * password fields must be valid Base64, or Base64.Decoder throws IllegalArgumentException.
     */
    public void parseParameters() {
        connectionProperties = new Hashtable<String, Comparable<?>>();

        String username = configJSON.getString("username");
        // The decoded bytes become a String with the platform default charset, because no charset
        // is passed to the String constructor.
        String password = new String(Base64.getDecoder().decode(configJSON.getString("password")));
        String channel = configJSON.getString("server_channel");
        String queueManager = configJSON.getString("queue_manager");
        // Boolean.valueOf(String) yields true only for "true" in any letter case; "yes" or "1"
        // give false, so TLS stays off.
        boolean use_ssl = Boolean.valueOf(configJSON.getString("use_ssl"));
        String ssl_keystore = configJSON.getString("ssl_keystore");
        String ssl_keystore_pswd = new String(Base64.getDecoder().decode(configJSON.getString("ssl_keystore_pswd")));
        String ssl_cipher = configJSON.getString("ssl_cipher");
        String hostname = configJSON.getString("hostname");
        // getInt takes a number, or a string that converts to one; any other value throws
        // JSONException and connect reports it as a parse error.
        int port = configJSON.getInt("port");
        model_q = configJSON.getString("model_q");
        reply_q_prefix = configJSON.getString("reply_q_prefix");
        // Parsed the same way as use_ssl: only "true", in any case, turns on the statistics reset
        // in getQueuesReset.
        reset_q_stats = Boolean.valueOf(configJSON.getString("reset_q_stats"));

        connectionProperties.put(MQConstants.USER_ID_PROPERTY, username);
        connectionProperties.put(MQConstants.PASSWORD_PROPERTY, password);
        connectionProperties.put(MQConstants.CHANNEL_PROPERTY, channel);
        connectionProperties.put(MQConstants.CONNECT_OPTIONS_PROPERTY, "MQCNO_HANDLE_SHARE_BLOCK");
        // With MQCSP authentication turned on, the user id and password put above are sent as
        // connection credentials.
        connectionProperties.put(MQConstants.USE_MQCSP_AUTHENTICATION_PROPERTY, true);
        connectionProperties.put(MQConstants.HOST_NAME_PROPERTY, hostname);
        connectionProperties.put(MQConstants.PORT_PROPERTY, port);
        // TLS is set up only when use_ssl is true and both the keystore path and its decoded
        // password are non-empty; otherwise no cipher suite property is added and the
        // javax.net.ssl properties are left as they were. These are JVM-wide system properties, so
        // they also affect every other TLS connection in the same process.
        if (use_ssl && !(ssl_keystore.isEmpty()) && !(ssl_keystore_pswd.isEmpty())) {
            // An unrecognised ssl_cipher value maps to an empty string, and that value is still
            // put into the property table.
            connectionProperties.put(MQConstants.SSL_CIPHER_SUITE_PROPERTY, getCipherEquiv(ssl_cipher));
            // The same keystore file and password serve as both key store and trust store.
            System.setProperty("javax.net.ssl.keyStore", ssl_keystore);
            System.setProperty("javax.net.ssl.keyStorePassword", ssl_keystore_pswd);
            System.setProperty("javax.net.ssl.trustStore", ssl_keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", ssl_keystore_pswd);
            // options for debugging
            System.setProperty("javax.net.debug", "ssl");
        }
        // Set on every call, with or without TLS; being system properties, they apply to every MQ
        // client connection in the JVM.
        System.setProperty("com.ibm.mq.cfg.TCP.Connect_Timeout", "20");
        System.setProperty("com.ibm.mq.cfg.TCP.KeepAlive", "YES");
        queueManagerName = queueManager;
    }

    /**
     * Wraps the main overload with a fixed agent wait interval of 15.
     */
    public MQErrorResponse connect() {
        return connect(15);
    }

    /**
     * Reports failure through the returned MQErrorResponse instead of throwing. The steps run in a
     * fixed order: parse the config, open the queue manager, create and configure the agent, then
     * connect the agent. A parse failure returns at once; an MQ failure sets the error and falls
     * through to the timing log.
     */
    public MQErrorResponse connect(int waitInterval) {
        Instant start = Instant.now();
        logger.debug("Running connect...");
        // Starts as a non-error response; only the catch blocks below flip the flag.
        MQErrorResponse error = new MQErrorResponse(false, null);

        try {
            // A missing config or key, or a password that is not Base64, becomes an error response
            // here.
            parseParameters();
        } catch (NullPointerException | JSONException | IllegalArgumentException ex) {
            String errorMessage = "Error parsing parameters, are all environment variables set?";
            logger.error(errorMessage, ex);
            error.setError(true);
            error.setErrorMessage(errorMessage);
            return error;
        }

        try {
            logger.debug("Connecting with user: " + connectionProperties.get(MQConstants.USER_ID_PROPERTY));
            // Opens the client connection with the properties built by parseParameters; an
            // MQException here leaves pcfMessageAgent at whatever it held before.
            this.queueManager = new MQQueueManager(queueManagerName, connectionProperties);
            this.pcfMessageAgent = new PCFMessageAgent();
            // Set before the agent connects, together with the model queue settings below, so that
            // the agent uses them once connected.
            this.pcfMessageAgent.setWaitInterval(waitInterval);
            if (!model_q.isEmpty() && !reply_q_prefix.isEmpty()) {
                this.pcfMessageAgent.setModelQueueName(model_q);
                this.pcfMessageAgent.setReplyQueuePrefix(reply_q_prefix);
            }
            // The agent reuses the queue manager connection opened above rather than opening a
            // second one.
            this.pcfMessageAgent.connect(this.queueManager);
        } catch (MQException ex) {
            // The numeric completion and reason codes are turned into their constant names by
            // MQConstants lookups, so the message reads like "Code: MQCC_FAILED, Reason: MQRC_..."
            // instead of bare numbers.
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not create Queue Manager " + errorMessage, ex);
            error.setError(true);
            error.setErrorMessage("Could not create Queue Manager: " + errorMessage);
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not connect to Queue Manager " + errorMessage, ex);
            error.setError(true);
            error.setErrorMessage("Could not connect to Queue Manager: " + errorMessage);
            logger.error("Could not connect to Queue Manager", ex);
        }

        // Logged on both the success and MQ-failure paths, but not after a parse failure, which
        // returns earlier.
        logger.debug(String.format("Returning connect after %dms", Duration.between(start, Instant.now()).toMillis()));
        return error;
    }

    /**
     * Maps a CipherSpec-style name from the config to the Java cipher suite name. Matching ignores
     * case: "ecdhe_rsa_aes_256_gcm_sha384" matches the ECDHE_RSA_AES_256_GCM_SHA384 branch and
     * returns "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384". Some outputs differ from the input beyond
     * the prefix; "ECDHE_RSA_NULL_SHA256" returns "TLS_ECDHE_RSA_WITH_NULL_SHA". Any name not
     * listed returns an empty string.
     */
    private String getCipherEquiv(String inCipher) {
        String outCipher = "";
        // The inputs of the branches are all distinct, so the order of this chain does not change
        // which output is chosen.
        if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_3DES_EDE_CBC_SHA256")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA";
        } else if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_AES_128_CBC_SHA256")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256";
        } else if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_AES_128_GCM_SHA256")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
        } else if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_AES_256_CBC_SHA384")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384";
        } else if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_AES_256_GCM_SHA384")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
        } else if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_NULL_SHA256")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_NULL_SHA";
        } else if (inCipher.equalsIgnoreCase("ECDHE_ECDSA_RC4_128_SHA256")) {
            outCipher = "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_3DES_EDE_CBC_SHA256")) {
            outCipher = "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_AES_128_CBC_SHA256")) {
            outCipher = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_AES_128_GCM_SHA256")) {
            outCipher = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_AES_256_CBC_SHA384")) {
            outCipher = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_AES_256_GCM_SHA384")) {
            outCipher = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_NULL_SHA256")) {
            outCipher = "TLS_ECDHE_RSA_WITH_NULL_SHA";
        } else if (inCipher.equalsIgnoreCase("ECDHE_RSA_RC4_128_SHA256")) {
            outCipher = "TLS_ECDHE_RSA_WITH_RC4_128_SHA";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_3DES_EDE_CBC_SHA")) {
            outCipher = "TLS_RSA_WITH_3DES_EDE_CBC_SHA";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_AES_128_CBC_SHA")) {
            outCipher = "TLS_RSA_WITH_AES_128_CBC_SHA";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_AES_128_CBC_SHA256")) {
            outCipher = "TLS_RSA_WITH_AES_128_CBC_SHA256";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_AES_128_GCM_SHA256")) {
            outCipher = "TLS_RSA_WITH_AES_128_GCM_SHA256";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_AES_256_CBC_SHA")) {
            outCipher = "TLS_RSA_WITH_AES_256_CBC_SHA";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_AES_256_CBC_SHA256")) {
            outCipher = "TLS_RSA_WITH_AES_256_CBC_SHA256";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_AES_256_GCM_SHA384")) {
            outCipher = "TLS_RSA_WITH_AES_256_GCM_SHA384";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_DES_CBC_SHA")) {
            // Here the returned name carries the SSL_ prefix instead of TLS_.
            outCipher = "SSL_RSA_WITH_DES_CBC_SHA";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_NULL_SHA256")) {
            outCipher = "TLS_RSA_WITH_NULL_SHA256";
        } else if (inCipher.equalsIgnoreCase("TLS_RSA_WITH_RC4_128_SHA256")) {
            // Like the DES entry above, this input maps to an SSL_-prefixed name with a different
            // hash suffix.
            outCipher = "SSL_RSA_WITH_RC4_128_SHA";
        }
        // An empty value in this log line shows that the configured cipher matched no branch.
        logger.debug("CipherSpec: " + outCipher);
        return outCipher;
    }

    /**
     * Closes the agent first and the queue manager second, because the agent sends its traffic
     * over the queue manager connection. Each step is guarded and logs its error instead of
     * throwing, so a failed agent disconnect still lets the queue manager close. The fields are
     * not set back to null afterwards.
     */
    public void disconnect() {
        if (this.pcfMessageAgent != null) {
            try {
                this.pcfMessageAgent.disconnect();
            } catch (MQDataException ex) {
                logger.error("Error disconnecting from PCF Agent. " + ex.getMessage());
            }
        }
        // isConnected skips the call when connect failed at the queue manager step or the
        // connection is already closed.
        if (this.queueManager != null && this.queueManager.isConnected()) {
            try {
                this.queueManager.disconnect();
            } catch (MQException ex) {
                logger.error("Error disconnecting from Queue Manager. " + ex.getMessage());
            }
        }
    }

    /**
     * Sends one queue manager inquiry for all attributes and reads only the first response. Unlike
     * most getters it lets an MQDataException from the main inquiry propagate to the caller. Other
     * getters take the platform code it returns to choose z/OS-specific requests.
     */
    public MQPropertiesResponse getProperties() throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getProperties");
        MQPropertiesResponse properties = new MQPropertiesResponse();
        PCFMessage pcfMessageResponse;
        PCFMessage[] pcfMessageResponses;
        // MQIACF_ALL in the attribute list asks for every queue manager attribute, so all the
        // fields read below are in the one reply.
        PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_MGR);
        pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_MGR_ATTRS, new int[]{
                CMQCFC.MQIACF_ALL
        });

        pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
        // Assumes the send returned at least one message; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        pcfMessageResponse = pcfMessageResponses[0];

        // The trim calls drop the blank padding that fixed-length MQ string attributes carry.
        properties.setVersion(pcfMessageResponse.getStringParameterValue(CMQC.MQCA_VERSION).trim());
        properties.setMaxPriority(pcfMessageResponse.getIntParameterValue(CMQC.MQIA_MAX_PRIORITY));
        properties.setDeadLetterQueueName(pcfMessageResponse.getStringParameterValue(CMQC.MQCA_DEAD_LETTER_Q_NAME).trim());
        properties.setPlatformCode(pcfMessageResponse.getIntParameterValue(CMQC.MQIA_PLATFORM));
        // Looks up the constant name that matches the pattern, so the z/OS platform code becomes
        // "MQPL_ZOS".
        properties.setPlatformName(MQConstants.lookup(properties.getPlatformCode(), "MQPL_.*"));
        properties.setRepositoryName(pcfMessageResponse.getStringParameterValue(CMQC.MQCA_REPOSITORY_NAME).trim());
        properties.setRepositoryNameList(pcfMessageResponse.getStringParameterValue(CMQC.MQCA_REPOSITORY_NAMELIST).trim());

        // size() here counts the parameters of that single response message, not a number of
        // records.
        logger.debug(String.format("Returning (" + pcfMessageResponse.size() + ") records for getProperties after %dms", Duration.between(start, Instant.now()).toMillis()));

        logger.debug("Platform " + pcfMessageResponse.getIntParameterValue(CMQC.MQIA_PLATFORM) + "=" + CMQC.MQPL_ZOS);
        // The queue-sharing-group lookup runs only on z/OS, and only when the reported group name
        // is non-blank after trimming.
        if (pcfMessageResponses[0].getIntParameterValue(CMQC.MQIA_PLATFORM) == CMQC.MQPL_ZOS) {
            logger.debug("MQ is running on z/OS. Checking QSG is enabled. QSG_NAME = " + pcfMessageResponse.getStringParameterValue(CMQC.MQCA_QSG_NAME) + ".");
            if (!pcfMessageResponse.getStringParameterValue(CMQC.MQCA_QSG_NAME).trim().isEmpty()) {
                // This instance is part of a QSG
                try {
                    // The group name is stored as received, without the trim used in the check
                    // above.
                    properties.setQSGName(pcfMessageResponse.getStringParameterValue(CMQC.MQCA_QSG_NAME));
                    // A second command on the same agent; its first response supplies the Db2
                    // connection status, Db2 name and queue manager number.
                    pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_QSG);
                    pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
                    pcfMessageResponse = pcfMessageResponses[0];
                    // The numeric Db2 connection status is turned into its constant name through
                    // the "MQQSGS_.*" pattern.
                    properties.setQSGDb2ConnectStatus(MQConstants.lookup(pcfMessageResponse.getIntParameterValue(CMQCFC.MQIACF_DB2_CONN_STATUS), "MQQSGS_.*"));
                    properties.setQSGDb2Name(pcfMessageResponse.getStringParameterValue(CMQCFC.MQCACF_DB2_NAME));
                    properties.setQSGQmgrNumber(pcfMessageResponse.getIntParameterValue(CMQCFC.MQIACF_Q_MGR_NUMBER));
                    // Set last, so an exception on any earlier read leaves the flag at its
                    // default, while values already stored remain in the response.
                    properties.setIsQSG(true);
                } catch (MQDataException ex) {
                    String errorMessage = String.format("Code: %s, Reason: %s",
                            MQConstants.lookupCompCode(ex.getCompCode()),
                            MQConstants.lookupReasonCode(ex.getReason()));
                    // The QSG failure is only logged; the basic properties gathered above are
                    // still returned.
                    logger.error("Could not get QSG for queue manager, assuming QSG is not active. " + errorMessage);
                }
            }
        }
        return properties;
    }

    /**
     * Reads the depth directly through the queue manager, not through the PCF agent. An
     * MQException, for example for an unknown queue name, propagates to the caller.
     */
    public int getQueueDepth(String queueName) throws MQException {
        Instant start = Instant.now();
        logger.debug("Executing getQueueDepth");
        MQQueue queue;
        // Adding the two options equals OR-ing them here, because each is a separate bit flag.
        int openOptions = CMQC.MQOO_INQUIRE + CMQC.MQOO_FAIL_IF_QUIESCING;
        queue = queueManager.accessQueue(queueName, openOptions);
        int queueDepth = queue.getCurrentDepth();
        // Only reached if opening the queue and reading the depth both succeeded.
        queue.close();
        return queueDepth;
    }

    /**
     * Lists every storage class with a trimmed name, keeping only those that report a non-blank
     * XCF group name. getImsQueues uses this list as its filter values. An MQDataException is
     * logged and ends the scan, and whatever was collected before it is returned.
     */
    public List<String> getStorageClasses() throws MQDataException, IOException {
        List<String> storageClasses = new ArrayList<String>();
        try {
            PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_STG_CLASS);
            // The "*" name asks for every storage class.
            pcfMessageRequest.addParameter(CMQC.MQCA_STORAGE_CLASS, "*");
            pcfMessageRequest.addParameter(CMQCFC.MQIACF_STORAGE_CLASS_ATTRS, new int[]{
                    CMQC.MQCA_STORAGE_CLASS,
                    CMQC.MQCA_XCF_GROUP_NAME,
                    CMQC.MQCA_XCF_MEMBER_NAME
            });
            pcfMessageRequest.addParameter(CMQC.MQIA_QSG_DISP, -1);
            // A failed send skips the whole loop, so the result is then empty.
            PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

            for (PCFMessage response : pcfMessageResponses) {
                // A record is kept only when it carries a storage class name and a non-blank value
                // for the XCF group name.
                if (response.getParameter(CMQC.MQCA_STORAGE_CLASS) != null
                        && !response.getStringParameterValue(CMQC.MQCA_XCF_GROUP_NAME).trim().isEmpty()) {
                    logger.debug("Found storageClass GroupName = " + response.getStringParameterValue(CMQC.MQCA_XCF_GROUP_NAME).trim());
                    // The trimmed name is what getImsQueues passes as the value of its equality
                    // filter.
                    storageClasses.add(response.getStringParameterValue(CMQC.MQCA_STORAGE_CLASS).trim());                    
                }
            }
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get storage classes. " + errorMessage);
        }
        return storageClasses;
    }

    /**
     * Sends one channel status inquiry per requested name and adds one MQChannelResponse per
     * returned record that carries a channel name, so a generic name or several running instances
     * can give several entries. A failure on one channel does not stop the loop. If the failure
     * means no status exists, an entry marked inactive is added instead: a stopped channel "CH1"
     * gets status "MQCHS_INACTIVE".
     */
    public List<MQChannelResponse> getChannels(List<String> channelNames, int platform) throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getChannels");
        MQChannelResponse channel;
        List<MQChannelResponse> channels = new ArrayList<>();

        for (String channelName: channelNames) {
            PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);
            pcfMessageRequest.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, channelName);
            // Asks only for current channel instances, not saved status.
            pcfMessageRequest.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_TYPE, CMQC.MQOT_CURRENT_CHANNEL);
            // The two attribute lists differ only in the MCA job name, which the z/OS request does
            // not ask for.
            if (platform != CMQC.MQPL_ZOS) {
                pcfMessageRequest.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_ATTRS, new int[]{
                        CMQCFC.MQIACH_CHANNEL_STATUS,
                        CMQCFC.MQIACH_MSGS,
                        CMQCFC.MQIACH_BYTES_SENT,
                        CMQCFC.MQIACH_BYTES_RCVD,
                        CMQCFC.MQIACH_BUFFERS_SENT,
                        CMQCFC.MQIACH_BUFFERS_RCVD,
                        CMQCFC.MQCACH_LAST_MSG_DATE,
                        CMQCFC.MQCACH_LAST_MSG_TIME,
                        CMQCFC.MQIACH_CURRENT_SHARING_CONVS,
                        CMQCFC.MQCACH_MCA_JOB_NAME
                });
            } else {
                pcfMessageRequest.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_ATTRS, new int[]{
                        CMQCFC.MQIACH_CHANNEL_STATUS,
                        CMQCFC.MQIACH_MSGS,
                        CMQCFC.MQIACH_BYTES_SENT,
                        CMQCFC.MQIACH_BYTES_RCVD,
                        CMQCFC.MQIACH_BUFFERS_SENT,
                        CMQCFC.MQIACH_BUFFERS_RCVD,
                        CMQCFC.MQCACH_LAST_MSG_DATE,
                        CMQCFC.MQCACH_LAST_MSG_TIME,
                        CMQCFC.MQIACH_CURRENT_SHARING_CONVS
                });
            }
            try {
                PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
                for (PCFMessage response : pcfMessageResponses) {
                    // Records without a channel name are skipped, and no exception is raised for
                    // them.
                    if (response.getParameter(CMQCFC.MQCACH_CHANNEL_NAME) != null) {
                        channel = new MQChannelResponse(response.getStringParameterValue(CMQCFC.MQCACH_CHANNEL_NAME).trim());
                        // The status code becomes its constant name through the "MQCHS_.*"
                        // pattern, for example "MQCHS_RUNNING".
                        channel.setStatus(MQConstants.lookup(response.getIntParameterValue(CMQCFC.MQIACH_CHANNEL_STATUS), "MQCHS_.*"));
                        channel.setMessages(response.getIntParameterValue(CMQCFC.MQIACH_MSGS));
                        channel.setBuffersReceived(response.getIntParameterValue(CMQCFC.MQIACH_BUFFERS_RCVD));
                        channel.setBuffersSent(response.getIntParameterValue(CMQCFC.MQIACH_BUFFERS_SENT));
                        channel.setBytesReceived(response.getIntParameterValue(CMQCFC.MQIACH_BYTES_RCVD));
                        channel.setBytesSent(response.getIntParameterValue(CMQCFC.MQIACH_BYTES_SENT));
                        // Date and time are kept as the trimmed strings the queue manager returns;
                        // they are not parsed.
                        channel.setLastMessageDate(response.getStringParameterValue(CMQCFC.MQCACH_LAST_MSG_DATE).trim());
                        channel.setLastMessageTime(response.getStringParameterValue(CMQCFC.MQCACH_LAST_MSG_TIME).trim());
                        // Optional attributes are checked first, because reading an absent
                        // parameter throws, and the catch below would then treat the whole inquiry
                        // as failed and drop the channel's remaining records.
                        if (response.getParameter(CMQCFC.MQIACH_CURRENT_SHARING_CONVS) != null) {
                            channel.setCurrentSharingConvs(response.getIntParameterValue(CMQCFC.MQIACH_CURRENT_SHARING_CONVS));
                        }
                        if (response.getParameter(CMQCFC.MQCACH_MCA_JOB_NAME) != null) {
                            channel.setJobName(response.getStringParameterValue(CMQCFC.MQCACH_MCA_JOB_NAME).trim());
                        }
                        // Read without a presence check, although the channel type is not in
                        // either requested attribute list.
                        channel.setChannelType(response.getIntParameterValue(CMQCFC.MQIACH_CHANNEL_TYPE));

                        channels.add(channel);
                    }
                }
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s",
                        MQConstants.lookupCompCode(ex.getCompCode()),
                        MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get current channel status for " + channelName + ", assuming Inactive. " + errorMessage);
                // Only these two reason codes produce an inactive entry; any other error adds
                // nothing for this channel.
                if (ex.getReason() == MQConstants.MQRCCF_CHL_STATUS_NOT_FOUND ||
                    ex.getReason() == MQConstants.MQRCCF_NONE_FOUND) {
                    // Built from the requested name, which may be a generic pattern, because no
                    // response record exists to take a name from.
                    channel = new MQChannelResponse(channelName);
                    channel.setStatus(MQConstants.lookup(MQConstants.MQCHS_INACTIVE, "MQCHS_.*"));
                    channels.add(channel);
                }
            }
        }
        logger.debug(String.format("Returning (" + channels.size() + ") records for getChannels after %dms", Duration.between(start, Instant.now()).toMillis()));
        return channels;
    }

    /**
     * Counts current channel instances by asking for every channel with only its name attribute
     * and counting the response messages: three running instances give 3. Any MQDataException,
     * including the one raised when no channel is running, is logged and returns 0.
     */
    public int getActiveChannels() throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getActiveChannels");
        PCFMessage pcfMessageRequest;
        PCFMessage[] pcfMessageResponses;

        pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);
        pcfMessageRequest.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, "*");
        pcfMessageRequest.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_TYPE, CMQC.MQOT_CURRENT_CHANNEL);
        // Requesting only the name keeps each response small, since only the number of responses
        // is used.
        pcfMessageRequest.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_ATTRS, new int[]{CMQCFC.MQCACH_CHANNEL_NAME});
        try {

            pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

            // The timing log is written only on the failure path, because this return skips it.
            return pcfMessageResponses.length;
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get active channels count. " + errorMessage);
            logger.debug(String.format("Returning getActiveChannels after %dms", Duration.between(start, Instant.now()).toMillis()));
            return 0;
        }
    }

    /**
     * Sends one status inquiry per queue name and turns each record with a queue name into an
     * MQQueueStatusResponse. A failure for one queue is logged and the loop moves on, so the
     * result can be shorter than queueNames.
     */
    public List<MQQueueStatusResponse> getQueuesStatus(List<String> queueNames, int platform, boolean getQsg) throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getQueuesStatus");
        MQQueueStatusResponse queueStatus;
        List<MQQueueStatusResponse> queuesStatus = new ArrayList<>();

        for (String queueName: queueNames) {
            Instant start_inquire = Instant.now();
            PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_STATUS);
            // The name may be generic, in which case one request returns several records and each
            // becomes its own entry.
            pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, queueName);
            pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_STATUS_ATTRS, new int[]{
                    CMQCFC.MQIACF_OLDEST_MSG_AGE,
                    CMQCFC.MQIACF_UNCOMMITTED_MSGS,
                    CMQCFC.MQCACF_LAST_GET_DATE,
                    CMQCFC.MQCACF_LAST_GET_TIME,
                    CMQCFC.MQCACF_LAST_PUT_DATE,
                    CMQCFC.MQCACF_LAST_PUT_TIME,
                    CMQCFC.MQIACF_Q_TIME_INDICATOR,  //		Short & Long Queue Time Indicators
                    CMQC.MQIA_CURRENT_Q_DEPTH,
                    CMQC.MQIA_MONITORING_Q,
                    CMQC.MQIA_OPEN_INPUT_COUNT,
                    CMQC.MQIA_OPEN_OUTPUT_COUNT

            });
            try {
                PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

                for (PCFMessage response : pcfMessageResponses) {
                    // Records without a queue name are skipped; every other attribute below is
                    // read without a presence check.
                    if (response.getParameter(CMQC.MQCA_Q_NAME) != null) {
                        queueStatus = new MQQueueStatusResponse(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());
                        queueStatus.setLastGetDate(response.getStringParameterValue(CMQCFC.MQCACF_LAST_GET_DATE).trim());
                        queueStatus.setLastGetTime(response.getStringParameterValue(CMQCFC.MQCACF_LAST_GET_TIME).trim());
                        queueStatus.setLastPutTime(response.getStringParameterValue(CMQCFC.MQCACF_LAST_PUT_TIME).trim());
                        queueStatus.setLastPutDate(response.getStringParameterValue(CMQCFC.MQCACF_LAST_PUT_DATE).trim());
                        queueStatus.setCurrentQueueDepth(response.getIntParameterValue(CMQC.MQIA_CURRENT_Q_DEPTH));
                        // The monitoring setting becomes its constant name through the "MQMON_.*"
                        // pattern.
                        queueStatus.setMonitoringLevel(MQConstants.lookup(response.getIntParameterValue(CMQC.MQIA_MONITORING_Q), "MQMON_.*"));
                        queueStatus.setOldestMessageAge(response.getIntParameterValue(CMQCFC.MQIACF_OLDEST_MSG_AGE));
                        queueStatus.setUncommittedMessages(response.getIntParameterValue(CMQCFC.MQIACF_UNCOMMITTED_MSGS));
                        queueStatus.setOpenInputHandles(response.getIntParameterValue(CMQC.MQIA_OPEN_INPUT_COUNT));
                        queueStatus.setOpenOutputHandles(response.getIntParameterValue(CMQC.MQIA_OPEN_OUTPUT_COUNT));
						// The time indicator arrives as a two-element list: index 0 is stored as
						// the short indicator and index 1 as the long one.
						int[] queueTimeIndicator = response.getIntListParameterValue(CMQCFC.MQIACF_Q_TIME_INDICATOR);
						queueStatus.setShortQueueTimeIndicator(queueTimeIndicator[0]);
						queueStatus.setLongQueueTimeIndicator(queueTimeIndicator[1]);
						
                        queuesStatus.add(queueStatus);
                    }
                }
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s",
                        MQConstants.lookupCompCode(ex.getCompCode()),
                        MQConstants.lookupReasonCode(ex.getReason()));
                // Only this queue is lost; entries already gathered for earlier names stay in the
                // list.
                logger.error("Could not get queue status for queue " + queueName + ". " + errorMessage);
            }
        }
        logger.debug(String.format("Returning (" + queuesStatus.size() + ") records for getQueuesStatus after %dms", Duration.between(start, Instant.now()).toMillis()));
        return queuesStatus;
    }

    /**
     * Collects the names of local queues that match searchPattern. On z/OS with getQsg true, a
     * second inquiry for shared-disposition queues appends its names to the same list without
     * de-duplication, so a name returned by both inquiries appears twice. A failure in the first
     * inquiry is logged and does not stop the second.
     */
    public ArrayList<String> getQueueNames(String searchPattern, int platform, boolean getQsg) throws MQDataException, IOException {
        Instant start = Instant.now();
        ArrayList<String> queuesResult = new ArrayList<>();
        PCFMessage pcfMessageRequest;
        PCFMessage[] pcfMessageResponses;

        pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_NAMES);
        pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, searchPattern);
        // Restricts the listing to local queues.
        pcfMessageRequest.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_LOCAL);

        try {
            pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

            for (PCFMessage response : pcfMessageResponses) {
                if (response.getParameter(CMQCFC.MQCACF_Q_NAMES) != null) {
                    // The string form of the name list is split on newlines, and each entry is
                    // trimmed of MQ blank padding.
                    String[] queueNames = response.getParameter(CMQCFC.MQCACF_Q_NAMES).getStringValue().split("\n");
                    for (String queueName : queueNames) {
                        queuesResult.add(queueName.trim());
                    }
                }
            }
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not inquire queue names for " + searchPattern + ". " + errorMessage);
        }

        //If z/OS, get Shared QSG Queues
        logger.debug("platform="+String.valueOf(platform)+". getQSG="+String.valueOf(getQsg));
        // Runs only when both conditions hold; on other platforms, or with getQsg false, the
        // result is the first inquiry's list alone.
        if (platform == CMQC.MQPL_ZOS && getQsg) {
            pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_NAMES);
            pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, searchPattern);
            // Adds the shared disposition filter to the same pattern and queue type as the first
            // request.
            pcfMessageRequest.addParameter(CMQC.MQIA_QSG_DISP, CMQC.MQQSGD_SHARED);
            pcfMessageRequest.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_LOCAL);
            logger.debug("Searching queue names with SHARED QSG disposition");
            try {
                pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

                for (PCFMessage response : pcfMessageResponses) {
                    if (response.getParameter(CMQCFC.MQCACF_Q_NAMES) != null) {
                        String[] queueNames = response.getParameter(CMQCFC.MQCACF_Q_NAMES).getStringValue().split("\n");
                        for (String queueName : queueNames) {
                            queuesResult.add(queueName.trim());
                        }
                    }
                }
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s",
                        MQConstants.lookupCompCode(ex.getCompCode()),
                        MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not inquire QSG queue names for " + searchPattern + ". " + errorMessage);
            }
        }

        logger.debug(String.format("Returning (" + queuesResult.size() + ") records for getQueuesNames after %dms", Duration.between(start, Instant.now()).toMillis()));
        // The returned list may hold names from both inquiries, in request order.
        return queuesResult;
    }

    /**
     * Lists the trimmed names of channels matching searchPattern. Unlike the queue-name lookup it
     * has no catch, so an MQDataException, including one raised when no channel matches, reaches
     * the caller.
     */
    public ArrayList<String> getChannelNames(String searchPattern) throws MQDataException, IOException {
        Instant start = Instant.now();
        ArrayList<String> channelsResult = new ArrayList<>();
        PCFMessage pcfMessageRequest;
        PCFMessage[] pcfMessageResponses;

        pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL_NAMES);
        pcfMessageRequest.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, searchPattern);
        pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
        for (PCFMessage response : pcfMessageResponses) {
            if (response.getParameter(CMQCFC.MQCACH_CHANNEL_NAMES) != null) {
                // Same newline split and trim as in getQueueNames.
                String[] channelNames = response.getParameter(CMQCFC.MQCACH_CHANNEL_NAMES).getStringValue().split("\n");
                for (String channelName : channelNames) {
                    channelsResult.add(channelName.trim());
                }
            }
        }
        logger.debug(String.format("Returning (" + channelsResult.size() + ") records for getChannelNames after %dms", Duration.between(start, Instant.now()).toMillis()));
        return channelsResult;
    }

    /**
     * Sends one queue inquiry per name for the depth limits and the get and put inhibit settings,
     * adding the QSG disposition on z/OS when getQsg is true. Each record with a queue name
     * becomes an MQQueueInquiryResponse; a failed queue is logged and skipped.
     */
    public List<MQQueueInquiryResponse> getQueuesInquiry(List<String> queueNames, int platform, boolean getQsg) throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getQueuesInquiry");
        MQQueueInquiryResponse queueInquiry;
        List<MQQueueInquiryResponse> queuesInquiry = new ArrayList<>();

        for (String queueName: queueNames) {
            PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
            pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, queueName);
            // The disposition attribute is requested only in this case, and the read further down
            // uses the same condition, so the two stay in step.
            if (platform == CMQC.MQPL_ZOS && getQsg) {
                pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{
                        CMQC.MQCA_Q_NAME,
                        CMQC.MQIA_INHIBIT_GET,
                        CMQC.MQIA_INHIBIT_PUT,
                        CMQC.MQIA_MAX_Q_DEPTH,
                        CMQC.MQIA_Q_DEPTH_HIGH_LIMIT,
                        CMQC.MQIA_Q_DEPTH_LOW_LIMIT,
                        CMQC.MQIA_QSG_DISP
                });
            } else {
                pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{
                        CMQC.MQCA_Q_NAME,
                        CMQC.MQIA_INHIBIT_GET,
                        CMQC.MQIA_INHIBIT_PUT,
                        CMQC.MQIA_MAX_Q_DEPTH,
                        CMQC.MQIA_Q_DEPTH_HIGH_LIMIT,
                        CMQC.MQIA_Q_DEPTH_LOW_LIMIT
                });
            }
            try {
                PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

                for (PCFMessage response : pcfMessageResponses) {
                    if (response.getParameter(CMQC.MQCA_Q_NAME) != null) {
                        queueInquiry = new MQQueueInquiryResponse(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());

                        // The put inhibit value is read whenever the get inhibit value is present,
                        // without its own check.
                        if (response.getParameter(CMQC.MQIA_INHIBIT_GET) != null) {
                            queueInquiry.setInhibitGet(response.getIntParameterValue(CMQC.MQIA_INHIBIT_GET));
                            queueInquiry.setInhibitPut(response.getIntParameterValue(CMQC.MQIA_INHIBIT_PUT));
                        }
                        // Each limit is set only if the record carries it; otherwise the response
                        // object keeps its default value for that field.
                        if (response.getParameter(CMQC.MQIA_Q_DEPTH_HIGH_LIMIT) != null)
                            queueInquiry.setQDepthHighLimit(response.getIntParameterValue(CMQC.MQIA_Q_DEPTH_HIGH_LIMIT));
                        if (response.getParameter(CMQC.MQIA_Q_DEPTH_LOW_LIMIT) != null)
                            queueInquiry.setQDepthLowLimit(response.getIntParameterValue(CMQC.MQIA_Q_DEPTH_LOW_LIMIT));
                        if (response.getParameter(CMQC.MQIA_MAX_Q_DEPTH) != null)
                            queueInquiry.setMaxQueueDepth(response.getIntParameterValue(CMQC.MQIA_MAX_Q_DEPTH));
                        // Read without a presence check, relying on the attribute having been
                        // requested under the same condition.
                        if (platform == CMQC.MQPL_ZOS && getQsg) {
                            queueInquiry.setQsgDisposition(response.getIntParameterValue(CMQC.MQIA_QSG_DISP));
                        }

                        queuesInquiry.add(queueInquiry);
                    }
                }
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s",
                        MQConstants.lookupCompCode(ex.getCompCode()),
                        MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not inquire queue for " + queueName + ". " + errorMessage);
            }
        }
        logger.debug(String.format("Returning (" + queuesInquiry.size() + ") records for getQueuesInquiry after %dms", Duration.between(start, Instant.now()).toMillis()));
        return queuesInquiry;
    }

    /**
     * Runs in two stages: getStorageClasses first collects the storage classes that have an XCF
     * group name, then one queue inquiry per class, filtered on storage class equality, gathers
     * the trimmed names of matching queues. With no qualifying storage class, no queue inquiry is
     * sent and the list is empty. A failure for one class is logged and the other classes are
     * still queried.
     */
    public List<String> getImsQueues() throws MQDataException, IOException {
        List<String> storageClasses = new ArrayList<String>();
        // Replaces the empty list created just above.
        storageClasses = getStorageClasses();
        Instant start = Instant.now();
        logger.debug("Executing getImsQueues");
        List<String> imsQueues = new ArrayList<String>();

        // The logged duration starts here, so it excludes the time spent in getStorageClasses.
        Instant start_inquire = Instant.now();
        for (String storageClass: storageClasses) {
            PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
            pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, "*");
            logger.debug("Adding search filter EQUAL with storageClasses value = " + storageClass);
            // The queue manager applies the equality filter, so only queues in this storage class
            // are returned.
            pcfMessageRequest.addFilterParameter(CMQC.MQCA_STORAGE_CLASS, CMQCFC.MQCFOP_EQUAL, storageClass);

            // Only the queue name is requested, because nothing else is read from the responses.
            pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{
                                    CMQC.MQCA_Q_NAME
            });
            try {
                PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

                for (PCFMessage response : pcfMessageResponses) {
                    if (response.getParameter(CMQC.MQCA_Q_NAME) != null) {
                        logger.debug("Found IMS queue = " + response.getStringParameterValue(CMQC.MQCA_Q_NAME));
                        imsQueues.add(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());
                    }
                }
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s",
                        MQConstants.lookupCompCode(ex.getCompCode()),
                        MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get IMS queues. " + errorMessage);
            }
        }
        logger.debug(String.format("Returned (" + imsQueues.size() + ") records IMS queues in %dms", Duration.between(start_inquire, Instant.now()).toMillis()));
        return imsQueues;
    }

    /**
     * Sends a reset-statistics command per queue, and only when reset_q_stats is true; otherwise
     * it returns an empty list without contacting the queue manager. The command returns the
     * counts since the previous reset and resets them on the queue manager, so polling every 60
     * seconds gives roughly one minute of enqueue and dequeue counts and a time since reset of
     * about 60. Any other reset of the same queue in between shortens that interval.
     */
    public List<MQQueueResetResponse> getQueuesReset(List<String> queueNames, int platform, boolean getQsg) throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getQueuesReset");
        MQQueueResetResponse queueReset;
        List<MQQueueResetResponse> queuesReset = new ArrayList<>();
        if (reset_q_stats) {
            for (String queueName: queueNames) {
                PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_RESET_Q_STATS);
                pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, queueName);
                try {
                    PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

                    for (PCFMessage response : pcfMessageResponses) {
                        if (response.getParameter(CMQC.MQCA_Q_NAME) != null) {
                            queueReset = new MQQueueResetResponse(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());
                            // The dequeue count is read whenever the enqueue count is present,
                            // without its own check.
                            if (response.getParameter(CMQC.MQIA_MSG_ENQ_COUNT) != null) {
                                queueReset.setEnqueue(response.getIntParameterValue(CMQC.MQIA_MSG_ENQ_COUNT));
                                queueReset.setDequeue(response.getIntParameterValue(CMQC.MQIA_MSG_DEQ_COUNT));
                            }
                            // If absent, the time since reset keeps the response object's default.
                            if (response.getParameter(CMQC.MQIA_TIME_SINCE_RESET) != null)
                                queueReset.setTimeSinceLastReset(response.getIntParameterValue(CMQC.MQIA_TIME_SINCE_RESET));

                            queuesReset.add(queueReset);
                        }
                    }
                } catch (MQDataException ex) {
                    // The failure is logged per queue and the remaining queues are still reset.
                    String errorMessage = String.format("Code: %s, Reason: %s",
                            MQConstants.lookupCompCode(ex.getCompCode()),
                            MQConstants.lookupReasonCode(ex.getReason()));
                    logger.error("Could not get reset stats for queue " + queueName + ". If z/OS, it is necessary to enable Performance events (PERFMEV) to retrieve these stats. " + errorMessage);
                }
            }
        }
        logger.debug(String.format("Returning (" + queuesReset.size() + ") records for getQueuesReset after %dms", Duration.between(start, Instant.now()).toMillis()));
        return queuesReset;
    }

    /**
     * Maps the three listener status constants to upper-case words; any other value gives
     * "UNKNOWN".
     */
    public String getListenerStatusString(int listenerStatus) {
        switch (listenerStatus) {
            case MQConstants.MQSVC_STATUS_STOPPED:
                return "STOPPED";
            case MQConstants.MQSVC_STATUS_RUNNING:
                return "RUNNING";
            case MQConstants.MQSVC_STATUS_RETRYING:
                return "RETRYING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Maps four transport constants to names; any other value gives "Unknown", which differs in
     * letter case from the status mapper's fallback.
     */
    public String getListenerProtocolString(int listenerProtocol) {
        switch (listenerProtocol) {
            case MQConstants.MQXPT_LU62:
                return "LU62";
            case MQConstants.MQXPT_TCP:
                return "TCP";
            case MQConstants.MQXPT_NETBIOS:
                return "NETBIOS";
            case MQConstants.MQXPT_SPX:
                return "SPX";
            default:
                return "Unknown";
        }
    }

    /**
     * Neither branch catches MQDataException, so a failed inquiry reaches the caller. The z/OS
     * branch fills IP, port, protocol and status from the channel initiator reply, without a
     * listener name. The other branch also sets the name, and its port comes from a different
     * parameter id.
     */
    public List<MQListenerResponse> getListeners(int platform) throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getListeners");
        PCFMessage pcfMessageRequest;
        PCFMessage[] pcfMessageResponses;
        List<MQListenerResponse> listeners = new ArrayList<>();

        // The two branches send different commands. Only the z/OS branch skips records lacking
        // an IP address, while the other branch reads every record without checks.
        if (platform == MQConstants.MQPL_ZOS) {
            // Sent without parameters; each reply record is checked for an IP address before use.
            pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL_INIT);
            pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
            for (PCFMessage response : pcfMessageResponses) {
                MQListenerResponse listener = new MQListenerResponse();
                if (response.getParameter(CMQCFC.MQCACH_IP_ADDRESS) != null) {
                    listener.setIp(response.getStringParameterValue(CMQCFC.MQCACH_IP_ADDRESS).trim());
                    // The z/OS reply takes its port from MQIACH_PORT_NUMBER, while the other
                    // branch uses MQIACH_PORT.
                    listener.setPort(response.getIntParameterValue(CMQCFC.MQIACH_PORT_NUMBER));
                    listener.setProtocol(getListenerProtocolString(response.getIntParameterValue(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE)));
                    listener.setStatus(getListenerStatusString(response.getIntParameterValue(CMQCFC.MQIACH_LISTENER_STATUS)));
                    listeners.add(listener);
                }
            }
        } else {
            // The "*" name asks for the status of every listener.
            pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_LISTENER_STATUS);
            pcfMessageRequest.addParameter(CMQCFC.MQCACH_LISTENER_NAME, "*");
            pcfMessageRequest.addParameter(CMQCFC.MQIACF_LISTENER_STATUS_ATTRS, new int[]{
                    CMQCFC.MQIACH_LISTENER_STATUS,
                    CMQCFC.MQCACH_LISTENER_NAME,
                    CMQCFC.MQCACH_IP_ADDRESS,
                    CMQCFC.MQIACH_PORT,
                    CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE
            });
            pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
            for (PCFMessage response : pcfMessageResponses) {
                MQListenerResponse listener = new MQListenerResponse();
                listener.setName(response.getStringParameterValue(CMQCFC.MQCACH_LISTENER_NAME).trim());
                listener.setIp(response.getStringParameterValue(CMQCFC.MQCACH_IP_ADDRESS).trim());
                listener.setPort(response.getIntParameterValue(CMQCFC.MQIACH_PORT));
                listener.setProtocol(getListenerProtocolString(response.getIntParameterValue(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE)));
                listener.setStatus(getListenerStatusString(response.getIntParameterValue(CMQCFC.MQIACH_LISTENER_STATUS)));
                listeners.add(listener);
            }
        }

        // The log line reports no count of listeners found, unlike most other getters.
        logger.debug(String.format("Returning getListeners after %dms", Duration.between(start, Instant.now()).toMillis()));
        return listeners;
    }

    /**
     * Fills name, status, connection count and active channel count. Outside z/OS these come from
     * a queue manager status inquiry. On z/OS the connections are counted from a connection
     * inquiry, the name comes from config and the status is set without being inquired. An
     * MQDataException is logged and the response is returned with only the fields set so far.
     */
    public MQQueueManagerResponse getQueueManagerStatus(int platform) throws MQDataException, IOException {
        Instant start = Instant.now();
        logger.debug("Executing getQueueManagerStatus");
        MQQueueManagerResponse mqQueueManagerResponse = new MQQueueManagerResponse();
        PCFMessage pcfMessageRequest = null;
        PCFMessage[] pcfMessageResponses;
        try {
            if (platform != MQConstants.MQPL_ZOS) {
                pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_MGR_STATUS);
                pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_MGR_STATUS_ATTRS, new int[]{
                        CMQC.MQCA_Q_MGR_NAME,
                        CMQCFC.MQIACF_CONNECTION_COUNT,
                        CMQCFC.MQIACF_Q_MGR_STATUS
                });

                pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
                for (PCFMessage response : pcfMessageResponses) {
                    // Only a record with a status attribute fills the response; if several did,
                    // the last one would win.
                    if (response.getParameter(CMQCFC.MQIACF_Q_MGR_STATUS) != null) {
                        mqQueueManagerResponse.setName(response.getStringParameterValue(CMQC.MQCA_Q_MGR_NAME).trim());
                        mqQueueManagerResponse.setStatus(MQConstants.lookup(response.getIntParameterValue(CMQCFC.MQIACF_Q_MGR_STATUS), "MQSVC_STATUS_.*"));
                        mqQueueManagerResponse.setConnections(response.getIntParameterValue(CMQCFC.MQIACF_CONNECTION_COUNT));
                        // getActiveChannels catches its own MQDataException, so its failure yields
                        // 0 here instead of reaching the catch below.
                        mqQueueManagerResponse.setActiveChannels(getActiveChannels());
                    }
                }
            } else {
                PCFMessage request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CONNECTION);
                // Passes an empty generic connection id as the filter; the connection count is the
                // number of response messages, so 12 messages give 12 connections.
                request.addParameter(CMQCFC.MQBACF_GENERIC_CONNECTION_ID, new byte[0]);
                pcfMessageResponses = pcfMessageAgent.send(request);
                mqQueueManagerResponse.setConnections(pcfMessageResponses.length);
                // The name comes from config, not from the reply.
                mqQueueManagerResponse.setName(queueManagerName);
                // The status is set to the name looked up for MQSVC_STATUS_RUNNING instead of
                // being read from the queue manager.
                mqQueueManagerResponse.setStatus(MQConstants.lookup(MQConstants.MQSVC_STATUS_RUNNING, "MQSVC_STATUS_.*"));
                mqQueueManagerResponse.setActiveChannels(getActiveChannels());
            }
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            // The response is returned with whatever was set before the failure; for example, on
            // z/OS a failed connection inquiry leaves every field unset.
            logger.error("Could not inquire queue manager status. " + errorMessage);
        }
        logger.debug(String.format("Returning getQueueManagerStatus after %dms", Duration.between(start, Instant.now()).toMillis()));
        return mqQueueManagerResponse;
    }

    /**
     * First collects the clusters that name this queue manager, then gathers alias, remote and
     * cluster queues into one MQClusterResponse. A "none found" or "unknown object" result is only
     * a warning and the queue lookups continue. Another error with completion code MQCC_FAILED
     * returns early, carrying the error and the name. Any other error is logged and the method
     * continues.
     */
    public MQClusterResponse getClusterQueueManager() throws IOException {
        MQErrorResponse mqErrorResponse = new MQErrorResponse(false, null);
        MQClusterResponse mqClusterResponse = new MQClusterResponse(mqErrorResponse);
        List<MQClusterAliasQueueResponse> mqClusterAliasQueueResponses = new ArrayList<>();
        List<MQClusterRemoteQueueResponse> mqClusterRemoteQueueResponses = new ArrayList<>();
        List<MQClusterQueueResponse> mqClusterQueueResponses = new ArrayList<>();
        PCFMessage pcfMessageRequest = null;
        PCFMessage[] pcfMessageResponses;
        // Set before the inquiry, so an early error response still carries the queue manager name.
        mqClusterResponse.setName(queueManagerName);

        try {
            pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CLUSTER_Q_MGR);
            // Filters on this queue manager's own name, so only clusters it belongs to are
            // returned.
            pcfMessageRequest.addParameter(CMQC.MQCA_CLUSTER_Q_MGR_NAME, queueManagerName);
            pcfMessageRequest.addParameter(CMQCFC.MQIACF_CLUSTER_Q_MGR_ATTRS, new int[]{
                    CMQC.MQCA_CLUSTER_NAME
            });

            pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
            for (PCFMessage response : pcfMessageResponses) {
                if (response.getParameter(CMQC.MQCA_CLUSTER_NAME) != null) {
                    mqClusterResponse.addCluster(response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim());
                    logger.debug("Cluster Q MGR name = " + response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME));
                }
            }
        } catch (MQDataException ex) {
            // These two reasons mean no cluster entry exists, which is expected for a queue
            // manager outside any cluster.
            if (ex.getReason() != MQConstants.MQRCCF_NONE_FOUND &&
                    ex.getReason() != MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
                String errorMessage = String.format("Code: %s, Reason: %s",
                        MQConstants.lookupCompCode(ex.getCompCode()),
                        MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get cluster queue manager. " + errorMessage);
                // Only a failed completion code stops the method; an error with a warning code
                // falls through to the queue lookups.
                if (ex.getCompCode() == CMQC.MQCC_FAILED) {
                    mqErrorResponse.setError(true);
                    mqErrorResponse.setErrorMessage(errorMessage);
                    mqClusterResponse.setError(mqErrorResponse);
                    return mqClusterResponse;
                }
            } else {
                logger.warn("Could not find any Clustered Queue Manager configured. Continuing");
            }
        }

        logger.info("Getting alias queues");
        // Alias and remote queues are fetched before cluster queues, because getClusterQueues uses
        // both lists to skip names already reported.
        mqClusterAliasQueueResponses = getAliasQueues();
        mqClusterResponse.setAliasQueues(mqClusterAliasQueueResponses);


        logger.info("Getting remote queues");
        mqClusterRemoteQueueResponses = getRemoteQueues();
        mqClusterResponse.setRemoteQueues(mqClusterRemoteQueueResponses);

        logger.info("Getting cluster queues");
        // Cluster queues whose names match an alias or remote entry found above are left out of
        // this list.
        mqClusterQueueResponses = getClusterQueues(mqClusterAliasQueueResponses,mqClusterRemoteQueueResponses);
        mqClusterResponse.setClusterQueues(mqClusterQueueResponses);

        return mqClusterResponse;
    }

    /**
     * Expands a namelist into its trimmed entries, which the alias and remote lookups use as
     * cluster names. An MQDataException is logged and an empty or partial list is returned.
     */
    public List<String> getNameListClusters(String nameList) throws IOException{
        List<String> clusters = new ArrayList<>();
        logger.debug("Inquiring namelist "+nameList);
        PCFMessage pcfMessageRequest = new PCFMessage(MQConstants.MQCMD_INQUIRE_NAMELIST);
        pcfMessageRequest.addParameter(MQConstants.MQCA_NAMELIST_NAME, nameList);
        try {
            PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);

            for (PCFMessage response : pcfMessageResponses) {
                if (response.getParameter(MQConstants.MQCA_NAMES) != null) {
                    logger.info("Inquire namelist response: "+response.getParameter(MQConstants.MQCA_NAMES));
                    // The names come back as a string array, so no newline splitting is needed
                    // here, unlike the name-list inquiries above.
                    String[] nameLists = response.getStringListParameterValue(MQConstants.MQCA_NAMES);
                    for (String name: nameLists) {
                        clusters.add(name.trim());
                    }
                }
            }
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get NameList information for " + nameList + ". " + errorMessage);
        }
        return clusters;
    }

    /**
     * Lists alias queues with their base queue and the clusters they are visible in. It skips
     * names starting with SYSTEM. or MQSERIES.TEMPLATE., blank names or base names, and aliases
     * whose base queue has the alias's own name. An MQDataException, including one from reading an
     * absent attribute, is logged and ends the scan, keeping the aliases already added.
     */
    public List<MQClusterAliasQueueResponse> getAliasQueues() throws IOException{
        List<MQClusterAliasQueueResponse> aliases = new ArrayList<>();
        PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
        pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, "*");
        // Restricts the inquiry to alias queues.
        pcfMessageRequest.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_ALIAS);
        pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{
                CMQC.MQCA_Q_NAME,
                CMQC.MQCA_BASE_Q_NAME,
                CMQC.MQCA_CLUSTER_NAME,
                CMQC.MQCA_CLUSTER_NAMELIST
        });
        try {
            PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
            for (PCFMessage response : pcfMessageResponses) {
                // A record passes only if all of these conditions hold; each attribute except the
                // presence-checked name is read without its own check.
                if (response.getParameter(CMQC.MQCA_Q_NAME) != null &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().startsWith("SYSTEM.") &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().startsWith("MQSERIES.TEMPLATE.") &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().equals("") &&
                        !response.getStringParameterValue(CMQC.MQCA_BASE_Q_NAME).trim().equals("") &&
                        !(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().equals(response.getStringParameterValue(CMQC.MQCA_BASE_Q_NAME).trim()))) {
                    MQClusterAliasQueueResponse mqClusterAliasQueueResponse = new MQClusterAliasQueueResponse();
                    mqClusterAliasQueueResponse.setAliasQueue(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());
                    mqClusterAliasQueueResponse.setBaseQueue(response.getStringParameterValue(CMQC.MQCA_BASE_Q_NAME).trim());
                    // A direct cluster name takes precedence over the namelist. An alias with
                    // neither is still added, with an empty cluster visibility.
                    if (!response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim().equals("")) {
                        mqClusterAliasQueueResponse.addClusterVisibility(response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim());

                    } else if (!response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAMELIST).trim().equals("")) {
                        // Each alias with only a namelist costs an extra namelist inquiry; a
                        // failed inquiry leaves that alias with no clusters, but it is still
                        // added.
                        List<String> clusters = getNameListClusters(response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAMELIST).trim());
                        for (String cluster: clusters) {
                            mqClusterAliasQueueResponse.addClusterVisibility(cluster);
                        }
                    }
                    aliases.add(mqClusterAliasQueueResponse);
                }
            }
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            // Aliases gathered before the failure are still returned.
            logger.error("Could not get alias queues. " + errorMessage);
        }
        return aliases;
    }

    /**
     * Lists remote queue definitions with their target queue, target queue manager and cluster
     * visibility, using the same system-name and blank-name filters as the alias lookup.
     * Definitions with a blank remote queue name or blank remote queue manager name are left out.
     * Errors are logged with the stack trace, and the queues gathered so far are returned.
     */
    public List<MQClusterRemoteQueueResponse> getRemoteQueues() throws IOException{
        List<MQClusterRemoteQueueResponse> remoteQueues = new ArrayList<>();
        PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
        pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, "*");
        // Restricts the inquiry to remote queue definitions.
        pcfMessageRequest.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_REMOTE);
        pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{
                CMQC.MQCA_Q_NAME,
                CMQC.MQCA_CLUSTER_NAME,
                CMQC.MQCA_REMOTE_Q_NAME,
                CMQC.MQCA_REMOTE_Q_MGR_NAME,
                CMQC.MQCA_CLUSTER_NAMELIST
        });
        try {
            PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
            for (PCFMessage response : pcfMessageResponses) {
                // Both the remote queue name and the remote queue manager name must be non-blank
                // for the record to be kept.
                if (response.getParameter(CMQC.MQCA_Q_NAME) != null &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().startsWith("SYSTEM.") &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().startsWith("MQSERIES.TEMPLATE.") &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().equals("") &&
                        !response.getStringParameterValue(CMQC.MQCA_REMOTE_Q_NAME).trim().equals("") &&
                        !response.getStringParameterValue(CMQC.MQCA_REMOTE_Q_MGR_NAME).trim().equals("")) {
                    MQClusterRemoteQueueResponse mqClusterRemoteQueueResponse = new MQClusterRemoteQueueResponse();
                    mqClusterRemoteQueueResponse.setLocalQueue(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());
                    mqClusterRemoteQueueResponse.setRemoteQueue(response.getStringParameterValue(CMQC.MQCA_REMOTE_Q_NAME).trim());
                    mqClusterRemoteQueueResponse.setRemoteQueueManager(response.getStringParameterValue(CMQC.MQCA_REMOTE_Q_MGR_NAME).trim());
                    // As for aliases, a direct cluster name takes precedence and a namelist is
                    // expanded through getNameListClusters.
                    if (!response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim().equals("")) {
                        mqClusterRemoteQueueResponse.addClusterVisibility(response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim());
                        
                    } else if (!response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAMELIST).trim().equals("")) {
                        // A failed namelist expansion leaves this definition with no clusters, but
                        // it is still added.
                        List<String> clusters = getNameListClusters(response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAMELIST).trim());
                        for (String cluster: clusters) {
                            mqClusterRemoteQueueResponse.addClusterVisibility(cluster);
                        }
                    }
                    remoteQueues.add(mqClusterRemoteQueueResponse);
                }
            }
        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s",
                    MQConstants.lookupCompCode(ex.getCompCode()),
                    MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get remote queues. " + errorMessage, ex);
        }
        return remoteQueues;
    }

    /**
     * Lists cluster queue records and keeps each name at most once, leaving out names already
     * present as an alias queue or as a remote definition's local queue. The checks are linear
     * scans of three lists per record. A "none found" or "unknown object" result is only a
     * warning; other errors are logged with the stack trace. Either way, the entries gathered so
     * far are returned.
     */
    public List<MQClusterQueueResponse> getClusterQueues( List<MQClusterAliasQueueResponse> aliasQueues,List<MQClusterRemoteQueueResponse> remoteQueues ) throws IOException{
        List<MQClusterQueueResponse> clusterQueues = new ArrayList<>();
        PCFMessage pcfMessageRequest = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
        pcfMessageRequest.addParameter(CMQC.MQCA_Q_NAME, "*");
        // Restricts the inquiry to cluster queue records.
        pcfMessageRequest.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_CLUSTER);
        pcfMessageRequest.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{
                CMQC.MQCA_Q_NAME,
                CMQC.MQCA_CLUSTER_NAME
        });
        try {
            PCFMessage[] pcfMessageResponses = pcfMessageAgent.send(pcfMessageRequest);
            for (PCFMessage response : pcfMessageResponses) {
                // Records with a blank name are skipped before any duplicate check.
                if (response.getParameter(CMQC.MQCA_Q_NAME) != null &&
                        !response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim().equals("")) {
                    String clusterQueue = response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim();
                    boolean found_existing = false;
                    // Checks alias queues first, then remote definitions, then cluster queues
                    // already added; any single match suppresses the record.
                    for (MQClusterAliasQueueResponse aliasQueue: aliasQueues) {
                        if (aliasQueue.getAliasQueue().equals(clusterQueue)) {
                            found_existing = true;
                            break;
                        }
                    }
                    for (MQClusterRemoteQueueResponse remoteQueue: remoteQueues) {
                        if (remoteQueue.getLocalQueue().equals(clusterQueue)) {
                            found_existing = true;
                            break;
                        }
                    }
                    // Scanning the list being built stops a second record with the same name from
                    // adding a second entry. If "Q1" comes back once for cluster A and once for
                    // cluster B, only cluster A is recorded.
                    for (MQClusterQueueResponse clusterQueueObj: clusterQueues) {
                        if (clusterQueueObj.getLocalQueue().equals(clusterQueue)) {
                            found_existing = true;
                            break;
                        }
                    }
                    if (!found_existing) {
                        MQClusterQueueResponse mqClusterQueueResponse = new MQClusterQueueResponse();
                        mqClusterQueueResponse.setLocalQueue(response.getStringParameterValue(CMQC.MQCA_Q_NAME).trim());
                        // Each kept entry gets exactly one cluster, taken from the first record
                        // with that name.
                        mqClusterQueueResponse.addClusterVisibility(response.getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim());
                        clusterQueues.add(mqClusterQueueResponse);
                    }
                }
            }
        } catch (MQDataException ex) {
            // The same two reasons as in getClusterQueueManager count as "nothing configured" and
            // are only logged as a warning.
            if (ex.getReason() != MQConstants.MQRCCF_NONE_FOUND &&
                    ex.getReason() != MQConstants.MQRC_UNKNOWN_OBJECT_NAME) {
                String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get cluster queues. " + errorMessage, ex);
            } else {
                logger.warn("Could not find any cluster queues configured");
            }
        }
        // Entries gathered before any error are still returned, and the caller stores them in the
        // cluster response.
        return clusterQueues;
    }


}
