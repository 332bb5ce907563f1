/*
 * Lifecycle states of an SFTP task; isDone is true only for ERROR and FINISHED.
 */
package com.draritra.ssh.api.jobs.sftp.tasks;

public enum ESFTPTaskStatus {
    IDLE,
    STARTED,
    SENDING,
    ERROR,
    FINISHED;

    public boolean isDone() {
        return this == ESFTPTaskStatus.ERROR || this == ESFTPTaskStatus.FINISHED;
    }
}
