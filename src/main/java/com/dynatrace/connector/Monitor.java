/*
 * Runs a polling loop that reads a JSON config file, opens six MQ connections and, about once a
 * minute, gathers queue manager, channel, listener, queue and topology metrics into one shared
 * response object that is written out as pretty-printed JSON. run() parses the config and
 * connects, then loops while no shutdown flag or connection error is set; it stops when the config
 * file has not been modified for three minutes, has never parsed, or shows a new md5checksum. Each
 * cycle, monitor() fetches properties first, because the other tasks read the platform code from
 * them. It then runs the remaining collectors in parallel and merges queue status, inquiry and
 * reset results by queue name. All state lives in static fields shared by those collector threads:
 * a failed MQ completion code sets the shared error, which ends the loop, and lost-connection
 * reasons call gracefullyShutDown(). Queue and channel name lists built from comma-separated
 * wildcard filters are cached for an hour.
 */
package com.dynatrace.connector;

import com.dynatrace.connector.responses.MQChannelResponse;
import com.dynatrace.connector.responses.MQClusterAliasQueueResponse;
import com.dynatrace.connector.responses.MQClusterQueueResponse;
import com.dynatrace.connector.responses.MQClusterRemoteQueueResponse;
import com.dynatrace.connector.responses.MQClusterResponse;
import com.dynatrace.connector.responses.MQErrorResponse;
import com.dynatrace.connector.responses.MQListenerResponse;
import com.dynatrace.connector.responses.MQMetricsResponse;
import com.dynatrace.connector.responses.MQPluginResponse;
import com.dynatrace.connector.responses.MQPropertiesResponse;
import com.dynatrace.connector.responses.MQQueueInquiryResponse;
import com.dynatrace.connector.responses.MQQueueManagerResponse;
import com.dynatrace.connector.responses.MQQueueResetResponse;
import com.dynatrace.connector.responses.MQQueueResponse;
import com.dynatrace.connector.responses.MQQueueStatusResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance shares its state through static fields, so the constructor arguments and all
 * collected results are process-wide; the static helpers are called both from run() and from the
 * parallel collector tasks.
 */
public class Monitor implements Runnable {

    public static Logger logger = LogManager.getLogger(Monitor.class);
    /**
     * Replaced on each successful parseConfigFile call; a failed parse keeps the previous object,
     * so it stays null only when no parse has ever succeeded.
     */
    private static JSONObject configJSON;
    private static String lastPluginVersion = null;

    /**
     * Set by the constructor and combined as tempFolder/endpointID.config to locate the config
     * file.
     */
    private static String tempFolder;
    private static String endpointID;

    /**
     * Taken from the config on the first loop cycle; once set, any different value in a reparsed
     * config ends the loop.
     */
    private static String md5checksum;

    /**
     * Connection error state: connect() replaces it, and the collectors then mutate this same
     * object, which mqPluginResponse also holds, so a failure appears in the output and stops the
     * run loop.
     */
    private static MQErrorResponse mqErrorResponse;
    /**
     * Wrapped in the initial cluster response, so the output reports a cluster section without
     * error until a topology fetch replaces it.
     */
    private static MQErrorResponse mqClusterErrorResponse;
    /**
     * Root object serialised by writeResultsToFile(); it wraps the metrics, error and cluster
     * responses and carries the cycle timestamp and execution time.
     */
    private static MQPluginResponse mqPluginResponse;
    private static MQMetricsResponse mqMetricsResponse;
    private static MQClusterResponse mqClusterResponse;
    /**
     * Checked by the run loop; set by the loop's own exit paths and by gracefullyShutDown().
     */
    public static boolean shutdown = false;

    public static final int OS = 0;

    /**
     * Runs only the timeout tasks of supplyAsync, which complete a still-pending future with its
     * default value.
     */
    private static final ScheduledExecutorService schedulerExecutor = Executors.newScheduledThreadPool(10);
    /**
     * Runs the suppliers passed to supplyAsync; a cached pool creates threads as needed, so the
     * six concurrent connects are not queued behind each other.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private static final int CONNECT_TIMEOUT = 30; // Timeout in seconds for connect()
    /**
     * Cap on how many names a filter can yield; names beyond the first 1000 after de-duplication
     * are dropped.
     */
    private static final int MAX_ITEMS = 1000;
    private static final int BATCH_SIZE = 50;

    /**
     * Six separate connections used in parallel: 1 for properties, listeners and queue manager
     * status, 2 for channels, 3 for queue status and channel name lookups, 4 for queue inquiry and
     * queue name lookups, 5 for resets, 6 for cluster topology and IMS queues.
     */
    private static MQConnector mqConnector1, mqConnector2, mqConnector3, mqConnector4, mqConnector5, mqConnector6;
    /**
     * Per-cycle queue results: monitor() resets them to empty lists, the collector tasks replace
     * them, and monitor() merges them by queue name once all tasks have joined.
     */
    private static List<MQQueueStatusResponse> mqQueueStatusResponses;
    private static List<MQQueueInquiryResponse> mqQueueInquiryResponses;
    private static List<MQQueueResetResponse> mqQueueResetResponses;
    private static List<MQClusterAliasQueueResponse> mqAliasQueueResponses;
    private static List<MQClusterRemoteQueueResponse> mqRemoteQueueResponses;
    private static List<MQClusterQueueResponse> mqClusterQueueResponses;

    private static File configFile;
    /**
     * Results of the last filter evaluation, returned as-is until the hour-long refresh interval
     * has passed.
     */
    private static List<String> filteredQueues, filteredChannels, filteredQsgQueues;
    /**
     * Times of the last refresh of each cached list or hourly fetch; run() sets them two hours in
     * the past so that the first cycle refreshes all of them.
     */
    private static Instant lastQueueNamesRetrieval, lastQsgQueueNamesRetrieval, lastChannelNamesRetrieval, lastTopologyRetrieval, lastIMSRetrieval;
    /**
     * Reread from the config at the start of every cycle and read by the collector tasks.
     */
    private static String channelsFilter, queuesFilter, excludeSystem;

