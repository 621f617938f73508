/*
 * Talks to a Bluetooth identity-card reader. It frames commands, sends them, checks the replies
 * and turns the card's data into a ScanResult. sendCommand builds each frame (0x55 header bytes,
 * 0x04, little-endian length, three command bytes, payload, CRC16 low byte first, terminator
 * 0x06), sends it over btConnection and waits for a reply. recvUnicomCheck validates the reply,
 * and the payload is left in the static resultMap. readIdCard, readIccid, sendData and
 * sendDataWithHeader read resultMap only after sendCommand returns 0. Callers construct the
 * reader, call connectBt, then issue commands; ACL broadcasts are passed to the StateListener.
 */
package com.ai.ced.bluetooth.reader;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Log;

import com.comm.BluetoothShell;
import com.comm.Crc16;
import com.comm.FileSaver;
import com.comm.HexUtil;
import com.comm.ScanResult;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.lzw.qlhs.Wlt2bmp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Per-device state (connection, flags, last text block) lives in instance fields, but fileWriter
 * and resultMap are static, so every instance shares them.
 */
public class BluetoothIdReader {
	public static String text = "";
	/** The file writer for saving parsed data to disk */
	private static FileSaver fileWriter;

	/**
	 * Becomes true only when FileSaver construction succeeds; if it throws, the receiver
	 * registration after it is skipped as well.
	 */
	private boolean initialized = false;

	/**
	 * Capacity of the per-call receive buffer in sendCommand: 5120 bytes.
	 */
	private static int bufferSize = 5 * 1024;
	private static byte scratchBuffer[] = new byte[1024];

