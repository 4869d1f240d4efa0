/*
 * Loads one page of the score wall in the background and sends each parsed app to DevFuns as a
 * message. fetchScoreList first gathers package names from the local database and from the device,
 * then requests the page and hands the reply to parseResponse. parseResponse sorts each entry into
 * one of the three groups and may repeat the request. The task reads and writes the activity's
 * lists directly from the background thread, and the screen learns of entries only through
 * sendOneMessage.
 */
package cn.melvono.vip.feng.ui.scorewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import cn.melvono.vip.feng.db.SoftDao;
import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.utils.HttpUtil;
import cn.melvono.vip.feng.utils.LogUtil;
import cn.melvono.vip.feng.utils.WallCache;

import java.util.List;

import org.json.JSONObject;

/**
 * Loads the current page of the score wall off the UI thread.
 */
final class ScoreListTask extends AsyncTask {
    final DevFuns activity;

    ScoreListTask(DevFuns dfuns) {
        super();
        activity = dfuns;
    }

    @Override
	protected void onCancelled() {
        super.onCancelled();
    }

    @Override
	protected void onPostExecute(Object result) {
        // result is the Boolean from fetchScoreList, false after any failure. The spinner is
        // always hidden, and the list is shown only on true.
        activity.isLoadOver = true;
        activity.sendOneMessage(DevFuns.DEVUIGONEPROGRESS);
        if (((Boolean) result).booleanValue())
            activity.sendOneMessage(DevFuns.DEVUISHOWLIST);
    }

    @Override
	protected void onPreExecute() {
        super.onPreExecute();
        activity.sendOneMessage(DevFuns.DEVUISHOWPROGRESS);
    }

    @Override
	protected void onProgressUpdate(Object... avoid) {
        super.onProgressUpdate(avoid);
    }

