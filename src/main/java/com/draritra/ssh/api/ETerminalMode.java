/*
 * Lists SSH pseudo-terminal modes, each with its numeric opcode, the Java type of its value and a
 * text description. A static map from opcode to constant is filled while the constants are
 * constructed, so getByCode can turn an opcode back into a mode. Terminal mode sets such as
 * AutomationTerminalModes use these constants to build the modes they send.
 */
package com.draritra.ssh.api;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * SSH pseudo-terminal modes with their opcodes, value types and descriptions.
 */
public enum ETerminalMode {

	/**
	 * Opcode 0 marks the end of the option list rather than a real setting, so its value type is
	 * Integer.
	 */
	TTY_OP_END(0, Integer.class, "Indicates end of options."),
    VINTR(1, Character.class, "Interrupt character."),
    VQUIT(2, Character.class, "The quit character (sends SIGQUIT signal on POSIX systems)."),
    VERASE(3, Character.class, "Erase the character to left of the cursor."),
    VKILL(4, Character.class, "Kill the current input line."),
    VEOF(5, Character.class, "End-of-file character (sends EOF from the terminal)."),
    VEOL(6, Character.class, "End-of-line character in addition to carriage return and/or linefeed."),
    VEOL2(7, Character.class, "Additional end-of-line character."),
    VSTART(8, Character.class, "Continues paused output (normally control-Q)."),
    VSTOP(9, Character.class, "Pauses output (normally control-S)."),
    VSUSP(10, Character.class, "Suspends the current program."),
    VDSUSP(11, Character.class, "Another suspend character."),
    VREPRINT(12, Character.class, "Reprints the current input line."),
    VWERASE(13, Character.class, "Erases a word left of cursor."),
    VLNEXT(14, Character.class, "Enter the next character typed literally, even if it is a special character"),
    VFLUSH(15, Character.class, "Character to flush output."),
    VSWTCH(16, Character.class, "Switch to a different shell layer."),
    VSTATUS(17, Character.class, "Prints system status line (load, command, pid, etc)."),
    VDISCARD(18, Character.class, "Toggles the flushing of terminal output."),
    /**
     * Codes 30 to 93 are on/off flags, so they are typed Boolean. The codes come in groups, such
     * as 30–41 and 50–62, with gaps between the groups.
     */
    IGNPAR(30, Boolean.class, "The ignore parity flag."),
    PARMRK(31, Boolean.class, "Mark parity and framing errors."),
    INPCK(32, Boolean.class, "Enable checking of parity errors."),
    ISTRIP(33, Boolean.class, "Strip 8th bit off characters."),
    INLCR(34, Boolean.class, "Map NL into CR on input."),
    IGNCR(35, Boolean.class, "Ignore CR on input."),
    ICRNL(36, Boolean.class, "Map CR to NL on input."),
    IUCLC(37, Boolean.class, "Translate uppercase characters to lowercase."),
    IXON(38, Boolean.class, "Enable output flow control."),
    IXANY(39, Boolean.class, "Any char will restart after stop."),
    IXOFF(40, Boolean.class, "Enable input flow control."),
    IMAXBEL(41, Boolean.class, "Ring bell on input queue full."),
    ISIG(50, Boolean.class, "Enable signals INTR, QUIT, [D]SUSP."),
    ICANON(51, Boolean.class, "Canonicalize input lines."),
    XCASE(52, Boolean.class, "Enable input and output of uppercase characters by preceding their lowercase equivalents with \"\\\"."),
    ECHO(53, Boolean.class, "Enable echoing."),
    ECHOE(54, Boolean.class, "Visually erase chars."),
    ECHOK(55, Boolean.class, "Kill character discards current line."),
    ECHONL(56, Boolean.class, "Echo NL even if ECHO is off."),
    NOFLSH(57, Boolean.class, "Don't flush after interrupt."),
    TOSTOP(58, Boolean.class, "Stop background jobs from output."),
    IEXTEN(59, Boolean.class, "Enable extensions."),
    ECHOCTL(60, Boolean.class, "Echo control characters as ^(Char)."),
    ECHOKE(61, Boolean.class, "Visual erase for line kill."),
    PENDIN(62, Boolean.class, "Retype pending input."),
    OPOST(70, Boolean.class, "Enable output processing."),
    OLCUC(71, Boolean.class, "Convert lowercase to uppercase."),
    ONLCR(72, Boolean.class, "Map NL to CR-NL."),
    OCRNL(73, Boolean.class, "Translate carriage return to newline (output)."),
    ONOCR(74, Boolean.class, "Translate newline to carriage return-newline (output)."),
    ONLRET(75, Boolean.class, "Newline performs a carriage return (output)."),
    CS7(90, Boolean.class, "7 bit mode."),
    CS8(91, Boolean.class, "8 bit mode."),
    PARENB(92, Boolean.class, "Parity enable."),
    PARODD(93, Boolean.class, "Odd parity, else even."),
    /**
     * Both speed modes carry a baud rate, so they are typed Integer like TTY_OP_END.
     */
    TTY_OP_ISPEED(128, Integer.class, "Specifies the input baud rate in bits per second."),
    TTY_OP_OSPEED(129, Integer.class, "Specifies the output baud rate in bits per second.")
    ;

    /**
     * This has no initializer on purpose. Static initializers run after the enum constants are
     * constructed, so an initializer here would replace the filled map with an empty one.
     */
    private static Map<Integer, ETerminalMode> fByCode;
    private int fCode;
    private Class<?> fType;
    private String fDescription;

    /**
     * Each constant registers itself through init, so every opcode in the list ends up in fByCode.
     */
    ETerminalMode(int code, Class<?> type, String description) {
        fCode = code;
        fType = type;
        fDescription = description;
        init(code);
    }

    /**
     * Java allows an enum constructor to call an instance method that touches a static field. The
     * first constant finds the map null and creates it. A later constant reusing an opcode would
     * overwrite the earlier entry.
     */
    private void init(int code) {
        if (fByCode == null) {
            fByCode = Maps.newHashMap();
        }
        fByCode.put(code, this);
    }

    /**
     * Returns null for any opcode not in the list, for example 19 or 100.
     */
    public static ETerminalMode getByCode(int code) {
        return fByCode.get(code);
    }

    public int getCode() {
        return fCode;
    }

    /**
     * Returns Integer, Character or Boolean, and callers use it to know how to treat the mode's
     * value.
     */
    public Class<?> getType() {
        return fType;
    }

    public String getDescription() {
        return fDescription;
    }
}