	/**
	 * Holds the last reply decoded by sendCommand under the keys "returnFlag", "recvBuffLen"
	 * (payload length) and "recvData" (payload starting at index 0). Every sendCommand call
	 * overwrites it, so callers must read it before issuing another command.
	 */
	private static HashMap<String, Object> resultMap = new HashMap<String, Object>();
	/**
	 * Maps uppercase three-letter codes to display names; several codes share the GB prefix.
	 */
	public static final HashMap<String, String> countryNames = new HashMap<String, String>() {
		{
			put("AFG", "\u963f\u5bcc\u6c57");
			put("ALA", "\u5965\u5170\u7fa4\u5c9b");
			put("ALB", "\u963f\u5c14\u5df4\u5c3c\u4e9a");
			put("DZA", "\u963f\u5c14\u53ca\u5229\u4e9a");
			put("ASM", "\u7f8e\u5c5e\u8428\u6469\u4e9a");
			put("AND", "\u5b89\u9053\u5c14");
			put("AGO", "\u5b89\u54e5\u62c9");
			put("AIA", "\u5b89\u572d\u62c9");
			put("ATA", "\u5357\u6781\u6d32");
			put("ATG", "\u5b89\u63d0\u74dc\u548c\u5df4\u5e03\u8fbe");
			put("ARG", "\u963f\u6839\u5ef7");
			put("ARM", "\u4e9a\u7f8e\u5c3c\u4e9a");
			put("ABW", "\u963f\u9c81\u5df4");
			put("AUS", "\u6fb3\u5927\u5229\u4e9a");
			put("AUT", "\u5965\u5730\u5229");
			put("AZE", "\u963f\u585e\u62dc\u7586");
			put("BHS", "\u5df4\u54c8\u9a6c");
			put("BHR", "\u5df4\u6797");
			put("BGD", "\u5b5f\u52a0\u62c9\u56fd");
			put("BRB", "\u5df4\u5df4\u591a\u65af");
			put("BLR", "\u767d\u4fc4\u7f57\u65af");
			put("BEL", "\u6bd4\u5229\u65f6");
			put("BLZ", "\u4f2f\u5229\u5179");
			put("BEN", "\u8d1d\u5b81");
			put("BMU", "\u767e\u6155\u5927");
			put("BTN", "\u4e0d\u4e39");
			put("BOL", "\u591a\u6c11\u65cf\u73bb\u5229\u7ef4\u4e9a\u56fd");
			put("BES",
					"\u535a\u5185\u5c14\u5c9b\u3001\u5723\u5c24\u65af\u7279\u6b47\u65af\u5c9b\u548c\u8428\u5df4\u5c9b");
			put("BIH", "\u6ce2\u65af\u5c3c\u4e9a\u548c\u9ed1\u585e\u54e5\u7ef4\u90a3");
			put("BWA", "\u535a\u8328\u74e6\u7eb3");
			put("BVT", "\u5e03\u97e6\u5c9b");
			put("BRA", "\u5df4\u897f");
			put("IOT", "\u82f1\u5c5e\u5370\u5ea6\u6d0b\u9886\u5730");
			put("BRN", "\u6587\u83b1\u8fbe\u9c81\u8428\u5170\u56fd");
			put("BGR", "\u4fdd\u52a0\u5229\u4e9a");
			put("BFA", "\u5e03\u57fa\u7eb3\u6cd5\u7d22");
			put("BDI", "\u5e03\u9686\u8fea");
			put("CPV", "\u4f5b\u5f97\u89d2");
			put("KHM", "\u67ec\u57d4\u5be8");
			put("CMR", "\u5580\u9ea6\u9686");
			put("CAN", "\u52a0\u62ff\u5927");
			put("CYM", "\u5f00\u66fc\u7fa4\u5c9b");
			put("CAF", "\u4e2d\u975e\u5171\u548c\u56fd");
			put("TCD", "\u4e4d\u5f97");
			put("CHL", "\u667a\u5229");
			put("CHN", "\u4e2d\u56fd");
			put("CXR", "\u5723\u8bde\u5c9b");
			put("CCK", "\u79d1\u79d1\u65af\uff08\u57fa\u7075\uff09\u7fa4\u5c9b");
			put("COL", "\u54e5\u4f26\u6bd4\u4e9a");
			put("COM", "\u79d1\u6469\u7f57");
			put("COG", "\u521a\u679c");
			put("COD", "\u521a\u679c\u6c11\u4e3b\u5171\u548c\u56fd");
			put("COK", "\u5e93\u514b\u7fa4\u5c9b");
			put("CRI", "\u54e5\u65af\u8fbe\u9ece\u52a0");
			put("CIV", "\u79d1\u7279\u8fea\u74e6");
			put("HRV", "\u514b\u7f57\u5730\u4e9a");
			put("CUB", "\u53e4\u5df4");
			put("CUW", "\u5e93\u62c9\u7d22");
			put("CYP", "\u585e\u6d66\u8def\u65af");
			put("CZE", "\u6377\u514b\u5171\u548c\u56fd");
			put("DNK", "\u4e39\u9ea6");
			put("DJI", "\u5409\u5e03\u63d0");
			put("DMA", "\u591a\u7c73\u5c3c\u52a0");
			put("DOM", "\u591a\u7c73\u5c3c\u52a0\u5171\u548c\u56fd");
			put("ECU", "\u5384\u74dc\u591a\u5c14");
			put("EGY", "\u57c3\u53ca");
			put("SLV", "\u8428\u5c14\u74e6\u591a");
			put("GNQ", "\u8d64\u9053\u51e0\u5185\u4e9a");
			put("ERI", "\u5384\u7acb\u7279\u91cc\u4e9a");
			put("EST", "\u7231\u6c99\u5c3c\u4e9a");
			put("ETH", "\u57c3\u585e\u4fc4\u6bd4\u4e9a");
			put("FLK", "\u798f\u514b\u5170\u7fa4\u5c9b\uff08\u9a6c\u5c14\u7ef4\u7eb3\u65af\uff09");
			put("FRO", "\u6cd5\u7f57\u7fa4\u5c9b");
			put("FJI", "\u6590\u6d4e");
			put("FIN", "\u82ac\u5170");
			put("FRA", "\u6cd5\u56fd");
			put("GUF", "\u6cd5\u5c5e\u572d\u4e9a\u90a3");
			put("PYF", "\u6cd5\u5c5e\u73bb\u5229\u5c3c\u897f\u4e9a");
			put("ATF", "\u6cd5\u5c5e\u5357\u9886\u5730");
			put("GAB", "\u52a0\u84ec");
			put("GMB", "\u5188\u6bd4\u4e9a");
			put("GEO", "\u683c\u9c81\u5409\u4e9a");
			put("DEU", "\u5fb7\u56fd");
			put("GHA", "\u52a0\u7eb3");
			put("GIB", "\u76f4\u5e03\u7f57\u9640");
			put("GRC", "\u5e0c\u814a");
			put("GRL", "\u683c\u9675\u5170");
			put("GRD", "\u683c\u6797\u7eb3\u8fbe");
			put("GLP", "\u74dc\u5fb7\u7f57\u666e");
			put("GUM", "\u5173\u5c9b");
			put("GTM", "\u5371\u5730\u9a6c\u62c9");
			put("GGY", "\u6839\u897f\u5c9b");
			put("GIN", "\u51e0\u5185\u4e9a");
			put("GNB", "\u51e0\u5185\u4e9a\u2014\u6bd4\u7ecd");
			put("GUY", "\u572d\u4e9a\u90a3");
			put("HTI", "\u6d77\u5730");
			put("HMD", "\u8d6b\u5fb7\u5c9b\u548c\u9ea6\u514b\u5510\u7eb3\u7fa4\u5c9b");
			put("VAT", "\u6559\u5ef7\uff08\u68b5\u8482\u5188\u57ce\u56fd\uff09");
			put("HND", "\u6d2a\u90fd\u62c9\u65af");
			put("HKG", "\u4e2d\u56fd\u9999\u6e2f\u7279\u522b\u884c\u653f\u533a");
			put("HUN", "\u5308\u7259\u5229");
			put("ISL", "\u51b0\u5c9b");
			put("IND", "\u5370\u5ea6");
			put("IDN", "\u5370\u5ea6\u5c3c\u897f\u4e9a");
			put("IRN", "\u4f0a\u6717\uff08\u4f0a\u65af\u5170\u5171\u548c\u56fd\uff09");
			put("IRQ", "\u4f0a\u62c9\u514b");
			put("IRL", "\u7231\u5c14\u5170");
			put("IMN", "\u9a6c\u6069\u5c9b");
			put("ISR", "\u4ee5\u8272\u5217");
			put("ITA", "\u610f\u5927\u5229");
			put("JAM", "\u7259\u4e70\u52a0");
			put("JPN", "\u65e5\u672c");
			put("JEY", "\u6cfd\u897f");
			put("JOR", "\u7ea6\u65e6");
			put("KAZ", "\u54c8\u8428\u514b\u65af\u5766");
			put("KEN", "\u80af\u5c3c\u4e9a");
			put("KIR", "\u57fa\u91cc\u5df4\u65af");
			put("PRK", "\u671d\u9c9c\u6c11\u4e3b\u4e3b\u4e49\u4eba\u6c11\u5171\u548c\u56fd");
			put("KOR", "\u5927\u97e9\u6c11\u56fd");
			put("KWT", "\u79d1\u5a01\u7279");
			put("KGZ", "\u5409\u5c14\u5409\u65af\u65af\u5766");
			put("LAO", "\u8001\u631d\u4eba\u6c11\u6c11\u4e3b\u5171\u548c\u56fd");
			put("LVA", "\u62c9\u8131\u7ef4\u4e9a");
			put("LBN", "\u9ece\u5df4\u5ae9");
			put("LSO", "\u83b1\u7d22\u6258");
			put("LBR", "\u5229\u6bd4\u91cc\u4e9a");
			put("LBY", "\u5229\u6bd4\u4e9a");
			put("LIE", "\u5217\u652f\u6566\u58eb\u767b");
			put("LTU", "\u7acb\u9676\u5b9b");
			put("LUX", "\u5362\u68ee\u5821");
			put("MAC", "\u4e2d\u56fd\u6fb3\u95e8\u7279\u522b\u884c\u653f\u533a");
			put("MKD", "\u524d\u5357\u65af\u62c9\u592b\u9a6c\u5176\u987f\u5171\u548c\u56fd");
			put("MDG", "\u9a6c\u8fbe\u52a0\u65af\u52a0");
			put("MWI", "\u9a6c\u62c9\u7ef4");
			put("MYS", "\u9a6c\u6765\u897f\u4e9a");
			put("MDV", "\u9a6c\u5c14\u4ee3\u592b");
			put("MLI", "\u9a6c\u91cc");
			put("MLT", "\u9a6c\u8033\u4ed6");
			put("MHL", "\u9a6c\u7ecd\u5c14\u7fa4\u5c9b");
			put("MTQ", "\u9a6c\u63d0\u5c3c\u514b");
			put("MRT", "\u6bdb\u91cc\u5854\u5c3c\u4e9a");
			put("MUS", "\u6bdb\u91cc\u6c42\u65af");
			put("MYT", "\u9a6c\u7ea6\u7279");
			put("MEX", "\u58a8\u897f\u54e5");
			put("FSM", "\u5bc6\u514b\u7f57\u5c3c\u897f\u4e9a\uff08\u8054\u90a6\uff09");
			put("MDA", "\u6469\u5c14\u591a\u74e6\u5171\u548c\u56fd");
			put("MCO", "\u6469\u7eb3\u54e5");
			put("MNG", "\u8499\u53e4");
			put("MNE", "\u9ed1\u5c71");
			put("MSR", "\u8499\u7279\u585e\u62c9\u7279");
			put("MAR", "\u6469\u6d1b\u54e5");
			put("MOZ", "\u83ab\u6851\u6bd4\u514b");
			put("MMR", "\u7f05\u7538");
			put("NAM", "\u7eb3\u7c73\u5c3c\u4e9a");
			put("NRU", "\u7459\u9c81");
			put("NPL", "\u5c3c\u6cca\u5c14");
			put("NLD", "\u8377\u5170");
			put("ANT", "\u8377\u5c5e\u5b89\u7684\u5217\u65af");
			put("NTZ", "\u4e2d\u7acb\u533a");
			put("NCL", "\u65b0\u5580\u91cc\u591a\u5c3c\u4e9a");
			put("NZL", "\u65b0\u897f\u5170");
			put("NIC", "\u5c3c\u52a0\u62c9\u74dc");
			put("NER", "\u5c3c\u65e5\u5c14");
			put("NGA", "\u5c3c\u65e5\u5229\u4e9a");
			put("NIU", "\u7ebd\u57c3");
			put("NFK", "\u8bfa\u798f\u514b\u5c9b");
			put("MNP", "\u5317\u9a6c\u91cc\u4e9a\u7eb3\u7fa4\u5c9b");
			put("NOR", "\u632a\u5a01");
			put("OMN", "\u963f\u66fc");
			put("PAK", "\u5df4\u57fa\u65af\u5766");
			put("PLW", "\u5e15\u52b3");
			put("PSE", "\u5df4\u52d2\u65af\u5766\u56fd");
			put("PAN", "\u5df4\u62ff\u9a6c");
			put("PNG", "\u5df4\u5e03\u4e9a\u65b0\u51e0\u5185\u4e9a");
			put("PRY", "\u5df4\u62c9\u572d");
			put("PER", "\u79d8\u9c81");
			put("PHL", "\u83f2\u5f8b\u5bbe");
			put("PCN", "\u76ae\u7279\u51ef\u6069");
			put("POL", "\u6ce2\u5170");
			put("PRT", "\u8461\u8404\u7259");
			put("PRI", "\u6ce2\u591a\u9ece\u5404");
			put("QAT", "\u5361\u5854\u5c14");
			put("REU", "\u7559\u5c3c\u6c6a\u5c9b");
			put("ROU", "\u7f57\u9a6c\u5c3c\u4e9a");
			put("RUS", "\u4fc4\u7f57\u65af\u8054\u90a6");
			put("RWA", "\u5362\u65fa\u8fbe");
			put("BLM", "\u5723\u5df4\u6cf0\u52d2\u7c73\u5c9b");
			put("SHN",
					"\u5723\u8d6b\u52d2\u62ff\u5c9b\u3001\u963f\u68ee\u677e\u5c9b\u548c\u7279\u91cc\u65af\u5766\u8fbe\u5e93\u5c3c\u4e9a\u7fa4\u5c9b");
			put("KNA", "\u5723\u57fa\u8328\u548c\u5c3c\u7ef4\u65af");
			put("LCA", "\u5723\u5362\u897f\u4e9a");
			put("MAF", "\u5723\u9a6c\u4e01\u5c9b\uff08\u6cd5\u5c5e\uff09");
			put("SPM", "\u5723\u76ae\u57c3\u5c14\u548c\u5bc6\u514b\u9686");
			put("VCT", "\u5723\u6587\u68ee\u7279\u548c\u683c\u6797\u7eb3\u4e01\u65af");
			put("WSM", "\u8428\u6469\u4e9a");
			put("SMR", "\u5723\u9a6c\u529b\u8bfa");
			put("STP", "\u5723\u591a\u7f8e\u548c\u666e\u6797\u897f\u6bd4");
			put("SAU", "\u6c99\u7279\u963f\u62c9\u4f2f");
			put("SEN", "\u585e\u5185\u52a0\u5c14");
			put("SRB", "\u585e\u5c14\u7ef4\u4e9a");
			put("SYC", "\u585e\u820c\u5c14");
			put("SLE", "\u585e\u62c9\u5229\u6602");
			put("SGP", "\u65b0\u52a0\u5761");
			put("SXM", "\u5723\u9a6c\u4e01\u5c9b\uff08\u8377\u5c5e\uff09");
			put("SVK", "\u65af\u6d1b\u4f10\u514b");
			put("SVN", "\u65af\u6d1b\u6587\u5c3c\u4e9a");
			put("SLB", "\u6240\u7f57\u95e8\u7fa4\u5c9b");
			put("SOM", "\u7d22\u9a6c\u91cc");
			put("ZAF", "\u5357\u975e");
			put("SGS", "\u5357\u4e54\u6cbb\u4e9a\u548c\u5357\u6851\u5a01\u5947\u7fa4\u5c9b");
			put("SSD", "\u5357\u82cf\u4e39");
			put("ESP", "\u897f\u73ed\u7259");
			put("LKA", "\u65af\u91cc\u5170\u5361");
			put("SDN", "\u82cf\u4e39");
			put("SUR", "\u82cf\u91cc\u5357");
			put("SJM", "\u65af\u74e6\u5c14\u5df4\u548c\u626c\u9a6c\u5ef6\u7fa4\u5c9b");
			put("SWZ", "\u65af\u5a01\u58eb\u5170");
			put("SWE", "\u745e\u5178");
			put("CHE", "\u745e\u58eb");
			put("SYR", "\u963f\u62c9\u4f2f\u53d9\u5229\u4e9a\u5171\u548c\u56fd");
			put("TWN", "\u4e2d\u56fd\u53f0\u6e7e\u7701");
			put("TJK", "\u5854\u5409\u514b\u65af\u5766");
			put("TZA", "\u5766\u6851\u5c3c\u4e9a\u8054\u5408\u5171\u548c\u56fd");
			put("THA", "\u6cf0\u56fd");
			put("TLS", "\u4e1c\u8482\u6c76");
			put("TGO", "\u591a\u54e5");
			put("TKL", "\u6258\u514b\u52b3\u7fa4\u5c9b");
			put("TON", "\u6c64\u52a0");
			put("TTO", "\u7279\u91cc\u5c3c\u8fbe\u548c\u591a\u5df4\u54e5");
			put("TUN", "\u7a81\u5c3c\u65af");
			put("TUR", "\u571f\u8033\u5176");
			put("TKM", "\u571f\u5e93\u66fc\u65af\u5766");
			put("TCA", "\u7279\u514b\u65af\u548c\u51ef\u79d1\u65af\u7fa4\u5c9b");
			put("TUV", "\u56fe\u74e6\u5362");
			put("UGA", "\u4e4c\u5e72\u8fbe");
			put("UKR", "\u4e4c\u514b\u5170");
			put("ARE", "\u963f\u62c9\u4f2f\u8054\u5408\u914b\u957f\u56fd");
			put("GBR", "\u82f1\u56fd\u516c\u6c11");
			put("GBD", "\u82f1\u56fd\u6d77\u5916\u9886\u571f\u516c\u6c11");
			put("GBN", "\u82f1\u56fd\u56fd\u6c11\uff08\u6d77\u5916\uff09");
			put("GBO", "\u82f1\u56fd\u6d77\u5916\u516c\u6c11");
			put("GBP", "\u82f1\u56fd\u88ab\u4fdd\u62a4\u4eba");
			put("GBS", "\u82f1\u56fd\u81e3\u6c11");
			put("USA", "\u7f8e\u56fd");
			put("UMI", "\u7f8e\u56fd\u672c\u571f\u5916\u5c0f\u5c9b\u5c7f");
			put("URY", "\u4e4c\u62c9\u572d");
			put("UZB", "\u4e4c\u5179\u522b\u514b\u65af\u5766");
			put("VUT", "\u74e6\u5974\u963f\u56fe");
			put("VEN", "\u59d4\u5185\u745e\u62c9\u73bb\u5229\u74e6\u5c14\u5171\u548c\u56fd");
			put("VNM", "\u8d8a\u5357");
			put("VGB", "\u7ef4\u5c14\u4eac\u7fa4\u5c9b\uff08\u82f1\u5c5e\uff09");
			put("VIR", "\u7ef4\u5c14\u4eac\u7fa4\u5c9b\uff08\u7f8e\u5c5e\uff09");
			put("WLF", "\u74e6\u5229\u65af\u548c\u5bcc\u56fe\u7eb3\u7fa4\u5c9b");
			put("ESH", "\u897f\u6492\u54c8\u62c9");
			put("YEM", "\u4e5f\u95e8");
			put("ZMB", "\u8d5e\u6bd4\u4e9a");
			put("ZWE", "\u6d25\u5df4\u5e03\u97e6");
		}
	};

