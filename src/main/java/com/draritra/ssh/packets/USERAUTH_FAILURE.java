/*
 * Decodes an authentication failure into the methods still allowed and a partial-success flag. The
 * comma-separated method names are matched against the AuthMethods given to the constructor, which
 * is assigned before decodeBuffer because decode looks names up in it. Only received packets are
 * handled.
 */
package com.draritra.ssh.packets;

import com.google.common.collect.Lists;
import com.draritra.ssh.auth.Auth;
import com.draritra.ssh.auth.AuthMethods;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.util.Bytes;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A packet to notify the client that authentication failed and gives
 * the remaining authentication methods that can be tried.
 */
public class USERAUTH_FAILURE extends APacket
{
    private List<Auth> fRemainingMethods;
    private String fRemainingMethodsStr;
    private boolean fPartialSuccess;
    private AuthMethods fMethods;

    public USERAUTH_FAILURE(ByteBuffer buffer, AuthMethods methods) {
        fMethods = methods;
        decodeBuffer(buffer, ESSHPacketType.USERAUTH_FAILURE);
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#decode(java.nio.ByteBuffer)
     */
    @Override
    protected boolean decode(ByteBuffer buffer) {
        // The name list must decode and at least one byte must remain for the boolean; otherwise
        // decode returns false.
        fRemainingMethodsStr = Bytes.decodeASCIISSHString(buffer);
        if ((fRemainingMethodsStr == null) || !buffer.hasRemaining()) {
            return false;
        }
        fPartialSuccess = Bytes.decodeBoolean(buffer);
        // Names with no match in fMethods are dropped, so the list keeps only known methods in the
        // server's order; for example "publickey,hostbased,password" with only publickey and
        // password known gives [publickey, password]. The raw string is kept for toString, which
        // shows every name.
        String[] names = fRemainingMethodsStr.split(",");
        fRemainingMethods = Lists.newArrayList();
        for (String name : names) {
            Auth auth = fMethods.getByTag(name);
            if (auth != null) {
                fRemainingMethods.add(auth);
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.draritra.ssh.packets.APacket#encode()
     */
    @Override
    protected ByteBuffer encode() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("USERAUTH_FAILURE: remaining methods: ");
        sb.append(fRemainingMethodsStr);
        sb.append(", partial success: ");
        sb.append(fPartialSuccess);
        return sb.toString();
    }

    public List<Auth> getRemainingMethods() {
        return fRemainingMethods;
    }

    public boolean isPartialSuccess() {
        return fPartialSuccess;
    }
}
