/*
 * Keeps one SecureRandom for the whole process behind static methods. It is built once at class
 * load, drawn from so it seeds itself, then given an extra seed that mixes the millisecond clock
 * with the nanosecond timer.
 */
package com.draritra.ssh.util;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class SecureRandomGenerator {
    private static SecureRandom secureRandom = createSecureRandom();
    
    private static SecureRandom createSecureRandom(){
        SecureRandom random = new SecureRandom();
        // force self-seeding first so the time-based seed only supplements it
        random.nextBytes(new byte[8]);
        random.setSeed(generateSeed());
        return random;
    }
    
    /**
     * Reverses the byte order of nanoTime, XORs it with milliTime, and returns the result as eight
     * big-endian bytes.
     */
    private static byte[] generateSeed(){
        long milliTime = System.currentTimeMillis();
        long nanoTime = System.nanoTime();
        int longSize = 8;
        
        int lastByte = longSize - 1;
        
        byte[] xorBytes = ByteBuffer.allocate(longSize).putLong(nanoTime).array();
        
        // Swaps byte i with lastByte for i from 0 to 3 (0↔7, 1↔6, 2↔5, 3↔4); stopping at half
        // keeps pairs from swapping back.
        for (int i = 0; i < longSize/2; i++) {
            byte scratch = xorBytes[lastByte];
            xorBytes[lastByte] = xorBytes[i];
            xorBytes[i] = scratch; 
            
            lastByte--;
        }
        
        ByteBuffer buff = ByteBuffer.allocate(longSize).put(xorBytes, 0, xorBytes.length);
        // Resets the position to 0 so getLong reads the eight bytes just written.
        buff.flip();
        long flipped = buff.getLong();
        long xorTime = milliTime ^ flipped;
        
        byte[] bytes = ByteBuffer.allocate(longSize).putLong(xorTime).array();
        
        return bytes;
    }
    
    public static long nextLong(){
        return secureRandom.nextLong();
    }
    
    public static int nextInt(){
        return secureRandom.nextInt();
    }
    
    /**
     * val must be positive, or SecureRandom throws IllegalArgumentException.
     */
    public static int nextInt(int val){
        return secureRandom.nextInt(val);
    }
    
    public static void nextBytes(byte[] bytes){
        secureRandom.nextBytes(bytes);
    }
}