	/**
	 * Each row holds the indexes 0 to 6 in some order, with 7 last. encryptWithTime picks a row
	 * with Second % 7 and uses the first seven entries to index its 8-byte time buffer, so column
	 * 7 is never read.
	 */
	private static byte shuffleTable[][] = { { 1, 2, 4, 3, 6, 5, 0, 7 },
			{ 4, 2, 1, 6, 5, 0, 3, 7 }, { 2, 5, 4, 6, 0, 3, 1, 7 },
			{ 5, 1, 0, 4, 2, 6, 3, 7 }, { 3, 5, 1, 0, 6, 2, 4, 7 },
			{ 5, 0, 2, 3, 4, 6, 1, 7 }, { 6, 3, 5, 2, 1, 4, 0, 7 } };
	public long rq;
	public long bh;

	/** Host activity */
	private Activity activity;
	/**
	 * Application context, used for FileSaver and for the files directory that writeWltFile writes
	 * into.
	 */
	private Context appContext;
	/**
	 * Null until connectBt runs; sendCommand dereferences it, so connectBt must come first.
	 */
	private BluetoothShell btConnection;
	private byte[] m_szKey = new byte[32];
	public byte[] m_szPassWord = new byte[8];
	/**
	 * Copied from the shell's connected field at connect time; ACL broadcasts do not update it.
	 */
	public boolean connected = false;
	/**
	 * 256-byte text block from the last successful readIdCard; the read* field parsers take fixed
	 * offsets into it.
	 */
	public byte[] LRecvBuff2 = new byte[256];
	/**
	 * Set once the constructor has registered aclReceiver; unregisterAclReceiver leaves it
	 * unchanged.
	 */
	public boolean registerReceiver = false;
	/**
	 * Set by connectBt when the device name ends in "ws" (any case); sendData, sendDataWithHeader
	 * and readIccid return -9 while it is false.
	 */
	public boolean b100WS = false;
	/**
	 * Replaced by the map that btConnection.receive returns on each sendCommand call.
	 */
	private HashMap<String, Object> tempResultMap = new HashMap<String, Object>();

