/*
 * Declares a card-handling device with card push and pop, keyed reads and writes, insertion
 * listening with cancellation, container state, raw USB I/O, a beep, and open and close.
 */
package com.dralero.mid.inf;

public interface HsM1CardInf {

    public static final int CONTAINER_STATE_NOMAL=1;
    public static final int CONTAINER_STATE_FULL=2;
    public static final int CONTAINER_STATE_EMPTY=3;

    /**
     * Several constant groups reuse 1 and 2, so an int argument cannot show which group it came
     * from; passing SEARCH_CARD_TYPE_IN_CARBIN where a read type is expected still compiles.
     */
    public static final int SEARCH_CARD_TYPE_IN_CARBIN = 1;
    public static final int SEARCH_CARD_TYPE_OUT_CARBIN = 2;

    /**
     * 30 * 1000 gives 30000, three times DEFAULT_RECV_TIMEOUT's 10000.
     */
    public static final int LISTREN_CARD_TIMEOUT = 30 * 1000;

    public static final int DEFAULT_RECV_TIMEOUT = 10 * 1000;

    public static final int READ_CARD_TYPE_SLOT = 1;
    public static final int READ_CARD_TYPE_CABIN = 2;

    public interface CardInsertListener {
        void onCardInsert();
        void onCanceled();
        void onDevError();
        void onListnerTimeout();
    }

    public boolean pushCard();
    public boolean popCard();
    public boolean popCardToCabin();

    public byte[] readData(int readCardType, byte[] key,byte keyType);
    public byte[] writeData(byte[] data, byte[] key,byte keyType);
    public int searchCard(int searchCardType);

    public void listernCardInsert(int timeout,CardInsertListener cardInsertListener);
    public void cancelListern();
    public boolean forcePopCard();

    public int getCardContainerState();

    public int writeUsb(byte[] data);
    public byte[] readUsb(int length);
    public void beep();

    public void open();
    public void close();
}