    /**
     * Appends to the activity's dbInstalledAppList and phoneInstalledAppList, so a name repeats if
     * those lists were not emptied first; the contains checks in parseResponse are unaffected by
     * repeats. Any exception, including one thrown by a repeated request, ends in a logged false.
     */
    private Boolean fetchScoreList() {
        try {
            // Runs before the request so that installedMap is already filled when parseResponse
            // checks it.
            activity.checkLocalAppScoreState();
            List installedSoftList = SoftDao.getInstance(activity).getInstalledSoftList();
            if (installedSoftList != null) {
                int listlength = installedSoftList.size();
                for (int id = 0; id < listlength; id++) {
                    String pkgname = ((DevSoftModel) installedSoftList.get(id)).getSoftPack();
                    activity.dbInstalledAppList.add(pkgname);
                }
            }
            PackageManager packageManager = activity.getPackageManager();
            // Flags 0 asks for basic package info, which is enough for the package name and the
            // application flags.
            List list1 = packageManager.getInstalledPackages(0);
            if (list1 != null) {
                for (int i = 0; i < list1.size(); i++) {
                    PackageInfo packageinfo = (PackageInfo) list1.get(i);
                    // 只收集非系统应用
                    if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						activity.phoneInstalledAppList.add(packageinfo.packageName);
					}
                }

            }
            // Example: with page 0, the URL is the base URL and parameters, followed by page=0&
            // and then WallCache.extraParams.
            String url = new HttpUtil().buildUrl(DevInstance.DEVUID) + new HttpUtil().buildParams()
                    + "page=" + activity.page + "&" + WallCache.extraParams;
            LogUtil.d("DevFUn", "URL>>" + url);
            String content = (new HttpUtil()).request(activity, url, null, null);
            return parseResponse(content);
        } catch (Exception e) {
            LogUtil.w("DevFuns", "AsynGEList error : " + e.getMessage());
        }
        return false;
    }

    /**
     * Counts the call, then parses a reply whose status must be 1 and whose data object holds
     * entries keyed "1" to "n". Each entry becomes a DevSoftModel whose group depends on its
     * online state, its install flag, its sign control, and whether its package is on the device
     * or in the database. Bad JSON, a bad status or a missing required field all land in the catch
     * block.
     */
    private boolean parseResponse(String content) {
		activity.requestTimes++;
		try {
			LogUtil.d("DevFUn", "content:" + content);
			if (content == null || content.trim().length() <= 0
					|| content.equals(activity.GEERROR)) {
				throw new Exception("服务返回的内容为空→ content = " + content);
			}
			JSONObject d1 = new JSONObject(content);
			int status = d1.getInt("status");
			LogUtil.d("DevFUn", "status:" + status);
			// Any status other than 1 counts as a failed request and takes the retry path.
			if (status != 1) {
				throw new Exception("此设备已安装过此应用");
			}
			SharedPreferences share = activity.getSharedPreferences("spname", Context.MODE_PRIVATE);
			// The button unit comes from preferences, with the shown default, and is the same for
			// every entry.
			String unit = share.getString("buttonunit", "金币");
			// 应用列表数据
			JSONObject d2 = new JSONObject(d1.getString("data"));

			int dataLength = d2.length(); // app列表长度
			// Keys must run without gaps from "1" to the object's length. With data
			// {"1":..,"2":..}, the loop reads "1" and "2"; a gap makes getString throw.
			for (int i = 1; i <= dataLength; i++) {
				JSONObject d = new JSONObject(d2.getString(i + ""));
				if (d.getString("appid").equals("645")) {
					System.out.println("");
				}
				// Optional fields keep these defaults when absent. install, appid, download,
				// title, recommend, sendtype, egg, packagename and logo are read with get calls
				// and must be present.
				int onlineState = 1; // 在线状态，默认在线
				int install = 0;
				int signType = 0;
				int signmark = 3;
				int signstatus = 0;
				String signid = "";
				String signmsg = "";
				String signday = "";
				int signinterval = -1;

				if (d.has("onlinestatus")) {
					onlineState = d.getInt("onlinestatus");
				}
				install = d.getInt("install");

				if (d.has("signcontrol")) {
					signType = d.getInt("signcontrol");
				}

				if (d.has("signmark")) {
					signmark = d.getInt("signmark");
				}
				if (d.has("signstatus")) {
					signstatus = d.getInt("signstatus");
				}
				if (d.has("signid")) {
					signid = d.getString("signid"); // 签到ID
				}
				if (d.has("signmsg")) {
					signmsg = d.getString("signmsg"); // 签到说明
				}
				if (d.has("signday")) {
					signday = d.getString("signday"); // 签到天数
				}
				if (d.has("signinterval")) {
					signinterval = d.getInt("signinterval");
				}
				// 获取服务器字段设置的变量

				String softPak = d.getString("packagename");
				DevSoftModel softm = new DevSoftModel();
				softm.setInstalled(install);
				softm.setSoftID(d.getInt("appid"));
				softm.setSoftDown(d.getString("download"));
				softm.setSoftIcon(null);
				softm.setSoftName(d.getString("title"));
				softm.setSoftComm(d.getString("recommend"));
				softm.setSoftBtnActi(d.getString("sendtype"));
				softm.setSoftBtnUnit(unit);
				softm.setSoftScore(d.getInt("egg") + "");
				softm.setSoftPack(softPak);
				softm.setSoftIconUrl(d.getString("logo"));
				softm.setSignType(signType);
				softm.setSignMess(signmsg);
				softm.setSignmark(signmark);
				softm.setSignid(signid);
				softm.setSignDays(signday);
				softm.setSignStatus(signstatus);
				softm.setSigninterval(signinterval);

				// 返回的app处于不在线状态
				if (onlineState == 0) {
					if (install == 1) {
						switch (signType) {
						case 0:

							break;

						case 1:
							boolean signBL = false;
							if (activity.phoneInstalledAppList != null
									&& activity.phoneInstalledAppList
											.contains(softPak)) {
								signBL = true;
							}

							softm.setInstalled(signBL ? 1 : 0);
							softm.setSignType(signType);
							activity.sendOneMessage(DevFuns.DEV_ADD_APP_LIST, softm, DevFuns.SIGN_APP);

							break;

						case 2:

							break;
						}
					}

				} else if (activity.childData == null) {
					// An online entry with no child lists to fill aborts the whole parse into the
					// retry path.
					throw new Exception("应用列表为空");
				} else {
					// 返回的应用处于在线状态
					if (install == 0) {
						// With install 0, a package found in the database or on the device is sent
						// first to the NONE_EGG_APP group. A package found in neither is sent
						// first to NORMAL_APP with signmark 2.
						if ((activity.dbInstalledAppList != null &&
						activity.dbInstalledAppList.contains(softPak))|| (activity.phoneInstalledAppList != null &&
						activity.phoneInstalledAppList.contains(softPak))) {
							if (DevInstance.DEVUID != "10000") {
								softm.setInstalled(1);
								// signmark 4 marks packages that checkLocalAppScoreState found in
								// the database score list; other packages get signType 0 and
								// signmark 3.
								if (WallCache.installedMap != null
										&& WallCache.installedMap
												.containsKey(softm
														.getSoftPack())) {
									softm.setSignmark(4);
								} else {
									softm.setSignType(0);
									softm.setSignmark(3);
								}
								activity.sendOneMessage(DevFuns.DEV_ADD_APP_LIST_FIRST, softm, DevFuns.NONE_EGG_APP);

							}
						}
						else if (activity.dbInstalledAppList != null
								&& !activity.dbInstalledAppList.contains(softPak)
								&& activity.phoneInstalledAppList != null
								&& !activity.phoneInstalledAppList
										.contains(softPak)
								&& DevInstance.DEVUID != "10000") {
							softm.setInstalled(0);
							softm.setSignmark(2);
							activity.sendOneMessage(DevFuns.DEV_ADD_APP_LIST_FIRST, softm, DevFuns.NORMAL_APP);
						}
					} else {
						// For any other install value, installed follows device presence only.
						// Sign control 0 goes to NONE_EGG_APP, 1 goes to SIGN_APP, and 2 is
						// dropped.
						boolean installetedS = false;
						if (activity.phoneInstalledAppList != null
								&& activity.phoneInstalledAppList
										.contains(softPak)) {
							installetedS = true;
						}
						softm.setInstalled(installetedS ? 1 : 0);
						switch (signType) {
						case 0:

							// Same signmark rule as in the install 0 branch.
							if (WallCache.installedMap != null
									&& WallCache.installedMap
											.containsKey(softm
													.getSoftPack())) {
								softm.setSignmark(4);
							} else {
								softm.setSignType(0);
								softm.setSignmark(3);
							}
							activity.sendOneMessage(DevFuns.DEV_ADD_APP_LIST, softm, DevFuns.NONE_EGG_APP);

							break;

						case 1:

							activity.sendOneMessage(DevFuns.DEV_ADD_APP_LIST, softm, DevFuns.SIGN_APP);
							break;

						case 2:
							break;
						}
					}
				}
			}

			// Reached only after every entry has parsed; it schedules a ListRefreshRunnable on
			// uiHandler two seconds later.
			activity.uiHandler.postDelayed(new ListRefreshRunnable(this), 2000L);
		} catch (Exception e) {
			// Fresh groups replace the partial result before any retry; the package lists that
			// fetchScoreList collected stay for it.
			List phoneList = activity.phoneInstalledAppList;
			List dbList = activity.dbInstalledAppList;
			activity.initDataList();
			activity.phoneInstalledAppList = phoneList;
			activity.dbInstalledAppList = dbList;
			LogUtil.w("DevFuns", "analysisJsonException ----" + e.getMessage());
			// 失败后最多重新请求三次
			if (activity.requestTimes < 3) {
				// requestTimes was raised on entry, so starting from 0 the calls count 1, 2 and 3.
				// The first two failures repeat the request and the third returns false, three
				// requests in all, and a success in a nested call returns true. The repeated
				// request sits outside the try, so an exception from it leaves parseResponse and
				// reaches fetchScoreList's catch.
				String url1 = new HttpUtil().buildUrl(DevInstance.DEVUID) + new HttpUtil().buildParams()
						+ "page=" + activity.page + "&" + WallCache.extraParams;
				LogUtil.d("DevFUn", "URL——AGAIN>>" + url1);
				String content1 = (new HttpUtil()).request(activity, url1, null,
						null);
				return parseResponse(content1);
			}
			return false;
		}
		return true;
	}

    @Override
	protected Object doInBackground(Object... aobj) {
        // Runs fetchScoreList on the background thread; its Boolean becomes the result passed to
        // onPostExecute.
        return fetchScoreList();
    }

}