    /**
     * Writes to static fields, so each later instance overrides the paths an earlier one set.
     */
    public Monitor(String tempFolder, String endpointID) {
        Monitor.tempFolder = tempFolder;
        Monitor.endpointID = endpointID;
    }

    @Override
    public void run() {
        logger.info("Starting monitor thread");

        // The file's modification time also serves as the liveness signal checked on every cycle.
        configFile = new File(tempFolder + "/" + endpointID + ".config");
        parseConfigFile(configFile);

        // Instantiate objects
        mqErrorResponse = new MQErrorResponse(false, null);
        mqClusterErrorResponse = new MQErrorResponse(false, null);
        // Must follow parseConfigFile because each connector is built from configJSON; if this
        // returns an error, the loop body never runs.
        mqErrorResponse = connect();
        mqMetricsResponse = new MQMetricsResponse();
        mqClusterResponse = new MQClusterResponse(mqClusterErrorResponse);
        filteredQueues = new ArrayList<>();
        filteredChannels = new ArrayList<>();
        filteredQsgQueues = new ArrayList<>();
        // Two hours back is past every 3600-second window, so the first cycle fetches names,
        // topology and IMS queues.
        lastChannelNamesRetrieval = Instant.now().minus(2, ChronoUnit.HOURS);
        lastQueueNamesRetrieval = Instant.now().minus(2, ChronoUnit.HOURS);
        lastQsgQueueNamesRetrieval = Instant.now().minus(2, ChronoUnit.HOURS);
        lastTopologyRetrieval = Instant.now().minus(2, ChronoUnit.HOURS);
        lastIMSRetrieval = Instant.now().minus(2, ChronoUnit.HOURS);
        // Built after connect() so that it holds the same error object the collectors later
        // mutate.
        mqPluginResponse = new MQPluginResponse(mqMetricsResponse, mqErrorResponse, mqClusterResponse);

        // Each iteration runs one cycle; it exits on the shutdown flag or as soon as a collector
        // has flagged the shared error.
        while (!shutdown && !mqErrorResponse.isError()) {

            // Make sure config file was updated in the last three minutes, otherwise shutdown plugin
            long startTime = System.currentTimeMillis();
            long lastConfigUpdate = configFile.lastModified();

            // File.lastModified returns 0 for a missing file, so a deleted config also stops the
            // loop; a file last written 200000 ms ago exceeds 180000 and stops it as well.
            if (startTime - lastConfigUpdate > 180000) {
                System.out.println(configFile + " not updated last three minutes");
                shutdown = true;
                break;
            }

            // Null only when no parse has ever succeeded, so there is no config to poll with.
            if (configJSON == null) {
                shutdown = true;
                break;
            }

            // If md5checksum changes and is not null, shutdown to refresh with new config file parameters
            if (md5checksum != null && !configJSON.getString("md5checksum").equals(md5checksum)) {
                logger.info("MD5checksum is different, so values in config file changed");
                shutdown = true;
                break;
            }

            // If MD5checksum is the same, proceed with polling metrics
            md5checksum = configJSON.getString("md5checksum");
            // The collector tasks inside monitor() read these fields, so they must be set before
            // monitor() is called.
            channelsFilter = configJSON.getString("channels");
            queuesFilter = configJSON.getString("queues");
            excludeSystem = configJSON.getString("exclude_system");
            // Marks the start of the cycle, before any collection.
            mqPluginResponse.setTimestamp(Instant.now());

            // Null means the freshly reparsed checksum differs; that case is handled by the else
            // branch.
            Long executionTime = monitor();

            if(executionTime != null) {

                mqPluginResponse.setExecutionTime(executionTime);
                // Written only for completed cycles; each write replaces the previous file
                // content.
                writeResultsToFile();

                try {
                    // Keeps cycles about a minute apart: a 12000 ms cycle sleeps 48000 ms, while a
                    // 75000 ms cycle starts the next one at once.
                    long sleepDuration = Math.max(0, 60000 - executionTime);
                    logger.info(String.format("Sleeping for %dms", sleepDuration));
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException ex) {
                    // An interrupt is taken as a stop request; continue re-tests the loop
                    // condition, which is now false.
                    shutdown = true;
                    continue;
                }
            }

            else {
                // Nothing is written here for this cycle, but gracefullyShutDown() after the loop
                // writes the results held so far.
                logger.debug("Config file changed. Ending and restarting");
                shutdown = true;
                break;
            }

        }

        logger.info("Stopping monitor thread");
        // Reached whichever condition ended the loop, so connections are closed and a final
        // results file is written.
        gracefullyShutDown();
    }

    /**
     * Synchronized because worker threads call it on lost connections while the run thread calls
     * it at loop end; each call disconnects all six connectors and rewrites the results file.
     */
    public static synchronized void gracefullyShutDown() {
        logger.debug("Received shutdown signal...");

        shutdown = true;

        logger.debug("Disconnecting all channels");
        disconnect();

        writeResultsToFile();

    }

