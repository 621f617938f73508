package com.dralero.dev.emv;

import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;

/**
 * Methods declaring RemoteException propagate it. The others print it and return null, -1 or
 * nothing, so a missing result can mean a failed remote call.
 */
public class ICCardFinancialAppCmdManager {
	private IICCardFinancialAppCmd mService;
	
	public interface ICCardAppMsgReport
	{
		/**
		 *金融卡_信息上报回传接口
		 * @param type :int 命令码
		 * @param data :byte[] 对应命令的数据
		 */
		void handleMessage(int type, byte[] data);
	}
	
	/**
	 * proxy类
	 */
	public static class ICCardAppMsgReportProxy extends
			IICCardAppMsgReport.Stub {
		/**
		 * Must be non-null if the service reports, since handleMessage passes straight through to
		 * it.
		 */
		private ICCardAppMsgReport mReport;

		public ICCardAppMsgReportProxy(ICCardAppMsgReport report) {
			mReport = report;
		}

		/**
		 * Arrives as an incoming binder transaction, so it runs on a binder thread, not the
		 * caller's thread.
		 */
		@Override
		public void handleMessage(int type, byte[] data) {
			mReport.handleMessage(type, data);
		}
		
	}

	/**
	 * The binder comes from EmvManager and is kept for this object's lifetime; it is not replaced
	 * when the EMV service restarts.
	 */
	public ICCardFinancialAppCmdManager(IBinder binder) {
		mService = IICCardFinancialAppCmd.Stub.asInterface(binder);
	}
	
