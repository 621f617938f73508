/*
 * Holds the settings for one EMV transaction and flattens them into a Parcel so they can pass
 * between processes. Setters fill the fields. writeToParcel writes the fields in a fixed sequence,
 * and CREATOR.createFromParcel reads them back in that same sequence through the setters. Adding,
 * removing or reordering a field therefore needs the identical change on both sides. Booleans
 * travel as ints, and the two enum fields travel as small integer codes.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

public class EmvTransParams implements Parcelable{
	
	private String cardNumber;
	private byte transType;
	private String amount;
	private String currency;
	private String terminalId;
	private boolean forceOnline;
	private boolean pinBypass;
	private boolean fallback;
	private boolean contactless;
	private boolean onlineOnly;
	private int timeoutSec;
	private int floorLimit;
	private int countryCode;
	private int transCategory;
	private int tagCount;
	private int riskLevel;
	private String pinBlock;
	private boolean signatureRequired;
	private boolean forceAccept;
	private int seqNo;
	private String remark;
	/**
	 * Written as 0 for ICC and 1 for PICC; it must be set before writeToParcel, because a switch
	 * on a null enum throws NullPointerException.
	 */
	private CardType cardInterface;
	/**
	 * Written as a code from 0 (SIMPLE) to 5 (EC_QUERY); like cardInterface, it must be non-null
	 * before writing.
	 */
	private ErrorCodes.TransactionMode kernelMode;	
	
	public void setTransType(byte transType) {
		this.transType = transType;
	}

	public void setTimeoutSec(int timeout) {
		this.timeoutSec = timeout;
	}

	public void setCardInterface(CardType interfaceType) {
		this.cardInterface = interfaceType;
	}
	
	public void setKernelMode(ErrorCodes.TransactionMode kernelMode) {
		this.kernelMode = kernelMode;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}
	
	public void setFloorLimit(int floorLimit) {
		this.floorLimit = floorLimit;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
		
	public void setPinBypass(boolean pinBypass) {
		this.pinBypass = pinBypass;
	}
	
	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	
	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}
	
	public void setTransCategory(int category) {
		this.transCategory = category;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public void setContactless(boolean contactless) {
		this.contactless = contactless;
	}
	
	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public void setOnlineOnly(boolean onlineOnly) {
		this.onlineOnly = onlineOnly;
	}
	
	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}
	
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	public void setSignatureRequired(boolean required) {
		this.signatureRequired = required;
	}
	
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public void setForceAccept(boolean forceAccept) {
		this.forceAccept = forceAccept;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNumber);
		dest.writeByte(transType);
		dest.writeString(amount);
		dest.writeString(currency);
		dest.writeString(terminalId);
		// Each boolean becomes 1 or 0. The reader tests the first five against 1 and
		// signatureRequired and forceAccept against 0; both tests give the same result for these
		// two values.
		dest.writeInt(forceOnline ? 1 : 0);
		dest.writeInt(pinBypass ? 1 : 0);
		dest.writeInt(fallback ? 1 : 0);
		dest.writeInt(contactless ? 1 : 0);
		dest.writeInt(onlineOnly ? 1 : 0);
		dest.writeInt(timeoutSec);
		dest.writeInt(floorLimit);
		dest.writeInt(countryCode);
		dest.writeInt(transCategory);
		dest.writeInt(tagCount);
		dest.writeInt(riskLevel);
		dest.writeString(pinBlock);
		dest.writeInt(signatureRequired ? 1 : 0);
		dest.writeInt(forceAccept ? 1 : 0);
		dest.writeInt(seqNo);
		dest.writeString(remark);
		// Each code here must match the reader's switch; for example QPBOC is written as 3, and
		// case 3 of createFromParcel restores QPBOC.
		switch (kernelMode) {
		case SIMPLE:
			dest.writeInt(0);
			break;
		case PBOC:
			dest.writeInt(1);
			break;
		case ECASH:
			dest.writeInt(2);
			break;
		case QPBOC:
			dest.writeInt(3);
			break;
		case QPBOC_ONLINE:
			dest.writeInt(4);
			break;
		case EC_QUERY:
			dest.writeInt(5);
			break;
		}
		switch (cardInterface) {
		case ICC:
			dest.writeInt(0);
			break;
		case PICC:
			dest.writeInt(1);
			break;
		}
		
	}

	/**
	 * Rebuilds an instance by reading each field in exactly the order writeToParcel wrote it.
	 */
	public static final Parcelable.Creator<EmvTransParams> CREATOR = new Creator<EmvTransParams>() {

		@Override
		public EmvTransParams createFromParcel(Parcel source) {
			// Fields not set below keep Java defaults: null for Strings and enums, 0 for numbers,
			// false for booleans.
			EmvTransParams params = new EmvTransParams();
			
			params.setCardNumber(source.readString());
			params.setTransType(source.readByte());
			params.setAmount(source.readString());
			params.setCurrency(source.readString());
			params.setTerminalId(source.readString());
			params.setForceOnline(source.readInt() == 1);
			params.setPinBypass(source.readInt() == 1);
			params.setFallback(source.readInt() == 1);
			params.setContactless(source.readInt() == 1);
			params.setOnlineOnly(source.readInt() == 1);
			params.setTimeoutSec(source.readInt());
			params.setFloorLimit(source.readInt());
			params.setCountryCode(source.readInt());
			params.setTransCategory(source.readInt());
			params.setTagCount(source.readInt());
			params.setRiskLevel(source.readInt());
			params.setPinBlock(source.readString());
			params.setSignatureRequired(source.readInt() != 0);
			params.setForceAccept(source.readInt() != 0);
			params.setSeqNo(source.readInt());
			params.setRemark(source.readString());
			// A code outside 0 to 5 matches no case and leaves kernelMode null, so writing this
			// object again would throw NullPointerException.
			switch (source.readInt()) {
			case 0:
				params.setKernelMode(ErrorCodes.TransactionMode.SIMPLE);
				break;
			case 1:
				params.setKernelMode(ErrorCodes.TransactionMode.PBOC);				
				break;
			case 2:
				params.setKernelMode(ErrorCodes.TransactionMode.ECASH);				
				break;
			case 3:
				params.setKernelMode(ErrorCodes.TransactionMode.QPBOC);				
				break;
			case 4:
				params.setKernelMode(ErrorCodes.TransactionMode.QPBOC_ONLINE);
				break;
			case 5:
				params.setKernelMode(ErrorCodes.TransactionMode.EC_QUERY);
				break;
			}
			// The last int is the card interface code; any value other than 0 or 1 leaves
			// cardInterface null.
			switch (source.readInt()) {
			case 0:
				params.setCardInterface(CardType.ICC);
				break;
			case 1:
				params.setCardInterface(CardType.PICC);				
				break;
			}
			
			return params;
		}

		@Override
		public EmvTransParams[] newArray(int size) {
			// Returns an array of null slots for Parcel's typed-array reading.
			return new EmvTransParams[size];
		}
	};

}
