/*
 * Parses the command line shared by the example tools, using Commons CLI. addOptions declares the
 * options, and parse builds a parser, runs subParse to copy values into fields, and records
 * whether parsing succeeded. The getters then expose those fields. Subclasses can override
 * addOptions and subParse to add options, and usage lists whatever addOptions declares.
 */
package com.draritra.ssh.examples;

import com.glide.util.Log;

import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * A simple command line processor for some test tools.
 * <p>
 * See {@link #usage()} for command line usage.
 */
public class BasicCLI
{
	protected String fHost;
	protected String fUser;
	protected int fPort;
	protected String fPassword;
	protected String[] fRemaining;

	protected boolean fUseBouncyCastle;
	protected boolean fUseFileLogging;
	protected boolean fUseTerminal;
	protected boolean fDeferredLogging;
	/**
	 * Becomes true only after parse completes without a ParseException; it is not reset on a later
	 * failed call.
	 */
	protected boolean fValid;

	public BasicCLI()
	{
	}

	/**
	 * User, password and host are required, and a missing one makes parsing fail. Port takes one
	 * numeric argument, and the remaining four options are flags with no argument.
	 */
	public void addOptions(Options opts)
	{
		Option user = new Option("u", "The login user name on the remote computer");
		user.setRequired(true);
		user.setLongOpt("user");
		user.setType(String.class);
		user.setArgs(1);
		opts.addOption(user);

		Option password = new Option("p", "The password to use when logging into the remote computer");
		password.setRequired(true);
		password.setLongOpt("password");
		password.setType(String.class);
		password.setArgs(1);
		opts.addOption(password);

		Option host = new Option("h", "The host to log into with SSH");
		host.setRequired(true);
		host.setLongOpt("host");
		host.setType(String.class);
		host.setArgs(1);
		opts.addOption(host);

		Option port = new Option("P", "The port to log into with SSH (default is 22)");
		port.setRequired(false);
		port.setLongOpt("port");
		// Number.class makes getParsedOptionValue return a parsed Number rather than the raw
		// string.
		port.setType(Number.class);
		port.setArgs(1);
		opts.addOption(port);

		Option bouncy = new Option("b", "Use BouncyCastle cryptographic provider");
		bouncy.setRequired(false);
		bouncy.setLongOpt("bouncy");
		bouncy.setType(Boolean.class);
		bouncy.setArgs(0);
		opts.addOption(bouncy);

		Option fileLogging = new Option("f", "Use file logging (instead of console)");
		fileLogging.setRequired(false);
		fileLogging.setLongOpt("fileLogging");
		fileLogging.setType(Boolean.class);
		fileLogging.setArgs(0);
		opts.addOption(fileLogging);

		Option deferredLogging = new Option("d", "Use deferred logging (log emitted only on error)");
		deferredLogging.setRequired(false);
		deferredLogging.setLongOpt("deferredLogging");
		deferredLogging.setType(Boolean.class);
		deferredLogging.setArgs(0);
		opts.addOption(deferredLogging);

		Option useTerminal = new Option("t", "Use a pseudo-terminal (puts shell in interactive mode)");
		useTerminal.setRequired(false);
		useTerminal.setLongOpt("terminal");
		useTerminal.setType(Boolean.class);
		useTerminal.setArgs(0);
		opts.addOption(useTerminal);
	}

	/**
	 * Returns false and logs the message when the parser throws, for example when a required
	 * option is missing or the port is not a number; fields set by subParse before the error keep
	 * their values.
	 */
	public boolean parse(final String[] args)
	{
		CommandLineParser clp = null;
		Options opts = null;

		try
		{
			clp = new PosixParser();
			opts = new Options();
			addOptions(opts);

			CommandLine cl = clp.parse(opts,args);
			subParse(cl);
			// Positional arguments left over after the options.
			fRemaining = cl.getArgs();
			fValid = true;
		}
		catch(ParseException e)
		{
			Log.error(e.getMessage());
		}
		return fValid;
	}

	/**
	 * Throws ParseException when an option value cannot be converted to its declared type.
	 */
	protected void subParse(final CommandLine cl) throws ParseException
	{
		fUser = cl.getParsedOptionValue("u");
		fHost = cl.getParsedOptionValue("h");
		fPassword = cl.getParsedOptionValue("p");
		fUseBouncyCastle = cl.hasOption("b");
		fUseFileLogging = cl.hasOption("f");
		fUseTerminal = cl.hasOption("t");
		fDeferredLogging = cl.hasOption("d");

		Number port = cl.getParsedOptionValue("P");
		if(port == null)
		{
			fPort = 22;
		}
		else
		{
			// Keeps only the low 16 bits, so 65537 becomes 1 and -1 becomes 65535.
			fPort = port.intValue() & 0xffff;
		}
	}

	/**
	 * Builds a fresh Options through addOptions, so the text reflects any subclass's added
	 * options.
	 */
	public String usage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Usage:\n");

		Options opts = new Options();
		addOptions(opts);

		Iterator<Option> it = opts.getOptions().iterator();
		while(it.hasNext())
		{
			Option opt = it.next();
			sb.append("   -");
			sb.append(opt.getOpt());
			sb.append(" (--");
			sb.append(opt.getLongOpt());
			sb.append("): ");
			sb.append(opt.getDescription());
			sb.append("\n");
		}
		return sb.toString();
	}

	public String getHost()
	{
		return fHost;
	}

	public String getUser()
	{
		return fUser;
	}

	public int getPort()
	{
		return fPort;
	}

	public String getPassword()
	{
		return fPassword;
	}

	public String[] getRemaining()
	{
		return fRemaining;
	}

	public boolean useFileLogging()
	{
		return fUseFileLogging;
	}

	public boolean useBouncyCastle()
	{
		return fUseBouncyCastle;
	}

	public boolean useTerminal()
	{
		return fUseTerminal;
	}

	public boolean deferredLogging()
	{
		return fDeferredLogging;
	}

	public boolean isValid()
	{
		return fValid;
	}
}
