package ca.syberia.util;

/**
 * The library's log. Reports go to the log given to installLog and are dropped until one is
 * installed, so the static methods are safe to call at any time. A source is an object, named by
 * its class, or a name.
 */
public abstract class Log
{
    public static final int DEBUG = 0;
    public static final int VERBOSE = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;

    private static volatile Log s_log;

    public static void installLog(Log log)
    {
        s_log = log;
    }

    /**
     * @return the lowest level this log reports.
     */
    protected abstract int getLevel();

    protected abstract void write(int level, String source, int id, String message, Throwable cause);

    public static boolean isVerbose()
    {
        return isReported(VERBOSE);
    }

    public static boolean isError()
    {
        return isReported(ERROR);
    }

    private static boolean isReported(int level)
    {
        Log log = s_log;
        return log != null && level >= log.getLevel();
    }

    public static void report(Object source, int id, int level, String message)
    {
        report(source, id, level, message, null);
    }

    private static void report(Object source, int id, int level, String message, Throwable cause)
    {
        Log log = s_log;
        if (log != null && level >= log.getLevel())
            log.write(level, source instanceof String ? (String) source : getSimpleName(source.getClass()), id, message, cause);
    }

    public static void verbose(Object source, int id, String message)
    {
        report(source, id, VERBOSE, message, null);
    }

    public static void warning(Object source, int id, String message)
    {
        report(source, id, WARNING, message, null);
    }

    public static void warning(Object source, int id, String message, Throwable cause)
    {
        report(source, id, WARNING, message, cause);
    }

    public static void error(Object source, int id, String message, Throwable cause)
    {
        report(source, id, ERROR, message, cause);
    }

    /**
     * The class name without its package, which for a nested class keeps its outer class.
     */
    public static String getSimpleName(Class<?> type)
    {
        String name = type.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
