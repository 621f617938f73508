package com.pos.sdk.security;

/** A data holder that the SDK passes to and from the terminal service; its fields are the service's. */
public class PedRsaPinKey {
}
