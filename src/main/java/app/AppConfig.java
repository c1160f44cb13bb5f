/*
 * Keeps app settings in a java.util.Properties file named config, inside the app's private config
 * directory, and also offers a helper for the default SharedPreferences. getAppConfig creates one
 * shared instance with the first Context it is given, and every file access goes through that
 * Context. Each write method reloads the whole file with get(), changes the loaded Properties in
 * memory and passes them to setProps, which rewrites the file. Nothing is cached between calls, so
 * the file on disk is the only shared state.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig
{

    private Context mContext;
    private static AppConfig appConfig;

    private static final String APP_CONFIG = "config";

    public AppConfig()
    {
    }

    /**
     * The Context from the first call is kept; contexts passed in later calls are ignored because
     * the instance already exists.
     */
    public static AppConfig getAppConfig(Context context)
    {
        if (appConfig == null)
        {
            appConfig = new AppConfig();
            appConfig.mContext = context;
        }
        return appConfig;
    }

    public static SharedPreferences getSharedPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String get(String key)
    {
        Properties properties = get();
        // Returns null when the key is not in the file.
        return (properties != null) ? properties.getProperty(key) : null;
    }

    /**
     * Any read failure, such as no file yet on first run, is swallowed, so callers get an empty
     * Properties rather than null.
     */
    public Properties get()
    {
        FileInputStream fis = null;
        Properties props = new Properties();
        try
        {
            // 读取APP_CONFIG目录下的config文件
            File paramFile = mContext.getDir(
                    APP_CONFIG, Context.MODE_PRIVATE);
            fis = new FileInputStream(paramFile.getPath() + File.separator
                    + APP_CONFIG);
            props.load(fis);
        } catch (Exception e)
        {

        } finally
        {
            // fis is still null when the directory or file could not be opened; the exception
            // close then throws is caught here as well.
            try
            {
                fis.close();
            } catch (Exception e)
            {
            }
        }
        return props;
    }

    private void setProps(Properties props)
    {
        FileOutputStream fos = null;

        try
        {

            // 把config建在(自定义)APP_CONFIG的目录下，自定义目录设置为private
            File paramFile = mContext.getDir(
                    APP_CONFIG, Context.MODE_PRIVATE);

            // This is the same path get() reads, so written values are seen by the next get().
            File p = new File(paramFile, APP_CONFIG);
            fos = new FileOutputStream(p);
            props.store(fos, null);
            fos.flush();

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                fos.close();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Merges ps over the stored values: a key present in both takes ps's value, and other stored
     * keys are kept.
     */
    public void set(Properties ps)
    {
        Properties props = get();
        props.putAll(ps);
        setProps(props);
    }

    public void set(String key, String value)
    {
        Properties props = get();
        props.setProperty(key, value);
        setProps(props);
    }

    /**
     * Keys that are not in the file are skipped silently; with no arguments the file is still
     * rewritten unchanged.
     */
    public void remove(String... key)
    {
        Properties props = get();
        for (String k : key)
            props.remove(k);
        setProps(props);
    }

}
