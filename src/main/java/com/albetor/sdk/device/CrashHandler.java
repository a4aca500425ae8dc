/*
 * Saves crash data to one file whose path `install` stores, and registers a new instance as the
 * process-wide default uncaught exception handler. When a thread dies, the stack trace is cut to
 * `MAX_LOG_SIZE` characters, written over the file, and then passed to the handler that was the
 * default before. `startLogcatCapture` and `restartLogcatCapture` truncate the same file and start
 * a `LogcatWriter` thread that copies logcat's DEBUG output into it. `readCrashReport` parses the
 * file and deletes it once parsing succeeds. `install` must run first, because every other static
 * method builds a `File` from `crashFilePath`.
 */
package com.albetor.sdk.device;

import android.text.TextUtils;

import com.albetor.sdk.proxy.ProxyConnection;
import com.albetor.sdk.proxy.ProxyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * 100 << 10 is 100 * 1024 = 102400, used as a character cap for stack traces and a byte cap
	 * for logcat output.
	 */
	private static final int MAX_LOG_SIZE = 100 << 10;
	private static String TAG = "CrashHandler";
	/**
	 * Initialised when `install` runs `new CrashHandler()`, which is before
	 * `setDefaultUncaughtExceptionHandler`, so this holds the previous default handler rather than
	 * this instance.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	private static String crashFilePath;

	private CrashHandler() {

	}

    /**
     * Starts a background thread that copies logcat's DEBUG output into the crash file.
     */
    public static void startLogcatCapture() {
        // Debug mode is turned on only if `ProxyManager` has a connection; capture starts either
        // way.
        ProxyConnection connection = ProxyManager.getConnection();
        if (connection != null) {
            connection.setDebugMode(true);
        }

        FileOutputStream crashFileOutput = null;
        try {
            File crashFile = new File(crashFilePath);
            if (!crashFile.exists()) {
                crashFile.createNewFile();
            }
            // Opening without append truncates the file, so any stack trace saved earlier is lost
            // when capture starts.
            crashFileOutput = new FileOutputStream(crashFile);
        } catch (IOException e) {
            // If the file cannot be created or opened, no thread is started and the failure is
            // silent.
            return;
        }

        LogcatWriter logcatWriter = new LogcatWriter(crashFileOutput);

        logcatWriter.start();

    }

	/**
	 * Copies the given stream into the crash file.
	 */
	private static void copyStreamToCrashFile(InputStream input) {
		FileOutputStream output = null;
		try {
			File crashFile = new File(crashFilePath);
			if (!crashFile.exists()) {
				crashFile.createNewFile();
			}
			// The file is truncated here too; the copy runs to end of stream with no size cap and
			// flushes each chunk.
			output = new FileOutputStream(crashFile);
		} catch (IOException e) {
			return;
		}

		byte[] buff = new byte[1024];
		int readCount = -1;
		try {
			while ((readCount = input.read(buff)) != -1) {
				if (readCount > 0) {
					output.write(buff, 0, readCount);
					output.flush();
				}
			}
		} catch (IOException e) {
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void install(String filePath) {
		crashFilePath = filePath;
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
	}

	/**
	 * capture exception
	 */
	private void saveStackTrace(Throwable e) {
		if (e != null) {
			StringWriter stackString = new StringWriter();
			PrintWriter stackWriter = new PrintWriter(stackString);
			e.printStackTrace(stackWriter);
			stackWriter.close();
			String stacktrace = stackString.toString();
			// Example: a 150000-character trace keeps its first 102400 characters; the cap counts
			// characters, so the UTF-8 bytes written can exceed 102400.
			if (stacktrace.length() > MAX_LOG_SIZE) {
				stacktrace = stacktrace.substring(0, MAX_LOG_SIZE);
			}
            saveToCrashFile(stacktrace);
		}
	}

    /**
     * Reads the saved crash report and deletes the file once it was read.
     */
    public static CrashReport readCrashReport() {
        // Returns null when no file exists; the file is deleted only when `fromFile` returns a
        // report, so a file it cannot parse stays in place.
        File f = new File(crashFilePath);
        if (!f.exists()) {
            return null;
        }

        CrashReport r = CrashReport.fromFile(f);

        if (r != null) {
            new File(crashFilePath).delete();
        }
        return r;
    }

	private static String getStackTraceString(Throwable tr) {
		StringWriter stackString = new StringWriter();
		PrintWriter stackWriter = new PrintWriter(stackString);
		tr.printStackTrace(stackWriter);
		stackWriter.close();
		String stacktrace = stackString.toString();
		if (stacktrace.length() > MAX_LOG_SIZE) {
			stacktrace = stacktrace.substring(0, MAX_LOG_SIZE);
		}

		return stacktrace;
	}

	/**
	 * write crash stack to file
	 */
	private static boolean saveToCrashFile(String stacktrace) {
		// Null or empty text returns false without touching the file.
		if (!TextUtils.isEmpty(stacktrace)) {
			FileOutputStream fos = null;

			try {
				String crashFilePath = getCrashFilePath();
				File file = new File(crashFilePath);
				if (!file.exists()) {
					file.createNewFile();
				}

				// Overwrites the file. The `true` return runs the `finally` first, and a failing
				// `close` returns false instead.
				fos = new FileOutputStream(file);
				fos.write(stacktrace.getBytes("utf-8"));
				return true;
			} catch (IOException e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	private static String getCrashFilePath() {
		return crashFilePath;
	}

    /**
     * Same as `startLogcatCapture`, but leaves the proxy connection's debug mode unchanged.
     */
    private static void restartLogcatCapture() {
        FileOutputStream crashFileOutput = null;
        try {
            File crashFile = new File(crashFilePath);
            if (!crashFile.exists()) {
                crashFile.createNewFile();
            }
            crashFileOutput = new FileOutputStream(crashFile);
        } catch (IOException e) {
            return;
        }

        LogcatWriter logcatWriter = new LogcatWriter(crashFileOutput);

        logcatWriter.start();
    }

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// Saving first puts the trace on disk before the previous handler runs.
		saveStackTrace(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

    /**
     * Owns the stream it is given and closes it when logcat's output ends or a read fails.
     */
    static final class LogcatWriter extends Thread {
        private FileOutputStream output;

        public LogcatWriter(FileOutputStream output) {
            this.output = output;
        }

        @Override
        public final void run() {
            try {
                // `-s DEBUG` limits output to the DEBUG tag, in threadtime format; if `exec`
                // throws, the thread ends without writing.
                Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "threadtime", "-s", "DEBUG"});
                InputStream input = process.getInputStream();

                pipeToFile(input);
            } catch (IOException e) {
            }
        }

        private void pipeToFile(InputStream input) {
            byte[] buff = new byte[1024];
            int size = 0;
            int readCount;
            try {
                while ((readCount = input.read(buff)) != -1) {
                    // Past the cap, chunks are still read but dropped. The check runs before
                    // writing, so the total can overshoot by up to 1023 bytes: at size 102000, a
                    // 1024-byte read is written (size 103024) and later chunks are discarded.
                    if (readCount > 0 && size < MAX_LOG_SIZE) {
                        output.write(buff, 0, readCount);
                        output.flush();
                        size += readCount;
                    }
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    if (output != null)
                        output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
