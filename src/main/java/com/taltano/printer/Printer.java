/*
 * Keeps the one open port for the process and replaces it on each connect. A background thread
 * closes the old port, opens a new one and reports each step by posting to the main looper. The
 * listener therefore sees disconnect, connecting, then success or failure, in that order.
 */
package com.taltano.printer;

import android.os.Handler;
import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.io.PortManager;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.midaria.baseplatform.lib.async.AsyncTaskThreadFactory;

import java.io.IOException;

/**
 * Process-wide connection to one label printer. connect returns at once; the connection is made on
 * a background thread and its events reach the device's CallbackListener on the main thread.
 */
public class Printer {
	private static final Printer INSTANCE = new Printer();

	/** Set only once a port has opened, so it stays null until a connection succeeds. */
	private volatile PortManager portManager;

	private Printer() {
	}

	public static Printer getInstance() {
		return INSTANCE;
	}

	public PortManager getPortManager() {
		return portManager;
	}

	public void connect(final PrinterDevices devices) {
		final CallbackListener listener = devices.getCallbackListener();
		final Handler main = new Handler(Looper.getMainLooper());
		new AsyncTaskThreadFactory().newThread(new Runnable() {
			@Override
			public void run() {
				// The old port is dropped before the new one is tried. A failed reconnect
				// therefore leaves no port at all, and the status reads as disconnected.
				if (portManager != null) {
					portManager.closePort();
					portManager = null;
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onDisconnect();
						}
					});
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onConnecting();
					}
				});
				final PortManager port = new PortManager(devices);
				final boolean opened = port.openPort();
				// The port is published only after openPort returns true. opened is final, so the
				// posted runnable reads the same outcome.
				if (opened) {
					portManager = port;
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						if (opened) {
							listener.onSuccess(devices);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The printer's status in the given command set: 0 when it is ready, non-zero otherwise, also when
	 * it does not answer within timeout milliseconds.
	 */
	public int getPrinterState(Command command, long timeout) {
		// A read failure becomes -1, which is non-zero like any not-ready status.
		try {
			return portManager.getPrinterStatus(timeout);
		} catch (IOException e) {
			return -1;
		}
	}
}
