/*
 * Holds an ordered list of TerminalMode entries and converts it to and from the RFC 4254
 * encoded-modes form. In that form, each entry is one opcode byte followed by a 4-byte big-endian
 * value, and a zero byte ends the list. The byte-array constructor decodes, and encode builds the
 * bytes. Both add and decoding drop TTY_OP_END, so only encode writes the end byte.
 */
package com.draritra.ssh.api;

import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Collection of modes (as defined in section 8 of RFC4254)
 */
public class TerminalModes {

    private List<TerminalMode> fModes;
    
    public TerminalModes() {
        fModes = Lists.newArrayList();
    }

    public TerminalModes(byte[] modes) {
        this();
        ByteBuffer buffer = ByteBuffer.wrap(modes);
        while( buffer.hasRemaining() ) {
            // Treat as unsigned byte
            ETerminalMode mode = ETerminalMode.getByCode(0xFF & buffer.get());
            // An unknown opcode or the end marker stops decoding, and any bytes after it are
            // ignored.
            if( (mode == null) || (mode == ETerminalMode.TTY_OP_END) ) {
                break;
            }
            // An opcode with fewer than 4 value bytes after it is dropped and decoding ends.
            if( buffer.remaining() < 4) {
                break;
            }
            int value = buffer.getInt();
            // Decoded values are not type-checked against the mode
            TerminalMode tm = new TerminalMode(mode, value, false);
            fModes.add(tm);
        }
        
    }
    
    public void add(TerminalMode mode) {
        if( (mode == null) || (mode.getMode() == ETerminalMode.TTY_OP_END) ) {
            return;
        }
        fModes.add(mode);
    }
    
    public byte[] encode( ) {
        // Each mode takes 5 bytes, so 3 modes need 16 bytes; the buffer is filled exactly.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 5 * fModes.size()); // space for all modes and a zero
        for( TerminalMode mode : fModes ) {
            encodeMode(buffer,mode);
        }
        buffer.put( (byte) 0);
        return buffer.array();
    }
    
    private void encodeMode(ByteBuffer buffer, TerminalMode mode) {
        // Casting the code to byte keeps only its low 8 bits.
        buffer.put( (byte) mode.getMode().getCode());
        buffer.putInt(mode.getIntegerValue());
    }
}
