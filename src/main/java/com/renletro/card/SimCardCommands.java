/*
 * Renames the operator's calls for the Bluetooth reader; each method only forwards to the
 * inherited one and adds no state or checks.
 */
package com.renletro.card;

/** SimCardOperator under the names the Bluetooth reader calls. */
public class SimCardCommands extends SimCardOperator {

    public SimCardCommands(CardChannel channel) {
        super(channel);
    }

    /** The IMSI, or "-1" for a blank card (see queryImsi). */
    public String getCardType() {
        return queryImsi();
    }

    public String readIccid() {
        return queryIccid();
    }

    /** Writes content to the file fileId (see writeFile); 1 when written, else 0. */
    public int runCommand(String content, byte fileId) {
        // Any fileId other than 0x00 returns 0 without touching the card.
        return writeFile(content, fileId);
    }
}
