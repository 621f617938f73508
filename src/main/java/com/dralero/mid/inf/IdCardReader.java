/*
 * Declares an ID card reader that opens, searches for a card within a timeout and returns the data
 * in IdCardInfo. IdCardInfo is a mutable holder of text fields, a Bitmap portrait and raw picture
 * bytes.
 */
package com.dralero.mid.inf;

import android.graphics.Bitmap;

public interface IdCardReader {

    public void open();

    public void close();

    public IdCardReader.IdCardInfo searchIdCard(int timeOut);


	/**
	 * Fields stay null until set, and nothing here validates or formats them.
	 */
	public static class IdCardInfo {
		private String name;
        private String sex;
        private String birth;
        private String mz;
        private String address;
        private String id;
        private String validatebegin;
        private String validateend;
        private String createOrg;
        private String newAdd;
        private Bitmap picture;
        /**
         * Kept beside picture; setting one does not change the other.
         */
        private byte[] pictureBytes;

        public String getAddress() {
			return address;
		}

		public String getBirth() {
			return birth;
		}

		public String getCreateOrg() {
			return createOrg;
		}

		public String getId() {
			return id;
		}

		public String getMz() {
			return mz;
		}

		public String getName() {
			return name;
		}

		public String getNewAdd() {
			return newAdd;
		}

		public Bitmap getPicture() {
			return picture;
		}

		/**
		 * Returns the stored array itself, and setPictureBytes keeps the caller's array, so later
		 * changes to either array show in this object.
		 */
		public byte[] getPictureBytes() {
			return pictureBytes;
		}

		public String getSex() {
			return sex;
		}

		public String getValidatebegin() {
			return validatebegin;
		}

		public String getValidateend() {
			return validateend;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setBirth(String birth) {
			this.birth = birth;
		}

		public void setCreateOrg(String createOrg) {
			this.createOrg = createOrg;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setMz(String mz) {
			this.mz = mz;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNewAdd(String newAdd) {
			this.newAdd = newAdd;
		}

		public void setPicture(Bitmap picture) {
			this.picture = picture;
		}

		public void setPictureBytes(byte[] pictureBytes) {
			this.pictureBytes = pictureBytes;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}

		public void setValidatebegin(String validatebegin) {
			this.validatebegin = validatebegin;
		}

		public void setValidateend(String validateend) {
			this.validateend = validateend;
		}

		@Override
		public String toString() {
			// Builds one labelled line per text field, joined by \n; an unset field prints as
			// null, and neither picture field is included.
			return "姓名:"+name+"\n"+"性别:"+sex+"\n"+"出身年月:"+birth+"\n"+"名族:"+mz+"\n"+"住址:"+address+"\n"+"身份证号:"+id+"\n"+"签发机关:"+createOrg+"\n有效期开始:"+validatebegin+"\n有效期截止:"+validateend+"\n最新住址:"+newAdd;
		}

	}

}
