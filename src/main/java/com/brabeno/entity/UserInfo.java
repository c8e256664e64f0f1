/*
 * ORM entity for the local user record in local_user, also used as a process-wide singleton.
 * getInstence loads the first row through UserInfoManager, or inserts a new empty row, then keeps
 * that object in a static field. Screens change this shared object directly and save it with
 * UserInfoManager.update. The rest of the class is column-mapped fields and plain accessors.
 */
package com.brabeno.entity;

import android.content.Context;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;
import com.brabeno.dbManager.UserInfoManager;

import java.util.List;

/**
 * 本地用户信息，全局只有一个实例，对应local_user表的第一行
 */
@Table(name = "local_user")
public class UserInfo {

	/**
	 * Set once by getInstence and never reset, so changes made to the table elsewhere are not
	 * picked up by this object.
	 */
	private static UserInfo userInfo = null;

	@Id
	@Column(name = "_id")
	private int _id;// 关键字
	@Column(name = "id")
	private String id;// 用户id
	@Column(name = "nickName")
	private String nickName;// 昵称
	@Column(name = "password")
	private String password;// 密码
	@Column(name = "userName")
	private String userName;// 用户名（手机号）
	@Column(name = "qq")
	private String qq;// QQ号
	@Column(name = "icon")
	private String icon;// 头像
	@Column(name = "imei")
	private String imei;// IMEI
	@Column(name = "imsi")
	private String imsi;// IMSI
	@Column(name = "resolution")
	private String resolution;// 分辨率
	@Column(name = "phonetypeName")
	private String phonetypeName;// 机型
	@Column(name = "version")
	private String version;// 客户端版本
	@Column(name = "os_version")
	private String os_version;// 系统版本
	@Column(name = "language")
	private String language;// 语言
	@Column(name = "mobile")
	private String mobile;// 手机号码
	@Column(name = "serviceProvider")
	private String serviceProvider;// 渠道标识
	@Column(name = "saveDataFlow")
	private float saveDataFlow;// 节省的流量
	@Column(name = "userState", type = "INTEGER")
	private int userState;// 用户状态

	/**
	 * 全局用户信息：首次调用时读取数据库第一行，没有则新建并插入，保证有行id
	 */
	public static synchronized UserInfo getInstence(Context context) {
		// The method is synchronized, so two threads calling at once cannot create two instances
		// or insert two rows.
		if (userInfo == null) {
			UserInfo info = null;
			try {
				UserInfoManager manager = UserInfoManager.getInstence(context);
				// Only the first row is used, and any further rows are ignored.
				List<UserInfo> list = manager.queryList();
				if (list != null && list.size() > 0) {
					info = list.get(0);
				} else {
					info = new UserInfo();
					manager.insert(info);
				}
			} catch (Exception e) {
				// Whether the query or the insert failed, an object is still cached and returned,
				// so callers never get null. That object may be a fresh empty one with no stored
				// row.
				e.printStackTrace();
				if (info == null) {
					info = new UserInfo();
				}
			}
			userInfo = info;
		}
		return userInfo;
	}

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public String getResolution() {
		return resolution;
	}
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	public String getPhonetypeName() {
		return phonetypeName;
	}
	public void setPhonetypeName(String phonetypeName) {
		this.phonetypeName = phonetypeName;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getOs_version() {
		return os_version;
	}
	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getServiceProvider() {
		return serviceProvider;
	}
	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	public float getSaveDataFlow() {
		return saveDataFlow;
	}
	public void setSaveDataFlow(float saveDataFlow) {
		this.saveDataFlow = saveDataFlow;
	}
	public int getUserState() {
		return userState;
	}
	public void setUserState(int userState) {
		this.userState = userState;
	}

}
