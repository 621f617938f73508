// Stand-in for the Telpo terminal SDK's exception (com.telpo.tps550.api, outside code).
package com.telpo.tps550.api;

public class TelpoException extends Exception {
}
