/*
 * Holds the user name, password, passphrase and private key used to log in, each fixed at
 * construction after passing through StringUtil.nullToEmpty, plus one attachment object that
 * callers may set and read at any time. The shorter constructors delegate to the four-argument one
 * and pass null for each field they leave out.
 */
package com.draritra.ssh;

import com.glide.util.StringUtil;

/**
 * Credential(s) used to log in to a remote SSH server.
 */
public class SSHCredential {
    private final String fUserName;
    private final String fPassword;
    private final String fPassphrase;
    private final String fPrivateKey;
    /**
     * The only field that can change after construction; it starts null and setAttachment replaces
     * it.
     */
    private Object fAttachment;

    public SSHCredential(String userName, String password, String passphrase, String privateKey) {
        fUserName = StringUtil.nullToEmpty(userName);
        fPassword = StringUtil.nullToEmpty(password);
        fPassphrase = StringUtil.nullToEmpty(passphrase);
        fPrivateKey = StringUtil.nullToEmpty(privateKey);
    }

    /**
     * The passphrase is passed as null, so it goes through the same nullToEmpty step as the other
     * arguments.
     */
    public SSHCredential(String userName, String password, String privateKey) {
        this(userName, password, null, privateKey);
    }

    public SSHCredential(String userName, String password) {
        this(userName, password, null, null);
    }

    public String getUserName() {
        return fUserName;
    }

    public String getPassword() {
        return fPassword;
    }

    public String getPassphrase() {
        return fPassphrase;
    }

    public String getPrivateKey() {
        return fPrivateKey;
    }

    public Object getAttachment() {
        return fAttachment;
    }

    public void setAttachment(Object attachment) {
        fAttachment = attachment;
    }
}
