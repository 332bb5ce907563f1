/*
 * Command-line example that logs into an SSH server with a password and runs two commands through
 * an exec job. The flow is strictly ordered: parse arguments, set up logging, open the session,
 * open the job's channel, optionally request a pseudo-terminal, then execute and log stdout,
 * stderr and the exit status. After each step the job status is checked, and any mismatch stops
 * the run through badStatus, which tears everything down.
 */
package com.draritra.ssh.examples;

import com.glide.util.Log;
import com.draritra.ssh.SSHCredential;
import com.draritra.ssh.api.InteractiveTerminalModes;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.SSHSession;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.api.TerminalInfo;
import com.draritra.ssh.api.jobs.ExecJob;
import com.draritra.ssh.api.jobs.JobStatus;

import java.net.InetSocketAddress;

/**
 * Test of exec jobs
 */
public class ExecTest extends ASSHApp
{
	private ExecTest()
	{
	}

	private void run(String[] args)
	{
		BasicCLI bcli = new BasicCLI();
		if(!bcli.parse(args))
		{
			Log.info(bcli.usage());
			return;
		}
		super.run(bcli.useFileLogging(),bcli.useBouncyCastle());

		SSHEngine engine = new SSHEngine(false);
		SSHSession session = engine.getSession();
		session.setDeferredLogging(bcli.deferredLogging());
		session.setDebugLogging();
		session.setInt("timeout.tcp_connection", 3);

		SSHCredential cred = new SSHCredential(bcli.getUser(),bcli.getPassword(),null);
		SSHStatus status = session.open(new InetSocketAddress(bcli.getHost(),bcli.getPort()),cred);
		// Only READY lets the run go on; any other status closes the session and shuts the engine
		// down.
		if(status != SSHStatus.READY)
		{
			Log.info("Did not open successfully: " + session.getStatusMessage());
			session.close();
			engine.shutdown();
			return;
		}

		ExecJob exec = session.getExecJob();
	    JobStatus jStatus = exec.open();
	    // Waits while the job reports WORKING, so the check that follows sees a settled status.
	    while(jStatus == JobStatus.WORKING)
	    {
	    	jStatus = exec.waitForChangedStatus(JobStatus.WORKING);
	    }
	    if(badStatus(engine,session,exec,bcli.deferredLogging(),JobStatus.OPENED,jStatus,"Terminating because we couldn't open the channel, with job status "))
	    {
	    	return;
	    }

	    // The terminal request comes after the channel is open and before execute, and it uses the
	    // same wait loop.
	    if(bcli.useTerminal())
	    {
		    TerminalInfo info = new TerminalInfo("dumb",150,50,new InteractiveTerminalModes());
		    jStatus = exec.getPseudoTerminal(info);
		    while(jStatus == JobStatus.WORKING)
		    {
		    	jStatus = exec.waitForChangedStatus(JobStatus.WORKING);
		    }
		    if(badStatus(engine,session,exec,bcli.deferredLogging(),JobStatus.TERMINAL_OBTAINED,jStatus,"Terminating because we didn't get a terminal, with job status "))
		    {
		    	return;
		    }
	    }

	    // Both commands go in one string, separated by newlines. The result is compared with
	    // FINISHED right away, with no wait loop.
	    jStatus = exec.execute("uname -a\nls -l\n");
	    if(badStatus(engine,session,exec,bcli.deferredLogging(),JobStatus.FINISHED,jStatus,"Terminating because we didn't execute successfully, with job status "))
	    {
	    	return;
	    }
	    Log.info("StdOut: " + exec.getStdOut());
	    Log.info("StdErr: " + exec.getStdErr());
	    Log.info("Exit status: " + exec.getExitStatus());

		session.close();
		engine.shutdown();
	}

	/**
	 * Returns false when the status matches. Otherwise it prints the reason, dumps the deferred
	 * log if enabled, closes the session and shuts down the engine, then returns true, so the
	 * caller must return without using either again.
	 */
	private boolean badStatus(SSHEngine engine,SSHSession session,ExecJob exec,boolean deferredLogging,JobStatus expected,JobStatus actual,String msg)
	{
		if(expected == actual)
		{
			return false;
		}
		System.out.println(msg + actual + ", " + exec.getStatusDescription());
	    if(deferredLogging)
	    {
	    	Log.info(session.getDeferredLog());
	    }
	    session.close();
	    engine.shutdown();
	    return true;
	}

	public static void main(String[] args) throws Exception
	{
		ExecTest et = new ExecTest();
	    et.run(args);
	}
}
