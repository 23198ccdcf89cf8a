/*
 * Builds the test page as TSC commands through the printer library's LabelCommand and returns the
 * bytes for the caller to send.
 */
package com.taltano.printer;

import android.content.Context;

import com.gprinter.command.LabelCommand;

/**
 * The printer's test page.
 */
public class PrintContent {

	/** A TSC label with the app's name and a sample CODE128 barcode, printed copies times. */
	public static byte[] getLabel(Context context, int copies) {
		LabelCommand tsc = new LabelCommand();
		tsc.addSize(40, 30);
		tsc.addGap(2);
		tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
		tsc.addReference(0, 0);
		tsc.addCls();
		tsc.addText(20, 20, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
				context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		tsc.add1DBarcode(20, 60, LabelCommand.BARCODETYPE.CODE128, 80, LabelCommand.READABEL.EANBEL,
				LabelCommand.ROTATION.ROTATION_0, "1234567890");
		// copies becomes the first PRINT argument. getLabel(context, 2) ends with PRINT 2,1, after
		// SIZE 40 mm,30 mm, GAP 2 mm,0 mm, the text at 20,20 and the barcode at 20,60.
		tsc.addPrint(copies, 1);
		return tsc.getCommand();
	}
}
