/*
 * Supplies a fixed set of pseudo-terminal modes for interactive sessions: parity is ignored, 8-bit
 * is on, and flow control and echo are off.
 */
package com.draritra.ssh.api;

/**
 * This is a pre-built list of {@link TerminalMode}'s.
 *
 */
public class InteractiveTerminalModes extends TerminalModes {
	public InteractiveTerminalModes() {
		// @formatter:off
		add(new TerminalMode(ETerminalMode.IGNPAR, true));
		add(new TerminalMode(ETerminalMode.INPCK, false));
		add(new TerminalMode(ETerminalMode.IXOFF, false));
        add(new TerminalMode(ETerminalMode.IXON, false));
		add(new TerminalMode(ETerminalMode.ECHO, false));
		// This differs from AutomationTerminalModes, which sets ECHOE false and also turns off
		// ONLCR and OPOST.
		add(new TerminalMode(ETerminalMode.ECHOE, true));
        add(new TerminalMode(ETerminalMode.CS8, true));
		// @formatter:on
	}
}
