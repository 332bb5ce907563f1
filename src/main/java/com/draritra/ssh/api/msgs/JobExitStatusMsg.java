/*
 * Carries how a job's remote command ended: exit code, signal name, error text, core-dump flag and
 * language tag. Processing passes all five values to the job's exit callback together, in
 * constructor order.
 */
package com.draritra.ssh.api.msgs;

import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.api.jobs.AJob;

public class JobExitStatusMsg extends APIJobMsg
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	private long	fExitStatus;
	private String	fSignal;
	private String	fErrorMessage;
	private boolean	fCoreDumped;
	private String	fLanguageTag;

	///////////////////////////////////////////////////////////////////////////////////////////////
	public JobExitStatusMsg(SSHSessionState state, AJob job, long exitStatus, String signal,
		String errorMsg, boolean coreDumped, String langTag)
	{
		super(state, job);
		fExitStatus = exitStatus;
		fSignal = signal;
		fErrorMessage = errorMsg;
		fCoreDumped = coreDumped;
		fLanguageTag = langTag;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void process()
	{
		// The argument order here must match the job's callback signature, since signal and error
		// message are both strings and could be swapped without any compile error.
		fJob.onExitStatus(fExitStatus, fSignal, fErrorMessage, fCoreDumped, fLanguageTag);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The base text comes first, then exit status, error message, signal and core-dump flag,
		// each on its own indented line. The language tag is forwarded to the job but never
		// printed.
		sb.append(super.toString());
		sb.append(":\n    Exit status: ");
		sb.append(fExitStatus);
		sb.append("\n    Error Message: ");
		sb.append(fErrorMessage);
		sb.append("\n    Signal: ");
		sb.append(fSignal);
		sb.append("\n    Core dumped: ");
		sb.append(fCoreDumped);
		
		return sb.toString();
	}
}
