/*
 * Prints text through a lattice print service reached via PrintServiceBase. Each call first runs
 * the inherited bindService and stops when service is still null. Remote failures are reported
 * through showError with code 0, and a DeadObjectException gets its own message.
 */
package com.renletro.device;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.LatticePrinter;
import com.renletro.api.LatticePrinter.PrintAlignment;
import com.renletro.api.LatticePrinter.PrintFont;
import com.renletro.api.LatticePrinter.PrintSize;

/**
 * 行格字符打印机，
 */
final class LatticePrinterImpl extends PrintServiceBase implements LatticePrinter {
	@Override
	public void submitPrint() {
		bindService();
		if (service != null) {
			try {
				service.submitPrint();
			} catch (DeadObjectException e) {
				ThrowableExtension.printStackTrace(e);
				showError(0, "服务异常，请稍后调用！ " + e.getMessage());
			} catch (RemoteException e) {
				ThrowableExtension.printStackTrace(e);
				showError(0, "调用函数submitPrint异常！ " + e.getMessage());
			}
		}
	}

	@Override
	public void printText(String text, PrintAlignment alignment, PrintFont font, PrintSize size) {
		// A null text is rejected before any binding is attempted.
		if (text == null) {
			showError(0, "打印内容为空！ ");
			return;
		}

		bindService();
		if (service != null) {
			try {
				// Alignment, font and size are sent as enum ordinals followed by a trailing 0. A
				// null enum throws NullPointerException here, which the generic catch reports
				// through showError.
				service.printText(text, alignment.ordinal(), font.ordinal(), size.ordinal(), 0);
			} catch (DeadObjectException e) {
				ThrowableExtension.printStackTrace(e);
				showError(0, "服务异常，请稍后调用！ " + e.getMessage());
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				showError(0, "调用函数printText异常！ " + e.getMessage());
			}
		}
	}

	@Override
	String getServiceName() {
		return "service_lattice_print";
	}
}
