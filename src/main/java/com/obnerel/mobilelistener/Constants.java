/*
 * Shared string keys for logging and for the TCP broadcasts that MainActivity decodes.
 */
package com.obnerel.mobilelistener;

public final class Constants {
	public static String LOG_TAG_NAME = "MobileListener";
	/**
	 * Values of the "TCPAction" extra that MainActivity's receiver switches on.
	 */
	public static String TCP_CONNECTION_STATUS_CHANGED = "ConnectionStatus";
	public static String TCP_MESSAGE_FROM_SERVER_RECEIVED = "messageFromServer";
	/**
	 * Connection states sent as the "TCPMessage" of a status-changed broadcast.
	 */
	public static String TCP_CONNECTED = "Connected";
	public static String TCP_DISCONNECTED = "Disconnected";
	public static String TCP_CONNECTING = "Connecting";

}
