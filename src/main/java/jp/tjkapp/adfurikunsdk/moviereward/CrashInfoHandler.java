/*
 * Uncaught exception handler that stores the stack trace and a timestamp in the SDK preferences
 * when the trace mentions the SDK package, and then passes the exception on to the stored default
 * handler.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class CrashInfoHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // The whole stack trace is rendered to a string so it can be searched for the package name
        // and stored.
        ex.printStackTrace(pw);
        String crashInfo = sw.toString();

        SharedPreferences sp = AdfurikunSdk.INSTANCE.getFilePreferences$sdk_release();
        // Traces that are blank or do not name the package are not saved, but the chaining below
        // still runs for them.
        if (sp != null && !StringsKt.isBlank(crashInfo)
                && StringsKt.contains(crashInfo, "jp.tjkapp.adfurikunsdk.moviereward", false)) {
            // The pattern gives date, time and a numeric zone offset such as +0900.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            String crashDate = sdf.format(calendar.getTime());
            // バイト数で上限を切り詰める
            crashInfo = Util.Companion.cutMaxStringFromBytesSize(crashInfo, Charset.forName("UTF-8"), 2048);
            GlossomAdsPreferencesUtil.setString(sp, "CRASH_DATE", crashDate);
            GlossomAdsPreferencesUtil.setString(sp, "CRASH_INFO", crashInfo);
        }

        // Forwarding comes after the save, so the preferences are written before the previous
        // handler runs; when that handler is null, the exception goes no further.
        Thread.UncaughtExceptionHandler defaultHandler = AdfurikunCrashReportHandler.defaultHandler;
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
