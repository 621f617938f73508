/*
 * Holds one Ethernet setup as a CStruct made of an int mode and seven fixed 40-byte text fields
 * for addresses. Each setter passes BytesUtil.toBytes of its string, together with the matching
 * field, to setBytes. Each getter trims the field with trimData before turning it back into a
 * string, so non-printable bytes at either end of the fixed buffer are left out of the result.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

import java.util.Arrays;

public class EthernetInfo
        extends CStruct
{
    /**
     * Length of each address field; all seven arrays are allocated at this size.
     */
    private static final int LEN = 40;
    /**
     * Network configuration mode
     */
    int mode;
    /**
     * IP address
     */
    byte ip[] = new byte[LEN];
    /**
     * Subnet mask
     */
    byte netmask[] = new byte[LEN];
    /**
     * Gateway
     */
    byte gateway[] = new byte[LEN];
    /**
     * First DNS server address
     */
    byte dns1[] = new byte[LEN];
    /**
     * Second DNS server address
     */
    byte dns2[] = new byte[LEN];
    /**
     * Third DNS server address
     */
    byte dns3[] = new byte[LEN];
    /**
     * Internal IP address
     */
    byte innerIp[] = new byte[LEN];

    /**
     * Accepts printable ASCII only, space included. Bytes 128 and above are negative in Java, so
     * they also count as not visible.
     */
    private static boolean isVisibleCharacter(byte b)
    {
        return (b >= 32) && (b <= 126);
    }

    /**
     * Keeps the span from the first to the last printable byte and leaves the bytes inside it
     * unchanged. For example, {0, 0, '1', '.', '2', 0} gives firstIdx 2 and lastIdx 4, so the copy
     * is "1.2". An array with no printable byte gives an empty array, and null or empty input is
     * returned as it is.
     */
    private static byte[] trimData(byte[] data)
    {
        // Find first visible characters index
        if ((data == null) || (data.length == 0)) {
            return data;
        }
        int firstIdx = -1;
        for (int i = 0; i < data.length; i++) {
            if (isVisibleCharacter(data[i])) {
                firstIdx = i;
                break;
            }
        }
        if (firstIdx == -1) {
            return new byte[0];
        }
        int lastIdx = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            if (isVisibleCharacter(data[i])) {
                lastIdx = i;
                break;
            }
        }
        return Arrays.copyOfRange(data, firstIdx, lastIdx + 1);
    }

    @Override
    protected String[] getDeclaredMemberNames()
    {
        // Names each member in declaration order, spelled exactly as its field.
        return new String[]{"mode", "ip", "netmask", "gateway", "dns1", "dns2", "dns3", "innerIp"};
    }

    public String getDns1()
    {
        return BytesUtil.fromBytes(trimData(dns1));
    }

    public String getDns2()
    {
        return BytesUtil.fromBytes(trimData(dns2));
    }

    public String getDns3()
    {
        return BytesUtil.fromBytes(trimData(dns3));
    }

    public String getGateway()
    {
        return BytesUtil.fromBytes(trimData(gateway));
    }

    public String getInnerIp()
    {
        return BytesUtil.fromBytes(trimData(innerIp));
    }

    public String getIp()
    {
        return BytesUtil.fromBytes(trimData(ip));
    }

    public int getMode()
    {
        return mode;
    }

    public String getNetmask()
    {
        return BytesUtil.fromBytes(trimData(netmask));
    }

    public void setDns1(String dns1)
    {
        setBytes(this.dns1, BytesUtil.toBytes(dns1));
    }

    public void setDns2(String dns2)
    {
        setBytes(this.dns2, BytesUtil.toBytes(dns2));
    }

    public void setDns3(String dns3)
    {
        setBytes(this.dns3, BytesUtil.toBytes(dns3));
    }

    public void setGateway(String gateway)
    {
        setBytes(this.gateway, BytesUtil.toBytes(gateway));
    }

    public void setInnerIp(String innerIp)
    {
        setBytes(this.innerIp, BytesUtil.toBytes(innerIp));
    }

    public void setIp(String ip)
    {
        setBytes(this.ip, BytesUtil.toBytes(ip));
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setNetmask(String netmask)
    {
        setBytes(this.netmask, BytesUtil.toBytes(netmask));
    }

}
