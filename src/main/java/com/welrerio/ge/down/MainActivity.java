/*
 * Test screen for the download service. onCreate starts and binds DownService, and its two buttons
 * either start a download built from the text fields or cancel them all. Service callbacks append
 * to sb and send messages or runnables to handler, which updates the views. downService stays null
 * until ServiceConnectionImpl fills it, and both click listeners check for that.
 */
package com.welrerio.ge.down;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;
import com.welrerio.ge.util.MMYLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MainActivity extends Activity {
	private Button button;

	/**
	 * MainHandler redraws tv_down_mess from sb on this message.
	 */
	static final int UPDATE_DOWN_MESS = 1;

	private Button cancel = null;
	EditText edit = null;

	EditText title = null;
	DownService downService = null;

	TextView tv_down_mess = null;
	TextView tv_downSpeed = null;
	ProgressBar pb_downloadbar = null;
	/**
	 * Shared log text: listener callbacks append to it, and MainHandler copies all of it into
	 * tv_down_mess.
	 */
	StringBuilder sb = new StringBuilder();

	DownBean downBean = null;
	/**
	 * It is built while the activity is constructed on the main thread, so it uses the main
	 * looper, and its messages may touch views.
	 */
	Handler handler = new MainHandler(this);

	void logInfo(String info) {
		MMYLog.i(getClass().toString(), info);
	}

	private void logError(Throwable e) {
		MMYLog.e(getClass().toString(), e);
	}

	private void bindDownService() {
		Intent intent = new Intent(this, DownService.class);
		// The service is started as well as bound. BIND_AUTO_CREATE creates it if it is not
		// running yet.
		startService(intent);
		bindService(intent, new ServiceConnectionImpl(this), Context.BIND_AUTO_CREATE);
	}

	/**
	 * Formats a byte count as K with one decimal, or as M with two decimals once it passes 1024 K.
	 * Zero or a negative value gives an empty string. Example: 1536 / 1024 = 1.5 gives "1.5K".
	 * 3145728 gives 3072 K, then 3.0, which gives "3.00M".
	 */
	public static String round(double value) {
		String unit = "";
		if (value > 0) {
			DecimalFormat format = new DecimalFormat("#.0");
			double cv = value / 1024;

			if (cv > 1024) {
				DecimalFormat mFormat = new DecimalFormat("#.00");
				cv = cv / 1024;
				unit = mFormat.format(new BigDecimal(cv)) + "M";
			} else {
				unit = format.format(new BigDecimal(cv)) + "K";
			}
		}

		return unit;
	}

	final void sendMessage(int what) {
		Message message = handler.obtainMessage();
		message.what = what;
		handler.sendMessage(message);
	}

	final void setDownListener() {
		// DownClickListener calls this before each download request, so every request installs a
		// new listener.
		downService.setOnDownListener(new DownLoadListenerImpl(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		button = (Button) findViewById(R.id.button1);
		title = (EditText) findViewById(R.id.title);
		edit = (EditText) findViewById(R.id.url);
		cancel = (Button) findViewById(R.id.cancel);
		pb_downloadbar = (ProgressBar) findViewById(R.id.pb_downloadbar);
		tv_down_mess = (TextView) findViewById(R.id.mess);
		tv_downSpeed = (TextView) findViewById(R.id.down_speed);

		bindDownService();

		cancel.setOnClickListener(new CancelClickListener(this));

		// 开始下载
		button.setOnClickListener(new DownClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Ends this app's process unless the screen is only recreated for a configuration change, so
		// anything after the kill may not run.
		if (!isChangingConfigurations()) {
			Process.killProcess(Process.myPid());
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}
}
