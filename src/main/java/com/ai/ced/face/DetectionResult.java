/*
 * Carries five Base64 image strings, three action frames plus a best frame and an environment
 * frame. CodeHelp.parseResult fills them and LiveDetectionPlugin reads them to build its response.
 */
package com.ai.ced.face;

public class DetectionResult {

	/**
	 * Empty-string defaults mean an unset slot still yields a value rather than null.
	 */
	public String action1 = "";
	public String action2 = "";
	public String action3 = "";
	public String imageBest = "";
	public String imageEnv = "";

	public String getAction1() {
		return action1;
	}

	public void setAction1(String action1) {
		this.action1 = action1;
	}

	public String getAction2() {
		return action2;
	}

	public void setAction2(String action2) {
		this.action2 = action2;
	}

	public String getAction3() {
		return action3;
	}

	public void setAction3(String action3) {
		this.action3 = action3;
	}

	public String getImageBest() {
		return imageBest;
	}

	public void setImageBest(String imageBest) {
		this.imageBest = imageBest;
	}

	public String getImageEnv() {
		return imageEnv;
	}

	public void setImageEnv(String imageEnv) {
		this.imageEnv = imageEnv;
	}

}
