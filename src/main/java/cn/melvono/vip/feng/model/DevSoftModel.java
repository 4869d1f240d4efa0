/*
 * A plain holder for one wall app: ids, package, display texts, icon and sign-in fields. Every
 * field has a setter, but only some have getters. DevWallExpandableAdapter reads the name,
 * comment, score, unit and action text to draw a row, while SoftDao fills only softID and
 * softPack.
 */
package cn.melvono.vip.feng.model;

import android.graphics.drawable.Drawable;

/**
 * One app of the score wall, as the wall server lists it.
 */
public class DevSoftModel {
	private int installed;
	/**
	 * When SoftDao builds the model, this holds the appid column of soft_info.
	 */
	private int softID;
	private String softDown;
	private Drawable softIcon;
	private String softName;
	private String softComm;
	private String softBtnActi;
	/**
	 * The row shows this right after the score with no space between them.
	 */
	private String softBtnUnit;
	/**
	 * Held as text and joined after "+" in the row, so a null score shows as the word null.
	 */
	private String softScore;
	/**
	 * Filled from soft_info's packagename column when SoftDao builds the model.
	 */
	private String softPack;
	private String softIconUrl;
	private int signType;
	private String signMess;
	private int signmark;
	private String signid;
	private String signDays;
	private int signStatus;
	private int signinterval;

	public void setInstalled(int installed) {
		this.installed = installed;
	}

	public int getSoftID() {
		return softID;
	}

	public void setSoftID(int softID) {
		this.softID = softID;
	}

	public void setSoftDown(String softDown) {
		this.softDown = softDown;
	}

	public void setSoftIcon(Drawable softIcon) {
		this.softIcon = softIcon;
	}

	public String getSoftName() {
		return softName;
	}

	public void setSoftName(String softName) {
		this.softName = softName;
	}

	public String getSoftComm() {
		return softComm;
	}

	public void setSoftComm(String softComm) {
		this.softComm = softComm;
	}

	public String getSoftBtnActi() {
		return softBtnActi;
	}

	public void setSoftBtnActi(String softBtnActi) {
		this.softBtnActi = softBtnActi;
	}

	public String getSoftBtnUnit() {
		return softBtnUnit;
	}

	public void setSoftBtnUnit(String softBtnUnit) {
		this.softBtnUnit = softBtnUnit;
	}

	public String getSoftScore() {
		return softScore;
	}

	public void setSoftScore(String softScore) {
		this.softScore = softScore;
	}

	public String getSoftPack() {
		return softPack;
	}

	public void setSoftPack(String softPack) {
		this.softPack = softPack;
	}

	public void setSoftIconUrl(String softIconUrl) {
		this.softIconUrl = softIconUrl;
	}

	public void setSignType(int signType) {
		this.signType = signType;
	}

	public void setSignMess(String signMess) {
		this.signMess = signMess;
	}

	public void setSignmark(int signmark) {
		this.signmark = signmark;
	}

	public void setSignid(String signid) {
		this.signid = signid;
	}

	public void setSignDays(String signDays) {
		this.signDays = signDays;
	}

	public void setSignStatus(int signStatus) {
		this.signStatus = signStatus;
	}

	public void setSigninterval(int signinterval) {
		this.signinterval = signinterval;
	}
}
