/*
 * Queues log messages in memory and hands them to registered listeners from a background timer.
 * logMsg drops messages whose trace type is disabled in settings and stamps the rest with the
 * current time. On each tick, the timer's run drains the whole queue and notifies every listener.
 * wake and hibernate switch the tick period between 1 second and 1 minute by replacing the timer.
 * getOptions and its helpers map the trace type codes to localized labels, sorted alphabetically,
 * for selection lists.
 */
package com.teldafen.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.teldafen.TKApp;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class TKLogger implements Runnable {

    /**
     * Trace type codes 0 to 13; each is passed to logMsg, filtered by
     * SettingsUtils.isLogEnabledForType, and given a label in getOptions.
     */
    public static final int kTRACEMAP = 0;
    public static final int kTRACESYNCER = 1;
    public static final int kTRACELOCATIONMANAGER = 2;
    public static final int kTRACEAPI = 3;
    public static final int kTRACEINITIALIZATION = 4;
    public static final int kTRACECONFIGURATION = 5;
    public static final int kTRACEACQUISITION = 6;
    public static final int kTRACEUSAGETRACKER = 7;
    public static final int kTRACEOTHEREVENTS = 8;
    public static final int kTRACEERRORS = 9;
    public static final int kTRACEBLOGS = 10;
    public static final int kTRACEDEBUG = 11;
    public static final int kTRACESOCIAL = 12;
    public static final int kTRACETRIPS = 13;

    /**
     * Built lazily; while this is null, the next getOptions call builds it.
     */
    public static Map<Integer, String> options;

    private enum TimerFrequency {

        /**
         * Periods in milliseconds for scheduleAtFixedRate: 1 second and 60 seconds.
         */
        HIGH(1000),
        LOW (1000 * 60);

        private int value;
        public int value() {return this.value;}

        TimerFrequency(int value) {
            this.value = value;
        }
    }

    /**
     * A non-static inner class, so each instance holds a reference to the logger that created it.
     * The date is the enqueue time in epoch milliseconds, not the delivery time.
     */
    public class TKLog {
        private String msg;
        private long date;

        public TKLog(String msg, long date) {
            this.msg = msg;
            this.date = date;
        }

        public String getMessage () {
            return msg;
        }

        public long getDate() {return date;}
    }

    /**
     * newLog runs on the timer thread, not on the thread that logged the message.
     */
    public interface LogListener {
        void newLog(TKLog log);
    }

    /**
     * Created eagerly at class load, which also starts the first timer.
     */
    private static TKLogger instance = new TKLogger();
    private static TKLogger get () { return instance; }

    private TimerFrequency frequency = null;
    private Timer timer;
    private ArrayList<TKLog> queue;
    private ArrayList<LogListener> listeners;

    /**
     * frequency starts as null, so the launchTimerAt call here always schedules. The Timer created
     * just above is cancelled there and replaced.
     */
    private TKLogger () {
        queue = new ArrayList<>();
        listeners = new ArrayList<>();
        timer = new Timer();
        launchTimerAt(TimerFrequency.HIGH);
    }

    /**
     * Does nothing if the requested period is already active. A cancelled java.util.Timer cannot
     * take new tasks, so a fresh Timer is built each time; its first run comes 1 second after the
     * switch.
     */
    private void launchTimerAt(TimerFrequency freq) {
        if (freq != frequency) {
            timer.cancel();
            frequency = freq;
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Delegates to run, so draining works the same whether the timer or a direct
                    // caller triggers it.
                    TKLogger.this.run();
                }
            }, 1000, frequency.value());
        }
    }


    public static void addListener(LogListener l) { get()._addListener(l); }
    public static void removeListener(LogListener l) { get()._removeListener(l); }
    public static void logMsg(String msg, int type) {get()._log(msg, type); }
    /**
     * The 1-second tick shortens delivery delay; after hibernate, a queued message can wait up to
     * a minute.
     */
    public static void wake () {get().launchTimerAt(TimerFrequency.HIGH); }
    public static void hibernate() {get().launchTimerAt(TimerFrequency.LOW);}

    private void _log(String msg, int type) {
        // Filtering happens at enqueue time, so messages already queued are still delivered after
        // their type is disabled.
        if (SettingsUtils.isLogEnabledForType(type)) {
            synchronized (queue) {
                queue.add(new TKLog(msg, System.currentTimeMillis()));
            }
       }
    }
    private void _addListener(LogListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    private void _removeListener(LogListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    @Override
    public void run() {

        // Takes one message per pass and holds the queue lock only for the removal, so logMsg
        // callers are not blocked while listeners run. The loop ends as soon as the queue is
        // empty.
        while (true) {
            TKLog log = null;

            synchronized(queue) {
                if (queue.size() == 0)
                    break;

                log = queue.remove(0);
            }

            if (log == null)
                break;

            Log.d("TKLOGGER", "Notifying :" + log.getMessage());

            // Messages are delivered in enqueue order, and each message goes to the listeners in
            // registration order.
            synchronized (listeners) {
                for(LogListener l : listeners) {
                    l.newLog(log);
                }
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    public static Map<Integer, String> getOptions() {
        // Built on first use from string resources, so the labels follow the locale active at that
        // moment and are not rebuilt afterwards.
        if (options == null) {
            Map<Integer,String> unsortedOptions = new HashMap<>();
            unsortedOptions.put(TKLogger.kTRACEMAP,TKApp.getStr(R.string.log_map));
            unsortedOptions.put(TKLogger.kTRACESYNCER,TKApp.getStr(R.string.log_syncer));
            unsortedOptions.put(TKLogger.kTRACELOCATIONMANAGER,TKApp.getStr(R.string.log_location_manager));
            unsortedOptions.put(TKLogger.kTRACEAPI,TKApp.getStr(R.string.log_api));
            unsortedOptions.put(TKLogger.kTRACEINITIALIZATION,TKApp.getStr(R.string.log_initialization));
            unsortedOptions.put(TKLogger.kTRACECONFIGURATION,TKApp.getStr(R.string.log_configuration));
            unsortedOptions.put(TKLogger.kTRACEACQUISITION,TKApp.getStr(R.string.log_acquisition));
            unsortedOptions.put(TKLogger.kTRACEUSAGETRACKER,TKApp.getStr(R.string.log_usage_tracker));
            unsortedOptions.put(TKLogger.kTRACEOTHEREVENTS,TKApp.getStr(R.string.log_other_events));
            unsortedOptions.put(TKLogger.kTRACEERRORS,TKApp.getStr(R.string.log_errors));
            unsortedOptions.put(TKLogger.kTRACEBLOGS,TKApp.getStr(R.string.log_blogs));
            unsortedOptions.put(TKLogger.kTRACEDEBUG,TKApp.getStr(R.string.log_debug));
            unsortedOptions.put(TKLogger.kTRACESOCIAL,TKApp.getStr(R.string.log_social));
            unsortedOptions.put(TKLogger.kTRACETRIPS,TKApp.getStr(R.string.log_trips));

            // The TreeMap orders the codes by their labels, so values() comes out in alphabetical
            // label order. Labels must be distinct, because equal labels compare as the same key.
            options  = new TreeMap<>(new ValueComparer(unsortedOptions));
            options.putAll(unsortedOptions);
        }
        return options;
    }

    public static String[] getOptionsNames() {
        // Array order is label order, so an array index is not a trace code; getOptionValueForName
        // maps a chosen label back to its code.
        return getOptions().values().toArray(new String[getOptions().size()]);
    }

    private static class ValueComparer implements Comparator<Integer> {
        private Map<Integer, String> _data = null;
        public ValueComparer(Map<Integer, String> data) {
            super();
            this._data = data;
        }

        @Override
        public int compare(Integer key1, Integer key2) {
            // Only keys present in _data can be compared; a missing key gives a null label.
            String value1 = _data.get(key1);
            String value2 = _data.get(key2);
            return value1.compareTo(value2);
        }
    }

    public static int getOptionValueForName(String name) {
        // Scans every code and returns -1 when no label equals the name exactly, for example a
        // label taken from another locale.
        for(int i : getOptions().keySet()) {
            if (getOptions().get(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
