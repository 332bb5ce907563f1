package com.draritra.ssh.api.jobs.sftp.packets;

import com.draritra.ssh.api.jobs.sftp.ESFTPStatus;
import com.draritra.ssh.api.jobs.sftp.tasks.ASFTPTask;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;

/**
 * This is the server reply that ends a request: process records the status on the task and then
 * removes the task from the job.
 */
public class STATUS	extends ASFTPPacket
{
	public static final byte	TYPE_CODE	= 101;
	
	private ESFTPStatus		fStatus;
	private String		fErrorMessage;
	private String		fLanguageTag;
	
	/**
	 * Constructs an SFTP STATUS packet, which is a message 
	 * from the server to convey a specific status of an operation  we requested.
	 * 
	 * @param id The ID of the request this status corresponds to
	 * @param status The status code from the operation
	 * @param errormessage A human readable error message accompanying the status code
	 * @param languagetag An IETF-structured language tag or the empty string
	 */
	public STATUS(
				 int 	  id,
				 ESFTPStatus status,
				 String   errormessage,
				 String   languagetag
				  )
	{
		super(TYPE_CODE, id);

		fStatus 		=	status;
		fErrorMessage	=	errormessage;
		fLanguageTag	=	languagetag;
	}

	/**
	 * Creates a new STATUS from a network stream
	 * 
	 * @param id The ID of the request that prompted this status
	 * @param buf The raw bytes of the status
	 */
	public static STATUS decode(int id,
			  					ByteBuffer buf)
	{
		try
		{
			// Fields are read in wire order: a 4-byte code, then the message, then the language
			// tag. Any failure, such as a short buffer, returns null, so callers must check.
			ESFTPStatus status = ESFTPStatus.get(buf.getInt());
			String 		errormsg = Bytes.decodeUTF8SSHString(buf);
			String 		langtag = Bytes.decodeUTF8SSHString(buf);
			
			return new STATUS(id, status, errormsg, langtag);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	@Override
	public void process(ASFTPTask task)
	{
		super.process(task);
		
		// The status is stored before onStatus runs, and the task is removed only after the
		// callback returns.
		fTask.setSFTPStatus(fStatus);
		fTask.onStatus(fStatus, fErrorMessage, fLanguageTag);
		
		fJob.remove(fTask);
	}
	
	@Override
	protected byte[] encode()
	{
		// Same field order as decode reads.
		return Bytes.concat(Bytes.getBytes(fStatus.getCode()),
							Bytes.getSSHUTF8Bytes(getErrorMessage()),
							Bytes.getSSHUTF8Bytes(fLanguageTag));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("SFTP STATUS: ");
		sb.append(fStatus);
		
		sb.append(", id: ");
		sb.append(fID);
		
		sb.append(", msg: ");
		sb.append(fErrorMessage);

		return sb.toString();
	}

	/**
	 * Gets the status code associated with this packet
	 */
	public ESFTPStatus getCode()
	{
		return fStatus;
	}

	/**
	 * Gets the error message associated with this packet
	 */
	public String getErrorMessage()
	{
		return fErrorMessage;
	}

	/**
	 * Gets the language tag associated with this packet
	 */
	public String getLanguageTag()
	{
		return fLanguageTag;
	}
}