	/**
	 * 中止内核
	 * @param source :byte 输入参数
	 * @param report : ICCardAppMsgReport 金融卡信息上报回传接口
	 * @throws DeviceBaseException
	 */
	public void abortKernel(byte source, ICCardAppMsgReport report)
			throws DeviceBaseException {
		
		try {
			// Each call wraps report in a new proxy, so the service sees a distinct callback
			// object every time, even for the same listener.
			DeviceErrorHandler.throwException(mService.abortKernel(
					source, new ICCardAppMsgReportProxy(report)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文件读取指定AID参数
	 * @param aid : byte[] AID内容
	 * @return byte[] 读取的AID参数
	 * @throws DeviceBaseException
	 */
	public byte[] aidParamRead(byte[] aid) throws DeviceBaseException {
		byte [] data = null;
		
		try {
			BinderRet ret = mService.aidParamRead(aid);
			// The error handler is consulted only for a non-zero status; on 0 the payload is
			// returned unchanged.
			if (ret.getRet() == 0) {
				data = ret.getData();
			} else {
				DeviceErrorHandler.throwException(ret.getRet());
			}			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;	
	}
	
	/**
	 * 组建打印数据
	 * @param functionCode : byte[] 输入数据
	 * @return byte[] 输出回传数据
	 * @throws RemoteException
	 * @throws DeviceBaseException
	 */
	public byte[] buildPrinterData(byte[] functionCode) throws RemoteException, DeviceBaseException {
		BinderRet ret = mService.buildPrinterData(functionCode);
		if (ret.getRet() == 0) {
			return ret.getData();
		}else {
			// null is reached only if the handler returns for this non-zero status.
			DeviceErrorHandler.throwException(ret.getRet());
			return null;
		}
	}
	
	/**
	 * 文件读取指定CA公钥参数
	 * @param ca_data : byte[] CA公钥内容
	 * @return byte[] 读取的CA公钥参数
	 * @throws DeviceBaseException
	 */
	public byte[] caPublicKeyParamRead(byte[] ca_data) throws DeviceBaseException {
		byte[] data = null;

		try {
			BinderRet ret = mService.caPublicKeyParamRead(ca_data);
			if (ret.getRet() == 0) {
				data = ret.getData();
			} else {
				DeviceErrorHandler.throwException(ret.getRet());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * 取消检卡指令
	 * @param mode : byte 模式选择
	 * @param report : ICCardAppMsgReport 金融卡信息上报回传接口
	 * @throws DeviceBaseException
	 */
	public void cancelCheck(byte mode, ICCardAppMsgReport report)
			throws DeviceBaseException {

		try {
			// The proxy passed here is new, not the one given to checkCard.
			DeviceErrorHandler.throwException(mService.cancelCheck(mode, new ICCardAppMsgReportProxy(report)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消所有检卡查询
	 * @throws DeviceBaseException
	 */
	public void cancelCheckCard() throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.cancelCheckCard());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询金融卡
	 * @param mode : byte 模式选择
	 * @param subMode : byte 子模式
	 * @param report : ICCardAppMsgReport 金融卡信息上报回传接口
	 * @throws DeviceBaseException
	 */
	public void checkCard(byte mode, byte subMode, ICCardAppMsgReport report) throws DeviceBaseException {
		
		try {
			DeviceErrorHandler.throwException(mService.checkCard(mode, subMode, new ICCardAppMsgReportProxy(report)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清除脱机批上送成功的交易
	 * @throws DeviceBaseException
	 */
	public void clearBatchSent() throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.clearBatchSent());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除存储器内交易数据内容
	 * @throws DeviceBaseException
	 */
	public void clearTransData() throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.clearTransData());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取脱机批上送交易
	 * @return byte[] 读取的批上送交易
	 * @throws DeviceBaseException
	 */
	public byte[] collectBatchSent() throws DeviceBaseException {
		byte[] data = null;
		try {
			BinderRet ret = mService.collectBatchSent();
			if (ret.getRet() == 0) {
				data = ret.getData();
			} else {
				DeviceErrorHandler.throwException(ret.getRet());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 通讯检测/状态检测
	 * @throws DeviceBaseException
	 */
	public void comTest() throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.comTest());
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * 重新格式化文件系统内容
	 * @throws DeviceBaseException
	 */
	public void formartCoreSystem() throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.formartCoreSystem());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 脱机数据上送处理
	 * @param transCode : byte 交易代码
	 * @param cardMode : byte 卡类代码
	 * @param input : byte[] 输入数据段
	 * @param report : ICCardAppMsgReport 金融卡信息上报回传接口
	 * @throws RemoteException 
	 * @throws DeviceBaseException 
	 */
	public void online(byte transCode, byte cardMode, byte []input, ICCardAppMsgReport report) throws RemoteException, DeviceBaseException {	
		// RemoteException propagates here, unlike in the read methods.
		DeviceErrorHandler.throwException(mService.online(transCode, cardMode, input, new ICCardAppMsgReportProxy(report)));
	}
	
	/**
	 * 组包脱机数据上送
	 * @param input : byte[] 输入参数 
	 * @return byte[] 组包后的数据
	 * @throws RemoteException
	 * @throws DeviceBaseException
	 */
	public byte[] onlinePackage(byte[] input) throws RemoteException, DeviceBaseException {
		BinderRet ret = mService.onlinePackage(input);
		if (ret.getRet() == 0) {
			return ret.getData();
		}else {
			DeviceErrorHandler.throwException(ret.getRet());
			return null;
		}
	}
	
	
	/**
	 * EMV参数读取
	 * @param paramType : byte 要读取的EMV参数类型
	 * @return byte 读取到的值，远程调用失败时为 -1
	 * @throws DeviceBaseException
	 */
	public byte paramsGetting(byte paramType) throws DeviceBaseException {
		// -1 is also a possible read value, so on its own it does not mark a failed call.
		byte data = -1;
		try {
			int ret = mService.paramsGetting(paramType);
			DeviceErrorHandler.throwException(ret);
			// The same int is the status given to the error handler and the returned value,
			// narrowed to its low byte: 0x1A5 becomes (byte) 0xA5 = -91.
			data = (byte) ret;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * 设置EMV参数
	 * @param paramType : byte 要设置的EMV参数类型
	 * @param paramLen : byte 设置的EMV参数长度
	 * @return byte[] 返回数据
	 * @throws DeviceBaseException
	 */
	public byte[] paramsSettings(byte paramType, byte paramLen) throws DeviceBaseException {
		byte[] data = null;
		
		try {
			BinderRet ret = mService.paramsSettings(paramType, paramLen);
			if (ret.getRet() == 0) {
				data = ret.getData();
			} else {
				DeviceErrorHandler.throwException(ret.getRet());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * 执行打印操作
	 * @param input : byte[] 打印数据
	 * @param report : ICCardAppMsgReport 金融卡信息上报回传接口 
	 * @throws RemoteException
	 * @throws DeviceBaseException
	 */
	public void print(byte[] input, ICCardAppMsgReport report) throws RemoteException, DeviceBaseException {
		DeviceErrorHandler.throwException(mService.print(input, new ICCardAppMsgReportProxy(report)));
	}
	
	
	/**
	 * 读取磁盘剩余容量信息
	 * @return byte[] 容量信息
	 * @throws DeviceBaseException
	 */
	public byte[] readStorageInfo() throws DeviceBaseException {
		byte[] data = null;
		try {
			BinderRet ret = mService.readStorageInfo();
			if (ret.getRet() == 0) {
				data = ret.getData();
			} else {
				DeviceErrorHandler.throwException(ret.getRet());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	
	/**
	 * 交易日志保存
	 * @param executeCode : byte[] 输入数据
	 * @throws RemoteException
	 * @throws DeviceBaseException
	 */
	public void saveTxnLog(byte[] executeCode) throws RemoteException, DeviceBaseException {
		DeviceErrorHandler.throwException((mService.saveTxnLog(executeCode)));
	}
	


	/**
	 * 更新EMV AID参数
	 * @param source : byte 参数表类型
	 * @param param : byte[] 参数内容
	 * @return int 参数处理结果，远程调用失败时为 -1
	 * @throws DeviceBaseException
	 */
	public int updateAIDParams(byte source, byte[] param) throws DeviceBaseException {
		// -1 is kept only when the remote call fails. Otherwise the service's status is returned
		// after the error handler has seen it.
		int ret = -1;
		try {
			ret = mService.updateAIDParams(source, param);
			DeviceErrorHandler.throwException(ret);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新EMV CAPK参数
	 * @param source : byte 参数表类型
	 * @param param : byte[] 参数内容
	 * @return int 参数处理结果，远程调用失败时为 -1
	 * @throws DeviceBaseException
	 */
	public int updateCAPKParams(byte source, byte[] param) throws DeviceBaseException {
		// Same result rule as updateAIDParams.
		int ret = -1;
		try {
			ret = mService.updateCAPKParams(source, param);
			DeviceErrorHandler.throwException(ret);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 下载公钥
	 * @param publicKey : byte[] 公钥内容
	 * @throws RemoteException
	 * @throws DeviceBaseException
	 */
	public void updatePublicKey(byte[] publicKey) throws RemoteException, DeviceBaseException {
		DeviceErrorHandler.throwException(mService.updatePublicKey(publicKey));
	}

	/**
	 * 进行ymodem参数下载
	 * @param report : ICCardAppMsgReport 金融卡信息上报回传接口
	 * @throws DeviceBaseException
	 */
	public void ymodemPramasDownload(ICCardAppMsgReport report) throws DeviceBaseException {
		try {
			DeviceErrorHandler.throwException(mService.ymodemPramasDownload(new ICCardAppMsgReportProxy(report)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
