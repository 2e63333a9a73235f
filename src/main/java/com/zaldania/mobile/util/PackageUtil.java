/*
 * Reads package details through the PackageManager of a given Context.
 */
package com.zaldania.mobile.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

    static String CNAME =
        PackageUtil.class.getSimpleName();

    static String DEFAULT_VERSION = "1.0.0";


    private PackageUtil()
    {}


    /**
     * Returns this app's versionName. It falls back to "1.0.0" when the context is null or the
     * lookup fails; the failure is logged through Logger, so it shows only in debug builds.
     */
    public static String version(Context ctx)
    {
        String version;

        if (ctx == null)
        {
            version = DEFAULT_VERSION;
        }
        else
        {
            try
            {
                version =
                    ctx.getPackageManager()
                       .getPackageInfo(
                            ctx.getPackageName(), 0)
                       .versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                version = DEFAULT_VERSION;
                Logger.e(CNAME,
                    ExceptionUtil.exception(e));
            }
        }

        return version;
    }


    /**
     * Reports whether the package can be looked up. A missing package returns false and is also
     * logged at error level while debugging, even though absence is an expected answer.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName)
    {
        try
        {
            ctx.getPackageManager()
               .getPackageInfo(
                    packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e(CNAME, ExceptionUtil.exception(e));
            return false;
        }

        return true;
    }
}
