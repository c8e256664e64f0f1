/*
 * Holds one app record, mapped by the annotations to the local_app table, where each field has a
 * column of the same name. The getters and setters only read and write the fields, with no checks.
 * Download progress lives in downState, totalLength, downLength and downPercent, which the list
 * adapter reads to choose the button text and draw the progress bar. Every field except _id is a
 * wrapper type, so it can be null. The adapter shows a null downLength or totalLength as 0KB and
 * sets downPercent to 0 in that case.
 */
package com.brabeno.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "local_app")
public class AppInfo {
	/**
	 * As a primitive int, _id reads 0 until it is set. The delete button in the adapter removes
	 * the database row by this value, not by resId.
	 */
	@Id
	@Column(name = "_id")
	private int _id;// 关键字
	@Column(name = "resId")
	private String resId;// 游戏id
	@Column(name = "resName")
	private String resName;// 游戏名称
	@Column(name = "resDeveloper")
	private String resDeveloper;// 游戏开发者
	@Column(name = "author_email")
	private String author_email;// 开发者邮箱
	/**
	 * The Integer fields carry an explicit INTEGER column type. The Long fields (resCapacity,
	 * totalLength, downLength) carry no type attribute.
	 */
	@Column(name = "author_id",type="INTEGER")
	private Integer author_id;// 开发者id
	@Column(name = "resLocation")
	private String resLocation;// 游戏存放服务器路径
	@Column(name = "resIcons")
	private String resIcons;// 游戏图标
	@Column(name = "resScreenshots")
	private String resScreenshots;// 游戏截屏
	@Column(name = "resDescription")
	private String resDescription;// 游戏描述
	@Column(name = "rescategoryId")
	private String rescategoryId;// 游戏类型编号
	@Column(name = "resVersion")
	private String resVersion;// 游戏版本号
	@Column(name = "resVersionCode",type="INTEGER")
	private Integer resVersionCode;// 游戏版本代码
	@Column(name = "resCapacity")
	private Long resCapacity;// 游戏大小
	@Column(name = "resDownloadnum",type="INTEGER")
	private Integer resDownloadnum;// 游戏下载次数
	@Column(name = "resRated",type="INTEGER")
	private Integer resRated;// 游戏星级评分
	@Column(name = "resRecommendflag",type="INTEGER")
	private Integer resRecommendflag;// 是否推荐
	@Column(name = "userresPaystatus",type="INTEGER")
	private Integer userresPaystatus;// 支付状态
	@Column(name = "resPrice",type="INTEGER")
	private Integer resPrice;// 游戏价格
	@Column(name = "resPackagename")
	private String resPackagename;// 游戏包名
	/**
	 * The adapter switches on this value against Config.undownLoad, downloadComplete,
	 * downInProgress and downLoadPause, and sets it to Config.notUpdate when the user declines an
	 * update. A null here unboxes to a NullPointerException in that switch, which getView catches
	 * and prints.
	 */
	@Column(name = "downState",type="INTEGER")
	private Integer downState;// 下载状态
	/**
	 * The adapter formats this length and downLength with StrUtil.getSizeDesc into text such as
	 * "<down>/<total>". Either one shows as "0KB" when it is null.
	 */
	@Column(name = "totalLength")
	private Long totalLength;// 游戏安装包大小
	@Column(name = "downLength")
	private Long downLength;// 已下载大小
	/**
	 * The adapter passes this value to ProgressBar.setProgress and, while a download is in
	 * progress, shows it with a "%" suffix. It is set to 0 whenever downLength or totalLength is
	 * null.
	 */
	@Column(name = "downPercent",type="INTEGER")
	private Integer downPercent;// 下载进度

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getAuthor_email() {
		return author_email;
	}
	public void setAuthor_email(String author_email) {
		this.author_email = author_email;
	}
	public Integer getAuthor_id() {
		return author_id;
	}
	public void setAuthor_id(Integer author_id) {
		this.author_id = author_id;
	}
	public Long getResCapacity() {
		return resCapacity;
	}
	public void setResCapacity(Long resCapacity) {
		this.resCapacity = resCapacity;
	}
	public String getResDescription() {
		return resDescription;
	}
	public void setResDescription(String resDescription) {
		this.resDescription = resDescription;
	}
	public String getResDeveloper() {
		return resDeveloper;
	}
	public void setResDeveloper(String resDeveloper) {
		this.resDeveloper = resDeveloper;
	}
	public Integer getResDownloadnum() {
		return resDownloadnum;
	}
	public void setResDownloadnum(Integer resDownloadnum) {
		this.resDownloadnum = resDownloadnum;
	}
	public String getResIcons() {
		return resIcons;
	}
	public void setResIcons(String resIcons) {
		this.resIcons = resIcons;
	}
	public String getResId() {
		return resId;
	}
	public void setResId(String resId) {
		this.resId = resId;
	}
	public String getResLocation() {
		return resLocation;
	}
	public void setResLocation(String resLocation) {
		this.resLocation = resLocation;
	}
	public String getResName() {
		return resName;
	}
	public void setResName(String resName) {
		this.resName = resName;
	}
	public String getResPackagename() {
		return resPackagename;
	}
	public void setResPackagename(String resPackagename) {
		this.resPackagename = resPackagename;
	}
	public Integer getResPrice() {
		return resPrice;
	}
	public void setResPrice(Integer resPrice) {
		this.resPrice = resPrice;
	}
	public Integer getResRated() {
		return resRated;
	}
	public void setResRated(Integer resRated) {
		this.resRated = resRated;
	}
	public Integer getResRecommendflag() {
		return resRecommendflag;
	}
	public void setResRecommendflag(Integer resRecommendflag) {
		this.resRecommendflag = resRecommendflag;
	}
	public String getResScreenshots() {
		return resScreenshots;
	}
	public void setResScreenshots(String resScreenshots) {
		this.resScreenshots = resScreenshots;
	}
	public String getResVersion() {
		return resVersion;
	}
	public void setResVersion(String resVersion) {
		this.resVersion = resVersion;
	}
	public Integer getResVersionCode() {
		return resVersionCode;
	}
	public void setResVersionCode(Integer resVersionCode) {
		this.resVersionCode = resVersionCode;
	}
	public String getRescategoryId() {
		return rescategoryId;
	}
	public void setRescategoryId(String rescategoryId) {
		this.rescategoryId = rescategoryId;
	}
	public Integer getUserresPaystatus() {
		return userresPaystatus;
	}
	public void setUserresPaystatus(Integer userresPaystatus) {
		this.userresPaystatus = userresPaystatus;
	}
	public Integer getDownState() {
		return downState;
	}
	public void setDownState(Integer downState) {
		this.downState = downState;
	}
	public Long getTotalLength() {
		return totalLength;
	}
	public void setTotalLength(Long totalLength) {
		this.totalLength = totalLength;
	}
	/**
	 * Can return null. FileDownloader reports 0 in its creation-error callback in that case, and
	 * the adapter shows "0KB".
	 */
	public Long getDownLength() {
		return downLength;
	}
	public void setDownLength(Long downLength) {
		this.downLength = downLength;
	}
	public Integer getDownPercent() {
		return downPercent;
	}
	public void setDownPercent(Integer downPercent) {
		this.downPercent = downPercent;
	}

}
