/*
 * Carries one command to the dock service and back. interact writes the type, the docker name in
 * GBK and whatever writeRequest adds, then sends it under code 5120. It reads the result code and
 * passes the rest of the reply to readReply only when that code is 0. Subclasses override just the
 * hooks they need.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

abstract class DockRequest
{
    static final Logger logger = Logger.getLogger(DockRequest.class);

    private String packageName;
    private String dockerName;
    private MasterController masterController = MasterController.getInstance();
    public DockRequest(String packageName, String dockerName)
    {
        this.packageName = packageName;
        this.dockerName = dockerName;
    }

    public final int interact(int type)
    {
        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            send.writeInt(type);
            send.writeByteArray(StringUtil.getGBK(dockerName));
            writeRequest(send);
            masterController.request(packageName, 5120, send, reply);
            // An empty reply and a RequestException both become 1, the same value as
            // DockPort.ERROR_FAIL.
            if (reply.dataAvail() == 0)
            {
                logger.error("# interact | reply data size error!");
                return 1;
            }
            int resultCode = reply.readInt();
            if (resultCode == 0) {
                readReply(reply);
            }
            return resultCode;
        }
        catch (RequestException e)
        {
            e.printStackTrace();
            return 1;
        }
        finally
        {
            // Both parcels are recycled on every path, so hooks must not keep references to them
            // after interact returns.
            send.recycle();
            reply.recycle();
        }
    }

    void writeRequest(Parcel request) {}

    void readReply(Parcel reply) {}
}
