/*
 * Runs reader-service work on the looper it is given. Message 1 starts a Bluetooth connection to
 * the service's stored device address. Message 2 carries a transport state in arg1 and reduces it
 * to a connected or not-connected flag passed to sendForward.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisara.bluetooth.BtTransport;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

class ReaderHandler
  extends Handler
{
  final ReaderClient service;

  ReaderHandler(ReaderClient service, Looper looper)
  {
    // Messages are handled on the thread that owns this looper, not on the sender's thread.
    super(looper);
    this.service = service;
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    default:
      break;
    case 1: 
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // Connects only when Bluetooth is on, an address is stored and no link is up; otherwise the
      // message is dropped without any log.
      if ((adapter != null) && (adapter.isEnabled()) && (this.service.deviceAddress != null) && (!this.service.btConnected)) {
        try
        {
          BluetoothDevice device = adapter.getRemoteDevice(this.service.deviceAddress);
          this.service.transport.connect(device);
        }
        catch (Exception e)
        {
          // A bad address or a failed connect is logged and swallowed, so the handler keeps
          // processing later messages.
          this.service.log("MESSAGE_CONNECT_BT bt connect Exception!!!");
          ThrowableExtension.printStackTrace(e);
        }
      }
      break;
    case 2: 
      // Clears any message 2 still queued on the UI handler before the new state is forwarded.
      if (this.service.uiHandler.hasMessages(2)) {
        this.service.uiHandler.removeMessages(2);
      }
      switch (msg.arg1)
      {
      case BtTransport.STATE_NONE: 
        this.service.sendForward(false);
        break;
      case 1: 
        this.service.log("MESSAGE_STATE_CHANGE STATE_LISTEN");
        this.service.sendForward(false);
        break;
      case 2: 
        this.service.sendForward(false);
        break;
      // Only the connected state forwards true; an arg1 value with no case forwards nothing at
      // all.
      case BtTransport.STATE_CONNECTED: 
        this.service.sendForward(true);
      }
      break;
    }
  }
}