    /**
     * Reads the whole file into one string, one line at a time, and parses it as a JSON object; a
     * missing file, a read error or invalid JSON is only logged, leaving configJSON at its
     * previous value.
     */
    public static void parseConfigFile(File configFile) {
        logger.debug("Parsing config file");

        try {
            InputStream is = new FileInputStream(configFile);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));

            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                // The newline separators are whitespace to the JSON parser, so joining the lines
                // this way does not change the parsed result.
                sb.append(line).append("\n");
                line = buf.readLine();
            }

            buf.close();

            configJSON = new JSONObject(sb.toString());

        } catch (FileNotFoundException e1) {
            logger.error("Config file not found", e1);
        } catch (IOException e) {
            logger.error("Reading config file", e);
        } catch (JSONException e) {
            logger.error("Error parsing config into JSON", e);
        }
    }

    /**
     * Serialises mqPluginResponse with pretty-printed Gson to
     * Main.currentPath/Main.endpointID.json; an IO failure is only logged.
     */
    public static void writeResultsToFile() {
        String resultsFileName = String.format("%s.json", Main.endpointID);
        logger.info(String.format("Writing results to %s...", resultsFileName));
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        try {
            Path filePath = Paths.get(Main.currentPath, resultsFileName);
            // FileWriter opened without append, so the file holds only the latest snapshot.
            FileWriter f = new FileWriter(filePath.toString());
            gson.toJson(mqPluginResponse, f);
            f.flush();
            f.close();
        } catch (IOException ex) {
            logger.error(String.format("Could not write results to %s", resultsFileName), ex);
        }
    }

    /**
     * Runs one collection cycle and returns its duration in milliseconds, or null when the
     * checksum in the freshly parsed config differs from md5checksum.
     */
    public Long monitor() {
        logger.debug("Running monitor()");

        // Reparsing before any MQ work lets a checksum change written since the loop's check be
        // caught in this same cycle.
        parseConfigFile(configFile);
        JSONObject configJSONScrubbed = configJSON;
        // The scrubbed variable refers to the same object as configJSON, so both keys are removed
        // from the shared config before it is logged.
        configJSONScrubbed.remove("password");
        configJSONScrubbed.remove("ssl_keystore_pswd");
        logger.debug("configJSON in monitor() = " + configJSONScrubbed.toString());
        configJSONScrubbed = null;

        if (md5checksum == null || !configJSON.getString("md5checksum").equals(md5checksum)) {
            return null;
        }


        // Timing starts after the reparse, so the reported time covers MQ collection and merging
        // only.
        Instant startTime = Instant.now();

        // Create lists
        List<MQQueueResponse> mqQueueResponses = new ArrayList<>();
        // Reset every cycle, so a collector that is skipped or fails leaves an empty list rather
        // than the previous cycle's data.
        mqQueueStatusResponses = new ArrayList<>();
        mqQueueInquiryResponses = new ArrayList<>();
        mqQueueResetResponses = new ArrayList<>();
        mqAliasQueueResponses = new ArrayList<>();
        mqRemoteQueueResponses = new ArrayList<>();
        mqClusterQueueResponses = new ArrayList<>();
        List<MQChannelResponse> mqChannelResponses = new ArrayList<>();
        List<MQListenerResponse> mqListenerResponses = new ArrayList<>();

        // Attach the lists to the metrics response
        mqMetricsResponse.setQueues(mqQueueResponses);
        // The queue list attached above is filled in place after the collectors finish; the
        // channel and listener collectors replace their lists on success and leave these empty
        // ones otherwise.
        mqMetricsResponse.setChannels(mqChannelResponses);
        mqMetricsResponse.setListeners(mqListenerResponses);
        // Attached every cycle so that the output carries the current shared error object.
        mqPluginResponse.setError(mqErrorResponse);

        // When a connection error is already recorded, nothing is collected and the cycle returns
        // only its timing, with empty lists.
        if(!mqErrorResponse.isError()) {
            CompletableFuture<Void> futureProperties = CompletableFuture.runAsync(() -> getProperties(mqConnector1, mqMetricsResponse));
            // Joined before the rest start, because every other task reads the platform code from
            // the properties this task stores.
            futureProperties.join();
            // The remaining eight tasks run concurrently on the default async pool, so tasks
            // sharing connector 1 or connector 6 issue requests at the same time.
            CompletableFuture<Void> futureChannels = CompletableFuture.runAsync(() -> getChannels(mqConnector2, mqMetricsResponse.getProperties().getPlatformCode(), mqMetricsResponse));
            CompletableFuture<Void> futureQueueStatus = CompletableFuture.runAsync(() -> getQueuesStatus(mqConnector3, mqMetricsResponse.getProperties().getPlatformCode()));
            CompletableFuture<Void> futureQueueInquiries = CompletableFuture.runAsync(() -> getQueuesInquiry(mqConnector4, mqMetricsResponse.getProperties().getPlatformCode()));
            CompletableFuture<Void> futureQueueResets = CompletableFuture.runAsync(() -> getQueuesReset(mqConnector5, mqMetricsResponse.getProperties().getPlatformCode()));
            // Cluster and IMS tasks both use connector 6, and each fetches at most once an hour.
            CompletableFuture<Void> futureClusterQueueManager = CompletableFuture.runAsync(() -> getClusterQueueManager(mqConnector6));
            CompletableFuture<Void> futureImsQueues = CompletableFuture.runAsync(() -> getImsQueues(mqConnector6, mqMetricsResponse.getProperties().getPlatformCode()));
            CompletableFuture<Void> futureListenerStatus = CompletableFuture.runAsync(() -> getListeners(mqConnector1, mqMetricsResponse));
            CompletableFuture<Void> futureQueueManagerStatus = CompletableFuture.runAsync(() -> getQueueManagerStatus(mqConnector1, mqMetricsResponse));
            // Waits for all eight so that the shared result lists are final before the merge;
            // futureProperties has already completed.
            CompletableFuture.allOf(futureChannels, futureQueueStatus, futureListenerStatus, futureQueueManagerStatus, futureQueueInquiries, futureQueueResets, futureClusterQueueManager, futureImsQueues).join();

            // Only queues with a status entry reach the output; inquiry or reset data for a queue
            // without one is dropped.
            for (MQQueueStatusResponse mqQueueStatusResponse : mqQueueStatusResponses) {
                MQQueueResponse queue = new MQQueueResponse(mqQueueStatusResponse.getName());
                queue.setStatus(mqQueueStatusResponse);

                // Linear search with an exact-name match that takes the first hit and yields null
                // when there is none, so with n queues the merge costs about n squared
                // comparisons.
                MQQueueInquiryResponse mqQueueInquiryResponse = mqQueueInquiryResponses
                        .stream()
                        .filter(queueInquiryResponse -> mqQueueStatusResponse.getName().equals(queueInquiryResponse.getName()))
                        .findFirst().orElse(null);

                // Null when that queue had no inquiry entry, for example because the inquiry task
                // failed.
                queue.setInquiry(mqQueueInquiryResponse);

                // Get the reset response for this specific queue
                MQQueueResetResponse mqQueueResetResponse = mqQueueResetResponses
                        .stream()
                        .filter(queueResetResponse -> mqQueueStatusResponse.getName().equals(queueResetResponse.getName()))
                        .findFirst().orElse(null);

                queue.setReset(mqQueueResetResponse);

                // Appends to the list already attached to mqMetricsResponse, so it does not need
                // to be set again.
                mqQueueResponses.add(queue);
            }

        }

        return Duration.between(startTime, Instant.now()).toMillis();
    }

    /**
     * Builds six connectors from the current configJSON and connects them in parallel, each
     * bounded by CONNECT_TIMEOUT seconds; returns a no-error response, or the error of the last
     * failing connector in list order.
     */
    public static MQErrorResponse connect() {
        logger.debug("Running connect");

        AtomicReference<MQErrorResponse> mqErrorResponse = new AtomicReference<>(new MQErrorResponse(false, ""));

        mqConnector1 = new MQConnector(configJSON);
        mqConnector2 = new MQConnector(configJSON);
        mqConnector3 = new MQConnector(configJSON);
        mqConnector4 = new MQConnector(configJSON);
        mqConnector5 = new MQConnector(configJSON);
        mqConnector6 = new MQConnector(configJSON);

        List<CompletableFuture<MQErrorResponse>> futureConnects = new ArrayList<>();
        // A connect still running after 30 s is replaced by this timeout error, and supplyAsync
        // interrupts its thread.
        futureConnects.add(supplyAsync(mqConnector1::connect, CONNECT_TIMEOUT, TimeUnit.SECONDS, new MQErrorResponse(true, "Timeout connecting to Queue Manager")));
        futureConnects.add(supplyAsync(mqConnector2::connect, CONNECT_TIMEOUT, TimeUnit.SECONDS, new MQErrorResponse(true, "Timeout connecting to Queue Manager")));
        futureConnects.add(supplyAsync(mqConnector3::connect, CONNECT_TIMEOUT, TimeUnit.SECONDS, new MQErrorResponse(true, "Timeout connecting to Queue Manager")));
        futureConnects.add(supplyAsync(mqConnector4::connect, CONNECT_TIMEOUT, TimeUnit.SECONDS, new MQErrorResponse(true, "Timeout connecting to Queue Manager")));
        futureConnects.add(supplyAsync(mqConnector5::connect, CONNECT_TIMEOUT, TimeUnit.SECONDS, new MQErrorResponse(true, "Timeout connecting to Queue Manager")));
        // Connector 6 uses the overload that takes an argument, and the value is passed through
        // unchanged.
        futureConnects.add(supplyAsync(() -> mqConnector6.connect(600), CONNECT_TIMEOUT, TimeUnit.SECONDS, new MQErrorResponse(true, "Timeout connecting to Queue Manager")));

        // Waits on each future in turn; since the connects run concurrently, the total wait is
        // bounded by the slowest connect or by its 30 s timeout.
        futureConnects.forEach(futureConnect -> CompletableFuture.allOf(futureConnect).join());
        futureConnects.forEach(futureConnect -> {
            try {
                MQErrorResponse error = futureConnect.get();
                // Later errors overwrite earlier ones, so when connectors 2 and 5 both fail,
                // connector 5's error is returned.
                if (error.isError()) {
                    mqErrorResponse.set(error);
                    logger.debug("futureConnect error = " + error.getErrorMessage());
                }
            } catch (InterruptedException | ExecutionException ex) {
                logger.error("Thread was interrupted while connecting", ex);
            }
        });

        return mqErrorResponse.get();
    }

    /**
     * Disconnects all six connectors concurrently and waits for each; connect() must have run
     * first, because every connector reference is dereferenced.
     */
    public static void disconnect() {
        List<CompletableFuture<Void>> futureDisconnects = new ArrayList<>();
        futureDisconnects.add(CompletableFuture.runAsync(mqConnector1::disconnect));
        futureDisconnects.add(CompletableFuture.runAsync(mqConnector2::disconnect));
        futureDisconnects.add(CompletableFuture.runAsync(mqConnector3::disconnect));
        futureDisconnects.add(CompletableFuture.runAsync(mqConnector4::disconnect));
        futureDisconnects.add(CompletableFuture.runAsync(mqConnector5::disconnect));
        futureDisconnects.add(CompletableFuture.runAsync(mqConnector6::disconnect));

        futureDisconnects.forEach(futureDisconnect -> CompletableFuture.allOf(futureDisconnect).join());
        logger.debug(String.format("Successfully disconnected %d channels", futureDisconnects.size()));
    }

    /**
     * Stores the queue manager properties and, when a dead-letter queue is named and dlq_alert is
     * "true", adds that queue's current depth.
     */
    public static void getProperties(MQConnector mqConnector, MQMetricsResponse mqMetricsResponse) {

        try {
            MQPropertiesResponse properties = mqConnector.getProperties();

            // Stored before the dead letter depth lookup, so a failed lookup leaves the depth at 0
            // and keeps the properties of this cycle.
            mqMetricsResponse.setProperties(properties);

            // An empty dead-letter queue name skips the depth lookup entirely.
            if (!properties.getDeadLetterQueueName().equals("") && configJSON.getString("dlq_alert").equals("true")) {
                properties.setDeadLetterQueueDepth(mqConnector.getQueueDepth(properties.getDeadLetterQueueName()));
            }

        } catch (MQException ex) {
            // Both the completion code and the reason code are turned into constant names for the
            // log message.
            String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get depth of Dead Letter Queue " + errorMessage, ex);

        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get properties " + errorMessage, ex);

            // Warnings are only logged. mqErrorResponse is the object held by mqPluginResponse,
            // so setting it puts the error in the output and makes the run loop exit after this
            // cycle.
            if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                mqErrorResponse.setError(true);
                mqErrorResponse.setErrorMessage(errorMessage);

                // Only broken, missing or failed connections trigger an immediate shutdown from
                // this worker thread; other failures reach the loop only through the shared error.
                if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                    logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                    gracefullyShutDown();
                }
            }
        } catch (IOException ex) {
            logger.error("IO Error getting properties", ex);
        }
    }

    /**
     * Replaces the channel list with metrics for the channels the filter selects; an empty filter
     * skips the call and leaves the empty list that monitor() attached.
     */
    public static void getChannels(MQConnector mqConnector, int platform, MQMetricsResponse mqMetricsResponse) {

        try {
            if (!channelsFilter.equals("")) {
                // Served from the hourly cache unless the hour has passed, in which case connector
                // 3 may be asked for all channel names.
                List<String> channelNames = getChannelNames(channelsFilter);

                List<MQChannelResponse> channels = mqConnector.getChannels(channelNames, platform);

                // Writes to the shared response are serialised on Main.class, the lock every
                // collector uses.
                synchronized (Main.class) {
                    mqMetricsResponse.setChannels(channels);
                }
            }

        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get channels " + errorMessage, ex);
            // A channel failure reports zero active channels on the queue manager response.
            mqMetricsResponse.getQueueManager().setActiveChannels(0);

            if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                mqErrorResponse.setError(true);
                mqErrorResponse.setErrorMessage(errorMessage);

                if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                    logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                    gracefullyShutDown();
                }
            }
        } catch (IOException ex) {
            logger.error("IO Error getting channels", ex);
        }
    }

    /**
     * Fills mqQueueStatusResponses for the filtered queues; an empty filter does nothing, leaving
     * the empty list that monitor() set.
     */
    public static void getQueuesStatus(MQConnector mqConnector, int platform) {
        if (!queuesFilter.equals("")) {

            try {
                List<String> queueNames;

                // Locked because getQueueNames reads and writes the shared cache and timestamp;
                // the status, inquiry and reset tasks call it at the same moment, so when a
                // refresh is due the first to enter refreshes and the others get the cached list.
                synchronized (Main.class) {
                    // Group names are requested only when get_qsg is "true", the platform is z/OS
                    // and the queue manager reports membership of a queue-sharing group.
                    if (configJSON.get("get_qsg").equals("true") && platform == CMQC.MQPL_ZOS && mqMetricsResponse.getProperties().getIsQSG()) {
                        queueNames = getQueueNames(queuesFilter, platform, true);
                    }

                    else {
                        queueNames = getQueueNames(queuesFilter, platform, false);
                    }
                }

                mqQueueStatusResponses = mqConnector.getQueuesStatus(queueNames, platform, false);
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get queue names " + errorMessage, ex);

                if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                    mqErrorResponse.setError(true);
                    mqErrorResponse.setErrorMessage(errorMessage);

                    if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                        logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                        gracefullyShutDown();
                    }
                }
            } catch (IOException ex) {
                logger.error("IO Error getting queue names", ex);
            }
        }
    }

    /**
     * Same name selection as getQueuesStatus, but the group decision is made once and passed both
     * to the name lookup and to the inquiry call.
     */
    public static void getQueuesInquiry(MQConnector mqConnector, int platform) {
        if (!queuesFilter.equals("")) {

            try {
                List<String> queueNames;
                boolean getQsg = false;

                if (configJSON.get("get_qsg").equals("true") && platform == CMQC.MQPL_ZOS && mqMetricsResponse.getProperties().getIsQSG()) {
                    getQsg = true;
                }

                // Only the shared name cache is locked; the inquiry call itself runs unlocked, so
                // the three queue tasks overlap.
                synchronized (Main.class) {
                    queueNames = getQueueNames(queuesFilter, platform, getQsg);
                }

                mqQueueInquiryResponses = mqConnector.getQueuesInquiry(queueNames, platform, getQsg);
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get queue names " + errorMessage, ex);

                if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                    mqErrorResponse.setError(true);
                    mqErrorResponse.setErrorMessage(errorMessage);

                    if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                        logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                        gracefullyShutDown();
                    }
                }
            } catch (IOException ex) {
                logger.error("IO Error getting queue names", ex);
            }
        }
    }

    /**
     * Fills mqQueueResetResponses for the filtered queues, choosing names the same way as the
     * status collector.
     */
    public static void getQueuesReset(MQConnector mqConnector, int platform) {
        if (!queuesFilter.equals("")) {

            try {
                List<String> queueNames;

                synchronized (Main.class) {
                    if (configJSON.get("get_qsg").equals("true") && platform == CMQC.MQPL_ZOS && mqMetricsResponse.getProperties().getIsQSG()) {
                        queueNames = getQueueNames(queuesFilter, platform, true);
                    }

                    else {
                        queueNames = getQueueNames(queuesFilter, platform, false);
                    }
                }

                mqQueueResetResponses = mqConnector.getQueuesReset(queueNames, platform, false);
            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get queue reset names " + errorMessage, ex);

                if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                    mqErrorResponse.setError(true);
                    mqErrorResponse.setErrorMessage(errorMessage);

                    if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                        logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                        gracefullyShutDown();
                    }
                }
            } catch (IOException ex) {
                logger.error("IO Error getting queue reset names", ex);
            }
        }
    }

    /**
     * Fetches listener metrics for the platform code stored by getProperties and replaces the
     * listener list under the shared lock.
     */
    public static void getListeners(MQConnector mqConnector, MQMetricsResponse mqMetricsResponse) {
        try {
            List<MQListenerResponse> listeners = mqConnector.getListeners(mqMetricsResponse.getProperties().getPlatformCode());

            synchronized (Main.class) {
                mqMetricsResponse.setListeners(listeners);
            }

        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get listener metrics " + errorMessage, ex);

            if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                mqErrorResponse.setError(true);
                mqErrorResponse.setErrorMessage(errorMessage);

                if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                    logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                    gracefullyShutDown();
                }
            }
        } catch (IOException ex) {
            logger.error("IO error getting listener metrics", ex);
        }
    }

    /**
     * Fetches queue manager status and stores it under the shared lock; failures follow the same
     * completion-code rules as the other collectors.
     */
    public static void getQueueManagerStatus(MQConnector mqConnector, MQMetricsResponse mqMetricsResponse) {

        try {
            MQQueueManagerResponse mqQueueManagerResponse = mqConnector.getQueueManagerStatus(mqMetricsResponse.getProperties().getPlatformCode());

            synchronized (Main.class) {
                mqMetricsResponse.setQueueManager(mqQueueManagerResponse);
            }

        } catch (MQDataException ex) {
            String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
            logger.error("Could not get queue manager status " + errorMessage, ex);

            if(ex.getCompCode() == CMQC.MQCC_FAILED) {
                mqErrorResponse.setError(true);
                mqErrorResponse.setErrorMessage(errorMessage);

                if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                    logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                    gracefullyShutDown();
                }
            }
        } catch (IOException ex) {
            logger.error("IO error getting queue manager status", ex);
        }
    }

    /**
     * Refreshes cluster topology at most once every 3600 s and only when get_topology is "true";
     * the error check below runs on every eligible cycle against the stored cluster response.
     */
    public static void getClusterQueueManager(MQConnector mqConnector) {

        if (lastTopologyRetrieval.until(Instant.now(), ChronoUnit.SECONDS) > 3600) {

            try {
                if( configJSON.getString("get_topology").equals("true") ) {
                    // Replaces the static cluster response and, below, the one inside
                    // mqPluginResponse, so the output shows the new topology.
                    mqClusterResponse = mqConnector.getClusterQueueManager();

                    synchronized (Main.class) {
                        mqPluginResponse.setMqClusterResponse(mqClusterResponse);
                    }

                    // Updated only after a fetch, so with get_topology off this method is
                    // re-entered every cycle without querying.
                    lastTopologyRetrieval = Instant.now();
                }

                // Cluster errors arrive as a response field rather than as an exception, so a
                // failure is copied into the shared connection error, which ends the run loop.
                if(mqClusterResponse.getError().isError()) {
                    mqErrorResponse.setError(true);
                    mqErrorResponse.setErrorMessage(mqClusterResponse.getError().getErrorMessage());

                    // No reason code is available here, so lost connections are detected by the
                    // reason names inside the error text.
                    if (mqClusterResponse.getError().getErrorMessage().contains("MQRC_CONNECTION_BROKEN") || mqClusterResponse.getError().getErrorMessage().contains("MQRC_NOT_CONNECTED") || mqClusterResponse.getError().getErrorMessage().contains("MQRC_CONNECTION_ERROR")) {
                        logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                        gracefullyShutDown();
                    }
                }
            } catch (IOException ex) {
                logger.error("IO error getting cluster queue manager status", ex);
            }

        }
    }

    /**
     * Only on z/OS, at most once every 3600 s and only when get_topology is "true", stores the IMS
     * queue names from connector 6 in the plugin response.
     */
    public static void getImsQueues(MQConnector mqConnector, int platform) {

        if (platform == CMQC.MQPL_ZOS && lastIMSRetrieval.until(Instant.now(), ChronoUnit.SECONDS) > 3600) {

            try {
                if (configJSON.getString("get_topology").equals("true")) {

                    List<String> imsQueues = mqConnector.getImsQueues();

                    synchronized (Main.class) {
                        mqPluginResponse.setImsQueues(imsQueues);
                    }

                    lastIMSRetrieval = Instant.now();
                }

            } catch (MQDataException ex) {
                String errorMessage = String.format("Code: %s, Reason: %s", MQConstants.lookupCompCode(ex.getCompCode()), MQConstants.lookupReasonCode(ex.getReason()));
                logger.error("Could not get ims queues " + errorMessage, ex);

                if (ex.getCompCode() == CMQC.MQCC_FAILED) {
                    mqErrorResponse.setError(true);
                    mqErrorResponse.setErrorMessage(errorMessage);

                    if (ex.getReason() == CMQC.MQRC_CONNECTION_BROKEN || ex.getReason() == CMQC.MQRC_NOT_CONNECTED || ex.getReason() == CMQC.MQRC_CONNECTION_ERROR) {
                        logger.error("Connection lost. Disconnecting. Sending shutdown signal");
                        gracefullyShutDown();
                    }
                }
            } catch (IOException ex) {
                logger.error("IO error getting ims queues", ex);
            }
        }
    }


    /**
     * Turns a comma-separated filter into a de-duplicated list of at most MAX_ITEMS queue names,
     * cached for an hour in filteredQueues, while an empty filter always recomputes; entries
     * starting with - or ~ exclude, plain entries are kept as given, and wildcard entries match a
     * full name list fetched once per call.
     */
    public static List<String> getQueueNames(String filterQueues, int platform, boolean getQsg) {

        if (filterQueues.length() == 0 || lastQueueNamesRetrieval.until(Instant.now(), ChronoUnit.SECONDS) > 3600) {
            boolean ran_once = false;

            List<String> items = new ArrayList<>();
            List<String> queuesResult = new ArrayList<>();
            List<String> inclusions = new ArrayList<>();
            List<String> exclusions = new ArrayList<>();

            // Example: for "APP.*,-APP.TEST*,ORDERS" with queues APP.IN and APP.TEST1, APP.* adds
            // both, ORDERS is added literally, and the exclusion then removes APP.TEST1, giving
            // [APP.IN, ORDERS].
            String[] queueItems = filterQueues.split(",");

            logger.debug("Searching because filterQueues.length=" + filterQueues.length() + ". lastQueueNamesRetrieval=" + lastQueueNamesRetrieval);

            for (String eachQueue : queueItems) {
                // The leading sign is stripped, so "-APP.TEST*" is stored as the pattern
                // "APP.TEST*".
                if (eachQueue.startsWith("-") || eachQueue.startsWith("~")) {
                    exclusions.add(eachQueue.substring(1));
                } else if (!eachQueue.contains("*")) {
                    // Plain names are kept without checking that the queue exists.
                    inclusions.add(eachQueue);
                    items.add(eachQueue);
                } else {
                    // If the fetch fails, ran_once stays false, so the next wildcard entry retries
                    // while this one matches against an empty list.
                    if (!ran_once) {
                        try {
                            logger.debug("Searching for all queue names, filtering after");
                            queuesResult = mqConnector4.getQueueNames("*", platform, getQsg);
                            ran_once = true;
                        } catch (MQDataException ex) {
                            logger.error("Error getting queue names for " + eachQueue, ex);
                        } catch (IOException ex) {
                            logger.error("Error running thread to get queue names", ex);
                        }
                    }

                    // A filter of just "*" takes every queue
                    if (eachQueue.equals("*")) {
                        items.addAll(queuesResult);
                    } else {
                        for (int i = 0; i < queuesResult.size(); i++) {
                            // Only a leading or trailing * is understood: "*X*" matches names
                            // containing X, "X*" names starting with the text before the first *,
                            // "*X" names ending with X; a pattern such as "A*B" matches nothing.
                            if (eachQueue.startsWith("*") && eachQueue.endsWith("*")) {   // Startswith and EndsWith

                                if (queuesResult.get(i).contains(eachQueue.substring(1, eachQueue.length() - 1))) {
                                    items.add(queuesResult.get(i));
                                }

                            } else if (eachQueue.endsWith("*")) {                          // EndsWith
                                if (queuesResult.get(i).startsWith(eachQueue.substring(0, eachQueue.indexOf("*")))) {
                                    items.add(queuesResult.get(i));
                                }
                            } else if (eachQueue.startsWith("*")) {                          // StartsWith
                                if (queuesResult.get(i).endsWith(eachQueue.substring(1))) {
                                    items.add(queuesResult.get(i));
                                }
                            }
                        }
                    }
                }
            }

            // When exclude_system is "true", every name starting with SYSTEM. is removed.
            if (excludeSystem.equals("true")) {
                exclusions.add("SYSTEM.*");
            }

            logger.debug("Exclusions: " + exclusions.toString());
            logger.debug("Inclusions: " + inclusions.toString());

            for (String exclusion : exclusions) {
                if (exclusion.startsWith("*") && exclusion.endsWith("*")) {
                    // Iterates backwards so that removing an index does not shift entries still to
                    // be checked.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).contains(exclusion.substring(1, exclusion.length() - 1))) {
                            items.remove(i);
                        }
                    }
                } else if (exclusion.endsWith("*")) {                          // EndsWith
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).startsWith(exclusion.substring(0, exclusion.indexOf("*")))) {
                            items.remove(i);
                        }
                    }
                } else if (exclusion.startsWith("*")) {                          // StartsWith
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).endsWith(exclusion.substring(1))) {
                            items.remove(i);
                        }
                    }
                }
            }

            // Removes exclusions and duplicates and limits results to 1000
            items.removeAll(exclusions);
            // LinkedHashSet drops repeated names while keeping first-seen order, so the limit
            // below keeps the earliest matches.
            Set<String> set = new LinkedHashSet<>();
            set.addAll(items);
            items.clear();
            items.addAll(set);
            List<String> finalItems = items.stream()
                    .limit(MAX_ITEMS)
                    .collect(Collectors.toList());

            logger.debug("Final items: " + finalItems.toString());

            // Cache and timestamp are updated together, so calls in the next hour return this
            // list.
            filteredQueues = finalItems;
            lastQueueNamesRetrieval = Instant.now();

            return finalItems;
        }

        else {
            // The cached list is returned whatever filter or group flag is passed in.
            return filteredQueues;
        }
    }

    /**
     * Same filter evaluation as getQueueNames, but it always requests group names, keeps its own
     * hourly cache and removes names already in filteredQueues.
     */
    public static List<String> getQsgQueueNames(String filterQueues, int platform) {
        if (lastQsgQueueNamesRetrieval.until(Instant.now(), ChronoUnit.SECONDS) > 3600) {
            boolean ran_once = false;

            List<String> items = new ArrayList<>();
            List<String> queuesResult = new ArrayList<>();
            List<String> inclusions = new ArrayList<>();
            List<String> exclusions = new ArrayList<>();

            String[] queueItems = filterQueues.split(",");

            logger.debug("Searching because lastQsgQueueNamesRetrieval=" + lastQsgQueueNamesRetrieval);

            for (String eachQueue : queueItems) {
                if (eachQueue.startsWith("-") || eachQueue.startsWith("~")) {
                    exclusions.add(eachQueue.substring(1));
                } else if (!eachQueue.contains("*")) {
                    inclusions.add(eachQueue);
                    items.add(eachQueue);
                } else {
                    if (!ran_once) {
                        try {
                            logger.debug("Searching for *, filtering after");
                            queuesResult = mqConnector4.getQueueNames("*", platform, true);
                            ran_once = true;
                        } catch (MQDataException ex) {
                            logger.error("Error getting queue names for " + eachQueue, ex);
                        } catch (IOException ex) {
                            logger.error("Error running thread to get queue names", ex);
                        }
                    }

                    // A filter of just "*" takes every queue
                    if (eachQueue.equals("*")) {
                        items.addAll(queuesResult);
                    } else {

                        for (int i = 0; i < queuesResult.size(); i++) {

                            if (eachQueue.startsWith("*") && eachQueue.endsWith("*")) {        // Startswith and EndsWith
                                if (queuesResult.get(i).contains(eachQueue.substring(1, eachQueue.length() - 1))) {
                                    items.add(queuesResult.get(i));
                                }

                            } else if (eachQueue.endsWith("*")) {                          // EndsWith
                                if (queuesResult.get(i).startsWith(eachQueue.substring(0, eachQueue.indexOf("*")))) {
                                    items.add(queuesResult.get(i));
                                }
                            } else if (eachQueue.startsWith("*")) {                          // StartsWith
                                if (queuesResult.get(i).endsWith(eachQueue.substring(1))) {
                                    items.add(queuesResult.get(i));
                                }
                            }
                        }
                    }
                }
            }

            if (excludeSystem.equals("true")) {
                exclusions.add("SYSTEM.*");
            }

            logger.debug("Exclusions: " + exclusions.toString());
            logger.debug("Inclusions: " + inclusions.toString());

            for (String exclusion : exclusions) {
                if (exclusion.startsWith("*") && exclusion.endsWith("*")) {
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).contains(exclusion.substring(1, exclusion.length() - 1))) {
                            items.remove(i);
                        }
                    }
                } else if (exclusion.endsWith("*")) {                          // EndsWith
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).startsWith(exclusion.substring(0, exclusion.indexOf("*")))) {
                            items.remove(i);
                        }
                    }
                } else if (exclusion.startsWith("*")) {                          // StartsWith
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).endsWith(exclusion.substring(1))) {
                            items.remove(i);
                        }
                    }
                }
            }

            // Removes exclusions, duplicates and already filtered queues and limits results to 1000
            items.removeAll(exclusions);
            Set<String> set = new LinkedHashSet<>();
            set.addAll(items);
            items.clear();
            items.addAll(set);
            // Compares against whatever filteredQueues currently holds, so the result depends on
            // getQueueNames having filled it.
            items.removeAll(filteredQueues);
            List<String> finalItems = items.stream()
                    .limit(MAX_ITEMS)
                    .collect(Collectors.toList());

            logger.debug("Final qsg items: " + finalItems.toString());

            filteredQsgQueues = finalItems;
            lastQsgQueueNamesRetrieval = Instant.now();

            return finalItems;
        }

        else {
            return filteredQsgQueues;
        }
    }

    /**
     * Same filter grammar as getQueueNames, applied to channels, with connector 3 doing the
     * one-time full name fetch and filteredChannels as the hourly cache.
     */
    public static List<String> getChannelNames(String filterChannels) {

        if (filterChannels.length() == 0 || lastChannelNamesRetrieval.until(Instant.now(), ChronoUnit.SECONDS) > 3600) {

            List<String> items = new ArrayList<>();
            List<String> channelsResult = new ArrayList<>();
            List<String> inclusions = new ArrayList<>();
            List<String> exclusions = new ArrayList<>();

            boolean ran_once = false;
            String[] channelItems = filterChannels.split(",");

            for (String eachChannel : channelItems) {
                if (eachChannel.startsWith("-") || eachChannel.startsWith("~")) {
                    exclusions.add(eachChannel.substring(1));
                } else if (!eachChannel.contains("*")) {
                    inclusions.add(eachChannel);
                    items.add(eachChannel);
                } else {
                    if (!ran_once) {
                        try {
                            logger.debug("Getting channel names for all channels, filtering after");
                            channelsResult = mqConnector3.getChannelNames("*");
                            ran_once = true;
                        } catch (MQDataException ex) {
                            logger.error("Error getting channel names for " + eachChannel, ex);
                        } catch (IOException ex) {
                            logger.error("Error running thread to get channel names", ex);
                        }
                    }

                    // A filter of just "*" takes every channel
                    if (eachChannel.equals("*")) {
                        items.addAll(channelsResult);
                    } else {
                        for (int i = 0; i < channelsResult.size(); i++) {
                            if (eachChannel.startsWith("*") && eachChannel.endsWith("*")) {   // Startswith and EndsWith
                                if (channelsResult.get(i).contains(eachChannel.substring(1, eachChannel.length() - 1))) {
                                    items.add(channelsResult.get(i));
                                }

                            } else if (eachChannel.endsWith("*")) {                           // EndsWith
                                if (channelsResult.get(i).startsWith(eachChannel.substring(0, eachChannel.indexOf("*")))) {
                                    items.add(channelsResult.get(i));
                                }
                            } else if (eachChannel.startsWith("*")) {                          // StartsWith
                                if (channelsResult.get(i).endsWith(eachChannel.substring(1))) {
                                    items.add(channelsResult.get(i));
                                }
                            }
                        }
                    }
                }
            }

            if (excludeSystem.equals("true")) {
                exclusions.add("SYSTEM.*");
            }

            logger.info("Exclusions: " + exclusions.toString());

            for (String exclusion : exclusions) {
                if (exclusion.startsWith("*") && exclusion.endsWith("*")) {

                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).contains(exclusion.substring(1, exclusion.length() - 1))) {
                            items.remove(i);
                        }
                    }

                } else if (exclusion.endsWith("*")) {                          // EndsWith
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).startsWith(exclusion.substring(0, exclusion.indexOf("*")))) {
                            items.remove(i);
                        }
                    }
                } else if (exclusion.startsWith("*")) {                          // StartsWith
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).endsWith(exclusion.substring(1))) {
                            items.remove(i);
                        }
                    }
                }
            }

            // Removes exclusions and duplicates and limits results to 1000
            items.removeAll(exclusions);
            Set<String> set = new LinkedHashSet<>();
            set.addAll(items);
            items.clear();
            items.addAll(set);
            List<String> finalItems = items.stream()
                    .limit(MAX_ITEMS)
                    .collect(Collectors.toList());

            logger.debug("Final items : " + finalItems.toString());

            filteredChannels = finalItems;
            lastChannelNamesRetrieval = Instant.now();

            return finalItems;

        } else {
            return filteredChannels;
        }
    }


    /**
     * Runs the supplier on executorService and returns a future completed by its result, by its
     * exception, or by defaultValue after the timeout, whichever comes first.
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier, long timeoutValue, TimeUnit timeUnit, T defaultValue) {
        CompletableFuture<T> cf = new CompletableFuture<>();
        Future<?> future  = executorService.submit(()->{
            try{
                // complete() has no effect once the timeout has completed cf, so a late result is
                // discarded.
                cf.complete(supplier.get());
            }catch (Throwable ex){
                cf.completeExceptionally(ex);
            }
        });

        // Complete with the default value and cancel the task if it has not finished in time
        schedulerExecutor.schedule(()->{
            // Does nothing if the supplier finished first; otherwise cancel(true) interrupts the
            // worker thread, which stops only a supplier that responds to interruption.
            if(!cf.isDone()){
                cf.complete(defaultValue);
                future.cancel(true);
            }
        }, timeoutValue, timeUnit);

        return cf;
    }

}
