package com.pos.sdk.emvcore;

/** A data holder that the SDK passes to and from the terminal service; its fields are the service's. */
public class PosEmvCapk {
}
