/*
 * Two-valued connection state, FREE or CONNECTED.
 */
package com.ralvivan.readcard.idcard;

/** 连接状态 */
public enum ConnectionState {
    FREE, CONNECTED
}
