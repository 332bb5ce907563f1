package com.draritra.ssh.api.jobs;

public enum JobStatus {
	IDLE,
	WORKING, //the job is working but the status is not ready yet (make this job unusable until the status is set)
	OPENED,
	SFTP_STARTED,
	INTERRUPTED,
	FINISHED,
	DATA_TRANSFER,
	TERMINAL_OBTAINED,
	ERROR;

	public boolean isTerminal() {
		return this == INTERRUPTED || this == FINISHED || this == ERROR;
	}
}
