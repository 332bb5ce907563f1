/*
 * Supplies a fixed set of pseudo-terminal modes for automation sessions by adding each mode in the
 * constructor. Parity is ignored, 8-bit characters are on, and flow control, echo and output
 * processing are off.
 */
package com.draritra.ssh.api;

/**
 * This is a pre-built list of {@link TerminalMode}'s.
 *
 */
public class AutomationTerminalModes extends TerminalModes {
	public AutomationTerminalModes() {
		// @formatter:off
		add(new TerminalMode(ETerminalMode.IGNPAR, true));
		add(new TerminalMode(ETerminalMode.INPCK, false));
		add(new TerminalMode(ETerminalMode.IXOFF, false));
        add(new TerminalMode(ETerminalMode.IXON, false));
		// Unlike InteractiveTerminalModes, ECHOE is also false here, and ONLCR and OPOST are added
		// as false.
		add(new TerminalMode(ETerminalMode.ECHO, false));
		add(new TerminalMode(ETerminalMode.ECHOE, false));
        add(new TerminalMode(ETerminalMode.CS8, true));
        add(new TerminalMode(ETerminalMode.ONLCR, false));
        add(new TerminalMode(ETerminalMode.OPOST, false));
		// @formatter:on
	}
}
