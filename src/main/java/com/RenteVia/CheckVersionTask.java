/*
 * Reads the newest versionCode from the update server (<sUrl>version, one number) and compares it
 * with the installed one: 11 when the server's is higher, 14 when not, 12 when the read fails.
 */
package com.RenteVia;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class CheckVersionTask extends Thread {
	private Context ctx;
	private Handler handler;

	public void setParam(Context ctx, Handler handler) {
		this.ctx = ctx;
		this.handler = handler;
	}

	@Override
	public void run() {
		int nWhat;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL(ctx.getString(R.string.sUrl) + "version").openStream()));
			int nServer = Integer.parseInt(reader.readLine().trim());
			reader.close();
			int nLocal = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			nWhat = nServer > nLocal ? 11 : 14;
		} catch (Exception e) {
			Common.Log("CheckVersion error:" + e.getMessage(), true);
			nWhat = 12;
		}
		if (Common.pdWaiting != null) {
			Common.pdWaiting.dismiss();
		}
		handler.sendEmptyMessage(nWhat);
	}
}
