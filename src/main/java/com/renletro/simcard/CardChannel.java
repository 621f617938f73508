package com.renletro.simcard;

/** The card channel (power and APDUs of a SIM) under the name the POS readers implement. */
public interface CardChannel extends com.renletro.card.CardChannel {
}
