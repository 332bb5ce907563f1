package com.draritra.ssh.enums;

/**
 * The status of an algorithm
 */
public enum EAlgorithmStatus
{
    /**
     * Four levels from REQUIRED down to NOT_RECOMMENDED; ordinal() follows this declaration order.
     */
    REQUIRED, RECOMMENDED, OPTIONAL, NOT_RECOMMENDED;
}
