/*
 * Shows one TextView that reports licence state: the licence is checked on the UI thread, and only
 * when it passes are the stored kami and mark sent to the server on a worker thread, whose reply
 * message is posted back to the view.
 */
package com.wy.shelllauncher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.license.ExpectedConfig;
import app.license.LicenseChecker;

/**
 * 启动页：校验授权，已授权则取下载地址并显示
 */
public class MainActivity extends Activity {

    /** 服务器上存放下载地址的变量名 */
    public static final String DOWNLOAD_VALUE = "download_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        setContentView(text);

        if (!LicenseChecker.checkLicense(this, new ExpectedConfig(getPackageName()))) {
            text.setText("未授权");
            return;
        }
        text.setText("正在获取下载地址…");
        // A missing kami in the private nx preferences is sent as an empty string.
        String kami = getSharedPreferences("nx", MODE_PRIVATE).getString("kami", "");
        String mark = LicenseChecker.readStoredMark(this);
        // Network I/O runs off the main thread, where Android forbids it.
        new Thread(() -> {
            AuthResult r = LicenseChecker.fetchValue(kami, mark, DOWNLOAD_VALUE);
            // Views may only be changed on the UI thread.
            runOnUiThread(() -> text.setText(r.msg));
        }).start();
    }
}
