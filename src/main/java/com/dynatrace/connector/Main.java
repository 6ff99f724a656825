/*
 * Starts the connector process: it reads the log folder and endpoint ID from JVM system
 * properties, parses the command-line options, takes an exclusive file lock named after the
 * endpoint, then builds a Monitor and runs it. The static currentPath and endpointID are filled in
 * by main before lockInstance reads them. A JVM shutdown hook, registered only when the lock is
 * obtained, releases and deletes the lock file and calls Monitor.gracefullyShutDown. After
 * Monitor.run returns, the process ends through System.exit, which also runs that hook.
 */
package com.dynatrace.connector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class Main {

	/**
	 * Logged once at startup so the log shows which build is running.
	 */
	public static final String VERSION = "2.021.0";
	/**
	 * Set to tempFolder in main; lockInstance resolves the lock file against it, so it must be
	 * assigned before that call.
	 */
	public static String currentPath;
	public static String endpointID;

	public static String tempFolder;
	private static boolean lastDebugLogging = false;

	public static void main(String[] args) {

		// Both system properties are required: getProperty returns null for a missing one, and
		// replace then throws before the try block. Stripping double quotes turns a value passed
		// as "\"/opt/logs\"" into /opt/logs.
		tempFolder = System.getProperty("log.dir").replace("\"", "");
		endpointID = System.getProperty("dynatrace.ibmmq.endpoint").replace("\"", "");

		// The logger is named after Monitor, so the log-level change below and Monitor's own
		// logging share one logger configuration.
		final Logger logger = LogManager.getLogger(Monitor.class);

		FileLock lock = null;
		FileOutputStream out = null;

		try {
			final File configFile = new File(tempFolder + "/" + endpointID + ".config");
			final File lockFile = new File(tempFolder + "/" + endpointID + ".lock");

			String lastPluginVersion = null;
			boolean run = true;

			currentPath = tempFolder;

			logger.info(String.format("Currently running from: %s", currentPath));
			logger.info(String.format("Dynatrace IBM MQ Java Connector, Version: %s", VERSION));

			while (run) {

				long currentTime = System.currentTimeMillis();
				long lastConfigChange = configFile.lastModified();

				// Filtering args
				Options options = new Options();

				// Declaring -q/--queues and -c/--channels lets DefaultParser accept them; an
				// option that is not declared makes parse throw a ParseException, which ends in
				// the usage text and exit code 1.
				Option queuesFilterOption = new Option("q", "queues", true, "Queues to monitor, ie: \"Queue1,Que*,-UnwantedQu*\"");
				options.addOption(queuesFilterOption);

				Option channelFilterOption = new Option("c", "channels", true, "Channels to monitor, ie: \"CHAN1,-CHAN2*,ADMIN.CHAN*\"");
				options.addOption(channelFilterOption);

				Option logLevel = new Option("l", "log-level", true, "Log Level: ie: DEBUG");
				options.addOption(logLevel);

				// Set before the Monitor is constructed, so the property is already in place when
				// the Monitor runs.
				System.setProperty("com.ibm.mq.cfg.useIBMCipherMappings", "false");

				CommandLineParser parser = new DefaultParser();
				HelpFormatter formatter = new HelpFormatter();

				try {

					CommandLine cmd = parser.parse(options, args);

					// Level.toLevel matches names case-insensitively, so "-l warn" gives WARN, and
					// it falls back to DEBUG for an unknown name. Setting the root config ("") and
					// calling updateLoggers applies the level to loggers that already exist,
					// including the one above.
					if (cmd.getOptionValue("log-level") != null) {
						Level level = Level.toLevel(cmd.getOptionValue("log-level"));
						LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
						Configuration conf = ctx.getConfiguration();
						conf.getLoggerConfig("").setLevel(level);
						ctx.updateLoggers(conf);
					}

					// The lock is taken only after the options parse, so bad options exit without
					// touching the lock file.
					boolean locked = lockInstance(logger);

					if (!locked) {
						// No hook has been registered yet on this path, so exiting leaves any lock
						// file held by the other process untouched.
						System.exit(1);
					}

					Monitor monitor = new Monitor(tempFolder, endpointID);
					monitor.run();

				} catch (ParseException e) {
					logger.error(e.getMessage());
					formatter.printHelp("ibmmq-connector", options);
					System.exit(1);
				}

				// Reached only after monitor.run returns; exit code 0 runs the shutdown hook that
				// releases the lock.
				System.exit(0);
			}

		} catch (Exception e) {
			// Catches any exception raised after the properties are read, except ParseException,
			// which is handled above; main then returns normally.
			logger.error("General exception", e);
		}
	}

	/**
	 * Opens <currentPath>/<endpointID>.lock in "rw" mode, which creates the file if it is absent,
	 * and calls tryLock, which returns null at once instead of blocking when another process holds
	 * the lock. For currentPath /var/log and endpoint ep1 the file is /var/log/ep1.lock. A lock
	 * already held in this JVM makes tryLock throw; the exception is logged and the method falls
	 * through to the warning and false. The file is kept open on success because closing its
	 * channel would release the lock.
	 */
	private static boolean lockInstance(final Logger logger) {

		final String lockFile = String.format("%s.lock", endpointID);
		final Path lockFilePath = Paths.get(currentPath, lockFile);

		final File file = new File(lockFilePath.toString());

		try {
			logger.info(String.format("Attempting to obtain lock to file '%s'", file.getAbsolutePath()));

			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			final FileLock fileLock = randomAccessFile.getChannel().tryLock();

			if (fileLock != null) {
				// Releases the lock before closing and deleting the file.
				// Monitor.gracefullyShutDown sits outside the inner try, so it still runs if
				// cleanup throws.
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						fileLock.release();
						randomAccessFile.close();
						file.delete();
					} catch (Exception e) {
						logger.error("Unable to remove lock file: " + file, e);
					}

					Monitor.gracefullyShutDown();

				}));
				return true;
			}
		} catch (Exception e) {
			logger.error("Unable to create and/or lock file: " + file, e);
		}

		logger.warn(String.format("Could not obtain lock to file '%s', is application already running?", file));
		return false;
	}
}
