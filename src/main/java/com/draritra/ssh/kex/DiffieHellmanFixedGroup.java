package com.draritra.ssh.kex;

import com.draritra.ssh.SSHEncryptionContext;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.algos.KeyExchangeAlgo;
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
        // A minimum key length of exactly 1024 selects the short group; any other value selects
        // the long one. Both use generator 2.
        switch (fKeyExchangeAlgo.getMinKeyLen()) {
                case 1024:
                    groupVal = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129"
                            + "024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD"
                            + "3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44"
                            + "C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4"
                            + "B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
                    break;
                default:
                    groupVal = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD12"
                            + "9024E088A67CC74020BBEA63B139B22514A08798E3404DDEF951"
                            + "9B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B5766"
                            + "25E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899"
                            + "FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF059"
                            + "8DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F3"
                            + "56208552BB9ED529077096966D670C354E4ABC9804F1746C08CA1"
                            + "8217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28F"
                            + "B5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D22" + "61898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";
                    break;
          }
          // The strings are parsed as hex to give P.
          setGroup(msg, new BigInteger(groupVal, 16), new BigInteger("2"));
          phase1(msg);
        // phase1 failed and has already reported it.
        if (fE == null) {
            return;
        }

        // Both replies are registered as expected before KEXDH_INIT is sent.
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

    /**
     * The exchange hash inputs must stay in this order: client ID, server ID, client KEXINIT,
     * server KEXINIT, host key, E, F, K. Any change breaks the server's signature check.
     */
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
