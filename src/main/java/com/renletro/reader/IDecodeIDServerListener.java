package com.renletro.reader;

/** Listens to the ID decode server that a reader relays the card to. */
public interface IDecodeIDServerListener {
}
