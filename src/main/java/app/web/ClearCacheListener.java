/*
 * Dialog button handler that clears the WebView cache, including disk files, and every key in
 * "AppPrefs", so the address saved by AddressFetchTask is lost too. It then shows a success toast.
 */
package app.web;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.okav.webapp.MainActivity;

public final class ClearCacheListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ClearCacheListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        mainActivity.webView.clearCache(true);
        SharedPreferences.Editor editor = mainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        mainActivity.showToast("缓存清除成功", Toast.LENGTH_LONG);
    }
}
