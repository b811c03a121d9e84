/*
 * Stand-in for JAsioHost (a Windows ASIO binding that no registry here serves): the states the
 * stand-in driver passes through.
 */
package com.synthbot.jasiohost;

public enum AsioDriverState {
	INITIALIZED, PREPARED, RUNNING
}
