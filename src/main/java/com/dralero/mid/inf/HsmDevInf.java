/*
 * Declares a hardware security module store. Objects are named by HSMObjectProperty, created by
 * key generation or saving, then loaded, deleted, used for encryption or CSR generation, or
 * converted to a pfx.
 */
package com.dralero.mid.inf;

import com.dralero.mid.bean.HSMObjectProperty;

import java.util.List;

public interface HsmDevInf {

    /**
     * The algorithm and data-type constants both run 0 to 3, so the int parameters algo and
     * dataType accept either group without a compile error.
     */
    public static final int ALGORITHM_RSA = 0;
    public static final int ALGORITHM_DSA = 1;
    public static final int ALGORITHM_ECKEY = 2;
    public static final int ALGORITHM_DH = 3;

    public static final int HSM_OBJECT_DATA_TYPE_pem = 0;
    public static final int HSM_OBJECT_DATA_TYPE_der = 1;
    public static final int HSM_OBJECT_DATA_TYPE_p7b = 2;
    public static final int HSM_OBJECT_DATA_TYPE_pfx = 3;

    public void open();

    public void close();

    public void deleteObject(HSMObjectProperty oProperty);

    public void deleteAll();

    public List<String> getLabels();

    public boolean isTampered();

    public void generateKeyPair(HSMObjectProperty oProperty, int algo, int keylen);

    /**
     * Free space is returned as a long, unlike the int results elsewhere.
     */
    public long getFreeSpace();

    public int saveObject(HSMObjectProperty oProperty, int dataType, byte[] data);

    public byte[] loadObject(HSMObjectProperty oProperty, int dataType);

    public byte[] generateRandom(int length);

    public byte[] encrypt(int algo, HSMObjectProperty oProperty, byte[] data);

    public byte[] decrypt(int algo, HSMObjectProperty oProperty, byte[] data);

    public byte[] generateCSR(HSMObjectProperty oProperty, String csr);

    public void certToPfx(HSMObjectProperty src, HSMObjectProperty pfx);
}
