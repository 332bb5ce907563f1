package com.draritra.ssh.api;

/**
 * Encoding of requested terminal on remote end for PtyReq protocol request
 */
public class TerminalInfo {

    // Terminal requested from remote host
    private String fType;
    // Width of terminal from remote host
    private int fWidth;
    /**
     * Height in the same unit as fWidth.
     */
    private int fHeight;
    /**
     * Decides which getter pair reports width and height: characters when false, pixels when true.
     */
    private boolean fPixels;
    private TerminalModes fModes;
    
    public TerminalInfo() {
        // Default is a "dumb" terminal of 255 by 255 characters, not pixels.
        this("dumb",255,255,new AutomationTerminalModes());
    }
    
    /**
     * Create terminal
     */
    public TerminalInfo(String type, int width, int height, boolean isPixels, TerminalModes modes) {
        // Stored as given, with no checks on null, zero or negative sizes.
        fType = type;
        fWidth = width;
        fHeight = height;
        fPixels = isPixels;
        fModes = modes;
    }
    
    /**
     * Create terminal
     */
    public TerminalInfo(String type, int width, int height, TerminalModes modes) {
        this(type, width, height, false, modes);
    }
    
    /**
     * @return Characters width, or 0 if pixel
     */
    public int getCharacterWidth() {
        // The other pair always reads 0. For example, a pixel terminal of 800 by 600 reports
        // character width 0 and pixel width 800.
        return fPixels ? 0 : fWidth;
    }

    /**
     * @return Characters height, or 0 if pixel
     */
    public int getCharacterHeight() {
        return fPixels ? 0 : fHeight;
    }
    
    /**
     * @return Pixel width, or 0 if not pixel
     */
    public int getPixelWidth() {
        return fPixels ? fWidth : 0;
    }

    /**
     * @return Pixel height, or 0 if not pixel
     */
    public int getPixelHeight() {
        return fPixels ? fHeight : 0;
    }
    
    /**
     * @return Terminal type
     */
    public String getType() {
        return fType;
    }

    /**
     * @return Whether measurement is pixel-based (as opposed to character-based)
     */
    public boolean isPixels() {
        return fPixels;
    }

    /**
     * @return Supported modes
     */
    public TerminalModes getModes() {
        return fModes;
    }
}
