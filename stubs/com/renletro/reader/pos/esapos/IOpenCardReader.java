// Stand-in for the ESAPOS terminal SDK's card reader callback (outside code).
package com.renletro.reader.pos.esapos;

public interface IOpenCardReader {
    /** A card was found in the given search mode (3: contactless, repeated). */
    void onOpenCardReader(int mode);

    int onCloseCardReader();
}
