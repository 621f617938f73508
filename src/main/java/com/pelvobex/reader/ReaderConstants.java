/*
 * Holds tables of status texts, error texts, numeric error codes and code strings; CardReader's
 * notifyError reads statusMessages and errorCodes by the negated error number.
 */
package com.pelvobex.reader;

public interface ReaderConstants {
	/**
	 * Entry n is the text for status code -n: notifyError looks it up with the negated code, so the
	 * order must match errorCodes.
	 */
	String statusMessages[] =
	{
		/*0*/		"成功",
		/*1*/		"没有找到阅读器设备",
		/*2*/		"不允许阅读器设备匹配多部手机",
		/*3*/		"网络异常，请检查当前网络状况",
		/*4*/		"请检查证件信息是否放置在设备上",
		/*5*/		"服务器处理异常",
		/*6*/		"阅读器异常错误",
		/*7*/		"出现错误需要重试",
		/*8*/		"打开身份证错误",
		/*9*/		"无法连接服务器",
		/*10*/		"服务器连接超时",
		/*11*/		"服务器连接失败",
		/*12*/		"服务器繁处理繁忙",
	};
	String errorMessages[] = 
	{
		/*0*/		"阅读器连接失败，证件信息获取失败，请勿销售",
		/*1*/		"阅读器繁忙，证件信息获取失败，请勿销售",
		/*2*/		"网络异常，证件信息获取失败，请勿销售",
		/*3*/		"读取失败，证件信息获取失败，请勿销售",
		/*4*/		"服务器处理失败。证件信息获取失败，请勿销售",
		/*5*/		"阅读器错误。证件信息获取失败，请勿销售",
		/*6*/		"读取失败。证件信息获取失败，请勿销售",
		/*7*/		"取失败。证件信息获取失败，请勿销售",
		/*8*/		"服务器处理失败。证件信息获取失败，请勿销售",
		/*9*/		"服务器连接超时。证件信息获取失败，请勿销售",
		/*10*/		"服务器处理失败。证件信息获取失败，请勿销售",
		/*11*/		"服务器繁忙。证件信息获取失败，请勿销售"
	};
	/**
	 * Entry n is -n, so for codes 0 to -12 the arg1 that notifyError posts equals the code it was
	 * given.
	 */
	static int[] initErrorCodes()
	{
		int[] codes = new int[13];
		codes[0] = 0;
		codes[1] = -1;
		codes[2] = -2;
		codes[3] = -3;
		codes[4] = -4;
		codes[5] = -5;
		codes[6] = -6;
		codes[7] = -7;
		codes[8] = -8;
		codes[9] = -9;
		codes[10] = -10;
		codes[11] = -11;
		codes[12] = -12;
		return codes;
		
	}
	int errorCodes[] = initErrorCodes();
	/**
	 * Entry i is "4000" followed by i + 1, giving 12 entries.
	 */
	String errorCodeStrings[] = 
		{
		"40001"			,	
		"40002"			,	
		"40003"			,	
		"40004"			,	
		"40005"			,	
		"40006"			,	
		"40007"			,	
		"40008"			,	
		"40009"			,	
		"400010"			,
		"400011"			,	
		"400012"
		};
}
