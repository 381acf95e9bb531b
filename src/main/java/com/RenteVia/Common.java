/*
 * Helpers shared by every screen: logging, dialogs, the network check, hex conversion, the serial
 * service UUIDs and the update dialog.
 */
package com.RenteVia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class Common {
	public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The client configuration descriptor, which a client writes to turn on notifications.
	 */
	public static final UUID UUID_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * The progress dialog that waiting() shows; CheckVersionTask dismisses it.
	 */
	static ProgressDialog pdWaiting = null;

	public static void Log(String strMsg, boolean bError) {
		if (bError) {
			android.util.Log.e("BlueToothTool", String.valueOf(strMsg));
		} else {
			android.util.Log.d("BlueToothTool", String.valueOf(strMsg));
		}
	}

	public static void showMessageDialog(Context ctx, String strMsg) {
		new AlertDialog.Builder(ctx).setMessage(strMsg)
				.setPositiveButton(ctx.getString(R.string.sOK), null).show();
	}

	public static void showAboutDialog(Context ctx) {
		new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.sAboutTitle))
				.setIcon(R.drawable.icon)
				.setMessage(ctx.getString(R.string.sAboutContent))
				.setPositiveButton(ctx.getString(R.string.sOK), null).show();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void waiting(Context ctx, String strMsg) {
		pdWaiting = ProgressDialog.show(ctx, null, strMsg, true, false);
	}

	/**
	 * The first nLen bytes as upper-case hex, two digits and a space each: 0x48 0x69 gives "48 69 ".
	 */
	public static String bytesToString(byte[] b, int nLen) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < nLen; i++) {
			result.append(String.format("%02X ", b[i] & 0xFF));
		}
		return result.toString();
	}

	/**
	 * Hex digits to bytes: "0A1B" gives {0x0A, 0x1B}; an odd last digit is dropped.
	 */
	public static byte[] HexStringToBytes(String str) {
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * Offers the update; when bForce is true the dialog has no Cancel and can't be dismissed.
	 * Update downloads sUrl + setupName and opens it for install; a failure sends 13 to handler.
	 */
	public static void showUpdataDialog(final Context ctx, final Handler handler, boolean bForce) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.sUpdateTitle))
				.setCancelable(!bForce)
				.setPositiveButton(ctx.getString(R.string.sUpdate), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadApk(ctx, handler);
					}
				});
		if (!bForce) {
			builder.setNegativeButton(ctx.getString(R.string.sCancel), null);
		}
		builder.show();
	}

	static void downloadApk(final Context ctx, final Handler handler) {
		final ProgressDialog pd = ProgressDialog.show(ctx, null, ctx.getString(R.string.updating), true, false);
		new Thread() {
			@Override
			public void run() {
				try {
					String strSetup = ctx.getString(R.string.setupName);
					final File file = new File(ctx.getCacheDir(), strSetup);
					InputStream in = new URL(ctx.getString(R.string.sUrl) + strSetup).openStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android-package-archive");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intent);
						}
					});
				} catch (Exception e) {
					Log(e.getMessage(), true);
					pd.dismiss();
					handler.sendEmptyMessage(13);
				}
			}
		}.start();
	}
}
