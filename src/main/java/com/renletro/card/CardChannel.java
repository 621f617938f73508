package com.renletro.card;

/** ICardChannel under the name SimCardCommands takes. */
public interface CardChannel extends ICardChannel {
}
