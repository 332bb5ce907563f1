/*
 * Diffie-Hellman exchange in which the server supplies the group. init computes min, preferred and
 * max group sizes, expects KEX_DH_GEX_GROUP, and sends KEX_DH_GEX_REQUEST. setGroup receives the
 * server's prime and generator, validates them, computes E, expects KEX_DH_GEX_REPLY and NEWKEYS,
 * and sends KEX_DH_GEX_INIT. complete adds the requested sizes, P and G to the exchange hash
 * before calling finish.
 */
package com.draritra.ssh.kex;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.api.SSHConfig;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.APacket;
import com.draritra.ssh.packets.KEX_DH_GEX_INIT;
import com.draritra.ssh.packets.KEX_DH_GEX_REQUEST;
import com.draritra.ssh.util.Hasher;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * Class that implements the general Diffie-Hellman (with group exchange) key exchange.
 *
 *
 */
public class DiffieHellmanGEX extends ADiffieHellmanKEX {
    private static final int DH_GROUP_SIZE_GRANULARITY = 512;
    /**
     * Clears the low nine bits, rounding a non-negative size down to a multiple of 512.
     */
    private static final int DH_GROUP_SIZE_MASK = ~(DH_GROUP_SIZE_GRANULARITY - 1);

    /**
     * minimum acceptable group size
     */
    protected int fMin;
    /**
     * preferred value for group size.
     */
    protected int fPreferred;
    /**
     * maximum acceptable group size.
     */
    protected int fMax;

    public DiffieHellmanGEX(KeyExchangeAlgo keyExchangeAlgo) {
        super(keyExchangeAlgo);
    }

    /**
     * Derives what the average group sizes for DH-GEX should be, based on what is acceptable
     * to the user-supplied configuration and what the client allows.
     *
     * @param c configuration supplying the group length limits
     */
    protected void calculateGroupSizes(SSHConfig c) {
        // what the user would like
        fMin = Math.max(fKeyExchangeAlgo.getMinKeyLen(), c.getInt("diffie_hellman_group_length.min"));
        fMax = Math.min(fKeyExchangeAlgo.getMaxKeyLen(), c.getInt("diffie_hellman_group_length.max"));
        // Division binds before &. With min 2048 and max 7000, 9048 / 2 = 4524, which masks to
        // 4096, and max(2048, 4096) = 4096. With min 2100 and max 2200, the masked 2048 is lifted
        // back to 2100.
        fPreferred = Math.max(fMin, (fMin + fMax) / 2 & DH_GROUP_SIZE_MASK); // rounds to DH_GROUP_SIZE_GRANULARITY
    }

    @Override
    public void init(AMsg msg) {
        super.init(msg);
        if (fKeyAgreement == null) {
            return; // there has been failure
        }
        // Sizes are computed before the request is sent, and they are kept for the bounds check in
        // setGroup and for the exchange hash in complete.
        calculateGroupSizes(msg.getConfiguration());
        msg.expectOneOf(
                msg.getTimeoutMS("timeout.connection_step"),
                "DH_GEX_GROUP message",
                ESSHPacketType.KEX_DH_GEX_GROUP);

        APacket kin = new KEX_DH_GEX_REQUEST(fMin, fPreferred, fMax);
        msg.sendPacket(kin);
    }

    @Override
    public void setGroup(AMsg msg, BigInteger p, BigInteger g) {
        // Overrides the base setter to validate the server group; on any failure it returns
        // without storing P and G or computing E.
        if (p == null || g == null) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Missing Diffie-Hellman group from SSH server");
            return;
        }
        int bits = p.bitLength();
        // The bit length of P must fall within the requested min and max; for example, a 1024-bit
        // prime fails when min is 2048.
        if (bits < fMin || bits > fMax) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Diffie-Hellman group size from SSH server is out of allowable range.\n  size: ",
                    bits, "\n  min: ", fMin, "\n  max: ", fMax);
            return;
        }
        // G must satisfy 1 < G < P-1, the same bound that phase applies to F.
        if (g.compareTo(BigInteger.ONE) <= 0
                || g.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Generator G from SSH server is out of allowable range (1 < G < P -1).\n  G: ", g, "\n  P: ", p);
            return;
        }
        super.setGroup(msg,p,g);

        // phase1 runs here rather than in init, because the group is only known once the server
        // sends it.
        phase1(msg);
        if (fE == null) {
            return;
        }

        msg.expectOneOf(
            msg.getTimeoutMS("timeout.connection_step"),
            "KEX_DH_GEX_REPLY message",
            ESSHPacketType.KEX_DH_GEX_REPLY);

        msg.expectOneOf(
            msg.getTimeoutMS("timeout.connection_step"),
            "NEWKEYS message",
            ESSHPacketType.NEWKEYS);

        APacket kin = new KEX_DH_GEX_INIT(fE);
        msg.sendPacket(kin);
    }

    @Override
    public void complete(AMsg msg) {
        try {
            SSHSessionState state = msg.getState();
            SSHEncryptionContext sc = state.getSendingContext();
            SSHEncryptionContext rc = state.getReceivingContext();

            Hasher hasher = new Hasher(state.getKeyExchangeAlgorithm().getHash());

            hasher.put(sc.getProtocolID());
            hasher.put(rc.getProtocolID());
            hasher.put(ByteBuffer.wrap(sc.getKeyExchangeInitializationPacket().getRawPacket()));
            hasher.put(ByteBuffer.wrap(rc.getKeyExchangeInitializationPacket().getRawPacket()));
            hasher.putBinaryString(state.getHostKey());
            // The sizes are hashed as they were sent in the request, so they must not change
            // between init and complete.
            hasher.put(fMin);
            hasher.put(fPreferred);
            hasher.put(fMax);
            hasher.put(fP);
            hasher.put(fG);
            hasher.put(fE);
            hasher.put(fF);
            hasher.put(fK);

            fExchangeHash = hasher.getHash();

            finish(msg);
        } catch (NoSuchAlgorithmException e) {
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Unsupported hash algorithm: ", msg, " ", e);
        }
    }

}
