// Stand-in for the Telpo terminal SDK's internal error (com.telpo.tps550.api, outside code).
package com.telpo.tps550.api;

public class InternalErrorException extends TelpoException {
}