	/** Listener notified of Bluetooth ACL connection state changes */
	public interface StateListener {
		/**
		 * This class only ever passes what = 7 for ACL connected and 8 for ACL disconnected, with
		 * st always 0.
		 */
		public void onStateChanged(int what, int st, Activity activity);
	}

	/**
	 * Null until setListener is called; aclReceiver drops events while it is null.
	 */
	private StateListener listener;

	/**
	 * Constructor - prepares communication with the device
	 */
	public BluetoothIdReader(Activity activity) {

		// The activity is kept because aclReceiver is registered on it and forwarded to the
		// listener.
		this.activity = activity;

		appContext = this.activity.getApplicationContext();

		// Initialize file writer for saving card data
		try {
			fileWriter = new FileSaver(appContext);

			initialized = true;

			listener = null; // must set manually

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			// A receiver registered on an activity must be unregistered before the activity is
			// destroyed; unregisterAclReceiver does that.
			this.activity.registerReceiver(aclReceiver, filter);
			registerReceiver = true;

		} catch (SecurityException se) {
			ThrowableExtension.printStackTrace(se);
		} catch (IllegalArgumentException iae) {
			ThrowableExtension.printStackTrace(iae);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Masking with 0x0F after the shift discards the sign extension, and Character.forDigit yields
	 * lowercase: (byte)0xAF gives "af".
	 */
	static String byteToHex(byte b) {
		// Returns hexadecimal string of 2 characters (0-9,a-f)
		char[] hexDigit = { Character.forDigit((b >> 4) & 0x0F, 16),
				Character.forDigit(b & 0x0F, 16) };
		return new String(hexDigit);
	}

	// Scrambles the first eight bytes with the current date and time
	public static String encryptWithTime(byte[] input) {
		// Changes input in place and requires at least 8 bytes. Bytes 0 to 2 and 4 to 7 are XORed
		// with time bytes, and byte 3 gets the seconds added. Example at 13:45:30: time is 134530
		// = 0x020D82, so timeBuf[4..6] is 82 0D 02. line is 30 % 7 = 2, and input[3] grows by 30.
		// Row 2 starts 2,5,4,6,0,3,1, so input[0] is XORed with timeBuf[2], input[4] with
		// timeBuf[6], and so on.
		int Year;
		int Month;
		int Day;
		int Hour;
		int Minute;
		int Second;
		int date;
		int time;
		byte[] timeBuf = new byte[8];
		int line;

		final Time tmpT = new Time();
		tmpT.setToNow();

		Year = tmpT.year;
		// Time.month counts from 0, so 1 is added to get the calendar month.
		Month = tmpT.month + 1;
		Day = tmpT.monthDay;
		Hour = tmpT.hour;
		Minute = tmpT.minute;
		Second = tmpT.second;

		// Packs the date as decimal digits YYYYMMDD in one int; the next two lines pack the time
		// as HHMMSS.
		date = Year * 100 + Month;
		date = date * 100 + Day;

		time = Hour * 100 + Minute;
		time = time * 100 + Second;

		// date goes in little-endian into bytes 0 to 3. time goes into bytes 4 to 6, which is
		// enough because HHMMSS is at most 235959 (0x039AB7).
		timeBuf[0] = (byte) (date & 0x000000FF);
		timeBuf[1] = (byte) ((date >> 8) & 0x000000FF);
		timeBuf[2] = (byte) ((date >> 16) & 0x000000FF);
		timeBuf[3] = (byte) ((date >> 24) & 0x000000FF);
		timeBuf[4] = (byte) (time & 0x000000FF);
		timeBuf[5] = (byte) ((time >> 8) & 0x000000FF);
		timeBuf[6] = (byte) ((time >> 16) & 0x000000FF);
		timeBuf[7] = (byte) 0;

		// The seconds choose both the shuffleTable row and the amount added to input[3].
		line = Second % 7;
		input[3] = (byte) (input[3] + Second);

		// The loop skips input[3]: for i of 3 or more it writes input[i + 1], so bytes 4 to 7 take
		// the last four shuffled time bytes.
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				input[i] = (byte) (input[i] ^ timeBuf[shuffleTable[line][i]]);
			} else {
				input[i + 1] = (byte) (input[i + 1] ^ timeBuf[shuffleTable[line][i]]);
			}
		}

		return bytesToHex(input, 8);
	}

	/**
	 * Keeps only the low 32 bits, least significant byte first: 0x12345678 becomes 78 56 34 12.
	 */
	private static byte[] longToBytes(long number) {
		byte[] ret = new byte[4];
		ret[0] = (byte) (number & 0x00000000000000FF);
		ret[1] = (byte) ((number & 0x000000000000FF00) >> 8);
		ret[2] = (byte) ((number & 0x0000000000FF0000) >> 16);
		ret[3] = (byte) ((number & 0x00000000FF000000) >> 24);

		return ret;
	}

