/*
 * Fixed-group Diffie-Hellman exchange. init picks a built-in prime with generator 2, computes E,
 * registers expectations for KEXDH_REPLY and NEWKEYS, and sends KEXDH_INIT. complete hashes both
 * protocol IDs, both KEXINIT packets, the host key, E, F and K into the exchange hash, then hands
 * off to finish.
 */
package com.draritra.ssh.kex;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.KeyExchangeAlgo;
import com.draritra.ssh.algos.KeyExchangeAlgos;
import com.draritra.ssh.api.SSHStatus;
import com.draritra.ssh.enums.ESSHPacketType;
import com.draritra.ssh.msgs.AMsg;
import com.draritra.ssh.packets.APacket;
import com.draritra.ssh.packets.KEXDH_INIT;
import com.draritra.ssh.util.Hasher;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * Class that implements the fixed Diffie-Hellman key exchange -- defined in RFC4253.
 *
 *
 */
public class DiffieHellmanFixedGroup extends ADiffieHellmanKEX {

    public DiffieHellmanFixedGroup(KeyExchangeAlgo keyExchangeAlgo) {
        super(keyExchangeAlgo);
    }

    @Override
    public void init(AMsg msg) {
        super.init(msg);
        if (null == fKeyAgreement) {
            return; // there has been failure
        }
        String groupVal;
        // A minimum key length of exactly 1024 selects P1024; any other value, larger ones
        // included, selects P2048.
        switch (fKeyExchangeAlgo.getMinKeyLen()) {
                case 1024:
                    groupVal = KeyExchangeAlgos.P1024;
                    break;
                default:
                    groupVal = KeyExchangeAlgos.P2048;
                    break;
          }
          // The group constant is parsed as hexadecimal.
          setGroup(msg, new BigInteger(groupVal, 16), new BigInteger("2"));
          phase1(msg);
        if (fE == null) {
            return;
        }

        // Expectations are registered before KEXDH_INIT is sent, so the reply is already expected
        // when it arrives.
        msg.expectOneOf(
                    msg.getTimeoutMS("timeout.connection_step"),
                    "KEXDH_REPLY message",
                    ESSHPacketType.KEXDH_REPLY);

        msg.expectOneOf(
                    msg.getTimeoutMS("timeout.connection_step"),
                    "NEWKEYS message",
                    ESSHPacketType.NEWKEYS);

        APacket kin = new KEXDH_INIT(fE);
        msg.sendPacket(kin);
    }

    @Override
    public void complete(AMsg msg) {
        try {
            SSHSessionState state = msg.getState();
            SSHEncryptionContext sc = state.getSendingContext();
            SSHEncryptionContext rc = state.getReceivingContext();

            Hasher hasher = new Hasher(state.getKeyExchangeAlgorithm().getHash());

            // Both sides must feed the hash inputs in exactly this sequence to get the same
            // exchange hash: sending side first, then receiving.
            hasher.put(sc.getProtocolID());
            hasher.put(rc.getProtocolID());
            hasher.put(ByteBuffer.wrap(sc.getKeyExchangeInitializationPacket().getRawPacket()));
            hasher.put(ByteBuffer.wrap(rc.getKeyExchangeInitializationPacket().getRawPacket()));
            hasher.putBinaryString(state.getHostKey());
            hasher.put(fE);
            hasher.put(fF);
            hasher.put(fK);
            fExchangeHash = hasher.getHash();

            finish(msg);
        } catch (NoSuchAlgorithmException e) {
            // Only an unknown hash algorithm is caught here; finish handles its own failures.
            msg.failure(SSHStatus.SSH_CONNECTION_FAILURE, "Unsupported hash algorithm: ", msg, " ", e);
        }
    }
}
