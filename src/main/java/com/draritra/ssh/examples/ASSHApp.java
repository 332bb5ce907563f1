/*
 * Base class for the example programs, giving them shared startup and a sleep helper. run sets up
 * logging for the "glide" logger, sending it either to rotating files or to the console. It then,
 * if asked, installs BouncyCastle as the first security provider.
 */
package com.draritra.ssh.examples;

import com.glide.util.DefaultLogFormatter;
import com.glide.util.Log;

import java.security.Security;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provides some common functionality for all apps in this example package
 */
public abstract class ASSHApp
{
	protected ASSHApp()
	{
	}

	/**
	 * Subclasses call this before any SSH work, so that logging and the crypto provider are in
	 * place first.
	 */
	protected void run(final boolean useFileLogging, final boolean useBouncyCastle)
	{
		configureLogging(useFileLogging);
		if(useBouncyCastle)
		{
			// Position 1 puts BouncyCastle ahead of every installed provider, so it is tried first
			// when an algorithm is looked up.
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
		}
	}

	protected void sleep(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
		}
	}

	private void configureLogging(final boolean useFileLogging)
	{
		Log.info("Starting...");

		// Existing handlers are removed so that each log record goes only to the handler added
		// below.
		Logger logger = Logger.getLogger("glide");
		for(Handler handler:logger.getHandlers())
		{
			logger.removeHandler(handler);
		}

		Handler handler = null;
		try
		{
			if(useFileLogging)
			{
				// "%g" is the generation number: up to 10 files of about 50,000,000 bytes each,
				// rotating, appending to existing files.
				handler = new FileHandler(getClass().getSimpleName() + "_%g.log", 50000000, 10, true);
				handler.setLevel(Level.ALL);
				handler.setFormatter(new DefaultLogFormatter());
				logger.addHandler(handler);
			}
			else
			{
				handler = new ConsoleHandler();
				handler.setLevel(Level.ALL);
				handler.setFormatter(new DefaultLogFormatter());
				logger.addHandler(handler);
			}
		}
		catch(Exception e)
		{
			System.out.println("Could not set up logging");
			e.printStackTrace();
		}
	}
}