	/**
	 * Returns 8 bytes: the first argument's low 32 bits little-endian in bytes 0 to 3, then the
	 * second argument's in bytes 4 to 7.
	 */
	public static byte[] buildSidBytes(long rq, long bh) {
		byte[] ret = new byte[8];
		Log.w("GetSID", "rq is:" + rq);
		Log.w("GetSID", "bh is:" + bh);

		byte[] d1 = longToBytes(rq);
		byte[] d2 = longToBytes(bh);

		System.arraycopy(d1, 0, ret, 0, 4);
		System.arraycopy(d2, 0, ret, 4, 4);

		return ret;
	}

	/**
	 * Copies recvBuffLen bytes (not the stored array's full length) out of recvData into a fresh
	 * array. Returns null when the length is 0 or missing, or when the copy throws.
	 */
	private byte[] getRecvData(HashMap<String, Object> tempResultMap) {
		int tmpLen = getRecvBuffLen(tempResultMap);

		if (tmpLen > 0) {
			byte[] tmpRecv = new byte[tmpLen];
			try {
				HexUtil.copyBytes(tmpRecv, 0,
						(byte[]) tempResultMap.get("recvData"), 0,
						getRecvBuffLen(tempResultMap));

				return tmpRecv;
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Goes through String.valueOf, so the stored value may be an Integer or a String. A missing
	 * key gives 0; non-numeric text makes parseInt throw NumberFormatException.
	 */
	private int getRecvBuffLen(HashMap<String, Object> tempResultMap) {
		int tmpLen = 0;

		if (tempResultMap.get("recvBuffLen") != null) {
			tmpLen = Integer.parseInt(String.valueOf(tempResultMap
					.get("recvBuffLen")));
		} else {
			tmpLen = 0;
		}

		return tmpLen;
	}

	/**
	 * Reads exactly len bytes, so len must not exceed bytes.length; output is two uppercase hex
	 * characters per byte.
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		StringBuffer hex = new StringBuffer();

		for (int index = 0; index < len; index++) {
			hex.append(byteToHex(bytes[index]));
		}

		return hex.toString().toUpperCase();
	}

	/**
	 * The last of len bytes must equal the XOR of all bytes before it. For {01, 02, 03}, 01 ^ 02 =
	 * 03, so the check passes. len must be at least 1.
	 */
	private boolean checkId2Data(byte[] recvData, int len) {
		boolean nRet = false;
		byte xor = 0;

		for (int i = 0; i < len - 1; i++) {
			xor ^= recvData[i];
		}

		if (recvData[len - 1] == xor) {
			nRet = true;
			Log.w("ComShell", "checkId2Data true");
		} else {
			Log.w("ComShell", "checkId2Data false");
		}

		return nRet;
	}

	/**
	 * Returns 0 for a valid frame. It returns -1 when byte 0 is not 0x55, byte 8 is not 0x04 or
	 * the last byte is not 0x06. It returns -2 when the total is not 12 plus the little-endian
	 * length at bytes 9 and 10. It returns -3 when the CRC does not match. With no payload, the
	 * declared length is 5 and the frame is 17 bytes long.
	 */
	private static int recvUnicomCheck(byte[] recData, int nBuffLen) {
		int nRet = 0;
		int nFLen;
		byte[] data = new byte[4196];

		if (recData[0] != (byte) 0x55 || recData[8] != (byte) 0x04
				|| recData[nBuffLen - 1] != (byte) 0x06) {
			nRet = -1;
		} else if (nBuffLen != 12 + (recData[9] & 0xFF) + (recData[10] & 0xFF) * 256) {
			nRet = -2;
		} else {
			// nBuffLen - 12 equals the declared length. The CRC covers that many bytes from index
			// 9, which are the two length bytes, three command bytes and the payload, the same
			// region sendCommand signs.
			nFLen = nBuffLen - 9 - 3;
			System.arraycopy(recData, 9, data, 0, nFLen);
			int crc = Crc16.crc16(data, nFLen);
			// Turns a negative 16-bit result into its unsigned value (0 to 65535) so it can be
			// compared with the two received bytes.
			if (crc < 0) {
				crc = 65536 + crc;
			}
			// The CRC arrives low byte first. Both bytes are widened as unsigned before being
			// combined as 256 * high + low.
			int low = recData[nBuffLen - 3] < 0 ? 256 + recData[nBuffLen - 3]
					: recData[nBuffLen - 3];
			int high = recData[nBuffLen - 2] < 0 ? 256 + recData[nBuffLen - 2]
					: recData[nBuffLen - 2];
			int recvCRC = 256 * high + low;
			if (crc != recvCRC) {
				nRet = -3;
			}
		}

		return nRet;
	}

	/**
	 * Writes the bytes to "zp.wlt" in the app's files directory and replaces any earlier content.
	 * Failures are only logged.
	 */
	private void writeWltFile(byte[] photo_wlt) {
		Log.w("ComShell", "In writeWltFile 00");

		File file = new File(appContext.getFilesDir(), "zp.wlt");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(photo_wlt);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e1) {
			ThrowableExtension.printStackTrace(e1);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	// Frame: header, length, command bytes, payload, CRC16, terminator 0x06
	public int sendCommand(byte chRootKey, byte chCmdCode,
			byte chSubCmdCode, int nSndBuffLen, byte[] pSndBuff, int nWaitTime) {
		// Frame size is 8 header bytes + 0x04 + 2 length bytes + 3 command bytes + payload + 2 CRC
		// bytes + terminator = nSndBuffLen + 17. sendCmdBuff holds the nSndBuffLen + 5 bytes that
		// the CRC covers.
		byte[] sendBuff = new byte[nSndBuffLen + 17];
		byte[] sendCmdBuff = new byte[nSndBuffLen + 5];
		byte[] recvUnicomBuff = new byte[4196];
		byte[] recvBuff = new byte[bufferSize];
		int nRet = -1;

		// 85 is 0x55, the value recvUnicomCheck requires at byte 0 of a reply.
		HexUtil.fillBytes(sendBuff, 85, 8);
		sendBuff[8] = (byte) 0x04;

		// The declared length counts its own two bytes plus the three command bytes and the
		// payload; a 10-byte payload gives 15, sent as 0F 00.
		int tmpLen = nSndBuffLen + 5;

		sendBuff[9] = (byte) (tmpLen % 256);
		sendBuff[10] = (byte) (tmpLen / 256);

		sendBuff[11 + 0] = chRootKey;
		sendBuff[11 + 1] = chCmdCode;
		sendBuff[11 + 2] = chSubCmdCode;

		if (nSndBuffLen > 0) {
			HexUtil.copyBytes(sendBuff, 11 + 3, pSndBuff, 0, nSndBuffLen);
		}

		HexUtil.copyBytes(sendCmdBuff, 0, sendBuff, 9, nSndBuffLen + 5);

		short crc = Crc16.crc16(sendCmdBuff, nSndBuffLen + 5);

		// The CRC goes low byte first, matching how recvUnicomCheck reads a reply's CRC.
		sendBuff[11 + 3 + nSndBuffLen] = (byte) (crc & 0x00FF);
		sendBuff[11 + 3 + nSndBuffLen + 1] = (byte) ((crc >> 8) & 0x00FF);
		sendBuff[11 + 3 + nSndBuffLen + 2] = (byte) 0x06;

		int tmpBuffLen = 11 + 3 + nSndBuffLen + 3;

		try {
			// The receive side is started before the frame goes out. The reply is then collected
			// by receive(nWaitTime) below. A send IOException is only logged, and the wait for a
			// reply still happens.
			btConnection.receiveAsync();
			Log.w("ComShell",
					"SendMessage senddd is:"
							+ HexUtil.bytesToHex(sendBuff, tmpBuffLen));
			btConnection.send(sendBuff, tmpBuffLen);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}

		try {
			tempResultMap.clear();
			// An empty map means no reply within nWaitTime; the method returns -2.
			tempResultMap = btConnection.receive(nWaitTime);
			byte[] tmpRecv = null;
			if (tempResultMap.size() != 0) {
				tmpRecv = getRecvData(tempResultMap);
				nSndBuffLen = getRecvBuffLen(tempResultMap);
				Log.w("ComShell", "In sendCmdChinaUnicom rLen is:" + nSndBuffLen);
				// At least 18 bytes are required, one more than an empty-payload frame, so a
				// payload byte is always present. The length must also fit both the received array
				// and the 4196-byte work buffer; otherwise the method returns -1.
				if (nSndBuffLen >= 18 && tmpRecv != null
						&& nSndBuffLen <= tmpRecv.length
						&& nSndBuffLen <= recvUnicomBuff.length) {
					System.arraycopy(tmpRecv, 0, recvUnicomBuff, 0, nSndBuffLen);
					nRet = recvUnicomCheck(recvUnicomBuff, nSndBuffLen);

					Log.w("ComShell", "recvUnicomCheck nRet is:" + nRet);
					// The payload is stored even when the check failed; callers only read it after
					// a 0 return.
					resultMap.put("returnFlag", nRet);

					// The payload starts at offset 14, after the header, 0x04, length and command
					// bytes, and is shifted to index 0. A 20-byte reply gives recvBuffLen 3, with
					// bytes 14 to 16 moved to 0 to 2.
					resultMap.put("recvBuffLen", nSndBuffLen - 17);
					System.arraycopy(recvUnicomBuff, 14, recvUnicomBuff, 0,
							nSndBuffLen - 17);
					resultMap.put("recvData", recvUnicomBuff);

				} else {
					return -1;
				}

			} else {
				return -2;
			}

		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}

		// Returns 0 or a recvUnicomCheck code; if receive throws, the initial -1 is returned.
		return nRet;
	}
	
	/**
	 * Payload layout is a 2-byte little-endian length followed by the data, in a 1024-byte buffer,
	 * so buffLen can be at most 1022. Returns 0 only when the device's first reply byte is 0, -9
	 * without a "ws" device, and -1 otherwise.
	 */
	public int sendData(byte[] buff, int buffLen) {
		byte[] sendBuff = new byte[1024];
		int nRet = -1;

		if (!b100WS) {
			return -9;
		}

		Byte CMD_ROOT_GENERAL = (byte) 0x00;
		Byte CMD_CODE_GENERAL_MODULE = (byte) 0x03;
		Byte CMD_SUB_CODE_GENERAL_MODULE_SENDU32PACK = (byte) 0x0C;

		sendBuff[0] = (byte) (buffLen % 256);
		sendBuff[1] = (byte) (buffLen / 256);

		System.arraycopy(buff, 0, sendBuff, 2, buffLen);

		nRet = sendCommand(CMD_ROOT_GENERAL, CMD_CODE_GENERAL_MODULE,
				CMD_SUB_CODE_GENERAL_MODULE_SENDU32PACK, buffLen + 2,
				sendBuff, 1000);

		if (nRet == 0) {
			byte[] tmpRes = getRecvData(resultMap);
			// A 0 result means the reply had at least one payload byte, so getRecvData has data to
			// return here.
			nRet = tmpRes[0];
			if (nRet != 0) {
				nRet = -1;
			}
		} else {
			nRet = -1;
		}

		return nRet;
	}
	
	/**
	 * Payload layout is [buffLen][buff][headerLen][header]. Each length is a single byte, and the
	 * whole payload must fit in 1024 bytes. The result codes are the same as sendData, with a 3000
	 * ms wait.
	 */
	public int sendDataWithHeader(byte[] buff, int buffLen, byte[] header,
			int headerLen) {
		byte[] sendBuff = new byte[1024];
		int nRet = -1;

		if (!b100WS) {
			return -9;
		}

		Byte CMD_ROOT_GENERAL = (byte) 0x00;
		Byte CMD_CODE_GENERAL_MODULE = (byte) 0x03;
		Byte CMD_SUB_CODE_GENERAL_MODULE_SENDDATA = (byte) 0x0B;

		sendBuff[0] = (byte) buffLen;

		System.arraycopy(buff, 0, sendBuff, 1, buffLen);
		sendBuff[1 + buffLen] = (byte) headerLen;
		System.arraycopy(header, 0, sendBuff, 2 + buffLen, headerLen);
		byte[] tmpRes = null;
		nRet = sendCommand(CMD_ROOT_GENERAL, CMD_CODE_GENERAL_MODULE,
				CMD_SUB_CODE_GENERAL_MODULE_SENDDATA, buffLen + headerLen + 2,
				sendBuff, 3000);

		if (nRet == 0) {
			tmpRes = getRecvData(resultMap);

			nRet = tmpRes[0];
			if (nRet != 0) {
				nRet = -1;
			}
		} else {
			nRet = -1;
		}

		return nRet;
	}
	
	public int unpackPicture(byte[] picData, byte[] bmpData) {
		Log.w("ComShell", "picUnpack start");
		byte[] buff = buildSidBytes(rq, bh);
		encryptWithTime(buff);

		int nRet = -1;

		// bmpData must hold bmpHeadLen + 126 * 308 bytes; with the 54-byte header that is 38862,
		// the size readIdCard allocates.
		byte[] rgbBuff = new byte[38862];
		byte[] bgrBuff = new byte[38862];
		byte[] bmpHead = HexUtil.hexToBytes("424DCE970000000000003600000028000000660000007E00000001001800000000000000000000000000000000000000000000000000");

		// The return value of this call becomes the method's result, and rgbBuff receives the
		// pixel bytes used below.
		nRet = Wlt2bmp.a(picData, rgbBuff);
		Log.w("ComShell", "picUnpack end");
		// The header length is half the hex string's length, which keeps it in step with bmpHead.
		int bmpHeadLen = "424DCE970000000000003600000028000000660000007E00000001001800000000000000000000000000000000000000000000000000"
				.length() / 2;

		System.arraycopy(bmpHead, 0, bmpData, 0, bmpHeadLen);

		// swap the first and third byte of every pixel
		for (int i = 0; i < 12954; i++) {
			bgrBuff[i * 3 + 0] = rgbBuff[i * 3 + 2];
			bgrBuff[i * 3 + 1] = rgbBuff[i * 3 + 1];
			bgrBuff[i * 3 + 2] = rgbBuff[i * 3 + 0];
		}

		// copy 306-byte rows into 308-byte bitmap rows, padding with zeros
		for (int i = 0; i < 126; i++) {
			// Row 1 copies bgrBuff[306..611] to bmpData[bmpHeadLen + 308 .. bmpHeadLen + 613],
			// then zeroes the next two bytes.
			System.arraycopy(bgrBuff, i * 306, bmpData,
					bmpHeadLen + 308 * i, 306);
			bmpData[bmpHeadLen + 308 * i + 306 + 0] = 0;
			bmpData[bmpHeadLen + 308 * i + 306 + 1] = 0;
		}
		Log.w("ComShell", "picUnpack nRet is:" + nRet);
		return nRet;
	}

	public void release() {
	}

	// close the Bluetooth connection
	public void disconnect() {
		// btConnection stays null until connectBt has run, so this is a no-op before any
		// connection.
		if (btConnection != null)
			btConnection.disconnect();
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public void unregisterAclReceiver(String address) {
		if (aclReceiver != null) {
			// Android throws IllegalArgumentException when asked to unregister a receiver that is
			// not registered, so this must pair with the constructor's single registration.
			activity.unregisterReceiver(aclReceiver);

			Log.d("unregisterReceiver", "searchDevices finish registerReceiver......");
		}
	}

	public void connectBt(String address, String bt_name) {
		try {
			// An empty name disconnects. Any other name needs at least two characters for the
			// substring below, and its last two characters decide b100WS.
			int len = bt_name.length();
			if (len == 0) {
				connected = false;
				this.disconnect();

			} else {
				String key = bt_name.substring(len - 2, len);

				if (key.equalsIgnoreCase("ws")) {
					b100WS = true;
				} else {
					b100WS = false;
				}

				Log.w("Comshell", "In connectBt bt_name is:" + bt_name);
				Log.w("Comshell", "In connectBt b100WS is:" + b100WS);
				// If this constructor throws IOException, btConnection still refers to any earlier
				// shell, which the catch block's disconnect closes.
				btConnection = new BluetoothShell(address);
				connected = btConnection.connected;
			}

		} catch (IOException e) {
			connected = false;
			this.disconnect();
			ThrowableExtension.printStackTrace(e);
		}

	}

	/**
	 * Needs more than 250 bytes and reads the UTF-16LE character at bytes 248 and 249. It returns
	 * 1 when that character is "I", 0 otherwise, and -1 for shorter input. readIdCard parses the
	 * fields only on 0.
	 */
	public int checkDeviceModel(byte[] recData)
			throws UnsupportedEncodingException {
		int nRet = 0;
		if (recData.length > 250) {
			byte[] temp = new byte[2];
			HexUtil.copyBytes(temp, 0, recData, 248, 2);
			String mId = new String(temp, "UTF-16LE");
			if (mId.endsWith("I")) {
				nRet = 1;
			}
		} else {
			nRet = -1;
		}
		return nRet;
	}

	/**
	 * Sends command 00 0A 04 with no payload and waits 4000 ms. It needs a payload of more than
	 * 1000 bytes, at least 1295 in practice. Bytes from 6 onward must pass the XOR check. The
	 * 256-byte text block is at 15 to 270 and the 1024-byte image at 271 to 1294. Any failure
	 * returns null.
	 */
	public ScanResult readIdCard() {
		byte[] recData = new byte[1024];
		byte[] unicomIDCard = new byte[4196];
		byte[] unicomIDCardTxt = new byte[256];
		byte[] unicomIDCardImg = new byte[1024];

		Byte CMD_ROOT_GENERAL_MODULE = (byte) 0x00;
		Byte CMD_CODE_GENERAL_MODULE = (byte) 0x0A;
		Byte CMD_SUB_CODE_GENERAL_MODULE_CARDVERIFY = (byte) 0x04;

		if (sendCommand(CMD_ROOT_GENERAL_MODULE,
				CMD_CODE_GENERAL_MODULE,
				CMD_SUB_CODE_GENERAL_MODULE_CARDVERIFY, 0, recData, 4000) == 0) {
			// sendCommand stored this value as an Integer; it is parsed through its string form.
			int rLen = Integer.parseInt(String.valueOf(resultMap
					.get("recvBuffLen")));
			Log.w("ComShell", "recvBuffLen is:" + rLen);
			if (rLen > 1000) {
				byte[] tmpRecv = getRecvData(resultMap);
				if (tmpRecv == null || tmpRecv.length < 271 + 1024) {
					return null;
				}
				// rLen - 6 bytes are copied so that checkId2Data's last byte is the reply's final
				// payload byte. A payload is at most 4196 - 17 bytes, so it fits in unicomIDCard.
				System.arraycopy(tmpRecv, 6, unicomIDCard, 0, rLen - 6);
				rLen = rLen - 6;

				boolean bCheck = this.checkId2Data(unicomIDCard, rLen);
				if (!bCheck) {
					Log.w("ComShell", "checkId2Data error");
					return null;
				} else {
					// The same text block goes into a local copy for saving and into LRecvBuff2,
					// which the field parsers and checkDeviceModel read.
					System.arraycopy(tmpRecv, 15, unicomIDCardTxt, 0, 256);
					System.arraycopy(tmpRecv, 15, LRecvBuff2, 0, 256);
					System.arraycopy(tmpRecv, 271, unicomIDCardImg, 0, 1024);

				}
				ScanResult scanResult = new ScanResult();
				try {
					// Text block layout in UTF-16LE: name 0 to 29, sex 30 to 31, nation 32 to 35,
					// birth 36 to 51, address 52 to 121, number 122 to 157, issuer 158 to 187,
					// start 188 to 203, end 204 to 219.
					if (this.checkDeviceModel(LRecvBuff2) == 0) {
						try {
							scanResult.setText1(readName(LRecvBuff2));
							scanResult.setText2(readSex(LRecvBuff2));
							scanResult.setText3(readNation(LRecvBuff2));
							scanResult.setText4(readBirthDate(LRecvBuff2));
							scanResult.setText5(readAddress(LRecvBuff2));
							scanResult.setText6(readIdNumber(LRecvBuff2));
							scanResult.setText7(readIssuingOrg(LRecvBuff2));
							scanResult.setText8(readValidStart(LRecvBuff2));
							scanResult.setText9(readValidEnd(LRecvBuff2));
						} catch (UnsupportedEncodingException e) {
							ThrowableExtension.printStackTrace(e);
						}
						byte[] photo_bmp = new byte[38862];// 54-byte header + 126 rows of 308 bytes
						unpackPicture(unicomIDCardImg, photo_bmp);
						// BitmapFactory returns null when the bytes do not decode, leaving the
						// image unset.
						scanResult.setImage(BitmapFactory.decodeByteArray(
								photo_bmp, 0, 38862));
					}
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}

				// The raw text and image blocks are saved even when checkDeviceModel returned
				// non-zero and no fields were filled.
				try {
					fileWriter
							.saveFile("wz.txt", unicomIDCardTxt, 0, 256, false);
					fileWriter
							.saveFile("zp.wlt", unicomIDCardImg, 0, 1024, false);
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
				writeWltFile(unicomIDCardImg);

				return scanResult;
			}
		}
		return null;
	}

	public String readName(byte[] data) throws UnsupportedEncodingException {// 30 bytes
		// 30 bytes decode to 15 UTF-16 characters; any padding at the end is kept, not trimmed.
		byte[] infoData = new byte[30];
		HexUtil.copyBytes(infoData, 0, data, 0, 30);
		return new String(infoData, "UTF-16LE");
	}

	public HashMap<String, Object> readIccid() {
		byte[] nSndBuff = new byte[1024];
		byte[] dBuff = new byte[1024];

		// Defaults are ST 255, ICCID_LEN 0 and an empty ICCID. They are returned unchanged
		// whenever the exchange or a length check fails, and ST becomes -9 when the device is not
		// a "ws" model.
		HashMap<String, Object> resultHashMap = new HashMap<String, Object>();
		resultHashMap.put("ST", 0xff);
		resultHashMap.put("ICCID_LEN", 0);
		resultHashMap.put("ICCID", "");

		if (!b100WS) {
			resultHashMap.put("ST", -9);
			return resultHashMap;
		}

		Byte CMD_ROOT_GENERAL = (byte) 0x00;
		Byte CMD_CODE_GENERAL_MODULE = (byte) 0x03;
		Byte CMD_SUB_CODE_GENERAL_MODULE_READICCID = (byte) 0x0F;

		Log.w("ComShell", "readICCID start ...");
		if (sendCommand(CMD_ROOT_GENERAL,
				CMD_CODE_GENERAL_MODULE,
				CMD_SUB_CODE_GENERAL_MODULE_READICCID, 0, nSndBuff, 4000) == 0) {
			int rLen = Integer.parseInt(String.valueOf(resultMap
					.get("recvBuffLen")));
			Log.w("ComShell", "readICCID recvBuffLen is:" + rLen);

			// The reply payload must exceed 18 bytes. Byte 0 is a status that must be 0, and byte
			// 1 is the ICCID length, read as unsigned.
			if (rLen > 18) {
				byte[] tmpRecv = getRecvData(resultMap);

				if (tmpRecv != null && tmpRecv[0] == (byte) 0x00) {
					int tmpInt = tmpRecv[1];
					int iccidLen = tmpInt < 0 ? tmpInt + 256 : tmpInt;
					// Rejects a declared length that would run past the received bytes; the
					// defaults are returned.
					if (2 + iccidLen > tmpRecv.length) {
						return resultHashMap;
					}
					resultHashMap.put("ST", (int) tmpRecv[0]);
					resultHashMap.put("ICCID_LEN", tmpInt);

					System.arraycopy(tmpRecv, 2, dBuff, 0, iccidLen);
					// The string is built from all 1024 bytes of dBuff, using the default charset.
					// trim() strips the trailing zero bytes because it removes every character up
					// to U+0020.
					resultHashMap.put("ICCID", new String(dBuff).trim());
				}
			}
		}
		return resultHashMap;
	}

	/**
	 * One UTF-16LE character at bytes 30 and 31 is parsed as a number. 1 and 2 each map to a fixed
	 * string; any other value, a non-digit or an encoding failure maps to a third.
	 */
	public String readSex(byte[] data) {// 2 bytes
		byte[] infoData = new byte[2];
		System.arraycopy(data, 30, infoData, 0, 2);
		String sexString = "";
		try {
			String sex = new String(infoData, "UTF-16LE");
			int sexInt;
			try {
				sexInt = Integer.valueOf(sex);
			} catch (NumberFormatException e) {
				ThrowableExtension.printStackTrace(e);
				sexInt = 0;
			}

			if (sexInt == 1)
				sexString = "\u7537";
			else if (sexInt == 2)
				sexString = "\u5973";
			else
				sexString = "\u672a\u77e5";
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
			sexString = "\u672a\u77e5";
		}

		return sexString;
	}

	public String readNation(byte[] data) {// 4 bytes
		// 4 bytes give two UTF-16 characters. An encoding failure returns an empty string instead
		// of throwing.
		byte[] infoData = new byte[4];
		HexUtil.copyBytes(infoData, 0, data, 32, 4);
		try {
			return new String(infoData, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
			return "";
		}
	}

	public String readBirthDate(byte[] data) throws UnsupportedEncodingException {// 16 bytes
		// 16 bytes always decode to 8 UTF-16 characters, so the substrings below stay in range.
		// Splitting and rejoining gives back those 8 characters unchanged.
		byte[] infoData = new byte[16];
		HexUtil.copyBytes(infoData, 0, data, 36, 16);
		String temp = new String(infoData, "UTF-16LE");

		String year = temp.substring(0, 4);
		String month = temp.substring(4, 6);
		String day = temp.substring(6, 8);

		return String.format("%s%s%s", year, month, day);
	}

	public String readAddress(byte[] data) throws UnsupportedEncodingException {// 70 bytes
		// 70 bytes decode to 35 characters, with padding kept.
		byte[] infoData = new byte[70];
		HexUtil.copyBytes(infoData, 0, data, 52, 70);
		return new String(infoData, "UTF-16LE");
	}

	public String readIdNumber(byte[] data) throws UnsupportedEncodingException {// 36 bytes
		// 36 bytes decode to 18 characters.
		byte[] infoData = new byte[36];
		HexUtil.copyBytes(infoData, 0, data, 122, 36);
		return new String(infoData, "UTF-16LE");
	}

	public String readIssuingOrg(byte[] data) throws UnsupportedEncodingException {// 30 bytes
		// 30 bytes decode to 15 characters, with padding kept.
		byte[] infoData = new byte[30];
		HexUtil.copyBytes(infoData, 0, data, 158, 30);
		return new String(infoData, "UTF-16LE");
	}

	public String readValidStart(byte[] data) throws UnsupportedEncodingException {// 16 bytes
		// Same decoding as readBirthDate, applied to bytes 188 to 203.
		byte[] infoData = new byte[16];
		HexUtil.copyBytes(infoData, 0, data, 188, 16);
		String temp = new String(infoData, "UTF-16LE");

		String year = temp.substring(0, 4);
		String month = temp.substring(4, 6);
		String day = temp.substring(6, 8);

		return String.format("%s%s%s", year, month, day);
	}

	public String readValidEnd(byte[] data) throws UnsupportedEncodingException {// 16 bytes
		byte[] infoData = new byte[16];
		// Bytes 204 to 219 decode to 8 characters, so the first branch applies. The second branch
		// returns only the first four characters for text shorter than five.
		HexUtil.copyBytes(infoData, 0, data, 204, 16);
		String temp = new String(infoData, "UTF-16LE");

		String year = temp.substring(0, 4);
		String month;
		String day;

		if (temp.length() >= 5) {
			month = temp.substring(4, 6);
			day = temp.substring(6, 8);
			String end = String.format("%s%s%s", year, month, day);
			Log.w("777", "mEnd is:" + end);
			return end;
		} else {
			month = "";
			day = "";
			Log.w("777", "mEnd is:" + year);
			return String.format("%s%s%s", year, month, day);
		}
	}
	
	/**
	 * Initialised as a field, so it already exists when the constructor registers it. It maps ACL
	 * connected to 7 and disconnected to 8, always with st 0, and ignores other actions.
	 */
	private BroadcastReceiver aclReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (listener == null) {
				return;
			}
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				listener.onStateChanged(7, 0, activity);
			} else if (action
					.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				listener.onStateChanged(8, 0, activity);
			}

		}
	};
}
