package com.draritra.ssh;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The logins again with BouncyCastle as the first provider, as the examples' -b sets it.
 */
public class BouncyCastleLoginTest extends LoginTest {

    @BeforeClass
    public static void insertBouncyCastle() {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @AfterClass
    public static void removeBouncyCastle() {
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
    }
}
