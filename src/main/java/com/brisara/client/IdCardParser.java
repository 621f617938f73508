/*
 * Decodes a card-read frame into identity fields, an encrypted XML summary and a photo. The
 * constructor builds a 24-byte key from the frame and decrypts the 256-byte text block with it,
 * then parseCardInfo splits the UTF-16 text into fields. formatXmlData serializes some of those
 * fields to XML and encrypts the XML with the same key, and finally the 1024-byte photo is
 * extracted and decoded. A failure in any step before the photo sets errorCode to 1 and skips the
 * later steps, so callers should check valid before reading the fields.
 */
package com.brisara.client;

import android.graphics.Bitmap;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brisara.util.BitmapDecoder;
import com.lzw.qlhs.Wlt2bmp;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class IdCardParser {
	/**
	 * These describe the input frame, which the methods below read with literal offsets: key bytes
	 * from 6 for 16, encrypted text from 22 for 256, and the photo right after it at 22 + 256 =
	 * 278 for 1024.
	 */
	private final int encryptedBlockLength = 256;
	private final int photoLength = 1024;
	private final int keyLength = 16;
	private final int headerOffset = 6;
	private final int encryptedOffset = 22;

	private String name;
	private String sex;
	private String nationCode;
	private String birthYear;
	private String birthMonth;
	private String birthDay;
	private String address;
	private String idNumber;
	public String issueAuthority;
	public String areaCode;
	public String cardVersion;
	public String headerText;
	public int formatType;
	public String deviceVersion;
	public String cardNumber;
	public String signCount;
	public String reserved;
	public String regionCode;
	public String cardNo;
	public String extension;
	/**
	 * The constructor builds these 24 bytes, and the same key both decrypts the text block and
	 * encrypts the XML.
	 */
	private byte[] key;
	/**
	 * This is set true only when decryption, parsing and XML encoding all succeed, and errorCode
	 * is 1 after any of them fails.
	 */
	public boolean valid;
	public int errorCode;
	public String encodedXml;
	public Bitmap photo;
	/** The decrypted text block and the WLT photo. */
	public byte[] textBlock;
	public byte[] photoData;

	public IdCardParser(byte[] data) {
		reset();
		this.errorCode = 0;
		this.key = new byte[24];
		// The 16 key bytes at offset 6 fill positions 0 to 15, and their first 8 bytes are
		// repeated in positions 16 to 23.
		System.arraycopy(data, 6, this.key, 0, 16);
		System.arraycopy(data, 6, this.key, 16, 8);
		byte[] encryptedBlock = extractEncryptedBlock(data);
		byte[] decryptedBlock = CryptoUtil.decrypt(this.key, encryptedBlock);
		if (decryptedBlock == null) {
			this.valid = false;
			this.errorCode = 1;
			System.out.println("decryptMode err!");
		} else if (!parseCardInfo(decryptedBlock)) {
			this.valid = false;
			this.errorCode = 1;
			System.out.println("decodeBaseIndo err!");
		} else {
			// This must run after parseCardInfo, because the XML is built from the parsed fields,
			// and it leaves encodedXml null on failure.
			formatXmlData();
			if (this.encodedXml == null) {
				this.errorCode = 1;
				System.out.println("formatAppData err!");
			} else {
				// textBlock and the photo fields are filled only after the XML step succeeds.
				this.textBlock = decryptedBlock;
				this.photoData = extractPhotoData(data);
				this.photo = loadPhoto(data);
				this.valid = true;
			}
		}
	}

	/**
	 * Returns null for a null document or when the transform fails. The output is UTF-8 XML
	 * indented by four spaces, and formatXmlData relies on that when it cuts away the root
	 * element.
	 */
	private String documentToString(Document doc) {
		String result = null;
		if (doc != null) {
			StringWriter stringOut = new StringWriter();
			StreamResult xmlResult = new StreamResult(stringOut);
			TransformerFactory factory = TransformerFactory.newInstance();

			try {
				Transformer serializer = factory.newTransformer();
				serializer.setOutputProperty("encoding", "UTF-8");
				serializer.setOutputProperty("indent", "yes");
				serializer.setOutputProperty("method", "xml");
				serializer.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "4");
				serializer.transform(new DOMSource(doc.getDocumentElement()),
						xmlResult);
			} catch (Exception e) {
				System.err.println("XML.toString(Document): " + e);
				return null;
			}

			result = xmlResult.getWriter().toString();
			try {
				stringOut.close();
			} catch (IOException ix) {
				ThrowableExtension.printStackTrace(ix);
			}
		}

		return result;
	}

	private void reset() {
		this.name = null;
		this.sex = null;
		this.nationCode = null;
		this.birthYear = null;
		this.birthMonth = null;
		this.birthDay = null;
		this.address = null;
		this.idNumber = null;
		this.issueAuthority = null;
		this.areaCode = null;
		this.cardVersion = null;
		this.deviceVersion = null;
		this.cardNumber = null;
		this.signCount = null;
		this.reserved = null;
		this.encodedXml = null;
	}

	private void decodeToChars(byte[] b, char[] data)
			throws UnsupportedEncodingException {
		// The bytes 0xFF 0xFE in front make the UTF-16 decoder read the block as little-endian, so
		// 256 input bytes become 128 characters and only those are written into data. An input
		// shorter than 256 bytes throws, and parseCardInfo turns that into false.
		byte[] src = new byte[258];
		// UTF-16 little-endian byte order mark
		src[0] = (byte) -1;
		src[1] = (byte) -2;
		for (int i = 0; i < 256; i++)
			src[i + 2] = b[i];
		String rst = new String(src, "UTF-16");
		for (int i = 0; i < rst.toCharArray().length; i++)
			data[i] = rst.toCharArray()[i];
	}

	/**
	 * Builds a document with one child of root per field, in a fixed order, and any exception is
	 * printed and yields null.
	 */
	private String buildXml() {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element root = document.createElement("root");
			document.appendChild(root);

			Element infoItem = null;
			Text itemData = null;

			infoItem = document.createElement("name");
			itemData = document.createTextNode(this.name);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("idNum");
			itemData = document.createTextNode(this.idNumber);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("sexCode");
			itemData = document.createTextNode(this.sex);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("address");
			// An "I" card has no address.
			itemData = document.createTextNode(this.address == null ? "" : this.address);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("nationCode");
			itemData = document.createTextNode(this.nationCode);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("birthYear");
			itemData = document.createTextNode(this.birthYear);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("birthMonth");
			itemData = document.createTextNode(this.birthMonth);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			infoItem = document.createElement("birthDay");
			itemData = document.createTextNode(this.birthDay);
			infoItem.appendChild(itemData);
			root.appendChild(infoItem);

			return documentToString(document);
		} catch (ParserConfigurationException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (DOMException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (TransformerFactoryConfigurationError e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		return null;
	}

	private byte[] extractPhotoData(byte[] info) {
		byte[] photoData = new byte[1024];
		System.arraycopy(info, 278, photoData, 0, 1024);
		return photoData;
	}

	private void formatXmlData() {
		String xmlData = buildXml();
		// With four-space indentation, the text after "<root>" starts with a line break and four
		// spaces, so 6 + 1 + 4 = 11 characters are skipped. The - 1 drops the line break before
		// "</root>".
		if (xmlData != null) {
			// strip the root element together with its line break and indentation
			xmlData = xmlData.substring(
					xmlData.indexOf("<root>") + 11,
					xmlData.indexOf("</root>") - 1);

			System.out.println("formatXmlCode  card_xml="
					+ xmlData);

			byte[] originData = xmlData.getBytes();
			int toBytesLength = originData.length;
			// Pads with zero bytes to the next multiple of 8, so a 301-byte string becomes 304
			// bytes, and a length already divisible by 8 gets no padding.
			if (toBytesLength % 8 != 0) {
				toBytesLength += 8 - originData.length % 8;
			}

			byte[] encodeDataByte = new byte[toBytesLength];
			System.arraycopy(originData, 0, encodeDataByte, 0, originData.length);
			for (int i = originData.length; i < toBytesLength; i++)
				encodeDataByte[i] = 0;

			encodeDataByte = CryptoUtil.encrypt(key, encodeDataByte);
			this.encodedXml = FrameCodec.bytesToHex(encodeDataByte);
		} else {
			System.out.println("formatXmlCode  err!");
		}
	}

	private byte[] extractEncryptedBlock(byte[] b) {
		byte[] block = new byte[256];
		System.arraycopy(b, 22, block, 0, 256);
		return block;
	}

	private Bitmap decodePhoto(byte[] bs) {
		Bitmap photo = null;
		// The output is used only when Wlt2bmp.a returns 1. Its first 38556 bytes, which is 102 ×
		// 126 × 3, three bytes per pixel, go to BitmapDecoder as a 102 by 126 image. Any other
		// return value gives a null photo.
		byte output[] = new byte[40960];
		int ret = Wlt2bmp.a(bs, output);
		if (ret == 1) {
			byte bmpBuffer[] = new byte[38556];
			System.arraycopy(output, 0, bmpBuffer, 0, 38556);
			photo = BitmapDecoder.toBitmap(bmpBuffer, 102, 126);
		}
		return photo;
	}

	private Bitmap loadPhoto(byte[] data) {
		return decodePhoto(extractPhotoData(data));
	}

	public boolean parseCardInfo(byte[] data) {
		char dataChars[] = new char[512];
		try {
			decodeToChars(data, dataChars);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}

		// The character at index 124 selects one of two fixed layouts. Each field is a run of
		// characters at a fixed position, counted in characters rather than bytes.
		String tag = String.valueOf(dataChars, 124, 1);
		if (tag.equals("I")) {
			// Some fields overlap: regionCode spans areaCode and cardVersion (94 to 101), and
			// cardNo spans cardNumber, signCount and reserved (102 to 109). address is not set on
			// this path.
			this.headerText = String.copyValueOf(dataChars, 0, 60).trim();
			this.sex = String.copyValueOf(dataChars, 60, 1);
			this.idNumber = String.copyValueOf(dataChars, 61, 15);
			this.nationCode = String.copyValueOf(dataChars, 76, 3);
			this.name = String.copyValueOf(dataChars, 79, 15).trim();
			this.areaCode = String.copyValueOf(dataChars, 94, 4);

			this.cardVersion = String.copyValueOf(dataChars, 98, 2);
			this.deviceVersion = String.copyValueOf(dataChars, 100, 2);
			this.regionCode = String.copyValueOf(dataChars, 94, 8);
			this.cardNumber = String.copyValueOf(dataChars, 102, 4);
			this.signCount = String.copyValueOf(dataChars, 106, 2);
			this.reserved = String.copyValueOf(dataChars, 108, 2);
			this.cardNo = String.copyValueOf(dataChars, 102, 8).trim();
			this.birthYear = String.copyValueOf(dataChars, 110, 4);
			this.birthMonth = String.copyValueOf(dataChars, 114, 2);
			this.birthDay = String.copyValueOf(dataChars, 116, 2);
			this.extension = String.copyValueOf(dataChars, 118, 2);
			this.issueAuthority = String.copyValueOf(dataChars, 120, 4);
			this.formatType = 1;
		} else {
			// Unlike the first layout, these fields are not trimmed, so padding in the
			// 15-character name or the 35-character address is kept.
			this.name = String.copyValueOf(dataChars, 0, 15);
			this.sex = String.copyValueOf(dataChars, 15, 1);
			this.nationCode = String.copyValueOf(dataChars, 16, 2);
			this.birthYear = String.copyValueOf(dataChars, 18, 4);
			this.birthMonth = String.copyValueOf(dataChars, 22, 2);
			this.birthDay = String.copyValueOf(dataChars, 24, 2);
			this.address = String.copyValueOf(dataChars, 26, 35);
			this.idNumber = String.copyValueOf(dataChars, 61, 18);
			this.issueAuthority = String.copyValueOf(dataChars, 79, 15);
			this.areaCode = String.copyValueOf(dataChars, 94, 4);
			this.cardVersion = String.copyValueOf(dataChars, 98, 2);
			this.deviceVersion = String.copyValueOf(dataChars, 100, 2);
			this.cardNumber = String.copyValueOf(dataChars, 102, 4);
			this.signCount = String.copyValueOf(dataChars, 106, 2);
			this.reserved = String.copyValueOf(dataChars, 108, 2);
			this.formatType = 0;
		}
		return true;
	}
}
