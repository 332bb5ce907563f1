/*
 * Pairs one terminal mode with its value, held in a single int whatever the mode's declared type.
 * Each constructor rejects a null mode, and also rejects a mode whose getType does not match the
 * argument's kind, unless the three-argument form is called with check false. The getters then
 * read that same int as a number, a character or a nonzero flag.
 */
package com.draritra.ssh.api;

/**
 * Encapsulation of individual terminal mode
 */
public class TerminalMode {

    private int fValue;
    private ETerminalMode fMode;

    public TerminalMode(ETerminalMode mode, boolean value) {
        // Validate mode and its type
        if( mode == null ) {
            throw new IllegalArgumentException("Expected mode specification, but it was null");
        }
        if( mode.getType() != Boolean.class ) {
            throw new IllegalArgumentException("Expected boolean mode, got " + mode.getType().getSimpleName());
        }
        // True is stored as 1 and false as 0, so the nonzero test in getBooleanValue reads the
        // flag back.
        fValue = value ? 1 : 0;
        fMode = mode;
    }
    
    public TerminalMode(ETerminalMode mode, int value) {
        this(mode, value, true);
    }
    
    /**
     * With check false, a mode of any declared type is accepted; TerminalModes uses this for
     * decoded values.
     */
    public TerminalMode(ETerminalMode mode, int value, boolean check) {
        // Validate mode and, if requested, its type
        if( mode == null ) {
            throw new IllegalArgumentException("Expected mode specification, but it was null");
        }
        if( check && mode.getType() != Integer.class ) {
            throw new IllegalArgumentException("Expected integer mode, got " + mode.getType().getSimpleName());
        }
        fValue = value;
        fMode = mode;
    }

    public TerminalMode(ETerminalMode mode, char value) {
        // Validate mode and its type
        if( mode == null ) {
            throw new IllegalArgumentException("Expected mode specification, but it was null");
        }
        if( mode.getType() != Character.class ) {
            throw new IllegalArgumentException("Expected character mode, got " + mode.getType().getSimpleName());
        }
        fValue = 0xFF & value;
        fMode = mode;
    }
    
    public int getIntegerValue() {
        return fValue;
    }
    
    public char getCharacterValue() {
        // The cast keeps the low 16 bits, so a stored 0x10041 comes back as 'A'.
        return (char) (fValue);
    }
    
    public boolean getBooleanValue() {
        return fValue != 0;
    }
    
    public ETerminalMode getMode() {
        return fMode;
    }

}
